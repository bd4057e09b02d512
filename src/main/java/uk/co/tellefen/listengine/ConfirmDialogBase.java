package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Base for plain confirm dialogs: no custom layout (id 0), no fields to bind and input always
 * valid. Used as it is for the app's message, confirm and error dialogs: it shows a title and a
 * message, and reports OK and Cancel to its listener with its request code and id.
 */
public class ConfirmDialogBase extends BaseDialogFragment {

    /** Told which button closed the dialog: the tag, the request code and the id it was given. */
    public interface ConfirmListener {
        void onPositive(String tag, int requestCode, long id);
        void onNegative(String tag, int requestCode, long id);
    }

    private String title = "";
    private String message = "";
    private ConfirmListener listener;
    private int requestCode;
    private long id;
    /** A touch outside the dialog (or back) closes it. */
    boolean autoClose;
    /** The dialog only informs: OK closes it without telling the listener. */
    boolean infoOnly;

    public ConfirmDialogBase() {
    }

    public ConfirmDialogBase(String message) {
        this.message = message;
    }

    public ConfirmDialogBase(String title, String message, ConfirmListener listener, int requestCode, long id, boolean autoClose) {
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.requestCode = requestCode;
        this.id = id;
        this.autoClose = autoClose;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setShowNegativeButton(boolean show) {
        this.showNegative = show;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("confirm_title", "");
            message = savedInstanceState.getString("confirm_message", "");
            requestCode = savedInstanceState.getInt("confirm_request_code");
            id = savedInstanceState.getLong("confirm_id");
            autoClose = savedInstanceState.getBoolean("confirm_auto_close");
            infoOnly = savedInstanceState.getBoolean("confirm_info_only");
            if (savedInstanceState.getBoolean("confirm_activity_listener") && getActivity() instanceof ConfirmListener) {
                listener = (ConfirmListener) getActivity();
            }
        }
        if (autoClose) {
            setCancelable(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("confirm_title", title);
        outState.putString("confirm_message", message);
        outState.putInt("confirm_request_code", requestCode);
        outState.putLong("confirm_id", id);
        outState.putBoolean("confirm_auto_close", autoClose);
        outState.putBoolean("confirm_info_only", infoOnly);
        outState.putBoolean("confirm_activity_listener", listener != null && listener == getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(autoClose);
        }
        return dialog;
    }

    /** The id handed to the listener. */
    long notifyActivityStarting() {
        return id;
    }

    /** The text handed to the listener: the fragment tag. */
    String onRefresh2() {
        return getTag();
    }

    /** Looks up the views of a custom layout (getLayoutId() other than 0). */
    void bindViews() {
    }

    @Override
    void onAfterShow() {
        if (showNegative && negativeButton != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.onNegative(onRefresh2(), requestCode, notifyActivityStarting());
                    }
                }
            });
        }
    }

    @Override
    boolean validateInput(ListDatabase database) {
        return true;
    }

    @Override
    int getLayoutId() {
        return 0;
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {
    }

    @Override
    void initViews() {
        bindViews();
    }

    @Override
    String getDialogTitle() {
        return title;
    }

    @Override
    String getMessage2() {
        return message;
    }

    @Override
    boolean saveInput(ListDatabase database) {
        if (!infoOnly && listener != null) {
            listener.onPositive(onRefresh2(), requestCode, notifyActivityStarting());
        }
        return true;
    }

}
