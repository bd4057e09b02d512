/*
 * Builds an email intent for notepad text, launches it through a chooser, and creates an app
 * folder when constructed. The constructor picks a base directory: the app files dir under scoped
 * storage, otherwise external storage or the system root. It stores that directory in a static
 * field shared by every instance and creates the named subfolder if it is absent. sendEmail reads
 * the recipient from the default shared preferences, appends a device signature to the body and
 * hands the intent to a chooser.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.catalistapp.mab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailShareHelper {
	

	private Context context;
	private File mabDirectory;
	private String subDirectoryName;
	/**
	 * This field is static, so each new instance overwrites the value that all other instances
	 * see.
	 */
	private static String baseDirectory;
	private static final String className = uk.co.tellefen.listengine.BaseListActivity.class.getName();	
	private static final String lineSeparator = System.getProperty("line.separator").toString();
	
	public MailShareHelper(Context thisContext, boolean hasExternalStorage) {
		setContext(thisContext);	
		baseDirectory =
				(MMManageAttachments.useScopedStorage) ? 
						getContext().getFilesDir().toString() :						
						(hasExternalStorage) ?
								Environment.getExternalStorageDirectory().getAbsolutePath().toString()
								:
								Environment.getRootDirectory().getAbsolutePath().toString();
		
		// The leading slash lets the resource name be appended directly to the base path.
		subDirectoryName = "/" + context.getResources().getString(R.string.mabui_file_directory);
		mabDirectory = new File(baseDirectory + subDirectoryName);
		if (!mabDirectory.exists()) {
			mabDirectory.mkdir();
		}
	}
	
	public boolean sendEmail(String bodyText) {
		boolean returnValue = false;		
		final String LF = System.getProperty("line.separator").toString();
		List<String> emailList = new ArrayList<String> ();
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		// Reads the "email_address" preference, so the recipient array always holds exactly one
		// entry.
		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("email_address", "");
		emailList.add(email);
		emailIntent.putExtra(
				android.content.Intent.EXTRA_EMAIL, (String[]) emailList.toArray(new String[emailList.size()])
				);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.notepad_title));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText + LF + LF + buildEmailSignature());
		
			try {
				// The context must be an Activity. The cast for the fade transition runs right
				// after the chooser starts, and only ActivityNotFoundException is caught.
				getContext().startActivity(
								Intent.createChooser(
										emailIntent, 
										getContext().getResources().getString(R.string.output_to_email_selector_caption)
										)
								); 
				((Activity)getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// True means the chooser was launched, not that any mail was sent.
				returnValue = true;
			} catch (ActivityNotFoundException ex) {
				DialogUtils.showLongToast(getContext(), getContext().getResources().getString(R.string.no_email_client_error));
			}
		return returnValue;
	}

	private String buildEmailSignature() {
		String retValue = "";
		// The signature has three lines: standard text with the manufacturer and model, then the
		// slogan, then the website, joined by the platform line separator.
		retValue = getContext().getResources().getString(R.string.email_signature_standard_text_1)
				+ " "
				+ Build.MANUFACTURER
				+ " "
				+ Build.MODEL
				+ lineSeparator
				+ getContext().getResources().getString(R.string.mabui_slogan_standard_text)
				+ lineSeparator
				+ getContext().getResources().getString(R.string.mabui_website_standard_text);
		return retValue;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
}
