package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.view.menu.MenuBuilder;

import com.catalistapp.mab.R;

/** Job 6: run a mini app designed through its own screens; view it as a guest. */
@RunWith(RobolectricTestRunner.class)
public class JobsBRunAppTest {

	/** Creates a blank app through MabActivityNewMiniApp and returns the intent that opens it. */
	static Intent newApp(String title) {
		DriveUtils.init();
		DriveUtils.AccountStore.saveAccountName("owner@example.com");
		MabActivityNewMiniApp creator = Robolectric.buildActivity(MabActivityNewMiniApp.class, new Intent()).create().start().resume().get();
		((EditText) creator.findViewById(R.id.et_new_ma_title)).setText(title);
		creator.onComplete();
		return nextOf(creator, MabActivity.class);
	}

	/** The new app's first screen given a laid-out layout in its layout picker, so that it opens outside design mode. */
	static Intent laidOut(Intent intent) {
		fiftyFifty(Robolectric.buildActivity(MabActivity.class, new Intent(intent)).setup()).destroy();
		return intent.putExtra("EX_LNAME", "mab_activity_fixed_50_50");
	}

	/** Picks the fixed 50/50 layout in the layout picker of the screen in design mode. */
	static ActivityController<MabActivity> fiftyFifty(ActivityController<MabActivity> screen) {
		MabActivity app = screen.get();
		GridView grid = (GridView) app.findViewById(R.id.gv_layouts);
		((LayoutPickerAdapter) grid.getAdapter()).getView(1, null, grid).findViewById(R.id.btn_layout_item).performClick();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_layout));
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** The next activity of the given type that the activity started. */
	static Intent nextOf(Activity activity, Class<?> type) {
		Intent started;
		do {
			started = shadowOf(activity).getNextStartedActivity();
			assertNotNull(type.getSimpleName() + " was not started", started);
		} while (!type.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/** The item of the app's own menu, as the menu is built and shown to the user; it must show. */
	static MenuItem shownItem(MabActivity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.getTitle() + " is hidden", item.isVisible());
		return item;
	}

	static MabActivity run(Intent intent) {
		return runScreen(intent).get();
	}

	/** The app's screen for the intent, shown; its controller, to leave it later. */
	static ActivityController<MabActivity> runScreen(Intent intent) {
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, intent).create().start().resume().visible();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** The screen titles that the drawer lists, once its load task is done. */
	static List<String> drawerTitles(MabActivity activity) throws InterruptedException {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < 100 && drawer.getExpandableListAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		assertNotNull("the drawer lists no screens", adapter);
		List<String> titles = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			titles.add(((MabActivity.DrawerItem) adapter.getGroup(g)).title);
		}
		return titles;
	}

	/** Picks the fixed 50/50 layout for the new screen and places a screen link button in slot 1. */
	static MabActivity design(ActivityController<MabActivity> screen) {
		fiftyFifty(screen);
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, 20);
		return screen.get();
	}

	/** Leaves design mode and counts the module fragments that show. */
	static int modulesShownOutsideDesignMode(MabActivity app) {
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		int shown = 0;
		for (Fragment module : app.getSupportFragmentManager().getFragments()) {
			shown += module.getView() != null && module.getView().isShown() ? 1 : 0;
		}
		return shown;
	}

	/** Opens Screen properties from the app menu and returns the dialog's view. */
	static View screenProperties(MabActivity app) {
		app.onOptionsItemSelected(shownItem(app, R.id.menu_screen_properties));
		ShadowLooper.idleMainLooper();
		return ((PropertiesDialog) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getScreenFragmentTag())).getView();
	}

	@Test
	public void runsADesignedAppAndHidesPrivateScreensFromGuests() throws Exception {
		Intent intent = newApp("Club");
		ActivityController<MabActivity> main = Robolectric.buildActivity(MabActivity.class, intent).setup();
		MabActivity owner = design(main);
		JobsBAddModuleTest.placeModuleOfType(owner, R.id.ll_ma_position_2, 22);
		owner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_screen));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_ma_new_screen_title)).setText("Events");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent opened = nextOf(owner, MabActivity.class);
		main.pause().stop();

		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, opened).setup();
		design(screen);
		View properties = screenProperties(screen.get());
		((CheckBox) JobsBAddModuleTest.propertyView(properties, CheckBox.class, 0, 168)).setChecked(true);
		properties.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		MabActivity events = screen.get();
		assertEquals(1, modulesShownOutsideDesignMode(events));
		assertEquals("Events", events.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Main", "Events"), drawerTitles(events));
		DrawerLayout drawer = (DrawerLayout) events.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		ExpandableListView list = (ExpandableListView) events.findViewById(R.id.left_drawer);
		list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0L);
		// Robolectric does not run the drawer's closing slide: it is ended here
		drawer.closeDrawer(GravityCompat.START, false);
		assertTrue("Events did not hand back to Main", events.isFinishing());

		owner = main.restart().start().resume().get();
		assertEquals(2, modulesShownOutsideDesignMode(owner));
		owner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_as_guest));
		ShadowLooper.idleMainLooper();
		MabActivity guest = main.get();
		assertTrue("the app did not reload", guest != owner);
		assertEquals(Arrays.asList("Main"), drawerTitles(guest));
		assertEquals(2, modulesShownOutsideDesignMode(guest));
	}

	/** Job 6: the app's search finds an item of a list module, and a tap opens the screen that lists it. */
	@Test
	public void searchFindsAnItemAndOpensItsScreen() throws Exception {
		Intent intent = newApp("Crew");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 5);
		JobsCConfigTest.pickConfiguration(screen.get(), "Manual list");
		MabActivity app = JobsDTableTest.run(screen);
		EditCommentRowItem list = JobsDTableTest.module(app);
		list.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		JobsCListsTest.enterText(app, "Oars");

		app.onOptionsItemSelected(shownItem(app, R.id.menu_mab_search));
		MabActivitySearch search = Robolectric.buildActivity(MabActivitySearch.class, nextOf(app, MabActivitySearch.class)).setup().get();
		((EditText) search.findViewById(R.id.et_mab_search_term)).setText("oar");
		search.findViewById(R.id.ib_mab_search).performClick();
		ListView found = search.findViewById(R.id.lv_search_results);
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).performItemClick(0);
		assertEquals(intent.getIntExtra("EX_SID", -1), nextOf(search, MabActivity.class).getIntExtra("EX_SID", -2));
	}
}
