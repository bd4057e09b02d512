package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.view.menu.MenuBuilder;

import com.catalistapp.mab.R;

/** Job 6: run a mini app made through the new-app screen; view it as a guest. */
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

	/** The new app's first screen given a laid-out layout, so that it opens outside design mode. */
	static Intent laidOut(Intent intent) {
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		db.setScreenLayout(intent.getIntExtra("EX_SID", -1), "mab_activity_fixed_50_50");
		db.closeDatabase();
		return intent.putExtra("EX_LNAME", "mab_activity_fixed_50_50");
	}

	/** The next activity of the given type that the activity started. */
	static Intent nextOf(android.app.Activity activity, Class<?> type) {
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
		MabActivity activity = Robolectric.buildActivity(MabActivity.class, intent).create().start().resume().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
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

	@Test
	public void runsTheAppAndHidesPrivateScreensFromGuests() throws Exception {
		Intent intent = laidOut(newApp("Club"));
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		long appId = intent.getLongExtra("EX_MAID", -1L);
		long members = db.insertScreen(appId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, "Members", false);
		db.saveProperty(members, 51, Boolean.TRUE, 2);
		db.saveProperty(members, 168, Boolean.TRUE, 2);
		db.closeDatabase();

		ActivityController<MabActivity> controller = Robolectric.buildActivity(MabActivity.class, intent).setup();
		MabActivity owner = controller.get();
		assertFalse(owner.isFinishing());
		assertEquals(Arrays.asList("Main", "Members"), drawerTitles(owner));

		owner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_as_guest));
		ShadowLooper.idleMainLooper();
		MabActivity guest = controller.get();
		assertTrue("the app did not reload", guest != owner);
		List<String> titles = drawerTitles(guest);
		assertTrue(titles.contains("Main"));
		assertFalse(titles.contains("Members"));
	}
}
