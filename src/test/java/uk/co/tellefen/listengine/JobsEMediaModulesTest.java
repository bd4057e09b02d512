/*
 * Checks that web, YouTube, feed, PDF and to-do calendar modules placed through the design-mode
 * picker show their content once design mode ends. appWith places a module type in slot 2 of a new
 * app, types one property value and confirms the dialog. It then returns the app with both modules
 * live. shown finds the first visible fragment of a class, so each test reads state from the
 * module actually on screen. dayCell walks the calendar's view tree to find a long-pressable day
 * of the shown month.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Jobs 18, 21, 22 and 26: media, web and to-do calendar modules placed from the picker show their content. */
@RunWith(RobolectricTestRunner.class)
public class JobsEMediaModulesTest {

	/**
	 * Slot 1 already holds the module from designWithModule, so two modules must show once design
	 * mode ends.
	 */
	private static MabActivity appWith(int type, int property, String value) {
		MabActivity app = JobsBAddModuleTest.designWithModule("Media");
		long moduleId = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, type);
		app.findViewById(R.id.ll_ma_position_2).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		PropertiesDialog properties = (PropertiesDialog) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getModuleFragmentTag(moduleId));
		JobsBAddModuleTest.textField(properties.getView(), property).setText(value);
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, JobsBRunAppTest.modulesShownOutsideDesignMode(app));
		return app;
	}

	/**
	 * Only fragments with a visible view count, so a hidden or detached instance of the same class
	 * is skipped. fail throws, so the final return is never reached.
	 */
	static Fragment shown(MabActivity app, Class<?> kind) {
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f) && f.getView() != null && f.getView().isShown()) {
				return f;
			}
		}
		fail(kind.getSimpleName() + " does not show");
		return null;
	}

	@Test
	public void webYoutubeAndFeedModulesShowTheirContent() throws Exception {
		MabActivity web = appWith(68, 131, "https://club.example/home");
		assertEquals("https://club.example/home",
				shadowOf(JobsEVideoTest.findWebView(shown(web, WebPageModule.class).getView())).getLastLoadedUrl());
		// The watch address is rewritten into an embed address for id abc123 with autoplay and
		// hd720 added.
		MabActivity youtube = appWith(52, 133, "https://www.youtube.com/watch?v=abc123");
		assertEquals("http://www.youtube.com/embed/abc123?autoplay=1&vq=hd720",
				shadowOf(JobsEVideoTest.findWebView(shown(youtube, YoutubeModule.class).getView())).getLastLoadedUrl());
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feed.xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write(JobsDNewsTest.FEED);
		}
		MabActivity news = appWith(74, 131, "file://" + file.getAbsolutePath());
		ListView list = (ListView) shown(news, RssFeedFragment.class).getView().findViewById(R.id.lv_mab_rss_feed);
		JobsCListsTest.loaded(list);
		assertEquals(2, list.getAdapter().getCount());
	}

	/** Job 20: an address typed for the PDF viewer (module 65) is its url, not a Drive file: no Drive download starts for it. */
	@Test
	public void typedPdfAddressIsNotTakenForADriveFile() {
		MabActivity app = appWith(65, 196, "https://docs.example/guide.pdf");
		MabPdfView viewer = ((PdfViewFragment) shown(app, PdfViewFragment.class)).pdfView;
		// The progress container stays GONE because no download started for the typed address.
		assertEquals(View.GONE, viewer.findViewById(R.id.ll_ma_progress_container).getVisibility());
	}

	/**
	 * Depth-first search returning the first view whose tag bundle has a "TDT" date and which is
	 * long-clickable. Cells with TDIPM or TDINM set are skipped. Returns null when no cell
	 * qualifies.
	 */
	private static View dayCell(View v) {
		if (v.getTag() instanceof Bundle && ((Bundle) v.getTag()).containsKey("TDT") && v.isLongClickable()
				&& !((Bundle) v.getTag()).getBoolean("TDIPM") && !((Bundle) v.getTag()).getBoolean("TDINM")) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View cell = dayCell(((ViewGroup) v).getChildAt(i));
				if (cell != null) {
					return cell;
				}
			}
		}
		return null;
	}

	/** A long press on a day of the to-do calendar opens the app's to-do list for that day. */
	@Test
	public void todoCalendarOpensTheTodoListOfADay() throws InterruptedException {
		MabActivity app = JobsBAddModuleTest.designWithModule("Jobs");
		long todo = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_1, 5);
		JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, 16);
		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		View day = dayCell(shown(app, TodoCalendarDialog.class).getView());
		// The cell's "TDT" value is the date the opened list must carry.
		long date = ((Bundle) day.getTag()).getLong("TDT");
		day.performLongClick();
		ShadowLooper.idleMainLooper();
		// The to-do module's editor is found by its module id as the tag.
		ModuleListFragment editor = (ModuleListFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(todo));
		assertNotNull(editor);
		assertTrue(((DialogFragment) editor).getShowsDialog());
		assertEquals(date, editor.getPlaylistDate().longValue());

		// a to-do added to the day's list is due that day, so the day's list shows it
		editor.getView().findViewById(R.id.btn_ma_mod_agg_floating_add).performClick();
		JobsCListsTest.enterText(app, "Pay dues");
		JobsCListsTest.settle();
		ListView rows = ((ModuleListFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(todo))).getView().findViewById(R.id.lv_ma_mod_aggregator);
		// Only the new to-do shows, because it is due on the chosen day.
		assertArrayEquals(new String[] {"Pay dues"}, JobsCListsTest.titles(rows));
	}
}
