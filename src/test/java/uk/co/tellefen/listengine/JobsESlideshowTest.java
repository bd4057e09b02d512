/*
 * Checks slideshows built from list items and from a slideshow module. ListSession supplies the
 * items that SlideshowActivity shows. Its play/pause menu item is driven by advancing the main
 * looper's clock. For the module, the tests reach the slideshow's context menu through fake menu
 * items built by menuItem, whose group id tells which module they belong to. They then compare the
 * slides' titles or comments, on screen and after the app is reopened.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 19: a timed slideshow of a list's images. */
@RunWith(RobolectricTestRunner.class)
public class JobsESlideshowTest {

	/**
	 * The image path is stored as the item's category, which is how the slideshow finds a slide's
	 * picture.
	 */
	static ListItem slide(int id, String title, String image) {
		ListItem item = new ListItem(id, title);
		item.setCategory(image);
		return item;
	}

	@Test
	public void playAdvancesTheSlidesOnTheInterval() {
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(slide(1, "Beach", "/sdcard/beach.jpg"));
		// This item has no image, and the checks below show it is never shown: the show goes from
		// Beach straight to Harbour.
		items.add(new ListItem(2, "Packing list"));
		items.add(slide(3, "Harbour", "/sdcard/harbour.jpg"));
		ListSession.getInstance().setDisplayItems(items);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class).putExtra("LISTTITLE", "Holiday");
		SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().visible().get();
		// Running queued main-looper work lets the first slide be drawn before its title is read.
		ShadowLooper.idleMainLooper();
		TextView title = show.findViewById(R.id.tv_mm_image_title);
		assertEquals("Beach", title.getText().toString());

		shadowOf(show).clickMenuItem(R.id.menu_play_pause);
		// After 600 ms of play the show has moved past the imageless item to Harbour. After a
		// further three seconds it has wrapped round to Beach again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Harbour", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Beach", title.getText().toString());
	}

	/** Slides generated from a slideshow module's lyrics, in run mode, show their text (outside the image panel) in lyric order. */
	@Test
	public void slidesGeneratedFromLyricsShowTheirText() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Choir");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 57);
		MabActivity app = screen.get();
		View rows = JobsBAddModuleTest.moduleProperties(app).getView();
		// This opens the module's static text editor, found through propertyView with property
		// 275. The lyrics typed next become the module's text.
		JobsBAddModuleTest.propertyView(rows, ImageButton.class, R.id.btn_ma_module_static_text_editor, 275).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog lyrics = (AlertDialog) ((FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("FormattedTextDialog")).getDialog();
		((EditText) lyrics.findViewById(R.id.mfet_text_capture)).setText("Verse one\nVerse two\nVerse three");
		lyrics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing OK in the properties dialog stores the lyrics with the module before the app is
		// run.
		rows.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		app = JobsDTableTest.run(screen);
		JobsCListsTest.settle();
		// The module's menu items "Add slide", then "Generate slides".
		JobsDTableTest.<SlideshowFragment>module(app).onContextItemSelected(menuItem(app, 0));
		JobsCListsTest.enterText(app, "Welcome");
		JobsDTableTest.<SlideshowFragment>module(app).onContextItemSelected(menuItem(app, 9));
		JobsCListsTest.settle();
		SlideshowFragment show = JobsDTableTest.module(app);
		List<String> texts = new ArrayList<String>();
		for (ListItem slide : show.items) {
			texts.add(slide.getComment());
		}
		// The typed slide carries the general intro text as its comment, and the three lyric
		// slides follow it in lyric order.
		assertEquals(Arrays.asList(app.getString(R.string.mab_general_intro), "Verse one", "Verse two", "Verse three"), texts);
		TextView text = show.getView().findViewById(R.id.mab_intro_desc_full);
		assertTrue(text.isShown());
		// A zero width or height would mean the text view is shown but has not been laid out with
		// any size.
		assertTrue("the slide text has no size", text.getWidth() > 0 && text.getHeight() > 0);
		assertEquals(texts.get(0), text.getText().toString());
	}

	/** "Edit slide" edits the slide shown: the second of two typed slides offers its text, refuses a blank one, and shows and keeps the new text. */
	@Test
	public void editSlideEditsTheSlideShown() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Choir");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 57);
		MabActivity app = JobsDTableTest.run(screen);
		JobsCListsTest.settle();
		// Each pass adds a slide through menu item 0 and answers its text prompt, giving two
		// slides in order.
		for (String slide : new String[] {"Welcome", "Notices"}) {
			JobsDTableTest.<SlideshowFragment>module(app).onContextItemSelected(menuItem(app, 0));
			JobsCListsTest.enterText(app, slide);
		}
		SlideshowFragment show = JobsDTableTest.module(app);
		// "Next" moves the view to the second slide, so the edit below applies to "Notices" and
		// not to the first slide.
		show.findView(R.id.mab_intro_next).performClick();
		JobsCListsTest.settle();
		TextView title = show.findView(R.id.mab_intro_title);
		assertEquals("Notices", title.getText().toString());
		show.onContextItemSelected(menuItem(app, 1));
		ShadowLooper.idleMainLooper();
		AlertDialog edit = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT")).getDialog();
		// The edit box is filled with the shown slide's current title. It is trimmed because the
		// box may hold surrounding spaces.
		assertEquals("Notices", ((EditText) edit.findViewById(R.id.mfet_text_capture)).getText().toString().trim());
		// A blank answer is refused: the second item keeps its old title.
		JobsCListsTest.enterText(app, " ");
		assertEquals("Notices", JobsDTableTest.<SlideshowFragment>module(app).items.get(1).getTitle());
		JobsDTableTest.<SlideshowFragment>module(app).onContextItemSelected(menuItem(app, 1));
		JobsCListsTest.enterText(app, "News");
		show = JobsDTableTest.module(app);
		assertEquals("News", ((TextView) show.findView(R.id.mab_intro_title)).getText().toString());
		List<String> titles = new ArrayList<String>();
		// Reopening the app from the same intent reads the slides back from storage, which proves
		// the edit was kept and the first slide was left alone.
		for (ListItem slide : JobsDTableTest.<SlideshowFragment>module(JobsDTableTest.reopen(intent)).items) {
			titles.add(slide.getTitle());
		}
		assertEquals(Arrays.asList("Welcome", "News"), titles);
	}

	/** The slideshow module's menu item of the id. */
	private static RoboMenuItem menuItem(MabActivity app, int id) {
		// The id selects the module's menu entry, for example 0 for "Add slide", 1 for "Edit
		// slide" and 9 for "Generate slides". The group id is set to the value from moduleAt,
		// narrowed to int, so the fragment's onContextItemSelected receives the item as one of its
		// own.
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId((int) JobsBAddModuleTest.moduleAt(app));
		return item;
	}
}
