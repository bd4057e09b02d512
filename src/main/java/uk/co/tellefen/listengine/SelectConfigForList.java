/*
 * A dialog-style screen that lets the user choose which list configuration an item uses, and can
 * mark a new sub-list as a mini-app with a home-screen shortcut. onCreate reads the caller's
 * extras and wires up the controls. Every onResume runs updateHeader, which sizes the window, sets
 * the title and calls loadConfigs; loadConfigs rebuilds the spinner from the database and selects
 * the item's stored configuration. onItemSelected keeps selectedPosition as the last accepted
 * spinner index, which onResume reapplies and onSaveInstanceState preserves. Saving writes the
 * choice, puts the previous configuration back if ListConfigWalker reports a circular reference,
 * and for a new sub-list goes on to open ListConfigActivity.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class SelectConfigForList extends Activity implements OnClickListener, OnItemSelectedListener{

	Button saveButton,cancelButton,addConfigButton,previewButton,helpButton;
	TextView titleView;
	CheckBox miniAppCheckBox;
	ListDatabase database;
	Spinner configSpinner;
	Cursor configCursor;
	/**
	 * Spinner index of the last selection onItemSelected accepted; -1 until one is accepted or a
	 * saved one is restored in onCreate.
	 */
	int selectedPosition = -1;
	/**
	 * defaultConfigId is the one system configuration onItemSelected allows. The field
	 * selectedConfigId is the item's stored configuration, or the default when it has none, and is
	 * what the save path writes back when it has to undo a choice.
	 */
	int defaultConfigId,selectedConfigId;
	private boolean lightTheme;
	String listTitle ="";
	Integer rowId;
	boolean newSubList = false;
	/**
	 * Set in onCreate so that only the first onResume after creation treats selectedPosition
	 * specially.
	 */
	boolean restoreSelection = false;
	private boolean newListFromConfig = false;
	private AlertDialog helpDialog;
	private AlertDialog confirmDialog;
	private AlertDialog scutDialog;
	private ScrollView configScroll;
	/**
	 * Set by the yes and no buttons of the shortcut confirmation dialog and read when saving; it
	 * keeps its last value if that dialog is never shown.
	 */
	boolean shortcutConfirmed = false;
	private long listRowId = 0;

	/**
	 * Initialise the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent callerIntent = getIntent();
		// Only MODE_FIRST gives the light dialog theme; a missing extra falls back to MODE_THIRD
		// and therefore to the dark theme.
		int requestedTheme = callerIntent.getIntExtra("EX_LT_THM_OVRIDE",ListEngineConfig.MODE_THIRD);
		// set the theme...
		lightTheme = requestedTheme == ListEngineConfig.MODE_FIRST;
		if (lightTheme)
			this.setTheme(R.style.clst_dialog_light_theme);
		else
			this.setTheme(R.style.clst_dialog_dark_theme);


		// The window feature and the theme must be applied before setContentView, or the framework
		// ignores or rejects them.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_config_for_list);
		
		if (Build.VERSION.SDK_INT >= 11)
			setFinishOnTouchOutside(false);

		listRowId = getIntent().getLongExtra("EX_MAID", 0);
		this.findViewById(R.id.layout_select_config_for_list);
		configScroll = (ScrollView)this.findViewById(R.id.sv_cfg_container);

		// Tells the first onResume to reapply selectedPosition only when a saved position was
		// restored below.
		restoreSelection = true;

		saveButton = (Button)this.findViewById(R.id.btn_select_config_save);
		saveButton.setOnClickListener(this);

		cancelButton = (Button)this.findViewById(R.id.btn_select_config_cancel);
		cancelButton.setOnClickListener(this);

		addConfigButton = (Button)this.findViewById(R.id.btn_add_new_config);
		addConfigButton.setOnClickListener(this);


		previewButton =	(Button)findViewById(R.id.btn_select_config_screen_preview);
		previewButton.setOnClickListener(this);

		helpButton = (Button)findViewById(R.id.btn_edit_list_item_context_help);
		helpButton.setOnClickListener(this);
		
		miniAppCheckBox = (CheckBox)findViewById(R.id.cb_sel_cfg_miniapp_yesno);
		miniAppCheckBox.setOnClickListener(this);

		this.titleView = (TextView)findViewById(R.id.tv_screen_title);
		this.configSpinner = (Spinner)findViewById(R.id.sp_configs);
		configSpinner.setOnItemSelectedListener(this);

		// A missing extra leaves rowId at -1, and that value is passed to the database lookups as
		// it is.
		this.rowId = getIntent().getIntExtra("ITEMROWID", -1);
		this.newSubList = getIntent().getBooleanExtra("NEWSUBLIST", false);
		this.listTitle = getIntent().getStringExtra("LISTTITLE");
		this.newListFromConfig = getIntent().getBooleanExtra("NEWLISTFROMCFGMODE", false);
		
		// In new-list-from-config mode the add-configuration button is hidden, so
		// ConfigurationsScreen cannot be opened from here.
		if (newListFromConfig)
			addConfigButton.setVisibility(View.GONE);
		
		if (savedInstanceState != null)
			this.selectedPosition = savedInstanceState.getInt("CurrentSelection");
	}

	/**
	 * Resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateHeader();
		boolean doActive = true;
		// On the first resume, the saved index is applied only if one exists; otherwise
		// loadConfigs' selection of the stored configuration stands. On every later resume, for
		// example on return from ConfigurationsScreen, selectedPosition is reapplied over it.
		if (this.restoreSelection){
			doActive = this.selectedPosition != -1;
			this.restoreSelection = false;
		}
		
		if (doActive){
			// Clamps to the reloaded list. For example, a saved index of 5 with only 3
			// configurations now present becomes 2.
			if (selectedPosition > (configSpinner.getCount() - 1))
				selectedPosition = configSpinner.getCount() - 1;
			
			this.configSpinner.setSelection(selectedPosition);
		}
	}

	/**
	 * Update the title of the form.
	 */
	@TargetApi(13)
	private void updateHeader() {
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int screenwidth = 0;
		int widthLimit;
		if (android.os.Build.VERSION.SDK_INT < 13) {
			screenwidth = disp.getWidth();
			widthLimit = disp.getHeight();
		} else {
			disp.getSize(size);
			screenwidth = size.x;
			widthLimit = size.y;
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The dialog width comes from scaling the display width, and it is reapplied on every
		// resume.
		int calculatedWidth = DialogUtils.scaleLargeDimension(disp.getWidth());
		lp.width = calculatedWidth;
		getWindow().setAttributes(lp);
		String headerText = this.newSubList 
				? this.getString(R.string.select_config_for_new_list_caption) + " " + this.listTitle 
						: this.getString(R.string.select_config_for_list_caption) + " " + this.listTitle;

		this.titleView.setText(headerText);
		loadConfigs();
		
		// miniapp stuff
		miniAppCheckBox.setVisibility(newSubList ? View.VISIBLE : View.GONE);
	}

	/**
	 * Load the available configurations into the spinner.
	 */
	private void loadConfigs(){
		database = new ListDatabase(this); 
		AppUtils.openDatabase(database, null, null);
		// getItemConfigId returning -1 means the item has no configuration yet, so the default is
		// used for the initial selection.
		selectedConfigId = database.getItemConfigId(this.rowId);
		defaultConfigId = database.getDefaultConfigurationId();
		if (selectedConfigId == -1)
			selectedConfigId = defaultConfigId;
		
		configCursor = database.queryListConfigurations(true);
		ConfigItem current; 
		List<ConfigItem> configItems = new ArrayList<ConfigItem>();
		configCursor.moveToFirst();
		while (!configCursor.isAfterLast()){
			// Each row keeps the raw title, the display name from NameOverrides, the row id, and
			// whether mmcfg_system_list equals 1.
			current = new ConfigItem(
					configCursor.getString(configCursor.getColumnIndex("mmcfg_title")),
					NameOverrides.resolveName(configCursor.getString(configCursor.getColumnIndex("mmcfg_title"))),
					configCursor.getInt(configCursor.getColumnIndex("_id")),
					configCursor.getInt(configCursor.getColumnIndex("mmcfg_system_list")) == 1);
			configItems.add(current);

			configCursor.moveToNext();
		}

		ItemListAdapter adaptor = new ItemListAdapter(this,R.layout.clst_spinner_display_row,R.id.tv_clst_spinner_selector_text,
				(ArrayList<ConfigItem>)configItems,R.layout.clst_spinner_selector_row,R.id.tv_clst_spinner_selector_text);
		configSpinner.setAdapter(adaptor);
		// The selection is made while the database is still open, so that selectCurrentConfig
		// matches against the freshly built adapter.
		selectCurrentConfig();
		database.closeDatabase();
	}

	/**
	 * Find the requested configuration ID and make it the current selection. 
	 */
	private void selectCurrentConfig(){
		ItemListAdapter adaptor = (ItemListAdapter)configSpinner.getAdapter();
		ConfigItem config;
		// This is a linear scan by configuration id; if no row matches, the spinner keeps whatever
		// selection it already had.
		for (int i = 0; i < adaptor.getCount(); i++){
			config = (ConfigItem)adaptor.getItem(i);
			if (config.configId==this.selectedConfigId){
				configSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Respond to button clicks.
	 * @param v The view raising the click event.
	 */
	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		Intent configurationsIntent;
		if (clickedId == R.id.cb_sel_cfg_miniapp_yesno){
			if (((CheckBox)v).isChecked()){
				// When the rating reminder returns a dialog, that dialog is shown instead and the
				// shortcut question is not asked this time.
				if ((scutDialog = ReminderManager.showRatingReminder(this, 2)) == null){
				AlertDialog.Builder scutAlert = new AlertDialog.Builder(this);
				String shortcutConfirmMsg = this.getResources().getString(R.string.device_scut_confirm_msg);
				scutAlert.setTitle(this.getResources().getString(R.string.device_scut_confirm_title));

				scutAlert.setMessage(shortcutConfirmMsg);

				scutAlert.setPositiveButton(this.getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
					/**
					 * Response to a 'yes' button click.
					 * @param dialog The dialog
					 * @param whichButton The ID of the button clicked.
					 */
					public void onClick(DialogInterface dialog, int whichButton) {
						shortcutConfirmed = true;
					}
				});

				scutAlert.setNegativeButton(this.getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() {
					/**
					 * Response to a 'no' button click.
					 * @param dialog The dialog
					 * @param whichButton The ID of the button clicked.
					 */
					public void onClick(DialogInterface dialog, int whichButton) {
						shortcutConfirmed = false;
					}
				});
				confirmDialog = scutAlert.show();
				}
			}
		}
		else if (clickedId == R.id.btn_edit_list_item_context_help){
			helpDialog = DialogUtils.showHelpDialog(2, 32, 
					this, null, null, null, null, false, null, null, false, false);
		}
		else if (clickedId == R.id.btn_select_config_screen_preview){
			configurationsIntent = new Intent(this, PreviewConfig.class);
			// The preview uses the spinner's current row, which onItemSelected has already limited
			// to allowed configurations.
			int configId = (int)((ConfigItem)configSpinner.getSelectedItem()).configId;
			configurationsIntent.putExtra("CONFIGID", Integer.valueOf(configId));
			startActivity(configurationsIntent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		}
		else if (clickedId == R.id.btn_add_new_config){
			// The configuration editor is started as a dialog with the same theme override and
			// EX_MAID. New configurations appear on return because onResume reloads the spinner.
			configurationsIntent = new Intent(this, ConfigurationsScreen.class);
			configurationsIntent.putExtra("RUNASDIALOG", true);
			Intent eintent = this.getIntent();
			configurationsIntent.putExtra("EX_LT_THM_OVRIDE",eintent.getIntExtra("EX_LT_THM_OVRIDE",ListEngineConfig.MODE_THIRD));
			configurationsIntent.putExtra("EX_MAID", this.listRowId);
			startActivity(configurationsIntent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		}
		else if (clickedId == R.id.btn_select_config_save){
			// This local variable shadows the field; the field still holds the previously stored
			// id used for the rollback below.
			int selectedConfigId = (int)((ConfigItem)configSpinner.getSelectedItem()).configId;
			database = new ListDatabase(this); 
			AppUtils.openDatabase(database, null, null);
			if (!newSubList){ // Validate that we don't create a circular reference
				// The new configuration is written first because the walker inspects the stored
				// tree. When searchForTarget reports a correction, the message names the
				// configuration from getSelectionId.
				database.setItemListConfig((long)this.rowId, selectedConfigId); 
				ListConfigWalker walker = new ListConfigWalker(this,this.rowId,selectedConfigId);
				boolean corrected = walker.searchForTarget(true);
				if (corrected){
					String msg = this.getResources().getString(R.string.config_selection_circular_reference_error)+"("+
							database.getConfigurationTitle((int)walker.getSelectionId())+")";
					DialogUtils.showConfirmDialog(msg, this, true, null, false);
					// Restores the earlier configuration and the spinner selection, then returns
					// without finishing so the user can pick again.
					database.setItemListConfig((long)this.rowId, this.selectedConfigId);
					selectCurrentConfig();
					database.closeDatabase();
					return;
				}
			}
			
			// The check box is visible only for a new sub-list (see updateHeader), so existing
			// items never change their mini-app flag here.
			if (this.miniAppCheckBox.getVisibility() == View.VISIBLE){
				database.setMiniapp(this.rowId,miniAppCheckBox.isChecked());
				// create base-level shortcut
				if (miniAppCheckBox.isChecked() && this.shortcutConfirmed){
					Intent listLaunchIntent = DialogUtils.createLaunchIntent(this, 1, listTitle, rowId);
					Intent shortcutIntent = DialogUtils.buildShortcutIntent (this, listLaunchIntent, 1, listTitle, rowId, false,null);
					shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					this.sendBroadcast(shortcutIntent);
					// The preferences file is named after the row id and records that a launcher
					// icon has been requested for that list.
					SharedPreferences preferences = getSharedPreferences(this.rowId.toString(), 0);
					preferences.edit().putBoolean("IconCreated", true).commit();
				}
				
			}
			
			// For a new sub-list the configuration is stored directly, because the
			// circular-reference check above applies only to existing items.
			if (this.newSubList){
				database.setItemListConfig((long)this.rowId, selectedConfigId);
				DialogUtils.updateQueuedItemStatus(this.rowId, 3);
				DialogUtils.refreshMasterList(this.getApplicationContext());
				if (!newListFromConfig){
				Intent listIntent = new Intent(this, ListConfigActivity.class);
				listIntent.putExtra("CONFIGID", selectedConfigId);
				listIntent.putExtra("ROWID", this.rowId);
				listIntent.putExtra("TITLE", listTitle);
				startActivity(listIntent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				}

				newSubList = false; 
			}
			database.closeDatabase();
			setResult(RESULT_OK);
			finish();

		}
		else if (clickedId == R.id.btn_select_config_cancel){
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Called when a configuration has been selected in the spinner. A system configuration other than the default
	 * is refused and the previous selection restored. 
	 * @param adaptor The adapter view that holds the 'on-item-selected listener'
	 * @param view The view of the row that was selected.
	 * @param position The 0-based position of the selected row.  
	 * @param rowid The id of the selected row - not to be confused with 'position'.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adaptor, View view, int position,
			long rowid) {
		if (adaptor.getAdapter() != null){
			ConfigItem config = (ConfigItem)adaptor.getAdapter().getItem(position);
			if (config != null){
				// selectedPosition is not updated on refusal, so resetting the spinner to it
				// returns to the last accepted row.
				if (config.isSystem && config.configId!=defaultConfigId) { 
					DialogUtils.showConfirmDialog(getString(R.string.mab_general_feature_unavailable_message), this, false, null, false);
					configSpinner.setSelection(this.selectedPosition);
				}
				else
					this.selectedPosition = position;
			}
		}

	}

	/**
	 * Handle an 'onNothingSelected' event from the spinner.
	 * @param parent The spinner.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// nothing
	}

	/**
	 * Clean up.
	 */
	@Override
	protected void onDestroy(){
		// Dialogs still showing when the activity is destroyed are dismissed to avoid leaking
		// their windows.
		if (this.helpDialog != null)
			this.helpDialog.dismiss();
		if (confirmDialog != null)
			confirmDialog.dismiss();
		if (scutDialog != null)
			scutDialog.dismiss();
		super.onDestroy();
		// The cursor from the last loadConfigs call is kept open while the spinner adapter is in
		// use and is closed only here.
		this.configCursor.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, then applied by the first onResume.
		outState.putInt("CurrentSelection", selectedPosition);
	}

}
