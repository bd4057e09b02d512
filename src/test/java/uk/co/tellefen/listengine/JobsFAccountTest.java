package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 28: my account: the user changes the name the app shows for them. */
@RunWith(RobolectricTestRunner.class)
public class JobsFAccountTest {

	/** The owner of an app reaches each account, user and view item from the app's own menu. */
	@Test
	public void ownerReachesTheAccountItemsFromTheAppMenu() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		DialogUtils.setDriveEnabled(app, true);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_pwd_change));
		ShadowLooper.idleMainLooper();
		assertTrue(app.getSupportFragmentManager().findFragmentByTag("") instanceof ChangePasswordDialog);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_management));
		JobsBRunAppTest.nextOf(app, MabActivityUserManagement.class);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_notifs));
		assertEquals(0, JobsBRunAppTest.nextOf(app, MabActivityNotifications.class).getIntExtra("STARTTAB", -1));
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_sync_mabex));
		JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);

	}

	/** The owner views the app as a member and as a guest, and each time has the way back. */
	@Test
	public void ownerViewsAsMemberAndGuestAndComesBack() {
		ActivityController<MabActivity> app = Robolectric.buildActivity(MabActivity.class,
				JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"))).setup();
		int[] views = {R.id.menu_view_as_member, R.id.menu_view_as_admin, R.id.menu_view_as_guest, R.id.menu_view_as_admin};
		int[] roles = {2, 0, 3, 0};
		for (int i = 0; i < views.length; i++) {
			app.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(app.get(), views[i]));
			ShadowLooper.idleMainLooper();
			assertEquals(roles[i], AppContextProvider.getInstance().getCurrentUser().getEffectiveRole());
		}
	}

	@Test
	public void changedUserNameIsSavedAndShownAtOnce() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		MabUser user = AppContextProvider.getInstance().getCurrentUser();
		String oldName = user.getDisplayName();

		AlertDialog shown = openNameChange(app);
		assertFalse(oldName.isEmpty());
		assertEquals(oldName, ((EditText) shown.findViewById(R.id.et_mab_current_user_name)).getText().toString());
		((EditText) shown.findViewById(R.id.et_mab_new_user_name)).setText("Ann Smith");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		assertEquals("Ann Smith", db.getUserName(user.getRemoteId()));
		db.closeDatabase();
		shown = openNameChange(app);
		assertEquals("Ann Smith", ((EditText) shown.findViewById(R.id.et_mab_current_user_name)).getText().toString());
	}

	private static AlertDialog openNameChange(MabActivity app) {
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_name_change));
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((ChangeUserNameDialog) app.getSupportFragmentManager().findFragmentByTag("UNAME_CHG")).getDialog();
	}

	@Test
	public void logInAsksForTheStoredPasswordAndAcceptsIt() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Club"));
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		db.setUserPassword(AppContextProvider.getInstance().getCurrentUser().getRemoteId(), "secret1");
		db.closeDatabase();

		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_logout));
		ShadowLooper.idleMainLooper();
		ChangePasswordDialog dialog = (ChangePasswordDialog) app.getSupportFragmentManager().findFragmentByTag("");
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		assertTrue(shadowOf(shown).getTitle().toString().endsWith(" Owner"));
		assertEquals(View.GONE, shown.findViewById(R.id.tbl_mab_new_pwd).getVisibility());
		((EditText) shown.findViewById(R.id.et_mab_current_user_pwd)).setText("secret1");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(dialog.isAdded());
		assertFalse(app.getIntent().getBooleanExtra("EX_LOG_REQ", true));
	}
}
