package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class DeleteUserGroupDialog extends ConfirmDialogBase {

    private String groupName = "";
    private long groupId = -1;

    @Override
    public void readArguments() {
        super.readArguments();

        groupId = n().getLong("UGID");
        groupName = n().getString("UGNM");
    }

    /**
     * Marks the group inactive rather than removing its row, then notifies the host if it
     * implements GroupDeleteCallback.
     */
    @Override
    boolean saveInput(ListDatabase database) {

        database.updateUserGroupState(groupId, false);
        if (s() instanceof GroupDeleteCallback) {
            ((GroupDeleteCallback)s()).onGroupDeleted();
        }
        return true;
    }

    public static interface GroupDeleteCallback {
        public void onGroupDeleted();
    }

    @Override
    String getDialogTitle() {
        return t().getString(R.string.mab_user_group_del_title);
    }

    @Override
    String getMessage2() {
        return t().getString(R.string.mab_general_user_group) + " " + groupName + " "
                + t().getString(R.string.mab_user_group_del_msg_2);
    }

}
