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
		// -1 is set after the parent's bindViews so it overrides whatever that assigned.
		inputPosition = -1;
	}

	@Override
	public Fragment findTargetFragment() {
		FragmentManager fm = getFragmentManager();
        // The tag is built from showNegative rendered as a string.
        return (BaseFragment) fm.findFragmentByTag(String.valueOf(showNegative));
	}

}
