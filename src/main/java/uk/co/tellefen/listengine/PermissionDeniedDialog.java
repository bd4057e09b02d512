package uk.co.tellefen.listengine;

import android.app.Activity;
import android.os.Bundle;

import com.catalistapp.mab.R;

/**
 * Display a descriptive error message to warn the user that a permission was denied.
 */
public class PermissionDeniedDialog extends BaseDialogFragment {

    /**
     * The permission that has been denied.
     */
    private String permission;

    /**
     * May be null; both callbacks are skipped then.
     */
    private ConfirmDialogBase.ConfirmListener listener;

    private static final String STATE_PERMISSION = "permission";

    /**
     * Used by the system when recreating the fragment.
     */
    public PermissionDeniedDialog() {
        super();
    }

    /**
     * The listener lives only in a field, so it is not restored if the fragment is
     * recreated by the system.
     */
    public PermissionDeniedDialog(String permission, ConfirmDialogBase.ConfirmListener confirmListener) {
        super();
        this.permission = permission;
        this.listener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && permission == null) {
            permission = savedInstanceState.getString(STATE_PERMISSION);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PERMISSION, permission);
    }

    @Override
    String getDialogTitle() {
        return getActivity().getString(R.string.mab_permission_disabled_title);
    }

    @Override
    String getMessage2() {
        return new PermissionHelper().getDisabledMessage(getActivity(), permission);
    }

    @Override
    CharSequence getNegativeText() {
        return super.getNegativeText();
    }

    @Override
    CharSequence getPositiveText() {
        return getActivity().getString(R.string.mab_general_goto_settings);
    }

    @Override
    public boolean shouldRefreshOnSave() {
        // Reports a negative result with code 18 from this hook, before the base refresh decision.
        if (listener != null) {
            listener.onNegative("", 18, 0);
        }
        return super.shouldRefreshOnSave();
    }

    @Override
    boolean saveInput(ListDatabase db) {
        AppUtils.openAppSettings((Activity) getActivity());
        if (listener != null) {
            listener.onPositive("", 18, 0);
        }

        return true;
    }

    @Override
    int getLayoutId() {
        // Zero means no custom layout; the dialog shows only its title and message.
        return 0;
    }

    @Override
    void initViews() {
    }

    @Override
    void bindFields(ListDatabase db, Bundle instanceState) {
    }

    @Override
    boolean validateInput(ListDatabase db) {
        return true;
    }
}
