/*
 * Runs user journeys through the main screen in Robolectric, reusing JobsATest.firstRun and newApp
 * for the first start. JobsBRunAppTest.nextOf supplies the intent for the next screen of a given
 * class. Each screen a journey reaches is built by hand from that intent, while the main screen's
 * controller is paused, stopped or restarted around it as the system would. Results go back
 * through receiveResult, and idle drains the main looper after clicks so dialogs and posted work
 * are in place before they are checked.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 5 and 30 from the launcher: registration, my apps, a bad import, an APK request. */
@RunWith(RobolectricTestRunner.class)
public class JobsAMainScreenTest {
	private Application app;

	@Before
	public void grantStorage() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		// Marks the process as new, so the main screen builds its pages on its first resume.
		AppPrefs.getInstance().setRestartRequired(true);
	}

	/** Job 1: until an account is registered Setup is offered; an account whose Drive check fails is not kept. */
	@Test
	public void registrationKeepsNoAccountWhoseDriveCheckFailed() throws Exception {
		// firstRun(null) leaves the registration undone. The account handed back below is never
		// put on the device, and this test starts no Drive server for it.
		MabActivityMainScreen main = JobsATest.firstRun(null).get();
		View setup = main.findViewById(R.id.btn_ma_complete_install);
		assertEquals(View.VISIBLE, setup.getVisibility());
		setup.performClick();
		idle();
		DriveRegistrationDialog registration = (DriveRegistrationDialog) main.getSupportFragmentManager().findFragmentByTag(AppUtils.getRegistrationTag());
		registration.getContentView().findViewById(R.id.btn_mab_inst_proj_select_account).performClick();
		// The account picker was started for a result, so its answer goes back through
		// receiveResult, as if the user had chosen that name.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "nobody@example.com"));
		idle();
		// A failed check leaves three traces: the dialog's OK stays disabled, the install stays
		// incomplete and the Setup button stays shown.
		assertFalse(((AlertDialog) registration.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertFalse(AppUtils.isInstallComplete(app, false));
		assertEquals(View.VISIBLE, setup.getVisibility());
	}

	/** Jobs 2, 3: two apps made with New (icons from the picker) are listed and a tap opens the tapped one. */
	@Test
	public void twoNewAppsAreListedAndEachOpensItself() throws Exception {
		ActivityController<MabActivityMainScreen> controller = JobsATest.firstRun("owner@example.com");
		MabActivityMainScreen main = controller.get();
		String[] titles = {"Book club", "Garden plan"};
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.ll_mab_new).performClick();
			// The main screen is paused and stopped while the creator runs, as when a new activity
			// covers it, and is restarted at the end of each round.
			controller.pause().stop();
			MabActivityNewMiniApp creator = Robolectric.buildActivity(MabActivityNewMiniApp.class,
					JobsBRunAppTest.nextOf(main, MabActivityNewMiniApp.class)).setup().get();
			((EditText) creator.findViewById(R.id.et_new_ma_title)).setText(titles[i]);
			creator.findViewById(R.id.btn_select_icon).performClick();
			idle();
			// idle has let the fragment transaction run, so the picker fragment can now be found
			// by its tag.
			AlertDialog picker = (AlertDialog) ((IconPickerDialog) creator.getSupportFragmentManager().findFragmentByTag("DrawablePickerDialog")).getDialog();
			GridView icons = (GridView) picker.findViewById(R.id.gv_drawables);
			// The picker offers the app's icons only (IconCatalog's first group), no library drawables.
			assertEquals(IconCatalog.getDrawables(0).length, icons.getAdapter().getCount());
			// Item i gives each of the two apps a different icon.
			shadowOf(icons).performItemClick(i);
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			shadowOf(creator).clickMenuItem(R.id.menu_save);
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Keeps the id the creator handed to the opened app, to check later which app a tap on
			// the list opens.
			ids[i] = JobsBRunAppTest.nextOf(creator, MabActivity.class).getLongExtra("EX_MAID", -1);
			controller.restart().resume();
			idle();
		}
		ListView list = (ListView) main.findViewById(R.id.lv_mab_mini_apps);
		assertEquals(2, list.getAdapter().getCount());
		// Opens the apps in reverse order, position 1 and then 0. Each is checked against the id
		// saved when it was made.
		for (int i = 1; i >= 0; i--) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			// A tap goes back through the main screen: its new intent is delivered with newIntent,
			// and the screen then starts MabActivity for the tapped app.
			controller.pause().newIntent(JobsBRunAppTest.nextOf(main, MabActivityMainScreen.class)).resume();
			assertEquals(ids[i], JobsBRunAppTest.nextOf(main, MabActivity.class).getLongExtra("EX_MAID", -1));
		}
	}

	/** Job 5: a file that holds no app gives the wrong-app error and leaves nothing behind. */
	@Test
	public void importOfAFileThatIsNoAppLeavesNothing() throws Exception {
		File notes = new File(app.getExternalFilesDir(null), "notes.db");
		notes.getParentFile().mkdirs();
		// A plain text file named notes.db is the file that holds no app.
		Files.write(notes.toPath(), "milk, eggs".getBytes());
		File folder = new File(AppUtils.getDatabaseFolder(app));
		JobsATest.firstRun("owner@example.com");
		// The database folder's listing before the import. An equal listing afterwards shows that
		// the import left no file behind.
		String[] before = folder.list();

		MabActivityImport importer = Robolectric.buildActivity(MabActivityImport.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes), app, MabActivityImport.class)).setup().get();
		// The toast's text is read from the first child of its view.
		TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals(app.getString(R.string.mab_general_wrong_app), toast.getText().toString());
		assertTrue(importer.isFinishing());
		assertNull(shadowOf(importer).getNextStartedActivity());
		assertArrayEquals(before, folder.list());
	}

	/** Job 30: the APK tile lists the apps; choosing one sends a request, which fails with no server. */
	@Test
	public void apkScreenRequestsAnApkForTheChosenApp() throws Exception {
		ActivityController<MabActivityMainScreen> controller = JobsATest.firstRun("owner@example.com");
		JobsATest.newApp(controller, "Book club");
		MabActivityMainScreen main = controller.get();
		main.findViewById(R.id.ll_mab_apk).performClick();
		MabActivityAPKSelect select = Robolectric.buildActivity(MabActivityAPKSelect.class,
				JobsBRunAppTest.nextOf(main, MabActivityAPKSelect.class)).setup().get();
		idle();
		ListView apps = (ListView) select.findViewById(R.id.lv_mab_mini_apps);
		assertEquals("Book club", apps.getAdapter().getItem(0));
		// Counts the toasts shown so far; a new one marks the end of the request.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(apps).performItemClick(0);
		// Gives the request up to 200 rounds of 50 ms, about 10 seconds. The sleep lets other
		// threads run, and idle lets posted results reach the main thread, until a new toast
		// shows.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(50);
			idle();
		}
		TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		// With no server to answer, the general error message is expected.
		assertEquals(app.getString(R.string.mab_general_error_msg), toast.getText().toString());
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as dialog shows and fragment transactions
		// posted by a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tutorial mode, turned on from the main menu, runs the point tutorial over the main screen's own tiles: a tap on the
	 * Studio tile's point clicks Studio, not the hidden "My apps" tile laid out there before; the screen's Test button opens
	 * the test screen. */
	@Test
	public void pointTutorialAndTestScreenAreReached() throws Exception {
		ActivityController<MabActivityMainScreen> controller = JobsATest.firstRun("owner@example.com");
		MabActivityMainScreen main = controller.get();
		View studio = main.findViewById(R.id.ll_mab_studio);
		// Visiting Studio and then My apps leaves the pager away from Studio. The final check of
		// page 1 therefore shows that the tutorial tap took effect.
		studio.performClick();
		idle();
		main.findViewById(R.id.ll_mab_apps).performClick();
		idle();
		shadowOf(main).clickMenuItem(R.id.menu_tut_mode_on);
		// Pausing and resuming lets the screen act on tutorial mode and start the tutorial
		// overlay.
		controller.pause().resume();
		idle();
		Intent tutorial = JobsBRunAppTest.nextOf(main, Rd_MabActivity.class);
		// The main screen is paused while the overlay runs on top of it.
		controller.pause();
		Rd_MabActivity overlay = Robolectric.buildActivity(Rd_MabActivity.class, tutorial).setup().get();
		int[] at = new int[2];
		// The Studio tile's place on screen gives the point to tap in the overlay: the tile's
		// centre.
		studio.getLocationOnScreen(at);
		((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + studio.getWidth() / 2, at[1] + studio.getHeight() / 2, 0));
		// The overlay's result code and intent go back to the main screen, which acts on the
		// tapped point.
		shadowOf(main).receiveResult(tutorial, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
		controller.resume();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_miniapp_selector)).getCurrentItem());
		main.findViewById(R.id.btn_test).performClick();
		JobsBRunAppTest.nextOf(main, MabActivityTest.class);
	}
}
