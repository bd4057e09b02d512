/*
 * Tests a table module and holds helpers that other test classes reuse. place builds a design-mode
 * app with a module in slot 1, run leaves design mode, and reopen starts the app again on the
 * 50/50 layout. module finds slot 1's fragment through the database. The helpers copy the intent
 * they are given, so callers keep theirs unchanged for reopening.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 14: a table module keeps an edited cell and searches its cells. */
@RunWith(RobolectricTestRunner.class)
public class JobsDTableTest {

	/**
	 * The new app of the intent, in design mode: its first screen takes the 50/50 layout and the
	 * module picker places the module of the type in slot 1.
	 */
	static ActivityController<MabActivity> place(Intent intent, int type) {
		// The activity gets a copy of the intent, leaving the caller's object free to be reopened
		// later.
		ActivityController<MabActivity> screen = JobsBRunAppTest.fiftyFifty(Robolectric.buildActivity(MabActivity.class, new Intent(intent)).setup());
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, type);
		return screen;
	}

	/** Leaves design mode; returns the screen. */
	static MabActivity run(ActivityController<MabActivity> screen) {
		// Design mode is left through its menu item; idling the main looper lets the modules
		// attach before the screen is returned.
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	/** The app of the intent opened again, showing its first screen. */
	static MabActivity reopen(Intent intent) {
		// EX_LNAME names the same 50/50 layout that place gave the first screen, so slot 1 holds
		// the same module.
		return JobsBRunAppTest.run(new Intent(intent).putExtra("EX_LNAME", "mab_activity_fixed_50_50"));
	}

	/** The module that the screen shows in slot 1. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T module(MabActivity app) {
		// Looks up the module id at position 1 of the screen named by EX_SID (-1 if absent); the
		// fragment is then found by that id as its tag.
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		long moduleId = db.getModuleIdAt(app.getIntent().getIntExtra("EX_SID", -1), 1);
		db.closeDatabase();
		return (T) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(moduleId));
	}

	static TextView cell(TableLayout table, int row, int col) {
		View c = ((TableRow) table.getChildAt(row)).getChildAt(col);
		// A cell is either a TextView or a group whose first child is one.
		return c instanceof TextView ? (TextView) c : (TextView) ((ViewGroup) c).getChildAt(0);
	}

	/** Robolectric keeps the touch mode from one test to the next: each test starts out of it. */
	@After
	public void leaveTouchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	@Test
	public void editedCellIsKeptAndTheTableShowsAndSearches() {
		// A user taps the screen, which puts its window in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Intent intent = JobsBRunAppTest.newApp("Scores");
		MabActivity app = run(place(intent, 15));
		ListEngineTableFragment table = module(app);
		TableLayout grid = (TableLayout) table.findView(R.id.tbl_ma_static_table);
		// The new table has three rows.
		assertEquals(3, grid.getChildCount());
		assertTrue("the table has no width", grid.getWidth() > 0);
		// Tapping a cell in touch mode opens editing and shows the save bar.
		cell(grid, 0, 0).performClick();
		assertEquals(View.VISIBLE, table.findView(R.id.ll_save_table).getVisibility());
		((EditText) cell(grid, 1, 2)).setText("Kent 12");
		// Saving hides the save bar again.
		table.findView(R.id.btn_save_table).performClick();
		assertEquals(View.GONE, table.findView(R.id.ll_save_table).getVisibility());
		((EditText) table.findView(R.id.et_search_table)).setText("kent");
		// The lower-case "kent" must find "Kent 12" and give focus to its cell.
		table.findView(R.id.ib_search_table).performClick();
		assertTrue("the search does not show the cell it found", cell(grid, 1, 2).isFocused());

		// Reopening from the same intent builds the table from what was stored, so the saved edit
		// must appear.
		ListEngineTableFragment again = module(reopen(intent));
		assertEquals("Kent 12", cell((TableLayout) again.findView(R.id.tbl_ma_static_table), 1, 2).getText().toString());
	}
}
