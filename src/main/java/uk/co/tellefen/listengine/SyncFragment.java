/*
 * Drives the Drive sync of the list engine database from the UI. onCreate finds or picks a Google
 * account, startAccountSync connects through DriveHelper, and onConnected runs a DbCopyTask that
 * compares local and Drive modification dates. The date task's callbacks fill a progress dialog
 * and end in a three-button choice whose tags pick upload, download or no transfer. startTransfer
 * then runs a ForceSyncTask whose callbacks update the same dialog. The checking, awaitingSync and
 * syncRunning flags mark the current phase so onActivityCreated can reopen the dialog, and the
 * host activity gets the final state through SyncFinishedListener.
 */
package uk.co.tellefen.listengine;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.common.AccountPicker;

import java.io.File;

public class SyncFragment extends Fragment implements DbDateCheckTask.SyncListener,
		DatabaseSyncTask.SyncCallback, DriveHelper.DriveCallback {

	/**
	 * Built in onCreate and shared by the connection, the date check and the transfer task.
	 */
	protected DriveHelper syncOptions;

	private DbDateCheckTask dateCheckTask;

	/**
	 * The one dialog for every phase; null after dismissDialog, and onProgress and onMessage
	 * ignore updates while it is null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Last progress or status text; showSyncDialog branches on it, so it must still hold the raw
	 * status constant when a date result arrives.
	 */
	private String message = "";

	/** Drive ID of the db file remotely **/
	private String remoteFileId;

	/**
	 * True only after the SAME result view is shown; the following onComplete then notifies and
	 * dismisses instead of rebuilding the view.
	 */
	private boolean showingDateDialog = false;

	/** Need to remember whether busy going through auth etc. **/
	private boolean checking = false;

	/** True while the date check result is awaited **/
	private boolean awaitingSync = false;

	/** Need to remember if currently processing a copy task **/
	private boolean syncRunning = false;

	private boolean syncDone = false;

	/**
	 * Filled by onStatus and onDate while the date check runs, before onComplete, and read by
	 * buildDateCheckView.
	 */
	private String localDateText = "", driveDateText = "";
	private DatabaseSyncTask uploadTask;

	/**
	 * Passed to DriveHelper and back to the host in onSyncFinished, and inverts the heading choice
	 * in studio mode.
	 */
	private boolean newStudio = false;

	/**
	 * Fragments need a public no-argument constructor for re-creation; this one leaves newStudio
	 * false.
	 */
	public SyncFragment() {
		super();
	}

	public SyncFragment(boolean newStudio) {
		super();
		this.newStudio = newStudio;
	}

	/**
	 * Implemented by the host activity; notifyListener calls it only when the current activity
	 * implements it.
	 */
	public interface SyncFinishedListener {

		/**
		 * Fires when the user is done with the sync dialogues for this
		 * particular transfer
		 * 
		 * @param state
		 *            Resulting sync status
		 */
		void onSyncFinished(String state, boolean newStudio);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps fields such as the phase flags and tasks across configuration changes, which
		// onActivityCreated relies on.
		setRetainInstance(true);
		this.message = this.getString(R.string.google_drive_dbsyncing_message);

		this.syncOptions = new DriveHelper(newStudio);

		// All three flags are false on a fresh instance, so the check starts; the guard stops a
		// second check while any phase is under way.
		if (!checking && !this.awaitingSync && !syncRunning) {
			// Either an account needs to be picked or one is already stored
			checking = true;
			progressDialog = ProgressDialog.show(getActivity(), "Checking",
					"Please wait a moment...");
			// Looks up the stored account off the UI thread; each progress string goes to
			// onProgress, and through it to the dialog.
			new AsyncTask<Void, String, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					return this.connectAndCheck(params);
				}

				@Override
				protected void onProgressUpdate(String... values) {
					this.reportProgress(values);
				}

				protected Void connectAndCheck(Void... params) {
					publishProgress(getResources().getString(
							R.string.google_drive_general_connecting));
					DriveUtils.init();
					String account = ((DriveUtils.AccountStore) null).loadAccountName();
					if (account == null) {
						publishProgress(getResources().getString(
								R.string.mab_rest_message_choosing));
						// Request code 1 is matched in onActivityResult; only "com.google"
						// accounts are offered and the picker always prompts.
						startActivityForResult(
								AccountPicker.newChooseAccountIntent(((DriveUtils.AccountStore) null).getAccount(), null,
										new String[] { "com.google" }, true,
										null, null, null, null), 1);
					} else {
						publishProgress(getResources().getString(
								R.string.mab_rest_message_account_found)
								+ " " + account);
						startAccountSync(account);
					}

					return null;
				}

				protected void reportProgress(String... progress) {
					onProgress(progress[0]);
				}
			}.execute();
		}
	}

	/**
	 * Success only starts the connection, which is reported later through onConnected; failure
	 * goes to onError2, which notifies STATUS_FAILURE, closes the dialog and shows a toast.
	 */
	private void startAccountSync(String account) {
		if (this.syncOptions.initFromFragment(this, account)) {
			this.syncOptions.sync();
		} else {
			this.onError2(null, null, -1, "");
		}
	}

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		// After re-creation the dialog is reopened only while a phase is running, and the date
		// view is restored if a result is still awaited.
		if (this.progressDialog == null) {
			if (checking || awaitingSync || syncRunning) {
				progressDialog = ProgressDialog.show(getActivity(), "Loading",
						this.message);
			}

			if (awaitingSync) {
				showSyncDialog(false);
			}
		}
	}

	/**
	 * Does nothing unless the dialog is showing. Date statuses get the choice view; with
	 * checkShutoff set and automatic sync enabled, the view is built only so its primary button
	 * can be applied. NO_DRIVE_FILE starts an upload at once; anything else just becomes the
	 * dialog message.
	 */
	private void showSyncDialog(boolean checkShutoff) {
		if (progressDialog != null && (progressDialog.isShowing())) {
			if (this.message.equals(DriveHelper.STATUS_LATER)
					|| this.message.equals(DriveHelper.STATUS_EARLIER)
					|| this.message.equals(DriveHelper.STATUS_SAME)
					|| this.message.equals(DriveHelper.RESTORE_STATUS)) {
				if (checkShutoff && DialogUtils.isDataSyncAutomatic(getActivity())) {
					buildDateCheckView(this.message, true);

				} else {
					View v = buildDateCheckView(this.message, false);
					v.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
					progressDialog.setContentView(v);
					this.showingDateDialog = (this.message
							.equals(DriveHelper.STATUS_SAME));
				}
			} else if (this.message.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
				progressDialog.setMessage(message);
				// The remote id may still be null here, which startTransfer accepts for uploads
				// only.
				startTransfer(DriveHelper.STATUS_UP, this.remoteFileId);
			} else {
				progressDialog.setMessage(message);
			}
		}
	}

	/**
	 * Clearing the field lets later updates be ignored and lets onActivityCreated open a new
	 * dialog.
	 */
	private void dismissDialog() {
		if (progressDialog != null && (progressDialog.isShowing())) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The retained fragment outlives the activity window, so the dialog must go before the
		// view is destroyed.
		dismissDialog();
		super.onDestroyView();
	}

	public boolean isSyncPending() {
		return awaitingSync;
	}

	@Override
	public void onError2(Intent paramIntent,
			com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException paramE, int paramInt,
			String paramString) {
		this.notifyListener(DriveHelper.STATUS_FAILURE);
		dismissDialog();
		DialogUtils.showShortToast(
				AppContextProvider.getAppContext(),
				AppContextProvider.getAppContext().getResources()
						.getString(R.string.google_drive_connection_failed));
	}

	@Override
	public void onConnected() {
		onProgress(getResources().getString(R.string.google_drive_connected));
		// A new task is made on each connection because an AsyncTask can execute only once.
		dateCheckTask = this.createDateCheckTask();
		dateCheckTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		switch (requestCode) {
		case (int) 1:
			String name = null;
			// A cancelled or empty picker result falls back to the stored account name.
			if (resultCode == Activity.RESULT_OK && dataIntent != null) {
				name = dataIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			} else {
				name = ((DriveUtils.AccountStore) null).loadAccountName();
			}
			// No account at all ends the attempt and closes the dialog.
			if (name == null) {
				dismissDialog();
				// The flags are reset while a check or a result is pending, so the fragment can
				// start a fresh check later.
				if (checking || awaitingSync) {
					checking = false;
					awaitingSync = false;
				}
			} else {
				((DriveUtils.AccountStore) null).saveAccountName(name);
				startAccountSync(name);
			}
		}
	}

	/**
	 * Returns null when autoApply is set, so only the non-automatic caller may use the result.
	 */
	private LinearLayout buildDateCheckView(final String status, boolean autoApply) {

		final LinearLayout dateDialogView = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.mab_rest_datecheck_result_dialog, null);

		TextView heading = (TextView) dateDialogView
				.findViewById(R.id.tv_datecheck_heading);
		// In studio mode the heading is chosen against newStudio: newStudio false gives the "new"
		// heading.
		if (AppUtils.isStudioMode(getActivity())) {
			heading.setText(!newStudio ? R.string.mab_rest_datecheck_heading_new
					: R.string.mab_rest_datecheck_heading);
		} else {
			heading.setText(R.string.mab_rest_datecheck_heading);
		}
		Button buttonOne = (Button) dateDialogView
				.findViewById(R.id.btn_mab_rest_datecheck_primary);
		Button buttonTwo = (Button) dateDialogView
				.findViewById(R.id.btn_mab_rest_datecheck_secondary);
		Button buttonThree = (Button) dateDialogView
				.findViewById(R.id.btn_mab_rest_datecheck_tertiary);

		TextView localDate = (TextView) dateDialogView
				.findViewById(R.id.tv_mab_rest_datecheck_local_date);
		TextView remoteDate = (TextView) dateDialogView
				.findViewById(R.id.tv_mab_rest_datecheck_drive_date);
		TextView infoTextView = (TextView) dateDialogView
				.findViewById(R.id.tv_mab_rest_datecheck_information);

		// A status outside the four listed leaves the layout's own text.
		if (status.equals(DriveHelper.STATUS_LATER)) {
			infoTextView.setText(this.getResources().getString(
					R.string.mab_rest_sync_drive_file_date_later));
		} else if (status.equals(DriveHelper.RESTORE_STATUS)){
			infoTextView.setText(this.getResources().getString(
					R.string.mab_rest_sync_drive_file_restore));
		} else if (status.equals(DriveHelper.STATUS_EARLIER)) {
			infoTextView.setText(this.getResources().getString(
					R.string.mab_rest_sync_drive_file_date_earlier));
		} else if (status.equals(DriveHelper.STATUS_SAME)) {
			infoTextView.setText(this.getResources().getString(
					R.string.mab_rest_sync_drive_file_date_same));
		}

		localDate.setText(localDateText);
		remoteDate.setText(driveDateText);

		// Each button gets its text and a tag naming the action its click performs.
		configureButton(buttonOne, status, 1);
		configureButton(buttonTwo, status, 2);
		configureButton(buttonThree, status, 3);

		if (autoApply) {
			// The primary button is handed to AppUtils.clickView instead of showing the view.
			AppUtils.clickView(buttonOne);
			return null;
		} else {
			return dateDialogView;
		}
	}

	/**
	 * The date check's result: clears awaitingSync and keeps the remote id for the transfer
	 * buttons. NO_DRIVE_FILE is skipped because onProgress already got that status and started the
	 * upload.
	 */
	@Override
	public void onComplete(String status, String remoteId, File db) {
		awaitingSync = false;
		this.remoteFileId = remoteId;
		// Don't show dialogues for new databases

		if (!status.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
			// For SAME, the view shown by onProgress is closed at once and the host gets the SAME
			// state.
			if (this.showingDateDialog) {
				this.notifyListener(status);
				this.dismissDialog();
			} else {
				showSyncDialog(true);
			}
		}
	}

	@Override
	public void onProgress(String progress) {
		// Updates are dropped once the dialog is gone.
		if (progressDialog != null) {
			this.message = progress;
			// Decide whether this is the first restore
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// "1ST_RESTORE" stays true until a restore or decline button is clicked. With
			// NEW_STUDIO_SYNC true and an EARLIER result, message becomes RESTORE_STATUS and the
			// dialog offers restore (download) or decline (upload).
			boolean firstRestore = preferences.getBoolean("1ST_RESTORE", true);
			// This local reads the preference and hides the newStudio field.
			boolean newStudio = preferences.getBoolean("NEW_STUDIO_SYNC",
					false);
			if (newStudio && firstRestore
					&& message.equals(DriveHelper.STATUS_EARLIER)) {
				message = DriveHelper.RESTORE_STATUS;
			}
			showSyncDialog(false);
		}
	}

	@Override
	public void onPrepare() {
		checking = false;
		awaitingSync = true;
	}

	@Override
	public void onStatus(String caption) {
		this.localDateText = caption;
	}

	@Override
	public void onDate(String caption) {
		this.driveDateText = caption;
	}

	/**
	 * The dialog is dismissed first, then reopened with a titled dialog for an upload or download;
	 * NO_TRANSFER only notifies the host.
	 */
	private void startTransfer(String transferMode, String fileId) {
		dismissDialog();
		if (transferMode.equals(DriveHelper.STATUS_NO_TRANSFER)) {
			notifyListener(transferMode);
		} else {
			// 1 uploads, 2 downloads
			int mode = -1;
			if (transferMode.equals(DriveHelper.STATUS_DOWN)) {
				mode = 2;
				progressDialog = ProgressDialog.show(getActivity(),
						getResources().getString(
								R.string.mab_rest_sync_downloading),
						transferMode);
			} else if (transferMode.equals(DriveHelper.STATUS_UP)) {
				progressDialog = ProgressDialog.show(getActivity(),
						getResources()
								.getString(R.string.mab_rest_sync_uploading),
						transferMode);
				mode = 1;
			}
			// Upload runs with a null id or a non-empty id; download needs a non-empty id. An
			// upload with "" or an unknown tag starts nothing.
			if (mode != -1
					&& ((fileId == null && mode == 1) || (fileId != null && !fileId.equals("")))) {
				uploadTask = this.createUploadTask(fileId, mode);
				uploadTask.execute();
			}
		}
	}

	/**
	 * Public and non-final, so a subclass can supply another transfer task; this one passes
	 * readOnly false.
	 */
	public DriveDbStorage createUploadTask(String fileId, int mode) {
		return new ForceSyncTask(this, fileId, mode, this.getDbFile(),
				this.syncOptions, false);
	}

	/**
	 * Marks the copy as running, which isSyncRunning reports and onActivityCreated uses to reopen
	 * the dialog.
	 */
	@Override
	public void onComplete(String message, int mode) {
		syncRunning = true;
	}

	/**
	 * Ends the copy phase, passes the task's message to the host, then closes the dialog.
	 */
	@Override
	public void onSuccess(String message, String fileId, int mode, long copied,
			File dbFile) {
		syncRunning = false;
		syncDone = true;
		notifyListener(message);
		dismissDialog();
	}

	private void notifyListener(String state) {
		// A detached fragment or a host without the interface gets no notification.
		if (getActivity() != null
				&& getActivity() instanceof SyncFragment.SyncFinishedListener) {
			((SyncFragment.SyncFinishedListener) getActivity()).onSyncFinished(state,
					newStudio);
		}
	}

	/**
	 * Four transfer status constants become localized text; any other message is shown as it is
	 * and kept for a reopened dialog.
	 */
	@Override
	public void onMessage(String message) {
		if (progressDialog != null) {
			if (message.equals(DriveHelper.STATUS_STARTUPLOAD)) {
				message = getResources().getString(
						R.string.mab_rest_sync_starting_upload);
			} else if (message.equals(DriveHelper.STATUS_STARTDOWNLOAD)) {
				message = getResources().getString(
						R.string.mab_rest_sync_starting_download);
			} else if (message.equals(DriveHelper.STATUS_DOWNLOADING)) {
				message = getResources().getString(
						R.string.mab_rest_sync_downloading);
			} else if (message.equals(DriveHelper.STATUS_UPLOADING)) {
				message = getResources().getString(
						R.string.mab_rest_sync_uploading);
			}
			this.message = message;
			progressDialog.setMessage(message);
		}
	}

	/**
	 * @return whether a copy task is currently running
	 */
	public boolean isSyncRunning() {
		return this.syncRunning;
	}

	private void configureButton(Button button, String status, int number) {
		// The warning icon comes from the theme attribute, recycled right after reading.
		int[] attributes = new int[] { R.attr.Mab_warning_icon };
		TypedArray a = getActivity().obtainStyledAttributes(attributes);
		Drawable warningIcon = getResources().getDrawable(
				a.getResourceId(0, 0));
		a.recycle();

		String labelDrive = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_download_latest);
		String labelRestore = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_restore);
		String labelDeclineRestore = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_restore_decline);
		String labelUpload = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_upload_latest);
		String labelNone = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_no_action);
		String labelOverwriteDrive = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_replace_drive);
		String labelOverwriteLocal = getResources().getString(
				R.string.mab_rest_datecheck_dialog_button_replace_local);

		// Stays "" for buttons hidden under SAME or for an unknown status.
		String tag = "";
		// Mapping: LATER gives download, upload (overwrite Drive, warned) and none; EARLIER gives
		// upload, download (overwrite local, warned) and none; SAME gives none with the other two
		// hidden; RESTORE_STATUS gives restore, decline (warned) and none.
		switch (number) {
		case 1:
			if (status.equals(DriveHelper.STATUS_LATER)) {
				button.setText(labelDrive);
				tag = DriveHelper.STATUS_DOWN;
			} else if (status.equals(DriveHelper.RESTORE_STATUS)) {
				button.setText(labelRestore);
				tag = DriveHelper.RESTORE_STATUS;
			} else if (status.equals(DriveHelper.STATUS_EARLIER)) {
				button.setText(labelUpload);
				tag = DriveHelper.STATUS_UP;
			} else if (status.equals(DriveHelper.STATUS_SAME)) {
				button.setText(labelNone);
				tag = DriveHelper.STATUS_NO_TRANSFER;
			}
			break;
		case 2:
			if (status.equals(DriveHelper.STATUS_LATER)) {
				button.setText(labelOverwriteDrive);
				tag = DriveHelper.STATUS_UP;
				button.setCompoundDrawablesWithIntrinsicBounds(warningIcon,
						null, null, null);
			} else if (status.equals(DriveHelper.RESTORE_STATUS)) {
				button.setText(labelDeclineRestore);
				tag = DriveHelper.NO_RESTORE_STATUS;
				button.setCompoundDrawablesWithIntrinsicBounds(warningIcon,
						null, null, null);
			} else if (status.equals(DriveHelper.STATUS_EARLIER)) {
				button.setText(labelOverwriteLocal);
				tag = DriveHelper.STATUS_DOWN;
				button.setCompoundDrawablesWithIntrinsicBounds(warningIcon,
						null, null, null);
			} else if (status.equals(DriveHelper.STATUS_SAME)) {
				button.setVisibility(View.GONE);
			}
			break;
		case 3:
			if (status.equals(DriveHelper.STATUS_LATER)
					|| status.equals(DriveHelper.RESTORE_STATUS)) {
				button.setText(labelNone);
				tag = DriveHelper.STATUS_NO_TRANSFER;
			} else if (status.equals(DriveHelper.STATUS_EARLIER)) {
				button.setText(labelNone);
				tag = DriveHelper.STATUS_NO_TRANSFER;
			} else if (status.equals(DriveHelper.STATUS_SAME)) {
				button.setVisibility(View.GONE);
			}
			break;
		}

		button.setTag(tag);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				awaitingSync = false;
				String buttonFunction = (String) v.getTag();
				// Restore choices are turned into a direction, restore downloading and decline
				// uploading, and "1ST_RESTORE" is set false so the offer is not made again.
				if (buttonFunction.equals(DriveHelper.RESTORE_STATUS)) {
					buttonFunction = DriveHelper.STATUS_DOWN;
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					preferences.edit()
							.putBoolean("1ST_RESTORE", false).commit();
				} else if (buttonFunction.equals(DriveHelper.NO_RESTORE_STATUS)) {
					buttonFunction = DriveHelper.STATUS_UP;
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					preferences.edit()
							.putBoolean("1ST_RESTORE", false).commit();
				}
				// Start the copy in the right direction on either upload or
				// download
				startTransfer(buttonFunction, remoteFileId);
			}
		});
	}

	public boolean isChecking() {
		return checking;
	}

	/**
	 * The same file is given to the date check and to the transfer task: the data directory, then
	 * the package-based prefix, then getDbFileName.
	 */
	public File getDbFile() {
		return new File(Environment.getDataDirectory(),
				AppUtils.getDataPathPrefix(AppContextProvider
						.getAppContext().getPackageName())
						+ getDbFileName());
	}

	/**
	 * DbCopyTask finds the Drive file by title rather than id.
	 */
	public DbDateCheckTask createDateCheckTask() {
		return new DbCopyTask(this, getDbFile(), syncOptions);
	}

	/**
	 * The same name DbCopyTask and DriveDbStorage use as the Drive title.
	 */
	public String getDbFileName() {
		return "listEngineDb";
	}
}
