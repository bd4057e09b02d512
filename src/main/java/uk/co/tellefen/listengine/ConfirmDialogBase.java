package uk.co.tellefen.listengine;

import android.os.Bundle;

/**
 * Base for plain confirm dialogs: no custom layout (id 0), no fields to bind and input always
 * valid.
 */
public abstract class ConfirmDialogBase extends BaseDialogFragment {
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
    }

}
