/*
 * Collects a file name in a dialog built through BaseDialogFragment's hooks. initViews finds the
 * text field, bindFields fills it, validateInput rejects a blank entry and saveInput reports the
 * trimmed name. The listener comes from the constructor or, after the fragment is re-created
 * through the no-argument constructor, from the parent fragment or the activity.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

/**
 * Asks for a file name, starting from the given one. OK hands a non-empty name to the listener;
 * cancel tells the listener that no name was given.
 */
public class FileNameDialog extends BaseDialogFragment {

	public interface FileNameListener {
		void onFileNameEntered(String fileName);

		void onFileNameCancelled();
	}

	private FileNameListener listener;
	private String initialName = "";
	private EditText nameField;

	public FileNameDialog() {
	}

	public FileNameDialog(FileNameListener listener, String initialName) {
		this.listener = listener;
		// A null start name becomes "" so that setText always gets a string.
		this.initialName = initialName == null ? "" : initialName;
	}

	/** The listener given, or after re-creation the parent fragment or the activity. */
	private FileNameListener getListener() {
		// The lookup runs only while no listener is known. A listener once found is cached for
		// later calls, with the parent fragment tried before the activity.
		if (listener == null) {
			Fragment parent = getParentFragment();
			if (parent instanceof FileNameListener) {
				listener = (FileNameListener) parent;
			} else if (getActivity() instanceof FileNameListener) {
				listener = (FileNameListener) getActivity();
			}
		}
		return listener;
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_file_name;
	}

	@Override
	void initViews() {
		nameField = (EditText) getContentView().findViewById(R.id.et_mab_file_name);
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		// Fills the field only on first creation, so that after re-creation the field keeps the
		// text the user had typed.
		if (savedInstanceState == null) {
			nameField.setText(initialName);
		}
	}

	@Override
	boolean validateInput(ListDatabase db) {
		// Whitespace-only input counts as empty: "  " trims to "", and the result is false.
		if (nameField.getText().toString().trim().equals("")) {
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_file_name_dialog_title));
			return false;
		}
		return true;
	}

	@Override
	String getDialogTitle() {
		return getString(R.string.mab_file_name_dialog_title);
	}

	@Override
	String getMessage2() {
		return "";
	}

	@Override
	boolean saveInput(ListDatabase db) {
		if (getListener() != null) {
			getListener().onFileNameEntered(nameField.getText().toString().trim());
		}
		// The result is true whether or not a listener was found.
		return true;
	}

	/** Cancel: no name. */
	@Override
	public boolean shouldRefreshOnSave() {
		if (getListener() != null) {
			getListener().onFileNameCancelled();
		}
		return true;
	}
}
