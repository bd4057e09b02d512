package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 28: my account: the user changes the name the app shows for them. */
@RunWith(RobolectricTestRunner.class)
public class JobsFAccountTest {

	@Test
	public void changedUserNameIsSaved() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Club"));
		MabUser user = AppContextProvider.getInstance().getCurrentUser();
		String oldName = user.getDisplayName();

		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_user_name_change));
		ShadowLooper.idleMainLooper();
		ChangeUserNameDialog dialog = (ChangeUserNameDialog) app.getSupportFragmentManager().findFragmentByTag("UNAME_CHG");
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		assertFalse(oldName.isEmpty());
		assertEquals(oldName, ((EditText) shown.findViewById(R.id.et_mab_current_user_name)).getText().toString());
		((EditText) shown.findViewById(R.id.et_mab_new_user_name)).setText("Ann Smith");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		assertEquals("Ann Smith", db.getUserName(user.getRemoteId()));
		db.closeDatabase();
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
		assertEquals(View.GONE, shown.findViewById(R.id.tbl_mab_new_pwd).getVisibility());
		((EditText) shown.findViewById(R.id.et_mab_current_user_pwd)).setText("secret1");
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(dialog.isAdded());
		assertFalse(app.getIntent().getBooleanExtra("EX_LOG_REQ", true));
	}
}
