/*
 * Builds a single-choice list from the labels in its arguments. A tap maps the tapped index to the
 * locale at the same index, passes it to the module fragment found by its id tag, then closes the
 * dialog. Cancel closes it without a change.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Picks the language that a module reads its text aloud in. The arguments hold the languages'
 * labels ("LANGS"), their locales in the same order ("LOCALES") and the index of the current one
 * (KEY_SELECTION); the module at the target gets the locale chosen.
 */
public class LanguageChooserDialog extends BaseDialogFragment2 {

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	public int getRequestCode() {
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		String[] labels = arguments.getStringArray("LANGS");
		final ArrayList<Locale> locales = (ArrayList<Locale>) arguments.getSerializable("LOCALES");
		int selection = -1;
		// The selection arrives as a string. A missing or non-numeric value falls back to -1,
		// which checks no row.
		try {
			selection = Integer.parseInt(arguments.getString(KEY_SELECTION, "-1"));
		} catch (NumberFormatException e) {
			selection = -1;
		}
		dialogBuilder.setTitle(getString(R.string.mab_language_dialog_title));
		dialogBuilder.setSingleChoiceItems(labels, selection, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The module's own fragment is tagged with its id; the tag that findTargetFragment
				// looks up belongs to the module's properties.
				Fragment target = getFragmentManager().findFragmentByTag(String.valueOf(moduleId));
				// The index check covers a locale list shorter than the labels. With no matching
				// fragment or no locales, the tap only closes the dialog.
				if (target instanceof BaseFragment && locales != null && which < locales.size()) {
					((BaseFragment) target).setTtsLocale(locales.get(which));
				}
				dialog.dismiss();
			}
		});
		// With a null listener, Cancel just dismisses the dialog.
		dialogBuilder.setNegativeButton(getString(R.string.general_cancel), null);
		return dialogBuilder.create();
	}
}
