/*
 * Opens a HelpItemStore on the test application before each test and closes it after. Each test
 * checks search and getNotes against the help texts in the app's resources. The expected counts
 * depend on the help data as shipped, so they change when topics are added or filed elsewhere.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.catalistapp.mab.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help: topics are found by words of their title or body, within a category, under each heading they are filed under. */
@RunWith(RobolectricTestRunner.class)
public class HelpItemStoreTest {
	private Context context;
	private HelpItemStore store;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		store = new HelpItemStore(context).open();
	}

	@After
	public void close() {
		store.close();
	}

	@Test
	public void findsATopicByItsTitleAndReadsItsNotes() {
		String title = context.getString(R.string.help_item_mylists_charts_title);
		// A full title taken from the resources must match exactly one row. Its _id then reads
		// that topic's body back through getNotes.
		Cursor cursor = store.search(2, 31, title);
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(title, cursor.getString(cursor.getColumnIndex("help_title")));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			assertEquals(context.getString(R.string.help_item_mylists_charts_body), store.getNotes(id));
		} finally {
			cursor.close();
		}
	}

	@Test
	public void categoryAndSubcategoryNarrowTheSearch() {
		// As these calls use search, -1 stands for any subcategory, and an empty query matches
		// every topic of the category.
		Cursor all = store.search(4, -1, "");
		Cursor calc = store.search(4, 24, "");
		Cursor none = store.search(1, -1, "");
		// a topic filed under three headings is listed under each
		Cursor privacy = store.search(5, -1, context.getString(R.string.help_item_privacy_o_title));
		try {
			assertEquals(13, all.getCount());
			assertEquals(4, calc.getCount());
			assertEquals(0, none.getCount());
			assertEquals(3, privacy.getCount());
		} finally {
			all.close();
			calc.close();
			none.close();
			privacy.close();
		}
	}
}
