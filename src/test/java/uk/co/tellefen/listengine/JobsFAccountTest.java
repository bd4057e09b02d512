/*
 * Covers the signed-in user's own account through the app's options menu. sharedApp and
 * openedFromTheMainScreen give a state that is published and then reopened from the launcher, the
 * way a shared app is normally entered. The tests call onCreateOptionsMenu and
 * onOptionsItemSelected directly and then idle the main looper so that dialogs appear. They read
 * the results from dialogs, started intents, the current user and ListDatabase. Tests that need
 * the server start its process first and destroy it in finally, so it never outlives the test.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 28: my account: the user changes the name the app shows for them. */
@RunWith(RobolectricTestRunner.class)
public class JobsFAccountTest {

	/** The owner's app, published as a shared app (share type 2) with the server stand-in running, and opened again from the
	 * launcher's list of apps. */
	static MabActivity sharedApp(String title) throws Exception {
		// The launcher's first-run set-up has to be done before an app can be created and listed.
		JobsATest.firstRun(null);
		ActivityController<MabActivity> owner = Robolectric.buildActivity(MabActivity.class,
				JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp(title))).setup();
		JobsGTest.publish(owner.get());
		// The owner's screen is paused and stopped before the launcher opens the app again.
		owner.pause().stop();
		return openedFromTheMainScreen();
	}

	/** The launcher's main screen, after the first run, where a tap on the first listed app opens it. */
	static MabActivity openedFromTheMainScreen() throws Exception {
		Application device = RuntimeEnvironment.getApplication();
		// a new process: the main screen builds its pages on its first resume
		AppPrefs.getInstance().setRestartRequired(true);
		ActivityController<MabActivityMainScreen> main = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(device)).setup();
		ListView apps = null;
		// The list fills in the background, so this waits up to 200 × 25 ms, about five seconds,
		// for at least one listed app.
		for (int i = 0; i < 200 && (apps == null || apps.getAdapter() == null || apps.getAdapter().getCount() == 0); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
			apps = main.get().findViewById(R.id.lv_mab_mini_apps);
		}
		shadowOf(apps).performItemClick(0);
		// The tap makes the main screen start itself again. That intent is delivered back to it
		// with a resume, after which it starts the MabActivity intent that run then opens.
		main.pause().newIntent(JobsBRunAppTest.nextOf(main.get(), MabActivityMainScreen.class)).resume();
		return JobsBRunAppTest.run(JobsBRunAppTest.nextOf(main.get(), MabActivity.class));
	}

	/** The owner of a shared app reaches each account, user and view item from the app's own menu, and the password
	 * recovery tells where the password went. */
	@Test
	public void ownerReachesTheAccountItemsFromTheAppMenu() throws Exception {
		Process server = JobsGTest.startStandIn();
		try {
			MabActivity app = sharedApp("Club");
			MenuBuilder menu = new MenuBuilder(app);
			app.onCreateOptionsMenu(menu);
			// These two items are hidden from the owner of a shared app.
			assertFalse(menu.findItem(R.id.menu_superuser_user_mgmnt).isVisible());
			assertFalse(menu.findItem(R.id.menu_close_noscreen_mode).isVisible());
			// A password is set before recovery is tried.
			setPassword(app, JobsBRunAppTest.shownItem(app, R.id.menu_user_pwd_change), "secret1");
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_pwd_change));
			ShadowLooper.idleMainLooper();
			// The password dialog is found under an empty tag.
			AlertDialog shown = (AlertDialog) ((ChangePasswordDialog) app.getSupportFragmentManager().findFragmentByTag("")).getDialog();
			shown.findViewById(R.id.btn_mab_recover_existing_pwd).performClick();
			TextView recovery = shown.findViewById(R.id.tv_mab_pwd_recovery_msg);
			// Recovery finishes in the background, so this waits up to about five seconds for the
			// message to become visible.
			for (int i = 0; i < 200 && recovery.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}
			// The message is the resource text, a space, and the owner's e-mail address.
			assertEquals(app.getString(R.string.mab_change_user_pwd_dialog_recovery_done_msg) + " owner@example.com", recovery.getText().toString());

			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_management));
			JobsBRunAppTest.nextOf(app, MabActivityUserManagement.class);
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_notifs));
			// STARTTAB defaults to -1 here, so an intent without the extra fails the check.
			// Notifications open on tab 0 and groups on tab 1.
			assertEquals(0, JobsBRunAppTest.nextOf(app, MabActivityNotifications.class).getIntExtra("STARTTAB", -1));
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_groups));
			assertEquals(1, JobsBRunAppTest.nextOf(app, MabActivityNotifications.class).getIntExtra("STARTTAB", -1));
			// Drive is turned on first, because the sync item is checked with Drive enabled.
			DialogUtils.setDriveEnabled(app, true);
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_sync_mabex));
			JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);
		} finally {
			server.destroy();
		}
	}

	/** The owner views the app as a member and as a guest, and each time has the way back. */
	@Test
	public void ownerViewsAsMemberAndGuestAndComesBack() {
		ActivityController<MabActivity> app = Robolectric.buildActivity(MabActivity.class,
				JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"))).setup();
		// Each view-as choice is paired with the effective role expected after it. Member gives 2
		// and guest gives 3, and each is followed by a switch back to admin, which gives 0.
		int[] views = {R.id.menu_view_as_member, R.id.menu_view_as_admin, R.id.menu_view_as_guest, R.id.menu_view_as_admin};
		int[] roles = {2, 0, 3, 0};
		for (int i = 0; i < views.length; i++) {
			app.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(app.get(), views[i]));
			ShadowLooper.idleMainLooper();
			assertEquals(roles[i], AppContextProvider.getInstance().getCurrentUser().getEffectiveRole());
		}
	}

	/** The changed name is saved, offered again and shown at once in the drawer's user line. */
	@Test
	public void changedUserNameIsSavedAndShownAtOnce() throws Exception {
		Process server = JobsGTest.startStandIn();
		try {
			MabActivity app = sharedApp("Club");
			MabUser user = AppContextProvider.getInstance().getCurrentUser();
			String oldName = user.getDisplayName();

			AlertDialog shown = openNameChange(app);
			// A non-empty old name makes the next equality check mean something.
			assertFalse(oldName.isEmpty());
			assertEquals(oldName, ((EditText) shown.findViewById(R.id.et_mab_current_user_name)).getText().toString());
			((EditText) shown.findViewById(R.id.et_mab_new_user_name)).setText("Ann Smith");
			shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();

			ListDatabase db = new ListDatabase(app);
			AppUtils.openDatabase(db, null, null);
			// The new name is stored under the user's remote id.
			assertEquals("Ann Smith", db.getUserName(user.getRemoteId()));
			db.closeDatabase();
			// The drawer's user line begins with the new name followed by a space, with more text
			// after it.
			assertTrue(((TextView) app.findViewById(R.id.tv_user_info)).getText().toString().startsWith("Ann Smith "));
			// Opening the dialog again must offer the saved name as the current one.
			shown = openNameChange(app);
			assertEquals("Ann Smith", ((EditText) shown.findViewById(R.id.et_mab_current_user_name)).getText().toString());
		} finally {
			server.destroy();
		}
	}

	/** Sets the user's password in the password dialog that the menu item opens. */
	private static void setPassword(MabActivity app, MenuItem item, String password) {
		// Either the password-change item or, at the first log-in, the log-out item opens this
		// dialog. Both open the same password dialog.
		app.onOptionsItemSelected(item);
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) ((ChangePasswordDialog) app.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		((EditText) shown.findViewById(R.id.et_mab_new_user_pwd_1)).setText(password);
		((EditText) shown.findViewById(R.id.et_mab_new_user_pwd_2)).setText(password);
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the name-change dialog from its menu item and returns the AlertDialog of the fragment
	 * tagged "UNAME_CHG".
	 */
	private static AlertDialog openNameChange(MabActivity app) {
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_name_change));
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((ChangeUserNameDialog) app.getSupportFragmentManager().findFragmentByTag("UNAME_CHG")).getDialog();
	}

	@Test
	public void logInAsksForTheStoredPasswordAndAcceptsIt() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Club"));
		// the first log-in has no password to ask for: the user sets one there
		setPassword(app, new RoboMenuItem(R.id.menu_user_logout), "secret1");

		// Now that a password is stored, logging out again asks for it instead of asking for a new
		// one.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_logout));
		ShadowLooper.idleMainLooper();
		ChangePasswordDialog dialog = (ChangePasswordDialog) app.getSupportFragmentManager().findFragmentByTag("");
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		// The title ends with the user's role, here " Owner".
		assertTrue(shadowOf(shown).getTitle().toString().endsWith(" Owner"));
		// The new-password rows stay hidden, because only the stored password is wanted.
		assertEquals(View.GONE, shown.findViewById(R.id.tbl_mab_new_pwd).getVisibility());
		((EditText) shown.findViewById(R.id.et_mab_current_user_pwd)).setText("secret1");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// A right password dismisses the dialog, and the log-in request extra is cleared. The
		// default here is true, so a missing extra fails the check.
		assertFalse(dialog.isAdded());
		assertFalse(app.getIntent().getBooleanExtra("EX_LOG_REQ", true));
	}

	/** Job 28: with Drive turned on from the app menu and no network, a screen given the properties it shows (179) in
	 * Screen properties asks for the user record when it is recreated. */
	@Test
	public void recreatedScreenWithoutNetworkAsksForTheUserRecord() throws Exception {
		Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"));
		// The first run gets a copy, so the intent reused for the second screen is not changed by
		// the first activity.
		MabActivity app = JobsBRunAppTest.run(new Intent(intent));
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_enable_google_drive));
		// With no active network the user record cannot be fetched, which is the case under test.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, intent).setup();
		screen.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(screen.get(), R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		View properties = JobsBRunAppTest.screenProperties(screen.get());
		properties.findViewById(R.id.btn_ma_property_picker).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog picker = (AlertDialog) ((PropsPickerDialog) screen.get().getSupportFragmentManager().findFragmentByTag("PropsPickerDialog")).getDialog();
		// The first property in the picker list is chosen; the test's own description gives it as
		// 179.
		shadowOf((ListView) picker.findViewById(R.id.lv_properties)).performItemClick(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		properties.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		// No user-record dialog is shown while the screen is first running. It appears only once
		// the screen is recreated below.
		assertFalse(screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserRecordDialog));
		screen.recreate();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UserRecordDialog));
	}
}
