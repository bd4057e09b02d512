/*
 * Shows a small actions dialog for a list, titled from the "IT" argument, and turns each button
 * press into a call on a LoadListener before dismissing itself. The delete-all and delete-done
 * buttons are wired only when the current user's effective role passes MabUser.isAllowedTransition
 * with 0; otherwise both are hidden. The edit-details button is wired in every case. The click
 * handlers call the listener directly, so setListener must be called before the dialog is used.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class ListActionsFragment extends BaseDialogFragment {
	private TextView titleView;
	LoadListener listener;
	private Button deleteDoneButton;
	private Button editDetailsButton;
	private Button deleteAllButton;
	
	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {}

	@Override
	boolean saveInput(ListDatabase db) {
		// Nothing is stored here; saving only closes the dialog and reports success.
		dismiss();	
		return true;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		
		return true;
	}

	@Override
	String getDialogTitle() {
		return getResources().getString(R.string.mab_list_actions_dialog_title);
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_list_actions;
	}

	@Override
	String getMessage2() {
		return null;
	}

	@Override
	public void readArguments() {
		super.readArguments();
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}
	
	@Override
	void initViews() {
		this.titleView = (TextView)getContentView().findViewById(R.id.tv_item_title);
		titleView.setText(getArguments().getString("IT"));
		deleteAllButton = (Button)getContentView().findViewById(R.id.btn_mab_list_delete_all); 
		deleteDoneButton = (Button)getContentView().findViewById(R.id.btn_mab_list_delete_done_items);
		MabUser   theUser = AppContextProvider.getInstance().getCurrentUser();
		int theRole = theUser.getEffectiveRole();
		if (MabUser.isAllowedTransition( theRole, 0)) {
			deleteAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Delete-all is signalled through onLoadStarted, and delete-done below through
					// onLoadFailed.
					listener.onLoadStarted();
					dismiss();
				}
				
			});
			deleteDoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onLoadFailed();
					dismiss();
				}
				
			});
		} else {
			deleteAllButton.setVisibility(View.GONE);
			deleteDoneButton.setVisibility(View.GONE);
		}
		editDetailsButton = (Button)getContentView().findViewById(R.id.btn_mab_list_edit_details);
		editDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Forwards inputPosition and itemId with the edit request.
				listener.onLoaded(inputPosition, itemId);
				dismiss();
			}
			
		});
	}
	
	
}
