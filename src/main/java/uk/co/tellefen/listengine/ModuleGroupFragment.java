/*
 * Lets the user pick a module group from a spinner filled from a string-array resource, shows that
 * group's description, and stores the choice as a preference. initViews finds the spinner and the
 * description view, and bindFields then fills the spinner and selects the stored index, so
 * bindFields depends on initViews having run first. Each selection, and each save, notifies the
 * host activity through OnModuleGroupSelectedListener when the activity implements that interface.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class ModuleGroupFragment extends BaseDialogFragment {

	public interface OnModuleGroupSelectedListener {
		public void onModuleGroupSelected(LabelledIndex module);
	}
	
	private Spinner moduleSpinner;
	private TextView descriptionView;
	ArrayList<LabelledIndex> groups = new ArrayList<LabelledIndex>();
	ArrayList<String> groupNames = new ArrayList<String>();

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		// The lists are rebuilt on each bind so they never carry entries from an earlier bind;
		// each label is paired with its array index, so the third name gets index 2.
		groups = new ArrayList<LabelledIndex>();
		groupNames = new ArrayList<String>();

		for (int i = 0; i < getResources().getStringArray(R.array.mab_module_group_names).length; i++) {
			groups.add(new LabelledIndex(getResources().getStringArray(R.array.mab_module_group_names)[i],i));
			groupNames.add(getResources().getStringArray(R.array.mab_module_group_names)[i]);
		}
		
		ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.mab_rnd_spinner_display_row, groupNames);
		groupAdapter.setDropDownViewResource(R.layout.mab_simple_spinner_item);
		moduleSpinner.setAdapter(groupAdapter);
		moduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				notifySelected(position);
				showDescription(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// The stored group index picks the starting row, and the spinner reports that selection
		// through onItemSelected like a user choice.
		moduleSpinner.setSelection(AppUtils.preferences.getModuleGroup());
	}
	
	protected void showDescription(int position) {
		// Leaves the text unchanged when the descriptions array has no entry at this position, for
		// example when it is shorter than the names array.
		if (descriptionView != null && position < getResources().getStringArray(R.array.mab_module_group_descs).length) {
			descriptionView.setText(getResources().getStringArray(R.array.mab_module_group_descs)[position]);
		}
	}

	protected void notifySelected(int position) {
		if (getActivity() == null || !(getActivity() instanceof OnModuleGroupSelectedListener)) return;
		OnModuleGroupSelectedListener callback = (OnModuleGroupSelectedListener) getActivity();
		LabelledIndex selectedGroup = null;
		
		// The label at the position is looked up again in groups; with duplicate labels the first
		// match wins, so a later duplicate reports the earlier index.
		if (position < groupNames.size()) {
			selectedGroup = findGroup(groupNames.get(position));
			if (selectedGroup != null && callback != null) callback.onModuleGroupSelected(selectedGroup);
		}
	}

	private LabelledIndex findGroup(String groupLabel) {
		for (LabelledIndex currGroup : groups) {
			if (currGroup.getLabel().equals(groupLabel)) return currGroup;
		}
		
		return null;
	}

	@Override
	void initViews() {
		moduleSpinner = (Spinner)getContentView().findViewById(R.id.sp_mab_module_groups);
		descriptionView = (TextView)getContentView().findViewById(R.id.tv_mab_module_group_info);
	}

	@Override
	boolean saveInput(ListDatabase db) {
		// Saving both reports the current row and stores its position index as the module group
		// preference.
		notifySelected(moduleSpinner.getSelectedItemPosition()); 
		AppUtils.preferences.setModuleGroup(moduleSpinner.getSelectedItemPosition());
		
		return true;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		return true;
	}

	@Override
	public void readArguments() {
		super.readArguments();
	}

	@Override
	String getDialogTitle() {
		return getResources().getString(R.string.mab_sel_module_group_heading);
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_select_module_group;
	}

	@Override
	String getMessage2() {
		return "";
	}

	@Override
	void onAfterShow() {
		if (getActivity() instanceof MabDriveRootSherlockActivity) {
			((MabDriveRootSherlockActivity)getActivity()).maybeShowDialog(true, false);
		}
	}
}
