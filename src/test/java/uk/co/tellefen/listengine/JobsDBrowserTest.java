package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import com.catalistapp.mab.R;

/** Job 21: browse the web and pick a link. */
@RunWith(RobolectricTestRunner.class)
public class JobsDBrowserTest {

	/** The browser, started as PropertiesDialog starts it, hands back the typed address. */
	@Test
	public void browserReturnsTheChosenAddress() {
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
}
