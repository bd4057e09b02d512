/*
 * Edits a table in a dialog. initDialog wires the controls, loads the grid from the JSON argument
 * or a default grid, and renders it as rows of EditText cells that the user edits directly. The
 * count fields change the visible size, tagged buttons act on the focused cell, deletions go
 * through a confirm dialog that calls back onPositive, and a spreadsheet picked from Drive can
 * replace the whole grid. Before each rebuild, syncTableFromUi copies typed text back into the
 * grid so it survives. The shared updating flag mutes the count-field watchers while code sets
 * those fields, and OK sends readTable's trimmed result to the target fragment.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDetailsDialog extends BaseDialogFragment2 implements
View.OnClickListener, ConfirmDialogBase.ConfirmListener, ListGrid.CellSelectionListener {

	public interface TableDetailsListener {
		void onTableEdited(ListGrid list, int requestCode, TextView captionView);
	}
	
	/**
	 * Holds the rendered grid, whose children are TableRows of EditText cells that applyAction,
	 * readTable and syncTableFromUi read back.
	 */
	private TableLayout tableLayout;
	ListGrid table;

	private ToggleButton mergeCellToggle, mergeVertToggle,
	boldToggle, italicsToggle, clearToggle;
	private EditText rowCountField, colCountField;
	private ImageButton addRowButton, removeRowButton, addColButton, removeColButton;
	private TextView captionView, footerView;
	/**
	 * While true, the count-field watchers ignore changes, so text set by code does not trigger a
	 * second resize and rebuild.
	 */
	private boolean updating = false;
	private ProgressBar progressBar;
	private Button sheetsPickerButton;
	/**
	 * Serialized grid taken from the arguments, from a default grid or from the last import.
	 */
	private String tableJson;

	@Override
	public void initDialog() {
		// Set for the whole setup so the setText calls on the count fields below do not fire their
		// watchers before the grid exists.
		updating = true;
		super.initDialog();
		progressBar = (ProgressBar)findViewById(R.id.pb_sheets_wait);
		sheetsPickerButton = (Button)findViewById(R.id.btn_sheets_picker);
		if (AppUtils.isSheetsPickerHidden(getActivity(), false)) {
			sheetsPickerButton.setVisibility(View.GONE);
		}
		sheetsPickerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DrivePrototypes_FilePicker.class);
		    	// onActivityResult checks the same code 1018 to recognise the picker's result.
		    	intent.putExtra("ORIGINALREQUESTCODE", 1018);
				startActivityForResult(intent, 1018);				
			}
		});
		addRowButton = (ImageButton)findViewById(R.id.ib_mab_table_num_rows_plus);
		addRowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row watcher disables all four steppers while the row field is empty, so this
				// parse does not meet an empty field; for example, 3 becomes 4 unless that passes
				// ListGrid.MAX_ROWS.
				Integer rows = Integer.valueOf(rowCountField.getText().toString());
				rows++;
				if (rows <= ListGrid.MAX_ROWS) {
					rowCountField.setText(rows.toString());
				} else {
					showError("Row limit reached");
				}
			}
		});
		removeRowButton = (ImageButton)findViewById(R.id.ib_mab_table_num_rows_minus);
		removeRowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer rows = Integer.valueOf(rowCountField.getText().toString());
				rows--;
				// The field never goes below 1, because pressing minus at 1 leaves it unchanged.
				if (rows > 0) {
					rowCountField.setText(rows.toString());
				}
				
			}
		});
		addColButton = (ImageButton)findViewById(R.id.ib_mab_table_num_cols_plus);
		addColButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer cols;
				// An empty column field counts as 0, so plus gives 1 and minus leaves the field
				// empty.
				if (colCountField.getText().toString().equals(""))
					cols = 0;
				else
					cols = Integer.valueOf(colCountField.getText().toString());
				cols++;
				if (cols <= ListGrid.MAX_COLUMNS) {
					colCountField.setText(cols.toString());
				} else {
					showError("Column limit reached");
				}
			}
		});
		removeColButton = (ImageButton)findViewById(R.id.ib_mab_table_num_cols_minus);
		removeColButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer cols;
				if (colCountField.getText().toString().equals(""))
					cols = 0;
				else
					cols = Integer.valueOf(colCountField.getText().toString());
				cols--;
				if (cols > 0) {
					colCountField.setText(cols.toString());
				}
				
			}
		});

		// Each action control carries a tag that applyAction switches on: 1 clear, 2 bold, 3
		// italics, 4 insert row, 5 insert column, 6 delete row, 7 delete column, 8 merge right, 9
		// merge below.
		mergeCellToggle = (ToggleButton)findViewById(R.id.tbtn_mab_table_merge_cell);
		mergeCellToggle.setTag(8);
		mergeCellToggle.setOnClickListener(this);
		mergeVertToggle = (ToggleButton)findViewById(R.id.tbtn_mab_table_merge_vert);
		mergeVertToggle.setTag(9);
		mergeVertToggle.setOnClickListener(this);

		Button b = (Button)findViewById(R.id.btn_mab_table_delete_row);
		b.setTag(6);
		b.setOnClickListener(this);
		b = (Button)findViewById(R.id.btn_mab_table_delete_col);
		b.setTag(7);
		b.setOnClickListener(this);
		b = (Button)findViewById(R.id.btn_mab_table_insert_row);
		b.setTag(4);
		b.setOnClickListener(this);
		b = (Button)findViewById(R.id.btn_mab_table_insert_col);
		b.setTag(5);
		b.setOnClickListener(this);

		clearToggle = (ToggleButton)findViewById(R.id.tbtn_mab_table_cell_clear);
		clearToggle.setTag(1);
		clearToggle.setOnClickListener(this);
		italicsToggle = (ToggleButton)findViewById(R.id.tbtn_mab_table_cell_italics);
		italicsToggle.setTag(3);
		italicsToggle.setOnClickListener(this);
		boldToggle = (ToggleButton)findViewById(R.id.tbtn_mab_table_cell_bold);
		boldToggle.setTag(2);
		boldToggle.setOnClickListener(this);

		InputFilter[] filterArray;
		InputFilter numberFilter;

		rowCountField = (EditText)findViewById(R.id.et_mab_table_num_rows);
		numberFilter = new RangeInputFilter("1", String.valueOf(ListGrid.MAX_ROWS));
		filterArray = new InputFilter[1];
		filterArray[0] = numberFilter;
		rowCountField.setFilters(filterArray);
		rowCountField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!updating) {
					if (!s.toString().equals("")) {
						setStepperEnabled(true);
						// Growing past the stored row count enlarges the grid, while shrinking
						// only lowers the visible count, so hidden rows keep their content. With 5
						// stored rows, typing 3 hides two rows and typing 5 again shows them as
						// they were.
						int rows = (int) Integer.valueOf(s.toString());
						if (rows != 0) {
							// This must run before the visible count changes, because it copies
							// exactly the old visible rows and columns out of the layout.
							syncTableFromUi();
							if (rows > getTable().getRows())
								getTable().setRows(rows);
							getTable().setVisibleRows(rows);
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, TableDetailsDialog.this);
						}
					} else {
						// Disabling the steppers keeps the plus and minus handlers from parsing an
						// empty row field.
						setStepperEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});

		colCountField = (EditText)findViewById(R.id.et_mab_table_num_cols);

		numberFilter = new RangeInputFilter("1", String.valueOf(ListGrid.MAX_COLUMNS));
		filterArray = new InputFilter[1];
		filterArray[0] = numberFilter;
		colCountField.setFilters(filterArray);
		colCountField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!updating) {
					if (!s.toString().equals("")) {
						// Mirrors the row watcher, but an empty column field leaves the steppers
						// enabled, since their handlers treat it as 0.
						int columns = (int) Integer.valueOf(s.toString());
						if (columns != 0) {
							syncTableFromUi();
							if (columns > getTable().getCols())
								getTable().setCols(columns);
							getTable().setVisibleCols(columns);
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, TableDetailsDialog.this);
						}
					} 
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});

		tableLayout = (TableLayout)findViewById(R.id.tbl_mab_table);

		tableJson = getArguments().getString(KEY_INITIAL_VALUE);

		// With no argument, a default grid is serialized and then parsed like any other, so both
		// cases take the same path below; if parsing fails, the table stays unset.
		if (tableJson == null || tableJson.equals("")) {
			try {
				tableJson = ListGrid.toJson(ListGrid.createDefault()).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (tableJson != null && !tableJson.equals("")) {
			try {
				setTable(ListGrid.fromJson(new JSONObject(tableJson)));
				// The fields show the stored size capped at the limits, so a stored grid larger
				// than ListGrid.MAX_ROWS shows only the maximum.
				rowCountField.setText(String.valueOf(Math.min(ListGrid.MAX_ROWS, getTable().getRows())));
				colCountField.setText(String.valueOf(Math.min(ListGrid.MAX_COLUMNS, getTable().getCols())));
				ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	

		updating = false;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		dialogBuilder.setTitle(getResources().getString(R.string.mab_table_dialog_title));

		dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			} 
		});

		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		// The OK listener is replaced after show() so that a failed validation leaves the dialog
		// open instead of dismissing it.
		final AlertDialog ad = dialogBuilder.show();
		AppUtils.styleDialog(ad);
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if (validateTable()) {
					Fragment f = findTargetFragment();
					// The target fragment is cast to TableDetailsListener and receives
					// propertyType as the request code, together with the caption view.
					if (f != null) {
						ListGrid readTable = readTable();
						// The stored size is cut to the visible size, so rows and columns hidden
						// by the count fields are left out of the result.
						readTable.setRows(readTable.getVisibleRows());
						readTable.setCols(readTable.getVisibleCols());
						((TableDetailsListener)f).onTableEdited(readTable, propertyType, getCaptionView());
					}
					// Dismissing is skipped when the activity is gone or finishing.
					if (getActivity() == null || getActivity().isFinishing()) {
						// No action
					} else {
						dismiss();										
					}
				}
			}

			private boolean validateTable() {
				boolean result = true;
				String msg = "";
				// Columns are checked before rows, so at most one message is shown, in an error
				// dialog.
				if (colCountField.getText().toString().equals("")) {
					result = false;
					msg = getResources().getString(R.string.mab_table_no_cols);
				} else if (rowCountField.getText().toString().equals("")) {
					result = false;
					msg = getResources().getString(R.string.mab_table_no_rows);					
				}
				if (result == false) {
					ConfirmDialogBase dialog = new ConfirmDialogBase();
					dialog.setMessage(msg);
					getFragmentManager().beginTransaction().add(dialog, "ERRDLG").commit();
				}
				return result;
			}
		});

		return ad;

	}

	public TextView getCaptionView() {
		return captionView;
	}

	public void setCaptionView(TextView captionView) {
		this.captionView = captionView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Stores the current edits back in the arguments so initDialog restores them when the
			// dialog is recreated.
			getArguments().putString(KEY_INITIAL_VALUE, ListGrid.toJson(readTable()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_table_details_new;
	}

	public void setFooterView(TextView footerView) {
		this.footerView = footerView;
	}

	/**
	 * Finds the EditText that has focus by scanning the layout row by row, applies the action
	 * given by the view's tag to that cell at row i and column j, and stops at the first match.
	 * With no focused cell it reports No selection. Grid cells are addressed column first, as
	 * getCell(j, i).
	 */
	private void applyAction(View v) {
		int totalRows = tableLayout.getChildCount();
		int currentAction = (int) (Integer) v.getTag();
		boolean somethingSelected = false;
		TableRow currentRow;
		EditText currentCell;

		search: for (int i = 0; i < totalRows; i++) {
			int totalCols;
			currentRow = (TableRow) tableLayout.getChildAt(i);
			totalCols = currentRow.getChildCount();
			for (int j = 0; j < totalCols; j++) {
				currentCell = (EditText) currentRow.getChildAt(j);
				if (currentCell.hasFocus()) {
					int newStyle;
					somethingSelected = true;
					switch (currentAction) {
					case 2:
					case 3:
						Typeface currentTypeface = currentCell.getTypeface();
						newStyle = computeStyleFlags(currentTypeface, currentAction);
						// computeStyleFlags flips either bold or italics while keeping the other,
						// and the result is applied over the normal variant of the current face.
						currentCell.setTypeface(Typeface.create(currentTypeface, Typeface.NORMAL), newStyle);
						break;
					case 1:
						// Clear resets the style to normal and empties the text but leaves the
						// merge flags.
						currentCell.setTypeface(Typeface.create(currentCell.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
						currentCell.setText("");
						break;
					case 8:
						// Here the cell's bold flag serves as the merge-right marker, apart from
						// the typeface style. It can't be set on a cell already merged below or in
						// the last visible column, though it can always be turned off.
						GridCell cell = getTable().getCell(j, i);
						boolean oldStyle = cell.isBold();
						if (cell.isMerged()) {
							showError("Can't merge right as well as below");			
						} else if (oldStyle == false && j >= getTable().getVisibleCols() - 1) {
							showError("Nothing to merge with");
						} else {
							syncTableFromUi();
							getTable().getCell(j, i).toggleBold();
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
						}
						break;
					case 9:
						// Merging below is allowed only in the first column and only when the cell
						// is not already merged right.
						oldStyle = getTable().getCell(j, i).isBold();
						if (j != 0) {
							showError("Only cells in the first column can be merged with cells below");			
						} else if (oldStyle == true) {
							showError("Can't merge below as well as right");			
						} else {
							syncTableFromUi();
							getTable().getCell(j, i).toggleMerged();
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
						}
						break;
					case 4:
						// totalRows is the count of rendered rows, so the limit is checked against
						// what is on screen.
						if (totalRows == ListGrid.MAX_ROWS) {
							showError("Maximum number of rows allowed = " + ListGrid.MAX_ROWS);
						} else {
							syncTableFromUi(); // otherwise we lose any changes that the user has made but not yet committed
							getTable().insertRow(i);
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
							// The row field is updated with the watchers muted, since the grid has
							// already been rebuilt.
							updating = true;
							rowCountField.setText(Integer.valueOf(getTable().getVisibleRows()).toString());
							updating = false;
						}
						break;
					case 5:
						if (totalCols == ListGrid.MAX_COLUMNS) {
							showError("Maximum number of columns allowed = " + ListGrid.MAX_COLUMNS);
						} else {
							syncTableFromUi(); // otherwise we lose any changes that the user has made but not yet committed
							getTable().insertColumn(j);
							ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
							updating = true;
							colCountField.setText(Integer.valueOf(getTable().getVisibleCols()).toString());
							updating = false;
						}
						break;
					case 6:
						if (totalRows == 1) {
							showError("Minimum number of rows allowed = 1");
						} else {
							// Deletion waits for confirmation; request code 1 and the row index
							// reach onPositive.
							new ConfirmDialogBase(
									getResources().getString(R.string.mab_table_remove_row_caption),
									getResources().getString(R.string.mab_general_are_you_sure),
									this, 1, i, true)
							.show(getChildFragmentManager(), "DEL_ROW");
						}
						break;
					case 7:
						if (totalCols == 1) {
							showError("Minimum number of columns allowed = 1");
						} else {
							// Request code 2 and the column index reach onPositive.
							new ConfirmDialogBase(
									getResources().getString(R.string.mab_table_remove_col_caption),
									getResources().getString(R.string.mab_general_are_you_sure),
									this, 2, j, true)
							.show(getChildFragmentManager(), "DEL_COL");
						}
						break;
					}
					// Leaves both loops after the first focused cell.
					break search;
				}
			}
		}
		if (!somethingSelected) {
			showError("No selection");
		}
	}

	/**
	 * Turns the current style into bold and italic flags, flips bold for action 2 or italics for
	 * action 3, and maps the pair back to a Typeface constant. For example, BOLD with action 3
	 * gives BOLD_ITALIC, and BOLD_ITALIC with action 2 gives ITALIC. Any other action keeps the
	 * style.
	 */
	private int computeStyleFlags(Typeface currentTypeface, int action) {
		int result = Typeface.NORMAL;
		boolean newItalics, newBold;
		switch (action) {
		case 3:
			newBold = currentTypeface.getStyle() == Typeface.BOLD || currentTypeface.getStyle() == Typeface.BOLD_ITALIC;
			newItalics = !(currentTypeface.getStyle() == Typeface.ITALIC || currentTypeface.getStyle() == Typeface.BOLD_ITALIC);
			break;
		case 2:
			newItalics = currentTypeface.getStyle() == Typeface.ITALIC || currentTypeface.getStyle() == Typeface.BOLD_ITALIC;
			newBold = !(currentTypeface.getStyle() == Typeface.BOLD || currentTypeface.getStyle() == Typeface.BOLD_ITALIC);
			break;
		default:
			newItalics = currentTypeface.getStyle() == Typeface.ITALIC || currentTypeface.getStyle() == Typeface.BOLD_ITALIC;
			newBold = currentTypeface.getStyle() == Typeface.BOLD || currentTypeface.getStyle() == Typeface.BOLD_ITALIC; 
		}
		if (newBold) {
			if (newItalics) {
				result =  Typeface.BOLD_ITALIC;
			} else {
				result = Typeface.BOLD;
			}
		} else {
			if (newItalics) {
				result =  Typeface.ITALIC;
			} else {
				result = Typeface.NORMAL;			
			}			
		}
		return result;
	}

	public ListGrid getTable() {
		return table;
	}

	public void setTable(ListGrid table) {
		this.table = table;
	}

	private ListGrid readTable() {
		// Builds a grid of the stored size with the visible size from the count fields; an empty
		// field falls back to the current visible size.
		ListGrid result = new ListGrid(getTable().getCols(), getTable().getRows(), 
				colCountField.getText().toString().equals("") ? getTable().getVisibleCols() : Integer.valueOf(colCountField.getText().toString()), 
				rowCountField.getText().toString().equals("") ? getTable().getVisibleRows() : Integer.valueOf(rowCountField.getText().toString()));
		// Only rendered cells are copied. Each takes its text and style from its EditText, the
		// merge-right flag except in the last rendered column, and the merge-below flag only in
		// column 0, so those flags are dropped where they can't apply.
		int totalRows = tableLayout.getChildCount();
		TableRow currentRow;
		EditText currentCell;
		for (int i = 0; i < totalRows; i++) {
			int totalCols;
			currentRow = (TableRow) tableLayout.getChildAt(i);
			totalCols = currentRow.getChildCount();
			for (int j = 0; j < totalCols; j++) {
				currentCell = (EditText) currentRow.getChildAt(j);
				String cellText = currentCell.getText().toString();
				GridCell cell = new GridCell(cellText);
				cell.setStyle(currentCell.getTypeface().getStyle());
				if (j < totalCols - 1) {
					cell.setBold(getTable().getCell(j, i).isBold());
				}
				if (j == 0) {
					cell.setMerged(getTable().getCell(j, i).isMerged());
				}
				result.setCell(j, i, cell);
			}
		}
		return result;
	}
	
	/**
	 * Writes the visible cells' text and style from the layout into the current grid, keeping each
	 * cell's merge flags. It reads as many rows and columns as the grid's visible counts, so the
	 * layout must still match them when it runs.
	 */
	private void syncTableFromUi() {
		int totalRows = getTable().getVisibleRows();
		int totalCols = getTable().getVisibleCols();
		TableRow currentRow;
		EditText currentCell;
		for (int i = 0; i < totalRows; i++) {
			currentRow = (TableRow) tableLayout.getChildAt(i);
			for (int j = 0; j < totalCols; j++) {
				currentCell = (EditText) currentRow.getChildAt(j);
				String cellText = currentCell.getText().toString();
				GridCell cell = new GridCell(cellText);
				cell.setStyle(currentCell.getTypeface().getStyle());
				cell.setBold(getTable().getCell(j, i).isBold());
				cell.setMerged(getTable().getCell(j, i).isMerged());
				getTable().setCell(j, i, cell);
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_mab_table_delete_row:
		case R.id.btn_mab_table_delete_col:
		case R.id.btn_mab_table_insert_row:
		case R.id.btn_mab_table_insert_col:
		case R.id.tbtn_mab_table_merge_cell:
		case R.id.tbtn_mab_table_merge_vert:
		case R.id.tbtn_mab_table_cell_italics:
		case R.id.tbtn_mab_table_cell_bold:
		case R.id.tbtn_mab_table_cell_clear:
			applyAction(view);
			break;
		}
	}

	/**
	 * Enables or disables all four plus and minus buttons together.
	 */
	private void setStepperEnabled(boolean enable) {
		removeColButton.setEnabled(enable);
		addColButton.setEnabled(enable);
		removeRowButton.setEnabled(enable);
		addRowButton.setEnabled(enable);
	}

	@Override
	public void onPositive(String caller, int requestCode,
			long parameter) {
		// Request code 1 removes the row and 2 the column, at the index passed as parameter. The
		// count field is then set with the watchers muted, as in the insert actions.
		if (requestCode == 1) {
			syncTableFromUi(); // otherwise we lose any changes that the user has made but not yet committed
			getTable().removeRow((int)parameter);			
			ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
			updating = true;
			rowCountField.setText(Integer.valueOf(getTable().getVisibleRows()).toString());
			updating = false;
		} else if (requestCode == 2) {
			syncTableFromUi(); // otherwise we lose any changes that the user has made but not yet committed
			getTable().removeColumn((int)parameter);			
			ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
			updating = true;
			colCountField.setText(Integer.valueOf(getTable().getVisibleCols()).toString());
			updating = false;
		}
	}

	@Override
	public void onNegative(String msg, int requestCode, long parameter) {		
	}
	
	@Override
	public void onCellSelected(GridCell cell) {
		// Mirrors the selected cell's flags on the toggles: bold and italics come from its style,
		// and the merge toggles from its bold and merged flags.
		mergeCellToggle.setChecked(cell.isBold());
		mergeVertToggle.setChecked(cell.isMerged());
		boldToggle.setChecked(cell.getStyle() == Typeface.BOLD || cell.getStyle() == Typeface.BOLD_ITALIC);
		italicsToggle.setChecked(cell.getStyle() == Typeface.ITALIC || cell.getStyle() == Typeface.BOLD_ITALIC);
		clearToggle.setChecked(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the Drive picker with a DriveId starts an import, which
		// shows the progress bar until importSpreadsheet hides it.
		if(resultCode == getActivity().RESULT_OK) {
			if(requestCode == 1018) {				
				// Handle the picked file.
		        DriveId driveId = (DriveId)data.getParcelableExtra("response_drive_id");
		        if(driveId != null) {
		        	progressBar.setVisibility(View.VISIBLE);
		        	final String spreadsheetId = driveId.getResourceId();
					fetchSpreadsheet(spreadsheetId);
		        }
		    }
		}
	}
	
	private void fetchSpreadsheet(final String spreadsheetId) {
		// The watchers stay muted until importSpreadsheet finishes and clears the flag.
		updating = true;
		// The download runs as a task and hands the parsed JSON to importSpreadsheet; the query
		// URL is built from ServerUrls.getDriveUrl with the spreadsheet key appended.
		new JsonResultTask(new DownloadTask.JsonListener() {
			@Override
			public void onJson(JSONObject jsonObject) {
				importSpreadsheet(jsonObject, spreadsheetId);
			}}).execute(ServerUrls.getDriveUrl("https://spreadsheets.google.com/") + "tq?key=" + spreadsheetId);
		
	}

	protected void importSpreadsheet(JSONObject jsonObject, final String spreadsheetId) {
		try {
			// Expects a rows array whose items hold a c array of cells, each with a v value. The
			// column count comes from the first row, so extra cells in later rows are ignored and
			// missing ones become empty.
			JSONArray rowsArray = jsonObject.getJSONArray("rows");
			int colCount = 0;
			if (rowsArray.length() > 0) {
			  colCount = rowsArray.getJSONObject(0).getJSONArray("c").length();
			}
			// Only the visible row count is capped at ListGrid.MAX_ROWS. For example, 3 rows of 2
			// cells give a 2 by 3 grid, all visible, and an empty rows array gives a grid with no
			// columns.
			ListGrid result = new ListGrid(colCount, rowsArray.length(), colCount, Math.min(ListGrid.MAX_ROWS, rowsArray.length()));
			for (int i = 0; i < rowsArray.length(); i++) {
				JSONArray cells = rowsArray.getJSONObject(i).getJSONArray("c");
				for (int j = 0; j < colCount; j++) {
					JSONObject cell = cells.optJSONObject(j);
					String value = "";
					if (cell != null) {
						value = cell.getString("v");
						// getString returns a JSON null value as the text null, which is stored as
						// an empty cell.
						if (value.equals("null")) {
							value = "";
						}
					}
					GridCell cell2 = new GridCell(value);
					result.setCell(j, i, cell2);
				}
			}
			String tableJson2 = ListGrid.toJson(result).toString();
    		if (tableJson2 != null && !tableJson2.equals("")) {
    			tableJson = tableJson2;
    			setTable(result);
	    		rowCountField.setText(String.valueOf(Math.min(ListGrid.MAX_ROWS, getTable().getRows())));
	    		colCountField.setText(String.valueOf(Math.min(ListGrid.MAX_COLUMNS, getTable().getCols())));
	    		ListGrid.buildEditableTable(getActivity(), getTable(), tableLayout, this);
    		}
		} catch (JSONException e) {
			// Any parse failure shows an import error naming the spreadsheet id, and the current
			// grid is kept.
			ImportErrorDialog dialog = new ImportErrorDialog();
			dialog.setErrorMessage(spreadsheetId);
			getFragmentManager().beginTransaction().add(dialog, "ERRDLG").commit();
			e.printStackTrace();
		}
		// Runs on both paths, so the progress bar is hidden and the watchers are unmuted after
		// success or failure.
		progressBar.setVisibility(View.GONE);
		updating = false;
	}

	@Override
	public int getRequestCode() {
		return 9;
	}
	
}
