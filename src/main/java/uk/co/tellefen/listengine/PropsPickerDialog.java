/*
 * Multi-select dialog listing the property types allowed for a module, the mini app or a screen,
 * as chosen by the property level. The preselection comes from the selection key, or after
 * recreation from the saved list. Each tap toggles a row's selected flag and refreshes the
 * adapter. On OK, the selected caption indexes are joined into a comma-separated string and
 * passed, with the property type, to the target fragment if it implements PropsPickerListener.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class PropsPickerDialog extends BaseDialogFragment2 {

	/**
	 * Used only at screen level. It is not read from the arguments, so it must be set through
	 * setScreenId before the dialog is created.
	 */
	private int screenId;

	ArrayList<PropertySelectionItem> properties = null;
	PropertySelectionAdapter propertyAdapter;

	ListView propertyList;
	String selectionKey = "";
	ArrayList<String> selectedKeys;

	private TextView emptyView;

	@Override
	public void initDialog() {
		super.initDialog();
		propertyList = (ListView)dialogView.findViewById(R.id.lv_properties);

		emptyView = (TextView)dialogView.findViewById(R.id.tv_empty_list);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		if (savedInstanceState != null) {
			selectedKeys = (ArrayList<String>) savedInstanceState.getStringArrayList("mSelections");
		} else {
			// A fresh dialog splits selectionKey, set through setSelectionKey, with
			// DialogUtils.splitStrings.
			selectedKeys = DialogUtils.splitStrings(getSelectionKey());
		}

		propertyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				properties.get(position).setSelected(
						!properties.get(position).isSelected());
				((PropertySelectionAdapter)propertyList.getAdapter()).notifyDataSetChanged();
			}
		});

		populateProperties();

		dialogBuilder.setTitle(getResources().getString(getTitleResId()));

		// Set up the buttons
		dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok),
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {

						// The target is looked up by tag at click time; nothing is sent when it is
						// missing or is not a PropsPickerListener.
						Fragment targetFragment = findTargetFragment();
						if (targetFragment != null) {

							if (targetFragment instanceof PropsPickerListener) {

								// Selected caption indexes are joined in list order. For example,
								// rows with indexes 3 and 7 selected give "3,7", and no selection
								// gives an empty string.
								String result = "";
								for (PropertySelectionItem item: properties) {
									if (item.isSelected()) {
										if (result.equals("")) {
											result = String.valueOf(item.getCaptionIndex());
										} else {
											result = result + "," + String.valueOf(item.getCaptionIndex());
										}
									}
								}

								((PropsPickerListener)targetFragment).onPropertiesSelected(
										result, propertyType);
							}
						}
					} 
				});
		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel),
				new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
						// ignore and dismiss the dialog
					} 
		});
		return dialogBuilder.show();		
	}
	
	int getTitleResId() {
		return R.string.mab_general_select_user_options;
	}
	
	private void populateProperties() {
		properties = new ArrayList<PropertySelectionItem>();

		// get properties for the correct level
		int[] allowedTypes = null;

		// Screen level uses the screen's own property types when it has any, otherwise the default
		// screen set. A level outside 0 to 2 leaves allowedTypes null and the list empty.
		switch (propertyLevel) {
		// module level
		case 0: {
			allowedTypes = AppUtils.getModulePropertyTypes(
				moduleType);

			break;
		}

		// mini app level
		case 1: {
			allowedTypes = AppUtils.getAppPropertyTypes();
			break;
		}

		// screen level
		case 2: {
			if (AppUtils.hasScreenSpecificProperties(screenId)) {
				allowedTypes = AppUtils.getScreenPropertyTypes(screenId, false);
			} else {
				allowedTypes = AppUtils.getDefaultScreenPropertyTypes();				
			}
			break;
		}

		}

		if (allowedTypes != null) {

			// decide whether to show all properties now
			boolean showAll;
			// Module level reads KEY_SHOW_ALL, which defaults to true; other levels ask
			// shouldShowAll, which returns true here. When showAll is false, only types in a
			// selectable category are listed.
			if (propertyLevel == 0) {
				showAll = getArguments().getBoolean(KEY_SHOW_ALL, true);
			} else {
				showAll = shouldShowAll();
			}

			for (int i = 0; i < allowedTypes.length; i++) {

				if (showAll || isPropertyAllowed(allowedTypes[i])) {
					boolean selected = false;
					// A row starts selected when the decimal string of its type is among
					// selectedKeys.
					if (selectedKeys.contains(String.valueOf(allowedTypes[i]))) {
						selected = true;
					}
					properties.add(new PropertySelectionItem(allowedTypes[i], selected));
				}
			}
		}

		propertyAdapter = new PropertySelectionAdapter(this.getActivity(),
				R.layout.mab_property_row,
				properties);

		propertyList.setAdapter(propertyAdapter);
		propertyList.setEmptyView(emptyView);

	}

	boolean isPropertyAllowed(int propertyType) {
		return AppUtils.isSelectableCategory(
				AppUtils.getPropertyType(propertyType));
		}

	boolean shouldShowAll() {
		return true;
	}	
	
	public String getSelectionKey() {
		return selectionKey;
	}

	public void setSelectionKey(String selectionKey) {
		this.selectionKey = selectionKey;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// selectedKeys is rebuilt from the current row flags so that toggles made in this session
		// survive recreation.
		selectedKeys = new ArrayList<String>();
		for (PropertySelectionItem item: properties) {
			if (item.isSelected()) {
				selectedKeys.add(String.valueOf(item.getCaptionIndex()));
			}
		}
		outState.putStringArrayList("mSelections", selectedKeys);
		super.onSaveInstanceState(outState);
	}

	 public void setScreenId(int screenId) {
		this.screenId = screenId;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_select_properties;
	}

	@Override
	public int getRequestCode() {
		// Request code 11 is used when this dialog is set as its owning fragment's target.
		return 11;
	}

	public interface PropsPickerListener {

		void onPropertiesSelected(String result, int propType);

	}
}
