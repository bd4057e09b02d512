/*
 * Tests reading an RSS feed from a local file and setting the news modules' properties. Both tests
 * write FEED to the app's files folder and point a module at it with a file: address. One attaches
 * an RssFeedFragment directly to a running app and follows a tapped row into
 * MabActivityBrowserFrags. The other fills the feed and regional news modules' property dialogs
 * and then checks the live fragments.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 22: read a news feed and open an article; news modules take their properties. */
@RunWith(RobolectricTestRunner.class)
public class JobsDNewsTest {

	/**
	 * The file lists the older item first; the second item is newer and carries an escaped img tag
	 * in its description, which becomes the listed item's summary.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Club news</title>"
			+ "<item><title>Old match report</title><link>http://example.org/old</link><guid>g1</guid>"
			+ "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate><description>Old</description></item>"
			+ "<item><title>New season starts</title><link>http://example.org/new</link><guid>g2</guid>"
			+ "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate><description>New &lt;img src=\"http://example.org/a.png\"&gt;</description></item>"
			+ "</channel></rss>";

	@Test
	public void feedIsListedNewestFirstAndOpensTheTappedArticle() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feed.xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write(FEED);
		}
		MabActivity host = JobsBRunAppTest.run(JobsBRunAppTest.newApp("News"));
		RssFeedFragment feed = new RssFeedFragment();
		// The feed address goes in as property 131 before the fragment is attached, so its first
		// load reads the file.
		feed.onResult(131, "file://" + file.getAbsolutePath());
		host.getSupportFragmentManager().beginTransaction().add(feed, "rss").commitNow();
		ListView list = (ListView) feed.findView(R.id.lv_mab_rss_feed);
		JobsCListsTest.loaded(list);
		assertNotNull("the feed was not loaded", list.getAdapter());
		// Both items are listed and the newer one comes first: item 0 is the 2 January article,
		// though the file lists it second.
		assertEquals(2, list.getAdapter().getCount());
		ArticleItem first = (ArticleItem) list.getAdapter().getItem(0);
		assertEquals("New season starts", first.getDescription());
		assertEquals("http://example.org/a.png", first.getSummary());
		// Tapping row 0 starts the reader. EX_RSS_NA is 1, and the bundle holds the tapped article
		// under ARTICLENUM0, whose getDisplayTitle gives its link.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(MabActivityBrowserFrags.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("EX_RSS_NA", 0));
		ArticleItem sent = (ArticleItem) open.getBundleExtra("EX_RSS_AL").getSerializable("ARTICLENUM0");
		assertEquals("http://example.org/new", sent.getDisplayTitle());
		// The reader is built from the started intent so that its title can be checked against the
		// article's.
		MabActivityBrowserFrags reader = (MabActivityBrowserFrags) AppStart.show(open);
		assertEquals("New season starts", reader.getTitle().toString());
	}

	@Test
	public void newsModulesTakeTheirProperties() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "feed.xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write(FEED);
		}
		MabActivity app = JobsBAddModuleTest.designWithModule("News");
		long feedId = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_1, 74);
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		// Property 131 takes the feed file's address, as in the first test, and property 173 is
		// emptied.
		JobsBAddModuleTest.textField(properties.getView(), 131).setText("file://" + file.getAbsolutePath());
		JobsBAddModuleTest.textField(properties.getView(), 173).setText("");
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		long regionalId = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, 76);
		app.findViewById(R.id.ll_ma_position_2).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		properties = (PropertiesDialog) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getModuleFragmentTag(regionalId));
		JobsBAddModuleTest.textField(properties.getView(), 207).setText("Cornwall");
		// The radio group is reached as the parent of property 208's first radio button; clicking
		// child 2 picks the third option.
		RadioGroup regions = (RadioGroup) JobsBAddModuleTest.propertyView(properties.getView(), RadioButton.class, 0, 208).getParent();
		regions.getChildAt(2).performClick();
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		// Both placed modules must be shown once design mode is left.
		assertEquals(2, JobsBRunAppTest.modulesShownOutsideDesignMode(app));

		// A cleared limit (the field takes only numbers) leaves the feed listed.
		RssFeedFragment feed = (RssFeedFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(feedId));
		ListView list = (ListView) feed.findView(R.id.lv_mab_rss_feed);
		JobsCListsTest.loaded(list);
		assertEquals(2, list.getAdapter().getCount());
		RegionalNewsFragment regional = (RegionalNewsFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(regionalId));
		// The fragment's feedUrl must hold the typed county and the path the third option gives;
		// the message prints the url if it does not.
		assertTrue(regional.feedUrl, regional.feedUrl.contains("/geo/Cornwall,United%20Kingdom/Cornwall,Scotland?"));
	}
}
