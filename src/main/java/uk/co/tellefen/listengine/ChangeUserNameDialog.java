/*
 * Renames one user. readArguments takes the current name and id from the "USNM" and "USID"
 * arguments, and bindFields shows that name. validateInput rejects a name already used under
 * masterAccountId or an empty one. saveInput writes the new name and tells the optional Listener.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import com.catalistapp.mab.R;

public class ChangeUserNameDialog extends BaseDialogFragment {

    EditText newNameEdit, currentNameEdit;
    /**
     * Bundle.getLong returns 0 for an absent key, so without "USID" this becomes 0, not -1.
     */
    private long userId = -1;
    private String currentName = "";

    public interface Listener {

        void onNameChanged(String newName, long userId);
    }

    Listener listener = null;

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_change_user_name;
    }

    @Override
    String getMessage2() {
        return "";
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {

        // Needs currentNameEdit, which initViews finds.
        currentNameEdit.setText(currentName);
    }

    @Override
    void initViews() {
        newNameEdit = (EditText) getContentView().findViewById(R.id.et_mab_new_user_name);
        currentNameEdit = (EditText) getContentView().findViewById(R.id.et_mab_current_user_name);
    }

    @Override
    boolean validateInput(ListDatabase database) {

        boolean result = false;
        String newName = newNameEdit.getText().toString();
        // The in-use lookup runs before the empty check, so an empty name reported as existing
        // gets the in-use message. Each failure shows a dialog held in the base class's dialog
        // field and returns false.
        boolean userExists = database.userExists(masterAccountId, newName);

        if (userExists) {
            dialog = DialogUtils.showConfirmDialog(
                    getResources().getString(R.string.mab_change_user_name_dialog_nameinuse_errmsg),
                    getActivity(),
                    true,
                    null,
                    false);
        } else if (newName.equals("")) {
            dialog = DialogUtils.showConfirmDialog(
                    getResources().getString(R.string.mab_change_user_name_dialog_noname_errmsg),
                    getActivity(),
                    true,
                    null,
                    false);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    boolean saveInput(ListDatabase db) {

        String newName = newNameEdit.getText().toString();
        db.setUserName(userId, newName);
        // The listener is optional; the name is saved either way and true is returned.
        if (listener != null) {
            listener.onNameChanged(newName, userId);
        }
        return true;
    }

    @Override
    String getDialogTitle() {

        return getResources().getString(R.string.mab_users_new_name_heading);
    }

    @Override
    public void readArguments() {
        super.readArguments();

        currentName = getArguments().getString("USNM");
        userId = getArguments().getLong("USID");
    }

    public void setListener(Listener l) {
        listener = l;
    }
}
