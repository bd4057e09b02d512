/*
 * Edits a single URL: readArguments takes it from the "URL" argument, bindFields puts it into the
 * text field, and saving passes the normalized text to the listener when one is set.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import com.catalistapp.mab.R;

public class UrlEditFragment extends BaseDialogFragment {
	public interface OnUrlEnteredListener {
		public void onUrlEntered(String url);
	}
	
	private EditText urlField;
	UrlEditFragment.OnUrlEnteredListener listener = null;
	private String url = "";

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		urlField.setText(url);
	}

	@Override
	void initViews() {
		urlField = (EditText)getContentView().findViewById(R.id.et_url);
	}

	@Override
	boolean saveInput(ListDatabase db) {
		// The text goes through AppUtils.normalizeUrl before the callback; with no listener the
		// input is dropped, but saving still reports success.
		if (listener != null) listener.onUrlEntered(
				AppUtils.normalizeUrl(urlField.getText().toString()));
		return true;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		return true;
	}

	@Override
	public void readArguments() {
		super.readArguments();
		this.url = getArguments().getString("URL");
	}

	public void setListener(OnUrlEnteredListener listener) {
		this.listener = listener;
	}
	
	@Override
	String getDialogTitle() {
		return "URL";
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_url;
	}

	@Override
	String getMessage2() {
		return "";
	}
	
	
}
