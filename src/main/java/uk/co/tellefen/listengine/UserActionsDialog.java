/*
 * Shows the management actions available for one user within a group and carries them out.
 * readArguments loads the group, user, role, advertiser flag, email and UMAO flag, bindFields
 * shows or hides each button from them, and initViews wires every button. Each button either opens
 * a child dialog built from an argument bundle or writes directly through a ListDatabase. Most
 * direct writes then call saveInput and dismiss this dialog. saveInput only notifies the
 * RefreshNotifier set by setListener, and the interface methods at the end handle call-backs from
 * child dialogs that receive this dialog as their listener.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionsDialog extends BaseDialogFragment implements ChangeUserNameDialog.Listener, RefreshListener, RefreshNotifier {

    private String groupName = "";
    private String userName = "";
    private long groupId = -1;
    private long userId = -1;
    private int userRole = -1;
    private String userEmail = "";
    private TextView userNameView;
    private Button removeFromGroupButton;
    private Button advertiserRightsButton;
    private Button adminRightsButton;
    private Button memberRightsButton;
    private Button banUserButton;
    private Button removeUserButton;
    private Button renameButton;
    private Button changePasswordButton;
    private Button generateAuthCodeButton;
    private Button changeEmailButton;
    private Button removeAdvertiserRightsButton;
    private Button advertiserDetailsButton;
    private boolean isAdvertiser;
    /**
     * Set from the UMAO argument, default false; when true, bindFields hides nearly every action.
     */
    private boolean actionsHidden = false;
    private RefreshNotifier listener;

    @Override
    boolean validateInput(ListDatabase listDb) {
        return true;
    }

    @Override
    boolean saveInput(ListDatabase listDb) {

        // saveInput never touches listDb, which is why onNameChanged and onRefresh can pass null.
        // It always returns true, so every caller that tests it dismisses.
        if (listener != null) {
            listener.onRefresh();
        }

        return true;
    }

    @Override
    int getLayoutId() {
        return com.catalistapp.mab.R.layout.mab_dialog_user_actions;
    }

    @Override
    String getDialogTitle() {
        return groupName;
    }

    @Override
    String getMessage2() {
        return null;
    }

    @Override
    public void readArguments() {

        super.readArguments();

        groupId = getArguments().getLong("UGID");
        groupName = getArguments().getString("UGNM");
        userId = getArguments().getLong("USID");
        userName = getArguments().getString("USNM");
        userRole = getArguments().getInt("USRL");
        isAdvertiser = getArguments().getBoolean("USRISA");
        userEmail = getArguments().getString("USEM");
        // Bundle getters return 0 for a missing numeric key, so a caller that omits USRL gets role
        // 0. Role 0 hides remove-from-group, remove-user and change-email.
        actionsHidden = getArguments().getBoolean("UMAO", false);
    }

    public void setListener(RefreshNotifier listener) {
        this.listener = listener;
    }

    @Override
    void bindFields(ListDatabase listDb, Bundle inState) {

        userNameView.setText(userName);

        // When actionsHidden is set, every action except generate-auth-code is hidden; that one
        // keeps the visibility the layout gives it.
        if (actionsHidden) {
            removeFromGroupButton.setVisibility(View.GONE);
            advertiserRightsButton.setVisibility(View.GONE);
            advertiserDetailsButton.setVisibility(View.GONE);
            removeAdvertiserRightsButton.setVisibility(View.GONE);
            adminRightsButton.setVisibility(View.GONE);
            memberRightsButton.setVisibility(View.GONE);
            banUserButton.setVisibility(View.GONE);
            removeUserButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            changePasswordButton.setVisibility(View.GONE);
            changeEmailButton.setVisibility(View.GONE);
        } else {
            // useRecentOnly, inherited from the base dialog, hides the role, removal and account
            // actions but leaves rename and advertiser details as the layout sets them.
            if (useRecentOnly) {
                removeFromGroupButton.setVisibility(View.GONE);
                advertiserRightsButton.setVisibility(View.GONE);
                removeAdvertiserRightsButton.setVisibility(View.GONE);
                adminRightsButton.setVisibility(View.GONE);
                memberRightsButton.setVisibility(View.GONE);
                banUserButton.setVisibility(View.GONE);
                removeUserButton.setVisibility(View.GONE);
                changePasswordButton.setVisibility(View.GONE);
                changeEmailButton.setVisibility(View.GONE);
                generateAuthCodeButton.setVisibility(View.GONE);
            } else {
                // In this branch, rename, change password and generate auth code keep the layout's
                // visibility. Remove from group is hidden for role 0 and for the all-users group.
                removeFromGroupButton.setVisibility((userRole == 0 || groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID) ? View.GONE : View.VISIBLE);
                // Advertiser rights are offered only to roles 0, 1 and 2 that are not already
                // advertisers; the remove and details buttons show only for advertisers.
                advertiserRightsButton.setVisibility((isAdvertiser || !(userRole == 0 || userRole == 1 || userRole == 2)) ? View.GONE : View.VISIBLE);
                removeAdvertiserRightsButton.setVisibility(isAdvertiser ? View.VISIBLE : View.GONE);
                advertiserDetailsButton.setVisibility(isAdvertiser ? View.VISIBLE : View.GONE);
                // Role 4 shows the admin, member and ban buttons. Role 1 shows member and ban,
                // role 2 shows admin and ban, and role 5 shows only member. So no button offers
                // the role value (1, 2 or 5) the user already has.
                adminRightsButton.setVisibility((userRole == 4 || userRole == 2) ? View.VISIBLE : View.GONE);
                memberRightsButton.setVisibility((userRole == 4 || userRole == 1 || userRole == 5) ? View.VISIBLE : View.GONE);
                banUserButton.setVisibility((userRole == 4 || userRole == 1 || userRole == 2) ? View.VISIBLE : View.GONE);
                removeUserButton.setVisibility((userRole == 0) ? View.GONE : View.VISIBLE);
                changeEmailButton.setVisibility((userRole == 0) ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    void initViews() {

        userNameView = getContentView().findViewById(R.id.tv_mab_user_action_user_name);

        changeEmailButton = getContentView().findViewById(R.id.btn_mab_user_action_change_email);

        changeEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ChangeUserEmailDialog detailsDialog = new ChangeUserEmailDialog();

                Bundle args = new Bundle();

                // USID, USEM and USNM are the keys ChangeUserEmailDialog.readArguments reads back.
                args.putLong("USID", userId);
                args.putLong("MAID", UserActionsDialog.this.masterAccountId);
                args.putBoolean("MU", true);
                args.putString("USEM", userEmail);
                args.putString("USNM", userName);

                detailsDialog.setArguments(args);
                detailsDialog.show(UserActionsDialog.this.getActivity().getSupportFragmentManager(), "UEML_CHG");
            }
        });

        generateAuthCodeButton = getContentView().findViewById(R.id.btn_mab_user_generate_auth_code);

        generateAuthCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NewAuthCodeDialog newAuth = new NewAuthCodeDialog();

                Bundle args = new Bundle();

                args.putLong("USID", userId);
                args.putLong("MAID", UserActionsDialog.this.masterAccountId);
                args.putString("USNM", userName);
                args.putString("USEM", userEmail);
                args.putBoolean("MU", true);

                newAuth.setArguments(args);
                newAuth.show(UserActionsDialog.this.getActivity().getSupportFragmentManager(), "NEW_AUTH");
            }
        });

        changePasswordButton = getContentView().findViewById(R.id.btn_mab_user_action_change_pwd);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ChangePasswordDialog passwordDialog = new ChangePasswordDialog();

                Bundle args = new Bundle();

                args.putLong("USID", userId);
                args.putLong("MAID", UserActionsDialog.this.masterAccountId);
                args.putBoolean("MU", true);

                passwordDialog.setArguments(args);
                passwordDialog.show(UserActionsDialog.this.getActivity().getSupportFragmentManager(), "UPWD_CHG");
            }
        });

        renameButton = getContentView().findViewById(R.id.btn_mab_user_action_rename);

        renameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ChangeUserNameDialog renameDialog = new ChangeUserNameDialog();

                Bundle args = new Bundle();

                args.putLong("USID", userId);
                args.putString("USNM", userName);
                args.putLong("MAID", UserActionsDialog.this.masterAccountId);

                renameDialog.setArguments(args);
                // With this dialog as the rename listener, onNameChanged below receives the new
                // name.
                renameDialog.setListener(UserActionsDialog.this);
                renameDialog.show(UserActionsDialog.this.getActivity().getSupportFragmentManager(), "UNAME_CHG");
            }
        });

        removeUserButton = getContentView().findViewById(R.id.btn_mab_user_action_rem_user);

        removeUserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // A profile whose JSON parses to an enabled AdUnit makes the deletion refused with
                // a toast, and this dialog stays open. A missing, empty or unparsable profile
                // leaves isPrimary false, so deletion goes ahead.
                String userProfile = listDb.getUserProfile(userId);
                boolean isPrimary = false;

                if (userProfile != null && !userProfile.equals("")) {
                    try {
                        AdUnit user = AdUnit.fromJson(new JSONObject(userProfile));
                        isPrimary = user.isEnabled();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (isPrimary) {
                    DialogUtils.showLongToast(getActivity(), getActivity().getString(R.string.mab_general_item_update_not_allowed_message));
                } else {

                    DeleteUserConfirmDialog deleteUser = new DeleteUserConfirmDialog();

                    // This is the dialog's own arguments Bundle rather than a copy. The OK and
                    // CNCL flags are added to it as well, and the confirmation dialog receives
                    // USID, USNM and the other keys read in readArguments.
                    Bundle args = UserActionsDialog.this.getArguments();

                    args.putBoolean("OK", true);
                    args.putBoolean("CNCL", true);

                    deleteUser.setArguments(args);
                    deleteUser.setListener(UserActionsDialog.this);
                    deleteUser.show(UserActionsDialog.this.getFragmentManager(), "CONF_DEL");
                }
            }
        });

        removeFromGroupButton = getContentView().findViewById(R.id.btn_mab_user_action_rem_from_group);

        removeFromGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // Only the first row of the member cursor is checked: if its _id is this user the
                // removal is refused, and an empty cursor lets the removal go ahead. The listener
                // is notified and the dialog dismissed in both cases.
                Cursor groupSelection = listDb.getGroupMembers(groupId, true);

                if (groupSelection.moveToFirst()) {

                    long memberId = groupSelection.getLong(groupSelection.getColumnIndex("_id"));

                    if (memberId == userId) {
                        DialogUtils.showLongToast(getActivity(), getActivity().getString(R.string.mab_general_item_update_not_allowed_message));
                    } else {
                        listDb.removeGroupUser(userId, groupId);
                    }
                } else {
                    listDb.removeGroupUser(userId, groupId);
                }

                groupSelection.close();

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });

        advertiserRightsButton = getContentView().findViewById(R.id.btn_mab_user_action_give_advertiser_rights);

        advertiserRightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each direct-write action opens its own ListDatabase, writes, notifies and
                // dismisses through saveInput, then closes the database.
                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // The advertiser flag changes the user's record, so updateCurrentUser refreshes
                // the cached current user when the change is to that user.
                listDb.setUserAdvertiser(userId, true, userName);

                updateCurrentUser(userId, listDb);

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });

        advertiserDetailsButton = getContentView().findViewById(R.id.btn_mab_user_action_advertiser_details);

        advertiserDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdvertiserDetailsDialog detailsDialog = new AdvertiserDetailsDialog();

                Bundle args = new Bundle();

                args.putLong("USID", userId);
                args.putString("USNM", userName);
                args.putLong("MAID", UserActionsDialog.this.masterAccountId);
                args.putBoolean("FW", true);
                // buttonType is inherited from the base dialog and passed on unchanged.
                args.putInt("BTYP", buttonType);

                detailsDialog.setArguments(args);
                detailsDialog.setListener(UserActionsDialog.this);
                detailsDialog.show(UserActionsDialog.this.getActivity().getSupportFragmentManager(), "UPROF_CHG");
            }
        });

        removeAdvertiserRightsButton = getContentView().findViewById(R.id.btn_mab_user_action_remove_advertiser_rights);

        removeAdvertiserRightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                String userProfile = listDb.getUserProfile(userId);
                boolean isPrimary = false;

                if (userProfile != null && !userProfile.equals("")) {
                    try {
                        AdUnit user = AdUnit.fromJson(new JSONObject(userProfile));
                        isPrimary = user.isEnabled();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the remove-user action, a refused change here still notifies the listener
                // and dismisses the dialog.
                if (isPrimary) {
                    DialogUtils.showLongToast(getActivity(), getActivity().getString(R.string.mab_general_item_update_not_allowed_message));
                } else {
                    listDb.setUserAdvertiser(userId, false, userName);

                    updateCurrentUser(userId, listDb);
                }

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });

        adminRightsButton = getContentView().findViewById(R.id.btn_mab_user_action_give_admin_rights);

        adminRightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // Writes role 1; unlike the advertiser actions, role changes do not refresh the
                // cached current user.
                listDb.setUserRole(userId, 1);

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });

        memberRightsButton = getContentView().findViewById(R.id.btn_mab_user_action_give_member_rights);

        memberRightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // Writes role 2, the same value JoinLeaveDialog gives newly created members.
                listDb.setUserRole(userId, 2);

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });

        banUserButton = getContentView().findViewById(R.id.btn_mab_user_action_ban_user);

        banUserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ListDatabase listDb = new ListDatabase(getActivity());

                AppUtils.openDatabase(listDb, null, null);

                // Writes role 5; after banning, bindFields offers only the member-rights role
                // button for this user.
                listDb.setUserRole(userId, 5);

                if (saveInput(listDb)) {
                    UserActionsDialog.this.dismiss();
                }

                listDb.closeDatabase();
            }
        });
    }

    /**
     * Compares by remote id, then reloads the record using the cached user's name as the email,
     * the same lookup JoinLeaveDialog uses. For any other user the cache is left untouched.
     */
    void updateCurrentUser(long userId, ListDatabase listDb) {

        MabUser currentUser = AppContextProvider.getInstance().getCurrentUser();

        if (currentUser.getRemoteId() == userId) {

            MabUser updateUser = listDb.findUserByEmail(currentUser.getName(), masterAccountId, false);

            AppContextProvider.getInstance().setCurrentUser(updateUser);
        }
    }

    /**
     * Deletes the record for userId, then notifies the listener and dismisses. The database is
     * opened and closed within this call.
     */
    @Override
    public void onRefresh2() {

        ListDatabase listDb = new ListDatabase(getActivity());

        AppUtils.openDatabase(listDb, null, null);

        listDb.deleteUserById(userId);

        if (saveInput(listDb)) {
            UserActionsDialog.this.dismiss();
        }

        listDb.closeDatabase();
    }

    @Override
    public void onNameChanged(String newName, long userId) {
        // Refresh view
        userName = newName;
        // Keeping the field in step means later child dialogs receive the new name as USNM. The
        // dialog stays open.
        userNameView.setText(userName);
        saveInput(null);
    }

    @Override
    public void onRefresh() {

        // Notifies the listener and closes this dialog without any database work.
        if (saveInput(null)) {
            UserActionsDialog.this.dismiss();
        }
    }

}
