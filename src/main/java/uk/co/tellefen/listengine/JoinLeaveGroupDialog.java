/*
 * Asks the user to join or leave a user group, chosen by the "ISMEMB" argument: a member is
 * offered leave, anyone else join, and a missing flag reads as false. On OK only the user and
 * group ids go to the IdChangeListener, which must act on them. The dialog neither changes the
 * database nor tells the listener which choice was offered.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class JoinLeaveGroupDialog extends ConfirmDialogBase {
    private String groupName;
    private long groupId;
    private String userName;
    private long userId;
    private boolean isMember;

    @Override
    public void readArguments() {
        super.readArguments();

        userName = getArguments().getString("USNM");
        userId = getArguments().getLong("USID");
        groupId = getArguments().getLong("UGID");
        isMember = getArguments().getBoolean("ISMEMB");
        groupName = getArguments().getString("UGNM");
    }

    @Override
    boolean saveInput(ListDatabase database) {
        if (listener != null) {
            listener.onIdChanged(userId, groupId);
        }
        return true;
    }

    @Override
    String getDialogTitle() {
        String ret = null;
        ret = isMember ? AppContextProvider.getAppContext().getResources()
                .getString(R.string.mab_general_leave_group) : AppContextProvider.getAppContext().getResources()
                .getString(R.string.mab_general_join_group);
        return ret;

    }

    @Override
    String getMessage2() {
        String ret = isMember ? AppContextProvider.getAppContext().getResources()
                .getString(R.string.mab_general_leave_group) : AppContextProvider.getAppContext().getResources()
                .getString(R.string.mab_general_join_group);
        // Example: a member of group Sales sees the leave text followed by " Sales?".
        ret += " " + groupName + "?";
        return ret;
    }

    private IdChangeListener listener;

    public void setListener(IdChangeListener listener) {
        this.listener = listener;
    }

}
