/*
 * Lets the user edit one stored field of a list configuration in a dialog-styled screen, and
 * writes the changes back through ListDatabase. onCreate reads the field's settings from the
 * launching Intent and opens the database. It then calls populateFields, which shows or hides each
 * panel according to the field type name and fills the widgets from the Intent values and from the
 * stored field row in fieldCursor. On Save, validateFields checks the input, then onClick collects
 * the widget values into a single updateListConfigField call, adjusts import links from the
 * imports table and queues refreshes. The text, checkbox and touch callbacks only raise
 * screenIsDirty, which cancel and Back consult before discarding.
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
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for every widget registered in onCreate. Text, checkbox and
 * touch callbacks only mark the screen dirty, spinner selection refills the imports table, and
 * clicks drive save, help, cancel and delete.
 */
public class EditConfigFields extends Activity implements
                                                                    TextWatcher,
                                                                    View.OnClickListener,
                                                                    View.OnTouchListener,
                                                                    AdapterView.OnItemSelectedListener,
                                                                    CompoundButton.OnCheckedChangeListener {

   /**
    * Rows of checkboxes for fields of the chosen list. Each child carries an Integer tag: 1 or 2
    * when not yet linked, 3 or 4 when a stored link exists. Save reads these tags to decide which
    * links to add or delete.
    */
   TableLayout importsTable;
   TableLayout aggCalcsTable;

   /**
    * Key-field state as passed in the Intent at open, not the live checkbox. It decides the
    * key-check lock in populateFields and whether the title update runs after saving.
    */
   boolean keyField;

   CheckBox totalCheck;
   CheckBox meanCheck;
   CheckBox rangeCheck;
   CheckBox medianCheck;
   CheckBox stddevCheck;
   CheckBox maxCheck;
   CheckBox minCheck;
   LinearLayout constantNumberPanel;

   Spinner importListSpinner;
   Spinner calcField1Spinner, calcField2Spinner, operatorSpinner;
   
   LinearLayout selectionListPanel;
   LinearLayout calcNumberPanel;
   
   /**
    * One helper instance is shared for spinner filling, aggregate flag tests, operator lookup and
    * the title update task.
    */
   DialogUtils helper;

   ListDatabase database;
   /**
    * Positioned on the edited field's row in onCreate. populateFields reads the stored datetime
    * default, display, decimal places and operand source columns from it, and onDestroy closes it.
    */
   Cursor fieldCursor;

   private AdView adView;
   private LinearLayout adContainer, titleContainer;
   private AlertDialog alertDialog;
   private Dialog pendingDialog;
   private ImageView typeIcon;
   private TextView titleText, calcField1Caption, calcField2Caption, constantCaption;
   private ScrollView scrollContainer;
   
   // passed parameters
   Integer configId, rowId, aggFlags, operand1Id, operand2Id;
   Button saveButton, cancelButton, deleteButton, helpButton;
   String fieldType, fieldCaption, operatorText, constantNumber;
   EditText captionEdit, constantEdit, decimalPlacesEdit;
   TextView fieldTypeText;
   TextView importHeading;
   
   CheckBox keyFieldCheck, displayCheck, defaultNowCheck;
   /**
    * Filled by populateFieldSpinner only when the calculation panel is shown; for other types both
    * lists stay empty.
    */
   List<FieldOption> operand1Items = new ArrayList<FieldOption>();
   List<FieldOption> operand2Items = new ArrayList<FieldOption>();
   
   // selected list and usage counts
   private int originalListId = 0;
   /**
    * Starts equal to originalListId and follows the import list spinner. Save compares the two to
    * decide whether the old imports must be dropped.
    */
   private int selectedListId = 0;
   /**
    * Together with numFields and numKeyFields, this value locks controls that would leave existing
    * items without a field or without a key field.
    */
   private int numItemsUsing = 0;
   private int numKeyFields = 0;
   private int numFields = 0;

   // dirty screen flag
   public boolean screenIsDirty = false;
   
   // set when Back was pressed, so a confirmed discard completes the back navigation
   private boolean backPending = false;
   
   // module id (only used for creating the spinner of import options)
   private long maId = 0;
   
   // using our own light theme?
   private boolean lightTheme;

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // With no extra supplied, the default MODE_FIRST matches, so the light theme is the default.
      lightTheme = getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST) == ListEngineConfig.MODE_FIRST;
      
      if (lightTheme)
         setTheme(R.style.clst_dialog_light_theme);
      else
         setTheme(R.style.clst_dialog_dark_theme);
      
      // Window features must be requested before setContentView, otherwise Android throws at
      // runtime, so this call and setTheme come first.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      setContentView(R.layout.edit_config_fields);

      // setFinishOnTouchOutside only exists from API 11. Keeping the dialog open on outside
      // touches stops unsaved edits being lost without the discard prompt.
      if (Build.VERSION.SDK_INT >= 11) {
         // don't finish on touch outside
         setFinishOnTouchOutside(false);
      }

      // Resizing for the soft keyboard keeps the lower fields and the buttons reachable inside the
      // scroll container.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 

      typeIcon = (ImageView) findViewById(R.id.iv_clst_ftype_icon);
      titleText = (TextView) findViewById(R.id.tv_screen_title);
      titleContainer = (LinearLayout) findViewById(R.id.tv_screen_title_container);
      scrollContainer = (ScrollView) findViewById(R.id.sv_cfg_fld_container);

      // buttons
      saveButton = (Button) findViewById(R.id.btn_edit_config_field_save);
      saveButton.setOnClickListener(this);

      cancelButton = (Button) findViewById(R.id.btn_edit_config_field_cancel);
      cancelButton.setOnClickListener(this);

      deleteButton = (Button) findViewById(R.id.btn_edit_config_field_delete);
      deleteButton.setOnClickListener(this);

      helpButton = (Button) findViewById(R.id.btn_edit_config_field_context_help);
      helpButton.setOnClickListener(this);

      // edit fields
      fieldTypeText = (TextView) findViewById(R.id.tv_field_type);

      // The caption is watched for text changes so any edit raises screenIsDirty.
      captionEdit = (EditText) findViewById(R.id.et_config_field_caption);
      
      // dirty detection
      captionEdit.addTextChangedListener(this);

      aggCalcsTable = (TableLayout) findViewById(R.id.tbl_edit_cfg_fld_aggcalcs_table);

      totalCheck = (CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_total);
      totalCheck.setOnCheckedChangeListener(this);

      meanCheck = (CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_mean);
      meanCheck.setOnCheckedChangeListener(this);

      rangeCheck = (CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_range);
      rangeCheck.setOnCheckedChangeListener(this);
      
      medianCheck =(CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_median);
      medianCheck.setOnCheckedChangeListener(this);
      
      stddevCheck =(CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_stddev);
      stddevCheck.setOnCheckedChangeListener(this);
      
      maxCheck =(CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_max);
      maxCheck.setOnCheckedChangeListener(this);
      
      minCheck =(CheckBox) findViewById(R.id.cb_edit_cfg_fld_agg_min);
      minCheck.setOnCheckedChangeListener(this);
      
      constantNumberPanel = (LinearLayout) findViewById(R.id.ll_edit_cfg_fld_constant_number);

      constantEdit = (EditText) findViewById(R.id.et_edit_cfg_fld_constant_number);
      
      // dirty detection
      constantEdit.addTextChangedListener(this);

      decimalPlacesEdit = (EditText) findViewById(R.id.et_num_dps);
      decimalPlacesEdit.addTextChangedListener(this);
      
      constantCaption = (TextView) findViewById(R.id.tv_constant_number);
      
      keyFieldCheck = (CheckBox) findViewById(R.id.cb_config_field_keyfield);
      keyFieldCheck.setOnCheckedChangeListener(this);

      displayCheck = (CheckBox) findViewById(R.id.cb_config_field_display);
      displayCheck.setOnCheckedChangeListener(this);

      defaultNowCheck = (CheckBox) findViewById(R.id.cb_datetime_default_now);
      defaultNowCheck.setOnCheckedChangeListener(this);

      importsTable = (TableLayout) findViewById(R.id.tbl_imports_for_selection);
      
      selectionListPanel = (LinearLayout) findViewById(R.id.ll_selection_list_panel);
      importListSpinner = (Spinner) findViewById(R.id.sp_list_for_selection);
      importListSpinner.setOnItemSelectedListener(this);
      // Touching a spinner marks the screen dirty. The selection callback itself never does,
      // because it also runs for the programmatic setSelection calls made while populating.
      importListSpinner.setOnTouchListener(this);

      importHeading = (TextView) findViewById(R.id.tv_import_heading);

      calcNumberPanel = (LinearLayout) findViewById(R.id.ll_calculated_number_panel);

      calcField1Spinner = (Spinner) findViewById(R.id.sp_field_for_calc_1);
      calcField1Spinner.setOnItemSelectedListener(this);
      calcField1Spinner.setOnTouchListener(this);
      
      calcField1Caption = (TextView) findViewById(R.id.tv_field_for_calc_1_caption);

      calcField2Spinner = (Spinner) findViewById(R.id.sp_field_for_calc_2);
      calcField2Spinner.setOnItemSelectedListener(this);
      calcField2Spinner.setOnTouchListener(this);
      
      calcField2Caption = (TextView) findViewById(R.id.tv_field_for_calc_2_caption);

      operatorSpinner = (Spinner) findViewById(R.id.sp_operator_for_calc);
      operatorSpinner.setOnItemSelectedListener(this);
      operatorSpinner.setOnTouchListener(this);

      // from caller
      maId = getIntent().getLongExtra("EX_MAID", 0);
      configId = getIntent().getIntExtra("CONFIGID", 0);
      // A missing ROWID gives -1, which is then passed to queryConfigField and every later
      // database call as the field id.
      rowId = getIntent().getIntExtra("ROWID", -1);
      fieldType = getIntent().getStringExtra("FIELDTYPE");
      keyField = getIntent().getBooleanExtra("KEYFIELD", false);
      fieldCaption = getIntent().getStringExtra("FIELDCAPTION");
      // The same extra is read twice on purpose: originalListId keeps the list chosen when the
      // screen opened, and selectedListId changes as the user picks another.
      originalListId = getIntent().getIntExtra("SELECTEDLISTID", -1);
      selectedListId = getIntent().getIntExtra("SELECTEDLISTID", -1);
      numItemsUsing = getIntent().getIntExtra("NUMITEMSUSING", 0);
      numKeyFields = getIntent().getIntExtra("NUMKEYFIELDS", 0);
      numFields = getIntent().getIntExtra("NUMFIELDS", 0);
      // A bit set of aggregate options. bindAggregateChecks reads it to tick the checkboxes, and
      // save rebuilds it from them.
      aggFlags = getIntent().getIntExtra("AGGFLAGS", 0);
      operand1Id = getIntent().getIntExtra("OPERAND1ID", 0);
      operand2Id = getIntent().getIntExtra("OPERAND2ID", 0);
      operatorText = getIntent().getStringExtra("OPERATORTEXT");
      constantNumber = getIntent().getStringExtra("CONSTANTNUMBER");
      
      helper = new DialogUtils();

      // show banner ad if the layout has one
      if (this.findViewById(R.id.ad) != null) {
         adView = (AdView) this.findViewById(R.id.ad);
         adContainer = (LinearLayout) this.findViewById(R.id.ll_banner_ad_container);

         // show ad
         DialogUtils.showBannerAd(adView, adContainer);
      }

      // open database
      database = new ListDatabase(getApplicationContext());
      // The database must be open before the default-configuration test and the field query just
      // below.
      AppUtils.openDatabase(database, null, null);

      // disable caption editing and delete for the default config fields
      if (database.isDefaultConfiguration((long) configId) && (fieldCaption.equals(getResources().getString(R.string.default_config_field_title_caption)) ||
            fieldCaption.equals(getResources().getString(R.string.default_config_audio_field_artist_caption)) ||
            fieldCaption.equals(getResources().getString(R.string.default_config_audio_field_album_caption)) ||
            fieldCaption.equals(getResources().getString(R.string.default_config_image_field_filename_caption)) ||
            fieldCaption.equals(getResources().getString(R.string.default_config_image_field_description_caption)) ||
            fieldCaption.equals(getResources().getString(R.string.default_config_contact_field_name_caption)))) {
         deleteButton.setVisibility(View.GONE);
         captionEdit.setEnabled(false);
      }
      
      // get field cursor
      fieldCursor = database.queryConfigField(rowId);
      // populateFields reads stored columns from this row, so the cursor has to be positioned
      // before it runs.
      fieldCursor.moveToFirst();

      // apply background
      applyBackground();
      
      // populateFields calls setText and setChecked on watched widgets, which fires the dirty
      // listeners. The flag is therefore reset or restored only after it returns.
      populateFields();
      
      // restore dirty flag
      if (savedInstanceState == null)
         screenIsDirty = false;
      else
         screenIsDirty = savedInstanceState.getBoolean("ScreenIsDirty");
   }

   @Override
   protected void onDestroy() {
      // destroy ad
      if (adView != null)
         adView.destroy();

      // kill alert dialog
      if (alertDialog != null)
         alertDialog.dismiss();
      
      // The cursor and database are closed after the ad and dialog are released. The edit fields
      // are cleared last.
      super.onDestroy();

      fieldCursor.close();
      fieldCursor = null;

      database.closeDatabase();
      database = null;
      
      captionEdit = null;
      constantEdit = null;
      decimalPlacesEdit = null;
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
   private void populateFields() {
      // The dialog width is derived from the display width and scaled through
      // DialogUtils.scaleLargeDimension.
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();

      int position;
      
      // setup title
      titleText.setText(getResources().getString(R.string.title_activity_editconfigfieldtitle));

      // get the screen size, which depends on API level
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        display.getWidth();
        display.getHeight();
      }
      else {
        display.getSize(size);
      }

      WindowManager.LayoutParams params = getWindow().getAttributes();
      
      params.width = DialogUtils.scaleLargeDimension(display.getWidth());

      // show soft keyboard
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      
      // The changed width only takes effect once the attributes are written back to the window.
      getWindow().setAttributes(params);

      // Delete is hidden only when items already use the configuration and this is its single
      // field. With no items, or more than one field, it stays visible unless the default-caption
      // rule hid it.
      if (numItemsUsing > 0) {
         if (numFields == 1) {
            deleteButton.setVisibility(View.GONE);
         }
      }

      // update type icon
      typeIcon.setBackgroundResource(DialogUtils.ballDrawableFor(database.toTypeId(fieldType)));
      
      // fill out editable fields
      fieldTypeText.setText(fieldType);

      // The caret is moved to the end of the caption so typing appends to the existing text.
      captionEdit.setText(fieldCaption);
      captionEdit.setSelection(captionEdit.getText().length());

      keyFieldCheck.setChecked(keyField);
      
      // fieldTypeText was just set from the FIELDTYPE extra. Every type test from here on, and in
      // validateFields and onClick, compares this displayed text against
      // ListDatabase.getFieldTypeName(n). Type 2 shows the list picker and loads its spinner.
      if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(2))) {
         selectionListPanel.setVisibility(View.VISIBLE);
         loadImportList();
      }
      else
         selectionListPanel.setVisibility(View.GONE);

      // default "now" check is only shown for two field types
      if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(3)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(5))) {
         defaultNowCheck.setVisibility(View.VISIBLE);
         // The stored datetime default counts as on only when the column holds exactly 1; any
         // other value leaves the box unchecked.
         int fieldDefaultCol = fieldCursor.getColumnIndex("mmcfg_fld_datetime_default");
         boolean defaultNow = fieldCursor.getInt(fieldDefaultCol) == 1;
         defaultNowCheck.setChecked(defaultNow);
      }
      else
         defaultNowCheck.setVisibility(View.GONE);

      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10)))) {
         constantNumberPanel.setVisibility(View.VISIBLE);
         
         // Type 9 and type 10 share the constant edit box but get different hints and captions.
         // Type 10 uses the value as a start value.
         if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) {
            constantEdit.setHint(getResources().getString(R.string.new_config_item_constant_hint));
         }
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) {
            constantEdit.setHint(getResources().getString(R.string.new_config_item_running_calc_hint));
         }
         constantEdit.setText(constantNumber);
         
         constantCaption.setText(fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9)) ? getResources().getString(R.string.new_config_item_constant_caption) : getResources().getString(R.string.new_config_item_constant_startvalue_caption));
      }
      else
         constantNumberPanel.setVisibility(View.GONE);

      // set display check from the stored flag for the types that have it
      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10)))) {
         // The display column is read only for types 8, 9, 10 and 12. For other types the checkbox
         // keeps its layout default and is hidden further down.
         int displayCol = fieldCursor.getColumnIndex("mmcfg_fld_display_in_list");
         boolean displayField = fieldCursor.getInt(displayCol) == 1;
         displayCheck.setChecked(displayField);
      }

      // Calculation settings apply to types 8, 10, 11 and 12. The stored operand source ids read
      // here let an imported spinner entry be matched to the saved choice.
      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)))) {
         int dpsCol = fieldCursor.getColumnIndex("mmcfg_fld_num_dps");
         int operand1Col = fieldCursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id");
         int operand2Col = fieldCursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id");
         long operand1, operand2;
         operand1 = fieldCursor.getLong(operand1Col);
         operand2 = fieldCursor.getLong(operand2Col);
         
         calcNumberPanel.setVisibility(View.VISIBLE);
         
         // The decimal places column is shown as text exactly as stored, and save writes the
         // edit's text back unchanged.
         decimalPlacesEdit.setText(fieldCursor.getString(dpsCol));
         
         // get fields for use with sums and running calcs
         // first operand is not used for running calculations, so hide it
         if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12)))) {
            // For types 10 and 12 only the second operand spinner stays visible, and its caption
            // is switched to the running-calculation wording.
            calcField1Caption.setVisibility(View.GONE);
            calcField1Spinner.setVisibility(View.GONE);
            calcField2Caption.setText(getResources().getString(R.string.new_config_item_sel_field2_for_running_calc_caption));
         }
         else {
            calcField2Caption.setText(getResources().getString(R.string.new_config_item_sel_field2_for_calc_caption));

            // The type 11 flag goes into the fifth argument for this first spinner and into the
            // sixth for the second spinner below.
            operand1Items = helper.populateFieldSpinner(this, calcField1Spinner, configId, rowId, fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)), false, 0);

            // Matches on getFieldId() against the stored operand id. When isImported() is true,
            // getSourceId() must also equal the stored operand column, so two entries with the same
            // field id are told apart. With no
            // match the spinner keeps its default position.
            for (position = 0; position < calcField1Spinner.getCount(); position++) {
               FieldOption item = (FieldOption) calcField1Spinner.getItemAtPosition(position);
               if (item.getFieldId() == this.operand1Id.intValue()) {
                  if (!item.isImported()) {
                     // local field - select it
                     calcField1Spinner.setSelection(position);
                     break;
                  }
                  else {
                     // looks like the item is an imported one and we have it
                     if (item.getSourceId() == operand1) {
                        calcField1Spinner.setSelection(position);
                        break;
                     }
                  }
               }
            }
         }

         // Type 12 fills the operator spinner through populateListSpinner; every other calculation
         // type uses populateConfigSpinner.
         if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12)))) {
            helper.populateListSpinner(this, operatorSpinner, database, 0);
         }
         else {
            helper.populateConfigSpinner(this, operatorSpinner, database, 0);
         }
         
         // The stored operator text goes through operatorSymbolOf and then toDisplayOperator, and
         // the result is compared with each spinner entry. The first equal entry is selected; with
         // no match the default selection remains.
         for (position = 0; position < operatorSpinner.getCount(); position++) {
            if (operatorSpinner.getItemAtPosition(position).equals(database.toDisplayOperator(helper.operatorSymbolOf(this, operatorText), this))) {
               operatorSpinner.setSelection(position);
               break;
            }
         }

         operand2Items = helper.populateFieldSpinner(this, calcField2Spinner, configId, rowId, false, fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)), 0);
         
         // Same matching rule as the first operand, using operand2Id and the second stored source
         // column.
         for (position = 0; position < calcField2Spinner.getCount(); position++) {
            FieldOption item = (FieldOption) calcField2Spinner.getItemAtPosition(position);
            if (item.getFieldId() == this.operand2Id.intValue()) {
               if (!item.isImported()) {
                  // local field - select it
                  calcField2Spinner.setSelection(position);
                  break;
               }
               else {
                  // looks like the item is an imported one and we have it
                  if (item.getSourceId() == operand2) {
                     calcField2Spinner.setSelection(position);
                     break;
                  }
               }
            }
         }

      }
      else
         calcNumberPanel.setVisibility(View.GONE);

      // show aggregate checks if required
      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(6))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)))) {
         // Aggregate checkboxes are offered for types 6, 8, 11 and 12, and bound from aggFlags.
         aggCalcsTable.setVisibility(View.VISIBLE);
         bindAggregateChecks();
      }
      else
         aggCalcsTable.setVisibility(View.GONE);

      // if this is the *only* key field and items exist then the key field flag can't be turned off

      if ((keyField) && (numKeyFields == 1) && (numItemsUsing > 0))
         keyFieldCheck.setClickable(false);

      // only show key field flag if field can be keyed
      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(7))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)))) {
         // Types 7, 9, 10 and 11 hide the key-field check. The click lock set just above only
         // matters for the types that show it.
         keyFieldCheck.setVisibility(View.GONE);
      }
      else
         keyFieldCheck.setVisibility(View.VISIBLE);
      
      // show display check only for the types that have it
      if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12)))) {
         // Display visibility covers types 8, 9, 10 and 12, the same set whose stored display flag
         // was loaded earlier.
         displayCheck.setVisibility(View.VISIBLE);
      }
      else
         displayCheck.setVisibility(View.GONE);
   }

   private void bindAggregateChecks() {
      // Each checkbox mirrors one flag test on aggFlags. Because setChecked fires
      // onCheckedChanged, this binding also raises screenIsDirty, which onCreate resets
      // afterwards.
      totalCheck.setChecked(helper.hasTotalFlag(aggFlags));
      meanCheck.setChecked(helper.hasMeanFlag(aggFlags));
      rangeCheck.setChecked(helper.hasRangeFlag(aggFlags));
      medianCheck.setChecked(helper.hasMedianFlag(aggFlags));
      stddevCheck.setChecked(helper.hasStdDevFlag(aggFlags));
      maxCheck.setChecked(helper.hasMaxFlag(aggFlags));
      minCheck.setChecked(helper.hasMinFlag(aggFlags));
   }
   
   private void loadImportList() {
      // The adapter lists entries for the module id maId. Selecting the entry at selectedListId's
      // index leads onItemSelected to fill the imports table for that list.
      ListItemAdapter li2Adapter = helper.createModuleSpinnerAdapter(this, maId);
      importListSpinner.setAdapter(li2Adapter);
      li2Adapter.setDropDownViewResource(R.layout.mm_simple_spinner_dropdown_item);
      // indexOfId maps the stored list id to a spinner position, so the originally linked list is
      // preselected.
      importListSpinner.setSelection(li2Adapter.indexOfId(selectedListId));
      importListSpinner.setOnItemSelectedListener(this);
   }

   private boolean validateFields() {
      boolean valid = false;
      String proposedFieldCaption = captionEdit.getText().toString();
      // Both the proposed caption and the stored captions are compared upper-cased with the
      // English locale, so the duplicate test ignores case. For example, "Price" clashes with an
      // existing "PRICE".
      Cursor fieldsCursor = database.queryConfigFieldByCaption(proposedFieldCaption.toString().toUpperCase(Locale.ENGLISH), configId);
      // The caption passes when it equals the field's own original caption ignoring case, or when
      // no field in this configuration has it. Renaming "Price" to "PRICE" therefore passes even
      // though the query finds this same row.
      if (proposedFieldCaption.toUpperCase(Locale.ENGLISH).equals(fieldCaption.toUpperCase(Locale.ENGLISH)) || (!fieldsCursor.moveToFirst())) {
         // The empty-caption test only runs after the duplicate test has passed. Each failure
         // leaves valid false and keeps the error dialog in pendingDialog so onSaveInstanceState
         // can dismiss it.
         if (captionEdit.getText().toString().equals("")) {
            pendingDialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_nocaption_error), this, true, null, false);
         }
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11))) {
            // Types 8 and 11 need at least one entry in both operand spinners; an empty spinner on
            // either side gives the no-operand error.
            if (!((calcField1Spinner.getCount() == 0) || (calcField2Spinner.getCount() == 0))) {
               valid = true;
             }
            else {
               pendingDialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_nooperand_error), this, true, null, false);
            }
         }
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9))) {
            if (constantEdit.getText().toString().equals("")) {
               pendingDialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_noconstant_error), this, true, null, false);
            }
            else
               valid = true;
         }
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(2))) {
            if (keyFieldCheck.isChecked()) {
               // For a type 2 field that is also a key field, ListConfigWalker searches from the
               // selected list for this configuration. A hit is reported as a circular reference
               // and blocks saving.
               ListConfigWalker checker = new ListConfigWalker(this, selectedListId, configId);
               if (checker.searchForTarget(false)) {
                  pendingDialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.config_fields_circular_reference_error), this, true, null, false);
               }
               else
                  valid = true;
            }
            else valid = true;
         }
         else valid = true;
      }   
      else {
         // Reached when another field already has the caption under the case-insensitive
         // comparison.
         pendingDialog = DialogUtils.showConfirmDialog(getResources().getString(R.string.config_duplicate_field_caption_error), this, true, null, false);         
      }
        
      return valid;
   }

   @Override
   public void onClick(View v) {
      Integer imported, aggregateFlags;
      FieldOption field1LocalOp;
      FieldOption field2LocalOp;
      String operator, decimalPlaces, constantText;
      boolean displayFlag;
      Long field1OpId, field2OpId, field1SelnFieldId, field2SelnFieldId, field1LocalOpId, field2LocalOpId; 
      
      // Nothing is written unless validateFields returns true. On failure the screen stays open
      // with the error dialog showing.
      if (v.getId() == R.id.btn_edit_config_field_save) {
         if (validateFields()) {
            // first work out imported field ID if applicable
            decimalPlaces = null;
            imported = null;
            operator = null;
            // Defaults for the update call: display stays true unless a calculation or constant
            // type reads the checkbox, and aggregate flags stay 0 for types without aggregates.
            displayFlag = true;
            aggregateFlags = 0;
           
            if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(2))) {
               // Changing the linked list removes the field's existing imports first, so links to
               // the old list's fields do not survive the switch.
               imported = selectedListId;
               if (selectedListId != originalListId) {
                  database.deleteImportsForField(rowId);
               }
            }
            else if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(6))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12)))) {
               // Each ticked box adds its own bit: total 1, mean 2, median 4, range 8, stddev 16,
               // min 32, max 64. For example, total plus min plus max gives 1 + 32 + 64 = 97.
               if (totalCheck.isChecked())
                  aggregateFlags += 1;
               
               if (minCheck.isChecked())
                  aggregateFlags += 32;

               if (maxCheck.isChecked())
                  aggregateFlags += 64;
               
               if (meanCheck.isChecked())
                  aggregateFlags += 2;
               
               if (rangeCheck.isChecked())
                  aggregateFlags += 8;
               
               if (medianCheck.isChecked())
                  aggregateFlags += 4;
               
               if (stddevCheck.isChecked())
                  aggregateFlags += 16;
            }
         
            field1OpId = null;
            field2OpId = null;
            field1SelnFieldId = null;
            field2SelnFieldId = null;
            field1LocalOpId = null;
            field2LocalOpId = null;
            field1LocalOp = null;
            field2LocalOp = null;

            // Operand ids stay null unless set here. The first operand is taken only for types 8
            // and 11, because its spinner is hidden for 10 and 12.
            if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12))) || (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)))) {
               new ListItem();

               // A spinner reporting selected item id -1 is skipped and its ids stay null.
               if (((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8))) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11))) && calcField1Spinner.getSelectedItemId() != -1) { 
                  field1LocalOp = (FieldOption) calcField1Spinner.getSelectedItem();
                  field1OpId = field1LocalOp.getFieldId();
                  // The import and source ids are only saved when isImported() is true; otherwise they stay null.
                  if (field1LocalOp.isImported()) {
                     field1LocalOpId = field1LocalOp.getImportFieldId();
                     field1SelnFieldId = field1LocalOp.getSourceId();
                  }
               }
               
               if (calcField2Spinner.getSelectedItemId() != -1) {
                  field2LocalOp = (FieldOption) calcField2Spinner.getSelectedItem();
                  field2OpId = field2LocalOp.getFieldId();
                  if (field2LocalOp.isImported()) {
                     field2LocalOpId = field2LocalOp.getImportFieldId();
                     field2SelnFieldId = field2LocalOp.getSourceId();
                  }
               }
               // The operator is saved as the displayed spinner string, the same form
               // populateFields matches against when reloading.
               operator = (String) operatorSpinner.getSelectedItem();
                                    
               displayFlag = displayCheck.isChecked();
                              
               // save decimal places
               decimalPlaces = decimalPlacesEdit.getText().toString();
            }
            
            // Constant text is kept only for types 9 and 10, and displayFlag is read from the
            // checkbox for them as well.
            if ((fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10)))) {
               constantText = constantEdit.getText().toString();
               displayFlag = displayCheck.isChecked();
            }
            else
               constantText = null;
            
            // A running calculation with a blank start value is stored with "0" as its start
            // value.
            if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10))) {
               if ((constantText == null) || (constantText.equals("")))
                  constantText = "0";
            }
            
            // Every edited setting goes into one update call keyed by rowId. The configuration's
            // rows are reselected straight after, before the import links below are changed.
            database.updateListConfigField(database.toTypeId(fieldType), rowId, captionEdit.getText().toString(), keyFieldCheck.isChecked(), imported, aggregateFlags, field1OpId, field2OpId, field1SelnFieldId, field2SelnFieldId, field1LocalOpId, field2LocalOpId, operator, constantText, displayFlag, decimalPlaces, defaultNowCheck.isChecked());
            
            // recalculate
            DialogUtils.selectConfigRows(database, configId);

            // create import links so back at calling activity we can run appropriate selects then recalc
            for (int i = 0; i < importsTable.getChildCount(); i++) {
               // Every child of every row is cast to CheckBox, and its tag is unboxed as an int,
               // so each child must be a CheckBox carrying an Integer tag.
               TableRow currentRow = (TableRow) importsTable.getChildAt(i);
               for (int j = 0; j < currentRow.getChildCount(); j++) {
                  int checkTag = (Integer) currentRow.getChildAt(j).getTag();
                  // Tags 3 and 4 mark links that already existed. Only those the user unticked are
                  // deleted, keyed by the checkbox view id, and ticked ones are left alone.
                  if ((!(checkTag == 1)) && (!(checkTag == 2))) {
                     if ((((checkTag == 3) || (checkTag == 4)) && (!((CheckBox) currentRow.getChildAt(j)).isChecked()))) {
                        // has been unchecked
                        database.deleteImport(rowId, currentRow.getChildAt(j).getId());
                     }
                  }
                  else
                  {
                     // Tags 1 and 2 mark fields not yet linked. A ticked one gets a new import
                     // row, with the extra value 6 for tag 2 and null for tag 1; unticked ones are
                     // ignored.
                     if (((CheckBox) currentRow.getChildAt(j)).isChecked()) {
                        database.insertListConfigFieldImport(this, configId, rowId, currentRow.getChildAt(j).getId(), (checkTag == 2) ? Integer.valueOf(6) : null);
                     }
                  }
               }
            }

            // kick off relevant refreshes
            DialogUtils.queueRowsForConfig(configId, getApplicationContext());
            
            // The title update is started only when the field was a key field when the screen
            // opened, whatever the checkbox now says.
            if (keyField) {
               helper.new TitleUpdateTask(rowId, this, 1).execute();
            }
   
            // RESULT_OK tells the caller to refresh; the refresh queue was already filled just
            // above.
            setResult(RESULT_OK);
            finish();
         }
      }
      else if (v.getId() == R.id.btn_edit_config_field_context_help) {
         // pick the help topic for the field type
         int helpTopic;
         // Field types map to help topics in pairs or groups, for example type 10 gives topic 24.
         // Any name outside types 1 to 13 falls through to -1.
         if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(1)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(13)))
            helpTopic = 19;
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(2)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(7)))
            helpTopic = 23;
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(3)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(5)))
            helpTopic = 21;
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(4)))
            helpTopic = 22;
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(6)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(9)))
            helpTopic = 20;
         else if (fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(8)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(10)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(11)) || fieldTypeText.getText().equals(ListDatabase.getFieldTypeName(12)))
            helpTopic = 24;
         else
            helpTopic = -1;
         // The dialog is kept in alertDialog so onDestroy can dismiss it if the activity goes away
         // while it shows.
         alertDialog = DialogUtils.showHelpDialog(4, helpTopic, this, null, null, null, null, false, null, null, false, false);
      }
      else if (v.getId() == R.id.btn_edit_config_field_cancel) {
         // backPending is false here unless a Back prompt was left open, so a confirmed discard
         // ends with RESULT_CANCELED and finish.
         if (screenIsDirty)
            confirmDiscard();
         else {
            setResult(RESULT_CANCELED);
            finish();
         }
      }
      else if (v.getId() == R.id.btn_edit_config_field_delete) {
         // The delete screen receives the field's row, configuration and original caption. This
         // activity reports RESULT_OK and closes right away instead of waiting for the delete
         // outcome.
         Intent deleteIntent = new Intent(EditConfigFields.this, DeleteConfigField.class);
         deleteIntent.putExtra("ROWID", rowId);
         deleteIntent.putExtra("CONFIGID", configId);
         deleteIntent.putExtra("CAPTION", fieldCaption);
         startActivity(deleteIntent);

         setResult(RESULT_OK);
         finish();
      }
   }

   @Override
   public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
      // Only the import list spinner reacts here. The operator and operand spinners are registered
      // too but fall through with no effect.
      if (spinner.getId() == R.id.sp_list_for_selection) {
         ListItem listItem2 = (ListItem) spinner.getItemAtPosition(position);

         selectedListId = listItem2.getId();

         // The imports table is rebuilt for the chosen list each time, so ticks from a previous
         // choice are lost.
         helper.populateFieldCheckboxes(importsTable, this, selectedListId, importHeading);
         
         // if the selected item is the original list then we should have imports for this field and we need to tick the appropriate checkboxes
         if (selectedListId == originalListId) {
            // Stored imports exist only for the list the field was opened with. Each one ticks the
            // checkbox whose view id equals the imported field id; ids with no matching checkbox
            // are skipped.
            Cursor importsCursor = database.getConfigFieldImports(rowId);
            if (importsCursor.moveToFirst()) {
               int importField = importsCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id");
               importsCursor.moveToFirst();
               while (!importsCursor.isAfterLast()) {
                  CheckBox fieldCheck = (CheckBox) importsTable.findViewById(importsCursor.getInt(importField));
                  if (fieldCheck != null) {
                     fieldCheck.setChecked(true);
                     
                     // Tags are promoted from 1 to 3 and from 2 to 4 so save knows the link
                     // already exists, and deletes it if unticked instead of inserting it again.
                     if (fieldCheck.getTag().equals(1))
                        fieldCheck.setTag(Integer.valueOf(3));
                     else if (fieldCheck.getTag().equals(2))
                        fieldCheck.setTag(Integer.valueOf(4));
                  }
                  importsCursor.moveToNext();
               }
            }
            // The cursor is closed even when it held no rows.
            importsCursor.close();
         }
      }
   }
   
   @Override
   public void onNothingSelected(AdapterView<?> spinner) {
      // do nothing
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      // Any pending validation error dialog is dismissed before the state is saved; only the dirty
      // flag is carried across recreation.
      if (pendingDialog != null) {
         pendingDialog.dismiss();
         pendingDialog = null;
      }
      
      outState.putBoolean("ScreenIsDirty", screenIsDirty);
   }
   
   /**
    * A yes/no prompt shared by the cancel button and Back. backPending tells it which of the two
    * started it.
    */
   private void confirmDiscard() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getResources().getString(R.string.alert_discard_changes));
      builder.setMessage(getResources().getString(R.string.alert_are_you_sure));
      
      builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // After Back, yes completes the normal back navigation. After cancel, it returns
            // RESULT_CANCELED and finishes.
            if (backPending)
               EditConfigFields.super.onBackPressed();
            else {
               setResult(RESULT_CANCELED);
               finish();
            }
         }
      });
      
      builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Choosing no clears backPending, so a later cancel tap on the same screen takes the
            // cancel path.
            if (backPending)
               backPending = false;
            
            dialog.dismiss();
         }
      });
      
      builder.create().show();
   }
   
   @Override
   public void onBackPressed() {
      // The flag is set before the dirty test so the discard prompt knows Back started it.
      backPending = true;
      
      if (screenIsDirty)
         confirmDiscard();
      else
         super.onBackPressed();
   }

   @Override
   public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
      // Any checkbox change, including the programmatic ones during population, raises the flag;
      // onCreate resets it after populating.
      screenIsDirty = true;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public void afterTextChanged(Editable s) {
      // Any change to the caption, constant or decimal places text raises the flag.
      screenIsDirty = true;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Returning false leaves the touch to the spinner, so it still opens normally while the
      // screen is marked dirty.
      screenIsDirty = true;
     
      return false;
   }
   
   private void applyBackground() {
      // The scroll area gets a top-to-bottom gradient between two stored colours for slot 3, read
      // in the active light or dark theme.
      scrollContainer.setBackgroundDrawable(ClstColors.createGradient(ClstColors.readStoredColor(this, 3, false, lightTheme), ClstColors.readStoredColor(this, 3, true, lightTheme), false, GradientDrawable.Orientation.TOP_BOTTOM));
   }
   
   @Override
   protected void onPause() {
      // The ad pauses before the activity pauses, and resumes in onResume before super.onResume,
      // so it only runs while the screen is in the foreground.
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
}
