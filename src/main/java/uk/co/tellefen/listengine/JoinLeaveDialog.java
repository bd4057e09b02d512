/*
 * Asks the current user to join or leave a shared account, or to activate as a guest, and reports
 * the choice through a ViewStateListener. The inherited shortcutType and the request flags select
 * one of three layouts: activate mode, join mode, or the join/leave/prompt texts. bindFields sets
 * the texts and updateVisibility then picks which panels and buttons appear. Yes creates or
 * deletes the user's record before calling the callback, while No only reports the choice. The
 * activate button opens AuthoriseUserDialog with this dialog as its PageNavigationListener, so its
 * save path returns through onPrevious and onNext.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class JoinLeaveDialog extends BaseDialogFragment implements PageNavigationListener {

    /**
     * When both request flags are false the dialog is a plain prompt to join; suppressPrompt only
     * affects whether join mode is chosen.
     */
    private boolean isJoinRequest = false;
    private boolean isLeaveRequest = false;
    private boolean suppressPrompt = false;
    TextView messageText1;
    TextView messageText2;
    TextView messageText3;
    Button joinYesButton;
    Button joinNoButton;
    private TextView privateNetworkText;
    private ScrollView joinLeaveScroll;
    private ScrollView activateScroll;
    private Button activateButton;
    ViewStateListener callback = null;
    private String networkName;

    /**
     * The no-argument constructor leaves callback null. Every use of callback checks for that.
     */
    public JoinLeaveDialog() {

        super();
    }

    /**
     * Pass false for both request flags to get the plain join prompt. A dialog built with the
     * no-argument constructor has both flags false, suppressPrompt false and no callback.
     */
    public JoinLeaveDialog(String name, boolean isJoinRequest, boolean isLeaveRequest, boolean suppressPrompt, ViewStateListener callback) {

        super();

        this.networkName = name;
        this.isJoinRequest = isJoinRequest;
        this.isLeaveRequest = isLeaveRequest;
        this.callback = callback;
        this.suppressPrompt = suppressPrompt;
    }

    @Override
    boolean validateInput(ListDatabase listDb) {
        return true;
    }

    @Override
    boolean saveInput(ListDatabase listDb) {
        return true;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_user_join_leave;
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.mab_user_join_leave_dialog_title);
    }

    @Override
    String getMessage2() {
        return null;
    }

    @Override
    void initViews() {

        activateButton = getContentView().findViewById(R.id.btn_mab_guest_activate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passing this dialog as the PageNavigationListener makes AuthoriseUserDialog's
                // saveInput and shouldRefreshOnSave land in onPrevious and onNext below.
                AuthoriseUserDialog activateDlg = new AuthoriseUserDialog(AppContextProvider.getInstance().getCurrentUserId(), JoinLeaveDialog.this);

                Bundle args = new Bundle();

                args.putLong("MAID", masterAccountId);
                args.putBoolean("FW", true);

                activateDlg.setArguments(args);
                activateDlg.show(getActivity().getSupportFragmentManager().beginTransaction(), "AUTHORISE");
            }
        });
        privateNetworkText = getContentView().findViewById(R.id.tv_private_network_msg);
        joinLeaveScroll = getContentView().findViewById(R.id.sv_guest_join_leave);
        activateScroll = getContentView().findViewById(R.id.sv_guest_activate);
        messageText1 = getContentView().findViewById(R.id.tv_guest_join_text_1);
        messageText2 = getContentView().findViewById(R.id.tv_guest_join_text_2);
        messageText3 = getContentView().findViewById(R.id.tv_guest_join_text_3);
        joinYesButton = getContentView().findViewById(R.id.btn_mab_guest_join_yes);

        joinYesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a callback nothing is written: the database is opened, used and closed
                // only inside this block, and the dialog is simply dismissed.
                if (callback != null) {

                    ListDatabase listDb = new ListDatabase(getActivity());

                    AppUtils.openDatabase(listDb, null, null);

                    // Check if user already exists, create if not
                    String userEmailName = AppContextProvider.getInstance().getCurrentUser().getName();

                    MabUser user = listDb.findUserByEmail(userEmailName, masterAccountId, false);

                    // The join path runs for a join request and for the plain prompt. Only a leave
                    // request without the join flag reaches the leave branch, so with both flags
                    // set the join path wins.
                    if (isJoinRequest || (!isJoinRequest && !isLeaveRequest)) {

                        if (user == null) {
                            // New records get id -1, this account and role value 2, the same value
                            // the member-rights action in UserActionsDialog writes.
                            MabUser newUser = new MabUser(-1, masterAccountId, 2, userEmailName, null, "", false, false);
                            long recRef = listDb.addUser(newUser);
                            // addUser returns -1 on failure. On success the record is read back by
                            // email so the cached current user holds the stored row. onShow is
                            // called either way.
                            if (recRef == -1) {
                                DialogUtils.showLongToast(getActivity(), "Sorry, member record creation failed...");
                            } else {
                                user = listDb.findUserByEmail(userEmailName, masterAccountId, false);
                                if (user != null) {
                                    AppContextProvider.getInstance().setCurrentUser(user);
                                }
                            }
                        }

                        callback.onShow();

                    } else if (isLeaveRequest) {

                        if (user != null) {
                            listDb.deleteUserByEmail(masterAccountId, user);
                        } else {
                            DialogUtils.showLongToast(getActivity(), "Sorry, member record not found...");
                        }

                        // onComplete is called whether or not a record was found and deleted.
                        callback.onComplete();
                    }

                    listDb.closeDatabase();
                }

                dismiss();
            }
        });

        joinNoButton = getContentView().findViewById(R.id.btn_mab_guest_join_no);

        joinNoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {
                    // The first argument is true only for the plain prompt, where neither flag is
                    // set. The second argument, 1, separates this path from shouldRefreshOnSave,
                    // which passes 0.
                    callback.onStateChanged((!isJoinRequest && !isLeaveRequest), 1);
                }

                dismiss();
            }
        });
    }

    @Override
    void bindFields(ListDatabase listDb, Bundle inState) {

        // The two modes need different shortcutType values, so at most one holds; in either of
        // them the three message texts are left unset.
        if (isActivateMode()) {
            privateNetworkText.setText(getString(R.string.mab_user_join_leave_private_network_1) + " " + ((DriveUtils.AccountStore) null).loadAccountName() + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + getString(R.string.mab_user_join_leave_private_network_2));
        } else if (isJoinMode()) {
            privateNetworkText.setText(getString(R.string.mab_user_forced_join_public_network) + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + ((DriveUtils.AccountStore) null).loadAccountName() + ": " + getString(R.string.mab_user_join_request_dialog_3));
            Linkify.addLinks(privateNetworkText, Linkify.WEB_URLS);
            privateNetworkText.setMovementMethod(LinkMovementMethod.getInstance());
            joinYesButton.setText(getString(R.string.mab_user_join_yes_button));
        } else {
            if (isJoinRequest) {
                joinYesButton.setText(getString(R.string.mab_user_join_yes_button));
                joinNoButton.setText(getString(R.string.mab_user_join_leave_no_button));
                messageText1.setText(getString(R.string.mab_user_join_request_dialog_1));
                messageText2.setText(getString(R.string.mab_user_join_request_dialog_2));
                messageText3.setText(getString(R.string.mab_user_join_request_dialog_3));
            } else if (isLeaveRequest) {
                joinYesButton.setText(getString(R.string.mab_user_leave_yes_button));
                joinNoButton.setText(getString(R.string.mab_user_join_leave_no_button));
                messageText1.setText(getString(R.string.mab_user_leave_request_dialog_1));
                messageText2.setText(getString(R.string.mab_user_leave_request_dialog_2));
                messageText3.setText("");
            } else {
                joinYesButton.setText(getString(R.string.mab_user_join_yes_button));
                joinNoButton.setText(getString(R.string.mab_user_join_leave_prompt_no_button));
                messageText1.setText(getString(R.string.mab_user_join_prompt_1));
                messageText2.setText(getString(R.string.mab_user_join_prompt_2));
                messageText3.setText(getString(R.string.mab_user_join_prompt_3));
            }
        }

        updateVisibility(listDb);
    }

    @Override
    CharSequence getNegativeText() {

        // For example, shortcutType 3 without a leave request gives OK, and shortcutType 2 with no
        // flags and no suppression gives Cancel. A leave request outside activate mode gives "do
        // it later", and anything else gives "ask me later".
        return (isActivateMode() ? getString(R.string.general_ok) : isJoinMode() ? getString(R.string.general_cancel) : getString(isLeaveRequest ? R.string.mab_general_do_it_later : R.string.mab_general_ask_me_later));
    }

    @Override
    public boolean shouldRefreshOnSave() {

        if (callback == null) {
            return true;
        }

        // Outside the two special modes the callback learns whether this was a join request, with
        // 0 as the second argument; in activate or join mode it gets onPasswordChanged instead.
        if (!isActivateMode() && !isJoinMode()) {
            callback.onStateChanged(isJoinRequest, 0);
        } else {
            callback.onPasswordChanged();
        }

        return true;
    }

    private void updateVisibility(ListDatabase listDb) {

        // This stored account property decides whether the No button is hidden in the request and
        // prompt layout; it has no effect in the two special modes.
        boolean suppressJoinRequest = listDb.getPropertyBoolean(masterAccountId, null, 187, 1);

        if (isActivateMode()) {
            activateScroll.setVisibility(View.VISIBLE);
            joinLeaveScroll.setVisibility(View.GONE);
            joinYesButton.setVisibility(View.GONE);
            joinNoButton.setVisibility(View.GONE);
            privateNetworkText.setVisibility(View.VISIBLE);
        } else if (isJoinMode()) {
            activateScroll.setVisibility(View.GONE);
            joinLeaveScroll.setVisibility(View.GONE);
            joinYesButton.setVisibility(View.VISIBLE);
            joinNoButton.setVisibility(View.GONE);
            privateNetworkText.setVisibility(View.VISIBLE);
        } else {
            activateScroll.setVisibility(View.GONE);
            joinLeaveScroll.setVisibility(View.VISIBLE);
            joinYesButton.setVisibility(View.VISIBLE);
            joinNoButton.setVisibility(suppressJoinRequest ? View.GONE : View.VISIBLE);
            privateNetworkText.setVisibility(View.GONE);
        }
    }

    private boolean isActivateMode() {
        // A leave request overrides shortcutType 3, so leaving never shows the activate panel.
        return (shortcutType == 3 && !isLeaveRequest);
    }

    private boolean isJoinMode() {
        // Join mode applies only when shortcutType is 2, prompts are not suppressed and no
        // explicit join or leave was requested.
        return (shortcutType == 2 && !suppressPrompt && !isLeaveRequest && !isJoinRequest);
    }

    @Override
    public void onPrevious() {

        if (callback != null) {
            callback.onShow();
        }
        dismiss();
    }

    @Override
    public void onNext() {

        if (callback != null) {
            callback.onPasswordChanged();
        }
    }
}
