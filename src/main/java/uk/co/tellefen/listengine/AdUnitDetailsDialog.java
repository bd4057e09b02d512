/*
 * Edits one contact action for an ad unit in a form dialog and reports the result to a listener.
 * BaseDialogFragment drives it: readArguments takes the action as JSON plus a property type,
 * initViews finds the views and wires the radio buttons, and bindFields fills them from the parsed
 * action. On OK, validateInput and then saveInput build a new ContactAction from the form and pass
 * it on. The radio buttons map to type codes 1 URL, 2 phone, 3 email and 4 choose, and each shows
 * only the input rows its type needs. The advertiser user can be picked through a UserPickerDialog
 * that writes back through onUserSelected.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitDetailsDialog extends BaseDialogFragment implements UserPickerDialog.UserSelectedListener {
	/**
	 * JSON of the action being edited, from the "JSS" argument; null or empty means a new, empty
	 * action.
	 */
	private String jsonSettings;
	private ContactAction adUnit;
	/**
	 * Property type from the "PT" argument, passed unchanged to the save listener.
	 */
	private int propertyType;
	private EditText phoneField;
	private EditText launchUrlField;
	private EditText emailField;
	private RadioButton emailRadio;
	private RadioButton urlRadio;
	private RadioButton phoneRadio;
	private RadioButton chooseRadio;
	private LinearLayout emailContainer;
	private LinearLayout urlContainer;
	private EditText userNameField;
	private EditText userIdField;
	private LinearLayout phoneContainer;
	private TextView previewView;
	private Button selectButton;
	private AdUnitSaveListener listener;
	private LinearLayout userContainer;

	public static interface AdUnitSaveListener {
		public void onAdUnitSaved(ContactAction adUnit, int variableType, TextView previewTextView);
	}
	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_ad_unit_details;
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		// Without settings, serializes ContactAction.empty() so the block below has JSON to parse;
		// a JSONException here leaves jsonSettings empty and the form unfilled.
		if (jsonSettings == null || jsonSettings.equals("")) {
			try {
				ContactAction u = ContactAction.empty();
				JSONObject jo = ContactAction.toJson(u);
				jsonSettings = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jsonSettings != null && !jsonSettings.equals("")) {
			try {
				// Runs after initViews, so the fields exist and the radio listeners are already
				// wired, and setChecked below also sets which containers show. A type outside 1..4
				// leaves every radio unchecked, and the containers keep their current visibility.
				JSONObject j = new JSONObject(jsonSettings);
				adUnit = ContactAction.fromJson(j);
				// The action's timestamp value serves as the user id here and is looked up in the
				// database for the display name.
				userNameField.setText(db.getUserName(adUnit.getTimestamp()));
				userIdField.setText(String.valueOf(adUnit.getTimestamp()));
				launchUrlField.setText(adUnit.getUrl());
				emailField.setText(adUnit.getEmail());
				phoneField.setText(adUnit.getPhone());
				emailRadio.setChecked(adUnit.getType() == 3);
				urlRadio.setChecked(adUnit.getType() == 1);
				phoneRadio.setChecked(adUnit.getType() == 2);
				chooseRadio.setChecked(adUnit.getType() == 4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens no picker: it finds a picker still held by the fragment manager under the
	 * "UserPickerDialog" tag and points its callback back at this dialog.
	 */
	private void showUserPicker() {
		Fragment frag = getFragmentManager().findFragmentByTag("UserPickerDialog");
		if (frag != null) {
			((UserPickerDialog)frag).setListener(this);
		}
	}

	@Override
	void initViews() {
		showUserPicker();
		userContainer = (LinearLayout)getContentView().findViewById(R.id.ll_advertiser_user);
		userNameField = (EditText)getContentView().findViewById(R.id.et_ad_unit_advertiser_user_name);
		userIdField = (EditText)getContentView().findViewById(R.id.et_ad_unit_advertiser_user_id);
		selectButton = (Button)getContentView().findViewById(R.id.btn_ad_unit_select_advertiser);
		if (canSelectAdvertiser()) {
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserPickerDialog picker = new UserPickerDialog();
					Bundle args = new Bundle();
					// The master account id goes in under both KEY_MINI_APP_ID and "MAID", with
					// this dialog's dismiss-override flag alongside.
					args.putLong(BaseValuePickerDialog.KEY_MODULE_ID, moduleId);
					args.putLong(BaseValuePickerDialog.KEY_MINI_APP_ID, masterAccountId);
					args.putLong("MAID", masterAccountId);
					args.putBoolean("OVRDIS", dismissOverridden);
					picker.setArguments(args);
					picker.setListener(AdUnitDetailsDialog.this);
					FragmentTransaction t = getFragmentManager().beginTransaction();
					t.add(picker, "UserPickerDialog");
					t.commit();
				}
			});
		} else {
			userContainer.setVisibility(View.GONE);
		}

		emailContainer = (LinearLayout)getContentView().findViewById(R.id.ll_mab_ad_email_container);
		urlContainer = (LinearLayout)getContentView().findViewById(R.id.ll_mab_ad_url_container);
		phoneContainer = (LinearLayout)getContentView().findViewById(R.id.ll_mab_ad_phone_container);
		launchUrlField = (EditText)getContentView().findViewById(R.id.et_mab_ad_launch_url);
		phoneField = (EditText)getContentView().findViewById(R.id.et_mab_ad_phone);
		emailField = (EditText)getContentView().findViewById(R.id.et_mab_ad_email);
		chooseRadio = (RadioButton)getContentView().findViewById(R.id.rb_mab_ad_action_choose);
		// The choose action shows all three input rows, and the other radios show only their own.
		// Unchecking does nothing, because the newly checked button's listener sets the layout.
		chooseRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					emailContainer.setVisibility(View.VISIBLE);		
					urlContainer.setVisibility(View.VISIBLE);
					phoneContainer.setVisibility(View.VISIBLE);
				}
			}

		});
		emailRadio = (RadioButton)getContentView().findViewById(R.id.rb_mab_ad_action_email);
		emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					emailContainer.setVisibility(View.VISIBLE);		
					urlContainer.setVisibility(View.GONE);
					phoneContainer.setVisibility(View.GONE);
				}
			}
		});
		urlRadio = (RadioButton)getContentView().findViewById(R.id.rb_mab_ad_action_url);
		urlRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					emailContainer.setVisibility(View.GONE);		
					urlContainer.setVisibility(View.VISIBLE);
					phoneContainer.setVisibility(View.GONE);
				}
			}
		});
		phoneRadio = (RadioButton)getContentView().findViewById(R.id.rb_mab_ad_action_phone);
		phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					emailContainer.setVisibility(View.GONE);		
					urlContainer.setVisibility(View.GONE);	
					phoneContainer.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	boolean validateInput(ListDatabase db) {
		// Each type requires only its own field. For example, type 4 with an email and a phone
		// counts 2 and passes, while only a URL counts 1 and fails. Type 0, with no radio checked,
		// passes with no check.
		int selectedType = getSelectedActionType();
		boolean isValid = true;
		String error = "";
		if (selectedType == 2 && phoneField.getText().toString().equals("")) {
			isValid = false;
			error = getResources().getString(R.string.mab_ad_unit_no_phone);
		} else if (selectedType == 1 && launchUrlField.getText().toString().equals("")) {
			isValid = false;
			error = getResources().getString(R.string.mab_ad_unit_no_website);
		} else if (selectedType == 3 && emailField.getText().toString().equals("")) {
			isValid = false;	
			error = getResources().getString(R.string.mab_ad_unit_no_email);
		} else if (selectedType == 4) {
			// the "choose" action needs at least two filled-in contact options
			int count = emailField.getText().toString().equals("") ? 0 : 1;
			count += launchUrlField.getText().toString().equals("") ? 0 : 1;
			count += phoneField.getText().toString().equals("") ? 0 : 1;
			if (count < 2) {
				isValid = false;
				error = getResources().getString(R.string.mab_ad_unit_no_choice);
			}
		}
		// Shows the error in a ConfirmDialogBase and returns false, which keeps this dialog open.
		if (!isValid) {
			ConfirmDialogBase dlg = new ConfirmDialogBase();
			dlg.setMessage(error);
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.add(dlg, "ERRDLG").commit();
		}
		return isValid;
	}

	@Override
	boolean saveInput(ListDatabase db) {
		// Returning true lets the base class dismiss even when no listener is set.
		if (listener != null) {
			listener.onAdUnitSaved(this.buildAdUnit(), propertyType, this.getPreviewView());
		}
		return true;
	}

	@Override
	String getMessage2() {
		return null;
	}

	protected void setListener(AdUnitSaveListener listener) {
		this.listener = listener;
	}

	@Override
	String getDialogTitle() {
		return getResources().getString(R.string.mab_ad_unit_dialog_title);
	}

	public TextView getPreviewView() {
		return previewView;
	}

	@Override
	public void readArguments() {
		super.readArguments();
		Bundle args = getArguments();
		if (args != null) {
			jsonSettings = args.getString("JSS");
			propertyType = args.getInt("PT");
		}
	}

	/**
	 * An empty id field gives user id 0; text that is not a number makes Long.valueOf throw
	 * NumberFormatException, which the base class's OK handler catches and prints.
	 */
	private ContactAction buildAdUnit() {
		return new ContactAction(getSelectedActionType(), launchUrlField.getText().toString(), phoneField.getText().toString(), emailField.getText().toString(), userIdField.getText().toString().equals("") ? 0 : Long.valueOf(userIdField.getText().toString()));
	}

	/**
	 * Checks email, URL, phone, choose in that order and returns 0 when none is checked.
	 */
	private int getSelectedActionType() {
		if (emailRadio.isChecked()) return 3;
		else if (urlRadio.isChecked()) return 1;
		else if (phoneRadio.isChecked()) return 2;
		else if (chooseRadio.isChecked()) return 4;
		return 0;
	}

	@Override
	public void onUserSelected(MabUser user) {
		// set the id into the text field
		userIdField.setText(String.valueOf(user.getRemoteId()));
		userNameField.setText(user.getDisplayName());
		
	}
	/**
	 * Hook for subclasses; returning false hides the whole advertiser row.
	 */
	boolean canSelectAdvertiser() {
		return true;
	}
}
