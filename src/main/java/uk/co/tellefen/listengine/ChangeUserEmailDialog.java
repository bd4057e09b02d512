/*
 * Replaces the email address stored for an existing user record. readArguments takes the user's
 * name, id and current email from the USNM, USID and USEM keys, and bindFields shows the name and
 * current address. validateInput refuses an address already used in this account or an empty one.
 * saveInput then writes the new address against the user id.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class ChangeUserEmailDialog extends BaseDialogFragment {

    private String userName = "";
    private long userId = -1;
    private String currentEmail;
    EditText newEmailField;
    EditText userNameField;
    TextView currentEmailView;

    @Override
    boolean validateInput(ListDatabase listDb) {

        boolean validated = false;

        String newEmail = newEmailField.getText().toString().trim();

        // The in-use lookup runs before the empty check, so an empty entry reaches the no-email
        // message only when the lookup returns null. Either failure shows a confirmation dialog
        // and leaves validated false.
        if (listDb.findUserByEmail(newEmail, masterAccountId, false) != null) {
            dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_change_user_email_dialog_emailinuse_errmsg), getActivity(), true, null, false);
        } else {
            if (newEmail.equals("")) {
                dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_change_user_email_dialog_noemail_errmsg), getActivity(), true, null, false);
            } else {
                validated = true;
            }
        }

        return validated;
    }

    @Override
    boolean saveInput(ListDatabase listDb) {

        listDb.setUserEmail(userId, newEmailField.getText().toString().trim().toLowerCase());

        return true;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_change_user_email;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_users_new_email_heading);
    }

    @Override
    String getMessage2() {
        return "";
    }

    @Override
    void initViews() {

        currentEmailView = getContentView().findViewById(R.id.tv_mab_current_user_email);
        newEmailField = getContentView().findViewById(R.id.et_mab_new_user_email);
        userNameField = getContentView().findViewById(R.id.et_mab_current_user_name);
    }

    @Override
    public void readArguments() {

        super.readArguments();

        userName = getArguments().getString("USNM");
        userId = getArguments().getLong("USID");
        currentEmail = getArguments().getString("USEM");
    }

    @Override
    void bindFields(ListDatabase listDb, Bundle inState) {

        userNameField.setText(userName);
        currentEmailView.setText(currentEmail);
    }
}
