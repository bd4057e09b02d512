/*
 * Value picker whose chosen module is wrapped in a ModuleRecord and passed, with propertyType, to
 * the target fragment if it implements ValuePickerListener.
 */
package uk.co.tellefen.listengine;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class TitledValuePickerDialog extends BaseValuePickerDialog {
	public interface ValuePickerListener {
		public void onValuePicked(ModuleRecord valueRecord, int targetType);
	}
	

	
	@Override
	void applySelection() {
		Fragment f = findTargetFragment();
		if (f != null && f instanceof TitledValuePickerDialog.ValuePickerListener) {
			TitledValuePickerDialog.ValuePickerListener listener = (TitledValuePickerDialog.ValuePickerListener) f;
			// An empty module name is replaced by the unset-title string, so the record always
			// carries a readable title.
			ModuleRecord result = new ModuleRecord(getSelectedModuleId(), 0, getSelectedModuleId(), getSelectedLayoutPosition(), getSelectedModuleName().equals("") ? getResources().getString(R.string.mab_general_unset_title) : getSelectedModuleName());
	    	listener.onValuePicked(result, propertyType);
		}
	}

	@Override
	boolean supportsModuleTypes() {
		// Property type 174 turns off module-type support; every other type keeps it.
		if(propertyType == 174) {
			return false;
		}
			return true;
	}
	
}
