/*
 * Lets the user choose a chart type and the list fields to plot, then draws the chart through
 * ChartBuilder. Spinner rows are built from the ConfigField entries of the ListSession display
 * items, and every pick is mirrored into ListSession. Picks are stored in ListDatabase per
 * itemRowId in one of two formats chosen by the static useNewSpecs. The new format stores config
 * field ids plus an aggregate code and roll flag, and matches them back by id; the old format
 * stores spinner positions. onCreate migrates an old-format record when no new one exists,
 * onResume rebuilds and reapplies the lists, and onPause saves them.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every spinner reports to the single onItemSelected listener below, which tells them apart only
 * by the string tag each one is given in onCreate.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SelectGraphSpecs extends MabDriveRootSherlockActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	Button okButton, cancelButton, contextHelpButton;
	TextView screenTitle, dummySmallText, dummyMediumText, yAxis1Caption, yValue2Caption, yValue3Caption, yValue4Caption, yValue5Caption;
	Spinner graphTypeSpinner, xAxisSpinner, yAxis1Spinner, yAxis2Spinner, yValue2Spinner, yValue3Spinner, yValue4Spinner, yValue5Spinner, pieSelectionSpinner;
    TableRow yAxis2Row, yValue2Row, yValue3Row, yValue4Row, yValue5Row;
	LinearLayout xyAxesLayout, pieLayout;
	private CheckBox shortcutCheckBox;
	/**
	 * Index into the graph type list that the populate methods read to decide which rows to offer.
	 * It is set by onItemSelected for the type spinner, by loadChartSettings from the stored row,
	 * and by onRegistrationReset from the loaded bundle.
	 */
	int graphTypePosition = 0, spareIntM = 0, spareIntN = 0, spareIntO = 0, spareIntP = 0, spareIntQ = 0, spareIntR = 0, spareIntS = 0;
	/**
	 * True only when the theme extra equals MODE_FIRST; with no extra the default MODE_THIRD makes
	 * it false.
	 */
	private boolean themeOverride;
	/**
	 * Row key for every database read and write in this class, and the name of the shared
	 * preferences file used for the shortcut flag; -1 when the intent carries no ITEMROWID.
	 */
	Integer itemRowId;
	/**
	 * Shown in the screen title, used as the chart title (with the pie field appended for pie
	 * types) and as the shortcut label.
	 */
	String listTitle = "";
	/**
	 * Kept so onDestroy can dismiss whichever of them is still referenced.
	 */
	private AlertDialog confirmDialog, shortcutDialog, helpDialog;
	/**
	 * Source of every spinner row and of the value checks in hasValuesInList; onResume re-reads it
	 * from ListSession in the new format.
	 */
	List<ListItem> sourceList;
	Handler handler;
	private ScrollView containerScroll;
	/**
	 * Built once from sourceList; commitSpecs pushes the graph type, text sizes, labels, theme and
	 * background into it before showChart.
	 */
	ChartBuilder specsAdapter;
	/**
	 * Read from the LAUNCHGRAPH extra only on a fresh start, so a recreated activity does not draw
	 * the chart again; onResume clears it after one attempt.
	 */
	private boolean launchGraphOnResume = false;
	/**
	 * Set by the Yes or No button of the shortcut confirm dialog; only the old-format branch of
	 * saveChartSettings reads it.
	 */
	boolean addDeviceShortcut = false;
	/**
	 * While true, onResume does nothing, so the migration in onComplete can rebuild the lists
	 * without being overwritten.
	 */
	private boolean migrating = false;

	/**
	 * Chooses between the id-based storage format (true) and the position-based one (false)
	 * throughout the class.
	 */
	static boolean useNewSpecs = true;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(false);
		// The same extra is read again in commitSpecs and passed to ChartBuilder as its theme
		// override.
		int systemDefaultTheme = getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_THIRD);
		themeOverride = systemDefaultTheme == ListEngineConfig.MODE_FIRST;
		setContentView(R.layout.select_graph_specs);
		// setFinishOnTouchOutside exists only from API 11; it stops a touch outside the window
		// from finishing the activity.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		containerScroll = (ScrollView)findViewById(R.id.sv_container);
		sourceList = ListSession.getInstance().getDisplayItems();
		// Without display items there is nothing to offer, so the activity finishes at once (the
		// else branch).
		if (sourceList != null) {
			specsAdapter = new ChartBuilder(this, sourceList);
			// The three extras are taken only on a fresh start; after recreation the fields keep
			// their declared defaults.
			if (savedInstanceState == null) {
				launchGraphOnResume = getIntent().getBooleanExtra("LAUNCHGRAPH", false);
				addDeviceShortcut = getIntent().getBooleanExtra("ADDDEVICESHORTCUT", false);
				migrating = getIntent().getBooleanExtra("mMigrating", false);
			}
			dummySmallText = (TextView)findViewById(R.id.tv_dummy_smalltext);
			dummyMediumText = (TextView)findViewById(R.id.tv_dummy_mediumtext);
			okButton = (Button)findViewById(R.id.btn_select_graph_type_ok);
			okButton.setOnClickListener(this);
			cancelButton = (Button)findViewById(R.id.btn_select_graph_type_cancel);
			cancelButton.setOnClickListener(this);
			contextHelpButton = (Button)findViewById(R.id.btn_select_graph_type_context_help);
			contextHelpButton.setOnClickListener(this);
			shortcutCheckBox = (CheckBox)findViewById(R.id.cb_chart_shortcut_yesno);
			// The checkbox is shown and wired only when ALLOWSHORTCUTSET is true; otherwise it
			// stays unchecked, which saveChartSettings treats as no shortcut.
			shortcutCheckBox.setVisibility(getIntent().getBooleanExtra("ALLOWSHORTCUTSET", false) ? View.VISIBLE : View.GONE);
			if (getIntent().getBooleanExtra("ALLOWSHORTCUTSET", false)) {
				shortcutCheckBox.setOnClickListener(this);
			}
			screenTitle = (TextView)findViewById(R.id.tv_screen_title);
			graphTypeSpinner = (Spinner)findViewById(R.id.sp_graph_types);
			graphTypeSpinner.setOnItemSelectedListener(this);
			// These tags must match the strings compared in onItemSelected, or the spinner's picks
			// never reach ListSession.
			graphTypeSpinner.setTag("GRAPHTYPE");
			xyAxesLayout = (LinearLayout)findViewById(R.id.ll_xy_axes_selection);
			pieLayout = (LinearLayout)findViewById(R.id.ll_pie_selection);
			pieSelectionSpinner = (Spinner)findViewById(R.id.sp_pie_selnlist_seln);
			pieSelectionSpinner.setOnItemSelectedListener(this);
			pieSelectionSpinner.setTag("PIESELNLIST");
			yAxis1Caption = (TextView)findViewById(R.id.tv_y_axis1_caption);
			yValue2Caption = (TextView)findViewById(R.id.tv_y_value2_caption);
			yValue3Caption = (TextView)findViewById(R.id.tv_y_value3_caption);
			yValue4Caption = (TextView)findViewById(R.id.tv_y_value4_caption);
			yValue5Caption = (TextView)findViewById(R.id.tv_y_value5_caption);
	        yAxis2Row = (TableRow)findViewById(R.id.ll_y_axis2);
			yValue2Row = (TableRow)findViewById(R.id.ll_y_value2);
			yValue3Row = (TableRow)findViewById(R.id.ll_y_value3);
			yValue4Row = (TableRow)findViewById(R.id.ll_y_value4);
			yValue5Row = (TableRow)findViewById(R.id.ll_y_value5);
			xAxisSpinner = (Spinner)findViewById(R.id.sp_x_axis);
			xAxisSpinner.setOnItemSelectedListener(this);
			xAxisSpinner.setTag("XAXIS");
			yAxis1Spinner = (Spinner)findViewById(R.id.sp_y_axis1);
			yAxis1Spinner.setOnItemSelectedListener(this);
			yAxis1Spinner.setTag("YAXIS1");
			yAxis2Spinner = (Spinner)findViewById(R.id.sp_y_axis2);
			yAxis2Spinner.setOnItemSelectedListener(this);
			yAxis2Spinner.setTag("YAXIS2");
			yValue2Spinner = (Spinner)findViewById(R.id.sp_y_value2);
			yValue2Spinner.setOnItemSelectedListener(this);
			yValue2Spinner.setTag("YVALUE2");
			yValue3Spinner = (Spinner)findViewById(R.id.sp_y_value3);
			yValue3Spinner.setOnItemSelectedListener(this);
			yValue3Spinner.setTag("YVALUE3");
			yValue4Spinner = (Spinner)findViewById(R.id.sp_y_value4);
			yValue4Spinner.setOnItemSelectedListener(this);
			yValue4Spinner.setTag("YVALUE4");
			yValue5Spinner = (Spinner)findViewById(R.id.sp_y_value5);
			yValue5Spinner.setOnItemSelectedListener(this);
			yValue5Spinner.setTag("YVALUE5");
			// Must be set before onDetached below, which queries both chart tables by this id.
			itemRowId = getIntent().getIntExtra("ITEMROWID", -1);
			listTitle = getIntent().getStringExtra("LISTTITLE");
			screenTitle.setText(this.getString(R.string.title_activity_select_graph_specs) + ": " + listTitle);
			handler = new Handler();
			// onDetached returns false only when an old-format record exists and no new-format one
			// does. Then a caller allowing edits gets the record migrated (onComplete); otherwise
			// the activity finishes. In all other cases the lists are filled later by onResume.
			if (useNewSpecs) {
				if (!onDetached(itemRowId)) {
					if (getIntent().getBooleanExtra("CANEDIT", false)) {
						migrating = true;
						onComplete();
					} else {
						finish();
					}
				}
			} else {
				// In the old format the lists are filled and selected here, since onResume does no
				// loading for that format.
				onPasswordChanged();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Rebuilds a spinner with the aggregate-aware rows and keeps the same field chosen. It records
	 * the current row's field id (updatedAt) and status (null counts as 0), repopulates, then
	 * reselects with roll false. A status of 0 matches the first row with that id. It does nothing
	 * when the spinner has no selected row.
	 */
	private void reloadSpinner(Spinner spinner, boolean populateWithSeq) {
		int selectedItemId = -1;
		int status = 0;
		if (spinner != null) {
			ListItem selectedItem = (ListItem)spinner.getSelectedItem();
			if (selectedItem != null) {
				selectedItemId = (int)selectedItem.getUpdatedAt();
				status = selectedItem.getStatus() == null ? 0 : selectedItem.getStatus();
				populateSpinnerWithAcr(spinner, populateWithSeq);
				selectMatchingItem(spinner, selectedItemId, status, false);
			}
		}
	}
	
	/**
	 * Same keep-the-choice rebuild as reloadSpinner, but refills the spinner with selection-list
	 * fields through populateAxisSpinner.
	 */
	private void reloadSpinnerSelection(Spinner spinner) {
		int selectedItemId = -1;
		int status = 0;
		if (spinner != null) {
			ListItem selectedItem = (ListItem)spinner.getSelectedItem();
			if (selectedItem != null) {
				selectedItemId = (int)selectedItem.getUpdatedAt();
				status = selectedItem.getStatus() == null ? 0 : selectedItem.getStatus();
				populateAxisSpinner(spinner);
				selectMatchingItem(spinner, selectedItemId, status, false);
			}
		}
	}
	
	/**
	 * Moves an old-format record to the new format. onPasswordChanged first fills the old lists
	 * and applies the stored positions, so each spinner holds the field those positions pointed
	 * to. The reloads then swap in the new lists while keeping those fields, and saveChartSettings
	 * writes the id-based bundle. Finally migrating is cleared and onResume runs the normal
	 * new-format load from the row just written.
	 */
	private void onComplete() {
		Log.d("SPECIAL", "MIGRATING CHART");
		onPasswordChanged();
		
		// These reloads must run after the positions are applied above, because they read each
		// spinner's selected row to know which field to keep.
		reloadSpinner(xAxisSpinner, true);
		reloadSpinner(yAxis1Spinner, false);
		reloadSpinner(yAxis2Spinner, false);
		reloadSpinner(yValue2Spinner, false);
		reloadSpinner(yValue3Spinner, false);
		reloadSpinner(yValue4Spinner, false);
		reloadSpinner(yValue5Spinner, false);

		int graphType = 0;
		Bundle bundle = ListSession.getInstance().getState();
		if (bundle != null) {
			// The stored graph type decides the pie list. The two numeric pie types list value
			// fields; every other type lists selection-list fields.
			graphType = bundle.getInt("GRAPHTYPE");
			String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphType).toString();
			if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumber) && !selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
				reloadSpinnerSelection(pieSelectionSpinner);
			} else {
				reloadSpinner(pieSelectionSpinner, false);
			}
		}

		// useNewSpecs is true whenever this method runs from onCreate, so this writes
		// buildChartBundle's id-based values.
		saveChartSettings();
    	migrating = false;
    	onResume();
	}
	
	/**
	 * Returns false only for the case worth migrating. An old-format row with no new-format row
	 * gives false; no old row, or rows in both tables, gives true. Both cursors are closed before
	 * the database.
	 */
	private boolean onDetached(int itemRowId) {
		boolean detached = true;
		ListDatabase database = new ListDatabase(this);
		AppUtils.openDatabase(database, null, null);
		Cursor listChartCursor = database.getListChartSelection(itemRowId);
		boolean isSourceChart = listChartCursor.moveToFirst();
		listChartCursor.close();
		Cursor chartCursor = database.getChartSelection(itemRowId);
		boolean hasChartSelection = chartCursor.moveToFirst(); 
		chartCursor.close();
		detached = isSourceChart && !hasChartSelection ? false : true;
		database.closeDatabase();
		return detached;
	}

	/**
	 * Fills every spinner for the old format and applies the positions stored in the old chart
	 * table.
	 */
	private void onPasswordChanged() {
		onRegistrationComplete();
		// The axis lists are built with the graphTypePosition held before loadChartSettings below
		// updates it; only the pie list uses the loaded type.
		populateSpinner(xAxisSpinner, true);
		populateSpinner(yAxis1Spinner, false);
		populateSpinner(yAxis2Spinner, false);
		populateSpinner(yValue2Spinner, false);
		populateSpinner(yValue3Spinner, false);
		populateSpinner(yValue4Spinner, false);
		populateSpinner(yValue5Spinner, false);

		int graphType = 0;
		// Puts the stored positions into ListSession state, which both the lines below and
		// restoreSelections read.
		loadChartSettings();
		Bundle bundle = ListSession.getInstance().getState();
		if (bundle != null) {
			graphType = bundle.getInt("GRAPHTYPE", 0);
			String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphType).toString();
			if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumber) && !selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
				populateAxisSpinner(pieSelectionSpinner);
			} else {
				populateSpinner(pieSelectionSpinner, false);
			}
		}

		Bundle chartSelections = null;
		// restoreSelections takes its values from the ListSession state, so this null argument
		// carries nothing.
		restoreSelections(chartSelections);
	}

	/**
	 * Runs from onResume to rebuild every list and reapply the saved picks. In the new format it
	 * fills the aggregate-aware lists and loads the id-based row. applyBundleSettings then selects
	 * by id. The other branch repeats the old-format steps of onPasswordChanged.
	 */
	private void onRegistrationReset() {
		onRegistrationComplete();
		if (useNewSpecs) {
			populateSpinnerWithAcr(xAxisSpinner, true);
			populateSpinnerWithAcr(yAxis1Spinner, false);
			populateSpinnerWithAcr(yAxis2Spinner, false);
			populateSpinnerWithAcr(yValue2Spinner, false);
			populateSpinnerWithAcr(yValue3Spinner, false);
			populateSpinnerWithAcr(yValue4Spinner, false);
			populateSpinnerWithAcr(yValue5Spinner, false);

			// loadChartBundle never returns null; with no stored row it returns an empty bundle,
			// so getInt yields 0 and the first graph type is used.
			int graphType = 1;
			Bundle bundle = loadChartBundle();
			if (bundle != null) {
				graphType = bundle.getInt("GRAPHTYPE");
				// Stored before the pie list is built, so that list is filled for the loaded graph
				// type.
				graphTypePosition = graphType;
				String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphType).toString();
				if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumber) && !selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
					populateAxisSpinner(pieSelectionSpinner);
				} else {
					populateSpinnerWithAcr(pieSelectionSpinner, false);
				}
			}
			applyBundleSettings(bundle);
		} else {
			populateSpinner(xAxisSpinner, true);
			populateSpinner(yAxis1Spinner, false);
			populateSpinner(yAxis2Spinner, false);
			populateSpinner(yValue2Spinner, false);
			populateSpinner(yValue3Spinner, false);
			populateSpinner(yValue4Spinner, false);
			populateSpinner(yValue5Spinner, false);

			int graphType = 0;
			loadChartSettings();
			Bundle bundle = ListSession.getInstance().getState();
			if (bundle != null) {
				graphType = bundle.getInt("GRAPHTYPE");
				graphTypePosition = graphType;
				String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphType).toString();
				if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumber) && !selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
					populateAxisSpinner(pieSelectionSpinner);
				} else {
					populateSpinner(pieSelectionSpinner, false);
				}
			}

			Bundle chartSelections = null;
			restoreSelections(chartSelections);
		}
	}

	/**
	 * Applies the position-based values in the ListSession state to every spinner, then mirrors
	 * the chosen rows into ListSession.
	 */
	private void restoreSelections(Bundle chartSelections) {
		Bundle activeBundle = ListSession.getInstance().getState();
		if (activeBundle != null) {
			graphTypeSpinner.setSelection(activeBundle.getInt("GRAPHTYPE", 0));
			xAxisSpinner.setSelection(activeBundle.getInt("XAXIS", 0));
			yAxis1Spinner.setSelection(activeBundle.getInt("YAXIS1", 0));
			yAxis2Spinner.setSelection(activeBundle.getInt("YAXIS2", 0));
			yValue2Spinner.setSelection(activeBundle.getInt("YVALUE2", 0));
			yValue3Spinner.setSelection(activeBundle.getInt("YVALUE3", 0));
			yValue4Spinner.setSelection(activeBundle.getInt("YVALUE4", 0));
			yValue5Spinner.setSelection(activeBundle.getInt("YVALUE5", 0));
			pieSelectionSpinner.setSelection(activeBundle.getInt("PIESELNLIST", 0));

			// Position 0 is the placeholder row and a position past the end has no row, so both
			// store null. Example: XAXIS 3 in a list of 5 stores the row at index 3.
			ListSession.getInstance().setCurrentItem(activeBundle.getInt("XAXIS", 0) == 0 || activeBundle.getInt("XAXIS", 0) >= xAxisSpinner.getCount() ? null : (ListItem)xAxisSpinner.getItemAtPosition(activeBundle.getInt("XAXIS", 0)));
			ListSession.getInstance().setSelectedItem(activeBundle.getInt("YAXIS1", 0) == 0 || activeBundle.getInt("YAXIS1", 0) >= yAxis1Spinner.getCount() ? null : (ListItem)yAxis1Spinner.getItemAtPosition(activeBundle.getInt("YAXIS1", 0)));
			ListSession.getInstance().setPreviousItem(activeBundle.getInt("YAXIS2", 0) == 0 || activeBundle.getInt("YAXIS2", 0) >= yAxis2Spinner.getCount() ? null : (ListItem)yAxis2Spinner.getItemAtPosition(activeBundle.getInt("YAXIS2", 0)));
			ListSession.getInstance().setNextItem(activeBundle.getInt("YVALUE2", 0) == 0 || activeBundle.getInt("YVALUE2", 0) >= yValue2Spinner.getCount() ? null : (ListItem)yValue2Spinner.getItemAtPosition(activeBundle.getInt("YVALUE2", 0)));
			ListSession.getInstance().setDraftItem(activeBundle.getInt("YVALUE3", 0) == 0 || activeBundle.getInt("YVALUE3", 0) >= yValue3Spinner.getCount() ? null : (ListItem)yValue3Spinner.getItemAtPosition(activeBundle.getInt("YVALUE3", 0)));
			ListSession.getInstance().setPendingItem(activeBundle.getInt("YVALUE4", 0) == 0 || activeBundle.getInt("YVALUE4", 0) >= yValue4Spinner.getCount() ? null : (ListItem)yValue4Spinner.getItemAtPosition(activeBundle.getInt("YVALUE4", 0)));
			ListSession.getInstance().setLastItem(activeBundle.getInt("YVALUE5", 0) == 0 || activeBundle.getInt("YVALUE5", 0) >= yValue5Spinner.getCount() ? null : (ListItem)yValue5Spinner.getItemAtPosition(activeBundle.getInt("YVALUE5", 0)));
			// An out-of-range pie position leaves the session's pie item unchanged rather than
			// clearing it.
			if (activeBundle.getInt("PIESELNLIST", 0) < pieSelectionSpinner.getCount()) {
				ListSession.getInstance().setDefaultItem(activeBundle.getInt("PIESELNLIST", 0) == 0 ? null : (ListItem)pieSelectionSpinner.getItemAtPosition(activeBundle.getInt("PIESELNLIST", 0)));
			}
		}
	}

	/**
	 * Selects rows by config field id, aggregate code and roll flag in the new format; the old
	 * format falls back to position-based restoreSelections.
	 */
	private void applyBundleSettings(Bundle activeBundle) {
		if (useNewSpecs) {
			if (activeBundle != null) {
				int graphType = activeBundle.getInt("GRAPHTYPE", 0);
				graphTypeSpinner.setSelection(graphType);
				int xAxis = activeBundle.getInt("XAXIS", 0);
				int xAxisAcr = activeBundle.getInt("XAXISACR", 0);
				boolean xRoll = activeBundle.getBoolean("XROLL", false);
				int yAxis1 = activeBundle.getInt("YAXIS1", 0);
				int yAxis1Acr = activeBundle.getInt("YAXIS1ACR", 0);
				boolean yRoll = activeBundle.getBoolean("YROLL", false);
				int yAxis2 = activeBundle.getInt("YAXIS2", 0);
				int yAxis2Acr = activeBundle.getInt("YAXIS2ACR", 0);
				boolean y2Roll = activeBundle.getBoolean("Y2ROLL", false);
				int yValue2 = activeBundle.getInt("YVALUE2", 0);
				int yValue2Acr = activeBundle.getInt("YVALUE2ACR", 0);
				boolean yVal2Roll = activeBundle.getBoolean("YVAL2ROLL", false);
				int yValue3 = activeBundle.getInt("YVALUE3", 0);
				int yValue3Acr = activeBundle.getInt("YVALUE3ACR", 0);
				boolean yVal3Roll = activeBundle.getBoolean("YVAL3ROLL", false);
				int yValue4 = activeBundle.getInt("YVALUE4", 0);
				int yValue4Acr = activeBundle.getInt("YVALUE4ACR", 0);
				boolean yVal4Roll = activeBundle.getBoolean("YVAL4ROLL", false);
				int yValue5 = activeBundle.getInt("YVALUE5", 0);
				int yValue5Acr = activeBundle.getInt("YVALUE5ACR", 0);
				boolean yVal5Roll = activeBundle.getBoolean("YVAL5ROLL", false);
				int pieSelection = activeBundle.getInt("PIESELNLIST", 0);
				int pieSelectionAcr = activeBundle.getInt("PIESELNLISTACR", 0);
				boolean pieRoll = activeBundle.getBoolean("PIEROLL", false);

				// Example: XAXIS 57, XAXISACR 2, XROLL true picks the row for field 57 built by
				// buildSpecItem with code 2 and hasAcr true. An ACR of 0 takes the first row for
				// field 57.
				selectMatchingItem(xAxisSpinner, xAxis, xAxisAcr, xRoll);
				selectMatchingItem(yAxis1Spinner, yAxis1, yAxis1Acr, yRoll);
				selectMatchingItem(yAxis2Spinner, yAxis2, yAxis2Acr, y2Roll);
				selectMatchingItem(yValue2Spinner, yValue2, yValue2Acr, yVal2Roll);
				selectMatchingItem(yValue3Spinner, yValue3, yValue3Acr, yVal3Roll);
				selectMatchingItem(yValue4Spinner, yValue4, yValue4Acr, yVal4Roll);
				selectMatchingItem(yValue5Spinner, yValue5, yValue5Acr, yVal5Roll);
				selectMatchingItem(pieSelectionSpinner, pieSelection, pieSelectionAcr, pieRoll);

				// A stored id of 0 or less (the placeholder stores -1) clears the session item.
				// Otherwise the spinner's selected row is stored, which is its previous selection
				// when selectMatchingItem found no match.
				ListSession.getInstance().setCurrentItem(xAxis <= 0 ? null : (ListItem)xAxisSpinner.getSelectedItem());
				ListSession.getInstance().setSelectedItem(yAxis1 <= 0 ? null : (ListItem)yAxis1Spinner.getSelectedItem());
				ListSession.getInstance().setPreviousItem(yAxis2 <= 0 ? null : (ListItem)yAxis2Spinner.getSelectedItem());
				ListSession.getInstance().setNextItem(yValue2 <= 0 ? null : (ListItem)yValue2Spinner.getSelectedItem());
				ListSession.getInstance().setDraftItem(yValue3 <= 0 ? null : (ListItem)yValue3Spinner.getSelectedItem());
				ListSession.getInstance().setPendingItem(yValue4 <= 0 ? null : (ListItem)yValue4Spinner.getSelectedItem());
				ListSession.getInstance().setLastItem(yValue5 <= 0 ? null : (ListItem)yValue5Spinner.getSelectedItem());
				ListSession.getInstance().setDefaultItem(pieSelection <= 0 ? null : (ListItem)pieSelectionSpinner.getSelectedItem());
			}
		} else {
			restoreSelections(activeBundle);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped during migration, because onComplete calls onResume itself once migrating is
		// false.
		if (!migrating) {
			if (useNewSpecs) {
				// Re-reading the display items lets changes made while the activity was in the
				// background reach the rebuilt lists.
				sourceList = ListSession.getInstance().getDisplayItems();
				onRegistrationReset();
			}
			if (launchGraphOnResume) {
				try {
					// A successful draw finishes the activity, and so does a failed one unless
					// CANEDIT allows the user to stay and fix the choices. Any exception is
					// printed, and the flag is cleared either way so the attempt happens only
					// once.
					if (commitSpecs()) {
						finish();
					} else if (!getIntent().getBooleanExtra("CANEDIT", false)) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				launchGraphOnResume = false;
			}
		}
	}

	
	/**
	 * Fills the graph type spinner from ChartBuilder.getGraphTypes. Positions in this list are the
	 * GRAPHTYPE values stored in both formats, so reordering that list changes what saved charts
	 * load as.
	 */
	private void onRegistrationComplete() {
		List<String> spinnerArray = ChartBuilder.getGraphTypes();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.clst_simple_spinner_display_row, spinnerArray);

        graphTypeSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.clst_simple_spinner_item);
        graphTypeSpinner.setFocusable(true);
        graphTypeSpinner.setFocusableInTouchMode(false);
	}
	
	/**
	 * Fills a spinner with selection-list fields: entries of field type 2 with a nonzero selection
	 * id. Each row carries the caption, the config field id in updatedAt, the config id in
	 * createdAt and the selection list id in dueDate.
	 */
	private void populateAxisSpinner(Spinner spinnerToPopulate) {
		List<ListItem> tempSpinnerItems = new ArrayList<ListItem>();
		for (ListItem str : sourceList) {
			List<ConfigField> entries = str.getEntries();
			for (ConfigField e2 : entries) {
				if (e2.getFieldType().equals(2) && e2.getSelectionId() != 0) {
					ListItem item = new ListItem();
					item.setTitle(e2.getCaption());
					item.setUpdatedAt(e2.getConfigFieldId());
					item.setCreatedAt(e2.getConfigId());
					item.setDueDate((long) e2.getSelectionListId());
					// contains relies on ListItem.equals, so a field shared by many list items
					// appears once.
					if (!tempSpinnerItems.contains(item)) {
						tempSpinnerItems.add(item);
					}
				}
			}
		}

		// Sorting happens before the placeholder is inserted, so index 0 is always the
		// no-selection row with ids of -1. validateSpecs and onItemSelected treat position 0 as no
		// choice.
		Collections.sort(tempSpinnerItems);
		ListItem noSelection = new ListItem();
		noSelection.setTitle(getResources().getString(R.string.graph_selection_no_selection));
		noSelection.setUpdatedAt((long)-1);
		noSelection.setCreatedAt((long)-1);
		noSelection.setLocalId((long)-1);
		tempSpinnerItems.add(0, noSelection);
        ListItemAdapter adapter = new ListItemAdapter(this, R.layout.clst_spinner_display_row,  R.id.tv_clst_spinner_selector_text, tempSpinnerItems, R.layout.clst_spinner_selector_row, R.id.tv_clst_spinner_selector_text);
        spinnerToPopulate.setAdapter(adapter);
        spinnerToPopulate.setFocusable(true);
        spinnerToPopulate.setFocusableInTouchMode(false);
	}

	/**
	 * Fills an axis or pie spinner with value fields, one row per config field, plus one row per
	 * aggregate flag the field carries. For the numeric-frequency pie type it also collects each
	 * field's distinct values as tags. Rows are sorted, and a placeholder row is put at index 0.
	 */
	private void populateSpinner(Spinner spinnerToPopulate, boolean generateSeqItem) {
		List<ListItem> tempSpinnerItems = new ArrayList<ListItem>();
		List<List<String>> tempTags = new ArrayList<List<String>>();
		// The type is read through graphTypePosition, while the line-chart test in the filter
		// below reads the type spinner's current selection.
		String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphTypePosition).toString();

		for (ListItem str : sourceList) {
			List<ConfigField> entries = str.getEntries();
			for (ConfigField e : entries) {
				// codes 3 and 5 are only offered on the x axis of a line chart
				if ((e.getValue() != null || e.getDateTime() != null) && (e.getFieldType().equals(6) || e.getFieldType().equals(8)
						|| e.getFieldType().equals(12) || e.getFieldType().equals(10) || e.getFieldType().equals(11) || e.getFieldType().equals(3) || e.getFieldType().equals(5))
						&& (!(e.getFieldType().equals(3) || e.getFieldType().equals(5))
							|| spinnerToPopulate.equals(xAxisSpinner) && graphTypeSpinner.getSelectedItem().toString().equals(ChartBuilder.graphTypeLine)))
					{
						ListItem item = new ListItem();
						item.setTitle(e.getCaption());
						// The field type rides in position and is read back as the row's type;
						// updatedAt holds the config field id used for matching and storage.
						item.setPosition(e.getFieldType());
						item.setUpdatedAt(e.getConfigFieldId());
						item.setCreatedAt(e.getConfigId());
						// Imported fields also carry their source config field id and parent item
						// field id.
						if (e.isImported()) {
							item.setFlagged(true);
							item.setOrderKey(e.getSourceConfigFieldId());
							item.setGroupId(e.getParentItemFieldId());
						}
						if (!tempSpinnerItems.contains(item)) {
							tempSpinnerItems.add(item);
							// tempTags is kept index-aligned with tempSpinnerItems. This holds
							// because aggregate rows, which would add items without tags, are
							// never added for this graph type.
							if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
								tempTags.add(new ArrayList<String>());
								tempTags.get(tempTags.size() - 1).add(e.getValue());
							}
						} else {
							if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
								int pos = -1;
								for (int i = 0; i < tempSpinnerItems.size(); i++) {
									// The tags go to the first row with this config field id, and
									// each value is added once.
									if (tempSpinnerItems.get(i).getUpdatedAt() == e.getConfigFieldId()) {
										pos = i;
										break;
									}
								}
								if (pos > -1) {
									if (!tempTags.get(pos).contains(e.getValue())) {
										tempTags.get(pos).add(e.getValue());
									}
								}
							}
						}
						// Aggregate rows are added only for entries with a nonzero tier. Each flag
						// in metrics.getAggregates() adds one row whose status is that bit value: 1
						// total, 2 mean, 4 median, 8 range, 16 std dev, 32 min, 64 max.
						if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq) && !e.getFieldType().equals(3) && !e.getFieldType().equals(5) && e.getAggregates() != 0) {
							Metrics metrics = e.getMetrics();
							if (DialogUtils.hasTotalFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 1, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasMeanFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 2, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasMedianFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 4, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasMinFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 32, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasMaxFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 64, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasRangeFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 8, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
							if (DialogUtils.hasStdDevFlag(metrics.getAggregates())) {
								item = buildSpecItem(e, 16, false);
								if (!tempSpinnerItems.contains(item)) {
									tempSpinnerItems.add(item);
								}
							}
						}

					}
			}
		}
		if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
			// Tags are attached before sorting so each list travels with its own row.
			for (int i = 0; i < tempSpinnerItems.size(); i++) {
				tempSpinnerItems.get(i).setTags(tempTags.get(i));
			}
		}

		Collections.sort(tempSpinnerItems);
		ListItem noSelection = new ListItem();
		// The x axis placeholder uses the list sequence caption; every other spinner uses the
		// no-selection caption.
		noSelection.setTitle(generateSeqItem? getResources().getString(R.string.graph_selection_list_seq_num) : getResources().getString(R.string.graph_selection_no_selection));
		noSelection.setUpdatedAt((long)-1);
		noSelection.setCreatedAt((long)-1);
		noSelection.setLocalId((long)-1);
		tempSpinnerItems.add(0, noSelection);
        ListItemAdapter adapter = new ListItemAdapter(this, R.layout.clst_spinner_display_row,  R.id.tv_clst_spinner_selector_text, tempSpinnerItems, R.layout.clst_spinner_selector_row, R.id.tv_clst_spinner_selector_text);
        spinnerToPopulate.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.clst_spinner_display_row);
        spinnerToPopulate.setFocusable(true);
        spinnerToPopulate.setFocusableInTouchMode(false);
		String s = "";
		for(ListItem i : tempSpinnerItems) {
			s += " -" + i.title;
		}

	}

	/**
	 * Builds the same rows as populateSpinner, but each aggregate flag can give two rows. One has
	 * roll false and is added only when isSpinnerAllowed permits it for this spinner. The other
	 * has roll true and is added whenever useNewSpecs is set. The roll flag lives in the row's
	 * selected field and is what buildChartBundle saves and selectMatchingItem compares.
	 */
	private void populateSpinnerWithAcr(Spinner spinnerToPopulate, boolean generateSeqItem) {
		List<ListItem> tempSpinnerItems = new ArrayList<ListItem>();
		List<List<String>> tempTags = new ArrayList<List<String>>();
		String selectedGraphType = graphTypeSpinner.getItemAtPosition(graphTypePosition).toString();

		for (ListItem str : sourceList) {
			List<ConfigField> entries = str.getEntries();
			for (ConfigField e : entries) {
				// codes 3 and 5 are only offered on the x axis of a line chart
				if ((e.getValue() != null || e.getDateTime() != null) && (e.getFieldType().equals(6) || e.getFieldType().equals(8)
						|| e.getFieldType().equals(12) || e.getFieldType().equals(10) || e.getFieldType().equals(11) || e.getFieldType().equals(3) || e.getFieldType().equals(5))
						&& (!(e.getFieldType().equals(3) || e.getFieldType().equals(5))
							|| spinnerToPopulate.equals(xAxisSpinner) && graphTypeSpinner.getSelectedItem().toString().equals(ChartBuilder.graphTypeLine)))
					{
						ListItem item = new ListItem();
						item.setTitle(e.getCaption());
						item.setPosition(e.getFieldType());
						item.setUpdatedAt(e.getConfigFieldId());
						item.setCreatedAt(e.getConfigId());
						if (e.isImported()) {
							item.setFlagged(true);
							item.setOrderKey(e.getSourceConfigFieldId());
							item.setGroupId(e.getParentItemFieldId());
						}
						if (!tempSpinnerItems.contains(item)) {
							tempSpinnerItems.add(item);
							if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
								tempTags.add(new ArrayList<String>());
								tempTags.get(tempTags.size() - 1).add(e.getValue());
							}
						} else {
							if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
								int pos = -1;
								for (int i = 0; i < tempSpinnerItems.size(); i++) {
									if (tempSpinnerItems.get(i).getUpdatedAt() == e.getConfigFieldId()) {
										pos = i;
										break;
									}
								}
								if (pos > -1) {
									if (!tempTags.get(pos).contains(e.getValue())) {
										tempTags.get(pos).add(e.getValue());
									}
								}
							}
						}
						// Example: a field with the total and mean flags, on the x spinner of a
						// line chart. isSpinnerAllowed is false for x, so only the two roll rows,
						// statuses 1 and 2, are added after the field's own row.
						if (!selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq) && !e.getFieldType().equals(3) && !e.getFieldType().equals(5) && e.getAggregates() != 0) {
							Metrics metrics = e.getMetrics();
							if (DialogUtils.hasTotalFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 1, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 1, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasMeanFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 2, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 2, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasMedianFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 4, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 4, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasMinFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 32, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 32, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasMaxFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 64, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 64, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasRangeFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 8, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 8, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
							if (DialogUtils.hasStdDevFlag(metrics.getAggregates())) {
								if (isSpinnerAllowed(spinnerToPopulate, selectedGraphType)) {
									item = buildSpecItem(e, 16, false);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
								if (useNewSpecs) {
									item = buildSpecItem(e, 16, true);
									if (!tempSpinnerItems.contains(item)) {
										tempSpinnerItems.add(item);
									}
								}
							}
						}
					}
			}
		}
		// The tag alignment holds here for the same reason as in populateSpinner: aggregate rows
		// are skipped for the numeric-frequency pie type.
		if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
			for (int i = 0; i < tempSpinnerItems.size(); i++) {
				tempSpinnerItems.get(i).setTags(tempTags.get(i));
			}
		}

		Collections.sort(tempSpinnerItems);
		ListItem noSelection = new ListItem();
		noSelection.setTitle(generateSeqItem? getResources().getString(R.string.graph_selection_list_seq_num) : getResources().getString(R.string.graph_selection_no_selection));
		noSelection.setUpdatedAt((long)-1);
		noSelection.setCreatedAt((long)-1);
		noSelection.setLocalId((long)-1);
		tempSpinnerItems.add(0, noSelection);
        ListItemAdapter adapter = new ListItemAdapter(this, R.layout.clst_spinner_display_row,  R.id.tv_clst_spinner_selector_text, tempSpinnerItems, R.layout.clst_spinner_selector_row, R.id.tv_clst_spinner_selector_text);
        spinnerToPopulate.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.clst_spinner_display_row);
        spinnerToPopulate.setFocusable(true);
        spinnerToPopulate.setFocusableInTouchMode(false);
	}

	/**
	 * Decides whether the roll-false aggregate rows go into a spinner. The result is false in the
	 * old format. For the two dual-y line types it is false for the x and both y axis spinners.
	 * For every other type it is false only for the x spinner.
	 */
	private boolean isSpinnerAllowed(Spinner spinnerToPopulate, String selectedGraphType) {
		if (!useNewSpecs) {
			return false;
		} else if (selectedGraphType.equals(ChartBuilder.graphTypeCubicLine2y) || selectedGraphType.equals(ChartBuilder.graphTypeLine2y)) {
			return !spinnerToPopulate.equals(xAxisSpinner) && !spinnerToPopulate.equals(yAxis1Spinner) && !spinnerToPopulate.equals(yAxis2Spinner) ? true : false;
		} else {
			return !spinnerToPopulate.equals(xAxisSpinner);
		}
	}

	/**
	 * Builds one aggregate row for a field. Unlike the field's own row it sets localId to the item
	 * field id and a status equal to the aggregate code; codes outside the seven listed leave
	 * status unset. The hasAcr flag becomes the row's selected flag and picks the caption variant
	 * shown in brackets after the field caption.
	 */
	private ListItem buildSpecItem(ConfigField e, int accumulatorType, boolean hasAcr) {
		ListItem item = new ListItem();
		item.setUpdatedAt(e.getConfigFieldId());
		item.setCreatedAt(e.getConfigId());
		item.setLocalId(e.getItemFieldId());
		if (e.isImported()) {
			item.setFlagged(true);
			item.setOrderKey(e.getSourceConfigFieldId());
			item.setGroupId(e.getParentItemFieldId());
		}
		switch (accumulatorType) {
		case 1:
			item.setStatus(1);
			break;
		case 2:
			item.setStatus(2);
			break;
		case 4:
			item.setStatus(4);
			break;
		case 32:
			item.setStatus(32);
			break;
		case 64:
			item.setStatus(64);
			break;
		case 8:
			item.setStatus(8);
			break;
		case 16:
			item.setStatus(16);
			break;
		}
		if (hasAcr) {
			item.setSelected(true);
			item.setTitle(e.getCaption() + " (" + DialogUtils.aggregateCaption(this, accumulatorType, true) + ")");
		} else {
			item.setSelected(false);
			item.setTitle(e.getCaption() + " (" + DialogUtils.aggregateCaption(this, accumulatorType, false) + ")");
		}
		item.setPosition(e.getFieldType());
		return item;
	}
	
	
	/**
	 * Validates the picks and, if they pass, configures specsAdapter and shows the chart,
	 * returning true. It does not finish the activity; only the onResume launch path does that.
	 */
	private boolean commitSpecs() {
		boolean noError = validateSpecs();
		if (noError) {
			specsAdapter.setGraphType((String)graphTypeSpinner.getSelectedItem());
	
			// The label and title sizes come from the two text views, so the chart uses the text
			// sizes those views resolve to.
			specsAdapter.setLabelTextSize(dummySmallText.getTextSize());
			specsAdapter.setChartTitleSize(dummyMediumText.getTextSize());
			String graphTitle = "";
			String selectedGraphType = graphTypeSpinner.getSelectedItem().toString();
			// Example: list title "Runs" and pie field "Distance" give the chart title "Runs
			// [Distance]". Other types use the list title alone.
			if (selectedGraphType.equals(ChartBuilder.graphTypePieNumber) || selectedGraphType.equals(ChartBuilder.graphTypePieSelnFreq) || selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
				graphTitle = listTitle + " [" + ((ListItem)pieSelectionSpinner.getSelectedItem()).getTitle() + "]";
			} else {
				graphTitle = listTitle;
			}
			// For the numeric-frequency pie, the distinct values collected as tags in the populate
			// methods become the chart labels, in collection order.
			if (selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
				List<String> tags = ((ListItem)pieSelectionSpinner.getSelectedItem()).getTags();
				if (tags != null) {
					String[] tagArray = new String[tags.size()];
					for (int i = 0; i < tags.size(); i++) {
						tagArray[i] = tags.get(i);
					}
					specsAdapter.setLabels(tagArray);
				}
			}
			int systemDefaultTheme = getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_THIRD);
			specsAdapter.setThemeOverride(systemDefaultTheme);
			specsAdapter.setBackgroundColor(AppUtils.resolveColor(this, ListEngineConfig.backgroundColorId, systemDefaultTheme));
			specsAdapter.showChart(graphTitle);
			setResult(RESULT_OK);
		    return true;
		}
	    return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only checking the box asks anything here. ReminderManager's dialog takes precedence;
		// when it returns null, a Yes or No confirm sets addDeviceShortcut. Unchecking is handled
		// later, in saveChartSettings, from the box's state.
		if (id == R.id.cb_chart_shortcut_yesno) {
				CheckBox selectGraphType = (CheckBox)v;
					if (selectGraphType.isChecked()) {
						shortcutDialog = ReminderManager.showRatingReminder(this, 2);
						if (shortcutDialog == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							String message = getResources().getString(R.string.device_scut_confirm_msg);
							builder.setTitle(getResources().getString(R.string.device_scut_confirm_title));
							builder.setMessage(message);
					        builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface arg0, int arg1) {
					            	addDeviceShortcut = true;
					            }
					        });
					        builder.setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface arg0, int arg1) {
					            	addDeviceShortcut = false;
					            }
					        });
					        confirmDialog = builder.show();
						}
					}
		} else if (id == R.id.btn_select_graph_type_ok) {
			  // The activity stays open after drawing; the result is set to OK inside commitSpecs
			  // on success.
			  commitSpecs();
		} else if (id == R.id.btn_select_graph_type_context_help) {
			  helpDialog = DialogUtils.showHelpDialog(2, 31, SelectGraphSpecs.this, null, null, null, null, false, null, null, false, false);
		} else if (id == R.id.btn_select_graph_type_cancel) {
			  // Finishing still runs onPause, so the current picks are saved even on cancel.
			  setResult(RESULT_CANCELED);
			  finish();
		}
	}
	
	/**
	 * Checks the required spinners for the chosen type, then that every chosen field has at least
	 * one value. Dual-y types need both y axes, the single-axis line and bar types need y axis 1,
	 * and the pie types need a pie field. Scatter has no required spinner. Each failure shows a
	 * toast, and two toasts can appear together.
	 */
	private boolean validateSpecs() {
		boolean noError = true;
		String selectedGraphType = graphTypeSpinner.getSelectedItem().toString();
		if (selectedGraphType.equals(ChartBuilder.graphTypeCubicLine2y) || selectedGraphType.equals(ChartBuilder.graphTypeLine2y)) {
			if (yAxis1Spinner.getSelectedItemPosition() == 0 || yAxis2Spinner.getSelectedItemPosition() == 0) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_missing_2yaxis_error));
			}
		} else if (selectedGraphType.equals(ChartBuilder.graphTypeLine) || selectedGraphType.equals(ChartBuilder.graphTypeCubicLine) 
				|| selectedGraphType.equals(ChartBuilder.graphTypeBar) || selectedGraphType.equals(ChartBuilder.graphTypeBarStacked)) {
			if (yAxis1Spinner.getSelectedItemPosition() == 0) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_missing_yaxis_error));
			}
		} else if (selectedGraphType.equals(ChartBuilder.graphTypePieSelnFreq)) {
			if (pieSelectionSpinner.getSelectedItemPosition() == 0) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_missing_pie_selnlist_error));
			}
		} else if (selectedGraphType.equals(ChartBuilder.graphTypePieNumber) || selectedGraphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
			if (pieSelectionSpinner.getSelectedItemPosition() == 0) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_missing_pie_number_error));
			}
		}

		if (noError) {
			// Example: a y axis field whose value is empty or null in every list item fails here
			// even though it was offered in the list.
			if (!hasValuesInList(xAxisSpinner)) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_no_xaxis_values_in_list_error));
			}
			if (!hasValuesInList(yAxis1Spinner) || !hasValuesInList(yAxis2Spinner) || !hasValuesInList(yValue2Spinner) || !hasValuesInList(yValue3Spinner) || !hasValuesInList(yValue4Spinner) || !hasValuesInList(yValue5Spinner)) {
				noError = false;
				DialogUtils.showLongToast(this, getResources().getString(R.string.graph_spec_no_yaxis_values_in_list_error));
			}
		}
		
		return noError;
	}
	
	/**
	 * True when the spinner shows the placeholder (position 0) or when some list entry with the
	 * selected config field id has a non-empty value. Date-time types 3 and 5 are checked on
	 * dateTime, others on value. A spinner with no selected row gives false.
	 */
	private boolean hasValuesInList(Spinner spinner) {
		boolean result = false;
		ListItem spinnerSelection = (ListItem)spinner.getSelectedItem();
		if (spinnerSelection != null) {
			int selectedIndex = spinner.getSelectedItemPosition(); 
			boolean canFilter = selectedIndex > 0;
			if (canFilter) {
				long spinnerSelectionId = spinnerSelection.getUpdatedAt();
				boolean valueFound = false;
				for (ListItem str : sourceList) {
					List<ConfigField> entries = str.getEntries();
					for (ConfigField e : entries) {
						if (e.getConfigFieldId() == spinnerSelectionId) {
							boolean matchingTypeIsEmpty = false;
							if (e.getFieldType().equals(3) || e.getFieldType().equals(5)) {
								matchingTypeIsEmpty = e.getDateTime() == null || e.getDateTime().equals("");
							} else {
								matchingTypeIsEmpty = e.getValue() == null || e.getValue().equals("");
							}
							
							if (canFilter && !matchingTypeIsEmpty) {
								valueFound = true;
								break;
							}
						}
					}
				}
				result = valueFound;
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getTag().equals("GRAPHTYPE")) {
			// graphTypePosition is updated first because the populate calls below read it to
			// choose rows.
			graphTypePosition = pos;
			String graphType = parent.getItemAtPosition(pos).toString();
				if (graphType.equals(ChartBuilder.graphTypeCubicLine) || graphType.equals(ChartBuilder.graphTypeLine) 
						|| graphType.equals(ChartBuilder.graphTypeBar) || graphType.equals(ChartBuilder.graphTypeBarStacked) || graphType.equals(ChartBuilder.graphTypeScatter)) {
					xyAxesLayout.setVisibility(View.VISIBLE);
					pieLayout.setVisibility(View.GONE);
					// Pickers hidden by a type change are reset to the placeholder, which through
					// this same listener clears their ListSession items.
					pieSelectionSpinner.setSelection(0);
					yAxis2Row.setVisibility(View.GONE);
					yAxis2Spinner.setSelection(0);
					yValue2Row.setVisibility(View.VISIBLE);
					yValue3Row.setVisibility(View.VISIBLE);
					yValue4Row.setVisibility(View.VISIBLE);
					yValue5Row.setVisibility(View.VISIBLE);
					// The stacked bar type uses its own caption set for the y rows; the other xy
					// types share the plain captions.
					yAxis1Caption.setText(graphType.equals(ChartBuilder.graphTypeBarStacked) ? getResources().getString(R.string.graph_stacked_yaxis_selection_caption) : getResources().getString(R.string.graph_yaxis_selection_caption));
					yValue2Caption.setText(graphType.equals(ChartBuilder.graphTypeBarStacked) ? getResources().getString(R.string.graph_stacked_yvalue2_selection_caption) : getResources().getString(R.string.graph_yvalue2_selection_caption));
					yValue3Caption.setText(graphType.equals(ChartBuilder.graphTypeBarStacked) ? getResources().getString(R.string.graph_stacked_yvalue3_selection_caption) : getResources().getString(R.string.graph_yvalue3_selection_caption));
					yValue4Caption.setText(graphType.equals(ChartBuilder.graphTypeBarStacked) ? getResources().getString(R.string.graph_stacked_yvalue4_selection_caption) : getResources().getString(R.string.graph_yvalue4_selection_caption));
					yValue5Caption.setText(graphType.equals(ChartBuilder.graphTypeBarStacked) ? getResources().getString(R.string.graph_stacked_yvalue5_selection_caption) : getResources().getString(R.string.graph_yvalue5_selection_caption));
				} else if (graphType.equals(ChartBuilder.graphTypeCubicLine2y) || graphType.equals(ChartBuilder.graphTypeLine2y)) {
					xyAxesLayout.setVisibility(View.VISIBLE);
					pieLayout.setVisibility(View.GONE);
					pieSelectionSpinner.setSelection(0);
					yAxis2Row.setVisibility(View.VISIBLE);
					yValue2Row.setVisibility(View.GONE);
					yValue2Spinner.setSelection(0);
					yValue3Row.setVisibility(View.GONE);
					yValue3Spinner.setSelection(0);
					yValue4Row.setVisibility(View.GONE);
					yValue4Spinner.setSelection(0);
					yValue5Row.setVisibility(View.GONE);
					yValue5Spinner.setSelection(0);
				} else if (graphType.equals(ChartBuilder.graphTypePieSelnFreq) || graphType.equals(ChartBuilder.graphTypePieNumber) || graphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
					xyAxesLayout.setVisibility(View.GONE);
					pieLayout.setVisibility(View.VISIBLE);
					xAxisSpinner.setSelection(0);
					yAxis1Spinner.setSelection(0);
					yAxis2Spinner.setSelection(0);
					yValue2Spinner.setSelection(0);
					yValue3Spinner.setSelection(0);
					yValue4Spinner.setSelection(0);
					yValue5Spinner.setSelection(0);
					// The pie list depends on the type: selection-list fields for the selection
					// frequency pie, value fields for the numeric pies.
					if (graphType.equals(ChartBuilder.graphTypePieSelnFreq)) {
						populateAxisSpinner(pieSelectionSpinner);
					} else if (graphType.equals(ChartBuilder.graphTypePieNumber) || graphType.equals(ChartBuilder.graphTypePieNumberFreq)) {
						if (useNewSpecs) {
							populateSpinnerWithAcr(pieSelectionSpinner, false);
						} else {
							populateSpinner(pieSelectionSpinner, false);
						}
					}
					// After the pie list is rebuilt, the stored pie pick in ListSession state is
					// reapplied: by id in the new format, by position in the old one when it is in
					// range.
					Bundle chartSelections = ListSession.getInstance().getState();
					if (chartSelections != null) {
						if (useNewSpecs) {
							selectMatchingItem(pieSelectionSpinner, chartSelections.getInt("PIESELNLIST", 0), chartSelections.getInt("PIESELNLISTACR", 0),
									chartSelections.getBoolean("PIEROLL", false));
						} else if (chartSelections.getInt("PIESELNLIST", 0) < pieSelectionSpinner.getCount()) {
							pieSelectionSpinner.setSelection(chartSelections.getInt("PIESELNLIST", 0));
						}
					}
				}
				ListItem currentSelection = null;
				if (xAxisSpinner.getSelectedItemPosition() < xAxisSpinner.getCount()) {
					currentSelection  = (ListItem)xAxisSpinner.getSelectedItem();
				}
				 	
				// The x list is rebuilt on every type change because date-time fields are offered
				// on the x axis only for a line chart. The previous x row is then reselected by
				// equals if it is still present.
				if (useNewSpecs) {
					populateSpinnerWithAcr(xAxisSpinner, true);
				} else {
					populateSpinner(xAxisSpinner, true);
				}

				if (currentSelection != null) {
					ListItem reinstateItem = null;
					int selectedItemIndex = -1;
					for (int i = 0; i < xAxisSpinner.getCount(); i++) {
						reinstateItem = (ListItem)xAxisSpinner.getItemAtPosition(i);
						if (reinstateItem.equals(currentSelection)) {
							selectedItemIndex = i;
							break;
						}
					}
					if (selectedItemIndex > -1) {
						xAxisSpinner.setSelection(selectedItemIndex);
					}
				}
		} else if (parent.getTag().equals("XAXIS")) {
			// Each slot's pick is mirrored into ListSession, with position 0 stored as null. XAXIS
			// goes to currentItem, YAXIS1 to selectedItem, YAXIS2 to previousItem, YVALUE2 to
			// nextItem, YVALUE3 to draftItem, YVALUE4 to pendingItem, YVALUE5 to lastItem and
			// PIESELNLIST to defaultItem.
			ListItem currentItem = (ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos));
			ListSession.getInstance().setCurrentItem(currentItem);
			Log.d("SPECIAL", pos + "posn: on select xaxis selected = " + (ListItem)parent.getSelectedItem());
		} else if (parent.getTag().equals("YAXIS1")) {
			ListItem selectedItem = (ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos));
			ListSession.getInstance().setSelectedItem(selectedItem);
			Log.d("SPECIAL", pos + "posn: on select y selected = " + (ListItem)parent.getSelectedItem());
		} else if (parent.getTag().equals("YAXIS2")) {
			ListSession.getInstance().setPreviousItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		} else if (parent.getTag().equals("YVALUE2")) {
			ListSession.getInstance().setNextItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		} else if (parent.getTag().equals("YVALUE3")) {
			ListSession.getInstance().setDraftItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		} else if (parent.getTag().equals("YVALUE4")) {
			ListSession.getInstance().setPendingItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		} else if (parent.getTag().equals("YVALUE5")) {
			ListSession.getInstance().setLastItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		} else if (parent.getTag().equals("PIESELNLIST")) {
			ListSession.getInstance().setDefaultItem((ListItem) (pos == 0 ? null : parent.getItemAtPosition(pos)));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Do nothing
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Bundle chartSettings = savedInstanceState.getBundle("MMGRAPHSETTINGS");
		// Only the old format writes MMGRAPHSETTINGS in onSaveInstanceState, and only the old
		// format reads it here.
		if (!useNewSpecs) {
			graphTypeSpinner.setSelection(chartSettings.getInt("GRAPHTYPE", 0));
			xAxisSpinner.setSelection(chartSettings.getInt("XAXIS", 0));
			yAxis1Spinner.setSelection(chartSettings.getInt("YAXIS1", 0));
			yAxis2Spinner.setSelection(chartSettings.getInt("YAXIS2", 0));
			yValue2Spinner.setSelection(chartSettings.getInt("YVALUE2", 0));
			yValue3Spinner.setSelection(chartSettings.getInt("YVALUE3", 0));
			yValue4Spinner.setSelection(chartSettings.getInt("YVALUE4", 0));
			yValue5Spinner.setSelection(chartSettings.getInt("YVALUE5", 0));
			pieSelectionSpinner.setSelection(chartSettings.getInt("PIESELNLIST", 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (useNewSpecs) {
			// onCreate reads mMigrating from the intent extras, not from this saved state.
			outState.putBoolean("mMigrating", migrating);
		} else {
			// The old format keeps the positions in three places here: the session state, the
			// saved instance state and the database.
			Bundle temp = buildSettingsBundle();
			ListSession.getInstance().setState(temp);
			outState.putBoolean("ADDDEVICESHORTCUT", addDeviceShortcut);
			outState.putBundle("MMGRAPHSETTINGS", temp);
			saveChartSettings();
		}
	}

	/**
	 * Old-format snapshot: each spinner's selected position, with 0 meaning the placeholder.
	 */
	private Bundle buildSettingsBundle() {
		Bundle chartSettings = new Bundle();
		chartSettings.putInt("GRAPHTYPE", graphTypeSpinner.getSelectedItemPosition());
		chartSettings.putInt("XAXIS", xAxisSpinner.getSelectedItemPosition());
		chartSettings.putInt("YAXIS1", yAxis1Spinner.getSelectedItemPosition());
		chartSettings.putInt("YAXIS2", yAxis2Spinner.getSelectedItemPosition());
		chartSettings.putInt("YVALUE2", yValue2Spinner.getSelectedItemPosition());
		chartSettings.putInt("YVALUE3", yValue3Spinner.getSelectedItemPosition());
		chartSettings.putInt("YVALUE4", yValue4Spinner.getSelectedItemPosition());
		chartSettings.putInt("YVALUE5", yValue5Spinner.getSelectedItemPosition());
		chartSettings.putInt("PIESELNLIST", pieSelectionSpinner.getSelectedItemPosition());
		return chartSettings;
	}

	/**
	 * Writes the current picks for itemRowId. It runs from onPause and from the migration, and in
	 * the old format from onSaveInstanceState.
	 */
	private void saveChartSettings() {
		ListDatabase listDatabase = new ListDatabase(this);
		AppUtils.openDatabase(listDatabase, null, null);
		if (useNewSpecs) {
			listDatabase.saveGraphSelections(itemRowId, buildChartBundle());
		} else {
			Bundle chartSettings = ListSession.getInstance().getState();
			if (chartSettings != null) {
				listDatabase.saveGraphSelections(itemRowId, chartSettings);
				listDatabase.setChartShortcut(itemRowId, shortcutCheckBox.isChecked());
				// The shared preferences file named by itemRowId remembers whether a launcher
				// shortcut was installed. A checked box with a confirmed request and no icon
				// installs one and sets the flag. An unchecked box with the flag set uninstalls it
				// and clears the flag. Every other case sends nothing.
				boolean chartIconCreated = getSharedPreferences(itemRowId.toString(), MODE_PRIVATE).getBoolean("ChartIconCreated", false);
				if (shortcutCheckBox.isChecked()) {
					if (addDeviceShortcut && !chartIconCreated) {
						Intent intent = DialogUtils.buildShortcutIntent(this, DialogUtils.createLaunchIntent(this, 2, listTitle, itemRowId), 2, listTitle, itemRowId, false, null);
						intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						sendBroadcast(intent);
						getSharedPreferences(itemRowId.toString(), MODE_PRIVATE).edit().putBoolean("ChartIconCreated", true).commit();
					}
				} else {
					if (chartIconCreated) {
						Intent intent = DialogUtils.buildShortcutIntent(this, DialogUtils.createLaunchIntent(this, 2, listTitle, itemRowId), 2, listTitle, itemRowId, false, null);
						intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
						sendBroadcast(intent);
						getSharedPreferences(itemRowId.toString(), MODE_PRIVATE).edit().putBoolean("ChartIconCreated", false).commit();
					}
				}
					
			}
		}
		listDatabase.closeDatabase();
	}

	/**
	 * New-format snapshot: graph type position plus each spinner's selected config field id. When
	 * the row's status is non-null, its aggregate code and roll flag are added. A row with a null
	 * status leaves those keys out, and applyBundleSettings defaults them to 0 and false. The
	 * placeholder stores -1.
	 */
	private Bundle buildChartBundle() {
		Bundle chartSettings = new Bundle();
		chartSettings.putInt("GRAPHTYPE", graphTypeSpinner.getSelectedItemPosition());
		ListItem item = (ListItem)xAxisSpinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("XAXIS", (int)item.getUpdatedAt());
			Log.d("SPECIAL", "Map: setting x axis to " + item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("XAXISACR", item.getStatus());
				chartSettings.putBoolean("XROLL", item.getSelected());
			}
		}
		item = (ListItem)yAxis1Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YAXIS1", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YAXIS1ACR", item.getStatus());
				chartSettings.putBoolean("YROLL", item.getSelected());
			}
		}
		item = (ListItem)yAxis2Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YAXIS2", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YAXIS2ACR", item.getStatus());
				chartSettings.putBoolean("Y2ROLL", item.getSelected());
			}
		}
		item = (ListItem)yValue2Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YVALUE2", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YVALUE2ACR", item.getStatus());
				chartSettings.putBoolean("YVAL2ROLL", item.getSelected());
			}
		}
		item = (ListItem)yValue3Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YVALUE3", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YVALUE3ACR", item.getStatus());
				chartSettings.putBoolean("YVAL3ROLL", item.getSelected());
			}
		}
		item = (ListItem)yValue4Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YVALUE4", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YVALUE4ACR", item.getStatus());
				chartSettings.putBoolean("YVAL4ROLL", item.getSelected());
			}
		}
		item = (ListItem)yValue5Spinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("YVALUE5", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("YVALUE5ACR", item.getStatus());
				chartSettings.putBoolean("YVAL5ROLL", item.getSelected());
			}
		}
		item = (ListItem)pieSelectionSpinner.getSelectedItem();
		if (item != null) {
			chartSettings.putInt("PIESELNLIST", (int)item.getUpdatedAt());
			if (item.getStatus() != null) {
				chartSettings.putInt("PIESELNLISTACR", item.getStatus());
				chartSettings.putBoolean("PIEROLL", item.getSelected());
			}
		}
		return chartSettings;
	}

	/**
	 * Reads the old-format row for itemRowId into a position bundle, puts it in the ListSession
	 * state and sets graphTypePosition. It also sets the shortcut checkbox from the item row. With
	 * no stored row it returns an empty bundle and leaves the session state as it was.
	 */
	private Bundle loadChartSettings() {
		ListDatabase listDatabase = new ListDatabase(this);
		AppUtils.openDatabase(listDatabase, null, null);
		Cursor chartCursor = listDatabase.getListChartSelection(itemRowId);
		Bundle chartSettings = new Bundle();
		if (chartCursor.moveToFirst()) {
			chartSettings.putInt("GRAPHTYPE", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_type")));
			graphTypePosition = chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_type"));
			chartSettings.putInt("XAXIS", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_xaxis")));
			chartSettings.putInt("YAXIS1", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yaxis1")));
			chartSettings.putInt("YAXIS2", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yaxis2")));
			chartSettings.putInt("YVALUE2", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval2")));
			chartSettings.putInt("YVALUE3", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval3")));
			chartSettings.putInt("YVALUE4", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval4")));
			chartSettings.putInt("YVALUE5", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval5")));
			chartSettings.putInt("PIESELNLIST", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_pie")));
			ListSession.getInstance().setState(chartSettings);
			// The chart shortcut flag lives on the item row, so a second query is needed.
			chartCursor = listDatabase.queryItemWithChildCount2(itemRowId);
			if (chartCursor.moveToFirst()) {
				shortcutCheckBox.setChecked(chartCursor.getInt(chartCursor.getColumnIndex("mmi_chart_shortcut")) == 1);
			}
		}
		chartCursor.close();
		listDatabase.closeDatabase();
		return chartSettings;
	}

	/**
	 * Reads the stored chart row for itemRowId: the new table and id-based keys in the new format,
	 * the old table and positions otherwise. The result is put in the ListSession state. Without a
	 * row it returns an empty bundle and leaves the state alone.
	 */
	private Bundle loadChartBundle() {
		ListDatabase listDatabase = new ListDatabase(this);
		AppUtils.openDatabase(listDatabase, null, null);
		Cursor chartCursor = null;
		if (useNewSpecs) {
			chartCursor = listDatabase.getChartSelection(itemRowId);
		} else {
			chartCursor = listDatabase.getListChartSelection(itemRowId);
		}
		Bundle chartSettings = new Bundle();
		if (chartCursor.moveToFirst()) {
			if (useNewSpecs) {
				chartSettings.putInt("GRAPHTYPE", chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_type")));
				int xAxis = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_xaxis"));
				int xAxisAcr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_xaxis_acr"));
				// Roll flags are stored as integers, and only 1 reads as true.
				boolean xRoll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_x_roll")) == 1;
				Log.d("SPECIAL", "Load: setting x axis to " + xAxis);
				chartSettings.putInt("XAXIS", xAxis);
				chartSettings.putInt("XAXISACR", xAxisAcr);
				chartSettings.putBoolean("XROLL", xRoll);
				int yAxis1 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yaxis1"));
				int yAxis1Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yaxis1_acr"));
				boolean yRoll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_y_roll")) == 1;
				chartSettings.putInt("YAXIS1", yAxis1);
				chartSettings.putInt("YAXIS1ACR", yAxis1Acr);
				chartSettings.putBoolean("YROLL", yRoll);
				int yAxis2 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yaxis2"));
				int yAxis2Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yaxis2_acr"));
				boolean y2Roll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_y2_roll")) == 1;
				chartSettings.putInt("YAXIS2", yAxis2);
				chartSettings.putInt("YAXIS2ACR", yAxis2Acr);
				chartSettings.putBoolean("Y2ROLL", y2Roll);
				int yValue2 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval2"));
				int yValue2Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval2_acr"));
				boolean yVal2Roll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval2_roll")) == 1;
				chartSettings.putInt("YVALUE2", yValue2);
				chartSettings.putInt("YVALUE2ACR", yValue2Acr);
				chartSettings.putBoolean("YVAL2ROLL", yVal2Roll);
				int yValue3 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval3"));
				int yValue3Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval3_acr"));
				boolean yVal3Roll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval3_roll")) == 1;
				chartSettings.putInt("YVALUE3", yValue3);
				chartSettings.putInt("YVALUE3ACR", yValue3Acr);
				chartSettings.putBoolean("YVAL3ROLL", yVal3Roll);
				int yValue4 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval4"));
				int yValue4Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval4_acr"));
				boolean yVal4Roll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval4_roll")) == 1;
				chartSettings.putInt("YVALUE4", yValue4);
				chartSettings.putInt("YVALUE4ACR", yValue4Acr);
				chartSettings.putBoolean("YVAL4ROLL", yVal4Roll);
				int yValue5 = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval5"));
				int yValue5Acr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval5_acr"));
				boolean yVal5Roll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_yval5_roll")) == 1;
				chartSettings.putInt("YVALUE5", yValue5);
				chartSettings.putInt("YVALUE5ACR", yValue5Acr);
				chartSettings.putBoolean("YVAL5ROLL", yVal5Roll);
				int pieSelection = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_pie"));
				int pieSelectionAcr = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_pie_acr"));
				boolean pieRoll = chartCursor.getInt(chartCursor.getColumnIndex("mabchrt_pie_roll")) == 1;
				chartSettings.putInt("PIESELNLIST", pieSelection);
				chartSettings.putInt("PIESELNLISTACR", pieSelectionAcr);
				chartSettings.putBoolean("PIEROLL", pieRoll);
				ListSession.getInstance().setState(chartSettings);
			} else {
				chartSettings.putInt("GRAPHTYPE", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_type")));
				chartSettings.putInt("XAXIS", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_xaxis")));
				chartSettings.putInt("YAXIS1", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yaxis1")));
				chartSettings.putInt("YAXIS2", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yaxis2")));
				chartSettings.putInt("YVALUE2", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval2")));
				chartSettings.putInt("YVALUE3", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval3")));
				chartSettings.putInt("YVALUE4", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval4")));
				chartSettings.putInt("YVALUE5", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_yval5")));
				chartSettings.putInt("PIESELNLIST", chartCursor.getInt(chartCursor.getColumnIndex("mmchrt_pie")));
				ListSession.getInstance().setState(chartSettings);
				chartCursor = listDatabase.queryItemWithChildCount2(itemRowId);
				if (chartCursor.moveToFirst()) {
					shortcutCheckBox.setChecked(chartCursor.getInt(chartCursor.getColumnIndex("mmi_chart_shortcut")) == 1);
				}
			}
		}
		chartCursor.close();
		listDatabase.closeDatabase();
		return chartSettings;
	}

	/**
	 * Selects the first row whose config field id equals spinnerSelection. An aggregate code of 0
	 * accepts any such row; otherwise the status must equal the code and the selected flag must
	 * equal roll. Example: id 57, code 16, roll false picks the standard-deviation row without
	 * roll. With no match the selection is left unchanged.
	 */
	private void selectMatchingItem(Spinner spinner, int spinnerSelection, int spinnerSelectionAcr, boolean roll) {
		int selectedItemIndex = -1;
		for (int i = 0; i < spinner.getCount(); i++) {
			ListItem checkItem = (ListItem)spinner.getItemAtPosition(i);
			if (checkItem.getUpdatedAt() == spinnerSelection) {
				if (spinnerSelectionAcr == 0 || (checkItem.getStatus() != null && checkItem.getStatus().equals(spinnerSelectionAcr) && checkItem.getSelected() == roll)) {
					selectedItemIndex = i;
					break;
				}
			}
		}
		if (selectedItemIndex > -1) {
			spinner.setSelection(selectedItemIndex);
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
		// Saving on every pause keeps the database in step with the screen, including when the
		// activity is finishing.
		saveChartSettings();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps any still-referenced dialog from outliving the activity's window.
        if (confirmDialog != null) {
			confirmDialog.dismiss();
        }
        if (shortcutDialog != null) {
			shortcutDialog.dismiss();
        }
        if (helpDialog != null) {
			helpDialog.dismiss();
        }
	}
    
	/**
	 * Returns a fixed value regardless of newScreenAction.
	 */
	@Override
	int resolveDialogAction(boolean newScreenAction) {
		return 69;
	}

}
