/*
 * Runs a two-step check before OK is enabled. Picking an account starts DriveHelper's REST check,
 * whose onConnected connects a GoogleApiClient; the client's onConnected(Bundle) reads its account
 * into gdaaEmail, and OK stays disabled until that matches accountEmail. A failure in either step
 * can launch a recovery or resolution screen, and a RESULT_OK from it restarts that step. Both
 * emails survive recreation through saved state, and checkingRegistration refuses OK while a check
 * runs.
 */
package uk.co.tellefen.listengine;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

/**
 * Registers the Google account that the app uses for Drive. The user picks an account
 * (accountEmail); its Drive REST connection is then checked through DriveHelper, and the account
 * of the Google API client (gdaaEmail) must be the same one. OK saves the account and tells the
 * registration listener that registration is complete; cancel tells it that it was reset.
 */
public class DriveRegistrationDialog extends BaseDialogFragment
		implements DriveHelper.DriveCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/** Listener of the registration's result. */
	public interface RegistrationListener {
		void onRegistrationComplete();

		void onRegistrationReset();

		void onDriveUnavailable();
	}

	/**
	 * Request codes for this fragment's onActivityResult; each one picks the step that resumes.
	 */
	static final int REQUEST_ACCOUNT = 1;
	static final int REQUEST_RECOVERY = 2;
	static final int REQUEST_RESOLUTION = 3;

	protected String accountEmail = "";
	protected String gdaaEmail = "";
	/**
	 * True from the start of the REST check until either step succeeds or fails.
	 */
	protected boolean checkingRegistration = false;
	protected ProgressBar progressBar;
	protected TextView restEmailView;
	protected DriveHelper driveHelper;
	protected GoogleApiClient apiClient;
	/** A Google Play services dialog shown over this one. */
	protected Dialog progressDialog;
	private Button selectAccountButton;
	private RegistrationListener registrationListener;

	public void setRegistrationListener(RegistrationListener listener) {
		registrationListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		driveHelper = new DriveHelper(true);
		if (savedInstanceState != null) {
			// Both default to empty, so a fresh dialog starts with OK disabled.
			accountEmail = savedInstanceState.getString("accountEmail", "");
			gdaaEmail = savedInstanceState.getString("gdaaEmail", "");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("accountEmail", accountEmail);
		outState.putString("gdaaEmail", gdaaEmail);
	}

	@Override
	public void onDestroy() {
		// Dismisses any Play services dialog and drops the client connection so that neither
		// outlives the fragment.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (apiClient != null) {
			apiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_drive_registration;
	}

	@Override
	void initViews() {
		View contentView = getContentView();
		progressBar = (ProgressBar) contentView.findViewById(R.id.pb_mab_inst_proj_waiting);
		restEmailView = (TextView) contentView.findViewById(R.id.tv_mab_inst_proj_rest_email);
		selectAccountButton = (Button) contentView.findViewById(R.id.btn_mab_inst_proj_select_account);
		selectAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickAccount();
			}
		});
		bindViews();
	}

	/** Finds the views that a subclass adds to the layout. */
	void bindViews() {
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		setProgressVisible(false);
		updateView();
	}

	@Override
	String getDialogTitle() {
		return getResources().getString(R.string.mab_reg_dialog_title);
	}

	@Override
	String getMessage2() {
		return "";
	}

	@Override
	boolean isActivityAware() {
		return notifyActivityStarting();
	}

	/** Whether the host activity is told when the dialog starts and ends. */
	boolean notifyActivityStarting() {
		return true;
	}

	@Override
	boolean shouldDisableOk() {
		// The chosen account is kept only once the Drive check has passed for it.
		return !emailsMatch(gdaaEmail, accountEmail);
	}

	@Override
	boolean validateInput(ListDatabase db) {
		// Checked again here because the OK button's enabled state is refreshed only by
		// updateView.
		if (checkingRegistration || shouldDisableOk()) {
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_reg_incomplete_dialog_title));
			return false;
		}
		return true;
	}

	@Override
	boolean saveInput(ListDatabase db) {
		DriveUtils.AccountStore.saveAccountName(accountEmail);
		if (registrationListener != null) {
			registrationListener.onRegistrationComplete();
		}
		return true;
	}

	/** Cancel: the registration is reset. */
	@Override
	public boolean shouldRefreshOnSave() {
		if (registrationListener != null) {
			registrationListener.onRegistrationReset();
		}
		return true;
	}

	void closeDialog() {
		// Allowing state loss lets this run after onSaveInstanceState without throwing.
		dismissAllowingStateLoss();
	}

	/** Shows the chosen account and enables OK once its Drive check has passed. */
	public void updateView() {
		if (restEmailView != null) {
			restEmailView.setText(accountEmail);
		}
		if (positiveButton != null) {
			// Whenever gdaaEmail and accountEmail disagree, including while a check has cleared
			// gdaaEmail, OK is disabled.
			positiveButton.setEnabled(!shouldDisableOk());
		}
	}

	void setProgressVisible(boolean onOff) {
		if (progressBar != null) {
			progressBar.setVisibility(onOff ? View.VISIBLE : View.GONE);
		}
	}

	static boolean emailsMatch(String first, String second) {
		// The match ignores case, and an empty or null email never matches; two spellings of one
		// address that differ only in case match, but two empty strings do not.
		return first != null && second != null && !first.equals("") && first.equalsIgnoreCase(second);
	}

	void pickAccount() {
		// Limited to Google accounts, and the chooser is always shown even when only one account
		// exists.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
		startActivityForResult(intent, REQUEST_ACCOUNT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result from any of the three requests ends the running check
		// without retrying it.
		if (resultCode != Activity.RESULT_OK) {
			setProgressVisible(false);
			checkingRegistration = false;
			return;
		}
		if (requestCode == REQUEST_ACCOUNT && data != null) {
			// A new account replaces the old one, and the check restarts from the REST step.
			accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			updateView();
			onGdaaAccountReady();
			checkConnection();
		} else if (requestCode == REQUEST_RECOVERY) {
			// After the user deals with the REST auth problem, the REST step runs again.
			checkConnection();
		} else if (requestCode == REQUEST_RESOLUTION) {
			// Only the client step is retried, since the REST check had already passed.
			connectApiClient();
		}
	}

	/** Checks the Drive REST connection of the chosen account; DriveHelper calls back. */
	private void checkConnection() {
		checkingRegistration = true;
		// Clearing gdaaEmail disables OK until the client step confirms the account again.
		gdaaEmail = "";
		updateView();
		setProgressVisible(true);
		// If DriveHelper cannot be set up for the account, the error path runs with no recovery
		// intent, so a general error toast is shown.
		if (driveHelper.initFromFragment(this, accountEmail)) {
			driveHelper.sync();
		} else {
			onError2(null, null, -1, "");
		}
	}

	/** The account was chosen and its connection is about to be checked. */
	void onGdaaAccountReady() {
	}

	/** The two accounts differ: the user must choose again. */
	void onRegistrationRetry() {
		accountEmail = "";
		updateView();
		DialogUtils.showShortToast(getActivity(), getString(R.string.mab_troubleshoot_diff_msg_gen));
	}

	void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addScope(Drive.SCOPE_APPFOLDER)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	void connectApiClient() {
		if (apiClient == null) {
			// Built once and reused for later tries; onDestroy disconnects it.
			buildApiClient();
		}
		if (apiClient.isConnected()) {
			// Still connected from an earlier try: its account is checked again at once.
			onConnected((Bundle) null);
		} else if (!apiClient.isConnecting()) {
			// A connect already in progress is left to call back on its own.
			apiClient.connect();
		}
	}

	//
	// DriveHelper callbacks
	//
	@Override
	public void onConnected() {
		// The REST side works; the API client's account must be the same one.
		connectApiClient();
	}

	@Override
	public void onError2(Intent startAppIntent, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException error, int httpStatusCode, String httpStatusMessage) {
		checkingRegistration = false;
		setProgressVisible(false);
		// The recovery screen starts only while the host activity is alive; otherwise a toast is
		// shown if an activity is still attached.
		if (startAppIntent != null && getActivity() != null && !getActivity().isFinishing()) {
			startActivityForResult(startAppIntent, REQUEST_RECOVERY);
		} else if (getActivity() != null) {
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_error_msg));
		}
	}

	//
	// Google API client callbacks
	//
	@Override
	public void onConnected(Bundle connectionHint) {
		checkingRegistration = false;
		setProgressVisible(false);
		// Reads the account the client signed in with through the Plus account API.
		gdaaEmail = Plus.AccountApi.getAccountName(apiClient);
		if (emailsMatch(gdaaEmail, accountEmail)) {
			updateView();
		} else {
			// A different account clears accountEmail, so OK stays disabled until another account
			// is picked.
			onRegistrationRetry();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only the spinner hides; checkingRegistration stays as it is.
		setProgressVisible(false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		checkingRegistration = false;
		setProgressVisible(false);
		// When Play services offers a resolution, its screen is started and the rest is skipped;
		// if it cannot be sent, the toast and listener call below still run.
		if (connectionResult.hasResolution() && getActivity() != null) {
			try {
				connectionResult.startResolutionForResult(getActivity(), REQUEST_RESOLUTION);
				return;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		if (getActivity() != null) {
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_error_msg));
		}
		// Google Drive can't be reached on this device.
		if (registrationListener != null) {
			// The listener hears that Drive is unavailable only here, after a client failure with
			// no usable resolution.
			registrationListener.onDriveUnavailable();
		}
	}
}
