/*
 * Confirm dialog for deleting a user named by the "USNM" argument. On OK it uses no database
 * itself and only calls onRefresh2 on the RefreshListener given to setListener; with none set,
 * nothing is reported.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class DeleteUserConfirmDialog extends ConfirmDialogBase {
    private long userId = -1;
    private String userName;

    @Override
    public void readArguments() {
        super.readArguments();

        userName = getArguments().getString("USNM");
        userId = getArguments().getLong("USID");
    }

    @Override
    boolean saveInput(ListDatabase database) {
        if (listener != null) {
            listener.onRefresh2();
        }
        return true;
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_user_menu_delete);
    }

    @Override
    String getMessage2() {

        // With no "USNM" argument, the name part reads "null".
        return userName + " " + getResources().getString(R.string.mab_del_user_confirm_message);
    }

    private RefreshListener listener;

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

}
