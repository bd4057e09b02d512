/*
 * Checks an email address and authorisation code typed by the user, then routes the outcome to a
 * PageNavigationListener. validateInput builds an AuthCodeHelper from the typed email and the
 * inherited masterAccountId and returns its verdict on the typed code. saveInput calls the
 * listener's onPrevious, and shouldRefreshOnSave calls its onNext; both return true.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import com.catalistapp.mab.R;

public class AuthoriseUserDialog extends BaseDialogFragment {

    private String userEmail;
    EditText emailField;
    EditText authCodeField;
    private PageNavigationListener listener;

    /**
     * The listener is required, because saveInput and shouldRefreshOnSave call it without a null
     * check; it must be set here or through setListener before either runs.
     */
    public AuthoriseUserDialog(String emailAddress, PageNavigationListener listener) {

        super();

        userEmail = emailAddress;
        setListener(listener);
    }

    @Override
    boolean validateInput(ListDatabase listDb) {

        String emailAddress = emailField.getText().toString().trim();

        AuthCodeHelper codeHelper = new AuthCodeHelper(emailAddress, masterAccountId);

        return codeHelper.verifyAuthCode(getActivity(), masterAccountId, authCodeField.getText().toString().trim(), true);
    }

    @Override
    boolean saveInput(ListDatabase listDb) {

        listener.onPrevious();

        return true;
    }

    @Override
    public boolean shouldRefreshOnSave() {

        listener.onNext();

        return true;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_user_authorise;
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.mab_user_authorise_dialog_title);
    }

    @Override
    String getMessage2() {
        return null;
    }

    @Override
    void initViews() {

        emailField = getContentView().findViewById(R.id.et_user_auth_uemail);
        authCodeField = getContentView().findViewById(R.id.et_user_auth_code);
    }

    @Override
    void bindFields(ListDatabase listDb, Bundle inState) {

    }

    public void setListener(PageNavigationListener pageNavigationListener) {
        listener = pageNavigationListener;
    }
}
