package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Data-access layer over one SQLiteDatabase; versioned updates and inserts go through dbHelper,
 * while reads and the throwing insert use the database directly.
 */
public class ListDatabase {
	
	/**
	 * Drives how cursorToValues reads each column: INTEGER and BOOLEAN as int, FLOAT as float,
	 * DOUBLE and REAL as double, TEXT and DATETIME as string.
	 */
	enum ColumnType {INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL}; 
	
	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;
	
	/**
	 * Pattern for datetime text, e.g. "2000-01-31 13:05:09"; DATETIME columns are copied as raw
	 * strings, so stored values keep whatever text they hold.
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Type arrays are matched to name arrays by index in cursorToValues, so a name array must be
	 * no longer than the type array paired with it in getColumnTypes.
	 */
	static ColumnType[] miniAppColumnTypes = {ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,
		ColumnType.TEXT,ColumnType.BOOLEAN,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.DATETIME,ColumnType.DATETIME,
		ColumnType.INTEGER,ColumnType.INTEGER};

	static ColumnType[] screenColumnTypes = {ColumnType.INTEGER,ColumnType.TEXT,ColumnType.INTEGER,ColumnType.INTEGER,
			ColumnType.INTEGER,ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER};

	static ColumnType[] MAPP_MODULE_PROPERTY_TYPES = {ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.DATETIME,
			ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER};
																																						
	static ColumnType[] MINI_APP_USER_TYPES = {ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.TEXT,ColumnType.TEXT,ColumnType.INTEGER,
			ColumnType.BOOLEAN,ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER};

	/**
	 * Column lists also act as copy schemas for cursorToValues; every name here must exist in the
	 * source cursor or getColumnIndex returns -1.
	 */
	private static String[] miniAppColumns = {"_id","mapp_listitem_id","created_datetime","mapp_icon_file",
		"mapp_start_screen_id","mapp_uuid","mapp_share_type","mapp_shared_db_resid",
		"mapp_shared_db_last_sync","updated_datetime","created_version","updated_version","mapp_shared_db_last_sync_v"};
	
	private static String[] userGroupColumns = {"_id","mapp_ug_mapp_id","mapp_ug_name","created_datetime","updated_datetime",
		"created_version","updated_version","mapp_ug_inv_only"};
	
	private static String[] groupUserColumns = {"_id","mapp_gu_user_id","mapp_gu_ug_id","mapp_gu_owner","created_datetime",
		"updated_datetime","created_version","updated_version"};
	
	private static String[] userNotifColumns = {"_id","mapp_unotif_listitem_id","mapp_unotif_user_id","mapp_unotif_cleared_date",
		"created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] screenColumns = {"_id","mapp_screen_mapp_id","mapp_screen_layout_screen","mapp_screen_title",
		"mapp_screen_seqnum","mapp_screen_virtual","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] moduleColumns = {"_id","mapp_module_listitem_id","mapp_module_type","mapp_module_mapp_id",
		"mapp_module_is_usr_lvl","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] modulePropertyColumns = {"_id","mapp_module_property_type","mapp_module_property_integer",
		"mapp_module_property_text","mapp_module_property_boolean","mapp_module_property_module_id",
		"mapp_module_property_third_party","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] propertyColumns = {"_id","mapp_property_type","mapp_property_integer",
		"mapp_property_text","mapp_property_boolean","mapp_property_mapp_id",
		"mapp_property_third_party","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] screenPropertyColumns = {"_id","mapp_screen_property_type","mapp_screen_property_integer",
		"mapp_screen_property_text","mapp_screen_property_boolean","mapp_screen_property_screen_id",
		"mapp_screen_property_third_party","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] moduleScreenColumns = {"_id","mapp_modscreen_module_id",
		"mapp_modscreen_screen_id","mapp_modscreen_module_position","created_datetime","updated_datetime",
		"created_version","updated_version"};
	
	private static String[] menuScreenColumns = {"_id","mapp_menuscreen_parent_screen_id",
		"mapp_menuscreen_child_screen_id","created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] NOTEPAD_COLUMNS = {"_id","npd_text","npd_updated_datetime","npd_fcreated_datetime",
		"npd_screated_datetime"};

	private static String[] connectionColumns = {"_id","mmc_text","mmi_parent_id","mmi_child_id","mmc_connection_type",
		"created_datetime","updated_datetime","created_version","updated_version"};
	
	private static String[] configurationColumns = {"_id","mmcfg_default_yesno","mmcfg_title","mmcfg_created_datetime",
		"mmcfg_valid_yesno","mmcfg_ordering","mmcfg_todo_list","mmcfg_system_list","mmcfg_default_type",
		"mmcfg_description","updated_datetime","created_version","updated_version"};

	private static String[] configFieldColumns = {"_id","mmcfg_ifld_config_id",
        "mmcfg_ifld_config_fld_id","mmcfg_ifld_import_config_fld_id",
        "mmcfg_ifld_type","mmcfg_ifld_type_value",
        "created_datetime","updated_datetime","created_version","updated_version"};    

    /**
     * Upserts one property row keyed by owner id and property type; returns false when the value's
     * Java type does not fit the property's data type or the write fails.
     */
    public boolean saveProperty(long record_id, int property_type, Object value, int mode) {		
		
		String[] whereArgs = new String[2];		
		// The id is narrowed to int for the where clause, so ids above Integer.MAX_VALUE wrap and
		// match the wrong row while the saved value keeps the full long.
		whereArgs[0] = ((Integer)((int)record_id)).toString();
		whereArgs[1] = ((Integer)property_type).toString();
		
		ContentValues valuesToSave = new ContentValues();
		// Data type 0 is text, 1 is integer, 2 is boolean; any other result leaves success false
		// and nothing is written.
		int internal_data_type = AppUtils.getPropertyDataType(property_type);
		
		String saveField = "";
		String propertyIntegerFields = "";
		String boolean_value = "";
		String recordIdColumn = "";
		String recordTypeColumn = "";
		String tableName = "";
		// An unknown mode leaves the table name empty; since the value type check runs first, the
		// query below then fails on a blank table rather than being skipped.
		String[] columns = {};
		// mode selects module (0), mini-app (1) or screen (2) properties
		switch(mode)
		{		
			case 0:
				saveField = "mapp_module_property_text";
				boolean_value = "mapp_module_property_boolean";
				propertyIntegerFields = "mapp_module_property_integer";
				recordIdColumn = "mapp_module_property_module_id";
				recordTypeColumn = "mapp_module_property_type";
				tableName = "miniAppModuleProperty";
				columns = modulePropertyColumns;
				break;
			case 1:
				saveField = "mapp_property_text";
				boolean_value = "mapp_property_boolean";
				propertyIntegerFields = "mapp_property_integer";
				recordIdColumn = "mapp_property_mapp_id";
				recordTypeColumn = "mapp_property_type";
				tableName = "miniAppProperty";
				columns = propertyColumns;
				break;
			case 2:
				saveField = "mapp_screen_property_text";
				boolean_value = "mapp_screen_property_boolean";
				propertyIntegerFields = "mapp_screen_property_integer";			
				recordIdColumn = "mapp_screen_property_screen_id";
				recordTypeColumn = "mapp_screen_property_type";
				tableName = "miniAppScreenProperty";
				columns = screenPropertyColumns;
				break;
		}
		
		boolean success = false;
		
		switch(internal_data_type)
		{
		
			case 0: // String
				if(value instanceof String)
				{
					valuesToSave.put(saveField, (String)value);
					success = true;
				}
				break;
			case 1: // Integer
				if(value instanceof Integer)
				{
					valuesToSave.put(propertyIntegerFields, (Integer)value);
					success = true;
				} else if(value instanceof Long)
				{
					valuesToSave.put(propertyIntegerFields, (Long)value);
					success = true;
				} else if(value instanceof String)
				{
					// A "#" anywhere marks a colour; every "#" is stripped and the rest parsed as
					// base 16, e.g. "#FF0000" becomes 16711680 and "#80FF0000" becomes 2164195328,
					// which needs the long.
					if(((String)value).contains("#"))
					{
						// and convert from hex string to integer
						String hex_col = ((String)value);
						hex_col = hex_col.replace("#", "");
						// Non-hex text throws NumberFormatException out of this method; nothing
						// here catches it.
						long longColor = Long.parseLong(hex_col, 16);
						valuesToSave.put(propertyIntegerFields, longColor);
						success = true;
					} else if(((String)value).equals(""))
					{
						// empty string - treat as zero
						valuesToSave.put(propertyIntegerFields, 0);
						success = true;
					} else
					{
						// Plain decimal text only; values outside int range or with stray
						// characters throw NumberFormatException.
						Integer intValue = Integer.valueOf(((String)value));
						valuesToSave.put(propertyIntegerFields, intValue);
						success = true;
					}
				}
				break;
			case 2: // Boolean
				if(value instanceof Boolean)
				{
					// Booleans are stored as 1 or 0, matching the "== 1" reads used for flags
					// elsewhere in this class.
					int boolean_value_int = ((Boolean)value) ? 1 : 0;
					valuesToSave.put(boolean_value, boolean_value_int);
					success = true;
				}
				break;
		}
		
		if(success)
		{
			// Owner id and type are written on both paths so an insert creates a complete key and
			// an update leaves it unchanged.
			valuesToSave.put(recordIdColumn, (long)record_id);
			valuesToSave.put(recordTypeColumn, property_type);
			
			String selection = recordIdColumn + "=? AND " + recordTypeColumn + "=?"; 
			
			Cursor cursor = this.database.query(tableName, columns, selection, whereArgs, null, null, null);
			// Existence check decides update versus insert; the update must touch exactly one row,
			// so duplicate keyed rows make the save report failure.
			if(cursor.moveToFirst())
			{
				if(this.dbHelper.updateRecordVersioned(database, tableName, valuesToSave, selection, whereArgs) == 1)
				{
					// ok
				} else
				{
					success = false;
				}
			} else
			{
				long created_id = this.dbHelper.insertRecord(database, tableName, null, valuesToSave);
				if(created_id == -1)
				{
					// an error occurred!
					success = false;
				}
			}
			// Closed only inside the success branch because the cursor is only opened there.
			cursor.close();
		}
		
		return success;
	}

	public int updateScreenSeqnum(Integer screen_id, int seqnum_num)
	{
		String[] whereArgs = {screen_id.toString()};
		
		ContentValues valuesToSave = new ContentValues();
		valuesToSave.put("mapp_screen_seqnum", seqnum_num);
		
		return dbHelper.updateRecordVersioned(database, "miniAppScreen", valuesToSave, "_id=?", whereArgs);
	}
	
	public Cursor queryMiniApp(Long _id)
	{
		String[] whereArgs = new String[1];
		whereArgs[0] = _id.toString();
		return database.query("miniApp", miniAppColumns, "_id=?", whereArgs, null, null, null);
	}

	/**
	 * Copies one cursor row into ContentValues using this table's known column list; unknown
	 * tables yield an empty set.
	 */
	ContentValues cursorToValues(String table, Cursor cursor, boolean autoincrement) {
		ContentValues cv = new ContentValues();
		
		String[] colnames = getColumnNames(table);
		ColumnType[] coltypes = getColumnTypes(table);
		
		if (colnames != null && coltypes != null) {
			for (int i = 0; i < colnames.length; i++) {
				
				// ignore the _id field - will be allocated anyway
				if (!((colnames[i].equals("_id")) && autoincrement)) {
					// NULLs are carried over as NULL instead of being turned into 0 or an empty
					// string by the typed getters.
					if (cursor.isNull(cursor.getColumnIndex(colnames[i]))) {
						cv.putNull(colnames[i]);
					} else {
						switch (coltypes[i]) {
						case INTEGER:
						case BOOLEAN:
							cv.put(colnames[i], cursor.getInt(cursor.getColumnIndex(colnames[i])));
							Log.d("copyDatabaseTableItem()", "putting to column " + colnames[i] + " : int value = " + cursor.getInt(cursor.getColumnIndex(colnames[i])));
							break;
						case FLOAT:
							cv.put(colnames[i], cursor.getFloat(cursor.getColumnIndex(colnames[i])));
							break;
						case DOUBLE:
						case REAL:
							cv.put(colnames[i], cursor.getDouble(cursor.getColumnIndex(colnames[i])));
							break;
						case TEXT:
						case DATETIME:
							cv.put(colnames[i], cursor.getString(cursor.getColumnIndex(colnames[i])));
							break;
						}
					}
				}
			}
		}
		return cv;
	}

	/**
	 * Maps a table name to its column name array; returns null for names not listed, which callers
	 * treat as "copy nothing".
	 */
	private String[] getColumnNames(String table) {
		String[] colnames = null;
		if (table.equals("listItem")) { colnames = listItemColumns; }
		else if (table.equals("miniAppUserGroup")) { colnames = userGroupColumns; }
		else if (table.equals("miniAppGroupUser")) { colnames = groupUserColumns; }
		else if (table.equals("miniAppUserNotif")) { colnames = userNotifColumns; }
		else if (table.equals("miniAppUser")) { colnames = miniAppUserColumns; }			
		else if (table.equals("listConnection")) { colnames = connectionColumns; }			
		else if (table.equals("listConfiguration")) { colnames = configurationColumns; }			
		else if (table.equals("listConfigFields")) { colnames = listConfigFieldColumns; }
		else if (table.equals("listItemFields")) { colnames = listItemFieldColumns; }
		else if (table.equals("listConfigFieldImports")) { colnames = configFieldColumns; }
		else if (table.equals("notepad")) { colnames = NOTEPAD_COLUMNS; }
		else if (table.equals("listChartSelections")) { colnames = chartColumns; }
		else if (table.equals("mabChartSelections")) { colnames = advancedChartColumns; }
		else if (table.equals("miniApp")) { colnames = miniAppColumns; }
		else if (table.equals("miniAppScreen")) { colnames = screenColumns; }
		else if (table.equals("miniAppModule")) { colnames = moduleColumns; }
		else if (table.equals("miniAppModScreen")) { colnames = moduleScreenColumns; }
		else if (table.equals("miniAppModuleProperty")) { colnames = modulePropertyColumns; }
		else if (table.equals("miniAppMenuScreen")) { colnames = menuScreenColumns; }
		else if (table.equals("miniAppScreenProperty")) { colnames = screenPropertyColumns; }
		else if (table.equals("miniAppProperty")) { colnames = propertyColumns; }
		return colnames;
	}

	/**
	 * Must stay index-aligned with getColumnNames for each table; the listItem types switch on a
	 * global flag, so both type arrays must fit listItemColumns.
	 */
	private ColumnType[] getColumnTypes(String table) {
		ColumnType[] coltypes = null;
		if (table.equals("listItem")) { 
			if (AppContextProvider.useRealListItemTypes) {
				coltypes = listItemTypesWithReal; 
			} else {
				coltypes = listItemTypes; 
			}
		}
		else if (table.equals("miniAppUser")) { coltypes = listConfigFieldColumnTypes; }
		else if (table.equals("miniAppUserGroup")) { coltypes = MOD_SCREEN_COLUMN_TYPES; }
		else if (table.equals("miniAppGroupUser")) { coltypes = MAPP_MODULE_TYPES; }
		else if (table.equals("miniAppUserNotif")) { coltypes = MAPP_MODULE_PROPERTY_TYPES; }
		else if (table.equals("listConnection")) { coltypes = screenColumnTypes; }
		else if (table.equals("listConfiguration")) { coltypes = CONFIGURATION_COLUMN_TYPES; }
		else if (table.equals("listConfigFields")) { coltypes = advancedChartTypes; }
		else if (table.equals("listItemFields")) { coltypes = miniAppColumnTypes; }
		else if (table.equals("listConfigFieldImports")) { coltypes = APP_COLUMN_TYPES; }
		else if (table.equals("notepad")) { coltypes = MODULE_COLUMN_TYPES; }
		else if (table.equals("listChartSelections")) { coltypes = listItemColumnTypes; }
		else if (table.equals("mabChartSelections")) { coltypes = screenTypes; }
		else if (table.equals("miniApp")) { coltypes = listConfigurationColumnTypes; }
		else if (table.equals("miniAppScreen")) { coltypes = MINI_APP_USER_TYPES; }
		else if (table.equals("miniAppModule")) { coltypes = NOTEPAD_TYPES; }
		else if (table.equals("miniAppModScreen")) { coltypes = modScreenColumnTypes; }
		else if (table.equals("miniAppModuleProperty")) { coltypes = LIST_CHART_TYPES; }
		else if (table.equals("miniAppMenuScreen")) { coltypes = SCREEN_COLUMN_TYPES; }
		else if (table.equals("miniAppScreenProperty")) { coltypes = MAB_CHART_TYPES; }
		else if (table.equals("miniAppProperty")) { coltypes = propertyColumnTypes; }
		return coltypes;
		}
	
	/**
	 * Copies a row keeping the source _id, with foreign keys off; false means the insert failed
	 * and was logged.
	 */
	public boolean tryInsertRow(String table,Cursor cursor) {
		long saveResult = insertOrThrowWithFlag(table, cursor, false);
		if (saveResult == -1)
			return false;
		else
			return true;
	}
	
	/**
	 * Returns -1 on failure instead of throwing, since insertOrThrowWithFlag catches the
	 * SQLException.
	 */
	public long insertRowOrThrow(String table,Cursor cursor) {
		return insertOrThrowWithFlag(table, cursor, true);
	}
	
	/**
	 * Copies a row letting the database assign a new _id, through the helper's insert.
	 */
	public long insertRow(String table,Cursor cursor) {
		return this.insertWithWriter(table, cursor, true);
	}
	
	private long insertWithWriter(String table,Cursor cursor,boolean db_auto_increment) {
		long insert_id = -1;
		
		ContentValues values = cursorToValues(table, cursor, db_auto_increment);
		
		try {
			insert_id = this.dbHelper.insertRecord(database, table,null, values);			
		}catch(SQLException e) {
			e.printStackTrace();
		}
		
		return insert_id;
	}
	
	private long insertOrThrowWithFlag(String table,Cursor cursor,boolean db_auto_increment) {
		long insert_id = -1;
		
		// foreign key checks are switched off before the row is copied in
		database.execSQL("PRAGMA foreign_keys=OFF;");
		ContentValues values = cursorToValues(table, cursor, db_auto_increment);
		
		try {
			insert_id = this.database.insertOrThrow(table,null, values);
		}catch(SQLException e) {
			// Failures are recorded in the audit log under code 7 and the method returns -1.
			AuditLog.logItem(7, 0, e.toString(), true);
			e.printStackTrace();
		}

		return insert_id;
	}	

    public Cursor queryItemFields(int item_id)
    {
    	String[] whereArgs = {((Integer)item_id).toString()};
		return database.query("listItemFields", listItemFieldColumns, "mmi_item_id=?", whereArgs, null, null, null);    	
    }

    public String getItemNotes(int _id)
    {
    	String[] whereArgs = {((Integer)_id).toString()};
    	Cursor cursor = database.query("listItem", listItemColumns, "_id=?", whereArgs, null, null, null);
    	// Empty string when no item has this id; a stored NULL notes value comes back as null.
    	String notes = "";
    	if(cursor.moveToFirst())
    	{
    		notes = cursor.getString(cursor.getColumnIndex("mmi_notes"));
    	}
    	cursor.close();
    	return notes;
    }

    public MapLocation getItemMapLocation(int _id)
    {
    	String[] whereArgs = {((Integer)_id).toString()};
    	Cursor cursor = database.query("listItem", listItemColumns, "_id=?", whereArgs, null, null, null);
    	// Null when no item has this id.
    	MapLocation mapLoc = null;
    	if(cursor.moveToFirst())
    	{
    		mapLoc = new MapLocation(cursor.getDouble(cursor.getColumnIndex("mmi_map_lat")),cursor.getDouble(cursor.getColumnIndex("mmi_map_long")),
    				cursor.getFloat(cursor.getColumnIndex("mmi_map_zoom")),cursor.getInt(cursor.getColumnIndex("mmi_map_type")));
    	}
    	cursor.close();
    	return mapLoc;
    }

    public void setItemMapLocation(long item_id, MapLocation mapLoc)
    {
    	String[] whereArgs = {((Long)item_id).toString()};
    	ContentValues values = new ContentValues();
    	// A null location still runs the update, with no map columns set.
    	if(mapLoc != null)
    	{
    		values.put("mmi_map_lat", mapLoc.getPosition().latitude);
    		values.put("mmi_map_long", mapLoc.getPosition().longitude);
    		values.put("mmi_map_type", mapLoc.getMapType());
    		values.put("mmi_map_zoom", mapLoc.getZoom());
    	}
    	dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs);
    }

    public ArrayList<MabUser> getUsers(long app_id)
    {
    	ArrayList<MabUser> users = new ArrayList<MabUser>();

    	Cursor cursor = queryUsersByApp(app_id);

		// Builds every user of the app; on an empty cursor moveToFirst fails and isAfterLast is
		// already true, so an empty list comes back.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) 
		{
			MabUser user = new MabUser(cursor.getLong(cursor.getColumnIndex("_id")),app_id,cursor.getInt(cursor.getColumnIndex("mapp_user_role")),
				cursor.getString(cursor.getColumnIndex("mapp_user_email")),cursor.getString(cursor.getColumnIndex("mapp_user_name")),
				cursor.getString(cursor.getColumnIndex("mapp_user_pwd")),(cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser")) == 1 ? true : false), (cursor.getInt(cursor.getColumnIndex("mapp_user_no_ads_purchased")) == 1 ? true : false));
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		
		return users;
    }

    public Cursor queryUsersByRole(long _mapp_id,int _user_role,Integer secondary_role)
    {    	
		// A null secondary role limits the match to one role; otherwise either role matches.
		// Results are ordered by name.
		if(secondary_role == null)
		{
			String[] whereArgs = {((Long)_mapp_id).toString(),((Integer)_user_role).toString()};    	
			return database.query("miniAppUser", miniAppUserColumns, "mapp_user_mapp_id=? AND mapp_user_role=?", whereArgs, null, null, "mapp_user_name");			
		} else
		{
			String[] whereArgs = {((Long)_mapp_id).toString(),((Integer)_user_role).toString(),((Integer)secondary_role).toString()};    	
			return database.query("miniAppUser", miniAppUserColumns, "mapp_user_mapp_id=? AND (mapp_user_role=? OR mapp_user_role=?)", whereArgs, null, null, "mapp_user_name");		
		}
    }

    public ArrayList<MabUser> listUsersByDefaultRole(long _mapp_id)
    {
    	ArrayList<MabUser> users = new ArrayList<MabUser>();

    	Cursor cursor = queryUsersWithRole(_mapp_id, OptionTable.GROUP_EMPTY);

		cursor.moveToFirst();
		while(!cursor.isAfterLast()) 
		{
			MabUser user = new MabUser(cursor.getLong(cursor.getColumnIndex("_id")),_mapp_id,cursor.getInt(cursor.getColumnIndex("mapp_user_role")),
				cursor.getString(cursor.getColumnIndex("mapp_user_email")),cursor.getString(cursor.getColumnIndex("mapp_user_name")),
				cursor.getString(cursor.getColumnIndex("mapp_user_pwd")),(cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser")) == 1 ? true : false), (cursor.getInt(cursor.getColumnIndex("mapp_user_no_ads_purchased")) == 1 ? true : false));
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();

		return users;
    }
    
    public Cursor queryUserByEmail(String email,long app_context_id)
    {
    	if(email != null)
        {    	
	    	// Email match ignores case by upper-casing both sides with a fixed locale, so the
	    	// result does not depend on the device language.
	    	String[] whereArgs = {email.toUpperCase(Locale.ENGLISH),((Integer)((int)app_context_id)).toString()};
			return database.query("miniAppUser", miniAppUserColumns, "UPPER(mapp_user_email)=? AND mapp_user_mapp_id=?", whereArgs, null, null, null);
        } else return null;
    }
    
    public MabUser findUserByEmail(String email,long app_context_id,boolean autocreate)
    {
    	MabUser result_user = null;
    	if(email != null)
    	{
	    	Cursor cursor = queryUserByEmail(email, app_context_id);
			cursor.moveToFirst();
			// If several rows share the email, the last one read wins.
			while(!cursor.isAfterLast()) 
			{
				result_user = new MabUser(cursor.getLong(cursor.getColumnIndex("_id")),app_context_id,cursor.getInt(cursor.getColumnIndex("mapp_user_role")),
					cursor.getString(cursor.getColumnIndex("mapp_user_email")),cursor.getString(cursor.getColumnIndex("mapp_user_name")),
					cursor.getString(cursor.getColumnIndex("mapp_user_pwd")),(cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser")) == 1 ? true : false),(cursor.getInt(cursor.getColumnIndex("mapp_user_no_ads_purchased")) == 1 ? true : false)); 
				cursor.moveToNext();
			}
			cursor.close();
			
			if(result_user == null)
			{
				// An auto-created user has id -1 and role 3 and exists only in memory; it is not
				// saved here.
				if(autocreate)
				{
					// create user
					result_user = new MabUser(-1, app_context_id, 3, email, "", "",false,false);
				}
			}
    	}
		return result_user;
    }

    public Cursor queryUserById(long user_id)
    {
    	String[] whereArgs = {((Integer)((int)user_id)).toString()};
		return database.query("miniAppUser", miniAppUserColumns, "_id=?", whereArgs, null, null, null);    	
    }

    public String getUserName(long user_id)
    {
    	String[] whereArgs = {((Integer)((int)user_id)).toString()};
    	Cursor cursor = database.query("miniAppUser", miniAppUserColumns, "_id=?", whereArgs, null, null, null);
    	String name = "";
    	if(cursor.moveToFirst())
    	{
    		name = cursor.getString(cursor.getColumnIndex("mapp_user_name"));
    	}
    	cursor.close();
    	return name;
    }

    public int getUserRole(long user_id)
    {
    	String[] whereArgs = {((Integer)((int)user_id)).toString()};
    	Cursor cursor = database.query("miniAppUser", miniAppUserColumns, "_id=?", whereArgs, null, null, null);
    	// -1 means no user has this id.
    	int role = -1;
    	if(cursor.moveToFirst())
    	{
    		role = cursor.getInt(cursor.getColumnIndex("mapp_user_role"));
    	}
    	cursor.close();
    	return role;    	
    }

    public MabUser findRoleZeroUser(long mapp_id)
    {
    	MabUser result_user = null;
    	// A mapp_id of -1 searches every app for a role 0 user; the returned user still carries -1
    	// as its app id.
    	String selection = "mapp_user_role=0";
    	String[] whereArgs = {((Integer)((int)mapp_id)).toString()};
    	if(mapp_id != -1L)
    	{
    		selection+=" AND " + "mapp_user_mapp_id" + "=?";
    	}
    	Cursor cursor = this.database.query("miniAppUser", miniAppUserColumns, selection, (mapp_id == -1L ? null : whereArgs), null, null, null);
    	cursor.moveToFirst();
    	// The last matching row wins when more than one user has role 0.
    	while(!cursor.isAfterLast()) 
    	{
    		result_user = new MabUser(cursor.getLong(cursor.getColumnIndex("_id")),mapp_id,cursor.getInt(cursor.getColumnIndex("mapp_user_role")),
    			cursor.getString(cursor.getColumnIndex("mapp_user_email")),cursor.getString(cursor.getColumnIndex("mapp_user_name")),
    			cursor.getString(cursor.getColumnIndex("mapp_user_pwd")),(cursor.getInt(cursor.getColumnIndex("mapp_user_advertiser")) == 1 ? true : false),(cursor.getInt(cursor.getColumnIndex("mapp_user_no_ads_purchased")) == 1 ? true : false)); 
    		cursor.moveToNext();
    	}
    	cursor.close();
    	return result_user;
    }

    public void setUserAdvertiser(long user_id,boolean is_advertiser,String ad_title)
    {
    	String[] whereArgs = {((Integer)((int)user_id)).toString()};
		ContentValues values = new ContentValues();
    	values.put("mapp_user_advertiser", (is_advertiser ? 1 : 0));		
    	// Clearing the advertiser flag also blanks the ad title, whatever title is passed in.
    	values.put("mapp_user_ad_title", (!is_advertiser ? "" : ad_title));
    	this.dbHelper.updateRecordVersioned(database, "miniAppUser", values, "_id=?", whereArgs);
    }

    public void setUserRole(long user_id,int role)
    {
    	String[] whereArgs = {((Integer)((int)user_id)).toString()};
		ContentValues values = new ContentValues();
    	values.put("mapp_user_role", role);		
    	this.dbHelper.updateRecordVersioned(database, "miniAppUser", values, "_id=?", whereArgs);
    }
}
