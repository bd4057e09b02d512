/*
 * Handles an incoming mini-app file, opened either from a shortcut or from a content or file URI.
 * Before install is complete, onCreate sends the user to setup once both help pages have been
 * shown; otherwise onResume shows the privacy dialog and then the terms dialog, and their results
 * come back through onRangeSelected and onRangeDeselected. After install, onResume runs
 * importFromUri, which copies the file, reads its id, uuid and list item id into fields through
 * findAppIdByFile, marks it pending in AppContextProvider and opens the main screen. The string
 * importFromUri returns steers onResume: empty or null finishes, and the no-permission marker
 * waits for the storage permission.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MabActivityImport extends MabDriveRootSherlockActivity implements ConfirmDialogBase.ConfirmListener, SelectionListener {

	/**
	 * Set in onResume from the EXT_SC_MA extra; when true, importFromUri only forwards the URI to
	 * the main screen and copies nothing.
	 */
	private boolean fromShortcut = false;
	/**
	 * Stays -1 until a mini-app row is read by the shortcut branch, the file branch or
	 * findAppIdByFile.
	 */
	private long listItemId = -1;
	/**
	 * Filled by findAppIdByFile; the content path needs it set by copyUriToTemp before it builds
	 * the file name and sets the import marker.
	 */
	private String appUuid = "";
	private String importedName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// Before install is complete: leave at once if startup is refused, else go to setup only
    	// when both help pages were already shown.
    	if(!AppUtils.isInstallComplete((Context) this, false)) {

    		if(!AppUtils.isStartupAllowed(this)) {
    			this.finish();

    			return;
    		}

    		if(onPasswordChanged()) {
    			onComplete();
    		}
    	}
	}

	private void onComplete() {
		// Passes the import flag and the original URI on so setup can carry on with the import.
		Intent thisIntent = new Intent(MabActivityImport.this, MabActivitySetup.class);
		thisIntent.putExtra("EX_IMP", true);
		thisIntent.putExtra("EX_URI", getIntent().getData());
		startActivity(thisIntent);

		overridePendingTransition(R.anim.push_up_left_in, R.anim.push_left_out);
	}

	// help pages 65 (terms) and 41 (privacy) must both have been shown
	private boolean onPasswordChanged() {
		return(DialogUtils.wasHelpShown(5, 65)
				&& DialogUtils.wasHelpShown(5, 41));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Uri importMarketAppUri;
    	// waitingForFilePermission is set by importFromUri while a storage permission request is
    	// open, so a resume during that request does not start a second import.
    	if(AppUtils.isInstallComplete((Context) this, false)){
    		if(waitingForFilePermission == false){
    			importMarketAppUri = getIntent().getData();

    	    	fromShortcut = getIntent().getBooleanExtra("EXT_SC_MA", false);
    	    	String shortcutName = getIntent().getStringExtra("EXT_SC_MA_NM");
    	    	// A shortcut's name extra replaces the intent data as the URI to import.
    	    	if(shortcutName != null){
    	    		importMarketAppUri = Uri.parse(shortcutName);
    	    	}

					if(importMarketAppUri != null) {
						String result = "";
						try {
							result = importFromUri(importMarketAppUri);

							// Null or empty means the import failed or the file held no app, so
							// the activity closes; the shortcut path returns the URI string, which
							// is never empty.
							if(result == null || result.equals("")) {
								finish();
							}
							else if(result.equals("!!_NOPERMISH_!!")) {
								// waiting for the storage permission
							}
							else if(fromShortcut == false && result != null && result.equals("") == false) {
							}
						} catch (Exception e) {
							// Any unchecked exception from the import, such as a URI with no
							// scheme, shows the wrong-app error rather than ending the activity.
							DialogUtils.showErrorDialog(this, getString(R.string.mab_general_wrong_app));
						}
	    	    	}
    		}
    	}
    	else if(DialogUtils.shouldShowHelp(this) && onPasswordChanged() == false) {
			// Help is still due: shows the next dialog, whose answer returns through
			// onRangeSelected.
			onRegistrationReset();
		}
	}

	private void onRegistrationReset() {
		// Privacy comes first; once page 41 is shown, the next pass through onResume shows terms.
		if(DialogUtils.wasHelpShown(5, 41) == false) {
			showPrivacyDialog();
		}
		else {
			showTermsDialog();
		}
	}

	/**
	 * Returns the URI string for shortcuts, the stored file name on success, empty or null on
	 * failure, the no-permission marker while waiting, and "temp" for any scheme other than
	 * content or file.
	 */
	private String importFromUri(Uri importMarketAppUri) {
    	String scheme = importMarketAppUri.getScheme();
    	String fileName = "temp";
		if(fromShortcut) {
	    	// Only a file shortcut opens the database named by the URI's last segment to read
	    	// listItemId; other schemes go straight to the main screen.
	    	if(scheme.equals("file")) {
				ListDatabase database = new ListDatabase(this);
	    		AppUtils.openDatabase(database, importMarketAppUri.getLastPathSegment(), true);

	    		Cursor cursor = database.getMiniAppDetails(true, -1);

	    		if(cursor.moveToFirst()) {
	    			listItemId = cursor.getLong(cursor.getColumnIndex("mapp_listitem_id"));
	    		}

	    		database.closeDatabase();
	    	}

			Intent openMiniAppIntent = new Intent(MabActivityImport.this, MabActivityMainScreen.class);
			openMiniAppIntent.putExtra("EXT_SC_MA_NM", importMarketAppUri.toString());
			openMiniAppIntent.putExtra("EXT_SC_MA", true);
			// CLEAR_TOP brings an existing main screen to the top instead of stacking a new one.
			openMiniAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(openMiniAppIntent);
			finish();

			return(importMarketAppUri.toString());
		}
		else {

			if (scheme.equals("content") || scheme.equals("file")) {

				try {
					// With direct storage there is no permission check and no cache copy (see the
					// copy to cache further down).
					boolean useStorageDirectly = MMManageAttachments.useStorageDirectly;

					if (useStorageDirectly) {
						waitingForFilePermission = false;
					} else {

						PermissionHelper permissionHelper = new PermissionHelper();

						// A refused check returns the marker; onResume then does nothing until the
						// flag is cleared and it runs again.
						if (!permissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
							waitingForFilePermission = true;

							return ("!!_NOPERMISH_!!");
						} else {
							waitingForFilePermission = false;
						}
					}

					AssetFileDescriptor inputPFD = getContentResolver().openAssetFileDescriptor(importMarketAppUri, "r");
					// A second descriptor gives a separate stream for the cache copy, because the
					// first stream is read to its end by the first transfer.
					AssetFileDescriptor inputPFDCache = getContentResolver().openAssetFileDescriptor(importMarketAppUri, "r");
					if (scheme.equals("content")) {
						// The content path first copies the source to a temp file to check that it
						// holds an app; the stored name then comes from the appUuid that check
						// set.
						importedName = copyUriToTemp(importMarketAppUri);

						if (!importedName.equals("")) {
							fileName = AppUtils.mabexFileName((Context) this, appUuid);
						} else
							return ("");
					} else if (scheme.equals("file")) {
						fileName = importMarketAppUri.getLastPathSegment();

						// The last path segment becomes part of the output paths, so names such as
						// "..", "a/b" or ones holding a NUL are rejected before anything is
						// written.
						if (!isPlainFileName(fileName)) {
							return ("");
						}
					}

					DialogUtils.showShortToast(this, getString(R.string.mab_general_please_wait));

					FileInputStream inputStream = inputPFD.createInputStream();
					FileInputStream inputStreamCache = inputPFDCache.createInputStream();

					// The data-directory copy's path is the storage prefix plus the file name.
					File outputFile = new File(Environment.getDataDirectory(), AppUtils.getStoragePrefix((Context) this) + fileName);
					File outputFileCache = new File(AppUtils.getCacheDirectory(this), fileName);

					// Old copies are removed so each import writes fresh files.
					if (outputFile.exists()) {
						outputFile.delete();
					}

					if (outputFileCache.exists()) {
						outputFileCache.delete();
					}

					FileChannel inputChannel = inputStream.getChannel();
					FileChannel inputChannelCache = inputStreamCache.getChannel();

					FileChannel outputChannel = null;
					try {
						outputChannel = (new FileOutputStream(outputFile)).getChannel();
					} catch (FileNotFoundException e) {
						DialogUtils.showLongToast(this, "copyChannel error !!!!");
						e.printStackTrace();

						return (null);
					}

					try {
						// Copies the whole input, from position 0 up to its size, in one transfer.
						outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
					} catch (IOException e) {
						DialogUtils.showLongToast(this, "Transfer to data folder error !!!!");
						e.printStackTrace();

						return (null);
					}

					FileChannel outputChannelCache = null;
					// The cache copy is made only when storage is not used directly.
					if(useStorageDirectly == false) {
						try {
							outputChannelCache = (new FileOutputStream(outputFileCache)).getChannel();
						} catch (FileNotFoundException e) {
							DialogUtils.showLongToast(this, "cache copyChannel error !!!!");
							e.printStackTrace();

							return (null);
						}

						try {
							outputChannelCache.transferFrom(inputChannelCache, 0, inputChannelCache.size());
						} catch (IOException e) {
							DialogUtils.showLongToast(this, "Transfer to cache error !!!!");
							e.printStackTrace();

							return (null);
						}
					}

					// All four channels are closed only after both copies have finished.
					if (inputChannel != null) {
						try {
							inputChannel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (inputChannelCache != null) {
						try {
							inputChannelCache.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (outputChannel != null) {
						try {
							outputChannel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (outputChannelCache != null) {
						try {
							outputChannelCache.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// load protect onto the new file(s)...
					TempFileObfuscator.loadProtected(outputFile);

					// delete the cache copy
					if (outputFileCache.exists()) {
						// A failed delete only shows a toast; the import carries on.
						if (outputFileCache.delete() == false) {
							DialogUtils.showShortToast(this, "Cache file delete failed...");
						}
					}

					// A file copied in as it is must hold an app (the content path checked its temp
					// copy); one that does not is removed again.
					if (scheme.equals("file") && findAppIdByFile(fileName).equals("")) {
						// Returning empty makes onResume close the activity.
						deleteDatabase(fileName);
						return ("");
					}

					// The pending flag and file name let later screens pick up the newly imported
					// file.
					AppContextProvider.getInstance().setMabexPending(true);
					AppContextProvider.getInstance().setMabexFileName(fileName);

					if (scheme.equals("file")) {
						ListDatabase database = new ListDatabase(this);
						// The file path reads listItemId again, this time from the database opened
						// with null arguments.
						AppUtils.openDatabase(database, null, null);

						Cursor cursor = database.getMiniAppDetails(true, -1);

						if (cursor.moveToFirst()) {
							listItemId = cursor.getLong(cursor.getColumnIndex("mapp_listitem_id"));
						}

						cursor.close();
						database.closeDatabase();
					}

					Intent openMiniAppIntent = new Intent(MabActivityImport.this, MabActivityMainScreen.class);
					// Asks the main screen to create a shortcut unless the file's own preferences
					// already record IconCreated.
					openMiniAppIntent.putExtra("EXT_CR_SCUT", !getSharedPreferences(fileName, 0).getBoolean("IconCreated", false));
					openMiniAppIntent.putExtra("EX_IMP", true);

					AppUtils.setImportMarker(appUuid, true);
					startActivity(openMiniAppIntent);

					// close this activity...
					finish();

				} catch (FileNotFoundException e) {
					// On either error fileName becomes empty, so onResume closes the activity.
					DialogUtils.showLongToast(this, "File not available error - " + e.toString() + ": If permission was denied, make sure you have given your email client or app permission to access your files. You can normally do this by attempting to download the file again.");
					e.printStackTrace();
					fileName = "";
				} catch (IOException e) {
					e.printStackTrace();
					fileName = "";
				}
			}
		}

    	return(fileName);
	}

	/**
	 * Accepts "list.db"; rejects null, "", ".", "..", "../x", "a\\b" and any name holding a NUL.
	 */
	private static boolean isPlainFileName(String name) {
		return (name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0);
	}

	/**
	 * Copies the URI to a fixed "temp" file, applies loadProtected, looks up the app id (which
	 * also fills appUuid and listItemId) and deletes the temp file; returns empty on any failure.
	 */
	private String copyUriToTemp(Uri importMarketAppUri) {
		FileInputStream inputStream;
		try {
			AssetFileDescriptor inputPFD = getContentResolver().openAssetFileDescriptor(importMarketAppUri, "r");
			inputStream = inputPFD.createInputStream();
		} catch (IOException e) {
			DialogUtils.showLongToast(this, "input stream error !!!!");
			e.printStackTrace();

			return ("");
		}

		File outputFile = new File(Environment.getDataDirectory(), AppUtils.getStoragePrefix((Context) this) + "temp");

		// clear the temp first
		if (outputFile.exists()) {
			outputFile.delete();
		}

		FileChannel inputChannel = inputStream.getChannel();

		FileChannel outputChannel = null;
		try {
			outputChannel = (new FileOutputStream(outputFile)).getChannel();
		} catch (FileNotFoundException e) {
			DialogUtils.showLongToast(this, "copyChannel error !!!!");
			e.printStackTrace();

			return ("");
		}

		try {
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} catch (IOException e) {
			DialogUtils.showLongToast(this, "Transfer error !!!!");
			e.printStackTrace();

			return ("");
		}

		if (inputChannel != null) {
			try {
				inputChannel.close();
			} catch (IOException e) {
				e.printStackTrace();

				return ("");
			}
		}

		if (outputChannel != null) {
			try {
				outputChannel.close();
			} catch (IOException e) {
				e.printStackTrace();

				return ("");
			}
		}

		// load protect temp
		TempFileObfuscator.loadProtected(outputFile);

		// The lookup opens the temp file as a database, so it must run before that file is
		// deleted.
		String resultName = findAppIdByFile("temp");

		// clear the file again
		if (outputFile.exists()) {
			outputFile.delete();
		}

		return (resultName);
	}

	/**
	 * Opens the database named fileName and reads the first mini-app row; returns empty, shows the
	 * wrong-app toast and clears this package's preferred-activity choices when there is no row.
	 */
	private String findAppIdByFile(String fileName) {
		String result = "";

		ListDatabase database = new ListDatabase(this);
		AppUtils.openDatabase(database, fileName, true);

		Cursor cursor = database.getMiniAppDetails(true, -1);

		if(cursor.moveToFirst()) {
			result = database.getPropertyText(cursor.getLong(cursor.getColumnIndex("mapp_id")), -1, 4, 1);
			appUuid = cursor.getString(cursor.getColumnIndex("mapp_uuid"));
			listItemId = cursor.getLong(cursor.getColumnIndex("mapp_listitem_id"));
		}
		else {
			DialogUtils.showLongToast(this, getString(R.string.mab_general_wrong_app));
			getPackageManager().clearPackagePreferredActivities(getPackageName());
		}

		cursor.close();
		database.closeDatabase();

		return(result);
	}

	@Override
	public void onPositive(String contextMsg, int which, long selId) {
		// Only dialogs with which equal to 17 or 18 close the activity; any other value is
		// ignored.
		if(which == 17 || which == 18) {
			finish();
		}
	}

	@Override
	public void onNegative(String contextMsg, int which, long selId) {
		if(which == 17 || which == 18) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();

		// primaryDialog is set by the two show methods below and is dismissed here so it does not
		// outlive the activity.
		if(primaryDialog != null){
			primaryDialog.dismiss();
		}
	}

	void showTermsDialog() {
		// Passes this as listener, so the answer comes back through onRangeSelected or
		// onRangeDeselected.
		primaryDialog = DialogUtils.showHelpDialog(5, 65, this, null, null, null,
				getString(R.string.mab_general_terms_heading), true, this, null, false, false);
	}

	void showPrivacyDialog() {
		primaryDialog = DialogUtils.showHelpDialog(5, 41, this, null, null, null,
				getString(R.string.help_item_privacy_title), true, this, null, false, false);
	}

	@Override
	public void onRangeDeselected(int start, int end) {
		// Declining a help page ends the import.
		finish();
	}

	@Override
	public void onRangeSelected(int start, int end) {
		// Accepting: go to setup once both pages are shown, otherwise resume to show the next
		// page.
		if(onPasswordChanged()) {
			onComplete();
		}
		else {
			onResume();
		}
	}

	@Override
	public void onSelectionChanged() {
	}

	@Override
	int resolveDialogAction(boolean checked) {
		return -1;
	}
}
