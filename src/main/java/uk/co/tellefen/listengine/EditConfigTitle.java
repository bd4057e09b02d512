/*
 * Presents a dialog-styled screen for creating, editing, copying or deleting a list configuration:
 * its title, description, to-do flag and item ordering. onCreate reads the row id, title, ordering
 * and flags from the launching intent. populateFields then loads the stored row from ListDatabase,
 * decides which buttons and fields are usable, and has applyOrdering check the radio buttons that
 * match the ordering code. Text watchers and check listeners mark the screen dirty, so cancel or
 * back asks before discarding. save checks the title against existing configurations, then
 * inserts, copies or updates the row and may go on to the fields screen; copy mode and the dirty
 * flag survive recreation through the saved state.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

@TargetApi(11)
public class EditConfigTitle extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	String configTitle;
	Integer configId;
	Button saveButton;
	Button cancelButton;
	Button deleteButton;
	Button gotoFieldsButton;
	Button contextHelpButton;
	Button copyButton;
	EditText titleEdit;
	EditText descEdit;
	Boolean todoList = false;
	Boolean systemList = false;
	private boolean defaultYesNo = false;
	ListDatabase db;
	boolean newConfig = false;
	int ordering;
	RadioGroup ordering1Group;
	RadioGroup ordering2Group;
	RadioButton keyRadio;
	RadioButton dateRadio;
	RadioButton manualRadio;
	RadioButton ascRadio;
	RadioButton descRadio;
	int usageCount;
	private boolean screenDirty = false;
	private boolean backPressed = false;
	private boolean copyMode = false;
	private int defaultType;
	private AlertDialog contextHelpDialog;
	CheckBox todoCheck;
	private boolean lightTheme;
	private TextView titleView;
	ScrollView scrollContainer;
	boolean runAsDialog = false;

	private AdView adView;
	private LinearLayout adContainer;
	private Dialog pendingDialog;
	private TextView copyWarningView;
	private long maId = 0;

	/*
	 * THIS ACTIVITY ALLOWS THE USER TO EDIT LIST DETAILS
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The light theme is used only when the extra equals MODE_FIRST; a missing extra defaults
		// to MODE_THIRD and so gives the dark theme. setTheme has to run before setContentView for
		// the style to apply.
		lightTheme = getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_THIRD) == ListEngineConfig.MODE_FIRST;
		if (lightTheme) {
			setTheme(R.style.clst_dialog_light_theme);
		} else {
			setTheme(R.style.clst_dialog_dark_theme);
		}
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_config_title);

		if (Build.VERSION.SDK_INT >= 11) {
		    // Touching outside the dialog window does not close it, so a stray tap cannot lose
		    // unsaved edits.
		    setFinishOnTouchOutside(false);
		}
		maId = getIntent().getLongExtra("EX_MAID", 0);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		todoCheck = (CheckBox) findViewById(R.id.cb_edit_config_todo_list);
		todoCheck.setOnCheckedChangeListener(this);
		
		scrollContainer = (ScrollView) findViewById(R.id.sv_cfg_container);
		titleView = (TextView) findViewById(R.id.tv_screen_title);
		copyWarningView = (TextView) findViewById(R.id.tv_copy_mode_warning);

		ordering1Group = (RadioGroup) findViewById(R.id.rg_cfg_ordering_1);
		ordering2Group = (RadioGroup) findViewById(R.id.rg_cfg_ordering_2);
		keyRadio = (RadioButton) findViewById(R.id.rb_cfg_ordering_key);
		dateRadio = (RadioButton) findViewById(R.id.rb_cfg_ordering_date);
		manualRadio = (RadioButton) findViewById(R.id.rb_cfg_ordering_manual);
		ascRadio = (RadioButton) findViewById(R.id.rb_cfg_ordering_asc);
		descRadio = (RadioButton) findViewById(R.id.rb_cfg_ordering_desc);
		
		ordering1Group.setOnCheckedChangeListener(this);
		ordering2Group.setOnCheckedChangeListener(this);

		saveButton = (Button) findViewById(R.id.btn_edit_config_title_save);
		saveButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btn_edit_config_title_cancel);
		cancelButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.btn_edit_config_title_delete);
		deleteButton.setOnClickListener(this);
		gotoFieldsButton = (Button) findViewById(R.id.btn_edit_config_title_gotofields);
		gotoFieldsButton.setOnClickListener(this);
		copyButton = (Button) findViewById(R.id.btn_edit_config_title_copy);
		copyButton.setOnClickListener(this);
		contextHelpButton = (Button) findViewById(R.id.btn_edit_config_title_context_help);
		contextHelpButton.setOnClickListener(this);

		titleEdit = (EditText) findViewById(R.id.et_edit_config_title);
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				screenDirty = true;
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {

			}

		});
		descEdit = (EditText) findViewById(R.id.et_edit_config_desc);
		descEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				screenDirty = true;
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {

			}

		});

		// A missing ROWID yields -1, which is what marks the screen as creating a new
		// configuration a few lines below.
		configId = getIntent().getIntExtra("ROWID", -1);
		configTitle = getIntent().getStringExtra("TITLE");
		// ORDERING defaults to 1, which is key ascending in the applyOrdering codes.
		ordering = getIntent().getIntExtra("ORDERING", 1);
		todoList = getIntent().getBooleanExtra("TODOLIST", false);
		runAsDialog = getIntent().getBooleanExtra("RUNNINGASDIALOG", false);
		newConfig = (configId != -1) ? false : true;

		if (findViewById(R.id.ad) != null) {
			adView = (AdView) findViewById(R.id.ad);
			adContainer = (LinearLayout) findViewById(R.id.ll_banner_ad_container);
			DialogUtils.showBannerAd(adView, adContainer);
		}

		if (savedInstanceState == null) {
			// copyMode is restored before populateFields because that method reads it to choose
			// the header, hide buttons and set newConfig.
			copyMode = false;
		} else {
			copyMode = savedInstanceState.getBoolean("InCopyMode");
		}
		populateFields();

		if (savedInstanceState == null) {
			// This is set after populateFields because its setText and setChecked calls fire the
			// watchers and listeners, which would otherwise leave a freshly opened screen marked
			// dirty.
			screenDirty = false;
		} else {
			screenDirty = savedInstanceState.getBoolean("ScreenIsDirty");
		}

	}

	@TargetApi(13)
	private void populateFields() {
		long defaultConfigId;
		String configDescription = "";
		Cursor cursor;
		Display display = getWindowManager().getDefaultDisplay();
		int width; int height;
		Point p = new Point();
	    if (Build.VERSION.SDK_INT < 13) {
	        width = display.getWidth();
	        height = display.getHeight();            
	    } else {
	        display.getSize(p);
	            width = p.x;
	            height = p.y;
	    }
    	WindowManager.LayoutParams params = getWindow().getAttributes();  
    	// The dialog width is derived from the raw display width by
    	// DialogUtils.scaleLargeDimension.
    	params.width = DialogUtils.scaleLargeDimension(display.getWidth());  
   		getWindow().setSoftInputMode(
    			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    	getWindow().setAttributes(params); 

		db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		// For a new configuration configId is -1 here. The count is what the delete button checks:
		// any value above zero refuses deletion.
		usageCount = db.countItemsByConfig(configId);

		defaultConfigId = db.getDefaultConfigurationId();
		if (!newConfig) {
			cursor = db.queryListConfiguration(configId);

			if (cursor.moveToFirst()) {
				int todoPos = cursor.getColumnIndex("mmcfg_todo_list");
				int systemPos = cursor.getColumnIndex("mmcfg_system_list");
				int defYesNoPos = cursor.getColumnIndex("mmcfg_default_yesno");
				int defTypePos = cursor.getColumnIndex("mmcfg_default_type");
				// Integer columns store 1 for true; any other value reads as false.
				todoList = ((cursor.getInt(todoPos)) == 1);
				systemList = ((cursor.getInt(systemPos)) == 1);
				defaultYesNo = ((cursor.getInt(defYesNoPos)) == 1);
				defaultType = cursor.getInt(defTypePos);
				configDescription = cursor.getString(cursor.getColumnIndex("mmcfg_description"));
				// System lists cannot change their to-do flag.
				if (systemList)
					todoCheck.setEnabled(false);
			}
			cursor.close();
		}
		db.closeDatabase();
		
		todoCheck.setChecked(todoList);

		String headerText;
		if (newConfig || copyMode) {
			headerText = getString(R.string.new_config_button_text);
		} else {
			headerText = getString(R.string.editconfigtitle_heading);
		}
		// Delete is hidden for new, default and system configurations and while copying.
		if (newConfig || configId == defaultConfigId || systemList || copyMode) {
			deleteButton.setVisibility(View.GONE);
		} 
		if (newConfig || copyMode) {
			copyButton.setVisibility(View.GONE);
		}
		// The title of the default or a system configuration is locked, except in copy mode, where
		// the copy needs a title of its own.
		if ((configId == defaultConfigId || systemList ) && !copyMode)
		{
			titleEdit.setEnabled(false);
		}
		if (copyMode) {
			copyWarningView.setVisibility(View.VISIBLE);
			// After recreation in copy mode this restores newConfig to true, as enterCopyMode did,
			// so save inserts a row instead of updating one.
			newConfig = true;
		}

		titleView.setText(headerText + " " + configTitle);
		titleEdit.setText(configTitle);
		descEdit.setText(configDescription);
		// Puts the cursor after the last character of the title.
		int length = titleEdit.getText().length();
		titleEdit.setSelection(length);
		applyOrdering();
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_edit_config_title_gotofields) {
			// Always saves and then moves on to the fields screen, for existing configurations
			// too.
			save(true);
		} else if (id == R.id.btn_edit_config_title_copy) {
			enterCopyMode();
		} else if (id == R.id.btn_edit_config_title_context_help) {
			contextHelpDialog = DialogUtils
					.showHelpDialog(
							3,
							7,
							this, null, null, null, null,
							false, null,
							null, false, false);
		} else if (id == R.id.btn_edit_config_title_save) {
			// Only a new configuration goes straight on to the fields screen after saving; an edit
			// just closes.
			save(newConfig);
		} else if (id == R.id.btn_edit_config_title_cancel) {
			if (screenDirty) {
				confirmDiscard();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (id == R.id.btn_edit_config_title_delete) {
			// A configuration that still has items cannot be deleted. Otherwise DeleteConfig takes
			// over and this screen closes.
			if (usageCount > 0) {
				DialogUtils.showErrorDialog(
						EditConfigTitle.this,
						getResources().getString(
								R.string.config_inuse_error));
			} else {
				Intent intent = new Intent(this, DeleteConfig.class);
				intent.putExtra("ROWID", configId);
				intent.putExtra("TITLE", configTitle);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		}
	}

	private void save(boolean moveOn) {

		long newConfigId = -1;
		String title = titleEdit.getText().toString();
		// An empty title shows an error and leaves the database untouched.
		if (title.length() == 0) {
			pendingDialog = DialogUtils.showConfirmDialog(
					getResources().getString(
							R.string.config_notitle_error), this, true, null, false);
		} else {
			db = new ListDatabase(this);
			AppUtils.openDatabase(db, null, null);
			Cursor cursor = db.queryConfigurationByTitle(title);

			// The save goes ahead when the title equals the original ignoring case (outside copy
			// mode), or when the title lookup returns no row. For example, renaming "Books" to
			// "BOOKS" passes even though the lookup finds the row itself. In copy mode, reusing an
			// existing title is rejected.
			if ((title.toUpperCase(Locale.getDefault()).equals(configTitle.toUpperCase(Locale.getDefault())) && !copyMode)
					|| !cursor.moveToFirst()) {
				if (newConfig) {
					boolean keepHeader = false;
					if (copyMode) {
						// A copy keeps its header only when defaultType is 2, 3 or 4.
						if (defaultType == 2
								|| defaultType == 4
								|| defaultType == 3) {
							keepHeader = true;
						}
					}
					newConfigId = db.insertListConfiguration(title,
							getOrderingCode(), keepHeader, defaultType,
							todoCheck.isChecked(), descEdit.getText()
									.toString());
					if (copyMode) {
						// The copy runs after the insert so the new row id exists to copy into.
						db.copyListConfig(configId, newConfigId);
					}
				} else {
					db.updateListConfiguration(configId, getOrderingCode(),
							title, todoCheck.isChecked(), descEdit.getText()
									.toString());
					DialogUtils.selectConfigRows(db,
							(int) configId);
				}
				db.closeDatabase();

				if (!newConfig) {
					// Inside this branch newConfig is false, so the rows queued are those of
					// configId.
					int configId2Queue = newConfig ? (int) newConfigId : configId;
					DialogUtils.queueRowsForConfig(configId2Queue, getApplicationContext()); 
				}

				if (moveOn) {
					Intent intent = new Intent(this, ConfigFieldsScreen.class);
					// An insert passes the new row id; an edit passes the current one.
					intent.putExtra("CONFIGID", newConfig ? (int) newConfigId
							: configId);
					intent.putExtra("CONFIGTITLE", title);
					intent.putExtra("RUNASDIALOG", runAsDialog);
					// The theme is passed on as MODE_FIRST for light, and otherwise MODE_SECOND.
					intent.putExtra("EX_LT_THM_OVRIDE", lightTheme ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
					intent.putExtra("EX_MAID", maId);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				// The result is OK and the screen closes whether or not the fields screen was
				// started.
				setResult(RESULT_OK);
				finish();
			} else {
				// A duplicate title shows an error, and the screen stays open for another attempt.
				pendingDialog = DialogUtils.showConfirmDialog(
						getResources().getString(
								R.string.config_duplicate_title_error), this, true, null, false);
				db.closeDatabase();
			}
			cursor.close();
		}
	}

	/**
	 * Only the to-do checkbox registers this listener.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		screenDirty = true;
	}

	/**
	 * Both radio groups call this method. Key or date ordering enables the direction buttons;
	 * manual ordering disables them and clears any checked direction.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_cfg_ordering_key) {
			ordering2Group.setEnabled(true);
			ascRadio.setEnabled(true);
			descRadio.setEnabled(true);
		}
		if (checkedId == R.id.rb_cfg_ordering_date) {
			ordering2Group.setEnabled(true);
			ascRadio.setEnabled(true);
			descRadio.setEnabled(true);
		}
		if (checkedId == R.id.rb_cfg_ordering_manual) {
			ordering2Group.setEnabled(false);
			ascRadio.setEnabled(false);
			descRadio.setEnabled(false);
			if (ascRadio.isChecked()) {
				ascRadio.setChecked(false);
			}
			if (descRadio.isChecked()) {
				descRadio.setChecked(false);
			}
		}
		// Makes sure a direction is chosen whenever one is allowed. Switching from manual to date
		// checks ascending, so getOrderingCode returns 3 rather than -1. That setChecked call
		// re-enters this method through ordering2Group, but the re-entry only reaches this test
		// and the dirty flag.
		if (ordering2Group.isEnabled() && !ascRadio.isChecked()
				&& !descRadio.isChecked()) {
			ascRadio.setChecked(true);
		}
		screenDirty = true;
	}

	// 1/2 = key asc/desc, 3/4 = date asc/desc, 5 = manual
	private void applyOrdering() {
		// Any other code leaves every button unchecked, and getOrderingCode then returns -1.
		switch (ordering) {
		case 1:
			keyRadio.setChecked(true);
			ascRadio.setChecked(true);
			break;
		case 2:
			keyRadio.setChecked(true);
			descRadio.setChecked(true);
			break;
		case 3:
			dateRadio.setChecked(true);
			ascRadio.setChecked(true);
			break;
		case 4:
			dateRadio.setChecked(true);
			descRadio.setChecked(true);
			break;
		case 5:
			manualRadio.setChecked(true);
			break;
		}
	}

	/**
	 * Reverses applyOrdering, reading the primary group first and the direction second. It returns
	 * -1 when no primary choice is made, or when key or date has no direction.
	 */
	private int getOrderingCode() {

		if (keyRadio.isChecked()) {
			if (ascRadio.isChecked()) {
				return 1;
			} else {
				if (descRadio.isChecked()) {
					return 2;
				}
			}
		} else {
			if (dateRadio.isChecked()) {
				if (ascRadio.isChecked()) {
					return 3;
				} else {
					if (descRadio.isChecked()) {
						return 4;
					}
				}
			} else {
				if (manualRadio.isChecked()) {
					return 5;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An open error dialog is dismissed so it is not left on a window being torn down; it is
		// not shown again after recreation.
		if (pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}
		outState.putBoolean("ScreenIsDirty", screenDirty);
		outState.putBoolean("InCopyMode", copyMode);
	}

	/**
	 * Asks before discarding edits. Yes leaves by the default back handling if back started the
	 * request, and otherwise by finish; no keeps the screen open.
	 */
	private void confirmDiscard() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.alert_discard_changes));
		builder.setMessage(getResources().getString(R.string.alert_are_you_sure));
		builder.setPositiveButton(getResources().getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						if (backPressed) {
							EditConfigTitle.super.onBackPressed();
						} else {
							finish();
						}
					}

				});
		builder.setNegativeButton(getResources().getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (backPressed) {
							// Clearing the flag means a later discard from the cancel button ends
							// with finish rather than back handling.
							backPressed = false;
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed() {
		// Set before asking, so the dialog's yes path can tell the request came from back.
		backPressed = true;
		if (screenDirty) {
			confirmDiscard();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		// The banner ad and any help dialog are released with the activity.
		if (adView != null) {
			adView.destroy();
		}
		if (contextHelpDialog != null) {
			contextHelpDialog.dismiss();
		}
		super.onDestroy();
		db = null;
		descEdit = null;
		titleEdit = null;
	}

	@Override
	protected void onPause() {
		// The banner ad's pause and resume follow the activity's own.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	/**
	 * Clears the title and description so the copy must be given a new name. newConfig is set so
	 * save inserts a row and then copies from configId. The cleared text also marks the screen
	 * dirty through the watchers.
	 */
	private void enterCopyMode() {
		copyMode = true;
		titleEdit.setText("");
		titleEdit.setEnabled(true);
		descEdit.setText("");
		copyWarningView.setVisibility(View.VISIBLE);
		newConfig = true;
		copyButton.setVisibility(View.GONE);
	}
}
