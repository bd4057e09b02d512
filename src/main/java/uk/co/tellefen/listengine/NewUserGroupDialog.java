/*
 * Collects a name and an invite-only flag for a new user group and turns away an empty name or one
 * already used under the master account. It then adds the group and hands its name and new id to
 * the host activity when that activity implements OnGroupNameSavedListener.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.catalistapp.mab.R;

public class NewUserGroupDialog extends BaseDialogFragment {
    EditText nameEdit;
    CheckBox inviteOnlyBox;
    @Override
    void initViews() {
        nameEdit = (EditText) getContentView().findViewById(R.id.et_mab_new_ug_name);
        inviteOnlyBox = (CheckBox) getContentView().findViewById(R.id.cb_invite_only);
    }

    @Override
    void bindFields(ListDatabase db, Bundle instanceState) {

    }

    @Override
    boolean validateInput(ListDatabase db) {
        boolean valid = false;

        String name = nameEdit.getText().toString();
        // The in-use check runs before the empty check, so an empty name is looked up first.
        // Either failure shows a confirm dialog, kept in the dialog field, and returns false.
        if (db.userGroupNameExists(name, masterAccountId)) {
            dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_new_ugroup_name_dialog_nameinuse_errmsg), getActivity(), true, null, false);
        } else if (name.equals("")) {
            dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_dialog_noname_errmsg), getActivity(), true, null, false);
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    boolean saveInput(ListDatabase db) {
        String name = nameEdit.getText().toString();
        boolean invOnly = inviteOnlyBox.isChecked();
        // The id returned here is the one passed on to the listener.
        long userGroupId = db.addUserGroup(name, masterAccountId, false, 0, false, invOnly);

        // Cast to listener
        if (getActivity() instanceof OnGroupNameSavedListener) {
            ((OnGroupNameSavedListener) getActivity()).onNameSaved(name, userGroupId);
        }

        return true;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_user_group_name;
    }

    @Override
    String getMessage2() {
        return "";
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_add_user_group_caption);
    }


    /**
     * Callback interface for supplying the user group name and id after it has been saved.
     */
    public interface OnGroupNameSavedListener {
        /**
         * Implemented by the host activity to receive the saved name and the id returned by
         * addUserGroup.
         */
        public void onNameSaved(String inputText, long id);
    }

}
