/*
 * Shows an import error and, when the dialog's input is saved, shares the error text through the
 * activity's permissionRequester. The share runs in an AsyncLoadTask that shows a toast and
 * progress bar first, then hides the bar and records the result in shareDone.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class ImportErrorDialog extends BaseDialogFragment {
	private TextView errorMessageView;
	private ProgressBar errorProgressBar;
	private String errorMessage = "";
	private boolean shareDone = false;
	
	
	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		// No fields to bind for this dialog
	}

	@Override
	void initViews() {
		errorProgressBar = (ProgressBar) getContentView().findViewById(R.id.pb_import_table_error);
		errorMessageView = (TextView) getContentView().findViewById(R.id.tv_import_error_message);
	}

	@Override
	boolean saveInput(final ListDatabase db) {
		// Sharing starts only while no share has succeeded; the method returns shareDone as it
		// stands now, which the task sets only when it finishes, so the call that starts a share
		// returns false.
		if(!shareDone) {
			new AsyncLoadTask(null, false) {
				@Override
				protected void onPreExecute() {
					DialogUtils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.mab_general_sharing_msg));
					errorProgressBar.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}
				@Override
				protected void finishSync(Boolean shared) {
					super.finishSync(shared);
					errorProgressBar.setVisibility(View.GONE);
					shareDone = shared;
				}
				@Override
				protected Boolean doSync(Boolean... params) {
					// The error text from onRefresh2 is passed to shareFile together with the
					// fixed "reader" and "anyone" arguments.
					return ((MabActivity)getActivity()).permissionRequester
							.shareFile(onRefresh2(), null, 
							"reader", "anyone");
				}
				@Override
				protected void onPostExecute(Boolean result) {
					finishSync(result);
				}
			}.execute();
		}
		return shareDone;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		return true;
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_import_table_error;
	}

	@Override
	String getDialogTitle() {
		return "Import error";
	}

	@Override
	String getMessage2() {
		return "Sorry something went wrong";
	}

	public String onRefresh2() {
		// Empty until setErrorMessage is called.
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage2) {
		this.errorMessage = errorMessage2;
	}


}
