/*
 * Robolectric tests drive MabActivity through its design flow: creating an app, picking a layout,
 * adding, deleting and renaming screens, adding a page, and listing a module's properties. App
 * creation, screen launching and layout picking come from helpers in the sibling Jobs test
 * classes. Most steps follow the same order: act on the UI, idle the main looper so that posted
 * work runs, then either open a fresh ListDatabase to check what was stored or read the views.
 * Each database handle is closed after its checks so that the next step can open its own.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 7: design screens: pick the new app's layout, then add a screen. */
@RunWith(RobolectricTestRunner.class)
public class JobsBDesignScreensTest {

	@Test
	public void picksALayoutAndAddsAScreen() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Shop");
		int screenId = intent.getIntExtra("EX_SID", -1);
		MabActivity app = JobsBRunAppTest.run(intent);
		// A brand-new app's first screen has no layout yet, so it opens in design mode with the
		// layout picker.
		assertTrue("a new screen opens in the layout picker", app.designMode2);

		GridView grid = (GridView) app.findViewById(R.id.gv_layouts);
		LayoutPickerAdapter layouts = (LayoutPickerAdapter) grid.getAdapter();
		// The adapter builds the item view for position 1 directly, so its button can be clicked
		// without a laid-out grid.
		View item = layouts.getView(1, null, grid);
		item.findViewById(R.id.btn_layout_item).performClick();
		// The expected value is the resource entry name of the layout at position 1, because that
		// name is what the database stores for the screen.
		String chosen = app.getResources().getResourceEntryName(layouts.layoutIds[1]);
		// Clicking the item only marks the choice; this menu action commits it.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_layout));
		// Runs the work the commit posted to the main looper, which has to finish before the
		// database is read.
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertEquals(chosen, db.getScreenLayout(screenId));
		db.closeDatabase();

		int newScreen = newScreen(app, "Offers");

		db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertTrue(db.screenTitleExists("Offers", intent.getLongExtra("EX_MAID", -1L)));
		// The check uses the id of the screen opened by the "New screen" flow, not the id of the
		// first screen.
		assertTrue(db.getPropertyBoolean(newScreen, null, 51, 2));
		db.closeDatabase();
	}

	/** Adds a screen of the title from the app menu's "New screen"; the id of the screen that opens. */
	static int newScreen(MabActivity app, String title) {
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_screen));
		// The menu action shows a dialog rather than starting an activity, so the latest shown
		// dialog is the title prompt.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_ma_new_screen_title)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// nextOf skips any other started activities, and -1 marks an intent that carries no screen
		// id.
		return JobsBRunAppTest.nextOf(app, MabActivity.class).getIntExtra("EX_SID", -1);
	}

	@Test
	public void deletesAScreenFromTheDesignOverview() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Cafe");
		long appId = intent.getLongExtra("EX_MAID", -1L);
		MabActivity app = JobsBRunAppTest.run(intent);
		int menus = newScreen(app, "Menus");
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hi_level));
		// The overview is started by the app, not created here, so it is built from the intent the
		// app actually sent.
		MabActivityHiLevel overview = Robolectric.buildActivity(MabActivityHiLevel.class,
				JobsBRunAppTest.nextOf(app, MabActivityHiLevel.class)).setup().get();
		ShadowLooper.idleMainLooper();

		// A throwaway popup menu supplies a real MenuItem whose id is the Menus screen id and
		// whose order is 4, the values handed to the overview's context handler.
		Menu menu = new PopupMenu(overview, overview.getWindow().getDecorView()).getMenu();
		overview.onContextItemSelected(menu.add(0, menus, 4, "delete"));
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Deletion happens only after the confirmation dialog is accepted.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the overview rebuilds its table in the background
		JobsCListsTest.settle();

		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertFalse(db.screenTitleExists("Menus", appId));
		// Deleting Menus must leave the app's main screen in place.
		assertTrue(db.screenTitleExists(app.getString(R.string.mab_title_main_name), appId));
		db.closeDatabase();
	}

	/** From run mode the owner designs the screen, leaves the layout picker with "Cancel layout change" for the layout the
	 * screen keeps, and renames the screen in the Screens dialog, which shows the new title at once. */
	@Test
	public void designsFromRunModeCancelsALayoutChangeAndRenamesAScreen() throws Exception {
		// laidOut gives the first screen a layout beforehand, so it opens in run mode instead of
		// the picker.
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Shop")));
		assertFalse(app.designMode2);
		// shownItem fails the test if the menu item is hidden, so this also checks that design is
		// offered in run mode.
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		assertTrue(app.designMode2);

		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_enter_layout_select_mode));
		// The layout picker runs as a second MabActivity started by the first.
		MabActivity picker = JobsBRunAppTest.run(JobsBRunAppTest.nextOf(app, MabActivity.class));
		GridView grid = (GridView) picker.findViewById(R.id.gv_layouts);
		// Position 0 is a different layout from the fixed 50/50 one at position 1, so a kept
		// layout shows that the cancel worked.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_layout_item).performClick();
		picker.onOptionsItemSelected(JobsBRunAppTest.shownItem(picker, R.id.menu_cancel_select_layout));
		ShadowLooper.idleMainLooper();
		assertEquals("mab_activity_fixed_50_50", picker.getIntent().getStringExtra("EX_LNAME"));

		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_manage_screens));
		ShadowLooper.idleMainLooper();
		// The Screens dialog is a fragment found by the shared dialog tag.
		ScreenListFragment screens = (ScreenListFragment) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getDialogTag());
		ListView list = JobsCListsTest.loaded((ListView) screens.getDialog().findViewById(R.id.dslv_screens));
		// A long click on the first row opens the rename dialog.
		screens.onItemLongClick(list, null, 0, 0L);
		ShadowLooper.idleMainLooper();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.et_ma_rename_screen_title)).setText("Front");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename is stored off the main thread, so the loop polls up to 100 times at 25 ms,
		// about 2.5 s, until the list shows the new title.
		for (int i = 0; i < 100 && !"Front".equals(((MabScreen) list.getAdapter().getItem(0)).getTitle()); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Front", ((MabScreen) list.getAdapter().getItem(0)).getTitle());
	}

	/** A page added to a pages module opens in the layout picker, and the page then shows the layout picked for it, also when the screen is restored. */
	@Test
	public void newPageOpensInTheLayoutPickerAndShowsThePickedLayout() throws Exception {
		MabActivity app = JobsBAddModuleTest.designWithModule("Magazine");
		long pages = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, 56);
		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		JobsCListsTest.settle();
		// Module fragments are tagged with their module id as a string.
		Fragment magazine = app.getSupportFragmentManager().findFragmentByTag(String.valueOf(pages));
		assertTrue(magazine.getView().findViewById(R.id.btn_ma_mod_agg_floating_add).isShown());
		magazine.getView().findViewById(R.id.btn_ma_mod_agg_floating_add).performClick();
		ShadowLooper.idleMainLooper();
		NewAggregatedScreenDialog page = (NewAggregatedScreenDialog) app.getSupportFragmentManager().findFragmentByTag("NEW_AGG_SCREEN");
		((EditText) page.getDialog().findViewById(R.id.et_virtual_screen_title)).setText("Cover");
		((AlertDialog) page.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JobsCListsTest.settle();

		// The new page opens in its own MabActivity in the layout picker.
		ActivityController<MabActivity> picker = Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.nextOf(app, MabActivity.class)).setup();
		assertEquals("Cover", ((ModuleListFragment) magazine).screens.get(0).getTitle());
		// The page listed by the module and the screen the picker opened must be the same screen.
		assertEquals(((ModuleListFragment) magazine).screens.get(0).getScreenId(), picker.get().screenId);
		// Picks the 50/50 layout for the page, then leaves the picker the way a user would.
		JobsBRunAppTest.fiftyFifty(picker).pause().stop();
		// Reopens the app's screen with its original intent so the page is read back from storage.
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, app.getIntent()).setup();
		JobsBRunAppTest.modulesShownOutsideDesignMode(screen.get());
		JobsCListsTest.settle();
		View shown = screen.get().getSupportFragmentManager().findFragmentByTag(String.valueOf(pages)).getView();
		assertTrue(shown.findViewById(R.id.vp_ma_presenter).findViewById(R.id.ll_ma_position_2) != null);
		// With a layout picked, the page shows no layout group info button.
		assertTrue(shown.findViewById(R.id.btn_layout_group_info) == null);

		// The page is shown again when the system restores the screen, as after the app's process ended.
		Bundle saved = new Bundle();
		// The state is saved before the screen is destroyed, so the page must come back from the
		// bundle alone.
		screen.saveInstanceState(saved).pause().stop().destroy();
		MabActivity restored = Robolectric.buildActivity(MabActivity.class, app.getIntent()).setup(saved).get();
		JobsCListsTest.settle();
		shown = restored.getSupportFragmentManager().findFragmentByTag(String.valueOf(pages)).getView();
		assertTrue(shown.findViewById(R.id.vp_ma_presenter).findViewById(R.id.ll_ma_position_2) != null);
	}

	/** Job 8: a module is offered the properties its own code reads: a button no time zone or table data, a clock its time zone. */
	@Test
	public void aModuleIsOfferedOnlyItsOwnProperties() {
		// The first module, placed by designWithModule, is the button the method comment refers
		// to; properties collects the property ids its dialog offers.
		List<Integer> button = JobsBAddModuleTest.properties(JobsBAddModuleTest.moduleProperties(JobsBAddModuleTest.designWithModule("Club")).getView(), new ArrayList<Integer>());
		assertTrue(button.contains(52));
		assertFalse(button.contains(78) || button.contains(116));
		// A module of type 23 is placed in a new app to serve as the clock the method comment
		// names.
		MabActivity clock = JobsDTableTest.place(JobsBRunAppTest.newApp("Times"), 23).get();
		assertTrue(JobsBAddModuleTest.properties(JobsBAddModuleTest.moduleProperties(clock).getView(), new ArrayList<Integer>()).contains(78));
	}
}
