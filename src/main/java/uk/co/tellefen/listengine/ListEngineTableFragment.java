/*
 * Shows a module's grid as a table that the user can search, edit and save back to the database.
 * The grid arrives as JSON through request 116, or as a default grid when none is stored, and is
 * built into staticTable. Column widths, colours and the header and footer flags arrive as
 * separate number, string and flag results, each setting a loaded flag. applyTableStyles styles
 * the table only once the grid and all ten flags are in. Save copies the cell texts back into
 * tableData, stores its JSON under the same property 116 and rebuilds; cancel rebuilds without
 * storing; search steps through the cells, resuming after the last match.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ListEngineTableFragment extends BaseFragment {

	@Override
	int getLayoutId() {
		return R.layout.mab_module_table;
	}

	TableLayout staticTable;
	ImageButton searchButton;
	EditText searchField;
	private ListGrid tableData;
	private Button saveButton, cancelButton;
	private LinearLayout saveBar;
	/**
	 * Widths for primary, secondary and trailing text come from number requests 0, 125 and 124,
	 * each converted by ListEngineConfig.getTextSizeValue with its request id.
	 */
	private float primaryColumnWidth, secondaryColumnWidth, trailingColumnWidth;
	/**
	 * Colours resolved by AppUtils.resolveColor for the current theme variant, from string
	 * requests 2, 117, 118, 119 and 120 as paired in onResult.
	 */
	private int primaryValueId, secondaryLabelId, secondaryValueId,
			headerValueId, trailingLabelId;
	private boolean showHeaders = false, showFooters = false;
	/**
	 * One flag per awaited result; applyTableStyles does nothing until every one of these ten is
	 * set and tableData exists, so the results may arrive in any order.
	 */
	private boolean primaryWidthLoaded = false, primaryValueLoaded = false,
			secondaryWidthLoaded = false, headerLabelLoaded = false,
			headerValueLoaded = false, trailingWidthLoaded = false,
			trailingValueLoaded = false, footerValueLoaded = false,
			headerFlagLoaded = false, footerFlagLoaded = false;
	/**
	 * Where the next search resumes: the row of the last match and the column just after it; both
	 * go back to 0 when the search text changes, when nothing matches, or when resetTable rebuilds
	 * the table.
	 */
	private int searchRow = 0, searchColumn = 0;
	private String lastSearchText = "";

	@Override
	public void bindViews() {
		staticTable = (TableLayout) findView(R.id.tbl_ma_static_table);
		saveBar = (LinearLayout) findView(R.id.ll_save_table);
		saveButton = (Button) findView(R.id.btn_save_table);
		cancelButton = (Button) findView(R.id.btn_cancel_table);
		searchButton = (ImageButton) findView(R.id.ib_search_table);
		searchField = (EditText) findView(R.id.et_search_table);
	}

	/**
	 * Hidden again by resetTable after each save or cancel.
	 */
	void setSaveBarVisible(boolean makeVisible) {
		saveBar.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void bindListeners() {

		// add an observer to automatically calculate the height of each row
		@SuppressWarnings("deprecation")
		ViewTreeObserver vto = staticTable.getViewTreeObserver();
		// The listener stays registered across layouts until ListGrid.matchRowHeights reports
		// success, then removes itself; the removal method gained its current name at API 16,
		// hence the version check.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				boolean heightsMatched = ListGrid.matchRowHeights(tableData,
						staticTable, showHeaders, showFooters);

				if (heightsMatched) {
					if (Build.VERSION.SDK_INT < 16) {
						staticTable.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					} else {
						staticTable.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				}
			}
		});

		// Save button click listener
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					hideKeyboard();
					// Copies every cell's text into tableData by column and row index; each cell
					// is cast to EditText, so at save time every child of every row must be an
					// edit field.
					for (int rowNumber = 0; rowNumber < staticTable
							.getChildCount(); rowNumber++) {
						TableRow rowObj = (TableRow) staticTable
								.getChildAt(rowNumber);
						for (int columnNumber = 0; columnNumber < rowObj
								.getChildCount(); columnNumber++) {
							EditText cellData = (EditText) rowObj
									.getChildAt(columnNumber);
							tableData.setCellText(columnNumber, rowNumber,
									cellData.getText().toString());
						}
					}

					// The grid is stored as JSON under property 116, the same id that onResult
					// reads it back from, and resetTable then rebuilds the table from tableData.
					String json = ListGrid.toJson(tableData).toString();
					ListDatabase listDatabaseObject = new ListDatabase(
							getActivity());
					AppUtils.openDatabase(listDatabaseObject, null, null);
					listDatabaseObject.saveProperty(moduleId, 116, json, 0);
					listDatabaseObject.closeDatabase();
					resetTable();
				} catch (JSONException e) {
					// A JSON failure skips both the store and the rebuild, so the save bar and the
					// edits stay on screen.
					e.printStackTrace();
				}
			}
		});

		// Cancel button click listener
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				resetTable();
			}
		});

		// Search button click listener
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				// Matching ignores case: the search text and each cell's text are both upper-cased
				// before contains is applied.
				String searchText = searchField.getText().toString()
						.toUpperCase();
				// Reset position if the search string is different
				if (!searchText.equals(lastSearchText)) {
					searchRow = 0;
					searchColumn = 0;
					lastSearchText = searchText;
				}
				// Loop through the table to find the next cell that matches
				boolean found = false;
				// The scan starts at the saved row and, in that row only, at the saved column;
				// after each row the column goes back to 0. For example, a match at row 2, column
				// 3 stores row 2, column 4, so the next press continues along the same row.
				for (int rowNumber = searchRow; rowNumber < staticTable
						.getChildCount(); rowNumber++) {
					TableRow rowObj = (TableRow) staticTable
							.getChildAt(rowNumber);
					for (int columnNumber = searchColumn; columnNumber < rowObj
							.getChildCount(); columnNumber++) {
						// Run-mode cells are text views; a header cell holds its text view first.
						View cell = rowObj.getChildAt(columnNumber);
						TextView cellData = (TextView) (cell instanceof TextView ? cell : ((ViewGroup) cell).getChildAt(0));
						if (cellData.getText().toString().toUpperCase()
								.contains(searchText)) {
							// Display cells take focus (in touch mode too) only once found, so that
							// a tap on the others still opens the table for editing.
							cellData.setFocusableInTouchMode(true);
							cellData.requestFocus();
							found = true;
							// Set the position to search next time to the next
							// cell
							searchColumn = columnNumber + 1;
							break;
						}
					}
					// A match ends both loops, and searchRow keeps that row so the saved column
					// applies to it next time.
					if (found) {
						searchRow = rowNumber;
						break;
					}
					searchColumn = 0;
				}
				// If we get this far then no cell was found, so reset the
				// position to the top
				if (!found) {
					searchRow = 0;
					searchColumn = 0;
				}
			}
		});

	}

	@Override
	public void restoreState(Bundle icicle) {
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void onHostStart() {
	}

	@Override
	public void onHostStop() {
	}

	private void hideKeyboard() {
		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The search field's window token identifies the fragment's window whose soft keyboard is
		// hidden.
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	/**
	 * Clears the search position, rebuilds the table from tableData, restyles it and rebinds the
	 * listeners, so a fresh layout observer matches the new rows' heights and the buttons act on
	 * the rebuilt table, then hides the save bar.
	 */
	private void resetTable() {
		searchRow = 0;
		searchColumn = 0;
		// Rebuild the table from the current table data object
		ListGrid.buildDisplayTable(getActivity(), tableData, staticTable,
				showHeaders, showFooters, false, this);
		applyTableStyles();
		bindListeners();
		setSaveBarVisible(false);

		// Only a MabDriveRootSherlockActivity host is sent launchRequestIntent after a rebuild.
		if (getActivity() instanceof MabDriveRootSherlockActivity) {
			((MabDriveRootSherlockActivity) getActivity())
					.launchRequestIntent();
		}

	}

	@Override
	public void onNumberResult(int requestId, int resultValue) {
		super.onNumberResult(requestId, resultValue);
		// Each width result marks its flag and retries styling; other request ids are ignored
		// here.
		switch (requestId) {
		case 0:
			primaryWidthLoaded = true;
			primaryColumnWidth = ListEngineConfig
					.getTextSizeValue(requestId, resultValue);
			applyTableStyles();
			break;
		case 125:
			secondaryWidthLoaded = true;
			secondaryColumnWidth = ListEngineConfig.getTextSizeValue(requestId,
					resultValue);
			applyTableStyles();
			break;
		case 124:
			trailingWidthLoaded = true;
			trailingColumnWidth = ListEngineConfig.getTextSizeValue(requestId,
					resultValue);
			applyTableStyles();
			break;
		}
	}

	@Override
	public void onFlagResult(int requestId, boolean resultValue) {
		super.onFlagResult(requestId, resultValue);
		// The header and footer flags are applied here only to styling. The table itself is built
		// from whatever showHeaders and showFooters hold when request 116 arrives.
		switch (requestId) {
		case 122:
			showHeaders = resultValue;
			headerFlagLoaded = true;
			applyTableStyles();
			break;
		case 123:
			showFooters = resultValue;
			footerFlagLoaded = true;
			applyTableStyles();
			break;
		}
	}

	@Override
	public void onResult(int requestId, String resultValue) {
		super.onResult(requestId, resultValue);
		// Each colour result marks its loaded flag and retries styling; applyTableStyles reads
		// each field with the request it is paired with here.
		switch (requestId) {
		case 2:
			primaryValueLoaded = true;
			primaryValueId = AppUtils.resolveColor(getActivity(), miniAppId,
					resultValue,
					AppUtils.themeVariant(themeIndex));
			applyTableStyles();
			break;
		case 117:
			headerLabelLoaded = true;
			headerValueId = AppUtils
					.resolveColor(
							getActivity(),
							miniAppId,
							resultValue,
							AppUtils.themeVariant(themeIndex));
			applyTableStyles();
			break;
		case 118:
			headerValueLoaded = true;
			secondaryLabelId = AppUtils
					.resolveColor(
							getActivity(),
							miniAppId,
							resultValue,
							AppUtils.themeVariant(themeIndex));
			applyTableStyles();
			break;
		case 119:
			footerValueLoaded = true;
			trailingLabelId = AppUtils
					.resolveColor(
							getActivity(),
							miniAppId,
							resultValue,
							AppUtils.themeVariant(themeIndex));
			applyTableStyles();
			break;
		case 120:
			trailingValueLoaded = true;
			secondaryValueId = AppUtils
					.resolveColor(
							getActivity(),
							miniAppId,
							resultValue,
							AppUtils.themeVariant(themeIndex));
			applyTableStyles();
			break;
		// Background and border from request 121 are applied only when the grid is already loaded;
		// if 121 arrives before 116, it has no effect.
		case 121:
			// apply style to border and background
			if (tableData != null) {
				AppUtils.applyBackground(staticTable, miniAppId, resultValue,
						themeIndex);
			}
			break;
		case 116:
			String jsonToUse = resultValue;
			// A missing grid falls back to ListGrid.createDefault, passed through JSON so that
			// both paths share the fromJson parsing below; if that serialisation fails, jsonToUse
			// stays null or empty and no table is built.
			if (resultValue == null || resultValue.equals("")) {
				try {
					ListGrid defaultTable = ListGrid.createDefault();
					jsonToUse = ListGrid.toJson(defaultTable).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			if (jsonToUse != null && !jsonToUse.equals("")) {
				try {
					tableData = ListGrid.fromJson(new JSONObject(jsonToUse));
					// The table is built with whatever showHeaders and showFooters hold at this
					// moment, then styled if every other result is already in.
					ListGrid.buildDisplayTable(getActivity(), tableData,
							staticTable, showHeaders, showFooters, false, this);
					applyTableStyles();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/** A table whose grid was never stored (a new module) shows the default grid. */
	@Override
	void loadProperties(ListDatabase db) {
		// Checked after super.loadProperties, so a grid already set by then is kept and only a
		// still-null grid gets the default.
		super.loadProperties(db);
		if (tableData == null) {
			onResult(116, null);
		}
	}

	/**
	 * Styles in up to three passes: text colour and width for all cells, then the first row when
	 * headers are on, then the body rows when footers are on. Because every result calls it, the
	 * styling repeats whenever any value changes once all are loaded.
	 */
	private void applyTableStyles() {
		if (tableData == null || !headerLabelLoaded || !headerFlagLoaded
				|| !headerValueLoaded || !secondaryWidthLoaded
				|| !trailingValueLoaded || !footerFlagLoaded
				|| !footerValueLoaded || !trailingWidthLoaded
				|| !primaryValueLoaded || !primaryWidthLoaded) {
			return;
		}
		ListGrid.applyTextStyle(tableData, staticTable, primaryValueId,
				primaryColumnWidth, showHeaders, showFooters);
		if (showHeaders) {
			ListGrid.styleFirstRowCells(tableData, staticTable,
					secondaryLabelId, headerValueId, secondaryColumnWidth);
		}
		if (showFooters) {
			ListGrid.styleBodyRows(getActivity(), staticTable, trailingLabelId,
					secondaryValueId, trailingColumnWidth);
		}
	}

}
