package uk.co.tellefen.listengine;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Formatted text dialog whose result goes to a fragment found by tag.
 */
public class FormattedTextTagDialog extends
		FormattedTextDialog {

	@Override
	public void initDialog() {
		super.initDialog();
		// Level -1 is set after the parent's initDialog, so onActivityCreated keeps the target that
		// the caller set.
		propertyLevel = -1;
	}

	@Override
	public Fragment findTargetFragment() {
		FragmentManager fm = getFragmentManager();
        // Module fragments are tagged with their module id.
        return (BaseFragment) fm.findFragmentByTag(String.valueOf(moduleId));
	}

}
