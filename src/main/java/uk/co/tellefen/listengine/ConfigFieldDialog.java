/*
 * Shows a dialog for adding one field to a list configuration and writes that field to the
 * database. onCreateDialog loads the configuration's existing fields, reads the parent fragment's
 * tag and the current field sequence number from the arguments, inflates the layout and wires
 * every control to this fragment. Each choice in the field-type spinner goes through
 * onItemSelected, which shows or hides the panels that type uses and refills the operand and
 * operator spinners. Pressing OK runs saveField: validateField checks the input, then the field
 * and any import rows are inserted. After a successful save the dialog dismisses itself and tells
 * the parent fragment through FieldSavedListener. configId and sourceId survive re-creation
 * through the saved-state bundle.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for its own buttons, spinners and caption box, so onClick and
 * onItemSelected tell controls apart by view id.
 */
public class ConfigFieldDialog extends androidx.fragment.app.DialogFragment implements
        View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    LinearLayout dividerPanel;
    CheckBox keyFieldCheckBox, displayCheckBox, defaultNowCheckBox;
    Spinner listSpinner, fieldTypeSpinner, calcField1Spinner, calcField2Spinner, operatorSpinner;
    LinearLayout progressPanel, constantPanel, numberFieldsPanel, calculatedNumberPanel, selectionListPanel, addFieldBackgroundPanel;
    EditText captionEdit, decimalPlacesEdit, constantEdit;
    Button saveButton, cancelButton, addListButton, previewButton, piButton;
    LinearLayout addFieldPanel;
    TableLayout importTable;
    /**
     * Id handed to createModuleSpinnerAdapter when the selection-list spinner is filled; it is
     * saved and restored with configId.
     */
    private long sourceId = 0;
    /**
     * Holds the most recent validation error dialog so onDetach can dismiss it if it is still
     * showing.
     */
    private AlertDialog duplicateErrorDialog;
    ProgressBar progressBar;
    /**
     * Fragment-manager tag of the fragment that receives onFieldSaved after a successful save;
     * read from the "ARG_P_M_T" argument.
     */
    private String parentTag;
    private TextView configIdText, importHeadingText, constantLabel, calcField1Caption, calcField2Caption;
    Integer configId;
    /**
     * Sequence number passed in as "ARG_F_S_N"; the new field is stored one past it.
     */
    private int sequenceNumber;
    LinearLayout configFieldsPanel;
    /**
     * Existing fields of the configuration, loaded once in onCreateDialog; countReferencedFields
     * reads them to decide whether the key-field box is locked.
     */
    List<ConfigField> configFields = new ArrayList();
    List<FieldOption> calcField1Items = new ArrayList();
    List<FieldOption> calcField2Items = new ArrayList();
    /**
     * Position preselected in the type spinner; 0 leaves the adapter's first entry selected.
     */
    private int initialTypeIndex = 0;
    boolean fieldsEditable = false;
    boolean initialVisible = true;
    boolean autoSelectEnabled = false;
    /**
     * Id of the list picked in the selection-list spinner; it is stored as the new field's list id
     * for type 2 and is the list checked for circular references.
     */
    private int selectedListId = 0;
    /**
     * Number of existing fields that are key fields and not calculation types, as counted by
     * countReferencedFields.
     */
    private int referencedFieldCount = 0;
    private int pendingFieldCount = 0;
    /**
     * Text put back into the constant box each time the field type changes.
     */
    private String savedConstantText = "";
    /**
     * When non-null, it overrides the default checked state of the display box for types that show
     * it.
     */
    private Boolean savedDisplayChecked = null;
    /**
     * Default ids passed to the spinner-population helpers so a given entry can be preselected in
     * the operand and operator spinners.
     */
    private int calcField1DefaultId = 0;
    private int calcField2DefaultId = 0;
    private int operatorDefaultId = 0;
    View dialogView;
    /**
     * Set when the OK button saves successfully or Cancel is pressed, and reset in onDetach.
     */
    boolean resultSaved = false;

    /**
     * Must be implemented by the fragment found under parentTag, because the OK handler casts that
     * fragment to this type without checking.
     */
    public interface FieldSavedListener {
        void onFieldSaved();
    }

    /**
     * A public no-argument constructor lets the fragment manager re-create the fragment; configId
     * then comes from the saved bundle.
     */
    public ConfigFieldDialog(){}

    /**
     * configurationRecordId is the configuration that gets the new field; listId is stored as
     * sourceId for the selection-list spinner.
     */
    public ConfigFieldDialog(int configurationRecordId, long listId){
        this.configId = configurationRecordId;
        this.sourceId  = listId;
    }

    /**
     * setRetainInstance keeps this object, and so its fields, across a configuration change. The
     * bundle is read only when onSaveInstanceState wrote the config id.
     */
    @Override
	public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            setRetainInstance(true);
            if (savedState != null && savedState.containsKey("CFD_CONFIG_ID")) {
                this.configId = savedState.getInt("CFD_CONFIG_ID");
                this.sourceId = savedState.getLong("CFD_SOURCE_ID");
            }
	}

	/**
	 * Keys are written only when configId is set, which matches the containsKey check in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (configId != null) {
			outState.putInt("CFD_CONFIG_ID", configId);
			outState.putLong("CFD_SOURCE_ID", sourceId);
		}
	}

	/**
	 * While the fragment shows as a dialog, the view comes from onCreateDialog's AlertDialog, so
	 * the layout is inflated here only in embedded use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (getShowsDialog()) {
	        // Let the dialog fragment supply its own view.
	        return super.onCreateView(inflater, container, savedInstanceState);
	    }

		dialogView = inflater.inflate(R.layout.mab_new_field_dialog, container, false);
		return resolveView(inflater, dialogView, savedInstanceState);
	}
	
    /**
     * Requires configId to be set and arguments to be present; configId.toString() and
     * args.getString would throw otherwise. The field list is loaded before any control is wired,
     * because setupFieldTypeSpinner can lead to updateKeyFieldState, which reads it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        configFields = DialogUtils.loadConfigFields(getActivity(), this.configId, false);
    	        
        Bundle args = getArguments();
        parentTag = args.getString("ARG_P_M_T");
        sequenceNumber = args.getInt("ARG_F_S_N");
        
        // Build the Dialog...
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.mab_new_field_dialog, null);
        
		addFieldPanel = (LinearLayout) dialogView.findViewById(R.id.ll_add_config_field);
		addFieldPanel.setVisibility(View.VISIBLE);

        configFieldsPanel = (LinearLayout) dialogView.findViewById(R.id.ll_cfg_flds_container);

        progressPanel = (LinearLayout) dialogView.findViewById(R.id.ll_progbar);        
        dividerPanel = (LinearLayout) dialogView.findViewById(R.id.ll_divider);        
        progressBar = (ProgressBar) dialogView.findViewById(R.id.mab_agg_prog_bar);
        configIdText = (TextView) dialogView.findViewById(R.id.tv_config_fields_screen_config_id);
	    configIdText.setText(configId.toString());
        importHeadingText = (TextView) dialogView.findViewById(R.id.tv_import_heading);
        constantLabel = (TextView) dialogView.findViewById(R.id.tv_constant_number); 
        calcField1Caption = (TextView) dialogView.findViewById(R.id.tv_field_for_calc_1_caption); 
        calcField2Caption = (TextView) dialogView.findViewById(R.id.tv_field_for_calc_2_caption); 
        previewButton = (Button) dialogView.findViewById(R.id.btn_config_fields_screen_preview);
    	previewButton.setOnClickListener(this);
    	defaultNowCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_datetime_default_now);    	
        keyFieldCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_keyfield);
        displayCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_display);
        addFieldBackgroundPanel = (LinearLayout) dialogView.findViewById(R.id.ll_add_config_field);
        // Dithering on the panel's background drawable gives smoother gradients on low-colour
        // screens.
        addFieldBackgroundPanel.getBackground().setDither(true);
    	selectionListPanel = (LinearLayout) dialogView.findViewById(R.id.ll_selection_list_panel);
    	numberFieldsPanel = (LinearLayout) dialogView.findViewById(R.id.ll_number_fields_table);
    	listSpinner = (Spinner) dialogView.findViewById(R.id.sp_list_for_selection);
    	importTable = (TableLayout) dialogView.findViewById(R.id.tbl_imports_for_selection);
    	calculatedNumberPanel = (LinearLayout) dialogView.findViewById(R.id.ll_calculated_number_panel);
    	calcField1Spinner = (Spinner) dialogView.findViewById(R.id.sp_field_for_calc_1);
    	calcField1Spinner.setOnItemSelectedListener(this);
    	calcField2Spinner = (Spinner) dialogView.findViewById(R.id.sp_field_for_calc_2);
    	calcField2Spinner.setOnItemSelectedListener(this);
    	operatorSpinner = (Spinner) dialogView.findViewById(R.id.sp_operator_for_calc);
    	operatorSpinner.setOnItemSelectedListener(this);
    	constantPanel = (LinearLayout) dialogView.findViewById(R.id.ll_constant_number);
        constantEdit = (EditText) dialogView.findViewById(R.id.et_constant_number);
        piButton = (Button) dialogView.findViewById(R.id.btn_pi);
        piButton.setOnClickListener(this);
    	decimalPlacesEdit = (EditText) dialogView.findViewById(R.id.et_num_dps);
    	captionEdit = (EditText) dialogView.findViewById(R.id.et_new_config_item_caption);
    	captionEdit.setOnFocusChangeListener(this);
    	saveButton = (Button) dialogView.findViewById(R.id.btn_new_config_item_save);
    	saveButton.setOnClickListener(this);
    	cancelButton = (Button) dialogView.findViewById(R.id.btn_new_config_item_cancel);
    	cancelButton.setOnClickListener(this);
    	addListButton = (Button) dialogView.findViewById(R.id.btn_add_new_list);
    	addListButton.setOnClickListener(this);
    	fieldTypeSpinner = (Spinner) dialogView.findViewById(R.id.sp_field_types);
    	fieldTypeSpinner.setOnItemSelectedListener(this);
    	// Attaching the adapter lets the spinner report its initial selection through
    	// onItemSelected, and that call sets the first panel visibility for the default type.
    	setupFieldTypeSpinner();
    	
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // The database is opened only to read the configuration title for the dialog heading, then
	    // closed again.
	    ListDatabase db = new ListDatabase(getActivity());
	    AppUtils.openDatabase(db, null, null);
    	builder.setTitle(getResources().getString(R.string.mab_data_module_new_field_button_caption) + ": " + db.getConfigurationTitle(configId));
        db.closeDatabase();
        builder.setView(dialogView);
        
        // Add the buttons...
    	builder.setPositiveButton(getResources().getString(R.string.general_ok),
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
                // Overridden below.    
	        }
	    });
    	
    	builder.setNegativeButton(getResources().getString(R.string.general_cancel), 
                new DialogInterface.OnClickListener() {
            // Cancel lets the AlertDialog dismiss itself as normal and only sets the flag.
            public void onClick(DialogInterface dialog, int whichButton) {
            	resultSaved = true;
            }
        });
    	
    	// show() has to come before getButton, because an AlertDialog creates its buttons only
    	// when it is shown.
    	AlertDialog dialog = builder.show();
    	AppUtils.styleDialog(dialog);
    	
    	// Replacing the positive button's listener after show() stops the AlertDialog from
    	// dismissing itself automatically; dismissal happens only through dismiss() after a successful
    	// save.
    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overridden here because if validation fails we don't want the dialog to be closed.
            	if (addFieldPanel != null) {
            		if (saveField()) {
                    	resultSaved = true;
                        dismiss();
                        // dismiss() is called before the lookup, but getActivity() is still valid
                        // inside this click handler. A missing parent fragment is skipped
                        // silently.
                        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(parentTag);
                    	if (f != null) {                		
                    		((FieldSavedListener) f).onFieldSaved();
                    	}                    	
            		}
            	}
            }
        });
    	
    	// Clear the not-focusable flags so the soft keyboard can be shown for the dialog's edit fields.
    	Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        return dialog;
    }
	
	/**
	 * With a retained instance, clearing the dismiss message stops the dialog from being dismissed
	 * when its view is torn down on a configuration change.
	 */
	@Override
	public void onDestroyView() {
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}

    /**
     * resolveView hands back the view it is given, so this call leaves the layout as it is.
     */
    @Override
    public void onResume() {
    	super.onResume();
        LayoutInflater inflater = getActivity().getLayoutInflater();        
        resolveView(inflater, dialogView, null);
    }
    
    /**
     * Returns true only when validation passes and the field row is inserted; the database opened
     * here is closed at the end on every path that returns.
     */
    private boolean saveField() {
    	boolean resultOK = true;
 	    ListDatabase db = new ListDatabase(getActivity());
 	    AppUtils.openDatabase(db, null, null);
 	    // A failed check has already shown its own error dialog, so this method just reports false
 	    // without saving anything.
 	    boolean validationOK = validateField(db);
    	if (validationOK) {
    		boolean resultFlag = false;
    		
	    	try {    		
	    	    String caption = captionEdit.getText().toString();
		    	// The type id is looked up from the spinner's caption text, so captions must map
		    	// one-to-one to type ids in ListDatabase.
		    	Integer typeId = db.toTypeId((String)fieldTypeSpinner.getSelectedItem());
		    	Integer lsi = null;
		    	Integer aggFlags = 0;
	 	    	// For example, a sequence argument of 4 stores the field at position 5 and shows
	 	    	// "(5)" in the success toast.
	 	    	int newFieldSequence = sequenceNumber + 1;
		    	long inserted = -1;
		    	Boolean keyField = keyFieldCheckBox.isChecked();
		    	Long calcField1Id = null;
		    	Long calcField1Import = null;
		    	Long calcField2Id = null;
		    	Long calcField2Import = null;
		    	Long calcField1Subnetwork = null;
		    	Long calcField2Subnetwork = null;
		    	String plusMinus = null;
		    	String decimalPlaces = null;
		    	String constant = null;
		    	Boolean defaultNow = defaultNowCheckBox.isChecked();
		    	Boolean displayFlag = true;
	    		
		    	// Type 2 records the chosen source list; the four aggregate types build a flag set
		    	// instead.
		    	if (typeId.equals(2)) {    		
		    		lsi = selectedListId;
		    	} else if (typeId.equals(6) || typeId.equals(8)
		    			|| typeId.equals(11) || typeId.equals(12)) {
		    		
	    			CheckBox agg0 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_total);
	    			CheckBox agg1 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_mean);
	    			CheckBox agg2 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_range);
	    			CheckBox agg3 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_median);
	    			CheckBox agg4 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_stddev);
	    			CheckBox agg5 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_max);
	    			CheckBox agg6 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_min);

	    			// Each box adds its own power of two, so the sum is a bit mask. For example,
	    			// agg_total, agg_mean and agg_max checked give 1 + 2 + 64 = 67.
	    			if (agg0.isChecked()) {
	    				aggFlags++;
	    			}
	    			if (agg6.isChecked()) {
	    				aggFlags = aggFlags + 32;
	    			}
	    			if (agg5.isChecked()) {
	    				aggFlags = aggFlags + 64;
	    			}
	    			if (agg1.isChecked()) {
	    				aggFlags = aggFlags + 2;
	    			}
	    			if (agg2.isChecked()) {
	    				aggFlags = aggFlags + 8;
	    			}
	    			if (agg3.isChecked()) {
	    				aggFlags = aggFlags + 4;
	    			}
	    			if (agg4.isChecked()) {
	    				aggFlags = aggFlags + 16;
	    			}
	    			// The boxes are cleared as soon as they are read, before the insert, so they
	    			// are cleared even if the insert later fails.
	    			agg0.setChecked(false);
	    			agg1.setChecked(false);
	    			agg2.setChecked(false);
	    			agg3.setChecked(false);
	    			agg4.setChecked(false);
	    			agg5.setChecked(false);
	    			agg6.setChecked(false);
		    	}
		    	
		    	// We might have calculation fields as well.
		    	if (typeId.equals(8) || typeId.equals(11)) {
		    		FieldOption node = new FieldOption();
		    		// An operand id stays null unless the spinner reports a selected item id other
		    		// than -1.
		    		if (calcField1Spinner.getSelectedItemId() != -1) {
		    			node = (FieldOption) calcField1Spinner.getSelectedItem();
		    			calcField1Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField1Subnetwork = node.getSourceId();
		    				calcField1Import = node.getImportFieldId();
		    			}
		    		}
		    		if (calcField2Spinner.getSelectedItemId() != -1) {
		    			node = (FieldOption) calcField2Spinner.getSelectedItem();
		    			calcField2Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField2Subnetwork = node.getSourceId();
		    				calcField2Import = node.getImportFieldId();
		    			}
		    		}
	    			plusMinus = (String) operatorSpinner.getSelectedItem();
	    			displayFlag = displayCheckBox.isChecked();
	    			decimalPlaces = decimalPlacesEdit.getText().toString();
		    	}
		    	// Types 10 and 12 use only the second operand plus the constant box. An empty
		    	// constant is stored as "0".
		    	if (typeId.equals(10) || typeId.equals(12)) {
		    		FieldOption node = new FieldOption();
	    			if (calcField2Spinner.getSelectedItemId() != -1) {
	    				node = (FieldOption) calcField2Spinner.getSelectedItem();
		    			calcField2Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField2Subnetwork = node.getSourceId();
		    				calcField2Import = node.getImportFieldId();
		    			}
	    			}
	    			plusMinus = (String) operatorSpinner.getSelectedItem();
        			constant = constantEdit.getText().toString();
        			if (constant == null || constant.equals("")) {
        				constant = "0";
        			}
	    			displayFlag = displayCheckBox.isChecked();
	    			decimalPlaces = decimalPlacesEdit.getText().toString();
		    	}		    		

		    	// Type 9 stores the constant text as typed; validateField has already rejected an
		    	// empty value.
		    	if (typeId.equals(9)) {	    		
	        		constant = constantEdit.getText().toString();
	        		displayFlag = displayCheckBox.isChecked();
		    	}

		        // Passes null for every value the chosen type does not use. insertListConfigField
		        // returns -1 on failure, and otherwise the new row id that the import rows refer
		        // to.
		        inserted = db.insertListConfigField(getActivity(),
						keyField, 
						typeId, 
						caption, 
						newFieldSequence, 
						lsi,
						configId,
						aggFlags,
						calcField1Id,
						calcField2Id, 
						calcField1Import,
						calcField2Import,
						calcField1Subnetwork,
						calcField2Subnetwork, 
						plusMinus, 
						constant, 
						displayFlag,
						decimalPlaces,
						defaultNow
		        		);
				
				if (inserted != -1) {
					resultFlag = true;
				} else {
					resultFlag = false;
				}

				if (resultFlag) {
					DialogUtils.showLongToast(getActivity(), getString(R.string.mab_general_add_new) + " " 
							+ getString(R.string.general_field_col_caption) + " " 
							+ getString(R.string.general_ok) + " (" + newFieldSequence + ")");
					// Rows are queued and selected for the configuration before the import rows
					// are written.
					DialogUtils.queueRowsForConfig(this.configId, getActivity().getApplicationContext());
				    DialogUtils.selectConfigRows(db, this.configId);
				    
			    	// Walks every cell of the import table. Cells tagged 1 or 2 are checkboxes
			    	// whose view id is the source-list field id, and each checked one becomes an
			    	// import row. A tag of 2 passes 6 as the last argument, while a tag of 1
			    	// passes null.
			    	if (typeId.equals(2)) {
			    		// Save the tick-box (import) fields...
			    		TableRow tr;
						Integer vh;
			    	    for (int i = 0; i < importTable.getChildCount(); i++) {
			    	        tr = (TableRow) importTable.getChildAt(i);
			    	        for (int j = 0; j < tr.getChildCount(); j++) {
			    	            vh = (Integer) tr.getChildAt(j).getTag();
			    	            if (vh.equals(1) || vh.equals(2)) {
			    	            	if (((CheckBox)tr.getChildAt(j)).isChecked()) {
				    	            	db.insertListConfigFieldImport(getActivity(),
												this.configId, // The configuration
												inserted, // The field in this configuration which is of type "selection".
												tr.getChildAt(j).getId(), // The field in the source list that we are importing. 
												(vh.equals(2) ? Integer.valueOf(6) : null)
								        		);
			    	            	} 
			    	            } 
			    	        }
			    	    }
			    	}			    	
				}       
	    	} catch (Exception e) {
	    		resultFlag = false;
	        	try {
	        	    Dialog dialog = new Dialog(getActivity());
	        	    String err = e.toString();
	        	    dialog.setTitle("Error updating database...");
	        	    TextView tv1 = new TextView(getActivity());
	        	    tv1.setText(err);
	        	    dialog.setContentView(tv1);
	        	    dialog.show();
	        	} finally {
	        		resultOK = false;
	        	}
	        } finally {
				if (resultFlag) {
					db.setConfigurationValid(this.configId, true);
					DialogUtils.showLongToast(getActivity(), getString(R.string.notify_new_item_added));
					DialogUtils.refreshMasterList(getActivity().getApplicationContext()); // Prompt grid refresh...
					DialogUtils.queueRowsForConfig(this.configId, getActivity().getApplicationContext());
					captionEdit.setText("");
				}
			}
	    	// Copies the outcome of the insert, replacing the earlier value whatever the try block
	    	// did.
	    	resultOK = resultFlag;
    	} else {
    		resultOK = false;
    	}

	    db.closeDatabase();
    	return resultOK;
    }
	
	/**
	 * Dismissing the stored error dialog here keeps a window from outliving the activity that owns
	 * it.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
        if (duplicateErrorDialog != null) {
        	duplicateErrorDialog.dismiss();
        	duplicateErrorDialog = null;
        }
        resultSaved = false;
	}
	/**
	 * The type names come from ListDatabase.getNumberFunctionKeys, and the list is cast to
	 * ArrayList because the adapter takes that type. The database is closed straight after the
	 * adapter is built, but the adapter keeps the reference for toTypeId lookups when it draws
	 * rows.
	 */
	private void setupFieldTypeSpinner() {
		ArrayList<String> fieldTypeNamesList = (ArrayList<String>) ListDatabase.getNumberFunctionKeys(); 	    
	    ListDatabase db = new ListDatabase(getActivity());
	    AppUtils.openDatabase(db, null, null);
	    FieldTypeAdapter adapter = new FieldTypeAdapter(fieldTypeNamesList, db);
	    db.closeDatabase();
	    fieldTypeSpinner.setAdapter(adapter);
	    // The spinner can take focus from the keyboard but not from a touch, so tapping it opens
	    // the list directly.
	    fieldTypeSpinner.setFocusable(true);
	    fieldTypeSpinner.setFocusableInTouchMode(false);
	    if (this.initialTypeIndex != 0) {
	    	fieldTypeSpinner.setSelection(initialTypeIndex);
	    }
	}
	
	/**
	 * Draws each type caption next to an icon chosen by DialogUtils.ballDrawableFor from the type
	 * id, in the closed spinner and in its drop-down list.
	 */
	private class FieldTypeAdapter extends ArrayAdapter<String> {
		
		private ArrayList<String> items;
		private ListDatabase database;
		
		public FieldTypeAdapter(ArrayList<String> valueList, ListDatabase db) {
			super(getActivity(), R.layout.clst_field_type_spinner_display_row, R.id.tv_clst_spinner_selector_text, valueList);
			this.items = valueList;
			this.database = db;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; a new row is inflated only when the spinner
			// passes none.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.clst_field_type_spinner_display_row, null);
			}
			
			String caption = this.items.get(position);
			if (caption != null) {
				TextView tt = (TextView) v.findViewById(R.id.tv_clst_spinner_selector_text);    					
				ImageView image = (ImageView) v.findViewById(R.id.iv_clst_ftype_spinner_selector_icon);
				tt.setText(caption);
				image.setBackgroundResource(DialogUtils.ballDrawableFor(this.database.toTypeId(caption)));						
			}
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The drop-down list uses its own row layout, but the text and icon views have the
			// same ids, so the same binding code works.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.clst_field_type_spinner_selector_row, null);
			}
			
			String caption = this.items.get(position);
			if (caption != null) {
				TextView tt = (TextView) v.findViewById(R.id.tv_clst_spinner_selector_text);    					
				ImageView image = (ImageView) v.findViewById(R.id.iv_clst_ftype_spinner_selector_icon);
				tt.setText(caption);
				image.setBackgroundResource(DialogUtils.ballDrawableFor(this.database.toTypeId(caption)));						
			}
			
			return v;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}
	
	/**
	 * Receives selections from the type spinner, the selection-list spinner and the three
	 * calculation spinners; the operand and operator spinners fall through to the empty default
	 * case. For example, choosing type 10 shows the constant panel labelled as a start value,
	 * hides the number-fields panel and the first operand, fills the operator spinner from
	 * populateConfigSpinner, refills the second operand, hides and unchecks the key-field box, and
	 * ticks the display box by default.
	 */
	@Override
    public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
    	
		new DialogUtils();
    	ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
    	
    	switch (spinner.getId()) {
    	
    	  // Rebuilds the import checkbox table for the chosen list; saveField and the save button
    	  // later read that table's tags and checked states.
    	  case R.id.sp_list_for_selection:
    		  selectedListId = ((ListItem)spinner.getItemAtPosition(pos)).getId();
    		  DialogUtils.populateFieldCheckboxes(importTable, getActivity(), selectedListId, importHeadingText);
    		  break;
    	  
    	  case R.id.sp_field_types:
    		    		    	
    		boolean selection = false;
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(2))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11))) {
    			selection = true;
    		}
    		
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9))) {
    			// The hint changes only for types 9 and 10; any other type keeps whichever hint
    			// was set last.
    			constantEdit.setHint(getResources().getString(R.string.new_config_item_constant_hint));
    		} else if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))) {    				
    			constantEdit.setHint(getResources().getString(R.string.new_config_item_running_calc_hint));
    		}
    		piButton.setVisibility(spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9)) ? View.VISIBLE : View.GONE);
    		// Each type change resets the constant box to savedConstantText, dropping anything
    		// typed under the previous type.
    		constantEdit.setText(savedConstantText);
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(2))) {
        		selectionListPanel.setVisibility(View.VISIBLE);
    			// Refills the list spinner every time type 2 is chosen, and its selection comes
    			// back to this method through the first case.
    			setupListSpinner();
    		} else {
    			selectionListPanel.setVisibility(View.GONE);
    		}
    		constantPanel.setVisibility((spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9)) 
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))) ? View.VISIBLE : View.GONE);
    		constantLabel.setText(spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9))? getResources().getString(R.string.new_config_item_constant_caption) 
    				: getResources().getString(R.string.new_config_item_constant_startvalue_caption));
    		// Types 6, 8, 10, 11 and 12 use number options. Type 10 hides the number-fields panel,
    		// and type 6 shows it without the calculation panel.
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(6))
    			|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(8))
    			|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))
    			|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12))
    			|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11))) {

    			numberFieldsPanel.setVisibility((spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10)) ? View.GONE : View.VISIBLE));
    			if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(8))
    					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))
    					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12))
    					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11))) {
        			calculatedNumberPanel.setVisibility(View.VISIBLE);
        			if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10)) 
        					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12))) {
        				calcField1Spinner.setVisibility(View.GONE);
        				calcField1Caption.setVisibility(View.GONE);
            			calcField2Caption.setText(getResources().getString(R.string.new_config_item_sel_field2_for_running_calc_caption));
        			} else {
        				calcField1Spinner.setVisibility(View.VISIBLE);
        				calcField1Caption.setVisibility(View.VISIBLE);
            			calcField2Caption.setText(getResources().getString(R.string.new_config_item_sel_field2_for_calc_caption));
        				// The first operand spinner gets true as its first flag when the type is
        				// 11, and the second operand spinner gets true as its second flag for type
        				// 11. The returned lists are kept in calcField1Items and calcField2Items.
        				calcField1Items = DialogUtils.populateFieldSpinner(getActivity(), calcField1Spinner, configId, null,
        						spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11)),
        						false,
        						calcField1DefaultId);
        			}
    				if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12))) {
	    				DialogUtils.populateListSpinner(getActivity(), operatorSpinner, db, operatorDefaultId);
    				} else {
    					DialogUtils.populateConfigSpinner(getActivity(), operatorSpinner, db, operatorDefaultId);    						
    				}
    				calcField2Items = DialogUtils.populateFieldSpinner(getActivity(), calcField2Spinner, configId, null,
    						false,
    						spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11)),
    						calcField2DefaultId);
    			} else {
        			calculatedNumberPanel.setVisibility(View.GONE);
    			}
    		} else {
    			numberFieldsPanel.setVisibility(View.GONE);
    			calculatedNumberPanel.setVisibility(View.GONE);
    		}
    		
    		// Types 7, 9, 10 and 11 can never be key fields, so the box is unchecked as well as
    		// hidden, and the hidden box cannot leak into saveField.
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(7))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(11))) {
    			keyFieldCheckBox.setChecked(false);
    			keyFieldCheckBox.setVisibility(View.GONE);
    		} else {
    			keyFieldCheckBox.setVisibility(View.VISIBLE);
    	        // May force the box on and lock it when the configuration has no suitable key
    	        // field yet.
    	        updateKeyFieldState();
    		}
    		
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(8))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(9))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))) {
    			displayCheckBox.setVisibility(View.VISIBLE);
    			if (savedDisplayChecked != null) {
    				displayCheckBox.setChecked(savedDisplayChecked.booleanValue());
    			} else {
        			// With no saved preference, types 8, 10 and 12 start ticked and type 9 starts
        			// unticked.
        			displayCheckBox.setChecked(spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(8)) 
        					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(10))
        					|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(12)));
    			}
    		} else {
    			displayCheckBox.setVisibility(View.GONE); // And don't touch the checked state.
    		}
    		
    		// Only types 3 and 5 offer the default-to-now option; the hidden box still reports its
    		// checked state to the insert.
    		if (spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(3))
    				|| spinner.getItemAtPosition(pos).equals(ListDatabase.getFieldTypeName(5))) {
    			defaultNowCheckBox.setVisibility(View.VISIBLE);
    		} else {
    			defaultNowCheckBox.setVisibility(View.GONE);
    		}    		
    		break;
    	
    	  default:
    	}
    	
    	// Closes the database opened at the start of this method, on every branch.
    	db.closeDatabase();
    }
	
    @Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
    
	/**
	 * Handles the buttons inside the layout; the AlertDialog's own OK button uses the handler set
	 * in onCreateDialog instead.
	 */
	public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_pi:
        	// Fills in the constant and the caption from string resources in a single tap.
        	constantEdit.setText(getResources().getString(R.string.pi_value));
        	captionEdit.setText(getResources().getString(R.string.pi_text));        	
        	break;
        case R.id.btn_config_fields_screen_preview:
            // Opens PreviewConfig for this configuration, passing configId as the "CONFIGID"
            // extra.
            Intent intent = new Intent();
            intent.setClass(getActivity(), PreviewConfig.class);
            intent.putExtra("CONFIGID", this.configId);
            startActivity(intent); // Start the activity.
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        	break;
        // This path repeats saveField's validation and insert; after validation passes, the
        // database is closed only when the insert succeeds.
        case R.id.btn_new_config_item_save:
        	// Unlike the OK button, this path neither dismisses the dialog nor marks the
        	// configuration valid.
        	boolean resultFlag = false;
	    	try {
	    	    String caption = captionEdit.getText().toString();
		    	ListDatabase db = new ListDatabase(getActivity());
		    	AppUtils.openDatabase(db, null, null);
		    	if (!validateField(db)) {
		    		db.closeDatabase();
		    		break;
		    	}
		    	Integer typeId = db.toTypeId((String)fieldTypeSpinner.getSelectedItem()); 
		    	Integer lsi = null;
		    	Integer aggFlags = 0;
	 	    	int newFieldSequence = sequenceNumber + 1;
		    	long inserted = -1;
		    	Boolean keyField = keyFieldCheckBox.isChecked();
		    	Long calcField1Id = null;
		    	Long calcField1Import = null;
		    	Long calcField2Id = null;
		    	Long calcField2Import = null;
		    	Long calcField1Subnetwork = null;
		    	Long calcField2Subnetwork = null;
		    	String plusMinus = null;
		    	String decimalPlaces = null;
		    	String constant = null;
		    	Boolean defaultNow = defaultNowCheckBox.isChecked();
		    	Boolean displayFlag = true;
		    	if (typeId.equals(2)) {    		
		    		lsi = selectedListId;
		    	} else if (typeId.equals(6) || typeId.equals(8) 
		    			|| typeId.equals(11) || typeId.equals(12)) {
		    		
	    			CheckBox agg0 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_total);
	    			CheckBox agg1 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_mean);
	    			CheckBox agg2 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_range);
	    			CheckBox agg3 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_median);
	    			CheckBox agg4 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_stddev);
	    			CheckBox agg5 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_max);
	    			CheckBox agg6 = (CheckBox) dialogView.findViewById(R.id.cb_new_config_item_agg_min);
	    			if (agg0.isChecked()) {
	    				aggFlags++;
	    			}
	    			if (agg6.isChecked()) {
	    				aggFlags = aggFlags + 32;
	    			}
	    			if (agg5.isChecked()) {
	    				aggFlags = aggFlags + 64;
	    			}
	    			if (agg1.isChecked()) {
	    				aggFlags = aggFlags + 2;
	    			}
	    			if (agg2.isChecked()) {
	    				aggFlags = aggFlags + 8;
	    			}
	    			if (agg3.isChecked()) {
	    				aggFlags = aggFlags + 4;
	    			}
	    			if (agg4.isChecked()) {
	    				aggFlags = aggFlags + 16;
	    			}
	    			agg0.setChecked(false);
	    			agg1.setChecked(false);
	    			agg2.setChecked(false);
	    			agg3.setChecked(false);
	    			agg4.setChecked(false);
	    			agg5.setChecked(false);
	    			agg6.setChecked(false);
		    	}
		    	
		    	// We might have calculation fields as well.
		    	if (typeId.equals(8) || typeId.equals(11)) {
		    		FieldOption node = new FieldOption();
		    		if (calcField1Spinner.getSelectedItemId() != -1) {
		    			node = (FieldOption) calcField1Spinner.getSelectedItem();
		    			calcField1Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField1Subnetwork = node.getSourceId();
		    				calcField1Import = node.getImportFieldId();
		    			}
		    		}
		    		if (calcField2Spinner.getSelectedItemId() != -1) {
		    			node = (FieldOption) calcField2Spinner.getSelectedItem();
		    			calcField2Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField2Subnetwork = node.getSourceId();
		    				calcField2Import = node.getImportFieldId();
		    			}
		    		}
	    			plusMinus = (String) operatorSpinner.getSelectedItem();
	    			displayFlag = displayCheckBox.isChecked();
	    			decimalPlaces = decimalPlacesEdit.getText().toString();
		    	}
		    	if (typeId.equals(10) || typeId.equals(12)) {
		    		FieldOption node = new FieldOption();
	    			if (calcField2Spinner.getSelectedItemId() != -1) {
	    				node = (FieldOption) calcField2Spinner.getSelectedItem();
		    			calcField2Id = node.getFieldId();
		    			if (node.isImported()) {
		    				calcField2Subnetwork = node.getSourceId();
		    				calcField2Import = node.getImportFieldId();
		    			}
	    			}
	    			plusMinus = (String) operatorSpinner.getSelectedItem();
        			constant = constantEdit.getText().toString();
        			if (constant == null || constant.equals("")) {
        				constant = "0";
        			}
	    			displayFlag = displayCheckBox.isChecked();
	    			decimalPlaces = decimalPlacesEdit.getText().toString();
		    	}		    		

		    	if (typeId.equals(9)) {
	        		constant = constantEdit.getText().toString();
	        		displayFlag = displayCheckBox.isChecked();
		    	}

		        inserted = db.insertListConfigField(getActivity(),
						keyField, 
						typeId, 
						caption, 
						newFieldSequence, 
						lsi,
						configId,
						aggFlags,
						calcField1Id,
						calcField2Id, 
						calcField1Import,
						calcField2Import,
						calcField1Subnetwork,
						calcField2Subnetwork, 
						plusMinus, 
						constant, 
						displayFlag,
						decimalPlaces,
						defaultNow
		        		);
				
				if (inserted != -1) {
					resultFlag = true;
				} else {
					resultFlag = false;
				}

				if (resultFlag) {
					DialogUtils.queueRowsForConfig(this.configId, getActivity().getApplicationContext());
				    DialogUtils.selectConfigRows(db, this.configId);
				    
			    	if (typeId.equals(2)) {
			    		// Save the tick-box (import) fields...
			    		TableRow tr;
						Integer vh;
			    	    for (int i = 0; i < importTable.getChildCount(); i++) {
			    	        tr = (TableRow) importTable.getChildAt(i);
			    	        for (int j = 0; j < tr.getChildCount(); j++) {
			    	            vh = (Integer) tr.getChildAt(j).getTag();
			    	            if (vh.equals(1) || vh.equals(2)) {
			    	            	if (((CheckBox)tr.getChildAt(j)).isChecked()) {
				    	            	db.insertListConfigFieldImport(getActivity(),
												this.configId, // The configuration
												inserted, // The field in this configuration which is of type "selection".
												tr.getChildAt(j).getId(), // The field in the source list that we are importing. 
												(vh.equals(2) ? Integer.valueOf(6) : null)
								        		);
			    	            	} 
			    	            } 
			    	        }
			    	    }
			    	}
					
			        db.closeDatabase();
				}
			} catch (Exception e) {
				resultFlag = false;
	        	Dialog dialog = new Dialog(getActivity());
	        	String err = e.toString();
	        	dialog.setTitle("Error updating database...");
	        	TextView tv1 = new TextView(getActivity());
	        	tv1.setText(err);
	        	dialog.setContentView(tv1);
	        	dialog.show();
	        } finally {
				if (resultFlag) {
					DialogUtils.showLongToast(getActivity(), getString(R.string.notify_new_item_added));
					DialogUtils.refreshMasterList(getActivity().getApplicationContext()); // Prompt grid refresh...
					DialogUtils.queueRowsForConfig(this.configId, getActivity().getApplicationContext());
					captionEdit.setText("");
				}
			}
        	break;
        // Nothing happens here, so this button does not close the dialog.
        case R.id.btn_new_config_item_cancel:
        	break;
        case R.id.btn_add_new_list:
        	DialogUtils.showLongToast(getActivity(), getString(R.string.mab_general_feature_unavailable_message));
        	break;
        default:
        	break; // Controls or Menus that we don't want to process
    }
		
	}
	
	@Override
	public void onFocusChange(View view, boolean isFocused) {
	}
	
	private void setupListSpinner() {
		new DialogUtils();
		ListItemAdapter adapter = DialogUtils.createModuleSpinnerAdapter(getActivity(), sourceId);
		listSpinner.setAdapter(adapter);
		listSpinner.setOnItemSelectedListener(this);		
	}
    
    /**
     * When no existing field is a non-calculation key field, the box is forced on and locked, so
     * that field becomes the key. For example, a configuration with no fields gives a count of 0,
     * which ticks and disables the box. configFields is loaded only once, so fields saved while
     * this dialog is open are not counted.
     */
    private void updateKeyFieldState() {
        countReferencedFields();
        boolean disableKeyField = referencedFieldCount == 0;
        if (disableKeyField) {
            keyFieldCheckBox.setChecked(true);
            keyFieldCheckBox.setClickable(false);
            keyFieldCheckBox.setEnabled(false);
        } else {
            keyFieldCheckBox.setClickable(true);
            keyFieldCheckBox.setEnabled(true);
        }
    }

    /**
     * Fields whose type ConfigFieldsScreen.isCalcType accepts are left out of the count even when
     * they are marked as key fields.
     */
    private void countReferencedFields() {    	
    	referencedFieldCount = 0;
    	for (ConfigField field : configFields) {
    		if (field.isKeyField() && !ConfigFieldsScreen.isCalcType(field.getFieldType())) {
    			referencedFieldCount++;
    		}
    	}
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure, which shows an error dialog; true
     * is returned only when every check for the chosen type passes. The caption is upper-cased
     * with a fixed English locale, so the duplicate lookup does not change with the device
     * language. The duplicate check runs before the empty-caption check.
     */
    private boolean validateField(ListDatabase db) {
    	boolean result = false;
        Cursor cursor = db.queryConfigFieldByCaption(captionEdit.getText().toString().toUpperCase(Locale.ENGLISH), configId);
        boolean dup = cursor.moveToFirst();
        if (dup) {
            duplicateErrorDialog = 
            		DialogUtils.showConfirmDialog(getResources().getString(R.string.config_duplicate_field_caption_error),getActivity(), true, null, false);
        } else if (captionEdit.getText().toString().equals("")) {
            duplicateErrorDialog = 
            		DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_nocaption_error),getActivity(), true, null, false);        	
        } else if (fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(8))
        		|| fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(11))) {
        	// Types 8 and 11 need both operand spinners to offer at least one field.
        	if (calcField1Spinner.getCount() == 0 || calcField2Spinner.getCount() == 0) {
        		duplicateErrorDialog = 
        				DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_nooperand_error),getActivity(), true, null, false);
        	} else {
        		result = true;
        	}
        } else if (fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(10)) 
        		|| fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(12))) {
        	// Types 10 and 12 need only the second operand spinner to offer a field.
        	if (calcField2Spinner.getCount() == 0) {
        		duplicateErrorDialog = 
        				DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_nooperand_error),getActivity(), true, null, false);
        	} else {
        		result = true;
        	}
        } else if (fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(9))) {
        	if (constantEdit.getText().toString().equals("")) {
        		duplicateErrorDialog = 
        				DialogUtils.showConfirmDialog(getResources().getString(R.string.config_field_noconstant_error),getActivity(), true, null, false);
        	} else {
        		result = true;
        	}
        } else if (fieldTypeSpinner.getSelectedItem().equals(ListDatabase.getFieldTypeName(2))
        		&& keyFieldCheckBox.isChecked()) {
        	//
        	// Must check that we don't select the configuration in which we are busy adding this field - creating a circular reference.
        	//
    		ListConfigWalker walker = new ListConfigWalker(
    				getActivity(), // Context 
    				selectedListId, // List under test
    				this.configId // Configuration target
    				);
    		// Per the existing comments, true means the walk from the chosen list reaches this
    		// configuration, which would be a circular reference; that result is rejected.
    		boolean goodForBusiness = walker.searchForTarget(false);
    		//
    		// For a "selection" with a key field, we can't import a field for selection in a list into the list itself.
    		// This implies we have a circular reference.
    		//
    		if (goodForBusiness) {
        		duplicateErrorDialog = 
        				DialogUtils.showConfirmDialog(getResources().getString(R.string.config_fields_circular_reference_error),getActivity(), true, null, false);
    		} else {
        		result = true;	
    		}
        } else {
        	result = true;
        }
        // The duplicate-lookup cursor is closed on every branch before the result is returned.
        cursor.close();
        return result;
    }

	/**
	 * Returns the view it was given without changing it.
	 */
	private View resolveView(LayoutInflater inflater, View view, Bundle savedInstanceState) {
		return view;
	}
    			
}
