package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.catalistapp.mab.R;

/** Job 14: edit a table and keep the edit. */
@RunWith(RobolectricTestRunner.class)
public class JobsDTableTest {

	/** Places a module on the app's first screen, as the module picker does. */
	static long placeModule(MabActivity host) {
		ListDatabase db = new ListDatabase(host);
		AppUtils.openDatabase(db, null, null);
		Cursor screens = db.getAllScreens((int) host.lastPurchaseId);
		screens.moveToFirst();
		int screenId = screens.getInt(screens.getColumnIndex("_id"));
		screens.close();
		long moduleId = db.placeModule(screenId, 0, 0, null, host.lastPurchaseId, false);
		db.closeDatabase();
		return moduleId;
	}

	static ListEngineTableFragment showTable(MabActivity host, long moduleId, String tag) {
		ListEngineTableFragment table = new ListEngineTableFragment();
		Bundle args = new Bundle();
		args.putLong("ARG_M_ID", moduleId);
		args.putInt("ARG_M_T", 0);
		table.setArguments(args);
		table.setShowsDialog(false);
		host.getSupportFragmentManager().beginTransaction().add(table, tag).commitNow();
		return table;
	}

	static View cell(TableLayout table, int row, int col) {
		return ((TableRow) table.getChildAt(row)).getChildAt(col);
	}

	@Test
	public void editedCellIsSavedAndShownAgain() {
		MabActivity host = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Scores"));
		long moduleId = placeModule(host);
		ListEngineTableFragment table = showTable(host, moduleId, "t1");
		table.onResult(116, "");
		TableLayout grid = (TableLayout) table.findView(R.id.tbl_ma_static_table);
		assertEquals(3, grid.getChildCount());
		cell(grid, 0, 0).performClick();
		assertEquals(View.VISIBLE, table.findView(R.id.ll_save_table).getVisibility());
		((EditText) cell(grid, 1, 2)).setText("Kent 12");
		table.findView(R.id.btn_save_table).performClick();
		assertEquals(View.GONE, table.findView(R.id.ll_save_table).getVisibility());

		ListEngineTableFragment again = showTable(host, moduleId, "t2");
		View c = cell((TableLayout) again.findView(R.id.tbl_ma_static_table), 1, 2);
		TextView text = c instanceof TextView ? (TextView) c : (TextView) ((ViewGroup) c).getChildAt(0);
		assertEquals("Kent 12", text.getText().toString());
	}
}
