/*
 * Collects rich text in a dialog and hands it back as HTML. The editor is filled from the
 * INITIALVALUE argument, and OK passes the edited HTML with propertyType and dismissOverridden to
 * the target fragment. initDialog must have assigned formattedEditText and wired the bold, italic
 * and bullet toggles before onCreateDialog fills it.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

public class FormattedTextDialog extends BaseDialogFragment2 {

    MabFormattedEditText formattedEditText;
	
	public interface FormattedTextListener {
        void onTextEntered(String text, int targetType, boolean dismissOverridden);
    }

	@Override
	public int getRequestCode() {
		return 3;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_formatted_text_capture;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		// The initial value is read as HTML, so the formatting already stored is shown in the
		// editor.
		String existingValue = (String) arguments.getString("INITIALVALUE");
		formattedEditText.setTextHTML(existingValue);
		dialogBuilder.setTitle(getResources().getString(R.string.mab_general_enter_formatted_text));
		dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Fragment f = findTargetFragment();
					// Only a target that implements FormattedTextListener gets the text; with any
					// other target or none, OK just closes the dialog.
					if (f != null && f instanceof FormattedTextListener) {
		    			((FormattedTextDialog.FormattedTextListener)f).onTextEntered(formattedEditText.getTextHTML(), propertyType, dismissOverridden);
		    		}
				}
			});
		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		// The dialog is built and shown here, so the styling and window settings below act on the
		// live window.
		Dialog d =  dialogBuilder.show();
		AppUtils.styleDialog(d);
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the multi-line editor and
		// buttons stay reachable.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_ADJUST_RESIZE);
		return d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is kept across configuration changes, so its fields survive when
		// the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public void initDialog() {
		super.initDialog();
		formattedEditText = (MabFormattedEditText) findViewById(R.id.mfet_text_capture);
		ToggleButton boldButton = (ToggleButton) findViewById(R.id.btn_bold_style);
		ToggleButton italicButton = (ToggleButton) findViewById(R.id.btn_italic_style);
		ToggleButton bulletsButton = (ToggleButton) findViewById(R.id.btn_bullets);
		// Turning off single-line mode lets the editor hold several lines, which bullet lists
		// need.
		formattedEditText.setSingleLine(false);
		formattedEditText.setBoldButton(boldButton);
		formattedEditText.setItalicsButton(italicButton);
		formattedEditText.setBulletsButton(bulletsButton);
	}

}
