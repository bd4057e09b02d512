/*
 * Dialog that lets a user set a new password or, in login mode, enter the current one.
 * readArguments must run first: it sets userId and loginMode from the "USID" and "LI" arguments,
 * which bindFields uses together with the stored password to decide whether the password counts as
 * already verified and which views to show. The verify button and saveInput both compare the typed
 * password through onRefresh2, while validateInput checks the new password pair before saveInput
 * writes it. PasswordVerifyTask reads account data off the UI thread and reports a recovery result
 * in recoveryMsgView. The listener is told when a password is changed, a login completes or a
 * login save triggers a refresh.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class ChangePasswordDialog extends BaseDialogFragment {

	public interface PasswordDialogListener {
		void onPasswordChanged();
		void onRegistrationComplete();
		void onRegistrationReset();
	}

	private LinearLayout spacerLayout, enterCurrentLayout;

	private EditText newPwdInput;
	private EditText confirmPwdInput;
	private EditText currentPwdInput;
	private TextView tempPwdView;
	private TextView userNameView;
	private TextView recoveryMsgView;

	private long userId = -1;
	private String currentPwd = "";
	private boolean noUser = false;

	private TableLayout newPwdTable;
	private Button verifyButton;
	private Button recoverButton;
	private boolean pwdVerified;
	private boolean loginMode = false;
	private boolean canChangeWithoutCurrent = false;

	private TextView noPwdView;

	PasswordDialogListener listener = null;

	/**
	 * Runs on a background thread and fills its string fields there, then shows them in
	 * recoveryMsgView on the UI thread.
	 */
	private class PasswordVerifyTask extends AsyncTask<Void, String, Boolean> {

		String storedPwd = "";
		String pwdHash = "";
		String userName = "";
		String recoveredPwd = "";
		long userId = 0;
		long targetUserId = 0;

		/**
		 * startRecovery passes the master account id as userId and the dialog's user as
		 * targetUserId.
		 */
		PasswordVerifyTask(long userId, long targetUserId) {
			super();
			this.userId = userId;
			this.targetUserId = targetUserId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return verifyOrRecover(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showRecoveryResult(result);
		}

		protected Boolean verifyOrRecover(Void... params) {
			// The task opens its own database connection and closes it before any email is sent.
			ListDatabase db = new ListDatabase(getHostActivity());
			AppUtils.openDatabase(db, null, null);
			pwdHash = db.getPropertyText(userId, null, 4, 1);
			recoveredPwd = multiUser ? AppContextProvider.getInstance().getCurrentUser().getName() : db.getUserEmail(targetUserId);
			storedPwd =  db.getUserPassword(targetUserId);
			userName = db.getUserName(targetUserId);
			db.closeDatabase();
			// In multi-user mode no email is sent and the result is always true; otherwise the
			// result is what CatalistApi.sendRecoveryEmail returns.
			boolean result = multiUser ? true : CatalistApi.sendRecoveryEmail(recoveredPwd, storedPwd, pwdHash, userName);

			return result;
		}

		protected void showRecoveryResult(Boolean result) {
			super.onPostExecute(result);

			recoveryMsgView.setVisibility(View.VISIBLE);
			// Multi-user mode shows the stored password, or the no-password message when it is
			// empty; otherwise it shows success with recoveredPwd appended, or a failure message.
			if(multiUser) {
				recoveryMsgView.setText(storedPwd.equals("") ?
						getStringRes(R.string.mab_general_no_pwd) : 
							getStringRes(R.string.mab_general_current_pwd) + " " + storedPwd);
			} else { // General user
				recoveryMsgView.setText(result ? 
						getStringRes(R.string.mab_change_user_pwd_dialog_recovery_done_msg) + " " + recoveredPwd : 
							getStringRes(R.string.mab_change_user_pwd_dialog_recovery_fail_msg));
			}
		}
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_change_user_pwd;
	}

	@Override
	String getDialogTitle() {
		// Login mode puts mainName after the login title; otherwise the new-password heading is
		// used.
		return loginMode ? 
				getResourcesContext().getString(R.string.mab_change_user_name_dialog_login_title) + " " + mainName: 
					getResourcesContext().getString(R.string.mab_users_new_pwd_heading);
	}

	@Override
	void initViews() {
		tempPwdView = (TextView) getContentView().findViewById(R.id.tv_temp_show_pwd);
		noPwdView = (TextView) getContentView().findViewById(R.id.tv_mab_pwd_no_pwd);
		spacerLayout = (LinearLayout) getContentView().findViewById(R.id.ll_spacer);
		recoveryMsgView = (TextView) getContentView().findViewById(R.id.tv_mab_pwd_recovery_msg);
		userNameView = (TextView) getContentView().findViewById(R.id.tv_mab_current_user_name);
		newPwdTable = (TableLayout) getContentView().findViewById(R.id.tbl_mab_new_pwd);
		enterCurrentLayout = (LinearLayout) getContentView().findViewById(R.id.ll_mab_pwd_enter_current);
		currentPwdInput = (EditText) getContentView().findViewById(R.id.et_mab_current_user_pwd);
		newPwdInput = (EditText) getContentView().findViewById(R.id.et_mab_new_user_pwd_1);
		confirmPwdInput = (EditText) getContentView().findViewById(R.id.et_mab_new_user_pwd_2);
		verifyButton = (Button) getContentView().findViewById(R.id.btn_mab_verify_existing_pwd);
		recoverButton = (Button) getContentView().findViewById(R.id.btn_mab_recover_existing_pwd);
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {

		pwdVerified = false;
		
		// Get the user and overwrite the helper object if found
		if(AppContextProvider.getInstance().isSignedIn()) {
			DriveUtils.AccountStore driveHelper = null;
			String accountName = driveHelper.loadAccountName();
			MabUser user = db.findUserByEmail(accountName, masterAccountId, false);
			if(user != null) {
				userId = user.getRemoteId();
				AppContextProvider.getInstance().setCurrentUser(user);
			} else {
				AppContextProvider.getInstance().getCurrentUser().setRemoteId(-1);
				AppContextProvider.getInstance().getCurrentUser().setDisplayName("");
				AppContextProvider.getInstance().getCurrentUser().setRole(-1);
			}
		}
		noUser = (userId == -1);

		currentPwd = db.getUserPassword(userId);

		userNameView.setText(noUser ? getStringRes(R.string.mab_general_pwd_no_user_msg) : db.getUserName(userId));

		// An empty stored password means the user has none yet, so there is nothing to verify
		// against.
		boolean createPwdOnLogin = currentPwd.equals("");

		// Only true in login mode for a user with no password, so that user can create one at
		// login.
		canChangeWithoutCurrent = loginMode && createPwdOnLogin;
		// The password counts as verified when none is stored or in multi-user mode. For example,
		// outside login mode with a stored password "abc", pwdVerified stays false until the
		// verify button succeeds.
		if(canChangeWithoutCurrent || (!loginMode && createPwdOnLogin) || multiUser) {
			pwdVerified = true;
		}

		if(tempPwdView.getVisibility() == View.VISIBLE) {
			tempPwdView.setText(currentPwd);
		}

		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recovery only starts when AppUtils reports feature "10" as enabled.
				if(AppUtils.isFeatureEnabled("10")) {
					startRecovery(userId, masterAccountId);
				}
			}
		});

		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwdVerified = onRefresh2();
			}
		});

		// With the "abc" example outside login mode, the current-password row and the verify and
		// recover buttons are shown and the new-password table is hidden. Login mode hides the
		// new-password table unless the user has no password, and hides everything when there is
		// no user.
		enterCurrentLayout.setVisibility(pwdVerified ? View.GONE : View.VISIBLE);
		verifyButton.setVisibility((pwdVerified || loginMode) ? View.GONE : View.VISIBLE);
		recoverButton.setVisibility((pwdVerified && loginMode) || createPwdOnLogin ? View.GONE : View.VISIBLE);
		spacerLayout.setVisibility(loginMode ? View.VISIBLE : View.GONE);
		noPwdView.setVisibility((noUser || !createPwdOnLogin) ? View.GONE : View.VISIBLE);
		newPwdTable.setVisibility((noUser || !pwdVerified || (!canChangeWithoutCurrent && loginMode)) ? View.GONE : View.VISIBLE);
	}

	/**
	 * The typed password must match the stored one exactly, including case. A mismatch shows an
	 * error dialog and returns false. Outside login mode a match also switches the view to the
	 * new-password table and moves focus there. In login mode a match changes no views, because
	 * saveInput goes on to complete the login.
	 */
	protected boolean onRefresh2() { // This is normally the "verify existing password" button
		boolean result = true;
		if(currentPwdInput.getText().toString().compareTo(currentPwd) != 0) {
			String messageStr = getStringRes(R.string.mab_change_user_pwd_dialog_wrong_errmsg);
			dialog = DialogUtils.showConfirmDialog(messageStr, getHostActivity(), true, null, false);
			result = false;
		} else {
			if(!loginMode) {
				enterCurrentLayout.setVisibility(View.GONE);
				verifyButton.setVisibility(View.GONE);
				recoverButton.setVisibility(View.GONE);
				newPwdTable.setVisibility(View.VISIBLE);
				currentPwdInput.clearFocus();
				newPwdInput.requestFocus();
			}
		}
		return result;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		String p1 = newPwdInput.getText().toString();
		String p2 = confirmPwdInput.getText().toString();
		String messageStr;
		boolean result = false;

		// The checks apply only when a new password is being set. They run in order: the two
		// entries must match, the new password must not be empty or equal to the current one, and
		// it must have at least 6 characters. For example, "abc12" fails the last check and shows
		// the short-password message with " 6" appended.
		if(!loginMode || canChangeWithoutCurrent) {
			if(!p1.equals(p2)) {
				messageStr = getResourcesContext().getString(R.string.mab_change_user_pwd_dialog_nomatch_errmsg);
				dialog = DialogUtils.showConfirmDialog(messageStr, getHostActivity(), true, null, false);
				return result;
			}
			if(p1.equals("") || p1.equals(currentPwd)) {
				messageStr = getResourcesContext().getString(R.string.mab_change_user_pwd_dialog_nopwd_errmsg);
				dialog = DialogUtils.showConfirmDialog(messageStr, getHostActivity(), true, null, false);
				return result;
			}
			if(p1.length() < 6) {
				messageStr = getResourcesContext().getString(R.string.mab_change_user_pwd_dialog_shortpwd_errmsg); 
				messageStr += " " + String.valueOf(6); 
				dialog = DialogUtils.showConfirmDialog(messageStr, getHostActivity(), true, null, false);
				return result;
			}
		}
		return true;
	}

	@Override
	boolean saveInput(ListDatabase db) { 

		// Writes the trimmed new password and tells the listener. Plain login mode instead checks
		// the typed current password and reports the login to the listener only on a match.
		if(!loginMode || canChangeWithoutCurrent) {
			String newPwd = newPwdInput.getText().toString().trim();
			db.setUserPassword(userId, newPwd);
			DialogUtils.showShortToast(getHostActivity(), getStringRes(R.string.mab_general_pwd_changed_msg));
			if(listener != null) {
				listener.onPasswordChanged();
			}
		} else {
			pwdVerified = onRefresh2();
			if(pwdVerified) {
				DialogUtils.showShortToast(getHostActivity(), getStringRes(R.string.mab_general_login_msg));
				if(listener != null) {
					listener.onRegistrationComplete();
				}
			}
			return pwdVerified;
		}
		// This line is reached only in the first branch, where login mode implies
		// canChangeWithoutCurrent. In that case bindFields has already set pwdVerified to true.
		return loginMode ? pwdVerified : true;
	}

	@Override
	public void readArguments() {
		super.readArguments();
		userId = getArguments().getLong("USID");
		loginMode = getArguments().getBoolean("LI", false);
	}

	private void startRecovery(long userId, long masterAccountId) {
		PasswordVerifyTask getNewPassword = new PasswordVerifyTask(masterAccountId, userId);
		getNewPassword.execute();
	}

	public void setListener(PasswordDialogListener l) {
		this.listener = l;
	}

	@Override
	public boolean shouldRefreshOnSave() {
		boolean result = super.shouldRefreshOnSave();
		// In login mode the listener hears onRegistrationReset whenever the base class asks for a
		// refresh after saving.
		if(loginMode && listener != null && result) {
			listener.onRegistrationReset();
		} 
		return result;
	}

	@Override
	String getMessage2() {
		return "";
	}

	@Override
	void onAfterShow() {
		// With no user (userId -1) the save button is hidden, so nothing is saved.
		positiveButton.setVisibility(noUser ? View.GONE : View.VISIBLE);
	}

}
