package uk.co.tellefen.listengine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * Dialog which looks for a user record matching one of the accounts on the device.
 */
public class UserRecordDialog extends DriveRegistrationDialog {
    /** Displays a summary of the matching user (can be none found, one found etc) */
    private TextView userNameView;

    /** List of Google accounts in use on the device */
    private Account[] googleAccounts;

    /** List of email accounts in use on the device (may be same email) */
    private Account[] emailAccounts;

    /** Whether a user has been found that matches one or more of the user's accounts */
    private boolean userFound = false;

    /** The matched account */
    private MabUser matchedUser;

    /**
     * pendingNote is never read in this class.
     */
    private String pendingNote = "";

    /**
     * Listener notified when the dialog is saved.
     */
    private OnUserCompleteListener listener;

    /**
     * Notifies the listener.
     *
     * @return true
     */
    @Override
    public boolean shouldRefreshOnSave() {
        // The base result is ignored: a refresh is always requested after the listener is
        // notified.
        super.shouldRefreshOnSave();
        if (listener != null) {
            listener.onComplete();
        }
        return true;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_reg_incomplete_dialog_title);
    }

    public void setCallback(OnUserCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateView() {
        super.updateView();
        // The notice is appended only when both emails are known and a user was matched; otherwise
        // matchedUser may be null.
        if (accountEmail != null && gdaaEmail != null && userFound) {
            if (!emailsMatch(matchedUser.getName(), accountEmail)) {
                restEmailView.setText(restEmailView.getText().toString() + AppUtils.LINE_BREAK + "Your user record will be updated with the new email address...");
            }
        }
    }

    @Override
    void bindFields(ListDatabase db, Bundle instanceState) {
        // The accounts must be loaded before the search, and the search must run before
        // super.bindFields, which may call updateView that reads userFound.
        loadAccounts();
        findMatchingUser(db);

        super.bindFields(db, instanceState);
    }

    /**
     * Reads the Google and email accounts on the device.
     */
    private void loadAccounts() {

        googleAccounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        emailAccounts = AccountManager.get(getActivity()).getAccountsByType("com.android.email");
    }

    /**
     * Checks the device's accounts for a matching user record and shows the result.
     */
    private void findMatchingUser(ListDatabase db) {
        // Google accounts are tried before email accounts; the first user found with a non-zero
        // role wins, and later matches are ignored.
        for(Account gAccount : googleAccounts) {
            MabUser user = db.findUserByEmail(gAccount.name, masterAccountId, true);
            if ((user != null) && (user.getEffectiveRole() != 0)

                && (!userFound)) {
                matchedUser = user;
                userFound = true;
            }
        }
        for(Account emailAccount : emailAccounts) {
            MabUser user = db.findUserByEmail(emailAccount.name, masterAccountId, true);

            if ((user != null) && (user.getEffectiveRole() != 0)

                && (!userFound)) {
                matchedUser = user;
                userFound = true;
            }

        }

        if (!userFound) {
            userNameView.setText("<No matching user record found>");
        } else {
            userNameView.setText("The following user account has been created for you:" + AppUtils.LINE_BREAK +
                    matchedUser.getDisplayName() + AppUtils.LINE_BREAK + matchedUser.getName());
        }

    }

    @Override
    void bindViews() {
        super.bindViews();
        userNameView = (TextView) getContentView().findViewById(R.id.tv_mab_inst_proj_user_name);
    }

    /**
     * Validates the input and updates the matched user's email address if it differs.
     *
     * @param db - SQLite database abstraction object
     * @return true if the input is valid and a matching user was found
     */
    @Override
    boolean validateInput(ListDatabase db) {
        boolean valid = super.validateInput(db);

        if (valid) {
            if (userFound) {
                // Make sure the email address matches
                if (!emailsMatch(matchedUser.getName(), accountEmail)) {
                    // The stored email is changed during validation, so it is already updated even
                    // if the save step fails later.
                    db.setUserEmail(matchedUser.getRemoteId(), accountEmail);
                }

                valid = true;
            } else {
                valid = false;
                DialogUtils.showShortToast(getActivity(), "Process incomplete...");
            }
        }
        return valid;
    }

    /**
     * A listener notified when the dialog is saved.
     */
    public static interface OnUserCompleteListener {
        /**
         * Called when the dialog is saved.
         */
        public void onComplete();
    }
}
