/*
 * Shows one user group for management: its id, its user count, its invite-only flag and a list of
 * its users, with buttons to add users, notify everyone, rename the group or delete it. Arguments
 * read in onCreateView choose the group and whether the screen is read-only. A read-only screen
 * disables the editing buttons, while the all-users group lists the account's whole user base and
 * hides rename, delete and invite-only. The shared args Bundle is filled once with group id, name
 * and account id and then handed, with extra keys, to each dialog opened here. Adding users first
 * checks the contacts permission, possibly through a confirmation dialog whose answer returns in
 * onPositive or onNegative.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class UserGroupFragment extends Fragment implements ConfirmDialogBase.ConfirmListener, RefreshNotifier {
	/**
	 * One Bundle serves every dialog, so keys set for one dialog, such as OK, FW or CNCL, stay in
	 * it when later dialogs receive it.
	 */
	final Bundle args = new Bundle(); 
	ImageButton deleteButton;
	ImageButton renameButton;
	Button notifyAllButton;
	Button addUsersButton;
	ListView userList;
	TextView numUsersText;
	TextView groupIdText;
	CheckBox inviteOnlyCheck;
	long groupId;
	TextView emptyText;
	/**
	 * Opened by loadUsers and kept open for the list adapter until onDetach. Item clicks read from
	 * it by position.
	 */
	Cursor userCursor;
	private boolean inviteOnly = false;
	private boolean readOnly = false;
	private String groupName;
	private String accountName;
	long accountId;
	
	/**
	 * Forwards refresh requests, such as those from UserActionsDialog, to the activity when it
	 * implements RefreshNotifier. A detached fragment ignores them.
	 */
	@Override
	public void onRefresh() {
		// Propagate to activity
		if (getActivity() != null && getActivity() instanceof RefreshNotifier) 	((RefreshNotifier)getActivity()).onRefresh();		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.mab_user_group_fragment, container, false);
        // The fragment must be created with arguments, since fragArgs is read without a null
        // check. Missing keys default to 0, false or null, and the account name defaults to an
        // empty string.
        Bundle fragArgs = getArguments();
        
        inviteOnlyCheck = (CheckBox) fragView.findViewById(R.id.cb_mab_ugroup_invite_only);
        
        groupId = fragArgs.getLong(MabActivityUserManagement.EXTRA_GROUP_ID);
        accountId = fragArgs.getLong("EX_MAID");
        groupName = fragArgs.getString(MabActivityUserManagement.EXTRA_GROUP_NAME);
        inviteOnly = fragArgs.getBoolean(MabActivityUserManagement.EXTRA_GROUP_INV_ONLY);
        readOnly = fragArgs.getBoolean("EX_UMAO");
        accountName = fragArgs.getString("EX_MANAME","");
        
        args.putLong("UGID", groupId);
        args.putString("UGNM", groupName);
        args.putLong("MAID", accountId);
        
        addUsersButton = (Button) fragView.findViewById(R.id.btn_mab_ugroup_add_users_to_this_group);
        // For the all-users group, the button adds users to the app rather than to this group.
        addUsersButton.setText(groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID ? getResources().getString(R.string.mab_um_add_user_to_app) : getResources().getString(R.string.mab_um_add_user_to_group));
        renameButton = (ImageButton) fragView.findViewById(R.id.ib_mab_ugroup_rename_this_group);
        deleteButton = (ImageButton) fragView.findViewById(R.id.ib_mab_ugroup_del_this_group);
        notifyAllButton = (Button) fragView.findViewById(R.id.btn_mab_ugroup_notify_all);
        
        // In read-only mode the add button is disabled, and notify-all and the invite-only check
        // get no listeners, so tapping them does nothing.
        if (readOnly) {
        	addUsersButton.setEnabled(false);
        } else {
				addUsersButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onAddUsersClicked();
					}
				});
        
	        notifyAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Create new message to all in this group
					if (AppUtils.isFcmEnabled(getActivity())) {
						Intent notification = new Intent(getActivity(),MabActivityGeneralNotifications.class);
						notification.putExtra("EXT_NOTIF_TYP", 4);
						notification.putExtra("EX_MAID", accountId);
						notification.putExtra("EX_MANAME", accountName);
						notification.putExtra("EX_UGROUPID", groupId);
						startActivity(notification);
					}			
				}	        
	        });
	        
	        inviteOnlyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag separates the code's own changes from the user's. With inviteOnly
					// true, onCreateView sets the tag to true, and its setChecked(true) lands in
					// the else branch, which resets the tag to false. With inviteOnly false,
					// setChecked(false) fires nothing and the tag is already false. After that,
					// each user toggle is saved to the database.
					if(buttonView.getTag()!=null){
						if(!(Boolean)buttonView.getTag()){
							// It's the user who changed the check, not our code, so action the new state
							ListDatabase lde = new ListDatabase(getActivity());
							AppUtils.openDatabase(lde, null, null);
							lde.setUserGroupInvOnly(groupId, isChecked);
							lde.closeDatabase();
							DialogUtils.showLongToast(getActivity(), groupName + " - "+getString(R.string.mab_user_group_invite_only)+ " " + isChecked );
							// Keeps the field current so that the rename dialog receives the
							// latest flag.
							inviteOnly = isChecked;
						} else {
							buttonView.setTag(false);
						}
					}
				}
			});
		}

        
        // The all-users group cannot be renamed or deleted and has no invite-only setting, so
        // these controls are hidden rather than disabled.
        if(groupId != MabActivityUserManagement.ALL_USERS_GROUP_ID) {
        	if (readOnly) {
        		deleteButton.setEnabled(false);
        		renameButton.setEnabled(false);
        	} else {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ListDatabase lie = new ListDatabase(getActivity());
						AppUtils.openDatabase(lie, null, null);
						// Need to verify that there are NO members of the group first
						Cursor csr = lie.getGroupMembers(groupId, false);
						// The app's owner, whom addUserGroup puts in every group, does not count.
						boolean hasMembers = false;
						// Stops at the first member whose role is non-zero. An empty group, or one
						// with only role-0 members, counts as having no members and may be
						// deleted.
						while (!hasMembers && csr.moveToNext()) {
							hasMembers = csr.getInt(csr.getColumnIndex("mapp_user_role")) != 0;
						}
						if (hasMembers) {
							DialogUtils.showLongToast(getActivity(), getString(R.string.mab_general_item_update_not_allowed_message));
						} else {
							DeleteUserGroupDialog delete = new DeleteUserGroupDialog();
							args.putBoolean("OK", true);
							delete.setArguments(args);
							delete.show(getActivity().getSupportFragmentManager(), "DEL_UG");	
						}
						// The member cursor and the database are closed whichever branch ran.
						csr.close();
						lie.closeDatabase();
					}       		
				});
				
				renameButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RenameUserGroupDialog rename = new RenameUserGroupDialog();
						args.putBoolean("OK", true);
						// The rename dialog also gets the current invite-only flag, which the
						// checkbox listener keeps up to date.
						args.putBoolean(MabActivityUserManagement.EXTRA_GROUP_INV_ONLY, inviteOnly);
						rename.setArguments(args);
						rename.show(getActivity().getSupportFragmentManager(), "REN_UG");		
					}       		
				});
			}
        } else {
        	renameButton.setVisibility(View.GONE);
        	deleteButton.setVisibility(View.GONE);
        	inviteOnlyCheck.setVisibility(View.GONE);
        }
        
        numUsersText = (TextView) fragView.findViewById(R.id.tv_mab_ugroup_num_users);
        groupIdText = (TextView) fragView.findViewById(R.id.tv_mab_ugroup_id);
        emptyText = (TextView) fragView.findViewById(R.id.tv_mab_ugroup_empty);
        
        userList = (ListView)fragView.findViewById(R.id.lv_mab_user_group);
        // When the cursor is empty, the list shows emptyText in its place.
        userList.setEmptyView(emptyText);        
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
				UserActionsDialog uad = new UserActionsDialog();
				// Reuses the shared args instead of a new Bundle, so the user dialog also carries
				// the group id, name and account id, plus any keys left there by earlier dialogs.
				Bundle args = UserGroupFragment.this.args;
				args.putBoolean("CNCL", false);
				userCursor.moveToPosition(pos);
				// Reads the user id from _id for the all-users cursor and from mapp_gu_user_id for
				// group members, the same columns loadUsers binds.
				args.putLong("USID",userCursor.getLong(userCursor.getColumnIndex(
							groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID?
							"_id":"mapp_gu_user_id")));
				args.putString("USNM",userCursor.getString(userCursor.getColumnIndex(
						"mapp_user_name")));
				args.putInt("USRL",userCursor.getInt(userCursor.getColumnIndex(
						"mapp_user_role")));
				// Advertiser status is stored as an integer, and only the value 1 counts as true.
				args.putBoolean("USRISA",userCursor.getInt(userCursor.getColumnIndex(
						"mapp_user_advertiser"))==1);
				args.putString("USEM",userCursor.getString(userCursor.getColumnIndex(
						"mapp_user_email")));
				args.putBoolean("UMAO",readOnly);
				uad.setArguments(args);
				// The fragment is the dialog's refresh listener, and onRefresh passes the request
				// on to the activity.
				uad.setListener((RefreshNotifier) UserGroupFragment.this);
				uad.show(getActivity().getSupportFragmentManager(), "USER_ACT");
			}
		});
        
        // Must run before the count below, which reads userCursor.
        loadUsers();
        
        groupIdText.setText(Long.toString(groupId));
        numUsersText.setText(String.valueOf(userCursor.getCount())+" " + getString(R.string.mab_user_group_num_users_text));
        if (groupId != MabActivityUserManagement.ALL_USERS_GROUP_ID) {
	        // The tag is set before setChecked so that the checkbox listener treats this change as
	        // the code's own.
	        inviteOnlyCheck.setTag(inviteOnly);
	    	inviteOnlyCheck.setChecked(inviteOnly);
        }
        
        return fragView;
    }

	/**
	 * Opens the add dialog directly when READ_CONTACTS is granted or
	 * AppContextProvider.skipContactsPermission is set. Otherwise it shows an explanation dialog
	 * with reason 26, whose answer arrives in onPositive or onNegative.
	 */
	protected void onAddUsersClicked() {
		// Check permissions
		PermissionHelper ph = new PermissionHelper();
		if (ph.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
			showAddUsersDialog();
		} else if (AppContextProvider.skipContactsPermission) {
			showAddUsersDialog();
		} else {
			// We don't have access to contacts, so the add dialog will fail. Advise the
			// user that contacts will be needed, and trigger dialog
			ConfirmDialogBase permDialog = new ConfirmDialogBase(
					getString(R.string.mab_general_list_contacts),
					getString(R.string.mab_allow_contacts_q), 
					this, 
					26, 
					0, 
					false);
						// commitAllowingStateLoss keeps the transaction from throwing if the
						// activity's state has already been saved.
						getActivity().getSupportFragmentManager().beginTransaction().add(permDialog, "MIG_TEMPL").commitAllowingStateLoss();			
		}

	}

	/**
	 * Adds OK and FW to the shared args, which already hold the group id, name and account id for
	 * the dialog.
	 */
	protected void showAddUsersDialog() {
		AddUsersToGroupDialog add = new AddUsersToGroupDialog();
		args.putBoolean("OK", true);
		args.putBoolean("FW", true);
		add.setArguments(args);
		add.show(getActivity().getSupportFragmentManager(), "ADD_TO_UG");
	}
	
    private void loadUsers() {
    	// Create the cursor, load the list, and display
    	// Use cursor adapter
		String[] fromFields = groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID ? 
				new String[] {"_id",	"mapp_user_name",
						"mapp_user_email",		"mapp_user_role"}
		:
				new String[] {"mapp_gu_user_id","mapp_user_name",
						"mapp_user_email",		"mapp_user_role"};

		// Each from column maps by position to a row view: id to id, name to name, email to email,
		// role to role.
		int[] toViews = {R.id.tv_mab_user_id,	R.id.tv_mab_user_contact_name,	
						 R.id.tv_mab_user_email,R.id.tv_mab_user_role};
		
		ListDatabase lde = new ListDatabase(getActivity());
		AppUtils.openDatabase(lde, null, null);
		// The all-users group lists every user of the account; any other group lists the members
		// of groupId.
		userCursor = groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID ? 
				lde.getUsersByApp(accountId) : 
					lde.getGroupMembers(groupId, false);
		@SuppressWarnings("deprecation")
		UserAdCursorAdapter adapter = new UserAdCursorAdapter(getActivity(), R.layout.mab_user_list_row, userCursor, fromFields, toViews, false);
		userList.setAdapter(adapter);
		
		// The database is closed while the adapter keeps using userCursor, which is closed later
		// in onDetach().
		lde.closeDatabase();
		
	}

	@Override
	public void onDetach() {
    	super.onDetach();
    	// The null check covers a detach that happens before onCreateView has run loadUsers.
    	if (userCursor != null )userCursor.close();
    }
    
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The fragment object, and so its fields, survives configuration changes, but onCreateView
		// still runs again and calls loadUsers.
		setRetainInstance(true);
	}
	
	@Override
	public void onPositive(String tag, int reason, long id) {
		// Only reason 26, raised by onAddUsersClicked, acts here: it requests READ_CONTACTS with
		// request code 0. Any other reason is ignored.
		if (reason == 26) {
			// Launch the permission request now we have an explanation
			PermissionHelper ph = new PermissionHelper();
			ph.checkPermission(getActivity(), Manifest.permission.READ_CONTACTS, 0);
		}
	}

	@Override
	public void onNegative(String tag, int reason, long id) {
		// Declining the explanation for reason 26 still opens the add dialog; other reasons do
		// nothing.
		if (reason != 26) return;
		// User chose to continue anyway, show the add dialog
		showAddUsersDialog();
	}


}
