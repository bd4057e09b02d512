/*
 * Confirms removal of a user group named by the "UGNM" argument. On OK it calls
 * updateUserGroupState with the group id and false, then tells the hosting activity through
 * GroupDeleteCallback if the activity implements it.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class DeleteUserGroupDialog extends ConfirmDialogBase {

    private String groupName = "";
    private long groupId = -1;

    @Override
    public void readArguments() {
        super.readArguments();

        groupId = getArguments().getLong("UGID");
        groupName = getArguments().getString("UGNM");
    }

    @Override
    boolean saveInput(ListDatabase database) {

        // After readArguments the id is the "UGID" value; Bundle.getLong gives 0, not the initial
        // -1, when that key is missing.
        database.updateUserGroupState(groupId, false);
        if (getActivity() instanceof GroupDeleteCallback) {
            ((GroupDeleteCallback)getActivity()).onGroupDeleted();
        }
        return true;
    }

    public static interface GroupDeleteCallback {
        public void onGroupDeleted();
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_user_group_del_title);
    }

    @Override
    String getMessage2() {
        return getResources().getString(R.string.mab_general_user_group) + " " + groupName + " "
                + getResources().getString(R.string.mab_user_group_del_msg_2);
    }

}
