/*
 * Keeps the controls around a WebView in step with navigation. onPageStarted shows the bound
 * progress dialog and copies the new URL into the address field. onPageFinished dismisses the
 * dialog and enables the back and forward buttons from the WebView's history. bindControls
 * attaches the controls; any left unbound or null is skipped.
 */
package uk.co.tellefen.listengine;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

public class WebNavigationClient extends WebViewClient {
	EditText urlField;
	ImageButton backButton;
	ImageButton forwardButton;
	ProgressDialog progressDialog;
	
	public void bindControls(EditText urlField_, ImageButton backButton_, ImageButton forwardButton_, ProgressDialog progressDialog_) {
		urlField = urlField_;
		backButton = backButton_;
		forwardButton = forwardButton_;
		progressDialog = progressDialog_;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView  view, String  url) {
		// Returning false lets the WebView itself load every link, instead of passing it to
		// another app.
		return false;
	}
	
	@Override
    public void onPageFinished (WebView view, String url) {
		try{
			// Any failure while dismissing is swallowed, so the button updates below still run.
			if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
		}catch(Exception e){}
	
		super.onPageFinished(view, url);
		if (backButton != null)	{
			backButton.setEnabled(view.canGoBack());
		}
		
		if(forwardButton != null) {
			forwardButton.setEnabled(view.canGoForward());
		}

	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap f) {
		try{
			// The dialog is shown only for a non-empty URL, only when it has a context and only
			// when it is not already showing.
			if (url != null) {
				if (!url.equals("")) {
					if (progressDialog != null) {
						if (progressDialog.getContext() != null) {
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
						}
					}
				}
			}
			
			super.onPageStarted(view, url, f);
		
			if (urlField != null) {
				urlField.setText(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
