/*
 * Reuses the new-group dialog's views and validation to rename an existing user group. The id,
 * current name and invite-only flag come from the arguments, and the form is prefilled with them.
 * Saving updates the name by id and notifies the host if it implements OnGroupRenamedListener.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import com.catalistapp.mab.R;

public class RenameUserGroupDialog extends NewUserGroupDialog {
    private String groupName = "";
    private long groupId = -1;
    boolean inviteOnly = false;

    @Override
    void bindFields(ListDatabase db, Bundle instanceState) {
        nameEdit.setText(groupName);
        inviteOnlyBox.setChecked(inviteOnly);
        // The box is shown for reference only; renaming never changes the invite-only setting.
        inviteOnlyBox.setEnabled(false);
    }

    @Override
    boolean saveInput(ListDatabase db) {

        db.setUserGroupName(nameEdit.getText().toString(), groupId);

        // Cast to listener
        if (getActivity() instanceof OnGroupRenamedListener) {
            ((OnGroupRenamedListener) getActivity()).onGroupRenamed(nameEdit.getText().toString(), groupId);
        }
        return true;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_user_group_ren_title);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Without UGID the id reads as 0 rather than the -1 default.
        groupId = getArguments().getLong("UGID");
        groupName = getArguments().getString("UGNM");
        inviteOnly = getArguments().getBoolean(MabActivityUserManagement.EXTRA_GROUP_INV_ONLY);
    }

    /**
     * Callback interface for supplying the user group name and id after it has been renamed.
     */
    public interface OnGroupRenamedListener {
        public void onGroupRenamed(String inputText, long id);
    }

}
