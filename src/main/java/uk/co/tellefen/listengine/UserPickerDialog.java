/*
 * Shows the users listed for the master account by default role. Tapping a row records its index
 * and fills in the chosen user's name and remote id, and saving hands that user to the listener.
 * The index is kept in instance state and reselected when the list is rebound. bindFields uses the
 * list view found in initViews, so initViews must run first.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

/**
 * Lets the user select a specific user from a list of users.
 */

public class UserPickerDialog extends BaseDialogFragment {

	public interface UserSelectedListener {
		public void onUserSelected(MabUser user);
	}

	private ListView userListView;
	private ArrayList<MabUser> users = new ArrayList<MabUser>();
	private int selectedIndex = -1;
	private TextView selectedNameView, selectedIdView;
	private UserSelectedListener listener;

	@Override
	void bindFields(ListDatabase ds, Bundle savedInstanceState) {
		// The restored index points into the freshly loaded list, so it picks the same user only
		// if the list order is unchanged.
		if (savedInstanceState != null)
			selectedIndex = savedInstanceState.getInt("mSelectedUserIndex");
		users = new ArrayList<MabUser>();
		users = ds.listUsersByDefaultRole(masterAccountId);
		MabUserContactAdapter userListAdapter = new MabUserContactAdapter(getActivity(), R.layout.mab_user_list_row, users);
		userListView.setAdapter(userListAdapter);
		if (selectedIndex != -1) {
			userListView.setSelection(selectedIndex);
			selectUser(userListView, null, selectedIndex, 0);
		}
	}

	/**
	 * Stores the position and shows that user's name and remote id from the loaded list.
	 */
	private void selectUser(AdapterView<?> arg0, View arg1,
			int arg2, long arg3) {
		selectedIndex = arg2;
		selectedNameView.setText(users.get(arg2).getDisplayName());
		selectedIdView.setText(String.valueOf(users.get(arg2).getRemoteId()));
	}

	@Override
	void initViews() {
		userListView = (ListView)getContentView().findViewById(R.id.lv_mab_user_picker);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectUser(arg0, arg1, arg2, arg3);		
			}
			
		});
		selectedNameView = (TextView)getContentView().findViewById(R.id.tv_selected_user_name);
		selectedIdView = (TextView)getContentView().findViewById(R.id.tv_selected_user_id);
	}

	@Override
	boolean validateInput(ListDatabase ds) {
		// selectUser fills the id view, and saveInput reads selectedIndex relying on this check
		// having passed.
		return !selectedIdView.getText().toString().equals("");
	}

	@Override
	boolean saveInput(ListDatabase ds) {
		getListener().onUserSelected(users.get(selectedIndex));
		return true;
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_simple_user_picker;
	}

	@Override
	String getDialogTitle() {
		return getString(R.string.mab_general_select_user);
	}

	@Override
	String getMessage2() {
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle onSaveInstanceState) {
		super.onSaveInstanceState(onSaveInstanceState);
		onSaveInstanceState.putInt("mSelectedUserIndex", selectedIndex);
	}

	public UserSelectedListener getListener() {
		return listener;
	}

	public void setListener(UserSelectedListener listener) {
		this.listener = listener;
	}


}
