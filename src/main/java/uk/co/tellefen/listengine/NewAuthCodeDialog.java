/*
 * Dialog that shows a user's name and a generated auth code, which can be regenerated or sent by
 * email. readArguments supplies the name, id and email from "USNM", "USID" and "USEM". bindFields
 * then generates the first code for the master account. Sending runs SendAuthEmailTask: it checks
 * the entered code on the UI thread, then reads a stored property and sends the email in the
 * background, and optionally shows the outcome in a toast. Saving and validation always succeed,
 * because the dialog stores nothing itself.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class NewAuthCodeDialog extends BaseDialogFragment {

	private long userId = -1;
	private String userEmail;
	private String userName = "";

	private TextView currentUserName;
	private EditText authCodeInput;

	/**
	 * Being static, the task keeps its own Context and copies of the values it needs, instead of
	 * reaching into the dialog.
	 */
	private static class SendAuthEmailTask extends AsyncTask<Void, String, Boolean> {

		String storedCode = "";
		String enteredCode = "";
		long userId = 0;
		long secondaryId = 0;
		boolean codeValid = false;
		private Context context;
		private String userEmail = "";
		private boolean showMessage = false;

		SendAuthEmailTask(Context context, long userId, long secondaryId, String userEmail, String enteredCode, boolean showMessage) {
			super();
			this.userId = userId;
			this.secondaryId = secondaryId;
			this.userEmail = userEmail;
			this.context = context;
			this.enteredCode = enteredCode;
			this.showMessage = showMessage; 
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return verifyAndSave(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showSendResult(result);
		}

		/**
		 * An invalid code skips the database and the network call and returns false, so the toast
		 * also reports "Failed".
		 */
		protected Boolean verifyAndSave(Void... params) {
			boolean result = false;
			if(codeValid) {
				ListDatabase db = new ListDatabase(context);
				AppUtils.openDatabase(db, null, null);
				// Reads property text (4, 1) for the task's userId, which holds the master account
				// id passed in from initViews.
				storedCode = db.getPropertyText(userId, null, 4, 1);
				db.closeDatabase();
				result = CatalistApi.sendAuthEmail(userEmail, enteredCode, storedCode, userEmail);
			}
			return result;
		}

		protected void showSendResult(Boolean result) {
			super.onPostExecute(result);
			if(showMessage) {		
				DialogUtils.showLongToast(context, 
						context.getString(R.string.mab_auth_code_msg) + " " + userEmail + " - " + (result ? "OK" : "Failed"));
			}
		}

		/**
		 * onPreExecute runs on the UI thread before doInBackground, so codeValid is set before
		 * verifyAndSave reads it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AuthCodeHelper authCode = new AuthCodeHelper(userEmail, userId);
			codeValid = authCode.verifyAuthCode(context, userId, enteredCode, false);
			if(!codeValid) {
				DialogUtils.showLongToast(context, "Code invalid"); 
			}
				
		}
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_new_auth_code;
	}

	@Override
	String getDialogTitle() {
		return getResourcesContext().getString(R.string.mab_users_new_auth_code_heading);
	}

	@Override
	void initViews() {

		Button sendAuthEmailButton = (Button) getContentView().findViewById(R.id.btn_send_auth_email);
		sendAuthEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The master account id is passed as the task's userId and the dialog's user id as
				// secondaryId.
				SendAuthEmailTask sendAuthCode = new SendAuthEmailTask(getHostActivity(), masterAccountId, userId, userEmail, authCodeInput.getText().toString(), true);
				sendAuthCode.execute();
			}
		}); 

		Button getNewAuthCodeButton = (Button) getContentView().findViewById(R.id.btn_mab_get_new_auth_code);
		getNewAuthCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthCodeHelper authCodeHelper = new AuthCodeHelper(userEmail, masterAccountId);
				// Keep generating until the code differs from the one shown
				boolean codeChanged = false;
				// Generates codes until one differs from the code currently in the input. For
				// example, if the helper returns the same code that is already shown, it generates
				// again.
				while(!codeChanged) {
					authCodeHelper.generateAuthCode(getHostActivity());
					codeChanged = !authCodeHelper.getGeneratedCode().equals(authCodeInput.getText().toString());
				}
				authCodeInput.setText(authCodeHelper.getGeneratedCode());
			}
		}); 

		currentUserName = (TextView) getContentView().findViewById(R.id.tv_mab_current_user_name);
		authCodeInput = (EditText) getContentView().findViewById(R.id.et_mab_new_auth_code);

	}

	@Override
	boolean saveInput(ListDatabase db) {
		return true;
	}

	@Override
	boolean validateInput(ListDatabase db) {
		return true;
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		currentUserName.setText(userName);
		// The initial code is generated for the master account, not for userId.
		AuthCodeHelper authCode = new AuthCodeHelper(userEmail, masterAccountId);
		authCode.generateAuthCode(getHostActivity());
		authCodeInput.setText(authCode.getGeneratedCode());
	}

	@Override
	public void readArguments() {
		super.readArguments();
		userName = getArguments().getString("USNM");
		userId = getArguments().getLong("USID");
		userEmail = getArguments().getString("USEM"); 
	}

	@Override
	String getMessage2() {
		return "";
	}

}
