/*
 * Formatted-text dialog whose result goes to the fragment tagged "InsertCaptureDialog" in the
 * activity's support fragment manager.
 */
package uk.co.tellefen.listengine;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class InsertCaptureTextDialog extends FormattedTextDialog {

	public InsertCaptureTextDialog() {
		super();
	}

	@Override
	public Fragment findTargetFragment() {
		MabDriveRootSherlockActivity a = (MabDriveRootSherlockActivity)getActivity();
		// Returns null when the dialog is not attached to an activity, so no result is delivered.
		if(a != null) {
			FragmentManager fm = a.getSupportFragmentManager();
			if(fm != null) {
				return fm.findFragmentByTag("InsertCaptureDialog");
			}
		}
		return null;
	}
}
