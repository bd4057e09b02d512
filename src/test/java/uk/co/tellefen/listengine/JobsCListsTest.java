package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.catalistapp.mab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 11 (hierarchical lists) and 12 (photo list from the gallery). */
@RunWith(RobolectricTestRunner.class)
public class JobsCListsTest {

	/** The device's gallery: two images. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {11, "/sdcard/DCIM/IMG_1.jpg"});
			cursor.addRow(new Object[] {12, "/sdcard/DCIM/IMG_2.jpg"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void newSublistTakesTheChosenConfigurationAndOpens() {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		int item = (int) db.insertItem(context, "Shopping", 0, "", "", "", "", "", ListConstants.defaultParentId, "", 1);
		int books = (int) db.insertListConfiguration("Books", 1, false, 0, false, "");
		db.setConfigurationValid(books, true);
		db.closeDatabase();

		Intent intent = new Intent(context, SelectConfigForList.class).putExtra("ITEMROWID", item)
				.putExtra("NEWSUBLIST", true).putExtra("LISTTITLE", "Shopping");
		Activity select = Robolectric.buildActivity(SelectConfigForList.class, intent).setup().get();
		Spinner spinner = select.findViewById(R.id.sp_configs);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((ConfigItem) spinner.getItemAtPosition(i)).configId == books) spinner.setSelection(i);
		}
		select.findViewById(R.id.btn_select_config_save).performClick();

		db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		assertEquals(books, db.getItemConfigId(item));
		db.closeDatabase();
		Intent list = shadowOf(select).getNextStartedActivity();
		assertEquals(ListConfigActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(books, list.getIntExtra("CONFIGID", -1));
	}

	@Test
	public void photoListHoldsTheChosenPictures() {
		Robolectric.setupContentProvider(Gallery.class, "media");
		ClstImageListSelector selector = Robolectric.buildActivity(ClstImageListSelector.class).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) selector.findViewById(R.id.et_title_for_quick_list)).setText("Holiday");
		GridView grid = selector.findViewById(R.id.PhoneImageGrid);
		((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.itemCheckBox)).performClick();
		shadowOf(selector).clickMenuItem(R.id.menu_save);

		Intent list = shadowOf(selector).getNextStartedActivity();
		assertEquals(ListConstants.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("NUMCHILDREN", -1));
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(selector), null, null);
		Cursor children = db.queryChildItems(list.getIntExtra("ROWID", -1), false, false);
		assertEquals(1, children.getCount());
		children.close();
		db.closeDatabase();
	}
	@Test
	public void moveListPutsItUnderTheChosenList() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		int home = (int) db.insertItem(context, "Home", 0, "", "", "", "", "", ListConstants.defaultParentId, "", 1);
		int garden = (int) db.insertItem(context, "Garden", 0, "", "", "", "", "", ListConstants.defaultParentId, "", 1);
		db.setItemListConfig(home, db.getDefaultConfigurationId());
		db.setItemListConfig(garden, db.getDefaultConfigurationId());
		db.closeDatabase();

		Intent intent = new Intent(context, SelectList.class).putExtra("SELECTLISTMODE", SelectList.MODE_MOVE)
				.putExtra("MOVEID", garden).putExtra("MOVETITLE", "Garden");
		SelectList select = Robolectric.buildActivity(SelectList.class, intent).setup().get();
		ListView tree = select.findViewById(R.id.lv_treeview_all);
		for (int wait = 0; wait < 200 && tree.getAdapter() == null; wait++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		int row = -1;
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			if (((TreeItem) tree.getAdapter().getItem(i)).getId() == home) row = i;
		}
		select.onItemClick(tree, null, row, 0);
		select.findViewById(R.id.btn_select_list_save).performClick();

		assertTrue(select.isFinishing());
		db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		assertEquals(home, db.findParentItemId(garden));
		db.closeDatabase();
	}
}
