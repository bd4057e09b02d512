package uk.co.tellefen.listengine;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class InsertCaptureTextDialog extends FormattedTextDialog {

	public InsertCaptureTextDialog() {
		super();
	}

	@Override
	public Fragment findTargetFragment() {
		// The cast throws if the host activity is of another type; a null activity gives no
		// target.
		MabDriveRootSherlockActivity a = (MabDriveRootSherlockActivity)s();
		if(a != null) {
			FragmentManager fm = a.l();
			if(fm != null) {
				return fm.findFragmentByTag("InsertCaptureDialog");
			}
		}
		return null;
	}
}
