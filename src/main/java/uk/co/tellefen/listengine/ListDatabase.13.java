package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.catalistapp.mab.R;

public class ListDatabase {

	/**
	 * The schema version depends on the graph-spec switch. Going from 45 to 44 triggers
	 * onDowngrade, which drops mabChartSelections.
	 */
	private static final int dbVersion = SelectGraphSpecs.useNewSpecs ? 45 : 44;

	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String DATETIME_ZONE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
	public static String DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Each ColumnType array lists the type of each column of its table in order. Keep the order in
	 * step with the column lists.
	 */
	static ColumnType[] miniAppColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME, 
		ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] screenColumnTypes = {ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME,
		ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] MODULE_COLUMN_TYPES = {ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.DATETIME};
	static ColumnType[] listConfigurationColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.TEXT, ColumnType.INTEGER, 
		ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] listConfigFieldColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, 
		ColumnType.TEXT, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME,
		ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] MOD_SCREEN_COLUMN_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, 
		ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.BOOLEAN};
	static ColumnType[] LIST_CHART_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, 
		ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
	static ColumnType[] MAB_CHART_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, 
		ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
	
	private static String [] miniAppColumns = {
		"_id",
		"mapp_listitem_id",
		"created_datetime",
		"mapp_icon_file",
		"mapp_start_screen_id",
		"mapp_uuid",
		"mapp_share_type",
		"mapp_shared_db_resid",
		"mapp_shared_db_last_sync",
		"updated_datetime",
		"created_version",
		"updated_version",
		"mapp_shared_db_last_sync_v"
	};
	
	private static String [] connectionColumns = {
		"_id",
		"mmc_text",
		"mmi_parent_id",
		"mmi_child_id",
		"mmc_connection_type",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version"
	};

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * The codes 1 to 13 map to localized field type names. Any other code gives an empty string.
	 */
	static String getFieldTypeName(int type_value) {
		Context context = AppContextProvider.getAppContext();
		switch (type_value) {
		case 1:
			return context.getString(R.string.template_field_type_text);
		case 2:
			return context.getString(R.string.template_field_type_selection);
		case 3:
			return context.getString(R.string.template_field_type_date);
		case 4:
			return context.getString(R.string.template_field_type_tickbox);
		case 5:
			return context.getString(R.string.template_field_type_time);
		case 6:
			return context.getString(R.string.template_field_type_number);
		case 7:
			return context.getString(R.string.template_field_type_selfselection);
		case 8:
			return context.getString(R.string.template_field_type_calculated_number);
		case 9:
			return context.getString(R.string.template_field_type_constant_number);
		case 10:
			return context.getString(R.string.template_field_type_running_calc);
		case 11:
			return context.getString(R.string.template_field_type_final_calc);
		case 12:
			return context.getString(R.string.template_field_type_math_function);
		case 13:
			return context.getString(R.string.template_field_type_long_text);
		default:
			return "";
		}
	}

	public static boolean hasFlag(int type_flags, int checked_flag) {

		// This is true when any bit of checked_flag is set in type_flags. A checked_flag of 0
		// always gives false.
		return (type_flags & checked_flag) != 0;
	}
	
	// swaps text/selection (1/2), date/tickbox (3/4) and number/self-selection (6/7)
	private int swapTypeCode(int type_value) {
		// Codes that are not swapped (5 and 8 upward) are returned unchanged. Applying the swap
		// twice gives back the original code.
		int swappedCode = type_value;
		switch (type_value) {
		case 1:
			swappedCode = 2;
			break;
		case 2:
			swappedCode = 1;
			break;
		case 3:
			swappedCode = 4;
			break;
		case 4:
			swappedCode = 3;
			break;
		case 6:
			swappedCode = 7;
			break;
		case 7:
			swappedCode = 6;
			break;
		default:
			break;
		}
		
		return swappedCode;
	}
	
	enum ColumnType {
		INTEGER,
		DATETIME,
		TEXT,
		BOOLEAN,
		DOUBLE,
		FLOAT,
		REAL,
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		boolean isDefaultDb = false;
		private String cachedOwnerKey = "";
		Context context;
		
		public DatabaseHelper(Context context, String dbName) {
			// A null name selects the default database, and only that database gets the seeded
			// configurations in onCreate.
			super(context, dbName == null ? "listEngineDb" : dbName, null, ListDatabase.dbVersion);
			this.isDefaultDb = dbName == null;
			this.context = context;
		}
		
		public int deleteRecords(SQLiteDatabase db, String tableName, String whereClause, String [] whereArgs) {

			// The owner key is fetched once and then cached on this helper. A later user change is
			// not picked up unless the key is still empty.
			if (cachedOwnerKey.equals(""))
				cachedOwnerKey = AppContextProvider.getInstance().getCurrentUserId();
			
			int result;
			if (AppContextProvider.sharedSyncEnabled)
			{
				long maxMillis = 0;
				if (AppContextProvider.getInstance().isSharedDatabase())
				{
					Cursor c = db.query("miniApp", miniAppColumns, null, null, null, null, null);
					if (c.moveToFirst())
						maxMillis = c.getLong(c.getColumnIndex("mapp_shared_db_last_sync_v"));
					c.close();
				}
				result = deleteRecordsTracked(db, tableName, whereClause, whereArgs, cachedOwnerKey, maxMillis);
			}
			else
			{
				result = deleteRecordsTracked(db, tableName, whereClause, whereArgs, cachedOwnerKey, AppContextProvider.getInstance().getMaxAdsMillis());
			}
			
			return result;
		}
		
		public int deleteRecordsForUser(SQLiteDatabase db, String tableName, String whereClause, String [] whereArgs) {

			// Deletes are attributed to the last user and checked against the listing timestamp
			// rather than the cached owner key and local version.
			return deleteRecordsTracked(db, tableName, whereClause, whereArgs, AppContextProvider.getInstance().getLastUserId(), 
                    	AppContextProvider.getInstance().getListingTimestamp());
		}
		
		public int deleteRecordsTracked(SQLiteDatabase db, String tableName, String whereClause, String [] whereArgs, String ownerKey, long maxSync) {

			// Only log deletes of records whose created_version <= maxSync
			if (ownerKey != null && !ownerKey.equals("")) {

                AccountUtils.openDeletionLog(ownerKey, true);
				// The query uses the same where clause and args as the delete below, so the log
				// covers exactly the rows about to be removed. It must run before the delete,
				// because afterwards the rows are gone.
				Cursor c = db.query(true, tableName, new String [] { "_id", "created_version" }, whereClause, whereArgs, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					// created_version is read as an int and compared to a long ceiling. Records
					// created after the ceiling are deleted without being logged.
					if (c.getInt(1) <= maxSync) {

                        AccountUtils.logDeletedRecord(ownerKey, c.getLong(0), tableName);
					}
					c.moveToNext();
				}
				c.close();
			}	
			
			return db.delete(tableName, whereClause, whereArgs);
		}
		
		public long insertRecord(SQLiteDatabase db, String tableName, String dummyColumnNull, ContentValues tableValues) {

			if (AppContextProvider.sharedSyncEnabled)
			{
				long maxMillis = 0;
				if (AppContextProvider.getInstance().isSharedDatabase())
				{
					Cursor c = db.query("miniApp", miniAppColumns, null, null, null, null, null);
					if (c.moveToFirst())
						maxMillis = c.getLong(c.getColumnIndex("mapp_shared_db_last_sync_v"));
					c.close();
				}
				// In shared-sync mode the version ceiling comes from the first miniApp row, or 0
				// when the database is not shared or the table is empty.
				ListDatabase.DatabaseHelper.stampCreate(tableValues, tableName, false, maxMillis);
			}
			else
				ListDatabase.DatabaseHelper.stampCreateNoSync(tableValues, tableName, false);
			return db.insert(tableName, dummyColumnNull, tableValues);
		}
		
		public long insertRecordVersioned(SQLiteDatabase db, String tableName, String dummyColumnNull, ContentValues tableValues) {

			// This always stamps as from the server, using the listing timestamp + 1, regardless
			// of the sync mode.
			ListDatabase.DatabaseHelper.stampCreateNoSync(tableValues, tableName, true);
			
			return db.insert(tableName, dummyColumnNull, tableValues);
		}
		
		public int updateRecord(SQLiteDatabase db, String tableName,
				ContentValues tableValues, String whereClause, String [] whereArgs) {

			// Despite the method name, this stamps as from the server (listing timestamp + 1).
			ListDatabase.DatabaseHelper.stampUpdatedVersion(tableValues, true);
			
			return db.update(tableName, tableValues, whereClause, whereArgs);
		}
		
		public int updateRecordVersioned(SQLiteDatabase db, String tableName,
				ContentValues tableValues, String whereClause, String [] whereArgs) {

			if (AppContextProvider.sharedSyncEnabled)
			{
				long maxMillis = 0;
				if (AppContextProvider.getInstance().isSharedDatabase())
				{
					Cursor c = db.query("miniApp", miniAppColumns, null, null, null, null, null);
					if (c.moveToFirst())
						maxMillis = c.getLong(c.getColumnIndex("mapp_shared_db_last_sync_v"));
					c.close();
				}
				ListDatabase.DatabaseHelper.stampUpdate(tableValues, tableName, false, maxMillis);
			}
			else
				ListDatabase.DatabaseHelper.stampUpdatedVersion(tableValues, false);
			
			return db.update(tableName, tableValues, whereClause, whereArgs);
		}
		
		private static void stampUpdate(ContentValues tableValues, String tableName, 
				boolean fromServer, long maxMillis) {

			tableValues.put("updated_datetime", 
					formatNow(DATETIME_FORMAT));
			tableValues.put("updated_version", 
					fromServer ? AppContextProvider.getInstance().getListingTimestamp() + 1 : maxMillis + 1);
			
			// The UTC column is only touched for listItem rows, and only when UTC timestamps are
			// enabled. A null column name from getUpdatedUtcColumn is skipped.
			if (tableName.equals("listItem") && AppContextProvider.utcTimestampsEnabled) {

				String utcColumnName = getUpdatedUtcColumn(tableName);
				if (utcColumnName != null)
					tableValues.put(utcColumnName, currentUtcMillis());
			}
		}
		
		private static void stampUpdatedVersion(ContentValues tableValues, boolean fromServer) {

			tableValues.put("updated_datetime", formatNow(DATETIME_FORMAT));
			tableValues.put("updated_version", 
				fromServer ? AppContextProvider.getInstance().getListingTimestamp() + 1 : AppContextProvider.getInstance().getMaxAdsMillis() + 1);
		}
		
		private static void stampCreate(ContentValues tableValues, String tableName, boolean fromServer, long maxMillis) {

			// With UTC timestamps enabled, created and updated datetimes carry a zone suffix.
			// Readers must accept both formats.
			String datetimeFormat = AppContextProvider.utcTimestampsEnabled ? DATETIME_ZONE_FORMAT : DATETIME_FORMAT;
			String datetimeNow = formatNow(datetimeFormat);

			String createdDatetimeColumnName = getCreatedDatetimeColumn(tableName);

			tableValues.put(createdDatetimeColumnName, datetimeNow);
			tableValues.put("updated_datetime", datetimeNow);
			if (fromServer) {
				tableValues.put("created_version", AppContextProvider.getInstance().getListingTimestamp()+1);
				tableValues.put("updated_version", AppContextProvider.getInstance().getListingTimestamp()+1);
			} else {
				// A local create sets both versions to maxMillis + 1, so a new row counts as both
				// created and updated after the last sync. For example, maxMillis 0 gives 1 for
				// both.
				tableValues.put("created_version", maxMillis+1);
				tableValues.put("updated_version", maxMillis+1);
			}
			
			// Only listItem rows get user_id. It is left unset when there is no current user or
			// the remote id is 0.
			if (tableName.equals("listItem")) {
				if (AppContextProvider.getInstance().getCurrentUser() != null && 
						AppContextProvider.getInstance().getCurrentUser().getRemoteId() != 0) {
					tableValues.put("user_id", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
				}
				if (AppContextProvider.utcTimestampsEnabled) {
					String utcColumnName = getCreatedUtcColumn(tableName);
					if (utcColumnName != null)
						tableValues.put(utcColumnName, currentUtcMillis());
				}
			}
		}
		
		/**
		 * This is the same stamping as stampCreate, but the local version comes from
		 * getMaxAdsMillis() instead of a caller-supplied ceiling.
		 */
		private static void stampCreateNoSync(ContentValues tableValues, String tableName, boolean fromServer) {

			if (fromServer) {
				tableValues.put("created_version", AppContextProvider.getInstance().getListingTimestamp()+1);
				tableValues.put("updated_version", AppContextProvider.getInstance().getListingTimestamp()+1);
			} else {
				tableValues.put("created_version", AppContextProvider.getInstance().getMaxAdsMillis()+1);
				tableValues.put("updated_version", AppContextProvider.getInstance().getMaxAdsMillis()+1);
			}

			String datetimeFormat = AppContextProvider.utcTimestampsEnabled ? DATETIME_ZONE_FORMAT : DATETIME_FORMAT;
			String datetimeNow = formatNow(datetimeFormat);

			if (tableName.equals("listItem")) {
				if (AppContextProvider.getInstance().getCurrentUser() != null && 
						AppContextProvider.getInstance().getCurrentUser().getRemoteId() != 0) {
					tableValues.put("user_id", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
				}

				if (AppContextProvider.utcTimestampsEnabled) {
					String utcColumnName = getCreatedUtcColumn(tableName);
					if (utcColumnName != null)
						tableValues.put(utcColumnName, currentUtcMillis());
				}
			}
			
			// The datetime columns are written last. Values already put for these keys are
			// overwritten.
			tableValues.put(getCreatedDatetimeColumn(tableName), datetimeNow);
			tableValues.put("updated_datetime", datetimeNow);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Foreign keys are enabled before the tables are created, so the seed inserts below
			// are checked against them.
			db.execSQL("PRAGMA foreign_keys=ON;");
			
			createTables(db);
			
			if (this.isDefaultDb) {
				long defaultConfig = insertDefaultConfiguration(db, 1);
				insertDefaultConfiguration(db, 2);
				insertDefaultConfiguration(db, 3);
				insertDefaultConfiguration(db, 4);
				insertDefaultConfiguration(db, 5);
				long todoConfig = insertListConfiguration(db, true, 1, context.getString(R.string.system_config_todo_list_name));
				insertListConfiguration(db, true, 5, context.getString(R.string.system_config_manual_todo_list_name));
				insertListConfiguration(db, false, 5, context.getString(R.string.system_config_manual_list_name));
				
				// quick to-do list and quick list items
				insertListItem(db, defaultConfig, todoConfig, context.getString(R.string.quick_todo_title), true, -1, "");
				// The quick list item uses the default configuration both as its list and as its
				// field configuration.
				insertListItem(db, defaultConfig, defaultConfig, context.getString(R.string.quick_list_title), true, -1, "");
			}
		}

		private long insertListItem(SQLiteDatabase db, long listConfigId, long fieldConfigId, String title, boolean isTodo, int imageResourceId, String website) {

			ContentValues itemValues = new ContentValues();

			itemValues.put("mmi_config_id", listConfigId);
			itemValues.put("mmi_title", title);
			itemValues.put("mmi_seqnum", 0);
			itemValues.put("mmi_notes", website);
			// A fieldConfigId of -1 leaves mmi_listconfig_id unset.
			if (fieldConfigId != -1)
				itemValues.put("mmi_listconfig_id", fieldConfigId);
			// The image resource id is stored as text. A value of -1 stores an empty string.
			itemValues.put("mmi_media_image_file", imageResourceId != -1 ? Integer.toString(imageResourceId) : "");
			itemValues.put("mmi_media_video_file", "");
			itemValues.put("mmi_media_audio_file", "");
			itemValues.put("mmi_website", "");
			itemValues.put("mmi_contact", "");
			itemValues.put("mmi_todo", false);
			itemValues.put("mmi_miniapp", isTodo);
			itemValues.put("mmi_system", true);

			long rowId = insertRecord(db, "listItem", null, itemValues);

			// Add default field as well
			Cursor fieldc = db.query("listConfigFields", listConfigFieldColumns, "mmcfg_fld_config_id=" + listConfigId, null, null, null, null);
			if (fieldc.moveToFirst()) {
				ContentValues fieldValues = new ContentValues();
				fieldValues.put("mmi_item_id", rowId);
				fieldValues.put("mmi_fld_item_config_id", listConfigId);
				fieldValues.put("mmi_fld_item_config_fld_id", fieldc.getInt(fieldc.getColumnIndex("mmcfg_fld_config_id")));
				fieldValues.put("mmi_fld_item_text", title);
				insertRecord(db, "listItemFields", null, fieldValues);
			}
			fieldc.close();
			
		return rowId;
		}
		
		private long insertListConfiguration(SQLiteDatabase db, boolean isTodo, int orderBy, String title) {
			
			String datetimeNow = formatNow(DATETIME_FORMAT);

			ContentValues tableValues = new ContentValues();
			tableValues.put("mmcfg_title", title);
			tableValues.put("mmcfg_default_yesno", 0);
			tableValues.put("mmcfg_system_list", 1);
			tableValues.put("mmcfg_todo_list", isTodo ? 1 : 0);
			tableValues.put("mmcfg_created_datetime", datetimeNow);
			tableValues.put("mmcfg_valid_yesno", 1);
			tableValues.put("mmcfg_ordering", orderBy);
			
			long config_id = insertRecord(db, "listConfiguration", null, tableValues);
			
			// insert returns -1 on failure, and in that case no Title field is added.
			if (config_id != -1) {
				// also create the one mandatory field which is Title
				insertRecord(db, "listConfigFields", null, defaultFieldValues(config_id));
			}

			return config_id;
		}
		
		private long insertDefaultConfiguration(SQLiteDatabase db, int defaultType) {
			
			String datetimeNow = formatNow(DATETIME_FORMAT);

			ContentValues tableValues = new ContentValues();
			String title = "";
			String description = "";
			
			if (defaultType == 1) {
				title = context.getString(R.string.default_config_name);
				description = context.getString(R.string.default_config_description);
			} else if (defaultType == 2) {
				title = context.getString(R.string.default_config_audio_name);
				description = context.getString(R.string.default_config_audio_description);
			} else if (defaultType == 3) {
				title = context.getString(R.string.default_config_image_name);
				description = context.getString(R.string.default_config_image_description);
			} else if (defaultType == 4) {
				title = context.getString(R.string.default_config_contact_name);
				description = context.getString(R.string.default_config_contact_description);
			} else if (defaultType == 5) {
				title = "4b530122-03dd-4f45-a050-de8fea7c937c";
				description = "";
			}
			
			tableValues.put("mmcfg_title", title);
			tableValues.put("mmcfg_default_yesno", 1);
			tableValues.put("mmcfg_default_type", defaultType);
			tableValues.put("mmcfg_system_list", 1);
			tableValues.put("mmcfg_todo_list", 0);
			tableValues.put("mmcfg_created_datetime", datetimeNow);
			tableValues.put("mmcfg_valid_yesno", 1);
			tableValues.put("mmcfg_description", description);
			// The ordering is 4 for type 5, 1 for types 1 and 4, and 5 for types 2 and 3.
			if (defaultType == 5)
				tableValues.put("mmcfg_ordering", 4);
			else
				tableValues.put("mmcfg_ordering", defaultType == 1 || defaultType == 4 ? 1 : 5);

			long config_id = insertRecord(db, "listConfiguration", null, tableValues);
			if (config_id != -1) {
				// also need to add a default "Title" field
				if (defaultType == 1 || defaultType == 2 || defaultType == 3)
					insertRecord(db, "listConfigFields", null, defaultFieldValues(config_id));

				if (defaultType == 2) {
					// ALSO create default "Artist" and "Album" caption labels for audio config list
					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_audio_field_artist_caption));
					tableValues.put("mmcfg_fld_type_value", 1);
					tableValues.put("mmcfg_fld_seqnum", 2);
					tableValues.put("mmcfg_fld_key_yesno", 1);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);

					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_audio_field_album_caption));
					tableValues.put("mmcfg_fld_type_value", 1);
					tableValues.put("mmcfg_fld_seqnum", 3);
					tableValues.put("mmcfg_fld_key_yesno", 0);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);
				} else if (defaultType == 3) {
					// ALSO create default "Filename" and "Description" caption labels for image config list
					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_image_field_filename_caption));
					tableValues.put("mmcfg_fld_type_value", 1);
					tableValues.put("mmcfg_fld_seqnum", 2);
					tableValues.put("mmcfg_fld_key_yesno", 1);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);

					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_image_field_description_caption));
					tableValues.put("mmcfg_fld_type_value", 1);
					tableValues.put("mmcfg_fld_seqnum", 3);
					tableValues.put("mmcfg_fld_key_yesno", 0);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);
				} else if (defaultType == 4) {
					// ALSO create default "Name" caption label for contact config list
					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_contact_field_name_caption));
					tableValues.put("mmcfg_fld_type_value", 1);
					tableValues.put("mmcfg_fld_key_yesno", 1);
					// Unlike the other seeded fields, the contact Name field gets no
					// mmcfg_fld_seqnum.
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);
				} else if (defaultType == 5) {
					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getResources().getString(R.string.mab_general_user_selection));
					// Type 6 is number and type 3 is date, as in getFieldTypeName.
					tableValues.put("mmcfg_fld_type_value", 6);
					tableValues.put("mmcfg_fld_seqnum", 2);
					tableValues.put("mmcfg_fld_key_yesno", 1);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);

					tableValues = new ContentValues();
					tableValues.put("mmcfg_fld_config_id", config_id);
					tableValues.put("mmcfg_fld_caption", context.getResources().getString(R.string.mab_general_voted_on));
					tableValues.put("mmcfg_fld_type_value", 3);
					// This is the only seeded field with mmcfg_fld_datetime_default set.
					tableValues.put("mmcfg_fld_datetime_default", 1);
					tableValues.put("mmcfg_fld_seqnum", 3);
					tableValues.put("mmcfg_fld_key_yesno", 1);
					tableValues.put("mmcfg_fld_agg_flags", 0);

					insertRecord(db, "listConfigFields", null, tableValues);
				}
			}
			
			return config_id;
		}

		// values for the mandatory "Title" field of a list configuration
		private ContentValues defaultFieldValues(long config_id) {
			ContentValues tableValues = new ContentValues();
			tableValues.put("mmcfg_fld_config_id", config_id);
			tableValues.put("mmcfg_fld_caption", context.getString(R.string.default_config_field_title_caption));
			tableValues.put("mmcfg_fld_type_value", 1);
			// The Title field always takes seqnum 1. Additional default fields start at 2.
			tableValues.put("mmcfg_fld_seqnum", 1);
			tableValues.put("mmcfg_fld_key_yesno", 1);
			tableValues.put("mmcfg_fld_agg_flags", 0);
			return tableValues;
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
			// mabChartSelections is dropped only when moving down to version 44 on a device that
			// supports chart selections.
			if (AppUtils.supportsChartSelections(this.context) && newVersion == 44) {
				db.execSQL("DROP TABLE IF EXISTS mabChartSelections");
			}
			// A downgrade to exactly 33 drops all miniApp tables. Other target versions keep them.
			if (newVersion == 33) {
				// drop miniapp tables
				db.execSQL("DROP TABLE IF EXISTS miniApp");
				db.execSQL("DROP TABLE IF EXISTS miniAppModScreen;");
				db.execSQL("DROP TABLE IF EXISTS miniAppMenuScreen;");
				db.execSQL("DROP TABLE IF EXISTS miniAppModule;");
				db.execSQL("DROP TABLE IF EXISTS miniAppScreen;");
				db.execSQL("DROP TABLE IF EXISTS miniAppModuleProperty;");
				db.execSQL("DROP TABLE IF EXISTS miniAppProperty;");
				db.execSQL("DROP TABLE IF EXISTS miniAppScreenProperty;");
				db.execSQL("DROP TABLE IF EXISTS miniAppUser;");
			}
		}
	}
}
