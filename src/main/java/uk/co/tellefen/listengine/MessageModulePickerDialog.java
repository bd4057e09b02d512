/*
 * A value picker that, when a selection is applied, copies the chosen module's id, name and layout
 * position into up to three text views set beforehand.
 */
package uk.co.tellefen.listengine;

import android.widget.TextView;

/**
 * Picks the module that messages come from. The module chosen is written into the three views
 * given: its id, its name and its position on its screen.
 */
public class MessageModulePickerDialog extends BaseValuePickerDialog {

	private TextView moduleIdView;
	private TextView moduleNameView;
	private TextView modulePositionView;

	public void setModuleIdView(TextView view) {
		moduleIdView = view;
	}

	public void setModuleNameView(TextView view) {
		moduleNameView = view;
	}

	public void setModulePositionView(TextView view) {
		modulePositionView = view;
	}

	@Override
	void applySelection() {
		// Each view is optional and a view that was never set is skipped, so a caller can collect
		// only the parts it needs.
		if (moduleIdView != null) {
			moduleIdView.setText(String.valueOf(getSelectedModuleId()));
		}
		if (moduleNameView != null) {
			moduleNameView.setText(getSelectedModuleName());
		}
		if (modulePositionView != null) {
			modulePositionView.setText(String.valueOf(getSelectedLayoutPosition()));
		}
	}

	/** Only modules that exist can send messages. */
	@Override
	boolean supportsModuleTypes() {
		return false;
	}

	@Override
	public int getRequestCode() {
		return 6;
	}
}
