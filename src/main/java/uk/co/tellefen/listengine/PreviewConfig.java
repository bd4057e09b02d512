/*
 * Shows a read-only preview of one list configuration as a single sample row filled with
 * placeholder values. onCreate applies the theme preference, binds the views, opens the database
 * and reads the configuration row for the CONFIGID extra; that row's ordering column decides
 * whether a drag-sort list or a plain list is shown. FieldLoadTask then builds the one header row:
 * onPreExecute adds it to rows, doInBackground loads the configuration's fields and sets the row
 * title from the key fields, and onPostExecute fills each field via fillField and attaches the
 * adapter. setupViews must run before the task starts because it sets dateTime and date, which
 * createHeaderRow and fillField read. The cursor and database opened in onCreate stay open until
 * onDestroy closes them.
 */
package uk.co.tellefen.listengine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreviewConfig extends Activity implements OnClickListener {

	private Cursor cursor;
	private ListDatabase database;
	private TextView configIdText;
	private TextView titleText;
	/**
	 * Starts empty, so buildFieldSummary returns "" until doInBackground replaces the list with
	 * the loaded fields.
	 */
	private List<ConfigField> fields = new ArrayList<ConfigField>();
	private ListView listView;
	private DragSortListView dragListView;
	private Button saveButton;
	private MabListAdapter adapter;
	private List<ListItem> rows;
	private ListItem headerRow;
	/**
	 * Comes from the CONFIGID intent extra and is 0 when the extra is absent.
	 */
	private Integer configId;
	private String dateTime;
	private DialogUtils fieldLoader;
	private String date;
	private boolean lightTheme;
	private LinearLayout previewContainer;
	private View progressBar;
    /**
     * True only when the configuration's mmcfg_ordering value is 5; it picks the visible list
     * view, the row layout and the adapter's drag flag.
     */
    private boolean useDragSort = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme and the no-title feature are set before setContentView, because Android
		// applies them only to content that has not yet been inflated.
		lightTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LightTheme", false);					   
		if (lightTheme) {
			setTheme(R.style.clst_dialog_light_theme);
		}
		else {
			setTheme(R.style.clst_dialog_dark_theme);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.preview_config);
	    
        rows = new ArrayList<ListItem>();
        
        this.progressBar = 			findViewById(R.id.pb_prev_cfg_screen);    
        this.previewContainer = 	(LinearLayout) findViewById(R.id.ll_preview_container);
	    this.configIdText = 		(TextView) findViewById(R.id.tv_prev_cfg_config_id);
	    this.titleText = 			(TextView) findViewById(R.id.tv_prev_cfg_title);
	    this.dragListView = 		(DragSortListView) findViewById(R.id.dslv_prev_cfg_screen);
	    this.listView = 			(ListView) findViewById(R.id.lv_prev_cfg_screen);
	    this.saveButton = 			(Button) findViewById(R.id.btn_prev_cfg_save);
	    saveButton.setOnClickListener(this);

	    configId = getIntent().getIntExtra("CONFIGID", 0);
	    
	    fieldLoader = new DialogUtils();
	    database = new ListDatabase(this);
	    AppUtils.openDatabase(database, null, null);
	    cursor = database.queryListConfiguration(configId);
	    // Only the first row is read; the same cursor supplies mmcfg_title in setupViews and is
	    // closed in onDestroy.
	    cursor.moveToFirst();
	    int ordCol = cursor.getColumnIndex("mmcfg_ordering");
	    useDragSort = (cursor.getInt(ordCol) == 5);

	    // Both calls need the views bound above, and setupViews must finish before the task so
	    // that dateTime and date are set.
	    applyBackground();	
	    setupViews();
	    FieldLoadTask fieldLoadTask = new FieldLoadTask();
	    // The string argument is ignored by doInBackground.
	    fieldLoadTask.execute("");
}

	/**
	 * Loads the configuration fields off the UI thread, but touches the header row and views only
	 * in the UI-thread callbacks before and after that work.
	 */
	private class FieldLoadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The header row is created on the UI thread before loading starts, so rows always
			// holds exactly this one item.
			headerRow = createHeaderRow();
			rows.add(headerRow);
		}

		@Override
		protected Void doInBackground(String... arg0) {
   		    Context c = PreviewConfig.this;
   		    fields = fieldLoader.loadConfigFields(c, PreviewConfig.this.configId, false);	
   		    // The field summary becomes the header row's title before any field entry; onPostExecute
   		    // appends the fields after it.
   		    headerRow.setTitle(buildFieldSummary());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			// Each field is added as an entry before it is filled, so entries that fillField adds
			// for a selection field (type 2) follow that field directly.
			for (ConfigField field : fields) {
					headerRow.addEntry(field);
					fillField(field);	
		   	}
			// The cast holds because onCreate creates rows as an ArrayList.
			adapter = new MabListAdapter(PreviewConfig.this, (useDragSort) ? 
		               R.layout.list_mmitem_row_dslv : R.layout.list_mmitem_row,
			           R.id.tl_row_id, (ArrayList<ListItem>) rows,
			           false, useDragSort, false, false, null);
		    adapter.setSelectable(true);
		    if (useDragSort) {
		    	dragListView.setAdapter(adapter);
		    }
		    else {
		    	listView.setAdapter(adapter);
		    }
	    	adapter.notifyDataSetChanged();		
 		}
	}
	
	private ListItem createHeaderRow() {
		// Id -1 and an empty title; the title is replaced by the field summary in doInBackground.
		ListItem headerRow = new ListItem(-1, "", 0);
	    headerRow.setDescription(dateTime);
	    return headerRow;
	}
	/**
	 * Joins the captions of key fields only, each wrapped in angle brackets. For key captions A
	 * and B and a delimiter string D, the first pass sets firstOne and appends "<A>", and the
	 * second pass appends " D " and then "<B>", giving "<A> D <B>". With no key fields the result
	 * is "".
	 */
	private String buildFieldSummary() {
		String fieldSummary = "";
		boolean firstOne = false;
	    for (ConfigField field : fields) {
	    	if (field.isKeyField()) {
	    		if (firstOne && fieldSummary.length() != 0) {
	    			fieldSummary += " " + getResources().getString(R.string.list_item_title_delimiter) + " ";
	    		}
	    		else {
	    			firstOne = true;
	    		}
		    	String displayText = "<" + field.getCaption() + ">";
	    		fieldSummary += displayText;
	    	}
	    }
		return fieldSummary;
	}
	private String formatDateTime() {
	 	// The result goes into dateTime, which supplies the header row description and the type 3
	 	// field values.
	 	SimpleDateFormat timestampFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
	    return timestampFormat.format(new Date());
	}
	@SuppressLint("SimpleDateFormat")
	private String formatDate() {
	 	// The result goes into date, which is used for type 5 field values.
	 	SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
	    return dateFormat.format(new Date());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_prev_cfg_save) {
			this.finish();
		}
		
	}
	
	private void setupViews() {
	    
	    Display display = getWindowManager().getDefaultDisplay();
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    // The window width is derived from the display width through scaleLargeDimension.
	    params.width = fieldLoader.scaleLargeDimension(display.getWidth());
	    		 
	    titleText.setText(getResources().getString(R.string.config_preview_title) + " " +
	    				  cursor.getString(cursor.getColumnIndex("mmcfg_title")));
	    if (useDragSort) {
	    	dragListView.setVisibility(View.VISIBLE);
	    	listView.setVisibility(View.GONE);
	    }
	    else {
	    	dragListView.setVisibility(View.GONE);
	    	listView.setVisibility(View.VISIBLE);
	    }
   		dateTime = formatDateTime();
 		date = formatDate();
 	}

	private String getDummyText() {
		return getResources().getString(R.string.config_preview_dummy_text);
	}
	private String getDummyNumber() {
		return getResources().getString(R.string.config_preview_dummy_number);
	}
	/**
	 * Codes 8, 10, 12 and 11 each map to their own placeholder string; any other code gives "".
	 */
	private String getDummyNumberFor(Integer fieldCode) {
		String dummyNumber = "";
		if (fieldCode.equals(8)) {
			dummyNumber = getResources().getString(R.string.config_preview_dummy_calculated_number);
		}
		else if (fieldCode.equals(10)) {
			dummyNumber = getResources().getString(R.string.config_preview_dummy_run_calc_number);
		}
		else if (fieldCode.equals(12)) {
			dummyNumber = getResources().getString(R.string.config_preview_dummy_math_function_number);
		}
		else if (fieldCode.equals(11)) {
			dummyNumber = getResources().getString(R.string.config_preview_dummy_final_calc_number);
		}
		return dummyNumber;
	}
	
	/**
	 * Picks a placeholder by field type. Types not tested here are left unchanged, and type 9 is
	 * handled only for the entries nested under a selection field.
	 */
	private void fillField(ConfigField field) {
			if (field.getFieldType().equals(1) ||
				field.getFieldType().equals(13)) {
				field.setValue(getDummyText());
			}	
			else if (field.getFieldType().equals(3)) {
				field.setDateTime(dateTime);
			}
			else if (field.getFieldType().equals(4)) {
				field.setTicked(true);
			}
			else if (field.getFieldType().equals(5)) {
				field.setDateTime(date);
			}

			else if (field.getFieldType().equals(6)) {
				field.setValue(getDummyNumber());
			}
			else if (field.getFieldType().equals(2)) {
	    		// For a selection field, only the first item of its selection list is used; if the
	    		// list has no items, the field gets no selection and no nested entries.
	    		Cursor parents = database.queryItemsWithChildCount(field.getSelectionListId(), null, null);
	    		int idCol = parents.getColumnIndex("_id");
	    		if (parents.moveToFirst()) {
	    			field.setSelectionId(parents.getInt(idCol));
	    		    field.setSelectionText(database.getItemTitleOrEmpty(parents.getInt(idCol)));
					// Reads the import fields for that item and this configuration field; each row
					// becomes an extra entry filled with the same placeholders as top-level
					// fields.
					Cursor fields = database.getImportFieldsWithItemValues(parents.getInt(idCol),
							(int) field.getConfigFieldId());
					
					fields.moveToFirst();
					while (!fields.isAfterLast()) {
						int typeCol = fields.getColumnIndex("mmcfg_fld_type");
						int formatCol = fields.getColumnIndex("mmcfg_fld_caption");

						ConfigField fieldEntry = new ConfigField(true);
						fieldEntry.setFieldType(fields.getInt(typeCol));
						fieldEntry.setCaption(fields.getString(formatCol));
						if (fieldEntry.getFieldType().equals(1) ||
							fieldEntry.getFieldType().equals(13)) {
							fieldEntry.setValue(getDummyText());
						}	
						else if (fieldEntry.getFieldType().equals(3)) {
							fieldEntry.setDateTime(dateTime);
						}
						else if (fieldEntry.getFieldType().equals(4)) {
							fieldEntry.setTicked(true);
						}
						else if (fieldEntry.getFieldType().equals(5)) {
							fieldEntry.setDateTime(date);
						}

						else if (fieldEntry.getFieldType().equals(6)) {
							fieldEntry.setValue(getDummyNumber());
						}
						else if (fieldEntry.getFieldType().equals(9)) {
							fieldEntry.setValue(getTempConstant());
						}

						// Nested entries go on the header row itself, right after the selection
						// field that produced them.
						headerRow.addEntry(fieldEntry);
						fields.moveToNext();
					}
	    		}
			}

			else if (field.getFieldType().equals(8) ||
				 	 field.getFieldType().equals(11) ||
				 	 field.getFieldType().equals(10) ||
				 	 field.getFieldType().equals(12)) {
				field.setValue(getDummyNumberFor(field.getFieldType()));
			}
	}	
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database that produced it.
		cursor.close();
		database.closeDatabase();
		super.onDestroy();
	}

	
	/**
	 * Paints the preview container with a top-to-bottom gradient between two stored colours for
	 * slot 1, which differ only in the boolean flag passed to readStoredColor.
	 */
	private void applyBackground() {
		if (lightTheme) {
			previewContainer.setBackgroundDrawable(
				ClstColors.createGradient(ClstColors.readStoredColor(this, 
																	 1, 
																	 false,
																	 lightTheme),
										   ClstColors.readStoredColor (this, 
												   					   1, 
										   				   				   true,
   																		   lightTheme),
										   false,
										   GradientDrawable.Orientation.TOP_BOTTOM));
		}
		else {
			previewContainer.setBackgroundDrawable(
					ClstColors.createGradient(ClstColors.readStoredColor(this, 
																		 1, 
																		 false,
																		 lightTheme),
											   ClstColors.readStoredColor (this, 
																		   1, 
											  				               true,
																		   lightTheme),
									           false,
									           GradientDrawable.Orientation.TOP_BOTTOM));			
		}
    }
	
	private String getTempConstant() {
		// Used as the value for type 9 entries nested under a selection field.
		return "<Temp constnt here>";
	}



}
