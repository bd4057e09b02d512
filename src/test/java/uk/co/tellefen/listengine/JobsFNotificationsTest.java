package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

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
		Process server = JobsGTest.startStandIn();
		try {
			notificationToAGroupIsSentSavedAndListedWith();
		} finally {
			server.destroy();
		}
	}

	private void notificationToAGroupIsSentSavedAndListedWith() throws Exception {
		ActivityController<MabActivity> owner = Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"))).setup();
		MabActivity app = owner.get();
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_management));
		MabActivityUserManagement users = Robolectric.buildActivity(MabActivityUserManagement.class,
				JobsBRunAppTest.nextOf(app, MabActivityUserManagement.class)).setup().get();
		ShadowLooper.idleMainLooper();
		users.findViewById(R.id.btn_mab_ugroup_notify_all).performClick();
		MabActivityGeneralNotifications writer = Robolectric.buildActivity(MabActivityGeneralNotifications.class,
				JobsBRunAppTest.nextOf(users, MabActivityGeneralNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) writer.findViewById(R.id.et_mab_item_title)).setText("Rehearsal");
		((EditText) writer.findViewById(R.id.et_edit_list_items_notif_text)).setText("Moved to Friday");
		writer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mab_accept));
		ShadowLooper.idleMainLooper();
		// The server stand-in has it (its news feed lists what the app has sent).
		String sent = "";
		for (int i = 0; i < 100 && !sent.contains("Rehearsal"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			try (Scanner feed = new Scanner(new URL(ServerUrls.getBaseUrl().replace("app_live/", "news/rss")).openStream(), "UTF-8")) {
				sent = feed.useDelimiter("\\A").next();
			}
		}
		assertTrue(sent, sent.contains("<title>Rehearsal</title>"));

		// the user's own notifications are listed in a shared app
		JobsGTest.publish(app);
		owner.pause().stop();
		app = JobsFAccountTest.openedFromTheMainScreen();
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_notifs));
		MabActivityNotifications notifs = Robolectric.buildActivity(MabActivityNotifications.class,
				JobsBRunAppTest.nextOf(app, MabActivityNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) notifs.findViewById(R.id.lv_mab_user_notifs);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Rehearsal", ((TextView) row.findViewById(R.id.tv_mab_user_notif_title)).getText().toString());
		assertEquals("Moved to Friday", ((TextView) row.findViewById(R.id.tv_mab_user_notif_extra_txt)).getText().toString());
	}

	@Test
	public void membershipIsListedAndCanBeLeft() {
		// an earlier app with a second member, so that app ids and user ids differ
		MabActivity other = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Other"));
		ListDatabase db = new ListDatabase(other);
		AppUtils.openDatabase(db, null, null);
		db.addUser(new MabUser(0, other.lastPurchaseId, 2, "bob@example.com", "Bob", "", false, false));
		db.closeDatabase();
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Club"));
		long appId = app.lastPurchaseId;
		AppUtils.openDatabase(db, null, null);
		long groupId = db.addUserGroup("Choir", appId, false, 0, false, false);
		db.closeDatabase();

		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_groups));
		Intent intent = shadowOf(app).getNextStartedActivity();
		MabActivityNotifications notifs = Robolectric.buildActivity(MabActivityNotifications.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) notifs.findViewById(R.id.lv_mab_user_groups);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Choir", ((TextView) row.findViewById(R.id.tv_mab_user_group_title)).getText().toString());

		row.findViewById(R.id.btn_mab_user_group_action).performClick();
		ShadowLooper.idleMainLooper();
		JoinLeaveGroupDialog dialog = (JoinLeaveGroupDialog) notifs.getSupportFragmentManager().findFragmentByTag("CONF_JOIN");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		AppUtils.openDatabase(db, null, null);
		Cursor members = db.getGroupMembers(groupId, false);
		assertEquals(0, members.getCount());
		members.close();
		db.closeDatabase();
		assertEquals(0, list.getAdapter().getCount());
	}
}
