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

    /**
     * The permission and listener live only in fields, so they are not restored if the fragment is
     * recreated by the system.
     */
    public PermissionDeniedDialog(String permission, ConfirmDialogBase.ConfirmListener confirmListener) {
        super();
        this.permission = permission;
        this.listener = confirmListener;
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
