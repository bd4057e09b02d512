/*
 * Lets the user pick one entry from the app's color palette in a grid and hands the entry's
 * generated id to the caller. onCreateDialog reads the arguments, loads the palette list and
 * palette option for the mini app, and fills the grid, keeping selectedEntry and selectedColor in
 * step as the user taps. OK sends ColorPickerDialog.generateId(selectedEntry) with the property
 * type to the listener set through setListener or, without one, to a fragment found by tag.
 * onSaveInstanceState keeps the chosen index across re-creation.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class ColorPaletteDialog extends DialogFragment {
	public Integer selectedEntry;
	protected String selectedColor = "";
	private ColorSelectListener listener;
	private ArrayList<String> colorEntries;
	private long moduleId;
	private long miniAppId;
	private int propertyType;
	private int colorPaletteId = -1;
	private int propertyLevel;
	private boolean cancelable = true;
	public ColorPaletteDialog(boolean cancelable) {
		super();
		selectedEntry = -1;
		this.cancelable = cancelable;
	}

	public ColorPaletteDialog() {
		super();
		selectedEntry = -1;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments bundle is required; these reads fail without it.
		Bundle args = getArguments();
		propertyType = args.getInt("PROPERTYTYPE");
		moduleId = args.getLong("MODULEID", -1);
		miniAppId = args.getLong("MINIAPPID", -1);
		propertyLevel = args.getInt("PROPERTYLEVEL");
		if (savedInstanceState != null) {
			// Restores the entry saved in onSaveInstanceState(Bundle) so rotation keeps the user's choice over
			// INITIALVALUE.
			selectedEntry = savedInstanceState.getInt("SELECTEDCOLORPALETTEENTRY");
		} else {
			// The chosen index must be valid for the palette list, since get() below throws
			// otherwise.
			selectedEntry = args.getInt("INITIALVALUE", 0);
		}
		colorEntries = AppUtils.getPaletteColors(getActivity(), miniAppId);
		selectedColor = colorEntries.get(selectedEntry);
		LayoutInflater factory = getActivity().getLayoutInflater();
		int checkboxLayout = R.layout.mab_dialog_color_palette_picker;
		final View textEntryView = factory.inflate(checkboxLayout, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(textEntryView);
		GridView options = (GridView)textEntryView.findViewById(R.id.gv_color_palette_entries);
		final TextView entryView = (TextView)textEntryView.findViewById(R.id.tv_ma_selected_color_palette_entry);
		final TextView colorView = (TextView)textEntryView.findViewById(R.id.tv_ma_selected_palette_color);
		ListDatabase database = new ListDatabase(getActivity());
		AppUtils.openDatabase(database, null, null);
		// Reads integer property 35 for the mini app with default 1 and maps it through
		// ListEngineConfig; the result feeds the grid adapter and the theme variant for the
		// preview colour.
		colorPaletteId = ListEngineConfig.getOptionValue(35, database.getPropertyInteger(miniAppId, null, 35, 1));
		database.closeDatabase();
		// Any index other than -1 fills the preview before the first tap.
		if (selectedEntry != null && selectedEntry != -1) {
			this.updateSelection(entryView, colorView);
		}
		options.setAdapter(new ColorPaletteAdapter(getActivity(), colorEntries, colorPaletteId, miniAppId));
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedEntry = position;
				selectedColor = colorEntries.get(selectedEntry);
				updateSelection(entryView, colorView);
			}
		});

		alert.setTitle(getResources().getString(R.string.mab_general_select_palette_color));
		alert.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The host must be a MabDriveRootSherlockActivity or this cast throws. The
				// AlertDialog dismisses itself after these builder listeners run, so both buttons
				// close it.
				MabDriveRootSherlockActivity activity = (MabDriveRootSherlockActivity)getActivity();
				if (activity != null) {
					FragmentManager t = activity.getSupportFragmentManager();
					final FragmentManager trans = t;
					if (trans != null) {
						if (getListener() != null) {
							getListener().onColorSelected(ColorPickerDialog.generateId(selectedEntry), propertyType);
						} else {
							Fragment frag = null;
							// Without a listener the target is found by propertyLevel: 0 with a
							// module id uses the module tag, 1 the app tag, 2 the screen tag, and
							// -1 the module id itself, so moduleId 42 looks for tag "42". Any
							// other level, or no match, sends nothing.
							if (propertyLevel == 0 && moduleId != -1) {
								frag = trans.findFragmentByTag(AppUtils.getModuleFragmentTag(moduleId));
							} else if (propertyLevel == 2) {
								frag = trans.findFragmentByTag(AppUtils.getScreenFragmentTag());
							} else if (propertyLevel == 1) {
								frag = trans.findFragmentByTag(AppUtils.getAppFragmentTag());
							} else if (propertyLevel == -1) {
								frag = trans.findFragmentByTag(Long.valueOf(moduleId).toString());
							}

							// The fragment found must implement ColorSelectListener or this cast
							// throws ClassCastException.
							if (frag != null) {
								((ColorSelectListener)frag).onColorSelected(ColorPickerDialog.generateId(selectedEntry), propertyType);
							}
						}
					}
				}
				return;
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});
		AlertDialog dialog = alert.show();
		return dialog;
	}

	/**
	 * Both labels show the generated id for the index, while the background is the stored colour
	 * resolved against the palette's theme variant.
	 */
	private void updateSelection(final TextView entryView, final TextView colorView) {
		entryView.setText(ColorPickerDialog.generateId(this.selectedEntry));
		int colorInt = AppUtils.resolveColor(getActivity(), miniAppId, selectedColor, AppUtils.themeVariant(colorPaletteId));
		colorView.setBackgroundColor(colorInt);
		colorView.setText(ColorPickerDialog.generateId(this.selectedEntry));
	}


	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle args) {
		args.putInt("SELECTEDCOLORPALETTEENTRY", selectedEntry);
		super.onSaveInstanceState(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the constructor's cancelable flag as the retain-instance setting; a dialog rebuilt
		// through the no-arg constructor gets true.
		this.setRetainInstance(cancelable);
	}


	/**
	 * Receives the generated id of the chosen entry, not the colour string held in colorEntries.
	 */
	public static interface ColorSelectListener {
		public void onColorSelected(String selectedColor, int propertyType);
	}

	public ColorSelectListener getListener() {
		return listener;
	}

	public void setListener(ColorSelectListener listener) {
		this.listener = listener;
	}
}
