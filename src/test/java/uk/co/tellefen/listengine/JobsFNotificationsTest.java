/*
 * Runs two notification flows end to end. The first starts a local server process and writes a
 * notification through user management's notify-all button. It then polls the server's RSS feed
 * until the title shows up, publishes the app, reopens it from the main screen and checks the
 * notifications list. The second adds a seeded contact to an earlier app, makes a group in a
 * second app, finds it on the My groups tab and leaves it through the join/leave dialog. Every
 * step that posts work drains the main looper before the next step reads the result.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 26: a notification written for a group is saved and listed; the notifications screen lists the user's group memberships and lets them leave one. */
@RunWith(RobolectricTestRunner.class)
public class JobsFNotificationsTest {

	@Test
	public void notificationToAGroupIsSentSavedAndListed() throws Exception {
		// Destroyed in the finally block, so a failed assertion in the body still stops the server
		// process.
		Process server = JobsGTest.startStandIn();
		try {
			notificationToAGroupIsSentSavedAndListedWith();
		} finally {
			server.destroy();
		}
	}

	private void notificationToAGroupIsSentSavedAndListedWith() throws Exception {
		JobsATest.firstRun(null);
		ActivityController<MabActivity> owner = Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"))).setup();
		MabActivity app = owner.get();
		MabActivityUserManagement users = userManagement(app);
		// The button only starts the writer activity; nextOf takes the intent it started, and
		// building from that intent gives the writer the extras user management put in it.
		users.findViewById(R.id.btn_mab_ugroup_notify_all).performClick();
		MabActivityGeneralNotifications writer = Robolectric.buildActivity(MabActivityGeneralNotifications.class,
				JobsBRunAppTest.nextOf(users, MabActivityGeneralNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) writer.findViewById(R.id.et_mab_item_title)).setText("Rehearsal");
		((EditText) writer.findViewById(R.id.et_edit_list_items_notif_text)).setText("Moved to Friday");
		// Accepting from the writer's menu sends the notification; the send is not awaited here
		// but polled for below.
		writer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mab_accept));
		ShadowLooper.idleMainLooper();
		// The server stand-in has it (its news feed lists what the app has sent).
		String sent = "";
		// At most 100 polls 50 ms apart, about 5 s, ending early once the feed text contains the
		// title; the looper is drained each time so callbacks posted by the send can run.
		for (int i = 0; i < 100 && !sent.contains("Rehearsal"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			// The feed address is the app's base URL with its app_live/ segment replaced by
			// news/rss; the \A delimiter makes next() return the whole stream as one token.
			try (Scanner feed = new Scanner(new URL(ServerUrls.getBaseUrl().replace("app_live/", "news/rss")).openStream(), "UTF-8")) {
				sent = feed.useDelimiter("\\A").next();
			}
		}
		// Stricter than the loop's test: the title must sit in an RSS title element; on failure
		// the message shows the whole feed.
		assertTrue(sent, sent.contains("<title>Rehearsal</title>"));

		// the user's own notifications are listed in a shared app
		JobsGTest.publish(app);
		// The owner's activity is paused and stopped before a new instance is opened from the main
		// screen.
		owner.pause().stop();
		app = JobsFAccountTest.openedFromTheMainScreen();
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_notifs));
		MabActivityNotifications notifs = Robolectric.buildActivity(MabActivityNotifications.class,
				JobsBRunAppTest.nextOf(app, MabActivityNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) notifs.findViewById(R.id.lv_mab_user_notifs);
		// Exactly one row, the notification just sent, with its title and text as typed.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Rehearsal", ((TextView) row.findViewById(R.id.tv_mab_user_notif_title)).getText().toString());
		assertEquals("Moved to Friday", ((TextView) row.findViewById(R.id.tv_mab_user_notif_extra_txt)).getText().toString());
	}

	/** The app's user management, opened from the app menu. */
	private static MabActivityUserManagement userManagement(MabActivity app) {
		// Selecting the item only starts an intent; the screen is built from the intent nextOf
		// returns, and the looper is drained so its loading work finishes before callers read it.
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_management));
		MabActivityUserManagement users = Robolectric.buildActivity(MabActivityUserManagement.class,
				JobsBRunAppTest.nextOf(app, MabActivityUserManagement.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return users;
	}

	/** The app's "My groups" tab, opened from the app menu, with the groups it lists. */
	private static ListView myGroups(MabActivity app) {
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_groups));
		// A new notifications activity on each call, so the second call at the end of the test
		// reads the groups afresh.
		MabActivityNotifications notifs = Robolectric.buildActivity(MabActivityNotifications.class,
				JobsBRunAppTest.nextOf(app, MabActivityNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		return (ListView) notifs.findViewById(R.id.lv_mab_user_groups);
	}

	@Test
	public void membershipIsListedAndCanBeLeft() {
		// an earlier app with a second member, a contact added in its user management, so that app ids and user ids differ
		Robolectric.setupContentProvider(JobsFUserGroupsTest.Contacts.class, ContactsContract.AUTHORITY);
		MabActivity other = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Other")));
		shadowOf(other.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MabActivityUserManagement users = userManagement(other);
		users.findViewById(R.id.btn_mab_ugroup_add_users_to_this_group).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog add = (AlertDialog) ((AddUsersToGroupDialog) users.getSupportFragmentManager().findFragmentByTag("ADD_TO_UG")).getDialog();
		ListView contacts = (ListView) add.findViewById(R.id.lv_users_not_in_group);
		// Picks the first contact in the list of users not yet in the group.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ((DialogFragment) users.getSupportFragmentManager().findFragmentByTag("CONF_DLG")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// the owner of this app makes a group in its user management
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		users = userManagement(app);
		// Menu.FIRST is the user management item that opens the new-group name dialog, found next
		// by its NEW_UG tag.
		users.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		ShadowLooper.idleMainLooper();
		AlertDialog name = (AlertDialog) ((NewUserGroupDialog) users.getSupportFragmentManager().findFragmentByTag("NEW_UG")).getDialog();
		((EditText) name.findViewById(R.id.et_mab_new_ug_name)).setText("Choir");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ListView list = myGroups(app);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Choir", ((TextView) row.findViewById(R.id.tv_mab_user_group_title)).getText().toString());

		row.findViewById(R.id.btn_mab_user_group_action).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog belongs to the activity that built the list, reached through the list's
		// context.
		JoinLeaveGroupDialog dialog = (JoinLeaveGroupDialog) ((MabActivityNotifications) list.getContext()).getSupportFragmentManager().findFragmentByTag("CONF_JOIN");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The adapter that showed the row drops it once leaving is confirmed.
		assertEquals(0, list.getAdapter().getCount());
		// opened again, the tab no longer lists it
		assertEquals(0, myGroups(app).getAdapter().getCount());
	}
}
