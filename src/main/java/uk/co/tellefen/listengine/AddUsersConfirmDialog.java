/*
 * Confirm dialog naming a group and a user; OK only calls onComplete on the WindowListener and
 * uses no database. The group comes from the "UGID" and "UGNM" arguments, and the user name from
 * setUserName, which must run before the message is built.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class AddUsersConfirmDialog extends ConfirmDialogBase {
    private String groupName = "";
    private long groupId = -1;
    private String userName = "";

    @Override
    public void readArguments() {
        super.readArguments();

        groupId = getArguments().getLong("UGID");
        groupName = getArguments().getString("UGNM");
    }

    @Override
    boolean saveInput(ListDatabase database) {
        if (listener != null) {
            listener.onComplete();
        }
        return true;
    }

    public void setUserName(String name) {
        userName = name;
    }

    private WindowListener listener;

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_add_users_confirm_caption);
    }

    @Override
    String getMessage2() {
        // With no "UGNM" argument, the group part reads "null".
        return getResources().getString(R.string.mab_add_users_confirm_message) + " " + groupName + ":" + userName;
    }

    public void setListener(WindowListener listener) {
        this.listener = listener;
    }

}
