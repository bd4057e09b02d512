/*
 * Lists an app's screens for deletion. Tapping a screen opens a confirm dialog, except for the
 * MabActivity's current session screen, which gets an error message instead. The confirm reports
 * back to this fragment with request code 6 and the screen id. onPositive then deletes that screen
 * and either relaunches the current screen and finishes the activity, or tells the listener and
 * closes.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ScreenDeleteDialog extends ScreenListFragment implements ConfirmDialogBase.ConfirmListener {

    /**
     * Android re-creates fragments through a public no-argument constructor.
     */
    public ScreenDeleteDialog() {

    }

    public ScreenDeleteDialog(long appId, String sort) {
        super(appId, sort);
    }

    @Override
    void openScreen(int position) {
        // The screen currently shown as the start screen cannot be deleted
        if (getActivity() instanceof MabActivity
                && screens.get(position).getScreenId() == ((MabActivity)getActivity()).getSessionId()) {
            // The error dialog has no listener, so its OK only closes it.
            ConfirmDialogBase errorDialog = new ConfirmDialogBase();
            errorDialog.setMessage(getResources().getString(R.string.mab_del_screen_start_scr_msg));
            getFragmentManager().beginTransaction().add(errorDialog, "ERRDLG").commit();
        }
        else {
            ConfirmDialogBase dialog = new ConfirmDialogBase(getResources().getString(R.string.mab_general_delete_screen),
                    screens.get(position).getTitle() + " - "
                            + getResources().getString(R.string.mab_delete_screen_warning_dialog_message), this, 6,
                    screens.get(position).getScreenId(), false);
            // Shown with an empty tag, so the tag handed to onPositive is "".
            dialog.show(getFragmentManager(), "");
        }
    }

    @Override
    String getDialogTitle() {
        return getResources().getString(R.string.mab_del_screen_dialog_title);

    }

    @Override
    public int getRowLayout() {
        return R.layout.mab_screen_row_dslv;
    }

    @Override
    public void onNegative(String editedValue, int reqCode, long value) {

    }

    @Override
    public void onPositive(String editedValue, int reqCode, long value) {
        ListDatabase database = new ListDatabase(getActivity());
        AppUtils.openDatabase(database, null, null);
        // The session screen's layout is read before the delete and the database close, for the
        // relaunch below; outside MabActivity it is not used.
        String layout = null;
        if (getActivity() instanceof MabActivity) {
            layout = database.getScreenLayout(((MabActivity)getActivity()).getSessionId());
        }
        else {
            layout = "";
        }
        // value is the id given to the confirm dialog, which is the chosen screen's id.
        database.deleteScreen(value);
        database.closeDatabase();
        if (getActivity() instanceof MabActivity) {
            AppContextProvider.getInstance().clearConsumedSkus();
            AppContextProvider.getInstance().clearPendingSkus();
            AppUtils.launchScreen(getActivity(),
                    getActivity().getIntent().getStringExtra("EX_ICRESPTH"), title,
                    appId, ((MabActivity)getActivity()).getSessionId(), ((MabActivity)getActivity()).getSessionId(), layout,
                    67108864, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L,
                    null, false, getActivity().getIntent()
                            .getStringExtra("EX_ICSTR"), false, false, false, false,
                    -1L,
                    false, false, false, false);

            // Closes this list, then finishes the current activity once the relaunch has been
            // started.
            dismiss();
            getActivity().finish();
        }
        else {
            if (listener != null) {
                listener.onRenamed();
            }
            dismiss();
        }
    }

}
