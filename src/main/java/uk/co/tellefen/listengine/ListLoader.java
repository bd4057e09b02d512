/*
 * Sends one search request to the server and reports the listings whose uuid equals the search
 * term. onPreExecute cancels the task or shows a progress dialog, doSync posts the request and
 * parses the JSON array, and finishSync closes the dialog and passes the results to the
 * ItemCreatedListener. The dialog, the found flag, the matches and the last parsed name and owner
 * are fields shared across these steps.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ListLoader extends AsyncLoadTask<Void, String, Boolean> {

	String itemName = "";
	String itemOwner = "";
	boolean found = false;
	private Activity activity;
	private String searchTerm;
	private String title;
	private long requestId;
	ItemCreatedListener resultListener;
	private ProgressDialog progressDialog;
	private String response;
	private ArrayList<ListingItem> matches = new ArrayList<ListingItem>();
	
	public ListLoader(Activity activity, String searchTerm, String title, long requestId, ItemCreatedListener resultListener) {
		super(null, false);
		this.activity = activity;
		this.searchTerm = searchTerm;
		this.title = title;
		this.requestId = requestId;
		this.resultListener = resultListener;
	}

	@Override
	protected Boolean doSync(Boolean... params) {
		publishProgress("Connected...");
		boolean result = true;
		if (!isCancelled()) {
			try {
				DriveUtils.AccountStore store = null; 
				String sortBy = "1";
				response = CatalistApi.postForText(ServerUrls.getBaseUrl() + "all_mabex_json.php" + 
						"?sortBy=" + URLEncoder.encode(sortBy, "UTF-8") +
						"&privateFilter=" + URLEncoder.encode(store.loadAccountName(), "UTF-8") + 
						"&searchFilter=" + URLEncoder.encode(searchTerm, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (response.equals("")) {
				return false;
			}
			
			JSONArray responseJarr;
			try {
				responseJarr = new JSONArray(response);
				for (int i = 0; i < responseJarr.length(); i++) {
					try {
						ListingItem item = ListingItem.fromJson(responseJarr.getJSONObject(i));
						itemName = item.getResId();
						itemOwner = item.getContactInfo();
						if (item.getUuid().equals(searchTerm)) {
							matches.add(item);
							found = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void finishSync(Boolean result) {
		if (!result) {
			publishProgress("Install check failed");
			result = false;
		} else {
			publishProgress("Install check succeeded");
		}
		// Calls setSessionKey with an empty string whenever hasSessionKey reports none.
		if (!AppContextProvider.getInstance().hasSessionKey()) {
			AppContextProvider.getInstance().setSessionKey("");
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) { /* ignored */ }
			progressDialog = null;
		}
		if (resultListener != null) {
			resultListener.onItemCreated(title, requestId, found, itemName, searchTerm, itemOwner, matches);
		}
		super.finishSync(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();	
		// Cancels unless the activity exists and is not finishing and, if it is a
		// MabDriveRootSherlockActivity, is not stopped; the progress dialog is shown only when the
		// task is not cancelled.
		boolean cancelMe = true;
		if (activity != null && !activity.isFinishing()) {
			if (activity instanceof MabDriveRootSherlockActivity && ((MabDriveRootSherlockActivity) activity).stopped) {
				cancelMe = true;
			} else {
				cancelMe = false;
			}
		}
		if (!cancelMe) {
			// only display progress if not cancelled
			progressDialog = ProgressDialog.show(activity, "Checking for shared device", "Please wait a moment...");
		} else {
			this.cancel(true);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first message is shown; the dialog is null when it was never shown or after
		// finishSync has cleared it.
		if (values != null) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
			super.onProgressUpdate(values);
		}
	}
}
