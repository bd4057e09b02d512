/*
 * Runs a six-step troubleshooting dialog for Drive registration. The steps are Play services,
 * account permission, storage permission, account selection, the REST connection and the
 * file-picker API client account. The shared counter sequenceProgress decides which single step
 * button is enabled and highlighted and which icons show a pass. Each step writes its outcome into
 * its own TextView, and refreshStatusText joins those into one results text. The step texts and
 * progress survive recreation through the saved-state bundle. When the dialog is confirmed, the
 * joined results are sent as an error report if any step is still unpassed.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.Plus;

public class DriveRegTroubleshootFragment extends DriveRegistrationDialog {

    /**
     * Ranges from 0 to 6. A value of n means steps 1..n have passed and only step n+1's button is
     * enabled. 6 means every step passed, so no button is enabled or highlighted.
     */
    private int sequenceProgress = 0; // keeps track of where in the sequence of tests up to

    private TextView resultsView;
    private TextView selectedRestEmailView;

    private Button accPermButton;
    private Button storePermButton;
    private Button selectRestButton;
    private Button checkRestButton;
    private Button checkGdaaButton;
    private Button playButton;
    private TextView accPermText;
    private TextView storePermText;
    private TextView selectRestText;
    private TextView checkRestText;
    private TextView checkGdaaText;
    private TextView playText;
    private ImageView accPermIcon;
    private ImageView storePermIcon;
    private ImageView selectRestIcon;
    private ImageView checkRestIcon;
    private ImageView checkGdaaIcon;
    private ImageView playIcon;

    /**
     * Set in onCreate so the connection started there cannot write step-6 results or move
     * progress. Only the final step's button clears it, after which the API client callbacks
     * report normally.
     */
    private boolean callbacksSuppressed = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the six per-step texts and the progress are saved, not the joined results text.
        // bindFields rebuilds that from these values, so the keys here must match the ones read
        // there.
        outState.putInt("mSequenceProgress", sequenceProgress);
        outState.putString("playText", playText.getText().toString());
        outState.putString("accPermText", accPermText.getText().toString());
        outState.putString("storePermText", storePermText.getText().toString());
        outState.putString("selectRESTText", selectRestText.getText().toString());
        outState.putString("checkRESTText", checkRestText.getText().toString());
        outState.putString("checkGDAAText", checkGdaaText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Suppression is switched on before the client is built and connected, so even an
        // immediate callback from this connection is ignored apart from recording the account
        // name.
        callbacksSuppressed = true;
        // Create an instance of Google sign-in API...
        buildApiClient();
        // ...and connect it
        connectApiClient();
        DriveUtils.init();
        // get saved account, if one exists
        accountEmail = DriveUtils.AccountStore.loadAccountName();
    }

    /**
     * Sets the current step and highlights its button
     */
    private void setSequenceProgress(int progress) {
        // Changes the highlight only. Enabled states and icons follow on the next
        // refreshStatusText, which every caller except onRefresh2 makes right afterwards.
        sequenceProgress = progress;
        highlightCurrentButton();
    }

    /**
     * Returns to the first step. Button enabling catches up on the next refreshStatusText call.
     */
    void onRefresh2() {
        // reset the sequence progress
        setSequenceProgress(0);
    }

    @Override
    void bindFields(ListDatabase listDatabase, Bundle savedState) {
        // If feature "23" is off, the dialog is closed, but the rest of this method still runs
        // against the views.
        if (!AppUtils.isFeatureEnabled("23")) {
            closeDialog();
        } else {
            setTroubleDialogOpen(true);
        }

        // if we have saved state, restore it
        if (savedState != null) {
            // Assigned directly rather than through setSequenceProgress, because the highlight is
            // applied once below, after the status refresh.
            sequenceProgress = savedState.getInt("mSequenceProgress");
            playText.setText(savedState.getString("playText"));
            accPermText.setText(savedState.getString("accPermText"));
            storePermText.setText(savedState.getString("storePermText"));
            selectRestText.setText(savedState.getString("selectRESTText"));
            checkRestText.setText(savedState.getString("checkRESTText"));
            checkGdaaText.setText(savedState.getString("checkGDAAText"));
        }

        // Rebuilds the joined results from the restored step texts and re-applies enabled states
        // for the restored progress.
        refreshStatusText();
        highlightCurrentButton();
    }

    private void updateButtonStates() {
        // enable the buttons that are appropriate to be active at the current stage
        // of the process
        playButton.setEnabled(sequenceProgress == 0);
        // Each button is enabled only when progress equals its step index minus one. For example,
        // progress 2 enables only the storage-permission button.
        accPermButton.setEnabled(sequenceProgress == 1);
        storePermButton.setEnabled(sequenceProgress == 2);
        selectRestButton.setEnabled(sequenceProgress == 3);
        checkRestButton.setEnabled(sequenceProgress == 4);
        checkGdaaButton.setEnabled(sequenceProgress == 5);

        // set the icons to the correct state, based on progression to lower steps
        setStepIcon(playIcon, sequenceProgress >= 1);
        // A step's icon shows OK once progress has moved past it. With progress 2, the play and
        // account icons are OK and the other four show cancel.
        setStepIcon(accPermIcon, sequenceProgress >= 2);
        setStepIcon(storePermIcon, sequenceProgress >= 3);
        setStepIcon(selectRestIcon, sequenceProgress >= 4);
        setStepIcon(checkRestIcon, sequenceProgress >= 5);
        setStepIcon(checkGdaaIcon, sequenceProgress >= 6);
    }

    @Override
    void initViews() {

        // All views come from the inflated layout of getLayoutId. Every field below is looked up
        // here, so it is non-null only after this method runs.
        final View contentView = getContentView();

        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_mab_inst_proj_waiting);

        resultsView = (TextView) contentView.findViewById(R.id.tv_troubleshoot_results);
        selectedRestEmailView = (TextView) contentView.findViewById(R.id.tv_selected_rest_email);

        checkGdaaButton = (Button) contentView.findViewById(R.id.btn_check_gdaa);
        checkGdaaIcon = (ImageView) contentView.findViewById(R.id.iv_check_gdaa);
        checkGdaaText = (TextView) contentView.findViewById(R.id.tv_check_gdaa);
        // Final step. It rebuilds the API client and lifts callback suppression, so that the
        // result of this connection is handled in onConnected(Bundle) or the failure callbacks.
        checkGdaaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }
                // Feature "25" being off makes the button do nothing.
                if (!AppUtils.isFeatureEnabled("25")) {
                    return;
                }

                // start another connection attempt
                if (accountEmail != null && !accountEmail.equals("")) {
                    // Shown only when a REST account is already known, so the user can pick the
                    // same account in the account chooser.
                    DialogUtils.showLongToast(getActivity(),
                            "Please select " + accountEmail + " from the dialog.");
                }
                // The client is rebuilt before the null check, so the check applies to this fresh
                // client.
                buildApiClient();
                callbacksSuppressed = false;
                if (apiClient != null) {
                    // Connecting is started only when the client is neither connecting nor connected. If
                    // it is already connected, step 6 is marked passed here, because no fresh
                    // onConnected will arrive.
                    if (!apiClient.isConnecting() &&
                            !apiClient.isConnected()) {
                        connectApiClient();
                    } else {
                        // the client may already be connected here
                        if (apiClient.isConnected()) {
                            checkGdaaText.setText("File picker API client connected OK");
                            setSequenceProgress(6);
                            refreshStatusText();
                        }
                    }
                } else {
                    checkGdaaText.setText("File picker API client is null");
                    refreshStatusText();
                }
            }
        });
        playButton = (Button) contentView.findViewById(R.id.btn_check_play);
        playIcon = (ImageView) contentView.findViewById(R.id.iv_check_play);
        playText = (TextView) contentView.findViewById(R.id.tv_check_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The availability status drives both the message text and whether a recovery
                // dialog is shown.
                final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                String errMessage = "";
                // Only SUCCESS moves to step 1. Every other status leaves progress unchanged, so
                // this button stays enabled for a retry.
                if (status == ConnectionResult.SUCCESS) {
                    errMessage = "- present and correct";
                    // progress to the next step if this was successful
                    setSequenceProgress(1);
                } else {
                    if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        errMessage = "- update required";
                    } else if (status == ConnectionResult.SERVICE_INVALID) {
                        errMessage = "- service invalid";
                    } else if (status == ConnectionResult.SERVICE_DISABLED) {
                        errMessage = "- service disabled";
                    } else if (status == ConnectionResult.SERVICE_MISSING) {
                        errMessage = "- service missing";
                    } else {
                        errMessage = "- other issue";
                    }
                }
                // For a user-recoverable status, for example SERVICE_VERSION_UPDATE_REQUIRED, any
                // previous progress dialog is replaced by the Play services error dialog, which
                // uses request code 2404 and cannot be cancelled. The text then reads "Google Play
                // services: - update required".
                if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = GooglePlayServicesUtil.getErrorDialog(status,
                                getActivity(), 2404);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (Exception e) {
                        // A failure to show the dialog is appended to the result text instead of
                        // being thrown.
                        errMessage += " - error showing Google dialog";
                    }
                }
                setResultText(playText, "Google Play services: " + errMessage);
                refreshStatusText();
            }
        });
        accPermButton = (Button) contentView.findViewById(R.id.btn_check_acc_perm);
        accPermIcon = (ImageView) contentView.findViewById(R.id.iv_check_acc_perm);
        accPermText = (TextView) contentView.findViewById(R.id.tv_check_acc_perm);
        accPermButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PermissionHelper helper = new PermissionHelper();
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Uses request code 1. A true result passes the step, and a false result leaves
                // progress at 1 so the button can be pressed again.
                if (helper.checkPermission(getActivity(),
                        Manifest.permission.GET_ACCOUNTS,
                        1)) {
                    setResultText(accPermText, "Account permission OK");
                    // progress to the next step if this was successful
                    setSequenceProgress(2);
                    refreshStatusText();
                } else {
                    setResultText(accPermText, "Account permission denied...");
                    refreshStatusText();
                }
            }
        });
        storePermButton = (Button) contentView.findViewById(R.id.btn_check_store_perm);
        storePermIcon = (ImageView) contentView.findViewById(R.id.iv_check_store_perm);
        storePermText = (TextView) contentView.findViewById(R.id.tv_check_store_perm);
        storePermButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PermissionHelper helper = new PermissionHelper();
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // When skipStoragePermission is set, the permission check is short-circuited and
                // the step passes without calling PermissionHelper.
                if (MMManageAttachments.skipStoragePermission || helper.checkPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        1)) {
                    setResultText(storePermText, "Store permission OK");
                    // progress to the next step if this was successful
                    setSequenceProgress(3);
                    refreshStatusText();
                } else {
                    setResultText(storePermText, "Store permission denied...");
                    refreshStatusText();
                }
            }
        });
        selectRestButton = (Button) contentView.findViewById(R.id.btn_select_rest);
        selectRestIcon = (ImageView) contentView.findViewById(R.id.iv_select_rest);
        selectRestText = (TextView) contentView.findViewById(R.id.tv_select_rest);
        selectRestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // if the tag is set to "SELECT", select a new account
                if (view.getTag() != null && view.getTag().equals("SELECT")) {
                    pickAccount();
                } else {
                    // check whether we have an account already
                    // of a sort - if we do, record that (successful) result and progress to the next step
                    if (accountEmail != null && !accountEmail.equals("")) {
                        setResultText(selectRestText, accountEmail + " account selected");
                        // progress to the next step if this was successful
                        setSequenceProgress(4);
                        refreshStatusText();

                        startRestCheck();
                    } else {
                        setResultText(selectRestText, "No Google account selected");
                        refreshStatusText();
                        // set the button to a "select account" button
                        view.setTag("SELECT");
                        Button button = (Button) view;
                        button.setText("4. Select Google account");
                        pickAccount();
                    }
                }
            }
        });
        checkRestButton = (Button) contentView.findViewById(R.id.btn_check_rest);
        checkRestIcon = (ImageView) contentView.findViewById(R.id.iv_check_rest);
        checkRestText = (TextView) contentView.findViewById(R.id.tv_check_rest);
        checkRestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Feature "26" being off makes the button do nothing.
                if (!AppUtils.isFeatureEnabled("26")) {
                    return;
                }

                // start another connection attempt
                startRestCheck();
            }
        });
    }

    /**
     * Shows the spinner and marks a check in progress before initialising the Drive helper for
     * accountEmail. When initialisation succeeds, sync runs and the outcome arrives later through
     * onConnected() or onError2, both of which hide the spinner and clear checkingRegistration.
     */
    private void startRestCheck() {
        progressBar.setVisibility(View.VISIBLE);
        checkingRegistration = true;
        if (!driveHelper.initFromFragment((Fragment) this, accountEmail)) {
            // couldn't connect to the Drive service
            setResultText(checkRestText,
                    "Drive service initialisation failed");
            refreshStatusText();
        } else {
            driveHelper.sync();
        }
    }

    private void refreshStatusText() {
        // Buttons and icons are brought in line with sequenceProgress first. Then the six step
        // texts are joined in step order, each followed by a line break, and this joined text is
        // what reportRegistrationIssue sends.
        updateButtonStates();

        resultsView.setText(
                playText.getText().toString() + AppUtils.LINE_BREAK +
                        accPermText.getText().toString() + AppUtils.LINE_BREAK +
                        storePermText.getText().toString() + AppUtils.LINE_BREAK +
                        selectRestText.getText().toString() + AppUtils.LINE_BREAK +
                        checkRestText.getText().toString() + AppUtils.LINE_BREAK +
                        checkGdaaText.getText().toString() + AppUtils.LINE_BREAK);
    }

    @Override
    void setProgressVisible(final boolean onOff) {
        // progressBar is assigned only in initViews, so this guard covers API client callbacks
        // that arrive before the views exist.
        if (progressBar != null) {
            progressBar.setVisibility(onOff ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onError2(Intent startAppIntent, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException error, int httpStatusCode, String httpStatusMessage) {
        checkingRegistration = false;
        progressBar.setVisibility(View.GONE);

        if (startAppIntent != null) {

            PackageManager pm = AppContextProvider.getAppContext().getPackageManager();
            // The activity is started with request code 2, and only while the fragment is attached
            // and the activity is not finishing.
            if (startAppIntent.resolveActivity(pm) != null) {
                setResultText(checkRestText,
                        "REST intent resolved OK (" + httpStatusCode + "): " + httpStatusMessage);
                // The resolution activity is launched only when the fragment is not detached and the activity is
                // still alive. Its result comes back with request code 2.
                if (!isDetached() &&
                        getActivity() != null && !getActivity().isFinishing()) {
                    startActivityForResult(startAppIntent, 2);
                }
            } else {
                // The message is empty when there is no error or the error has no cause, so the
                // text still shows the intent's action and data.
                String errorMessage = error == null || error.getCause() == null ?
                        "" : error.getCause().getMessage();
                setResultText(checkRestText,
                        "REST intent failed: " + (error == null ? "" : errorMessage) +
                                " " + startAppIntent.getAction()
                                + " " +
                                startAppIntent.getDataString());
                refreshStatusText();
            }
        } else if (error != null && error.getCause() != null) {
            setResultText(checkRestText,
                    "REST connection failed: " + error.getCause().getMessage());
            refreshStatusText();
        } else {
            setResultText(checkRestText,
                    "REST connection htpp error (" + httpStatusCode + ") " + httpStatusMessage);
            refreshStatusText();
        }
    }

    /**
     * Called when the REST connection succeeds
     */
    @Override
    public void onConnected() {
        // Runs when the REST sync succeeds.
        checkingRegistration = false;
        progressBar.setVisibility(View.GONE);

        // log that this was successful
        checkRestText.setText("REST Connection OK");
        // if we've only done a progress of less than 5 (incomplete check), progress to complete check
        if (sequenceProgress < 5) {
            setSequenceProgress(5);
            refreshStatusText();
        }
    }

    @Override
    public void updateView() {
        // Once an account is known, the selection button is disabled even if progress would
        // otherwise enable it, until refreshStatusText runs updateButtonStates again.
        if (accountEmail != null && !accountEmail.equals("")) {
            selectedRestEmailView.setText(accountEmail);
            selectRestButton.setEnabled(false);
            refreshStatusText();
        } else {
            selectedRestEmailView.setText("");
        }
    }

    private void setResultText(TextView textView, String message) {
        textView.setText(message);
    }

    /**
     * Chooses the pass or cancel drawable for a step icon from the successful flag.
     */
    private void setStepIcon(ImageView icon, boolean successful) {
        if (successful) {
            icon.setImageResource(R.drawable.mm_ok);
        } else {
            icon.setImageResource(R.drawable.mm_cancel);
        }
    }

    /**
     * Keeps the main screen's troubleDialogOpen flag in step with this dialog. It does nothing
     * when the host activity is absent or is not that screen.
     */
    private void setTroubleDialogOpen(boolean set) {
        if (getActivity() == null) {
            return;
        }
        if (!(getActivity() instanceof MabActivityMainScreen)) {
            return;
        }
        // set a flag in the activity saying whether or not the troubleshoot dialog is open
        ((MabActivityMainScreen)getActivity()).troubleDialogOpen = set;
    }

    @Override
    boolean validateInput(ListDatabase listDatabase) {
        return true;
    }

    @Override
    boolean shouldDisableOk() {
        return false;
    }

    @Override
    boolean saveInput(ListDatabase listDatabase) {
        // The flag is cleared and the report is started before the base class saves.
        setTroubleDialogOpen(false);
        reportRegistrationIssue();
        super.saveInput(listDatabase);
        return true;
    }

    /**
     * Sends a report of the troubleshooting results.
     */
    private void reportRegistrationIssue() {

        // A report is sent whenever any step is unpassed, and in dev mode even when every step has
        // passed.
        if (sequenceProgress < 6 ||
                AppUtils.isDevMode(getActivity())) {

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {

                    // The report identifier is the REST account alone when emailsMatch accepts
                    // both accounts. Otherwise it is "REST#GDAA", with "No REST" or "No GDAA"
                    // standing in for an empty account. For example, an empty REST account with a
                    // file-picker account x gives "No REST#x". The body is the joined results
                    // text.
                    return CatalistApi.sendErrorReport(
                            emailsMatch(accountEmail, gdaaEmail) ?
                                    accountEmail :
                                    (accountEmail != null && !accountEmail.equals("") ?
                                            accountEmail : "No REST") + "#" +
                                            (gdaaEmail != null && !gdaaEmail.equals("") ?
                                                    gdaaEmail : "No GDAA"),
                                            resultsView.getText().toString());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The send result is not used.
                    super.onPostExecute(result);
                }
            }
                    .execute();
        }
    }

    @Override
    public boolean shouldRefreshOnSave() {
        // Clears the open flag, then always returns true whatever the base class returns.
        setTroubleDialogOpen(false);
        super.shouldRefreshOnSave();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused dialog is reported to the activity as closed.
        setTroubleDialogOpen(false);
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_drive_reg_troubleshoot;
    }

    @Override
    boolean notifyActivityStarting() {
        // Always reports false.
        return false;
    }

    //region Google API client callbacks

    @Override
    public void onConnected(Bundle connectionHint) {
        // The spinner is hidden and the account name is recorded before the suppression check.
        // This way, the connection started in onCreate still fills gdaaEmail for the report and
        // for onRegistrationRetry. If reading the name throws, gdaaEmail keeps its previous value.
        AppUtils.hideWaitMessage();
        setProgressVisible(false);
        try {
            gdaaEmail = Plus.AccountApi.getAccountName(apiClient);
        } catch (Exception ignored) {
        }

        if (callbacksSuppressed) {
            return;
        }

        // Progress changes only when both accounts are known. A mismatch sends progress back to 3,
        // which re-enables account selection. A match passes step 6 and stores the REST account.
        // If either account is missing, only the text changes.
        if (gdaaEmail != null && !gdaaEmail.equals("") &&
                accountEmail != null && !accountEmail.equals("")) {

            if (!emailsMatch(gdaaEmail, accountEmail)) {

                setResultText(
                        checkGdaaText,
                        getString(R.string.mab_troubleshoot_diff_msg_gen));
                // progress back to the "did you select correct account" stage
                setSequenceProgress(3);
            } else {
                // success at connecting the Google API client
                setResultText(
                        checkGdaaText,
                        "Matching accounts selected OK (" + gdaaEmail + ")");
                // progress to the next step if this was successful
                setSequenceProgress(6);
                // save the account name
                DriveUtils.AccountStore.saveAccountName(accountEmail);
            }
        } else {
            // something odd
            if (gdaaEmail != null && !gdaaEmail.equals("")) {
                setResultText(
                        checkGdaaText,
                        "File picker account selected OK (" + gdaaEmail + ")");
            } else {
                setResultText(
                        checkGdaaText,
                        "No file picker account selected");
            }
        }

        refreshStatusText();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        // Ignored until the final step's button lifts suppression.
        if (callbacksSuppressed) {
            return;
        }

        setResultText(checkGdaaText, "File picker connection suspended");
        refreshStatusText();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (callbacksSuppressed) {
            return;
        }

        // The spinner stays visible while a resolution runs and is hidden only when there is none.
        setProgressVisible(true);

        // The failure has no resolution: show the error dialog.
        if (!connectionResult.hasResolution()) {
            // The error dialog uses request code 0 and may be null, in which case only the step
            // text reports the failure.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(),
                    getActivity(), 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
            setProgressVisible(false);
            setResultText(checkGdaaText,
                    "Connection result (" + connectionResult.getErrorCode() + ") has no resolution.");
            refreshStatusText();
            return;
        }
        // Otherwise, the failure has a resolution. Resolve it.
        try {
            // Request code 3 identifies this resolution's result to the host activity.
            connectionResult.startResolutionForResult(getActivity(),
                    3);
        } catch (IntentSender.SendIntentException e) {
            // we need to let the user know that the resolution for the connection result
            // failed
            setResultText(checkGdaaText,
                    "Error starting file picker account selection.");
            refreshStatusText();
        }
    }
    //endregion

    private void highlightCurrentButton() {
        // Step index mapping matches updateButtonStates. Progress 6, or any other value,
        // highlights nothing.
        switch (sequenceProgress) {
            case 0:
                AppUtils.highlightButton(playButton);
                break;
            case 1:
                AppUtils.highlightButton(accPermButton);
                break;
            case 2:
                AppUtils.highlightButton(storePermButton);
                break;
            case 3:
                AppUtils.highlightButton(selectRestButton);
                break;
            case 4:
                AppUtils.highlightButton(checkRestButton);
                break;
            case 5:
                AppUtils.highlightButton(checkGdaaButton);
                break;
            default: // nothing to highlight at the last step
                break;
        }
    }

    @Override
    void onRegistrationRetry() {

        // The message is built from five string resources, naming the file-picker account twice
        // and the REST account twice, so the user can see which two accounts differ.
        String msg = getString(R.string.mab_troubleshoot_diff_msg_1) + " " +
                gdaaEmail + "." +
                AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + getString(R.string.mab_troubleshoot_diff_msg_2) + " " +
                gdaaEmail + " " + getString(R.string.mab_troubleshoot_diff_msg_3) + " " +
                accountEmail + ", " + getString(R.string.mab_troubleshoot_diff_msg_4) +
                " " +
                accountEmail + " " + getString(R.string.mab_troubleshoot_diff_msg_5);

        // Shown with the tag "MSG". The account-selection text is then set to the mismatch
        // message, and updateView refreshes the email display.
        new ConfirmDialogBase(
                getString(R.string.mab_troubleshoot_install_caption),
                msg, null, 0, 0L, true)
                .show(getFragmentManager(), "MSG");
        setResultText(selectRestText,
                getString(R.string.mab_troubleshoot_diff_msg_gen));
        updateView();
    }

    /** The host activity was granted the storage permission that the storage step asked for. */
    void onStoragePermissionGranted() {
        // Repeats the success branch of the storage button, moving progress to step 3.
        setResultText(storePermText, "Store permission OK");
        setSequenceProgress(3);
        refreshStatusText();
    }

    @Override
    void onGdaaAccountReady() {
        // The two toasts are shown one after the other. The selection text is updated, but
        // progress is left as it is.
        DialogUtils.showLongToast(getActivity(),
                "Please wait while we test the connection to Google...");

        DialogUtils.showLongToast(getActivity(),
                "Testing connection...");
        // update the UI to reflect which Google account we have selected
        setResultText(selectRestText, accountEmail + " account selected");
        refreshStatusText();
    }

}
