/*
 * Checks that strokes drawn on the drawing module reach its bitmap and the window, and that they
 * survive a reopen. It also checks that saving sends a picture to the gallery or, with a server
 * process running, uploads it so "My images" lists it. NATIVE graphics mode gives bitmaps real
 * pixels to compare. stroke draws a horizontal line at half the view's height. Tests then compare
 * the pixel at x 50 on the line with the pixel 40 below it to tell stroke from background.
 * saveToGallery and myImages hold the dialog and menu steps that the tests share.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import com.catalistapp.mab.R;

/** Job 35: draw a stroke, see it in the window, save the drawing to the gallery and see it again after a reopen; job 16: a saved drawing is listed under "My images". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsEDrawingTest {

	/**
	 * Clicks save and confirms the dialog it opens, then runs the work the confirm posts.
	 */
	private static void saveToGallery(DrawingFragment drawing) {
		drawing.findView(R.id.ib_save_to_gallery).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Draws a line across the middle of the view; returns its height. */
	private static int stroke(MabDrawingView view) {
		// The view must already be laid out; with a height of 0 the line would run along the top
		// edge.
		int y = view.getHeight() / 2;
		// Every event shares one timestamp; only the coordinates matter to the drawing.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Ten moves at x = 10, 20 … 100, so x 50 lies on the drawn path.
		for (int x = 10; x <= 100; x += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
		ShadowLooper.idleMainLooper();
		return y;
	}

	/** The drawing is kept when the user leaves it and shown again when the app is reopened. */
	@Test
	public void drawingIsShownAgainWhenTheAppIsReopened() {
		Intent intent = JobsBRunAppTest.newApp("Doodles");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 90);
		MabDrawingView view = ((DrawingFragment) JobsDTableTest.module(JobsDTableTest.run(screen))).findView(R.id.dv_drawing);
		int y = stroke(view);
		// A pixel on the line, read before leaving the screen; it must differ from one 40 below to
		// prove the stroke was painted.
		int drawn = view.getCanvasBitmap().getPixel(50, y);
		assertNotEquals(drawn, view.getCanvasBitmap().getPixel(50, y + 40));
		screen.pause().stop();
		DrawingFragment again = JobsDTableTest.module(JobsDTableTest.reopen(intent));
		Bitmap shown = ((MabDrawingView) again.findView(R.id.dv_drawing)).getCanvasBitmap();
		// The reopened view's bitmap must hold the same colour on the line and background below
		// it.
		assertEquals(drawn, shown.getPixel(50, y));
		assertNotEquals(drawn, shown.getPixel(50, y + 40));
	}

	@Test
	public void drawnStrokeShowsAndTheSavedPictureReachesTheGallery() throws Exception {
		// Builds the app in design mode and places type 90 in slot 2. It then leaves design mode
		// so the drawing module is live.
		MabActivity app = JobsBAddModuleTest.designWithModule("Sketches");
		JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, 90);
		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		DrawingFragment drawing = (DrawingFragment) JobsEMediaModulesTest.shown(app, DrawingFragment.class);
		MabDrawingView view = drawing.findView(R.id.dv_drawing);
		int y = stroke(view);

		// The window, drawn as the screen draws it, shows the stroke where it was drawn.
		View window = drawing.getActivity().getWindow().getDecorView();
		// The bitmap matches the decor view's size, and draw renders the whole view tree into it
		// as the screen would.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] at = new int[2];
		// The view's offset in the window converts its own coordinates to window coordinates for
		// the comparison.
		view.getLocationInWindow(at);
		assertNotEquals(screen.getPixel(at[0] + 50, at[1] + y), screen.getPixel(at[0] + 50, at[1] + y + 40));

		saveToGallery(drawing);
		File picture = drawing.getImageFile();
		// A non-empty file proves the bitmap was written, not just created.
		assertTrue(picture.length() > 0);
		// Robolectric records each path handed to the media scanner; the saved file must be among
		// them.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.toString()));
	}

	/** "My images", opened in design mode from the video picker of the video module in the slot (1 or 2). */
	private static MabActivityImageLibrary myImages(MabActivity app, int position) {
		// Enters design mode through the options menu and opens the properties of the module in
		// the chosen slot. The module id stored for that screen and slot gives the fragment tag
		// used to find its property rows.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_design_mode));
		ShadowLooper.idleMainLooper();
		app.findViewById(position == 1 ? R.id.ll_ma_position_1 : R.id.ll_ma_position_2).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		String video = AppUtils.getModuleFragmentTag(db.getModuleIdAt(app.screenId, position));
		db.closeDatabase();
		View rows = app.getSupportFragmentManager().findFragmentByTag(video).getView();
		// Property 211's video picker button starts the image library. nextOf supplies the intent
		// the app started, so the library is built as the app would launch it.
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_video_picker, 211).performClick();
		MabActivityImageLibrary library = Robolectric.buildActivity(MabActivityImageLibrary.class,
				JobsBRunAppTest.nextOf(app, MabActivityImageLibrary.class)).setup().visible().get();
		library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_img_lib_type_mab_attach));
		return library;
	}

	/** Job 16: with nothing uploaded, "My images" says that it is empty, not that Drive had a problem. */
	@Test
	public void emptyMyImagesShowsNoDriveError() throws Exception {
		// The server process is destroyed in the finally block, so it never outlives the test even
		// when an assertion fails.
		Process server = JobsGTest.startStandIn();
		try {
			MabActivityImageLibrary library = myImages(JobsDTableTest.run(JobsDTableTest.place(JobsBRunAppTest.newApp("Sketches"), 51)), 1);
			JobsCListsTest.settle();
			// The "NO_RES" fragment marks the empty library.
			assertNotNull(library.getSupportFragmentManager().findFragmentByTag("NO_RES"));
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// Passes when no dialog appeared, or when the latest one carries any message but the
			// Drive error.
			assertTrue(shown == null || !library.getString(R.string.mab_general_drive_error).equals(shadowOf(shown).getMessage().toString()));
		} finally {
			server.destroy();
		}
	}

	/** With Drive off, a drawing saved under a name in an app just made with New is uploaded to the server library, the
	 * item points at the upload, "My images" lists it and the reopened app shows it; no crash report reaches the server. */
	@Test
	public void namedDrawingIsUploadedListedAndKept() throws Exception {
		Process server = JobsGTest.startStandIn();
		// The previous handler is kept and restored in finally. Meanwhile uncaught exceptions from
		// any thread collect in the list, and the assertion prints them.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Intent intent = JobsBRunAppTest.newApp("Sketches");
			ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 90);
			// the library opens from the video picker of a video module beside it
			JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_2, 51);
			MabActivity app = JobsDTableTest.run(screen);
			DrawingFragment drawing = JobsDTableTest.module(app);
			int y = stroke((MabDrawingView) drawing.findView(R.id.dv_drawing));
			saveToGallery(drawing);
			// The first dialog confirmed the save; this second one asks for the file name.
			AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) name.findViewById(R.id.et_mab_file_name)).setText("Harbour wall");
			name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			JobsCListsTest.settle();
			assertTrue(crashes.toString(), crashes.isEmpty());
			// "Harbour wall" becomes "Harbour_wall.png": the space is replaced by an underscore
			// and ".png" is added.
			assertEquals("Drawing Harbour_wall.png uploaded", ShadowToast.getTextOfLatestToast());

			GridView images = (GridView) myImages(app, 2).findViewById(R.id.gv_mab_image_lib);
			// The listing loads asynchronously, so this settles up to 200 times until the adapter
			// has a row.
			for (int i = 0; i < 200 && (images.getAdapter() == null || images.getAdapter().getCount() == 0); i++) {
				JobsCListsTest.settle();
			}
			assertEquals(1, images.getAdapter().getCount());
			assertEquals("Harbour_wall.png", ((ListItem) images.getAdapter().getItem(0)).getTitle());
			screen.pause().stop();

			DrawingFragment again = JobsDTableTest.module(JobsDTableTest.reopen(intent));
			JobsCListsTest.settle();
			// The reopened item's uri starts with the Drive id prefix string, showing the item
			// points at the upload rather than a local file.
			assertTrue(again.selectedUri.toString().startsWith(app.getString(R.string.google_driveid_prefix)));
			Bitmap shown = ((MabDrawingView) again.findView(R.id.dv_drawing)).getCanvasBitmap();
			// Stroke and background still differ after the reopen, so the picture came back from
			// the upload.
			assertNotEquals(shown.getPixel(50, y), shown.getPixel(50, y + 40));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			server.destroy();
		}
	}
}
