/*
 * Base for the app's dialog fragments. It reads the dialog's settings from the fragment arguments
 * into fields, inflates the subclass's layout and prepares an AlertDialog.Builder for subclasses
 * to finish and show. initDialog runs at the start of onCreateDialog, so a subclass override that
 * calls super first finds arguments, dialogView and dialogBuilder ready. The property level
 * decides which owning fragment, found by tag, receives results: onActivityCreated makes it the
 * target with the subclass's request code, and findTargetFragment looks it up again on demand.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialogFragment2 extends DialogFragment {

	public int propertyLevel;
	public int moduleType;
	public long moduleId;
	public long miniAppId;
	public int propertyType;
	/**
	 * The default, -1, means no screen filtering; any other value limits module listings to that
	 * screen id.
	 */
	public long screenIdFilter = defaultScreenFilter;

	public LayoutInflater layoutInflater;
	protected View dialogView;
	protected Bundle arguments;
	protected AlertDialog.Builder dialogBuilder;

	int selectedId = -1;
	boolean saveOnOk = false;
	protected boolean dismissOverridden;

	public static String
	KEY_PROPERTY_LEVEL = "PROPERTYLEVEL",
	KEY_PROPERTY_TYPE = "PROPERTYTYPE",
	KEY_MODULE_ID = "MODULEID",
	KEY_MODULE_TYPE = "MODULETYPE",
	KEY_MODULE_LIST_CSV = "MODLISTCSV",
	KEY_MINI_APP_ID = "MINIAPPID",
	KEY_NO_LAYOUT_SCREENS_ALLOWED = "NOLAYOUTSCREENSALLOWED",
	KEY_SCREEN_ID_FILTER = "SCREENIDFILTER",
	KEY_INITIAL_VALUE = "INITIALVALUE",
	KEY_SAVE_ON_OK = "SAVEONOK",
	KEY_SHOW_ALL = "SHOWALL",
	KEY_SELECTION = "SELECTION",
	KEY_ITEM_ID = "ITEMID",
	KEY_REQUEST = "REQUEST";

	static long defaultScreenFilter = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		initDialog();
		return super.onCreateDialog(savedInstanceState);
	}

	// property level 0 is a module, 1 the mini app and 2 a screen
	public Fragment findTargetFragment() {
		// Returns null when the activity or fragment manager is missing, when level 0 has no
		// module id (-1), when the level is outside 0 to 2, or when no fragment has the tag. The
		// cast assumes the host is a MabDriveRootSherlockActivity.
		FragmentManager fm;
		Fragment targetFragment = null;

		MabDriveRootSherlockActivity activity =
				(MabDriveRootSherlockActivity)this.getActivity();
		if (activity != null) {

			fm = activity.getSupportFragmentManager();

			if (fm != null) {

				if (propertyLevel == 0 &&
						moduleId != -1) {

					targetFragment = fm.findFragmentByTag(
							AppUtils.getModuleFragmentTag(moduleId));

				} else if (propertyLevel == 2) {

					targetFragment = fm.findFragmentByTag(
							AppUtils.getScreenFragmentTag());

				} else if (propertyLevel == 1) {

					targetFragment = fm.findFragmentByTag(
							AppUtils.getAppFragmentTag());

				}
			}
		}

		return targetFragment;
	}

	public void initDialog() {
		// Arguments must be present. Missing ids read as -1, but missing int keys read as 0, so an
		// unset property level means module level.
		arguments = getArguments();

		saveOnOk = arguments.getBoolean(KEY_SAVE_ON_OK, false);

		moduleType = arguments.getInt(KEY_MODULE_TYPE);
		propertyType = arguments.getInt(KEY_PROPERTY_TYPE);
		moduleId = arguments.getLong(KEY_MODULE_ID, -1);
		miniAppId = arguments.getLong(KEY_MINI_APP_ID, -1);

		propertyLevel = arguments.getInt(KEY_PROPERTY_LEVEL);

		screenIdFilter = arguments.getLong(KEY_SCREEN_ID_FILTER, defaultScreenFilter);

		// OVRDIS: the caller keeps the dialog up after OK and handles the closing itself.
		dismissOverridden = arguments.getBoolean("OVRDIS", false);

		// A layout id of 0 means no custom view; dialogView then stays null, and findViewById must
		// not be used.
		if (getLayoutResId() != 0) {
			layoutInflater = getActivity().getLayoutInflater();
			dialogView = layoutInflater.inflate(getLayoutResId(), null);
		}

		dialogBuilder = new AlertDialog.Builder(
				getActivity());

		if (dialogView != null) {
			dialogBuilder.setView(dialogView);
		}		
	}

	public abstract int getLayoutResId();

	public abstract int getRequestCode();

	@Override
	public void onDestroyView() {
		// clear the dismiss message of a retained dialog
		
		if (getDialog() != null && getRetainInstance())
		{
			// Otherwise the dismiss message sent while a retained dialog's view is torn down
			// during a configuration change would close the dialog.
			getDialog().setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining keeps the values read in initDialog across activity recreation.
		setRetainInstance(true);

		// The level picks the target as findTargetFragment does, but without its moduleId check;
		// levels outside 0 to 2 leave the target unchanged.
		switch (propertyLevel) {

		case 0: {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					AppUtils.getModuleFragmentTag(moduleId));
			this.setTargetFragment(fragment, getRequestCode());
			break;
		}
		case 1: {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					AppUtils.getAppFragmentTag());
			this.setTargetFragment(fragment, getRequestCode());
			break;
		}
		case 2: {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					AppUtils.getScreenFragmentTag());
			this.setTargetFragment(fragment, getRequestCode());
			break;
		}
		}
	}

	public View findViewById(int id) {
		return dialogView.findViewById(id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The target is cleared before saving so no fragment reference is stored with the state;
		// onActivityCreated finds it again by tag.
		setTargetFragment(null, getRequestCode());
		super.onSaveInstanceState(outState);
	}

	protected void showError(String message) {
		// The error dialog is added by a transaction on the same manager that holds this dialog,
		// under the tag ERRDLG.
		ConfirmDialogBase errorDialog = new ConfirmDialogBase();
		errorDialog.setMessage(message);
		getFragmentManager().beginTransaction().add(
				errorDialog, 
				"ERRDLG")
				.commit();
	}
}
