package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Wraps one open SQLiteDatabase and issues the queries and writes for list items, notepad,
 * mini-app users, module properties and chart selections.
 */
public class ListDatabase {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Pattern strings for datetime and date values, e.g. "2000-01-31 13:05:00" and "2000-01-31".
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Each array gives one ColumnType per column position of a table.
	 */
	static ColumnType[] miniAppColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN,
									  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.DATETIME,
									  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] screenColumnTypes = {ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER,
									  ColumnType.INTEGER,ColumnType.INTEGER, ColumnType.DATETIME,
									  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] listItemColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,
									  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] MAPP_MODULE_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.BOOLEAN, ColumnType.DATETIME,
									  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] MAPP_MODULE_PROPERTY_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
									  ColumnType.DATETIME,
									  ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] MINI_APP_USER_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
		  							  ColumnType.TEXT, ColumnType.INTEGER, ColumnType.BOOLEAN,
		  							  ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,
		  							  ColumnType.INTEGER};
    static ColumnType[] NOTEPAD_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
										  ColumnType.BOOLEAN,
										  ColumnType.DATETIME, ColumnType.DATETIME,
										  ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] LIST_CHART_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
			  							  ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,
			  							  ColumnType.DATETIME, ColumnType.DATETIME,
			  							  ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] MAB_CHART_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
										 ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,
										 ColumnType.DATETIME, ColumnType.DATETIME,
										 ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] propertyColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
		  							 ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,
		  							 ColumnType.DATETIME, ColumnType.DATETIME,
		  							 ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] modScreenColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
												ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};

	private static String[] screenColumns = {"_id", "mapp_screen_mapp_id", "mapp_screen_layout_screen",
											"mapp_screen_title", "mapp_screen_seqnum", "mapp_screen_virtual",
											"created_datetime", "updated_datetime", "created_version",
											"updated_version"};

	private static String[] moduleColumns = {"_id", "mapp_module_listitem_id", "mapp_module_type",
											"mapp_module_mapp_id", "mapp_module_is_usr_lvl", "created_datetime",
											"updated_datetime", "created_version", "updated_version"};

	private static String[] modulePropertyColumns = {"_id", "mapp_module_property_type",
											"mapp_module_property_integer", "mapp_module_property_text",
											"mapp_module_property_boolean", "mapp_module_property_module_id",
											"mapp_module_property_third_party", "created_datetime",
											"updated_datetime", "created_version", "updated_version"};

	private static String[] NOTEPAD_COLUMNS = {"_id", "npd_text", "npd_updated_datetime",
											"npd_fcreated_datetime", "npd_screated_datetime"};

	enum ColumnType {
		INTEGER,
		DATETIME,
		TEXT,
		BOOLEAN,
		DOUBLE,
		FLOAT,
		REAL
	}

	public Cursor searchListItems(String searchTerm, String filterList) {
		// sqlEscapeString quotes the whole pattern and doubles any single quotes, so a term like
		// O'Neil stays one string literal. The % on each side makes this a substring match.
		final String SQL_quotedLike = DatabaseUtils.sqlEscapeString("%" + searchTerm + "%");
        String where = "(UPPER(mmi_title) LIKE " +SQL_quotedLike +
        		" OR UPPER(mmi_notes) LIKE " +SQL_quotedLike +
        		" OR UPPER(mmi_contact) LIKE " +SQL_quotedLike +
        		") AND _id IN(" +filterList +")";
        Cursor cursor = database.query("listItem", listItemColumns, where, null, null, null, "mmi_title");
        return cursor;
    }
	
	/**
	 * Searches users by ad title, profile and name, ordered by ad title. A term wrapped in double
	 * quotes is one phrase; otherwise each space-separated word is its own term, and a row
	 * matching any term is returned.
	 */
	public Cursor searchMiniAppUsers(String searchTerm, boolean advertisersOnly) {
		String terms[];
		// a term wrapped in double quotes is searched as one phrase
		boolean quoted = false;
		// Needs at least 3 characters, so a bare pair of quotes or a single quote mark is searched
		// literally. For example, "red car" in quotes gives the one term RED CAR, while red car
		// without quotes gives RED and CAR.
		if(searchTerm.length() > 2) {
			quoted = searchTerm.substring(0, 1).equals("\"") && searchTerm.substring(searchTerm.length() -1, searchTerm.length()).equals("\"");
		}
		if(quoted) {
			String term = searchTerm.substring(1, searchTerm.length() -1).toUpperCase();
			terms = new String[1];
			terms[0] = term;
		} else {
			// The split is on single spaces, so two spaces in a row give an empty term. Its
			// pattern "%%" matches every non-null value.
			terms = searchTerm.toUpperCase().split(" ");
		}
		String where = "(";
		for(int index = 0; index < terms.length; index++) {
			// The first clause gets no leading OR. Every later term is joined with OR, so terms
			// widen the result rather than narrow it.
			if(!where.equals("(")) {
				where += " OR ";
			}
			String term = terms[index];
			where += "UPPER(mapp_user_ad_title) LIKE " +DatabaseUtils.sqlEscapeString("%" + term + "%") +
        		" OR UPPER(mapp_user_profile) LIKE " +DatabaseUtils.sqlEscapeString("%" + term + "%") +
        		" OR UPPER(mapp_user_name) LIKE " +DatabaseUtils.sqlEscapeString("%" + term + "%");
		}
		where += ")";
		// This is added after the closing parenthesis, so the advertiser filter applies to every
		// term, not just the last one.
		if(advertisersOnly){
			where += " AND mapp_user_advertiser =1";
		}
        Cursor cursor = database.query("miniAppUser", miniAppUserColumns, where, null, null, null, "mapp_user_ad_title");
        return cursor;
    }
	
	public Cursor queryModulePropertiesByText(String searchTerm, long moduleId) {
		String SQL_quotedLike = DatabaseUtils.sqlEscapeString("%" + searchTerm + "%");
        // The text pattern is inlined as an escaped literal, while the module id is passed as a
        // bound argument.
        String where = "(UPPER(mapp_module_property_text) LIKE " +SQL_quotedLike +") AND mapp_module_property_module_id=?";
        String whereArgs[] = {String.valueOf(moduleId)};
        Cursor cursor = database.query("miniAppModuleProperty", modulePropertyColumns, where, whereArgs, null, null, "mapp_module_property_text");
        return cursor;
    }
	
	/**
	 * Passes no where clause, so every row in notepad is updated. The notepad is kept as a single
	 * row, and all the notepad setters rely on that.
	 */
	public void setNotepadText(String text) {
		ContentValues values = new ContentValues();
		values.put("npd_text", text);
		database.update("notepad", values, null, null);
	}
	

	public Cursor getNotepad() {

		Cursor npd = database.query("notepad", NOTEPAD_COLUMNS, null
				,null, null, null, null);

		return npd;

	}

	/**
	 * Inserts the one notepad row with empty text. Calling it again adds a second row, and the
	 * getters only read the first row.
	 */
	public void createNotepad() {
		ContentValues values = new ContentValues();
		values.put("npd_text", "");
		database.insert("notepad", null, values);
	}

	/**
	 * Returns null when the notepad has no row yet.
	 */
	public String getNotepadUpdatedDatetime() {
		String updated = null;

		Cursor npd = getNotepad();
		if(npd != null) {
			if(npd.moveToFirst()){
				updated = npd.getString(npd.getColumnIndex("npd_updated_datetime"));
			}
		}
		npd.close();

		return updated;
	}
	
	public void setNotepadUpdatedDatetime(String datetime) {
		ContentValues values = new ContentValues();
		values.put("npd_updated_datetime", datetime);
		database.update("notepad", values, null, null);
	}

	/**
	 * Reads the first notepad row only; returns null when there is none.
	 */
	public String getNotepadFcreatedDatetime() {
		String screated = null;
		
		Cursor npd = getNotepad();
		if(npd != null) {
			if(npd.moveToFirst()){
				screated = npd.getString(npd.getColumnIndex("npd_fcreated_datetime"));
			}
		}
		npd.close();
		
		return screated;
	}

	/**
	 * Reads the first notepad row only; returns null when there is none.
	 */
	public String getNotepadScreatedDatetime() {
		String screated = null;

		Cursor npd = getNotepad();
		if(npd != null) {
			if(npd.moveToFirst()){
				screated = npd.getString(npd.getColumnIndex("npd_screated_datetime"));
			}
		}
		npd.close();

		return screated;
	}
	
	public void setNotepadFcreatedDatetime(String datetime) {
		ContentValues values = new ContentValues();
		values.put("npd_fcreated_datetime", datetime);
		database.update("notepad", values, null, null);
	}
	
	/**
	 * Image, audio, video and website are always written, so a null clears them. A null contact
	 * leaves the stored contact unchanged.
	 */
	public void updateListItemMedia(int itemId, String imageFile, String audioFile, String videoFile, String website, String contact) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_media_image_file", imageFile);
		values.put("mmi_media_audio_file", audioFile);
		values.put("mmi_media_video_file", videoFile);
		values.put("mmi_website", website);
		// Only a non-null contact is written, so callers can pass null to keep the existing value.
		if(null != contact) {
			values.put("mmi_contact", contact);
		}
		dbHelper.update(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemImage(int itemId, String imageFile) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_media_image_file", imageFile);
		dbHelper.update(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemWebsite(int itemId, String website) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_website", website);
		dbHelper.update(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemAudio(int itemId, String audioFile) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_media_audio_file", audioFile);
		dbHelper.update(database, "listItem", values, "_id=?", args);
	}
	
	
	/**
	 * Saves chart settings for one list item as a single row: it updates the row if one exists,
	 * otherwise it inserts one. SelectGraphSpecs.useNewSpecs decides whether listChartSelections
	 * or mabChartSelections is used. Any key missing from the bundle is stored as 0.
	 */
	public void saveGraphSelections(Integer mmiId, Bundle graphBundle) {
		ContentValues values = new ContentValues();
		if(SelectGraphSpecs.useNewSpecs == false) {
			values.put("mmchrt_type", graphBundle.getInt("GRAPHTYPE", 0));
			values.put("mmchrt_xaxis", graphBundle.getInt("XAXIS", 0));
			values.put("mmchrt_yaxis1", graphBundle.getInt("YAXIS1", 0));
			values.put("mmchrt_yaxis2", graphBundle.getInt("YAXIS2", 0));
			values.put("mmchrt_yval2", graphBundle.getInt("YVALUE2", 0));
			values.put("mmchrt_yval3", graphBundle.getInt("YVALUE3", 0));
			values.put("mmchrt_yval4", graphBundle.getInt("YVALUE4", 0));
			values.put("mmchrt_yval5", graphBundle.getInt("YVALUE5", 0));
			values.put("mmchrt_pie", graphBundle.getInt("PIESELNLIST", 0));


			// Checks whether this item already has a row, to choose between update and insert.
			Cursor result = database.query("listChartSelections", chartColumns, "mmchrt_mmi_item_id=" + mmiId, null, null, null, null);
			if (result.moveToFirst()) {
				String[] args = { mmiId.toString() };
				dbHelper.update(database, "listChartSelections", values, "mmchrt_mmi_item_id=?", args);
			} else {
				// The item id is added only on insert. On update the row is located by this id,
				// which stays unchanged.
				values.put("mmchrt_mmi_item_id", mmiId);
				dbHelper.insert(database, "listChartSelections", null, values);
			}
			result.close();
		} else {
			values.put("mabchrt_type", graphBundle.getInt("GRAPHTYPE", 0));
			values.put("mabchrt_xaxis", graphBundle.getInt("XAXIS", 0));
			values.put("mabchrt_yaxis1", graphBundle.getInt("YAXIS1", 0));
			values.put("mabchrt_yaxis2", graphBundle.getInt("YAXIS2", 0));
			values.put("mabchrt_yval2", graphBundle.getInt("YVALUE2", 0));
			values.put("mabchrt_yval3", graphBundle.getInt("YVALUE3", 0));
			values.put("mabchrt_yval4", graphBundle.getInt("YVALUE4", 0));
			values.put("mabchrt_yval5", graphBundle.getInt("YVALUE5", 0));
			values.put("mabchrt_pie", graphBundle.getInt("PIESELNLIST", 0));
			values.put("mabchrt_xaxis_acr", graphBundle.getInt("XAXISACR", 0));
			values.put("mabchrt_yaxis1_acr", graphBundle.getInt("YAXIS1ACR", 0));
			values.put("mabchrt_yaxis2_acr", graphBundle.getInt("YAXIS2ACR", 0));
			values.put("mabchrt_yval2_acr", graphBundle.getInt("YVALUE2ACR", 0));
			values.put("mabchrt_yval3_acr", graphBundle.getInt("YVALUE3ACR", 0));
			values.put("mabchrt_yval4_acr", graphBundle.getInt("YVALUE4ACR", 0));
			values.put("mabchrt_yval5_acr", graphBundle.getInt("YVALUE5ACR", 0));
			values.put("mabchrt_pie_acr", graphBundle.getInt("PIESELNLISTACR", 0));

			// Booleans are stored as 1 or 0. A missing flag is stored as 0.
			values.put("mabchrt_x_roll", (graphBundle.getBoolean("XROLL", false)?1:0));
			values.put("mabchrt_y_roll", (graphBundle.getBoolean("YROLL", false)?1:0));
			values.put("mabchrt_y2_roll", (graphBundle.getBoolean("Y2ROLL", false)?1:0));
			values.put("mabchrt_yval2_roll", (graphBundle.getBoolean("YVAL2ROLL", false)?1:0));
			values.put("mabchrt_yval3_roll", (graphBundle.getBoolean("YVAL3ROLL", false)?1:0));
			values.put("mabchrt_yval4_roll", (graphBundle.getBoolean("YVAL4ROLL", false)?1:0));
			values.put("mabchrt_yval5_roll", (graphBundle.getBoolean("YVAL5ROLL", false)?1:0));
			values.put("mabchrt_pie_roll", (graphBundle.getBoolean("PIEROLL", false)?1:0));


			//if new, insert this row. If existing, update this row
			Cursor result = database.query("mabChartSelections", advancedChartColumns, "mabchrt_mmi_item_id=" +mmiId, null, null, null, null);
			if (result.moveToFirst()) {
				String[] args = {mmiId.toString()};
				dbHelper.update(database, "mabChartSelections", values, "mabchrt_mmi_item_id=?", args);
			} else {
			    // The item id is added only on insert, as in the list-chart branch.
			    values.put("mabchrt_mmi_item_id", mmiId);
				dbHelper.insert(database, "mabChartSelections", null, values);
			}
			result.close();


		}


	}
	
	public Cursor getListChartSelection(Integer mmiId) {
		String[] args = { mmiId.toString() };
		Cursor result = database.query("listChartSelections", chartColumns, "mmchrt_mmi_item_id=?", args, null, null, null);
		return result;
	}
	
	/**
	 * Reads from the same table that saveGraphSelections writes to for the current useNewSpecs
	 * setting. If that setting changes between save and load, the saved row is not found.
	 */
	public Cursor getChartSelection(Integer mmiId) {
		if(SelectGraphSpecs.useNewSpecs == false) {
			return getListChartSelection(mmiId);
		} else {
			//return advanced chart selections
			String[] args = {mmiId.toString()};
			Cursor result = database.query("mabChartSelections", advancedChartColumns, "mabchrt_mmi_item_id=?", args, null, null, null);
			return result;
			
		}
	}

	/**
	 * Returns the display name for a chart key. toTypeId does the reverse mapping.
	 */
	public String getChartKeyName(Integer typeId) {
		
		return getFieldTypeName(typeId.intValue());
		
	}
	
	/**
	 * Maps a display name back to its type id by comparing it with getFieldTypeName for each id.
	 * Id 13 is tested straight after 1, so if 13 shares a name with any of 2 to 12, 13 wins. A
	 * name that matches none gives 0, so 0 must not be used as a real type id.
	 */
	public Integer toTypeId(String typeName) {
		Integer result = 0;
		
		if(typeName.equals(this.getFieldTypeName(1))) {
			result = 1;
		}
		else if(typeName.equals(this.getFieldTypeName(13))) {
			result = 13;
		}
		else if(typeName.equals(this.getFieldTypeName(2))) {
			result = 2;
		}
		else if(typeName.equals(this.getFieldTypeName(3))) {
			result = 3;
		}
		else if(typeName.equals(this.getFieldTypeName(4))) {
			result = 4;
		}
		else if(typeName.equals(this.getFieldTypeName(5))) {
			result = 5;
		}
		else if(typeName.equals(this.getFieldTypeName(6))) {
			result = 6;
		}
		else if(typeName.equals(this.getFieldTypeName(7))) {
			result = 7;
		}
		else if(typeName.equals(this.getFieldTypeName(8))) {
			result = 8;
		}
		else if(typeName.equals(this.getFieldTypeName(9))) {
			result = 9;
		}
		else if(typeName.equals(this.getFieldTypeName(10))) {
			result = 10;
		}
		else if(typeName.equals(this.getFieldTypeName(11))) {
			result = 11;
		}
		else if(typeName.equals(this.getFieldTypeName(12))) {
			result = 12;
		}

		return result;
		
		
	}
	
	/**
	 * Counts only user items: non-system rows that have a list config.
	 */
	public int countUserListItems() {
		String where = "mmi_system=0 AND mmi_listconfig_id IS NOT NULL";
		Cursor result = database.query("listItem", listItemColumns, where, null, null, null, null);
		int count = result.getCount();
		result.close();
		return count;
	}
	
	public Cursor getAllListItems() {
		Cursor result = database.query("listItem", listItemColumns, null, null, null, null, null);
		return result;
	}
	
	/**
	 * Returns only items that have a list config, including system items.
	 */
	public Cursor getListItemsWithConfig() {
		Cursor result = database.query("listItem", listItemColumns, "mmi_listconfig_id IS NOT NULL", null, null, null, null);
		return result;
	}


}
