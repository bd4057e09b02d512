/*
 * Keeps a local SQLite table of help entries and serves it to callers. A nested SQLiteOpenHelper
 * creates the table and fills it with titles and bodies read from string resources, tagging each
 * row with a category number and a subcategory number. After open(), callers can fetch one row's
 * notes by _id, run a substring search that can be narrowed by category and subcategory, or
 * rebuild each row's search text from its category and subcategory names. The static half needs no
 * database: inflateHelpItem turns an entry number into a row view, using lookupHelpEntry for its
 * text and indent depth and getIconResId for a drawable or theme icon. open() must come before any
 * database call, and close() ends the connection.
 */
package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * An instance holds one Context and, once open() has run, one writable connection. The static
 * members further down need only the Context that is passed to them.
 */
public class HelpItemStore {
	/**
	 * Only stores the context; no database is opened or created until open() is called.
	 */
	public HelpItemStore(Context _cntxt){
		this.context = _cntxt;
	}

	/**
	 * Owns the schema and its seed rows. The table is dropped and refilled whenever the version
	 * stored in the database file differs from the one given to the superclass, so changes to the
	 * seeded content reach an existing database only when that version number changes.
	 */
	static private class HelpDatabaseHelper extends SQLiteOpenHelper{
		/**
		 * Used by insertHelpItems to read titles and bodies, so the seeded text comes from
		 * whichever resource configuration applies when the table is built.
		 */
		Context context; 	// Input from outer class.
		
		public HelpDatabaseHelper(Context cntxt) {
			// Database name and schema version 34. SQLiteOpenHelper compares this version with the
			// one stored in the file to decide whether onCreate, onUpgrade or onDowngrade runs.
			super(cntxt, "listEngineHelp", null, 34);
			this.context = cntxt;
		}
		/**
		 * Runs only when the database file does not exist yet, during the first
		 * getWritableDatabase call made by open().
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			createTable(_db);
		}
		
		/**
		 * Seeds every row: each insert stores a resource title, a category, a subcategory and a
		 * resource body through buildValues. Rows get increasing AUTOINCREMENT _id values in
		 * insert order, so adding or moving an insert here changes which _id getNotes sees for the
		 * rows after it. help_cat_search_string is not set here and stays NULL until
		 * rebuildSearchStrings fills it.
		 */
		private void insertHelpItems(SQLiteDatabase _db){
			
			// The category and subcategory pair, 2 and 31 here, is what search filters on and what
			// rebuildSearchStrings turns into names; getSubcategoryName(31) gives the charts
			// subcategory text.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mylists_charts_title), 2, 31, context.getResources().getString(R.string.help_item_mylists_charts_body)));
			
			// Configs (aka Picklists)
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_configs_overview_title), 3, 0, context.getResources().getString(R.string.help_item_configs_overview_body)));
			// Subcategory 0 is a real value used by these overview rows, which is why search uses
			// -1, not 0, to mean no subcategory filter.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_configfields_overview_title), 4, 0, context.getResources().getString(R.string.help_item_configfields_overview_body)));
			// Configs (aka Picklists) - Browse menu
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_configs_menu_title), 3, 8, context.getResources().getString(R.string.help_item_configs_menu_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_menu_title), 4, 8, context.getResources().getString(R.string.help_item_config_fields_menu_body)));
			// Configs (aka Picklists) - Configuring fields
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_text_title), 4, 19, context.getResources().getString(R.string.help_item_config_fields_text_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_selection_title), 4, 23, context.getResources().getString(R.string.help_item_config_fields_selection_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_datetime_title), 4, 21, context.getResources().getString(R.string.help_item_config_fields_datetime_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_number_title), 4, 20, context.getResources().getString(R.string.help_item_config_fields_number_body)));
			// Four rows share category 4 and subcategory 24, so search(4, 24, "") returns all four
			// of them, ordered by help_title.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_calc_title_1), 4, 24, context.getResources().getString(R.string.help_item_config_fields_calc_body_1)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_calc_title_2), 4, 24, context.getResources().getString(R.string.help_item_config_fields_calc_body_2)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_calc_title_3), 4, 24, context.getResources().getString(R.string.help_item_config_fields_calc_body_3)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_calc_title_4), 4, 24, context.getResources().getString(R.string.help_item_config_fields_calc_body_4)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_tickbox_title), 4, 22, context.getResources().getString(R.string.help_item_config_fields_tickbox_body)));
			// Configs (aka Picklists) - Editing
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_configs_edit_title), 3, 7, context.getResources().getString(R.string.help_item_configs_edit_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_fields_edit_title), 4, 7, context.getResources().getString(R.string.help_item_config_fields_edit_body)));
			
			// Category 5 rows are spread over many subcategories; getCategoryName(5) gives the
			// system category text used in their search strings.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_colors_title), 5, 10, context.getResources().getString(R.string.help_item_mab_colors_body)));

			// Pages
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_slides_title), 2, 14, context.getResources().getString(R.string.help_item_slides_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_audio_title), 2, 27, context.getResources().getString(R.string.help_item_audio_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_video_title), 2, 28, context.getResources().getString(R.string.help_item_video_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_synced_slides_title), 2, 29, context.getResources().getString(R.string.help_item_synced_slides_body)));
			
			// Backups
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_backup_title), 5, 30, context.getResources().getString(R.string.help_item_backup_body)));

			// Welcome
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_welcome_title), 5, 25, context.getResources().getString(R.string.help_item_welcome_body)));

			// Record Identifier.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_key_fields_title), 3, 34, context.getResources().getString(R.string.help_item_config_key_fields_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_config_hidden_fields_title), 4, 35, context.getResources().getString(R.string.help_item_config_hidden_fields_body)));

			// Preferences and Troubleshooting
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_preferences_title), 5, 18, context.getResources().getString(R.string.help_item_preferences_body)));

			// Third Party Licenses
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_licenses_title), 5, 13, context.getResources().getString(R.string.help_item_licenses_body)));
			
			// These two tutorial strings are read once and prepended, with no separator, to the
			// admin variants below. For example, the subcategory 58 row stores line_1 + line_2 +
			// its own body.
			String line_1 = context.getResources().getString(R.string.help_admin_tut_text_1);
			String line_2 = context.getResources().getString(R.string.help_admin_tut_text_2);
			
			// Main
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_main_title), 6, 42, context.getResources().getString(R.string.help_item_mab_main_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_create_title), 6, 43, context.getResources().getString(R.string.help_item_mab_create_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_create_basics_title), 6, 67, context.getResources().getString(R.string.help_item_mab_create_basics_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_screen_title), 6, 44, context.getResources().getString(R.string.help_item_mab_screen_body)));
			// Same title as the row above but with an empty body, so getNotes on this row returns
			// the empty string.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_screen_title), 6, 64, ""));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_no_screen_title), 6, 45, context.getResources().getString(R.string.help_item_mab_no_screen_body)));
			// Shares its title with the subcategory 44 row but puts both tutorial lines before its
			// own body; the two rows differ only in subcategory and notes.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_screen_title), 6, 58, 
					line_1 + line_2 + context.getResources().getString(R.string.help_item_mab_screen_admin_body)));
			// Gets only line_1 before its body, not line_2, unlike the subcategory 58 row above.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_no_screen_title), 6, 59, 
							line_1 + context.getResources().getString(R.string.help_item_mab_no_screen_admin_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_screen_design_title), 6, 46, context.getResources().getString(R.string.help_item_mab_screen_design_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_delete_title), 6, 47, context.getResources().getString(R.string.help_item_mab_delete_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_layout_title), 6, 48, context.getResources().getString(R.string.help_item_mab_layout_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_publish_title), 6, 49, context.getResources().getString(R.string.help_item_mab_publish_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_share_title), 6, 60, context.getResources().getString(R.string.help_item_mab_share_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_install_title), 6, 50, context.getResources().getString(R.string.help_item_mab_install_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_salone_new_proj_title), 6, 62, context.getResources().getString(R.string.help_item_mab_salone_new_proj_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_gdrive_title), 6, 51, context.getResources().getString(R.string.help_item_mab_gdrive_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_user_mgmnt_title), 6, 52, context.getResources().getString(R.string.help_item_mab_user_mgmnt_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_notifs_title), 6, 53, context.getResources().getString(R.string.help_item_mab_notifs_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_user_groups_title), 6, 54, context.getResources().getString(R.string.help_item_mab_user_groups_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_mod_select_title), 6, 55, context.getResources().getString(R.string.help_item_mab_mod_select_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_mod_reuse_title), 6, 61, context.getResources().getString(R.string.help_item_mab_mod_reuse_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_nav_drawer_title), 6, 56, context.getResources().getString(R.string.help_item_mab_nav_drawer_body)));
			// Admin variant of the subcategory 56 row: same title, with both tutorial lines placed
			// before a different body.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_nav_drawer_title), 6, 63, line_1 + line_2 + context.getResources().getString(R.string.help_item_mab_nav_drawer_body_admin)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_content_guidelines), 5, 57, context.getResources().getString(R.string.help_item_mab_inapp_content)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_advertising_title), 5, 40, context.getResources().getString(R.string.help_item_advertising_body)));
			// Three rows end up under category 5 and subcategory 41: this one, the next one and
			// the personal data row further down. A 5/41 search returns all three, sorted by
			// title.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_privacy_title), 5, 41, context.getResources().getString(R.string.help_item_mab_privacy)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_privacy_o_title), 5, 41, context.getResources().getString(R.string.help_item_mab_privacy_owner)));
			// Same title and body as the row above, but filed under subcategory 70. Apart from 71,
			// this is the only number above 41 that getSubcategoryName names.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_privacy_o_title), 5, 70, context.getResources().getString(R.string.help_item_mab_privacy_owner)));
			
			// These three rows use subcategories 71 to 73 under category 6. Only 71 has a
			// subcategory name, so the search text for 72 and 73 is empty.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_extra_mab_menu_hilevel), 6, 71, context.getResources().getString(R.string.help_item_mab_hilevel)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_extra_mab_menu_apk), 6, 72, context.getResources().getString(R.string.help_item_mab_apk)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_extra_mab_menu_apk_pre), 6, 73, context.getResources().getString(R.string.help_item_mab_apk_pre)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_personal_data_title), 5, 41, context.getResources().getString(R.string.mab_general_personal_data_body)));
			// The same eula title and body are inserted again under subcategory 65 below, as a
			// separate row with its own _id.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_eula_title), 5, 68, context.getResources().getString(R.string.help_item_mab_eula)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_copy_title), 5, 74, context.getResources().getString(R.string.help_item_copy_statement)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_cont_virus_title), 5, 74, context.getResources().getString(R.string.help_item_cont_virus_body)));
			
			// Subcategory 65 gathers copies of texts that are also stored under their own
			// subcategories above. Each copy is an independent row, so a search for one of these
			// texts with no filter returns it more than once.
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_eula_title), 5, 65, context.getResources().getString(R.string.help_item_mab_eula)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_notif_consent_title), 5, 65, context.getResources().getString(R.string.mab_general_notif_consent_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_personal_data_title), 5, 65, context.getResources().getString(R.string.mab_general_personal_data_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_privacy_title), 5, 65, context.getResources().getString(R.string.help_item_mab_privacy)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_privacy_o_title), 5, 65, context.getResources().getString(R.string.help_item_mab_privacy_owner)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_copy_title), 5, 65, context.getResources().getString(R.string.help_item_copy_statement)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_cont_virus_title), 5, 65, context.getResources().getString(R.string.help_item_cont_virus_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_content_guidelines), 5, 65, context.getResources().getString(R.string.help_item_mab_inapp_content)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.mab_general_applicable_law_jurisdiction), 5, 65, context.getResources().getString(R.string.help_item_mab_law_jurisdiction)));
						
			// Standalone version
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_standalone_main_title), 6, 25, context.getResources().getString(R.string.help_item_mab_standalone_main_body)));
			_db.insert("helpItem", null, buildValues(context.getResources().getString(R.string.help_item_mab_qs_title), 6, 66, context.getResources().getString(R.string.help_item_mab_qs_body)));
			
						
		}
		
		/**
		 * Builds one insert row by mapping the four arguments onto their column names. The
		 * search-string column is not set, so it is NULL in every row this produces.
		 */
		public ContentValues buildValues(String _title, int _cat, int _subcat, String _notes){
			ContentValues values = new ContentValues();
			
			values.put("help_title", _title);
			values.put("help_category", _cat);
			values.put("help_subcategory", _subcat);
			values.put("help_notes", _notes);
			
			return(values);
			
		}
		
		/**
		 * Any version change discards the table and rebuilds it from resources; there is no
		 * step-by-step migration. Search strings written earlier by rebuildSearchStrings are lost
		 * until it runs again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS helpItem;");
			createTable(_db);
		}
		/**
		 * Overridden because the default SQLiteOpenHelper downgrade throws. Here a downgrade does
		 * the same drop and refill as an upgrade.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS helpItem;");
			createTable(_db);
		}
		/**
		 * Creates the schema and seeds it straight away. As a result, each path that builds the
		 * table (create, upgrade and downgrade) finishes with all rows present.
		 */
		private void createTable(SQLiteDatabase _db){
	
			// In SQLite, foreign key enforcement is a per-connection setting and is off by
			// default.
			_db.execSQL("PRAGMA foreign_keys=ON;");
			// The column order here differs from helpColumns. Readers in this class find columns
			// by name through getColumnIndex, so the order does not affect them.
			_db.execSQL("CREATE TABLE helpItem (_id INTEGER PRIMARY KEY AUTOINCREMENT, help_category INTEGER,help_subcategory INTEGER, BOOLEAN,help_notes TEXT,help_cat_search_string TEXT,help_title TEXT);");
			insertHelpItems(_db);			
		}
	}
	
	/**
	 * Created by open(); close() closes it, and with it the connection held in helpDB.
	 */
	private HelpDatabaseHelper dbHelper;
	/**
	 * Null until open() runs. getNotes, search and rebuildSearchStrings all use it directly, so
	 * calling any of them first throws a NullPointerException.
	 */
	private SQLiteDatabase helpDB;
	/**
	 * Used by open() to build the helper and by the category and subcategory name lookups to read
	 * resources.
	 */
	private final Context context; 	// Input from outer class.
	
	/**
	 * Returns this so construction and opening can be chained. onCreate, onUpgrade or onDowngrade
	 * run inside getWritableDatabase, so the first open after install or after a version change
	 * performs every seed insert on the calling thread.
	 */
	public HelpItemStore open(){
		dbHelper = new HelpDatabaseHelper(context);
        helpDB = dbHelper.getWritableDatabase();
        helpDB.execSQL("PRAGMA foreign_keys=ON;");	
        
        return(this);
	}
	
	/**
	 * Closes the helper's database. helpDB is not cleared, so open() must be called again before
	 * any further query.
	 */
	public void close(){
        dbHelper.close();
	}
	
	/**
	 * The columns every query here returns, in this order, including _id, which Android's
	 * CursorAdapter requires in a cursor.
	 */
	private static String[] helpColumns = {"_id", "help_category", "help_subcategory", "help_title", "help_notes", "help_cat_search_string" };
	
	/**
	 * Reads one row by _id and returns its help_notes. The id is a row id from this table, such as
	 * the _id column of a cursor returned by search.
	 */
	public String getNotes(int _id){
		String notes = "";
		Cursor selectCursor = helpDB.query("helpItem", helpColumns, "_id="+_id, null, null, null, null );
		if (selectCursor != null) {
	
			selectCursor.moveToFirst();
			
			// The column is found by name, so changing the order of helpColumns does not affect
			// this lookup.
			int notesIdx = selectCursor.getColumnIndex("help_notes");
			notes = selectCursor.getString(notesIdx);		
		}
		selectCursor.close();
		
		return(notes);
	}

	
	/**
	 * Matches _searchString as a substring of the search text, the title or the notes. It narrows
	 * by category unless the category is 0 and by subcategory unless the subcategory is -1. For
	 * example, search(4, 24, "x") binds "%x%" three times and appends " AND help_category=4 AND
	 * help_subcategory=24" to the condition.
	 */
	public Cursor search(int _category, int _subcategory, String _searchString) {
		
		// The pattern is passed as a bound argument rather than pasted into the SQL. Any % or _
		// characters in the user's text still act as LIKE wildcards.
		String likeArg = "%" + _searchString + "%";
    	// help_cat_search_string stays NULL until rebuildSearchStrings has run, and a LIKE test on
    	// NULL is never true, so before then only the title and notes can match.
    	String searchString =  "(UPPER(help_cat_search_string) LIKE ? OR UPPER(help_title) LIKE ? OR UPPER(help_notes) LIKE ?)";
    	// Category 0 means all categories, matching case 0 of getCategoryName.
    	if (_category != 0){
    		searchString += " AND help_category="+_category;
    	}
    	// -1 is the no-filter value because 0 is a real subcategory, used by the overview rows.
    	if (_subcategory != -1){
    		searchString += " AND help_subcategory="+_subcategory;
    	}
    	
        // Results are sorted by category, then subcategory, then title. The caller owns the
        // returned cursor and must close it.
        return helpDB.query("helpItem", helpColumns, searchString, new String[]{likeArg, likeArg, likeArg}, null, null, "help_category,help_subcategory,help_title");
    }

	/**
	 * Returns the resource text for categories 0 to 5. Any other value, including the 6 used by
	 * many seeded rows, yields the empty string.
	 */
	public String getCategoryName(int _cat){
		
		String category = "";
		
		switch(_cat){
			case 0:
				category = context.getResources().getString(R.string.help_category_enum_all);
				break;
			case 1:
				category = context.getResources().getString(R.string.help_category_enum_home);
				break;
			case 2:
				category = context.getResources().getString(R.string.help_category_enum_mylists);
				break;
			case 3:
				category = context.getResources().getString(R.string.help_category_enum_mycfgs);
				break;
			case 4:
				category = context.getResources().getString(R.string.help_category_enum_mycfgs_flds);
				break;
			case 5:
				category = context.getResources().getString(R.string.help_category_enum_system);
				break;
		}
		
		return(category);
	}
	
	/**
	 * Names subcategories 0 to 41, plus 70 and 71. Any other number, such as 42 to 69 or 72 and
	 * above, yields the empty string, which then adds nothing to a row's search text.
	 */
	public String getSubcategoryName(int _subcat){
		
		String subcategory = "";
		
		switch (_subcat){
			case 0:
				subcategory = context.getResources().getString(R.string.help_subcategory_enum_overview);
				break;
			case 1:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_buttons);
				break;
			case 2:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_todo);
				break;
			case 3:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_scuts);
				break;
			case 4:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_notepad);
				break;
			case 5:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_newlist);
				break;
			case 6:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_additem);
				break;
			case 7:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_edititem);
				break;
			case 8:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_menu);
				break;
			case 9:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_actionbar);
				break;
			case 10:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_colors);
				break;
			case 11:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_organise);
				break;
			case 12:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_filtered_list);
				break;
			case 13:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_licenses);
				break;
			case 14:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_slides);
				break;
			case 15:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_search);
				break;
			case 16:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_browser);
				break;
			case 17:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_help);
				break;
			case 18:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_prefs);
				break;
			case 19:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_text);
				break;
			case 20:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_number);
				break;
			case 21:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_datetime);
				break;
			case 22:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_tickbox);
				break;
			case 23:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_selection);
				break;
			case 24:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_fld_calc);
				break;
			case 25:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_welcome);
				break;
			case 26:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_attachments);
				break;
			case 27:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_audio);
				break;
			case 28:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_video);
				break;
			case 29:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_synced_slides);
				break;
			case 30:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_backup);
				break;
			case 31:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_charts);
				break;
			case 32:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_select_template);
				break;
			case 33:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_action_panel);
				break;
			case 34:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_key_fields);
				break;
			case 35:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_hidden_fields);
				break;
			case 36:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_audio_lists);
				break;
			case 37:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_bulk_sms);
				break;
			case 38:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_image_lists);
				break;
			case 39:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_notifications);
				break;
			case 40:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_advertising);
				break;
			case 41:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_privacy);
				break;
			// Subcategory 70 reuses the privacy owner title resource rather than a
			// help_subcategory_enum string.
			case 70:
				subcategory= context.getResources().getString(R.string.help_item_privacy_o_title);
				break;
			case 71:
				subcategory= context.getResources().getString(R.string.help_subcategory_enum_hilevel);
				break;
			
		}
		return(subcategory);
	}
	
	// Rebuilds the search string of every help item from its category and subcategory names.
	public void rebuildSearchStrings(){
		
		// Walks every row and writes help_cat_search_string as the category name followed directly
		// by the subcategory name, using the resource text that is current at call time. It must
		// run after open(), and its result lasts until the next version change rebuilds the table.
		int catIdx;
		int subcatIdx;
		int idIdx;
		
		// One ContentValues is reused for every row. Each put replaces its single key, so each
		// update writes only the current row's string.
		ContentValues values = new ContentValues();
		Cursor helpCursor = helpDB.query("helpItem", helpColumns, null, null, null, null, null );
		
		// On an empty table, isAfterLast is already true after this call, so the loop body never
		// runs.
		helpCursor.moveToFirst();
		
		while(!helpCursor.isAfterLast()){
	    	// The column indexes are looked up on every pass, although they are the same for each
	    	// row.
	    	catIdx = helpCursor.getColumnIndex("help_category");
	    	subcatIdx = helpCursor.getColumnIndex("help_subcategory");
			
			values.put("help_cat_search_string", buildSearchString(helpCursor.getInt(catIdx), helpCursor.getInt(subcatIdx)));
			
			idIdx = helpCursor.getColumnIndex("_id");
			// Updates by _id while the query cursor is still open. Each update changes only
			// help_cat_search_string, and the loop never reads that column.
			helpDB.update("helpItem", values, "_id="+helpCursor.getInt(idIdx), null);
			
			helpCursor.moveToNext();
		}
		
		helpCursor.close();
	}
	
	/**
	 * Joins the two names with no separator. For example, category 4 with subcategory 24 gives the
	 * fields category name immediately followed by the calc subcategory name, while category 6
	 * with subcategory 42 gives the empty string.
	 */
	private String buildSearchString(int _category, int _subcategory){
		return(getCategoryName(_category)+getSubcategoryName(_subcategory));
	}
	
	/**
	 * Builds one help row view for entry number _enum. The text comes from lookupHelpEntry's
	 * resource and may be preceded by "_pfix: ". Entries with a depth get a sub-menu prefix and
	 * extra left indent, and the icon comes from getIconResId or is hidden. For example, 25 with
	 * _pfix "A" has depth 2, so the text becomes the prefix, a space, "A: " and the resource text,
	 * indented by 24 more pixels, with no icon.
	 */
	public static View inflateHelpItem(Context _cntxt, int _enum, String _pfix){
		IndexState indexState = lookupHelpEntry(_enum);
		String itemText;
		
		// A position of 0 means no resource. Entries whose position is 0, such as 18 and 63, show
		// empty text instead of calling getString with id 0, which would throw.
		if (indexState.position == 0){
			itemText = "";
		}
		else{
			itemText = _cntxt.getResources().getString(indexState.position);
		}

		int icon = getIconResId(_cntxt, _enum);
		LayoutInflater helpLi = (LayoutInflater) _cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflated with no parent, so the returned view is not attached to anything.
		View helpInflator = helpLi.inflate(R.layout.mab_help_image_item, null);
		TextView tv = (TextView)helpInflator.findViewById(R.id.tv_mab_help_item);
		ImageView iv = (ImageView)helpInflator.findViewById(R.id.iv_mab_help_item);
		
		// The prefix is added before the sub-menu marker, so the marker always comes first in the
		// shown text.
		if (_pfix != null){itemText = _pfix+": "+itemText;}
		
		if (indexState.count > 0){
			tv.setText(_cntxt.getString(R.string.help_extra_mab_submenu_prefix)+" "+ itemText);
		}
		else{
			tv.setText(itemText);
		}

		// With no icon, the image view is set to GONE, so it takes up no space in the row.
		if(icon == 0){
			iv.setVisibility(View.GONE);
		}
		else{
			iv.setImageResource(icon);
		}
		
		// Adjust padding to indicate that it is a sub menu item.
		
		if (indexState.count > 0){
			// Adds 12 pixels of left padding per depth level on top of the layout's own padding:
			// depth 1 adds 12 and depth 2 adds 24.
			tv.setPadding(tv.getPaddingLeft() + 12 * indexState.count, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		}
		
		return(helpInflator);
	}
	
	// Maps a help entry to its text resource and its sub menu depth.
	static private IndexState lookupHelpEntry(int _enum){
		
		// The first two switches set count and the third sets position. Because the switches are
		// independent, an entry can get a depth without any text (87, 88, 102 and 104 have no
		// position case) or a text without a depth. Entries that no case names keep IndexState's
		// starting values.
		IndexState indexState = new IndexState();
		
		// Sub menu items, one level deep.
		switch(_enum){
		case 22:
		case 28:
		case 31:
		case 32:
		case 33:
		case 34:
		case 41:
		case 42:
		case 44:
		case 45:
		case 46:
		case 56:
		case 59:
		case 60:
		case 62:
		case 63:
		case 65:
		case 66:
		case 68:
		case 87:
		case 88:
		case 90:
		case 91:
		case 102:
		case 104:
		case 122:
		case 124:
			indexState.count = 1;
			break;
		}
		
		// Sub menu items, two levels deep.
		switch(_enum){
		case 25:
		case 26:
			// 25 and 26 are not in the depth 1 list, so their depth is set only here.
			indexState.count = 2;
			break;
		}
		
		switch(_enum){
		case 1:
			indexState.position = R.string.help_extra_mab_btn_my_miniapps;
			break;
		case 2:
			indexState.position = R.string.help_extra_mab_btn_studio;
			break;
		case 3:
			indexState.position = R.string.help_extra_mab_btn_create_miniapp;
			break;
		case 4:
			indexState.position = R.string.help_extra_mab_btn_install_miniapps;
			break;
		case 5:
			indexState.position = R.string.help_extra_mab_main_swipe_r;
			break;
		case 6:
			indexState.position = R.string.help_extra_mab_main_swipe_l;
			break;
		case 7:
		// Several entries share one text. 7 and 68 both map here, but 68 also has depth 1, so it
		// shows the same text indented.
		case 68:
			indexState.position = R.string.help_extra_mab_menu_drive;
			break;
		case 8:
			indexState.position = R.string.help_extra_mab_menu_screen_help;
			break;
		case 9:
			indexState.position = R.string.help_extra_mab_menu_studio_sync;
			break;
		case 10:
			indexState.position = R.string.help_extra_mab_menu_main_delete;
			break;
		case 11:
			indexState.position = R.string.help_extra_mab_menu_main_theme;
			break;
		case 12:
			indexState.position = R.string.help_extra_mab_main_tap;
			break;
		case 13:
			indexState.position = R.string.help_extra_mab_menu_lv_dsgn;
			break;
		case 14:
			indexState.position = R.string.help_extra_mab_menu_upgrd;
			break;
		case 15:
			indexState.position = R.string.help_extra_mab_menu_sys;
			break;
		case 16:
			indexState.position = R.string.help_extra_mab_menu_search;
			break;
		case 17:
			indexState.position = R.string.help_extra_mab_menu_scrns;
			break;
		case 18:
			// Entry 18 is given position 0, which inflateHelpItem shows as empty text.
			indexState.position = 0;
			break;
		case 19:
			indexState.position = R.string.help_extra_mab_menu_logout;
			break;
		case 20:
			indexState.position = R.string.help_extra_mab_menu_dsbl_drive;
			break;
		case 21:
			indexState.position = R.string.help_extra_mab_menu_enbl_drive;
			break;
		case 22:
			indexState.position = R.string.help_extra_mab_menu_tut_restart;
			break;
		case 25:
			indexState.position = R.string.help_extra_mab_menu_chg_share_pub_to_pri;
			break;
		case 26:
			indexState.position = R.string.help_extra_mab_menu_chg_share_pri_to_pub;
			break;
		case 27:
			indexState.position = R.string.help_extra_mab_menu_user_opts;
			break;
		case 28:
			indexState.position = R.string.help_extra_mab_menu_chg_share_type;
			break;
		case 31:
			indexState.position = R.string.help_extra_mab_menu_uuid;
			break;
		case 32:
			indexState.position = R.string.help_extra_mab_menu_join_user_groups;
			break;
		case 33:
			indexState.position = R.string.help_extra_mab_menu_user_pwd;
			break;
		case 34:
			indexState.position = R.string.help_extra_mab_menu_user_name;
			break;
		case 35:
			indexState.position = R.string.help_extra_mab_menu_design_mode;
			break;
		case 36:
			indexState.position = R.string.help_extra_mab_menu_close_studio_app;
			break;
		case 37:
			indexState.position = R.string.help_extra_mab_menu_close_mabex;
			break;
		case 38:
			indexState.position = R.string.help_extra_mab_menu_save_layout;
			break;
		case 39:
			indexState.position = R.string.help_extra_mab_menu_chg_layout;
			break;
		case 40:
			indexState.position = R.string.help_extra_mab_menu_cancel_layout;
			break;
		case 41:
		// Entry 100 shares 41's text, but unlike 41 it has no depth, so it is shown without indent
		// or prefix.
		case 100:
			indexState.position = R.string.help_extra_mab_menu_new_screen;
			break;
		case 42:
			indexState.position = R.string.help_extra_mab_menu_new_subscrn;
			break;
		case 43:
			indexState.position = R.string.help_extra_mab_menu_delete_screen;
			break;
		case 44:
			indexState.position = R.string.help_extra_mab_menu_mng_scrns;
			break;
		case 45:
			indexState.position = R.string.help_extra_mab_menu_mng_subscrns;
			break;
		case 46:
			indexState.position = R.string.help_extra_mab_menu_ren_scrn;
			break;
		case 47:
			indexState.position = R.string.help_extra_mab_menu_save_no_scrn;
			break;
		case 48:
			indexState.position = R.string.help_extra_mab_menu_del_one_of_many;
			break;
		case 49:
			indexState.position = R.string.help_extra_mab_menu_share;
			break;
		case 50:
			indexState.position = R.string.help_extra_mab_menu_miniapp_props;
			break;
		case 51:
			indexState.position = R.string.help_extra_mab_menu_screen_props;
			break;
		case 52:
			indexState.position = R.string.help_extra_mab_menu_discard_latest;
			break;
		case 53:
			indexState.position = R.string.help_extra_mab_menu_sync_mabex;
			break;
		case 54:
			indexState.position = R.string.help_extra_mab_menu_user_mgmnt;
			break;
		case 55:
			indexState.position = R.string.help_extra_mab_menu_my_notifs;
			break;
		case 56:
			indexState.position = R.string.help_extra_mab_menu_user_groups;
			break;
		case 57:
			indexState.position = R.string.help_extra_mab_menu_notepad;
			break;
		case 58:
			indexState.position = R.string.help_extra_mab_menu_mab_colors;
			break;
		case 59:
			indexState.position = R.string.help_extra_mab_menu_licenses;
			break;
		case 60:
			indexState.position = R.string.help_extra_mab_menu_privacy;
			break;
		case 61:
			indexState.position = R.string.help_extra_mab_menu_legal;
			break;
		case 63:
			// Entry 63 has depth 1 but no text, so its row shows only the sub-menu prefix and a
			// space, plus any _pfix.
			indexState.position = 0;
			break;
		case 64:
			indexState.position = R.string.help_extra_mab_menu_tut_mode;
			break;
		case 65:
			indexState.position = R.string.help_extra_mab_menu_tut_continue;
			break;
		case 66:
			indexState.position = R.string.help_extra_mab_menu_tut_stop;
			break;
		case 67:
			indexState.position = R.string.help_extra_mab_menu_studio_backup;
			break;
		case 69:
			indexState.position = R.string.help_extra_mab_act_layout_swipe_r;
			break;
		case 70:
			indexState.position = R.string.help_extra_mab_act_layout_swipe_l;
			break;
		case 71:
			indexState.position = R.string.help_extra_mab_under_construction;
			break;
		case 72:
			indexState.position = R.string.help_extra_mab_agg_pager_swipe_r;
			break;
		case 73:
			indexState.position = R.string.help_extra_mab_agg_pager_swipe_l;
			break;
		case 74:
			indexState.position = R.string.help_extra_mab_agg_pager_tabs_bar;
			break;
		case 75:
			indexState.position = R.string.help_extra_mab_pdf_btn_page_first;
			break;
		case 76:
			indexState.position = R.string.help_extra_mab_pdf_btn_page_number;
			break;
		case 77:
			indexState.position = R.string.help_extra_mab_pdf_btn_page_last;
			break;
		case 78:
			indexState.position = R.string.help_extra_mab_pdf_btn_page_next;
			break;
		case 79:
			indexState.position = R.string.help_extra_mab_pdf_btn_page_prev;
			break;
		case 80:
			indexState.position = R.string.help_extra_mab_pdf_swipe_up;
			break;
		case 81:
			indexState.position = R.string.help_extra_mab_pdf_swipe_down;
			break;
		case 82:
			indexState.position = R.string.help_extra_mab_pdf_tap;
			break;
		case 83:
			indexState.position = R.string.help_extra_mab_pinch_zoom_out;
			break;
		case 84:
			indexState.position = R.string.help_extra_mab_spread_zoom_in;
			break;
		case 85:
			indexState.position = R.string.help_extra_mab_main_long_touch;
			break;
		case 86:
			indexState.position = R.string.help_extra_mab_menu_report_content;
			break;
		case 89:
			indexState.position = R.string.help_extra_mab_menu_publish;
			break;
		case 90:
			indexState.position = R.string.help_extra_mab_menu_view_as_member;
			break;
		case 91:
			indexState.position = R.string.help_extra_mab_menu_view_as_guest;
			break;
		case 92:
			indexState.position = R.string.help_extra_mab_menu_move_one_of_many;
			break;
		case 93:
			indexState.position = R.string.help_extra_mab_menu_legal;
			break;
		case 94:
			indexState.position = R.string.help_extra_mab_agg_add;
			break;
		case 95:
			indexState.position = R.string.help_extra_mab_agg_item_tap;
			break;
		case 96:
			indexState.position = R.string.help_extra_mab_agg_btn_reorder;
			break;
		case 97:
			indexState.position = R.string.help_extra_mab_agg_pager_btn_edit;
			break;
		case 98:
			indexState.position = R.string.help_extra_member_ad;
			break;
		case 99:
			indexState.position = R.string.help_extra_advertiser_list;
			break;
		case 103:
			indexState.position = R.string.help_extra_mab_menu_play_store;
			break;
		case 105:
			indexState.position = R.string.help_extra_mab_menu_hilevel;
			break;
		case 106:
			indexState.position = R.string.help_extra_mab_btn_apk;
			break;
			
		// Slideshow.	
			
		case 107:
			indexState.position = R.string.help_extra_mab_slide_tap;
			break;
		case 108:
			indexState.position = R.string.help_extra_mab_slide_play;
			break;
		case 109:
			indexState.position = R.string.help_extra_mab_slide_pause;
			break;
		case 110:
			indexState.position = R.string.help_extra_mab_slide_restart;
			break;
		case 111:
			indexState.position = R.string.help_extra_mab_slide_prev;
			break;
		case 112:
			indexState.position = R.string.help_extra_mab_slide_next;
			break;
		case 113:
			indexState.position = R.string.help_extra_mab_slide_edit;
			break;
		case 114:
			indexState.position = R.string.help_extra_mab_slide_page;
			break;
		case 115:
			indexState.position = R.string.help_extra_mab_slide_show_notes;
			break;
		case 116:
			indexState.position = R.string.help_extra_mab_slide_hide_notes;
			break;
		case 117:
			indexState.position = R.string.help_extra_mab_gal_tap_to_load;
			break;
		case 118:
			indexState.position = R.string.help_extra_mab_gal_scroll;
			break;
		case 119:
			indexState.position = R.string.help_extra_mab_gal_admin;
			break;
		case 120:
			indexState.position = R.string.help_extra_mab_colln_tap;
			break;
		case 121:
			indexState.position = R.string.help_extra_mab_eq;
			break;
		case 122:
			indexState.position = R.string.help_extra_mab_menu_to_studio;
			break;
		case 123:
			indexState.position = R.string.help_extra_mab_menu_view;
			break;
		case 124:
			indexState.position = R.string.help_extra_mab_menu_view_as_admin;
			break;
		}
		
		return(indexState);
		
	}
	
	// Minimal, specific icon resource lookup.
	static int getIconResId(Context _cntxt, int _enum){
		// Looks for a fixed drawable first and tries a theme attribute only if none matched, so
		// theme-based icons follow the active theme. Returns 0 when neither applies, which
		// inflateHelpItem treats as no icon.
		int icon = 0;
		
		switch(_enum){
		case 1:
			icon = R.drawable.blockdevice_2;
			break;
		case 2:
			icon = R.drawable.applications_development_6;
			break;
		case 3:
			icon = R.drawable.db_add_2;
			break;
		case 4:
			icon = R.drawable.add_to_desktop;
			break;
		case 5:
		// Several entries reuse one drawable; for example, 5, 69 and 72 all get the swipe-right
		// image.
		case 69:
		case 72:
			icon = R.drawable.kesato_if_swipe_right;
			break;
		case 6:
		case 70:
		case 73:
		case 118:
			icon = R.drawable.kesato_if_swipe_left;
			break;
		case 12:
		case 82:
		case 95:
		case 107:
		case 117:
		case 120:
			icon = R.drawable.kesato_if_single_tap;
			break;
		case 85:
		case 119:
			icon = R.drawable.kesato_if_single_tap_sef_long;
			break;
		case 36:
		case 37:
			icon = R.drawable.app_icon_mono_small;
			break;
		case 71:
			icon = R.drawable.clst_trainee_system;	
			break;
		case 80:
			icon = R.drawable.kesato_if_swipe_up;
			break;
		case 81:
			icon = R.drawable.kesato_if_two_finger_swipe_down;
			break;
		case 83:
			icon = R.drawable.kesato_if_pinch;
			break;
		case 84:
			icon = R.drawable.kesato_if_spread;
			break;
		case 106:			
			icon = R.drawable.noatun;
			break;
		}
		
		// These are covered by "theme" icons (ie attributes)
		if (icon == 0){
			
			// Reached only when the drawable switch found nothing, so an entry number listed in
			// both switches would keep its drawable.
			int attr = 0;
			
			switch(_enum){
			case 7:
				attr = R.attr.Mab_google_drive_icon;
				break;
			case 9:
				attr = R.attr.Mab_refresh_icon_old;
				break;
			case 10:
			case 24:
			case 48:
				attr = R.attr.Clst_discard_icon;
				break;
			case 11:
				attr = R.attr.Clst_switch_theme_icon;
				break;
			case 13:
			case 38:
			case 47:
				attr = R.attr.Clst_list_accept_icon;
				break;
			case 16:
				attr = R.attr.Clst_search_icon;
				break;
			case 17:
				attr = R.attr.Mab_phone_icon;
				break;
			case 23:
				attr = R.attr.Mab_new_project_icon;
				break;
			case 27:
				attr = R.attr.Mab_personal_icon;
				break;
			case 35:
				attr = R.attr.Clst_list_workflow_icon;
				break;
			case 39:
				attr = R.attr.Mab_select_layout_icon;
				break;
			case 40:
			case 52:
				attr = R.attr.Clst_list_cancel_icon;
				break;
			case 49:
				attr = R.attr.Mab_share_icon;
				break;
			case 53:
				attr = R.attr.Mab_refresh_icon;
				break;
			case 54:
				attr = R.attr.Mab_group_icon;
				break;
			case 74:
				attr = R.attr.Mab_side_to_side_icon;
				break;
			case 75:
				attr = R.attr.Mab_first_item_icon;
				break;
			case 76:
				attr = R.attr.Clst_slides_stop;
				break;
			case 77:
				attr = R.attr.Mab_last_item_icon;
				break;
			case 78:
			case 112:
				attr = R.attr.Mab_forward_icon;
				break;
			case 79:
			case 111:
				attr = R.attr.Mab_back_icon;
				break;
			case 89:
				attr = R.attr.Mab_activate_miniapp_icon;
				break;
			case 92:
				attr = R.attr.Clst_collections_icon;
				break;
			case 94:
				attr = R.attr.Mab_add_icon;
				break;
			case 96:
				attr = R.attr.Mab_reorder_icon;
				break;
			case 97:
			case 113:
				attr = R.attr.Mab_edit_content_icon;
				break;
			case 108:
				attr =  R.attr.Clst_slides_play;
				break;
			case 109:
				attr =  R.attr.Clst_slides_pause;
				break;
			case 110:
				attr =  R.attr.Mab_redo_icon;
				break;
			case 115:
				attr =  R.attr.Clst_list_collapse_icon;
				break;
			case 116:
				attr = R.attr.Clst_list_expand_icon;
				break;
			case 121:
				attr = R.attr.Mab_settings_icon;
				break;
				
			}
			
			
			if (attr != 0){
				// Resolves the attribute against the theme of the given context. If the theme does
				// not define it, getResourceId returns the default 0 and the image is hidden.
				TypedArray typedArray = _cntxt.getTheme().obtainStyledAttributes(new int[] { attr });
				icon = typedArray.getResourceId(0, 0);
				// recycle hands the TypedArray back to the framework, so it must not be read after
				// this call.
				typedArray.recycle();
			}
		}
		
		// A value of 0 means no icon; otherwise it is a drawable resource id that can be passed to
		// setImageResource.
		return(icon);
	}
}
