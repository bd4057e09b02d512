/*
 * Tests the in-app web browser and the item website module under Robolectric. The first test
 * starts MMBrowser with the extras PropertiesDialog uses, types an address and reads back the
 * activity result. The second places a website module, changes its address through the URL_CHG
 * dialog, destroys the screen and runs the same intent again to see the address kept. addressBar
 * and editText search the fragment list and the view tree, and return null when nothing matches.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 21: browse the web and pick a link; the item website module keeps its address. */
@RunWith(RobolectricTestRunner.class)
public class JobsDBrowserTest {

	/** The browser, started as PropertiesDialog starts it, hands back the typed address. */
	@Test
	public void browserReturnsTheChosenAddress() {
		// EX_PROP_TYPE 7 must come back unchanged in the result, so the caller can match the
		// result to its property.
		Intent intent = new Intent().putExtra("WEBSITE", "www.example.org").putExtra("ALLOWATTACH", true).putExtra("EX_PROP_TYPE", 7);
		MMBrowser browser = Robolectric.buildActivity(MMBrowser.class, intent).create().start().resume().visible().get();
		EditText url = (EditText) browser.findViewById(R.id.etUrl);
		assertEquals("http://www.example.org", url.getText().toString());
		url.setText("news.example.org/today");
		browser.findViewById(R.id.bGo).performClick();
		browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach));
		ShadowActivity shadow = shadowOf(browser);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("http://news.example.org/today", shadow.getResultIntent().getStringExtra("SELECTEDWEBSITE"));
		assertEquals(7, shadow.getResultIntent().getIntExtra("EX_PROP_TYPE", -1));
	}

	/** The item website module, given an address through its address bar, reopens at that address. */
	@Test
	public void itemWebsiteReopensAtItsAddress() {
		Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Links"));
		// The first run has EX_STRTDMODE true, for placing the module; the reopened run sets it
		// false.
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, intent.putExtra("EX_STRTDMODE", true)).setup();
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, 73);
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		addressBar(screen.get()).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((UrlEditFragment) screen.get().getSupportFragmentManager().findFragmentByTag("URL_CHG")).getDialog();
		editText(dialog.getWindow().getDecorView()).setText("news.example.org/today");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The screen is destroyed before reopening, so the address must come from what was stored
		// and not from live views.
		screen.pause().stop().destroy();

		MabActivity reopened = JobsBRunAppTest.run(intent.putExtra("EX_STRTDMODE", false));
		assertEquals("http://news.example.org/today", addressBar(reopened).getText().toString());
	}

	private static TextView addressBar(MabActivity app) {
		// Returns the address bar of the first BrowserFragment2 attached to the activity.
		for (Fragment module : app.getSupportFragmentManager().getFragments()) {
			if (module instanceof BrowserFragment2) {
				return (TextView) module.getView().findViewById(R.id.tv_current_url);
			}
		}
		return null;
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// Depth-first search; the loop condition ends at once for views that are not groups, so
		// leaves that are not EditText return null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
