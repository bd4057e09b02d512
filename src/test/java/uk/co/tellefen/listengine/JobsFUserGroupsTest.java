/*
 * Drives the user-management screen of a freshly made mini app through its dialogs and then checks
 * the database. Each test runs a new app through JobsBRunAppTest and takes the intent that
 * openUserManagement started. It builds MabActivityUserManagement from that intent, finds each
 * dialog by its fragment tag, clicks its buttons and idles the main looper so that pending
 * fragment commits and click handlers run before the next lookup. Results are read back through a
 * separate ListDatabase that is opened for each check and closed again.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 27: manage users and groups of an app. */
@RunWith(RobolectricTestRunner.class)
public class JobsFUserGroupsTest {

	@Test
	public void newGroupFromTheMenuIsSavedListedAndDeleted() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Choir"));
		app.openUserManagement();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The app id travels in the EX_MAID extra; -1 comes back only when the extra is missing,
		// and the group query below would then find nothing.
		long appId = intent.getLongExtra("EX_MAID", -1);
		MabActivityUserManagement activity = Robolectric.buildActivity(MabActivityUserManagement.class, intent).setup().get();

		// Menu.FIRST is the item id that the options handler answers with the new-group dialog,
		// tagged NEW_UG.
		activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		// Idling runs the dialog fragment's pending commit; without it, findFragmentByTag would
		// still return null.
		ShadowLooper.idleMainLooper();
		NewUserGroupDialog dialog = (NewUserGroupDialog) activity.getSupportFragmentManager().findFragmentByTag("NEW_UG");
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		((EditText) shown.findViewById(R.id.et_mab_new_ug_name)).setText("Choir");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// A separate ListDatabase on the activity's context sees what the dialog saved; it is
		// closed before the UI checks and reopened later.
		ListDatabase db = new ListDatabase(activity);
		AppUtils.openDatabase(db, null, null);
		Cursor cursor = db.getUserGroupsByApp(appId, true);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Choir", cursor.getString(cursor.getColumnIndex("mapp_ug_name")));
		cursor.close();
		db.closeDatabase();

		// After the save, the spinner selects the new group and a UserGroupFragment sits under the
		// tag UM_GROUP; the delete button used next belongs to that group's screen.
		Spinner spinner = (Spinner) activity.findViewById(R.id.sp_mab_um_groups);
		assertEquals("Choir", spinner.getSelectedItem());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UM_GROUP") instanceof UserGroupFragment);

		// the group's own screen deletes it again
		activity.findViewById(R.id.ib_mab_ugroup_del_this_group).performClick();
		ShadowLooper.idleMainLooper();
		DeleteUserGroupDialog delete = (DeleteUserGroupDialog) activity.getSupportFragmentManager().findFragmentByTag("DEL_UG");
		((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The same ListDatabase object is reopened because it was closed above.
		AppUtils.openDatabase(db, null, null);
		cursor = db.getUserGroupsByApp(appId, true);
		assertEquals(0, cursor.getCount());
		cursor.close();
		db.closeDatabase();
		// With its only group gone, the spinner falls back to the all-users heading.
		assertEquals(activity.getString(R.string.mab_all_users_group_heading), spinner.getSelectedItem());
	}

	/** The device's contacts: one with an e-mail address. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query answers the same single row, whatever the uri or selection: five values laid
		 * against the caller's projection, so the caller must ask for five columns or addRow
		 * throws.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {1, "Ann", 0, "ann@choir.example", 1});
			return cursor;
		}
		/**
		 * Writes change nothing: insert gives no uri, and delete and update report zero rows.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void groupWithAMemberIsNotDeleted() {
		// Registering under ContactsContract.AUTHORITY sends this test's contacts queries to the
		// provider above, so the add-users dialog has exactly one candidate.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Choir"));
		// The contacts permission is granted before the user screen opens, ahead of the dialog
		// that reads contacts.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		app.openUserManagement();
		MabActivityUserManagement activity = Robolectric.buildActivity(MabActivityUserManagement.class, shadowOf(app).getNextStartedActivity()).setup().get();
		activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		ShadowLooper.idleMainLooper();
		AlertDialog name = (AlertDialog) ((NewUserGroupDialog) activity.getSupportFragmentManager().findFragmentByTag("NEW_UG")).getDialog();
		((EditText) name.findViewById(R.id.et_mab_new_ug_name)).setText("Altos");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// a contact joins the group through its add-users dialog
		activity.findViewById(R.id.btn_mab_ugroup_add_users_to_this_group).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog add = (AlertDialog) ((AddUsersToGroupDialog) activity.getSupportFragmentManager().findFragmentByTag("ADD_TO_UG")).getDialog();
		ListView candidates = (ListView) add.findViewById(R.id.lv_users_not_in_group);
		// Clicking position 0 selects the only candidate, and getView supplies the row view that
		// the click needs.
		candidates.performItemClick(candidates.getAdapter().getView(0, null, candidates), 0, 0);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Adding members asks for a second confirmation, tagged CONF_DLG, before the member is
		// stored.
		AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONF_DLG")).getDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// With a member in the group, the delete button must open no DEL_UG dialog, and the group
		// row must stay in the database.
		activity.findViewById(R.id.ib_mab_ugroup_del_this_group).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("DEL_UG"));
		ListDatabase db = new ListDatabase(activity);
		AppUtils.openDatabase(db, null, null);
		// The running app's lastPurchaseId is used as the app id for the group query.
		Cursor groups = db.getUserGroupsByApp(app.lastPurchaseId, true);
		assertEquals(1, groups.getCount());
		groups.close();
		db.closeDatabase();
	}

	@Test
	public void adminChangesAMembersEmailFromTheUserList() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Choir"));
		app.openUserManagement();
		MabActivityUserManagement activity = Robolectric.buildActivity(MabActivityUserManagement.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();

		ListView users = (ListView) activity.findViewById(R.id.lv_mab_user_group);
		// The first row's adapter id serves as the user id, both for the click and for reading the
		// e-mail back.
		long userId = users.getAdapter().getItemId(0);
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, userId);
		ShadowLooper.idleMainLooper();
		UserActionsDialog actions = (UserActionsDialog) activity.getSupportFragmentManager().findFragmentByTag("USER_ACT");
		// The action dialog's change-email button opens a second dialog, tagged UEML_CHG.
		actions.getDialog().findViewById(R.id.btn_mab_user_action_change_email).performClick();
		ShadowLooper.idleMainLooper();
		ChangeUserEmailDialog change = (ChangeUserEmailDialog) activity.getSupportFragmentManager().findFragmentByTag("UEML_CHG");
		AlertDialog shown = (AlertDialog) change.getDialog();
		((EditText) shown.findViewById(R.id.et_mab_new_user_email)).setText(" Ann@Choir.example ");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(activity);
		AppUtils.openDatabase(db, null, null);
		assertEquals("ann@choir.example", db.getUserEmail(userId));
		db.closeDatabase();
	}
}
