/*
 * Builds a list of people who can be added to a user group, lets the user mark them, and writes
 * the marked ones to the database. loadUsers gathers candidates from the app's users and the
 * device's email contacts, keeping one entry per lowercased address. bindFields shows them in a
 * list where a tap toggles the pending flag, and manual entry or the contact picker append more.
 * saveInput opens an AddUsersConfirmDialog listing the pending addresses, with this dialog as its
 * listener. That dialog's onComplete callback saves every pending user and joins each to the
 * group, so the users list is the state carried through all of these steps.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.HashSet;

public class AddUsersToGroupDialog extends BaseDialogFragment implements WindowListener {

	private String groupName = "";
	/**
	 * Replaced by readArguments from "UGID". When it stays the all-users group, loadUsers treats
	 * every app user as already a member.
	 */
	private long groupId = MabActivityUserManagement.ALL_USERS_GROUP_ID;
	/**
	 * Null until bindFields first loads it. The adapter is built over this same list, so changes
	 * made here show up after notifyDataSetChanged or after a new adapter is set.
	 */
	ArrayList<MabUser> users = null;
	private EditText emailField;
	private EditText nameField;
	private LinearLayout manualEntryLayout;
	private Button addFromContactsButton;
	private Button addManualButton;
	ListView listView;

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_add_users_to_user_group;
	}

	@Override
	void initViews() {
		addFromContactsButton = (Button) getContentView().findViewById(R.id.btn_user_add_from_contacts);
		addFromContactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.pickContact((Activity) getActivity());
			}
		});

		// The listener reads manualEntryLayout only when clicked, by which time the assignment
		// below has run.
		addManualButton = (Button) getContentView().findViewById(R.id.btn_user_add_manual);
		addManualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manualEntryLayout.setVisibility(View.VISIBLE);
			}
		});
		manualEntryLayout = (LinearLayout) getContentView().findViewById(R.id.ll_user_entry_manual);
		emailField = (EditText) getContentView().findViewById(R.id.et_user_email_entry);
		nameField = (EditText) getContentView().findViewById(R.id.et_user_name_entry);
		listView = (ListView) getContentView().findViewById(R.id.lv_users_not_in_group);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes users directly because the adapter is backed by the same
				// list.
				users.get(position).setPending(!users.get(position).isPending());
				((MabUserContactAdapter) (listView.getAdapter())).notifyDataSetChanged();


			}
		});
	}

	@Override
	boolean validateInput(ListDatabase db) {
		String email = emailField.getText().toString();
		String name = nameField.getText().toString();
		if (!email.equals("")) {
			boolean emailTaken = (db.findUserByEmail(email, masterAccountId, false) != null);
			if (emailTaken) {
				dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_change_user_email_dialog_emailinuse_errmsg), getActivity(), true, null, false);
				return false;
			} else {
				if (!name.equals("")){
					emailTaken = db.userExists(masterAccountId, name);
					if (emailTaken){
						dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_change_user_name_dialog_nameinuse_errmsg), getActivity(), true, null, false);
						return false;
					}
				}

			}
		}
		return true;
	}


	@Override
	boolean saveInput(ListDatabase db) {
		AddUsersConfirmDialog dialog = new AddUsersConfirmDialog();
		dialog.setListener(this);
		String userName = AppUtils.LINE_BREAK + AppUtils.LINE_BREAK;
		if (!emailField.getText().toString().equals("")) {
			MabUser user = new MabUser(-1L,
					masterAccountId,
					-1,
					emailField.getText().toString(),
					nameField.getText().toString(),
					"",
					false,
					false);
			user.setPending(true);
			users.add(user);
			emailField.setText("");
			nameField.setText("");
			manualEntryLayout.setVisibility(View.GONE);
			addManualButton.setVisibility(View.GONE);
		}

		// separated list of the selected addresses for the confirmation dialog
		for (MabUser u : users) {
			if (u.isPending()) {
				userName += u.getEmail() + AppUtils.LINE_BREAK;
			}
		}
		dialog.setUserName(userName);
		// The confirmation dialog receives the same argument bundle, including the group id and
		// name.
		dialog.setArguments(getArguments());
		dialog.show(getFragmentManager(), "CONF_DLG");
		return false;
	}

	@Override
	String getDialogTitle() {
		return getResources().getString(R.string.mab_add_users_to_group_caption) + " - " + groupName;
	}


	/**
	 * Fills uniqueAddresses with the current members' addresses first, so any later address that
	 * add() reports as already present is skipped.
	 */
	public ArrayList<MabUser> loadUsers(ListDatabase db) {
		ArrayList<MabUser> usersNotInGroup = new ArrayList<MabUser>();
		Cursor allUserGroupMembers = null;
		HashSet<String> uniqueAddresses = new HashSet<String>();

		// addresses already in the group are skipped below
		if (groupId == MabActivityUserManagement.ALL_USERS_GROUP_ID) {
			allUserGroupMembers = db.getUsersByApp(masterAccountId);
		} else {
			allUserGroupMembers = db.getGroupMembers(groupId, false);
		}
		// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
		// runs.
		allUserGroupMembers.moveToFirst();
		while (!allUserGroupMembers.isAfterLast()) {
			String email = allUserGroupMembers.getString(allUserGroupMembers
					.getColumnIndex("mapp_user_email"));
			uniqueAddresses.add(email.toLowerCase());
			allUserGroupMembers.moveToNext();
		}
		allUserGroupMembers.close();
		// For a specific group, app users not yet in it become candidates with their stored id and
		// role. For the all-users group nothing is added here, so only contacts can appear.
		if (groupId != MabActivityUserManagement.ALL_USERS_GROUP_ID) {
			Cursor allUsers = db.getUsersByApp(masterAccountId);
			allUsers.moveToFirst();
			while (!allUsers.isAfterLast()) {
				String email = allUsers.getString(allUsers
						.getColumnIndex("mapp_user_email"));
				if (uniqueAddresses.add(email.toLowerCase())) {
					usersNotInGroup.add(new MabUser(
							allUsers.getInt(allUsers.getColumnIndex("_id")),
							masterAccountId,
							allUsers.getInt(allUsers.getColumnIndex("mapp_user_role")),
							email,
							allUsers.getString(allUsers
									.getColumnIndex("mapp_user_name")), "",
							false, false));
				}
				allUsers.moveToNext();
			}
			allUsers.close();
		}
		PermissionHelper permissionHelper = new PermissionHelper();

		// Without READ_CONTACTS the result holds only database users, and it is empty for the
		// all-users group.
		if (!permissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
			return usersNotInGroup;
		}

		ContentResolver cr = getActivity().getContentResolver();
		String[] FROM = new String[]{ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.PHOTO_ID,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID};
		// contacts with a real display name first, then those named by their address
		Cursor contacts = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				FROM,
				ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''",
				null,
				"CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
						ContactsContract.Contacts.DISPLAY_NAME + ", " +
						ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");
		if (contacts.moveToFirst()) {
			do {
				String contactName = contacts.getString(1);
				String emailAddress = contacts.getString(3);
				// A contact address that is already a member or listed is dropped. One that
				// matches a stored user reuses that row and its id; otherwise a new entry with id
				// -1 takes the contact's display name.
				if (uniqueAddresses.add(emailAddress.toLowerCase())) {
					MabUser existingUser = db.findUserByEmail(emailAddress, masterAccountId, false);
					if (existingUser != null) {
						usersNotInGroup.add(existingUser);
					} else {
						usersNotInGroup.add(new MabUser(-1L, masterAccountId, -1, emailAddress, contactName, "",
								false, false));
					}
				}
			} while (contacts.moveToNext());
		}
		contacts.close();
		return usersNotInGroup;
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		// Loading only when null keeps the pending marks when the fields are bound again.
		if (users == null) {
			users = loadUsers(db);
		}

		final MabUserContactAdapter adapter = new MabUserContactAdapter(getActivity(), R.layout
				.mab_user_contact_list_selectable_row, users);

		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 1001 are handled here; other codes are passed to the base
		// only.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				Uri contact = data.getData();
				String[] FROM = new String[]{ContactsContract.CommonDataKinds.Email.DATA,
						ContactsContract.CommonDataKinds.Email.DISPLAY_NAME};
				Cursor cur = getActivity().getContentResolver().query(contact, FROM, null, null, null);
				String email = null;
				boolean uppy = false;
				String name = null;
				if (cur != null && cur.moveToFirst()) {
					int column = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					email = cur.getString(column);
					column = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
					name = cur.getString(column);
					Log.d("contact", "email = " + email + "; name = " + name);
					// The comparison is exact and case-sensitive, and the loop stops at the first
					// match. A match shows the in-use error instead of adding a second entry.
					for (MabUser u : users) {
						uppy = u.getEmail().equals(email);
						if (uppy) break;
					}
					if (uppy) {
						dialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_change_user_email_dialog_emailinuse_errmsg),
								getActivity(),
								true,
								null,
								false);
					} else {
						users.add(new MabUser(-1L, masterAccountId, -1, email, name, "", false, false));
					}

				}
				cur.close();
				// A new adapter over the same list makes the appended contact visible.
				final MabUserContactAdapter adapter = new MabUserContactAdapter(getActivity(), R.layout
						.mab_user_contact_list_selectable_row, users);

				listView.setAdapter(adapter);

			}
		}
	}

	@Override
	public void onComplete() {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		for (MabUser u : users) {
			if (u.isPending()) {
				if (u.getRemoteId() == -1L) {
					MabUser existingUser = db.findUserByEmail(u.getEmail(),
							masterAccountId,
							false);
					boolean uppy = (existingUser != null);
					if (uppy) {
						// When a row already exists, its id and role are copied and that row is
						// joined to the group unless it is a member already.
						u.setRemoteId(existingUser.getRemoteId());
						u.setRole(existingUser.getEffectiveRole());
						if (!db.isUserInGroup(u.getRemoteId(), groupId)) {
							db.addGroupUser(u.getRemoteId(), groupId, false);
						}
					} else {
						// New rows get role 2 and the id returned by addUser, and that id is then
						// joined to the group.
						u.setRole(2);
						u.setRemoteId(db.addUser(u));
						db.addGroupUser(u.getRemoteId(), groupId, false);
					}
				} else {
					db.addGroupUser(u.getRemoteId(), groupId, false);
				}
			}
		}
		db.closeDatabase();
		dismiss();
		if (getActivity() instanceof WindowListener) {
			((WindowListener) getActivity()).onComplete();
		}
	}

	@Override
	public void readArguments() {
		super.readArguments();
		// groupName is shown in the title built by getDialogTitle.
		groupId = getArguments().getLong("UGID");
		groupName = getArguments().getString("UGNM");
	}

	@Override
	String getMessage2() {
		return null;
	}


}
