/*
 * Shows a single-choice list of one module property's options, with the row for the module's
 * stored value ticked. A tap stores the tapped index as that property and passes it to the
 * module's fragment through onNumberResult. getPropertyId picks both the property and, through
 * ListEngineConfig, the options array, so subclasses change only that number. The module id, mini
 * app id and title are kept in fields rather than fragment arguments, and the retained instance
 * keeps them across configuration changes.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Lets the user choose one option of a module's list, here the order of its items (property 172).
 * The choice is stored as the module's property and handed to the module at once.
 */
public class ModuleOptionsDialog extends DialogFragment {

	/**
	 * Set by the three-argument constructor or by setModuleFragment before the dialog is shown; -1
	 * means none was given.
	 */
	protected long moduleId = -1;
	protected long miniAppId = -1;
	protected String activityTag = "";
	private BaseFragment moduleFragment;

	public ModuleOptionsDialog() {
	}

	public ModuleOptionsDialog(long miniAppId, String activityTag) {
		this.miniAppId = miniAppId;
		this.activityTag = activityTag;
	}

	protected ModuleOptionsDialog(long moduleId, long miniAppId, String activityTag) {
		this(miniAppId, activityTag);
		this.moduleId = moduleId;
	}

	/** The module whose option this is. */
	public void setModuleFragment(BaseFragment fragment) {
		moduleFragment = fragment;
		moduleId = fragment.moduleId;
	}

	/** The property that the options set. */
	int getPropertyId() {
		return 172;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this object, with its fields and moduleFragment, when the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		// The stored value is the option's index in the array and is used as the ticked row. With
		// nothing stored the first option (0) is ticked, and a stored 2 ticks the third.
		int current = db.getPropertyInteger(moduleId, Integer.valueOf((int) miniAppId), getPropertyId(), 0);
		db.closeDatabase();
		String[] options = getResources().getStringArray(ListEngineConfig.getOptionsArrayResId(getPropertyId()));
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(activityTag);
		builder.setSingleChoiceItems(options, current, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyOption(which);
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private void applyOption(int option) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		db.setModuleProperty(moduleId, getPropertyId(), Integer.valueOf(option), 1);
		db.closeDatabase();
		// moduleFragment is set only through setModuleFragment. Otherwise the fragment is looked
		// up with the module id as its tag, and when nothing matches the choice is only stored.
		BaseFragment module = moduleFragment;
		if (module == null) {
			// A module's fragment is tagged with its id (getModuleFragmentTag tags its properties).
			Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(moduleId));
			module = f instanceof BaseFragment ? (BaseFragment) f : null;
		}
		if (module != null) {
			module.onNumberResult(getPropertyId(), option);
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the view's teardown during a configuration change
		// from dismissing the retained dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
