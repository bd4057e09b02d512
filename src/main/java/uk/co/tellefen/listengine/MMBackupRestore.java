/*
 * Lets the user back up the app's list database to external storage, restore it from the manual or
 * the auto backup copy, and switch automatic backup on or off. Button clicks set restoreMode and
 * call copyDatabase, which checks the storage permission and posts one copy job to the activity's
 * handler; that job picks the copy direction and the backup file from restoreMode.
 * refreshBackupState calls loadBackupInfo for modes 2 and 3 to fill the path and date fields, then
 * updates the status texts and restore buttons from them. It runs on creation, after a successful
 * backup, and when the storage permission is granted.
 */
package uk.co.tellefen.listengine;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;

/**
 * This class implements backup and restore actions from within the application.
 */
public class MMBackupRestore extends AppCompatActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private AlertDialog helpDialog;
	private Button backupButton;
	private Button restoreManualButton;
	private Button restoreAutoButton;
	private TextView restoreManualText;
	private TextView restoreAutoText;
	// 1 = backup, 2 = manual restore, 3 = auto restore
	private int restoreMode;
	private CheckBox autoBackupCheckBox;
	private TextView backupStatusText;
	/**
	 * Created with the activity; nothing in this class calls it.
	 */
	private DialogUtils messageHelper = new DialogUtils();
	/**
	 * Created during activity construction, so it posts to the main thread's queue; the copy job
	 * therefore runs there after the click handler returns.
	 */
	private Handler handler = new Handler();
	/**
	 * Empty means no backup file has been found; loadBackupInfo sets the path and the matching
	 * date together, so a non-empty path always has a date.
	 */
	private String manualBackupPath = "";
	private String autoBackupPath = "";
	/**
	 * Stays null until loadBackupInfo finds the matching file; refreshBackupState only reads it
	 * when the path is non-empty.
	 */
	private Date manualBackupDate = null;
	private Date autoBackupDate = null;

	/* (non-Javadoc)
	 * @see androidx.appcompat.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_backup_screen);

		// The activity is shown with an app bar, so the up arrow added here is handled by the
		// android.R.id.home branch of onOptionsItemSelected.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.clst_actionbar_bg) );

		backupStatusText = (TextView)findViewById(R.id.tv_backup);

		backupButton = (Button)findViewById(R.id.btn_backup);
		backupButton.setOnClickListener(this);

		restoreManualButton = (Button)findViewById(R.id.btn_restore_manual);
		restoreManualButton.setOnClickListener(this);

		restoreAutoButton = (Button)findViewById(R.id.btn_restore_auto);
		restoreAutoButton.setOnClickListener(this);

		autoBackupCheckBox = (CheckBox)findViewById(R.id.cb_auto_backup);
		// The listener is attached before refreshBackupState runs, so the setChecked call there
		// writes the preference back if it changes the box's state.
		autoBackupCheckBox.setOnCheckedChangeListener(this);

		restoreManualText = (TextView)findViewById(R.id.tv_restore_manual);
		restoreAutoText = (TextView)findViewById(R.id.tv_restore_auto);

		refreshBackupState();
	} // end onCreate()

	/**
	 * @return TRUE if the permission is granted
	 */
	private boolean requestStoragePermission() {
		PermissionHelper ph = new PermissionHelper();
		// Returns the helper's answer at once, so a caller that gets false must not go on; on a
		// later grant, onRequestPermissionsResult refreshes the screen.
		return (ph.checkPermission(this,
				permission.WRITE_EXTERNAL_STORAGE,
				0));
	} // end requestStoragePermission()

	/**
	 * Updates the status texts, the auto backup setting and the restore buttons.
	 */
	private void refreshBackupState() {
		// This only reads the permission state and does not request it. The result decides the
		// status text and whether missing backups disable the restore buttons.
		PermissionHelper ph = new PermissionHelper();
		boolean permissionGranted = ph.isPermissionGranted(
				this, permission.WRITE_EXTERNAL_STORAGE);
		if (permissionGranted == false) {
			backupStatusText.setText(getString(R.string.backup_permission_message));
		} else {
			backupStatusText.setText(getString(R.string.backup_instruction_message));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An absent preference counts as enabled.
		boolean doAutoBackup = prefs.getBoolean("auto_backup", true);
		autoBackupCheckBox.setChecked(doAutoBackup);
		loadBackupInfo(2);
		loadBackupInfo(3);
		// When no file is found and the permission is missing, the button is left in whatever
		// enabled state it already had.
		if (manualBackupPath.equals("")) {
			restoreManualText.setText(
					getResources().getString(R.string.restore_unavailable_message));
			// Grey out the restore button if backup file does not exist
			if (permissionGranted) {
				restoreManualButton.setEnabled(false);
			}
		} else {
			// The text is built from two string resources with the absolute path and the file's
			// last-modified time between them, split over two lines by the platform line
			// separator.
			restoreManualText.setText(getResources().getString(R.string.restore_available_message_1)
					+ " " + manualBackupPath + System.getProperty("line.separator").toString() +
					getResources().getString(R.string.restore_available_message_2)
					+ " " + manualBackupDate.toString());
			// Unlike the auto button below, this is enabled whether or not the permission is
			// granted.
			restoreManualButton.setEnabled(true);
		}
		if (autoBackupPath.equals("")) {
			restoreAutoText.setText(
					getResources().getString(R.string.restore_unavailable_message));
			// Grey out the restore button if backup file does not exist
			if (permissionGranted) {
				restoreAutoButton.setEnabled(false);
			}
		} else {
			restoreAutoText.setText(getResources().getString(R.string.restore_available_message_1)
					+ " " + autoBackupPath + System.getProperty("line.separator").toString() +
					getResources().getString(R.string.restore_available_message_2)
					+ " " + autoBackupDate.toString());
			if (permissionGranted) {
				restoreAutoButton.setEnabled(true);
			}
		}
	} // end refreshBackupState()

	/**
	 * Look for existing backup files and extract info about them for dialog display.
	 * 
	 * @param backupMode The type of backup - 2 for manual, 3 for auto
	 */
	private void loadBackupInfo(int backupMode) {
		// Nothing is read unless the external storage root reports itself writable. A missing file
		// or unwritable storage leaves the stored path and date unchanged.
		File sd = Environment.getExternalStorageDirectory();

		if (sd.canWrite()) {
			String backupFileName = "listEngineDb";
			// Mode 2 reads from the manual subfolder. Any other mode uses an empty folder name, so
			// "<dir>//<manual>//listEngineDb" becomes "<dir>////listEngineDb", which java.io.File
			// collapses to "<dir>/listEngineDb", the file copyDatabase reads for mode 3.
			String backupDirectoryName = (backupMode == 2 ?
							getResources().getString(R.string.app_backup_directory_manual) : "");
			String fileName = getResources().getString(R.string.mabui_file_directory) + "//"
					+ backupDirectoryName
					+ "//" + backupFileName;
			File backupFile = new File(sd, fileName);
			// The last-modified time is recorded as a Date and shown next to the path by
			// refreshBackupState.
			if (backupFile.exists()) {
				// Manual file exists, extract info for display
				if (backupMode == 2) {
					manualBackupPath = backupFile.getAbsolutePath();
					manualBackupDate = new Date(backupFile.lastModified());
				} else if (backupMode == 3) {
					// Auto file exists, extract info for display
					autoBackupPath = backupFile.getAbsolutePath();
					autoBackupDate = new Date(backupFile.lastModified());
				}
			} // end if this backup file exists
		} // end if can write
	} // end loadBackupInfo()

    /**
     * Runs the backup or restore selected by restoreMode if the storage permission is granted.
     */
    private void copyDatabase() {
    	Runnable asyncOr = new Runnable() {

    		@Override
    		public void run() {

    			// These two calls run before any storage check, so they happen even when storage
    			// is not writable or the copy throws.
    			AppContextProvider.getInstance().setAudioTracks((List) null);
    			DialogUtils.toggleMasterListService(getApplicationContext(), false, 14);
    			try {
    				File sd = Environment.getExternalStorageDirectory();
    				File data = Environment.getDataDirectory();

    				if (sd.canWrite()) {
    					// The live database lives under the app's own databases folder, where
    					// ListDatabase opens it, so this path is only readable and writable
    					// by the app itself.
    					String sourceFileName = "//data//" + getPackageName() + "//databases//listEngineDb";
    					// Only mode 3 uses the top-level file. Modes 1 and 2 both use
    					// "<dir>//<manual>//listEngineDb", so a manual restore reads back exactly
    					// the file a backup writes.
    					String backupFileName = (restoreMode == 3 ? "//listEngineDb"
    							: "//" + getResources().getString(R.string.app_backup_directory_manual)
    							+ "//listEngineDb");
    					String backupDirectoryName = getResources().getString(R.string.mabui_file_directory) + "//"
    							+ getResources().getString(R.string.app_backup_directory_manual);
    					String currentDBPath = sourceFileName;
    					String fileName = getResources().getString(R.string.mabui_file_directory)
    							+ backupFileName;
        				// This resolved path, not the string built above, is the live file that is
        				// copied.
        				File currentDB = getDatabasePath("listEngineDb");
    					// The manual subfolder is created even for an auto restore, because the
    					// same block serves all three modes.
    					File backupDirectory = new File(sd + "//" + backupDirectoryName);
    					if (!backupDirectory.exists()){
    						backupDirectory.mkdirs();
    					}
    					// Resolved against the external storage root, like the directory created
    					// just above.
    					File backupDB = new File(sd, fileName);
    					FileChannel src = null;
    					FileChannel dst = null;

    					// Mode 1 copies live database to backup; modes 2 and 3 reverse the
    					// direction; the backup is opened first, so a missing backup leaves the
    					// live file untouched.
    					if (restoreMode == 1) {
    						src = new FileInputStream(currentDB).getChannel();
    						// Opening a FileOutputStream truncates any existing file, so the
    						// destination ends up holding the bytes copied from position 0 up to
    						// the source's size.
    						dst = new FileOutputStream(backupDB).getChannel();
    						dst.transferFrom(src, 0, src.size());
    					} else if (restoreMode == 2
    							|| restoreMode == 3) {
    						dst = new FileInputStream(backupDB).getChannel();
    						src = new FileOutputStream(currentDB).getChannel();
    						src.transferFrom(dst, 0, dst.size());
    					}
    					if (src != null) {
    						src.close();
    					}
    					if (dst != null) {
    						dst.close();
    					}
    					if (restoreMode == 1) {
    						DialogUtils.showShortToast(MMBackupRestore.this,
    								getResources().getString(R.string.backup_successful_message)
    								+ " " + backupDB.toString());
    						// Only a backup changes what loadBackupInfo will find, so the status
    						// texts are refreshed only after mode 1.
    						refreshBackupState();
    					} else if (restoreMode == 2
    							|| restoreMode == 3) {
    						DialogUtils.showShortToast(MMBackupRestore.this,
    								getResources().getString(R.string.restore_successful_message)
    								+ " " + backupDB.toString());
    					}
    				}
    				// Reached after the writable check, whether or not a copy took place, but
    				// skipped when an exception is thrown above.
    				AppPrefs.getInstance().setCacheEnabled(true);
    			} catch (Exception e) {
    				// Every exception in the job ends here. The toast names the failed operation
    				// and includes the exception text.
    				if (restoreMode == 1) {
    					DialogUtils.showLongToast(MMBackupRestore.this,
    							getResources().getString(R.string.backup_unsuccessful_message)
    							+ " - " + e.toString());
    				}
    				else if (restoreMode == 2
    						|| restoreMode == 3) {
    					DialogUtils.showLongToast(MMBackupRestore.this,
    							getResources().getString(R.string.restore_unsuccessful_message)
    							+ " - " + e.toString());
    				}
    			}	
    		}
    	};
    	PermissionHelper ph = new PermissionHelper();
		// The job is posted only when the helper reports the permission as granted; otherwise the
		// click does nothing further here.
		if (ph.checkPermission(this, permission.WRITE_EXTERNAL_STORAGE,
				0) == true) {
			handler.post(asyncOr);
		}
    } // end copyDatabase()

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.backup_screen_menu, menu);
		return true;
	} // end onCreateOptionsMenu()

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int i = item.getItemId();
	    if (i == R.id.menu_context_help) {
	        // The dialog is kept in a field so onDestroy can dismiss it if it is still showing.
	        helpDialog = DialogUtils.showHelpDialog(
	        		5, 30,
	                this, null, null, null, null, false, null, null, false, false);
	    } else if (i == android.R.id.home) {
			// Returns true straight away after going up, so this item skips the super call at the
			// end.
			ListSession.getInstance().setDirty(true);
			androidx.core.app.NavUtils.navigateUpFromSameTask(this);
			return true;
	    } else if (i == R.id.menu_notepad) {
	    	DialogUtils.openNotepad(this);
	    } else if (i == R.id.menu_cancel) {
	        finish();
	    } else if (i == R.id.menu_help) {

	        // local help
	        Intent mdIntent = new Intent(this, ClstHelpActivity.class);
	        mdIntent.putExtra("CATEGORY",
	        		5);
	        mdIntent.putExtra("SUBCATEGORY",
	        		30);
	        startActivity(mdIntent);
	        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    }
		// Every branch except home falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

	} // end onResume()

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_backup:
			// A backup needs no confirmation; both restores overwrite the live database, so each
			// one asks first.
			if (requestStoragePermission() == true) {
				restoreMode = 1;
				copyDatabase();
			} // end if permission granted
			break;
		case R.id.btn_restore_auto:
			if (requestStoragePermission() == true) {
				// Confirm the restore action
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getResources().getString(R.string.restore_confirm_dialog_title));
				alert.setMessage(getResources().getString(R.string.restore_auto_warning_message));
				alert.setPositiveButton(
						getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// restoreMode is set inside the OK handler, so cancelling leaves the
						// previous mode untouched.
						restoreMode = 3;
						copyDatabase();
					}
				});
				alert.setNegativeButton(
						getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// cancelled by the user
					}
				});
				alert.show();
			} // end if permission granted
			break;
		case R.id.btn_restore_manual:
			if (requestStoragePermission() == true) {
				// Confirm the restore action
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getResources().getString(R.string.restore_confirm_dialog_title));
				alert.setMessage(getResources().getString(R.string.restore_warning_message));
				alert.setPositiveButton(
						getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						restoreMode = 2;
						copyDatabase();
					}
				});
				alert.setNegativeButton(
						getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// cancelled by the user
					}
				});
				alert.show();
			} // end if permission granted
			break;
		}
	} // end onClick()


	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {

		case R.id.cb_auto_backup:
			// Called both by user taps and by the setChecked in refreshBackupState. commit writes
			// synchronously, so the value is stored before the next refresh reads it.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("auto_backup", isChecked);

			// Commit the edits!
			prefsEditor.commit();
			break;
		}
	} // end onCheckedChanged()

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
  		// Dismissing the help dialog here keeps it from outliving the activity's window.
  		if (helpDialog != null) {
  			helpDialog.dismiss();
  		}
	} // end onDestroy()

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The helper handles the result first. The screen is refreshed only if storage was part of
		// this request and is now granted.
		PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
		if (ArrayUtils.contains(permissions, permission.WRITE_EXTERNAL_STORAGE) == true) {
			PermissionHelper ph = new PermissionHelper();
			if (ph.isPermissionGranted(this, permission.WRITE_EXTERNAL_STORAGE) == true) {
				refreshBackupState();
			}
		}
	} // end onRequestPermissionsResult()

} // end MMBackupRestore()
