/*
 * Shows the fields of one list configuration as a drag-sortable list inside an alert dialog, where
 * they can be opened, added, reordered and flagged as keys. Each load reads the fields with
 * DialogUtils.loadConfigFields and counts the non-calculated key fields. It marks the
 * configuration valid only when that count is nonzero, then binds each ConfigField into a row
 * whose hidden text views also carry ids, flags and operands. openFieldEditor reads those row
 * views back to fill the Intent extras for EditConfigFields, so getView and openFieldEditor must
 * stay in step. Loads run on every resume, after a key change and after a save; OK notifies the
 * fragment named by the ARG_P_M_T argument, and a drop rewrites every field's sequence number.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class ConfigFieldsDialogFragment extends DialogFragment
		implements  ConfigFieldDialog.FieldSavedListener, View.OnClickListener, View.OnFocusChangeListener,
					AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
{
	public ConfigFieldsDialogFragment() {
		super();
	}
	
	/**
	 * Sets the configuration whose fields are listed, and the id passed on as EX_MAID and to
	 * openNewField; the no-argument constructor leaves configId null and mainId 0.
	 */
	public ConfigFieldsDialogFragment(int configId, long exID) {
		super();
		this.configId = configId;
		mainId = exID;
	}
	
	/**
	 * Caches the views of one inflated row so recycled rows skip findViewById; besides visible
	 * values, several text views hold ids, type text and flags that openFieldEditor reads back.
	 */
	private class FieldRowHolder {
		ImageView iconView;
		TextView titleView;
		TextView typeView;
		TextView captionView;
		TextView seqNumView;
		TextView displaySeqNumView;
		TextView constantValueView;
		TextView constantCaptionView;
		TextView aggFlagsView;
		TextView selListView;
		TextView selListIdView;
		TextView importedFieldsView;
		TextView calcField1View;
		TextView calcField1IdView;
		TextView calcOperatorView;
		TextView calcField2View;
		TextView calcField2IdView;
		CheckBox datetimeCheck;
		CheckBox displayCheck;
		CheckBox keyCheck;
		CheckBox aggTotalCheck;
		CheckBox aggMinCheck;
		CheckBox aggMaxCheck;
		CheckBox aggMeanCheck;
		CheckBox aggMedianCheck;
		CheckBox aggRangeCheck;
		CheckBox aggStdDevCheck;
		TableLayout aggCalcsTable;
		TableLayout calcNumberTable;
		public TableRow calcNumberRow;
		public TextView calcField2CaptionView;
		LinearLayout constantsLayout;
		LinearLayout selListLayout;
		LinearLayout selListImportsLayout;
	}
	
	/**
	 * Drives the progress bar around a reload. The field list is read in onPreExecute on the main
	 * thread, doInBackground only reports progress steps, and onPostExecute does the counting,
	 * validity update and adapter rebuild. Progress values use the 0 to 1000 scale set by
	 * showProgress.
	 */
	private class LoadFieldsTask extends AsyncTask<String, Integer, Void> {
		ListDatabase configDb;
		
		/**
		 * Opens a database when the task is created; it is closed either at the end of
		 * onPostExecute or in onCancelled.
		 */
		private LoadFieldsTask() {
			configDb = new ListDatabase(getActivity());
			AppUtils.openDatabase(configDb, null, null);
		}
		
		/**
		 * The files argument is ignored; a cancelled task skips the two progress steps and just
		 * returns.
		 */
		protected Void doInBackground(String... files) {
			if (!isCancelled()) {
                publishProgress(500);
                publishProgress(900);
			}
			return null;
		}
		
		protected void onPostExecute(Void irrelevant) {
			super.onPostExecute(irrelevant);
			// The key count must be refreshed before validity is written and before the adapter is
			// rebuilt, because getView uses keyFieldCount to decide whether a key checkbox may be
			// changed.
			countKeyFields();
			if (keyFieldCount == 0) {
				configDb.setConfigurationValid(configId, false);
			} else {
				configDb.setConfigurationValid(configId, true);
			}
			// numItemsUsing feeds the same checkbox lock in getView and the NUMITEMSUSING extra.
			numItemsUsing = configDb.countItemsByConfig(configId);
			refreshAdapter();
			// Restores the row last opened in the editor so the list stays in place after a
			// reload.
			fieldList.setSelection(selectedPosition);
            fieldList.setSelected(true);
            publishProgress(1000);
            progressLayout.setVisibility(View.GONE);
            publishProgress(0);
            hideProgress();
            // Attaching the empty view here shows its text when the configuration has no fields.
            TextView emptyView = (TextView)dialogView.findViewById(R.id.tv_fields_empty_itemlist);
    		fieldList.setEmptyView(emptyView);
    		configDb.closeDatabase();
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
			showProgress();
			publishProgress(0);
			// Reads the fields synchronously before doInBackground starts, so fields is already
			// filled when onPostExecute runs.
			fields = DialogUtils.loadConfigFields(getActivity(), configId, false);
			publishProgress(200);
		}
		
		protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }
        
		@Override
		protected void onCancelled() {
			// onPostExecute is not called after cancel, so this is where a cancelled task releases
			// its database.
			if (configDb != null) configDb.closeDatabase();
		    super.onCancelled();
		}
	}
	
	/**
	 * Binds ConfigField items to rows. It keeps its own open database for type names, module,
	 * caption and operand lookups, which onDestroyView closes.
	 */
	private class FieldListAdapter extends ArrayAdapter<ConfigField> {
		DialogUtils configStore;
		ListDatabase configDb;
		
		public FieldListAdapter(List<ConfigField> items) {
			super(getActivity(), R.layout.list_cfg_field_row_dslv, R.id.tl_config_field_row_id, items);
			configStore = new DialogUtils();
			configDb = new ListDatabase(getActivity());
			AppUtils.openDatabase(configDb, null, null);
		}
		
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			Cursor calcFieldCursor = null;
			// A fresh holder is built on every call but replaced by the row's tag when a recycled
			// view is passed in.
			FieldRowHolder holder = new FieldRowHolder();
			Cursor importsCursor;
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.list_cfg_field_row_dslv, null);
				LinearLayout.LayoutParams params = new 
						LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowView.setLayoutParams(params);
				holder.titleView = (TextView)rowView.findViewById(R.id.tl_config_field_row_id);
				holder.captionView = (TextView)rowView.findViewById(R.id.tl_config_field_row_caption);

				holder.typeView = (TextView)rowView.findViewById(R.id.tl_config_field_row_type);
				holder.calcNumberTable = (TableLayout)rowView.findViewById(R.id.tbl_config_field_row_calc_number);
				holder.calcNumberRow = (TableRow)rowView.findViewById(R.id.tbl_calc_number_tr_1);
				holder.calcField1View = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_1);
				holder.calcField1IdView = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_1_id);
				holder.calcOperatorView = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_operator);
				holder.calcField2View = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_2);
				holder.calcField2IdView = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_2_id);
				holder.calcField2CaptionView = (TextView)rowView.findViewById(R.id.tv_config_field_row_calc_field_2_caption);
				holder.aggFlagsView = (TextView)rowView.findViewById(R.id.tl_config_row_aggflags);
				holder.aggCalcsTable = (TableLayout)rowView.findViewById(R.id.tl_config_row_agg_calcs);
				holder.aggTotalCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_total);
				holder.aggMinCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_min);
				holder.aggMaxCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_max);
				holder.aggMedianCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_median);
				holder.aggMeanCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_mean);
				holder.aggRangeCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_range);
				holder.aggStdDevCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_agg_stddev);
				holder.iconView = (ImageView)rowView.findViewById(R.id.tl_config_fld_row_icon);
				holder.displayCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_display);
				holder.datetimeCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_datetime_default_now);
				holder.keyCheck = (CheckBox)rowView.findViewById(R.id.tl_config_row_key);
				// Not focusable, so taps on the row still reach the list's item click listener.
				holder.keyCheck.setFocusable(false);
                // Handles a key toggle directly: the new checked state is written to the database
                // only if it passes the circular reference check, and while the list is disabled
                // the toggle is undone.
                holder.keyCheck.setOnClickListener( new View.OnClickListener() {
                	public void onClick(View v) {
                		CheckBox keyCheckBox = (CheckBox)v;
                		boolean validAssignment = true;
                		int rowId;
                		ListDatabase configDb = new ListDatabase(getActivity());
                		if (fieldList.isEnabled()) {
                			AppUtils.openDatabase(configDb, null, null);
                			// The row id, type text and selected list id are read from sibling
                			// views in the checkbox's parent layout, which getView filled for the
                			// same item.
                			LinearLayout ll = (LinearLayout)v.getParent();
                			TextView rowIdView = (TextView)ll.findViewById(R.id.tl_config_field_row_id);
                			TextView fieldTypeView = (TextView)ll.findViewById(R.id.tl_config_field_row_type);
                			TextView listIdView = (TextView)ll.findViewById(R.id.tv_config_row_selected_list_id);
                			rowId = Integer.valueOf(rowIdView.getText().toString());
                			if (keyCheckBox.isChecked()) {
                				String fieldType = fieldTypeView.getText().toString();
                				// Only for a type 2 field being made a key, ListConfigWalker
                				// starts from the selected list id and this configuration; if it
                				// finds a target, the error is shown and the box is unchecked
                				// instead of saved.
                				if (fieldType.equals(ListDatabase.getFieldTypeName(2))) {
	                				ListConfigWalker walker = new ListConfigWalker(getActivity(), Integer.valueOf(listIdView.getText().toString()), configId);
	                				if (walker.searchForTarget(false)) {
		                                DialogUtils.showConfirmDialog(getString(R.string.config_key_circular_reference_error), 
		                                			getActivity(), true, null, false);
	                					validAssignment = false;
	                				}
           				
                				}
                			}
                			if (validAssignment) {
	                			// After saving, the list reloads so key counts and locks are
	                			// recomputed, stored rows of the configuration are queued, and a
	                			// title update runs for this field with mode 1.
	                			configDb.setFieldKeyYesNo(rowId, keyCheckBox.isChecked());
	                			restartLoad();
	                			DialogUtils.queueRowsForConfig(configId, getActivity().getApplicationContext());
	                			configStore.new TitleUpdateTask(rowId, getActivity(), 1).execute();
                			} else {
                				keyCheckBox.setChecked(false);
                			}
                			configDb.closeDatabase();
                		} else {
                			// Undoes the click's own toggle, leaving the stored key flag
                			// unchanged.
                			keyCheckBox.setChecked(!keyCheckBox.isChecked());
                		}
                	}
                });
				holder.selListLayout = (LinearLayout)rowView.findViewById(R.id.ll_config_field_row_sel_list);
				holder.selListImportsLayout = (LinearLayout)rowView.findViewById(R.id.ll_config_field_row_sel_list_imports);
				holder.constantsLayout = (LinearLayout)rowView.findViewById(R.id.ll_config_row_constants);
				holder.constantValueView = (TextView)rowView.findViewById(R.id.tl_config_row_constant_value);
				holder.constantCaptionView = (TextView)rowView.findViewById(R.id.tv_config_row_constant_value_caption);
				holder.importedFieldsView = (TextView)rowView.findViewById(R.id.tv_config_row_imported_fields);
				holder.selListView = (TextView)rowView.findViewById(R.id.tv_config_row_selected_list);
				holder.selListIdView = (TextView)rowView.findViewById(R.id.tv_config_row_selected_list_id);
				holder.seqNumView = (TextView)rowView.findViewById(R.id.tl_config_field_seq_num);
				holder.displaySeqNumView = (TextView) rowView.findViewById(R.id.tl_config_field_row_display_seq_num);
				rowView.setTag(holder);
			} else {
				holder = (FieldRowHolder) rowView.getTag();
			}
			// A null item leaves the recycled row as it was.
			ConfigField item = (ConfigField)getItem(position);
			if (item != null) {
				holder.iconView.setBackgroundResource(DialogUtils.ballDrawableFor(item.getFieldType()));
				holder.titleView.setText(String.valueOf(item.getConfigFieldId()));
				holder.typeView.setText(configDb.getChartKeyName(item.getFieldType()));
				holder.seqNumView.setText(String.valueOf(item.getSeqNum()));
				// The shown number is position plus one, while the stored sequence number sits in
				// seqNumView; after a drop both agree, because the drop listener writes position
				// plus one.
				holder.displaySeqNumView.setText(String.valueOf(position + 1) + ":");
				holder.keyCheck.setText(getActivity().getString(R.string.new_config_item_keyfield_caption));
				holder.captionView.setText(item.getCaption());
				if (item.isKeyField()) {
					holder.keyCheck.setChecked(true);
				} else {
					holder.keyCheck.setChecked(false);
				}

				// Locks the box when this is the only non-calculated key field and items already
				// use the configuration. For example keyFieldCount 1 and numItemsUsing 3 disables
				// it, so the last key cannot be cleared; with two key fields, or no items, it
				// stays enabled.
				if (item.isKeyField() &&  
					!ConfigFieldsScreen.isCalcType(item.getFieldType()) && 
					(keyFieldCount == 1) &&
					(numItemsUsing > 0)) {
					holder.keyCheck.setClickable(false);
					holder.keyCheck.setEnabled(false);
				} else {
					holder.keyCheck.setClickable(true);
					holder.keyCheck.setEnabled(true);
				}
				
				// Type 2 rows show the selected list, named by property 4 of its module or else by
				// the module type's entry in mab_module_names, plus the captions of imported
				// fields. A list id of 0 leaves these views as they were.
				if (item.getFieldType().equals(2)) {
					Integer selectedListId = item.getSelectionListId();
					if (selectedListId != 0) {
						holder.selListIdView.setText(selectedListId.toString());
						holder.selListLayout.setVisibility(View.VISIBLE);
						long selectedModuleId = configDb.findModuleIdByListItem(selectedListId);
						int selectedMengeObjectType = configDb.getModuleType(selectedModuleId);
						String selectedMengeObjectName = "";
						try {
							// A module type outside the name array falls into the catch and leaves
							// the name empty.
							selectedMengeObjectName = getResources().getStringArray(R.array.mab_module_names)[selectedMengeObjectType];
						} catch (Exception e) {
							selectedMengeObjectName = "";
						}
						String listNameString = configDb.getPropertyText(selectedModuleId, selectedMengeObjectType, 4, 0);
						holder.selListView.setText((listNameString.equals("") ? selectedMengeObjectName : listNameString));
						importsCursor = configDb.getConfigFieldImports(Integer.valueOf((int)item.getConfigFieldId()));
						holder.importedFieldsView.setText("");
						if (importsCursor.moveToFirst()) {
							holder.selListImportsLayout.setVisibility(View.VISIBLE);
							String fieldList = "";
							int nameColumn = importsCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id");
							nameColumn = importsCursor.getColumnIndex("mmcfg_fld_caption");
							// The local fieldList string shadows the list view field inside this
							// block; captions are joined with a comma and space, so two imports A
							// and B give "A, B".
							for (importsCursor.moveToFirst();!importsCursor.isAfterLast(); importsCursor.moveToNext()) {
								if (fieldList.length() != 0) fieldList += ", ";
								fieldList += importsCursor.getString(nameColumn);
							}
							holder.importedFieldsView.setText(fieldList);
						} else {
							holder.selListImportsLayout.setVisibility(View.GONE);
						}
						importsCursor.close();
					}
				} else if (item.getFieldType().equals(7)) {
						holder.selListLayout.setVisibility(View.VISIBLE);
						holder.selListImportsLayout.setVisibility(View.GONE);
						holder.importedFieldsView.setText("");
						holder.selListView.setText(getResources().getString(R.string.config_preview_dummy_self_select));
						holder.selListIdView.setText("");
				} else {
					holder.selListLayout.setVisibility(View.GONE);
					holder.importedFieldsView.setText("");
					holder.selListImportsLayout.setVisibility(View.GONE);
					holder.selListView.setText("");
					holder.selListIdView.setText("");
				}
				// The now-as-default checkbox applies to types 3 and 5 only.
				if (item.getFieldType().equals(3) ||
					item.getFieldType().equals(5)) {
					holder.datetimeCheck.setVisibility(View.VISIBLE);
					holder.datetimeCheck.setChecked(item.isDateTimeDefault());
				} else {
					holder.datetimeCheck.setVisibility(View.GONE);
				}
				// Sets the checked state for the types that show the display box; its visibility
				// is set again further down for the same four types.
				if (item.getFieldType().equals(8) ||
					item.getFieldType().equals(9) ||
					item.getFieldType().equals(10) ||
					item.getFieldType().equals(12)) {
					holder.displayCheck.setChecked(item.getOptionFlag());
				} else {
					holder.displayCheck.setVisibility(View.GONE);
				}

				// Types 8 and 11 show operand 1 by caption, while types 10 and 12 hide that row
				// and use the running calculation caption. All four show the operator and, when
				// its id is nonzero, operand 2.
				if (item.getFieldType().equals(8) ||
					item.getFieldType().equals(10) ||
					item.getFieldType().equals(11) ||
					item.getFieldType().equals(12)) {
					holder.calcNumberTable.setVisibility(View.VISIBLE);
					if (item.getFieldType().equals(8) || 
						item.getFieldType().equals(11)) {
						calcFieldCursor = configDb.queryConfigField(Integer.valueOf(item.getOperand1FieldId()));
						int nameColumnId = calcFieldCursor.getColumnIndex("mmcfg_fld_caption");
						holder.calcNumberRow.setVisibility(View.VISIBLE);
						if (calcFieldCursor.moveToFirst()) {
							holder.calcField1View.setText(calcFieldCursor.getString(nameColumnId));
						}
						holder.calcField2CaptionView.setText(R.string.new_config_item_sel_field2_for_calc_caption);
					}
					else if (item.getFieldType().equals(10) || 
							 item.getFieldType().equals(12)) {
						holder.calcNumberRow.setVisibility(View.GONE);
						holder.calcField2CaptionView.setText(R.string.new_config_item_sel_field2_for_running_calc_caption);
					}	
					holder.calcOperatorView.setText(DialogUtils.operatorLabel(getActivity(), item.getOperator()));
					// The operand 1 cursor is closed before the variable is reused for operand 2.
					if (calcFieldCursor != null) calcFieldCursor.close();
					if (item.getOperand2FieldId() != 0) {
						calcFieldCursor = configDb.queryConfigField(Integer.valueOf(item.getOperand2FieldId()));
						int nameColumnId = calcFieldCursor.getColumnIndex("mmcfg_fld_caption");
						if (calcFieldCursor.moveToFirst()) {
							holder.calcField2View.setText(calcFieldCursor.getString(nameColumnId));
						} 
					}
					// Operand ids are written as text so openFieldEditor can parse them into
					// OPERAND1ID and OPERAND2ID; an unset operand 2 shows 0.
					holder.calcField1IdView.setText(String.valueOf(item.getOperand1FieldId()));
					holder.calcField2IdView.setText(String.valueOf(item.getOperand2FieldId()));
					if (calcFieldCursor != null) calcFieldCursor.close();
				} else {
					holder.calcNumberTable.setVisibility(View.GONE);
				}
				if (item.getFieldType().equals(6) ||
						item.getFieldType().equals(8) ||
						item.getFieldType().equals(11) ||
						item.getFieldType().equals(12)) {
					// The raw aggregate flag integer is kept as text for the AGGFLAGS extra, and
					// each checkbox shows one flag decoded by DialogUtils.
					holder.aggFlagsView.setText(item.getAggregates().toString());
					holder.aggCalcsTable.setVisibility(View.VISIBLE);
					Integer aggFlags = item.getAggregates();
					holder.aggTotalCheck.setChecked(DialogUtils.hasTotalFlag(aggFlags));
					holder.aggMinCheck.setChecked(DialogUtils.hasMinFlag(aggFlags));
					holder.aggMaxCheck.setChecked(DialogUtils.hasMaxFlag(aggFlags));
					holder.aggRangeCheck.setChecked(DialogUtils.hasRangeFlag(aggFlags));
					holder.aggMeanCheck.setChecked(DialogUtils.hasMeanFlag(aggFlags));
					holder.aggMedianCheck.setChecked(DialogUtils.hasMedianFlag(aggFlags));
					holder.aggStdDevCheck.setChecked(DialogUtils.hasStdDevFlag(aggFlags));
				} else {
					holder.aggCalcsTable.setVisibility(View.GONE);
				}
				if (item.getFieldType().equals(9) ||
					item.getFieldType().equals(10)) {
					holder.constantsLayout.setVisibility(View.VISIBLE);
					holder.constantValueView.setText(item.getValue());
					// Type 9 is captioned as a constant, type 10 as a start value.
					holder.constantCaptionView.setText(getResources().getString((item.getFieldType().equals(9) ? 
							R.string.new_config_item_constant_caption : 
							R.string.new_config_item_constant_startvalue_caption)));
				} else {
					holder.constantsLayout.setVisibility(View.GONE);
				} 
				if (item.getFieldType().equals(9) ||
					item.getFieldType().equals(8) ||
					item.getFieldType().equals(10) ||
					item.getFieldType().equals(12)) {
					holder.displayCheck.setVisibility(View.VISIBLE);
				} else {
					holder.displayCheck.setVisibility(View.GONE);
				}
				// Types 7, 9, 10 and 11 get no key checkbox.
				if (item.getFieldType().equals(7) ||
					item.getFieldType().equals(9) ||
					item.getFieldType().equals(10) ||
					item.getFieldType().equals(11)) {
					holder.keyCheck.setVisibility(View.GONE);
				} else {
					holder.keyCheck.setVisibility(View.VISIBLE);
				}
			}
				
			return rowView;
		}
		
		/**
		 * Item ids are config field ids, so with hasStableIds a row keeps its id when a drag moves
		 * it.
		 */
		@Override
		public long getItemId (int position) {
			 ConfigField item = (ConfigField) getItem(position);
			 return item.getConfigFieldId();
	    }
		@Override
		public boolean hasStableIds() {
			return true;
		}
 	}
	
	/**
	 * Tag of the fragment told through onFieldSaved when OK is pressed, read from the ARG_P_M_T
	 * argument.
	 */
	private String dialogTag;
	View dialogView;
	DragSortListView fieldList;
	LinearLayout progressLayout;
	ProgressBar progressBar;
	Integer configId;
	/**
	 * Position last opened in the editor, reapplied after each reload.
	 */
	private int selectedPosition = 0;
	/**
	 * Replaced by each load; the adapter wraps this list, so its removes and inserts reorder it.
	 */
	List<ConfigField>fields = new ArrayList<ConfigField>();
	private FieldListAdapter adapter;
	private LoadFieldsTask loadTask;		
	/**
	 * Sequence number of the last loaded field, passed to openNewField so a new field follows it.
	 */
	private int lastSeqNum;
	boolean editing = false;
	boolean needsRefresh = true;
	boolean keyChanged = false;
	/**
	 * Number of key fields that are not calculated types, as counted by countKeyFields.
	 */
	private int keyFieldCount = 0;
	private int numItemsUsing = 0;
	private long mainId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, which is why onDestroyView clears the
		// dismiss message.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When shown as a dialog the view comes from onCreateDialog, so nothing is inflated here
		// and loading starts from onResume.
		if (getShowsDialog()) return super.onCreateView(inflater, container, savedInstanceState);
		dialogView = inflater.inflate(R.layout.mab_field_list_dialog, container, false);
		return startLoad(inflater, dialogView, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set, since the tag is read without a null check.
		dialogTag = getArguments().getString("ARG_P_M_T");
		dialogView = (View) getActivity().getLayoutInflater().inflate(R.layout.mab_field_list_dialog, null);
		fieldList = (DragSortListView) dialogView.findViewById(R.id.dslv_cfg_fields);
		
		fieldList.setOnItemClickListener(this);
		fieldList.setOnItemLongClickListener(this);
		dialogView.findViewById(R.id.btn_cfg_fields_new_field).setOnClickListener(this);
		progressLayout = (LinearLayout)dialogView.findViewById(R.id.ll_progbar);
		progressBar = (ProgressBar)dialogView.findViewById(R.id.mab_agg_prog_bar);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.config_details_heading));
		builder.setView(dialogView);
		// OK notifies the fragment found by dialogTag, if there is one, that fields were saved.
		builder.setPositiveButton(getResources().getString(R.string.general_ok), new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigFieldDialog.FieldSavedListener parent = (ConfigFieldDialog.FieldSavedListener)
						getActivity().getSupportFragmentManager().findFragmentByTag(dialogTag);
				if (parent != null) {
					parent.onFieldSaved();
				}
			}
		});
		// The dialog is shown and styled here, then returned to the fragment as its dialog.
		AlertDialog result = builder.show();
		AppUtils.styleDialog(result);
		return result;
	}
	
	/**
	 * Starts a new LoadFieldsTask on each call; the inflater and saved state are unused, and the
	 * given view is returned unchanged.
	 */
	private View startLoad(final LayoutInflater inflater, View rootView, Bundle savedInstanceState) {

		loadTask = new LoadFieldsTask();
		loadTask.execute("");
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained dialog from being dismissed when its
		// view is destroyed during a configuration change.
		if ( (getDialog() != null) && (getRetainInstance()) ) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
		// Closes the database held by the current adapter.
		if (adapter != null && adapter.configDb != null) adapter.configDb.closeDatabase();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loading on every resume refreshes the list after returning from EditConfigFields.
		startLoad(getActivity().getLayoutInflater(), dialogView, null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openFieldEditor(position);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cfg_fields_new_field) {
			// The new field goes after the last one; this list is told when it is saved.
			DataConfigLauncher.openNewField(getActivity(), mainId, configId, getTag(), lastSeqNum);
		}
	}

	@Override
	public void onFieldSaved() {
		// Reloads synchronously through restartLoad, dropping any pending task.
		restartLoad();
	}
	
	
	/**
	 * Calculated types are skipped, so their key flags count neither toward validity nor toward
	 * the key checkbox lock.
	 */
	private void countKeyFields() {
		keyFieldCount = 0;
		for (ConfigField field : fields) {
			if (field.isKeyField() && !ConfigFieldsScreen.isCalcType(field.getFieldType())) keyFieldCount++;
		}
	}
	
	/**
	 * Moves the dragged item, then writes sequence numbers 1 to n for every row in its new order.
	 * For example, dragging from 0 to 2 in A, B, C gives B, C, A numbered 1, 2, 3. Stored rows are
	 * then queued, and if the moved field is a key, a title update runs for the whole
	 * configuration with mode 2.
	 */
	private DragSortListView.DropListener dropListener =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					// Use the adapter methods to restructure the list; the underlying lists will follow in lockstep
					ConfigField item = (ConfigField)adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);
					int  newSeqNum = 0;
					for (newSeqNum = 0; newSeqNum < adapter.getCount(); ++newSeqNum) {
						ConfigField field = (ConfigField)adapter.getItem(newSeqNum);
						db.setFieldSeqnum((int)field.getConfigFieldId(), newSeqNum + 1);
					}
					DialogUtils.queueRowsForConfig(configId, getActivity().getApplicationContext());
					if (item.isKeyField()) {
						DialogUtils outerUtils = new DialogUtils();
						DialogUtils.TitleUpdateTask outerThread = outerUtils.new TitleUpdateTask(configId, getActivity(), 2);
						outerThread.execute();
					}
				}
			};
	/**
	 * Sets the 0 to 1000 scale that all progress values use.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(1000);
	}
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}
	private void setProgress(Integer progress) {
		progressBar.setProgress(progress);
	}
	private void refreshAdapter() {
		// Takes the sequence number of the last field in load order; an empty list gives 0.
		lastSeqNum = fields.size() == 0 ? 0 : fields.get(fields.size() - 1).getSeqNum();
        // Each load builds a new adapter, with its own database, and attaches the drop listener
        // again.
        adapter = new FieldListAdapter(fields);
	    fieldList.setAdapter(adapter);
	    fieldList.setDropListener(dropListener);
    }
    /**
     * Cancels any pending task without interrupting it so its onPostExecute does not run over this
     * load, then loads on the calling thread.
     */
    private void restartLoad() {
        if (loadTask != null) {
        	loadTask.cancel(false);
        	loadTask = null;
        }
        loadFields();
    }
    
    /**
     * Repeats the steps of LoadFieldsTask's onPreExecute and onPostExecute synchronously, without
     * the progress bar.
     */
    private void loadFields() {
		ListDatabase configDb = new ListDatabase(getActivity());
		AppUtils.openDatabase(configDb, null, null);
		fields = DialogUtils.loadConfigFields(getActivity(), configId, false);
		countKeyFields();
		if (keyFieldCount == 0) {
			configDb.setConfigurationValid(configId, false);
		} else {
			configDb.setConfigurationValid(configId, true);
		} 
		numItemsUsing = configDb.countItemsByConfig(configId);
		refreshAdapter();
		fieldList.setSelection(selectedPosition);
        fieldList.setSelected(true);
        progressLayout.setVisibility(View.GONE);
        TextView emptyView = (TextView)dialogView.findViewById(R.id.tv_fields_empty_itemlist);
		fieldList.setEmptyView(emptyView);
	}
	
	/**
	 * Builds the editor Intent from a freshly bound view of the row rather than from the
	 * ConfigField, parsing the hidden id, flag and operand text views set by getView. Type checks
	 * compare the row's type text with getFieldTypeName values. Which extras are added depends on
	 * the type, using the same type sets as getView.
	 */
	private void openFieldEditor(int position) {
		selectedPosition = position;
		View v = fieldList.getAdapter().getView(position, null, fieldList);
		Intent intent = new Intent(getActivity(), EditConfigFields.class);
		// The theme override extra is added only when arguments exist, defaulting to MODE_FIRST.
		if (getArguments() != null) intent.putExtra("EX_LT_THM_OVRIDE", getArguments().getInt("ARG_T_T", ListEngineConfig.MODE_FIRST));
		intent.putExtra("CONFIGID", configId);
		intent.putExtra("NUMFIELDS", fieldList.getCount());
		intent.putExtra("ROWID", 
				Integer.valueOf(((TextView)v.findViewById(R.id.tl_config_field_row_id)).getText().toString()).intValue());
		String fieldType = ((TextView)v.findViewById(R.id.tl_config_field_row_type)).getText().toString();
		intent.putExtra("FIELDTYPE", fieldType);
		intent.putExtra("KEYFIELD", ((CheckBox)v.findViewById(R.id.tl_config_row_key)).isChecked());
		intent.putExtra("FIELDCAPTION", ((TextView)v.findViewById(R.id.tl_config_field_row_caption)).getText().toString());
		intent.putExtra("NUMITEMSUSING", numItemsUsing);
		intent.putExtra("NUMKEYFIELDS", keyFieldCount);
		intent.putExtra("EX_MAID", mainId);
		if (fieldType.equals(ListDatabase.getFieldTypeName(2))) {
			intent.putExtra("SELECTEDLISTID", 
					Integer.valueOf(((TextView)v.findViewById(R.id.tv_config_row_selected_list_id)).getText().toString()).intValue());
		}
		if (fieldType.equals(ListDatabase.getFieldTypeName(8)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(10)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(11)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(12))) {
			intent.putExtra("OPERAND1ID", 
					Integer.valueOf(((TextView)v.findViewById(R.id.tv_config_field_row_calc_field_1_id)).getText().toString()).intValue());
			intent.putExtra("OPERAND2ID", 
					Integer.valueOf(((TextView)v.findViewById(R.id.tv_config_field_row_calc_field_2_id)).getText().toString()).intValue());
			intent.putExtra("OPERATORTEXT", 
					((TextView)v.findViewById(R.id.tv_config_field_row_calc_field_operator)).getText());
		} 
		if (fieldType.equals(ListDatabase.getFieldTypeName(6)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(8)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(11)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(12))) {
			intent.putExtra("AGGFLAGS", 
					Integer.valueOf(((TextView)v.findViewById(R.id.tl_config_row_aggflags)).getText().toString()).intValue());
		} 
		if (fieldType.equals(ListDatabase.getFieldTypeName(9)) ||
			fieldType.equals(ListDatabase.getFieldTypeName(10))) {
			intent.putExtra("CONSTANTNUMBER",
					((TextView)v.findViewById(R.id.tl_config_row_constant_value)).getText());
		}
		// Request code 1; the list reloads through onResume when the editor returns.
		startActivityForResult(intent, 1);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		needsRefresh = true;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so it does nothing and no click follows.
		return true;
	}

	/**
	 * Empty handlers required by the implemented listener interfaces.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


}
