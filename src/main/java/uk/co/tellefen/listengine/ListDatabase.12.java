package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONObject;

public class ListDatabase {


private final Context context;
private DatabaseHelper dbHelper;
private SQLiteDatabase database;


	public static String DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";
	public static String DATE_FORMAT="yyyy-MM-dd";

	static ColumnType[] miniAppColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME,ColumnType.INTEGER, ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER };
	static ColumnType[] screenColumnTypes = { ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER };
	static ColumnType[] listItemColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER };
	static ColumnType[] MODULE_COLUMN_TYPES = { ColumnType.INTEGER,  ColumnType.TEXT,ColumnType.DATETIME,ColumnType.DATETIME, ColumnType.DATETIME };
	static ColumnType[] CONFIGURATION_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.TEXT,ColumnType.DATETIME,ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,  ColumnType.BOOLEAN,  ColumnType.INTEGER,  ColumnType.TEXT,  ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER  };
	static ColumnType[] listConfigurationColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] listConfigFieldColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT, ColumnType.BOOLEAN,   ColumnType.TEXT,  ColumnType.INTEGER,    ColumnType.TEXT,  ColumnType.BOOLEAN,  ColumnType.DATETIME,    ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER  };
	static ColumnType[] MOD_SCREEN_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER,  ColumnType.TEXT,ColumnType.DATETIME,ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.BOOLEAN  };
	static ColumnType[] MAPP_MODULE_PROPERTY_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER  };
	static ColumnType[] LIST_CHART_TYPES = { ColumnType.INTEGER,  ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.TEXT,ColumnType.BOOLEAN,  ColumnType.INTEGER,  ColumnType.BOOLEAN, ColumnType.DATETIME,ColumnType.DATETIME,  ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] MAB_CHART_TYPES = { ColumnType.INTEGER,  ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.TEXT,ColumnType.BOOLEAN,  ColumnType.INTEGER,  ColumnType.BOOLEAN, ColumnType.DATETIME,ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] propertyColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };	enum ColumnType { INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL }
	private static String[] miniAppColumns = { "_id", "mapp_listitem_id", "created_datetime", "mapp_icon_file", "mapp_start_screen_id", "mapp_uuid", "mapp_share_type", "mapp_shared_db_resid", "mapp_shared_db_last_sync", "updated_datetime", "created_version", "updated_version","mapp_shared_db_last_sync_v" };
	private static String[] userNotifColumns = {"_id", "mapp_unotif_listitem_id", "mapp_unotif_user_id", "mapp_unotif_cleared_date", "created_datetime", "updated_datetime","created_version", "updated_version"};	private static String[] modulePropertyColumns = { "_id", "mapp_module_property_type", "mapp_module_property_integer", "mapp_module_property_text", "mapp_module_property_boolean", "mapp_module_property_module_id", "mapp_module_property_third_party", "created_datetime", "updated_datetime", "created_version", "updated_version" };
	private static String[] configFieldColumns = {"_id", "mmcfg_ifld_config_id","mmcfg_ifld_config_fld_id","mmcfg_ifld_import_config_fld_id","mmcfg_ifld_type","mmcfg_ifld_type_value","created_datetime", "updated_datetime","created_version", "updated_version"};
	private static String[] listItemFieldColumns = { "_id", "mmi_item_id", "mmi_fld_item_config_id", "mmi_fld_item_config_fld_id", "mmi_fld_item_text", "mmi_fld_item_tickbox", "mmi_fld_item_datetime", "mmi_fld_item_selection_id", "created_datetime", "updated_datetime","created_version", "updated_version"};


    static String formatNow(String fmt) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt);
        Date date1=new Date();
        return simpleDateFormat.format(date1);
    }



    static long currentUtcMillis() {
    	return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
	}


	/**
	 * List items of a user with a reminder set that have no notification for that user yet
	 */
	public Cursor getPendingReminders(long userId) {
		// The user id is bound twice because the query has two placeholders: the owner filter and
		// the notification subquery.
		String selectionArgs[] = { Long.valueOf(userId).toString(),Long.valueOf(userId).toString() };
		String selectCol = "";

		for (int i = 0; i < listItemColumns.length; i++) {
			if (i > 0)
				selectCol = selectCol + ",";
			// These are prefixed with "i." because both joined tables have an _id column;
			// unqualified names would be ambiguous.
			selectCol = selectCol + "i." + listItemColumns[i];
		}

		for (int i = 0; i < miniAppUserColumns.length; i++) {
			selectCol = selectCol + ",";
			selectCol = selectCol + "u." + miniAppUserColumns[i];

			// The user's _id is renamed so it does not clash with the item's _id in the result.
			if (miniAppUserColumns[i].equals("_id"))
				selectCol = selectCol + " AS mapp_user_id";
		}

		// Returns items flagged for a reminder that the user has no notification row for yet. Once
		// a notification exists, even a cleared one, the item is no longer returned.
		String sql = "select " + selectCol + " FROM listItem AS i JOIN miniAppUser AS u ON u._id=i.user_id" + " WHERE i.mmi_remind=1 AND i.user_id" + "=?" + " AND i._id NOT IN(SELECT mapp_unotif_listitem_id FROM miniAppUserNotif WHERE mapp_unotif_user_id=?)";

		sql = sql + " ORDER BY i.updated_datetime ASC";

		return database.rawQuery(sql, selectionArgs);
	}

	public Cursor getUserNotifications(long userId, boolean hideCleared,
			boolean desc) {
		String[] selectionArgs = { Long.valueOf(userId).toString() };
		String selectCol = "";

		// The notification's _id comes first and keeps its name. It is the row id the result
		// cursor exposes as _id.
		for (int i = 0; i < userNotifColumns.length; i++) {
			if (i > 0)
				selectCol = selectCol + ",";
			selectCol = selectCol + "n." + userNotifColumns[i];
		}

		for (int i = 0; i < listItemColumns.length; i++) {
			selectCol = selectCol + ",";
			selectCol = selectCol + "i." + listItemColumns[i];

			// The item's _id is renamed to _mmiid so it does not shadow the notification's _id.
			if (listItemColumns[i].equals("_id"))
				selectCol = selectCol + " AS _mmiid";
		}

		for (int i = 0; i < miniAppUserColumns.length; i++) {
			selectCol = selectCol + ",";
			selectCol = selectCol + "u." + miniAppUserColumns[i];

			if (miniAppUserColumns[i].equals("_id"))
				selectCol = selectCol + " AS mapp_user_id";
		}

		String sql = "select " + selectCol + " FROM miniAppUserNotif AS n JOIN listItem AS i ON n.mapp_unotif_listitem_id=i._id JOIN miniAppUser AS u ON u._id=i.user_id WHERE n.mapp_unotif_user_id=?";

		// A null cleared date means the notification is still active. markNotificationCleared sets
		// it to the current local time.
		if (hideCleared)
			sql = sql + " AND n.mapp_unotif_cleared_date"
					+ " IS NULL";

		sql = sql + " ORDER BY i.updated_datetime"
				+ ((desc) ? " DESC" : " ASC");

		return database.rawQuery(sql, selectionArgs);
	}

	public int setItemUser(long listItemId, long userId) {
		long res = 0L;

		String[] values = { Long.valueOf(listItemId).toString() };

		ContentValues contentValues = new ContentValues();

		contentValues.put("user_id", userId);

		res = dbHelper.updateRecordVersioned(database, "listItem",
				contentValues, "_id=?", values);

		return (int) res;
	}

	/**
	 * reassign all items owned by one user to another; a source of -1 reassigns all items
	 */
	public int reassignItemsUser(long srcUserId, long dstUserId) {
		long res = 0L;

		String[] values = { Long.valueOf(srcUserId).toString() };

		ContentValues contentValues = new ContentValues();

		contentValues.put("user_id", dstUserId);

		// A source of -1 passes no where clause, so every listItem row gets the new user.
		res = dbHelper.updateRecordVersioned(database, "listItem",
				contentValues,
				(srcUserId == -1) ? null : "user_id=?",
				(srcUserId == -1) ? null : values);

		return (int) res;
	}

	public boolean markNotificationCleared(long notifId) {
		String[] values = { Long.valueOf(notifId).toString() };

		ContentValues contentValues = new ContentValues();

		String datetime=formatNow(DATETIME_FORMAT);
		contentValues.put("mapp_unotif_cleared_date", datetime);

		long res = dbHelper.updateRecordVersioned(database, "miniAppUserNotif", contentValues, "_id=?",values);

		// True only if exactly one row changed. An unknown id gives false.
		return (int) res == 1;
	}

	/**
	 * Delete a user notification by id
	 */
	public boolean deleteUserNotification(long notifId,boolean updateVersion) {
		String[] values = { Long.valueOf(notifId).toString() };

		long res=0;

		// The two helper calls differ in how the deletion is recorded for versioning. Both delete
		// by _id.
		if (updateVersion) {
			res = dbHelper.deleteRecordsForUser(database,
					"miniAppUserNotif",
					"_id=?", values);
		}
		else
		{
			res = dbHelper.deleteRecords(database, "miniAppUserNotif",
					"_id=?", values);
		}

		return (int) res == 1;
	}

	public int setMiniAppShareType(long appId, int shareType) {
		long res = 0L;

		String[] values = { Long.valueOf(appId).toString() };

		ContentValues contentValues = new ContentValues();

		contentValues.put("mapp_share_type", shareType);

		res = dbHelper.updateRecordVersioned(database, "miniApp",
				contentValues, "_id=?", values);

		return (int) res;
	}

	public boolean hasNoAdsPurchased(long userId) {
		boolean hasBeenPurchased=false;
		String[] values = {String.valueOf(userId)};
		Cursor cursor = database.query("miniAppUser", miniAppUserColumns, "_id=?", values, null, null, null);
		cursor.moveToFirst();

		// No such user leaves the result false. A purchase counts only when the column holds
		// exactly 1.
		if(!cursor.isAfterLast())
		{
			hasBeenPurchased=cursor.getInt(cursor.getColumnIndex("mapp_user_no_ads_purchased"))==1;
		}


		return hasBeenPurchased;
	}

	public int getMiniAppShareType(long appId) {
		// The id is narrowed to int before binding. Ids outside the int range would not match.
		String[] mapp_ids = { Integer.valueOf((int) appId).toString() };

		Cursor cursor = database.query("miniApp", miniAppColumns,
				"_id=?", mapp_ids, null, null, null);

		// A missing app yields 0.
		int shareType = 0;

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			shareType = cursor.getInt(cursor
					.getColumnIndex("mapp_share_type"));
		}

		cursor.close();

		return shareType;
	}

	public Cursor getAllMiniApps() {
		return database.query("miniApp", miniAppColumns, null, null,
				null, null, null);
	}

	public boolean userExists(long appId, String userName) {
		String[] values = { Long.valueOf(appId).toString() };
		Cursor cursor = database
				.query("miniAppUser",
						miniAppUserColumns, "mapp_user_mapp_id=?"+" AND "+"mapp_user_name="+DatabaseUtils.sqlEscapeString(userName),
						values, null, null, null);

		boolean exists=cursor.moveToFirst();

		cursor.close();

		return exists;
	}

	public void clearModuleListItem(long mappId) {
		ContentValues contentValues = new ContentValues();
		contentValues.putNull("mapp_module_listitem_id");
		String values[] = { String.valueOf(mappId) };
		database.update("miniAppModule", contentValues,
				"mapp_module_mapp_id=?", values);
	}

	public int updateMediaFile(int mediaType, String origFilename,
			String newFilename) {
		int recsChanged = 0;
		String colName = "";

		// Types 2 and 4 both write to the image file column.
		switch (mediaType) {
		case 1:
			colName = "mmi_media_audio_file";
			break;
		case 2:
			colName = "mmi_media_image_file";
			break;
		case 3:
			colName = "mmi_media_video_file";
			break;
		case 4:
			colName = "mmi_media_image_file";
			break;
		}

		String values[] = { origFilename };

		ContentValues contentValues = new ContentValues();
		contentValues.put(colName, newFilename);

		// Renames the file reference in every item that points at origFilename, not just one item.
		recsChanged = (int) dbHelper.updateRecordVersioned(database,
				"listItem", contentValues, colName + "=?", values);

		return recsChanged;
	}

	public int replaceTextInModuleProperties(String origText, String newText) {
		int affectedRecords = 0;

		// Only property types from this list are searched. Their count sets the number of IN
		// placeholders.
		ArrayList<Integer> listTypes = AppUtils.getPropertyTypeList(17);

		String[] argValues = new String[listTypes.size()];
		String sInValues=SqlUtils.fillPlaceholdersFromObjects(listTypes,argValues);

		// The text is JSON-quoted so it matches only whole JSON string values. For example, abc
		// becomes "abc" with its quotes.
		origText=JSONObject.quote(origText);

		// The LIKE pattern is escaped and inlined. The IN list values are bound through argValues.
		Cursor cursor=database.query("miniAppModuleProperty", modulePropertyColumns, "mapp_module_property_type IN ("+sInValues+") AND mapp_module_property_text IS NOT NULL AND mapp_module_property_text <> ''"+" AND mapp_module_property_text LIKE "+DatabaseUtils.sqlEscapeString("%"+origText+"%"), argValues, null, null, null);

		// The number of matching rows is reported as the affected count. The UPDATE itself runs
		// over the whole table, where replace() leaves rows without the text unchanged.
		affectedRecords=cursor.getCount();

		cursor.close();
		if (affectedRecords>0) {
		    try {
		        // The replacement happens only when at least one row matched. A SQL failure is
		        // reported as -1.
		        database.execSQL("UPDATE miniAppModuleProperty SET mapp_module_property_text = replace(mapp_module_property_text,?,?);", new Object[] { origText, newText });
            }
            catch (SQLException e) {
		        affectedRecords=-1;
            }
        }

		return affectedRecords;
	}

	public int replaceTextInAllProperties(String origText, String newText) {
		int nProps = 0, nScreenProps = 0, nItemProps = 0;

		// Only exact matches of the whole text value are replaced, in each of the three property
		// tables. The result is the sum of the three counts.
		String values[] = { origText };

		ContentValues contentValues = new ContentValues();
		contentValues.put("mapp_module_property_text", newText);
		nProps += dbHelper.updateRecordVersioned(database, "miniAppModuleProperty",
				contentValues, "mapp_module_property_text"+"=?", values);

		contentValues = new ContentValues();
		contentValues.put("mapp_screen_property_text", newText);
		nScreenProps += dbHelper.updateRecordVersioned(database, "miniAppScreenProperty",
				contentValues, "mapp_screen_property_text"+"=?", values);

		contentValues = new ContentValues();
		contentValues.put("mapp_property_text", newText);
		nItemProps += dbHelper.updateRecordVersioned(database, "miniAppProperty",
				contentValues, "mapp_property_text"+"=?", values);

		return nProps + nScreenProps + nItemProps;
	}

	public int setSharedDbResId(long mappId, String res_id, boolean withoutVersion) {
		long affectedRecords = 0;

		String values[] = { String.valueOf(mappId) };

		ContentValues contentValues = new ContentValues();
		// A null id clears the column explicitly instead of leaving it out of the update.
		if (res_id == null) {
			contentValues.putNull("mapp_shared_db_resid");
		}
		else {
			contentValues.put("mapp_shared_db_resid", res_id);
		}

		// withoutVersion writes directly and leaves the row's version columns untouched.
		if (withoutVersion) {
			affectedRecords = database.update("miniApp", contentValues,
					"_id=?", values);
		}
		else {
			affectedRecords = dbHelper.updateRecordVersioned(database, "miniApp", contentValues,
					"_id=?", values);
		}

		return (int) affectedRecords;
	}

	public String getSharedDbLastSync(long mappId) {
		// With no matching app the result is "".
		String lastSync = "";

		String[] args;

		String[] mAppIds = new String[1];
		args = mAppIds;

		mAppIds[0] = Integer.valueOf((int) mappId).toString();

		Cursor cursor = database.query("miniApp", miniAppColumns,
				"_id=?", args, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			lastSync = cursor.getString(cursor
					.getColumnIndex("mapp_shared_db_last_sync"));
		}

		cursor.close();

		return lastSync;
	}

	public long getSharedDbLastSyncVersion(long mappId) {
		// -1 means no app with that id was found.
		long lastSyncVersion = -1L;

		String[] args;

		String[] mAppIds = new String[1];
		args = mAppIds;

		mAppIds[0] = Integer.valueOf((int) mappId).toString();

		Cursor cursor = database.query("miniApp", miniAppColumns,
				"_id=?", args, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			lastSyncVersion = cursor.getLong(cursor
					.getColumnIndex("mapp_shared_db_last_sync_v"));
		}

		cursor.close();

		return lastSyncVersion;
	}

	/**
	 * Reads whichever miniApp row the query returns first. With no apps the result is -1.
	 */
	public long getFirstSharedDbLastSyncVersion() {
		long firstLastSyncVersion = -1L;

		Cursor cursor = database.query("miniApp", miniAppColumns, null,
				null, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			firstLastSyncVersion = cursor.getLong(cursor
					.getColumnIndex("mapp_shared_db_last_sync_v"));
		}

		cursor.close();

		return firstLastSyncVersion;
	}

	public int setSharedDbLastSync(long mappId, String last_sync) {
		long affectedRecords = 0;

		String values[] = { String.valueOf(mappId) };

		ContentValues contentValues = new ContentValues();
		contentValues.put("mapp_shared_db_last_sync", last_sync);

		// Sync bookkeeping is written without versioning, so recording a sync does not itself
		// count as a change.
		affectedRecords = database.update("miniApp", contentValues,
				"_id=?", values);

		return (int) affectedRecords;
	}

	public int setSharedDbLastSyncVersion(long mappId, long last_sync_v) {
		long affectedRecords = 0;

		String values[] = { String.valueOf(mappId) };

		ContentValues contentValues = new ContentValues();
		contentValues.put("mapp_shared_db_last_sync_v", last_sync_v);

		affectedRecords = database.update("miniApp", contentValues,
				"_id=?", values);

		return (int) affectedRecords;
	}

	// return all rows which were active at //version//
	public Cursor getRowsActiveAtVersion(String table, long version) {

		// Both bounds are strict. A row created or updated exactly at the version is excluded.
		String[] valuesAt = { Long.valueOf(version).toString(), Long.valueOf(version).toString() };
		// The table name goes straight into getColumnNames and the query. It must be a known
		// table, not user input.
		Cursor cursor = database.query(table, getColumnNames(table),
				"created_version" + "< ? AND "
						+ "updated_version" + "> ?", valuesAt,
				null, null, null);

		return cursor;
	}

	// get rows created after /last_sync_version/
	public Cursor getRowsCreatedAfterVersion(String table, long last_sync_version) {
		String[] valuesGreaterThan = { Long.valueOf(last_sync_version).toString() };

		Cursor cursor = database.query(table, getColumnNames(table),
				"created_version" + "> ?", valuesGreaterThan, null,
				null, null);

		return cursor;
	}

	public Cursor getRowsUpdatedSinceVersion(String table, long last_sync_version) {
		String[] valuesGreaterThan = { Long.valueOf(last_sync_version).toString(), Long.valueOf(last_sync_version).toString() };

		Cursor cursor = database.query(table, getColumnNames(table),
				"updated_version" + "> ? OR "+"updated_version" + "> ?", valuesGreaterThan, null,
				null, null);

		return cursor;
	}

	public Cursor getRowsUpdatedAfterVersion(String table, long last_sync_version) {
		String[] valuesGreaterThan = { Long.valueOf(last_sync_version).toString() };

		Cursor cursor = database.query(table, getColumnNames(table),
				"updated_version" + "> ?", valuesGreaterThan, null,
				null, null);

		return cursor;
	}

	public long getUpdatedVersion(String table, long rowId) {
		String[] args = { Long.valueOf(rowId).toString() };
		Cursor cursor = database.query(table, getColumnNames(table),
				"_id" + "= ?", args, null, null, null);
		cursor.moveToFirst();

		long updatedVersion = -1;

		if (!cursor.isAfterLast()) {
			updatedVersion = cursor.getLong(cursor
					.getColumnIndex("updated_version"));
		}

		cursor.close();

		return updatedVersion;
	}

	public boolean rowExists(String table, long rowId) {
		String[] args = { Long.valueOf(rowId).toString() };
		Cursor cursor = database.query(table, getColumnNames(table),
				"_id" + "= ?", args, null, null, null);
		cursor.moveToFirst();

		boolean exists = !cursor.isAfterLast();

		cursor.close();

		return exists;
	}

	public int deleteRow(String table, long rowId,boolean enforceFKs) {
		int deletions = 0;

		String[] args = { Long.valueOf(rowId).toString() };

		if (enforceFKs) {
			// Foreign key enforcement is on only around this delete, so constraints and cascades
			// apply to it alone. It is switched off again afterwards. An exception from the delete
			// skips the switch-off.
			database.execSQL("PRAGMA foreign_keys=ON;");
		}

		deletions = database.delete(table,
				"_id" + "=?", args);

		if (enforceFKs) {
			database.execSQL("PRAGMA foreign_keys=OFF;");
		}

		return deletions;
	}

	public boolean setUpdatedDatetime(String table, long rowId, String updated_datetime) {
		boolean updated = false;

		ContentValues contentValues = new ContentValues();
		contentValues.put("updated_datetime", updated_datetime);

		try {
			int rowsUpdated = database.update(table, contentValues,
					"_id" + "=" + rowId, null);
			updated = (rowsUpdated == 1);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return updated;
	}

	public boolean setUpdatedVersion(String table, long rowId, long updated_version) {
		boolean updated = false;

		ContentValues contentValues = new ContentValues();
		contentValues.put("updated_version", updated_version);

		try {
			int rowsUpdated = database.update(table, contentValues,
					"_id" + "=" + rowId, null);
			updated = (rowsUpdated == 1);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return updated;
	}

	/**
	 * @param cursor
	 *            Must not be empty
	 * @param updated_version
	 *            -1 keeps the cursor's version
	 */
	public boolean saveRowFromCursor(String table, Cursor cursor,
			long updated_version) {
		boolean updated = false;

		// The cursor must already be on the row to save, since its _id is read from the current
		// position.
		ContentValues contentValues = cursorToValues(table, cursor, false);

		// -1 is the marker for keeping the version copied from the cursor.
		if (updated_version != -1) {
			contentValues.put("updated_version", updated_version);
		}

		try {
			long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

			int rowsUpdated = database.update(table, contentValues,
					"_id" + "=" + rowId, null);
			updated = (rowsUpdated == 1);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return updated;
	}

	// set all rows to have this version
	public void resetVersions(String table, long version) {
		// The table name is concatenated into the statement. Both version columns end up equal to
		// the given version.
		String sql = "UPDATE " + table + " SET "
				+ "updated_version" + "= " + version;
		database.execSQL(sql);
		sql = "UPDATE " + table + " SET " + "created_version"
				+ "= " + version;
		database.execSQL(sql);
	}

	public Cursor queryModulePropertiesByType(int type) {
		String[] values = { Integer.valueOf(type).toString() };

		Cursor cursor = database.query("miniAppModuleProperty",
				modulePropertyColumns, "mapp_module_property_type"+"= ?",
				values, null, null, null);

		return cursor;
	}

	public Cursor getScreenProperties(int type) {
		String[] values = { Integer.valueOf(type).toString() };

		Cursor cursor = database.query("miniAppScreenProperty",
				screenPropertyColumns, "mapp_screen_property_type"+"= ?",
				values, null, null, null);

		return cursor;
	}

	public void setItemsStatusFlag(int userId, int status, boolean setFlag) {
		Cursor wholeItems = getListItemsByStatusForUser(Integer.valueOf(userId), status);
		wholeItems.moveToFirst();
		while (!wholeItems.isAfterLast()) {
			// Every item returned for the status is adjusted by flag value 1.
			adjustItemStatus(
					wholeItems.getInt(wholeItems
							.getColumnIndex("_id")), 1,
					setFlag);
			wholeItems.moveToNext();
		}
		wholeItems.close();
	}

	/**
	 * Return the status flags of a list item, or -1 if it is not found
	 */
	private int getItemStatus(long listItemId) {
		String[] idValues = { String.valueOf(listItemId) };
		Cursor cursor = database.query("listItem", listItemColumns,
				"_id"+"= ?", idValues, null, null, null);
		cursor.moveToFirst();
		boolean bhasRows = !cursor.isAfterLast();

		// -1 marks a missing item and is checked by adjustItemStatus.
		int mmi_status = -1;

		if (bhasRows) {
			mmi_status = cursor.getInt(cursor
					.getColumnIndex("mmi_status"));
		}

		cursor.close();

		return mmi_status;
	}

	/**
	 * Sets or clears a flag in a list item's status
	 */
	boolean adjustItemStatus(long listItemId, int property_type, boolean setFlag) {
		boolean bSuccess = false;

		int currentFlags = getItemStatus(listItemId);

		if (currentFlags != -1) {
			// don't adjust if already set
			if (setFlag != hasFlag(currentFlags, property_type)) {
				int newFlags;

				if (setFlag)
					newFlags = currentFlags + property_type;
				else
					newFlags = currentFlags - property_type;

				String[] origValues = { String.valueOf(listItemId) };

				ContentValues contentValues = new ContentValues();
				contentValues.put("mmi_status", newFlags);

				int rows = dbHelper.updateRecordVersioned(database,
						"listItem", contentValues,
						"_id"+"=?", origValues);

				// Already in the requested state, or a missing item, also returns false.
				bSuccess = (rows == 1);
			}
		}

		return bSuccess;
	}

	/**
	 * For the rows with the given ids whose column fk equals properyId, set fk to replacementValue
	 */
	public boolean updateFieldForIds(String table_name, String fk, String fkValues, long properyId,
			long replacementValue) {
		ArrayList<String> parts = SqlUtils.splitStrings(fkValues);
		// One extra slot holds the value for the fk=? placeholder. It goes after the IN
		// placeholders because arguments bind in order.
		String[] idSet = new String[parts.size()+1];

		String idRef = SqlUtils.fillPlaceholders(parts,idSet);

		idSet[parts.size()] = Long.valueOf(properyId).toString();

		ContentValues contentValues = new ContentValues();
		contentValues.put(fk, replacementValue);

		try {
			// Returns true even when no row matched. Only a SQL exception yields false.
			database.update(table_name, contentValues,
					"_id" + " IN(" + idRef + ")" + " AND " + fk
							+ "=?", idSet);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public Cursor getForeignKeys(String tableName) {
		String foreignKeysSql = "PRAGMA foreign_key_list(" + tableName + ");";
		Cursor mCursor = this.database.rawQuery(foreignKeysSql, null);

		return mCursor;
	}

	/**
	 * Stamp rows changed since the last sync with the last sync version
	 * 
	 * @return number of rows stamped
	 */
	int stampVersionsFromSync() {
		long lastSyncVersion = 0;

		// find last sync version
		Cursor cursor = database.query("miniApp", miniAppColumns, null,
				null, null, null, null);

		// The last sync version comes from the first miniApp row. With no apps it stays 0.
		if (cursor.moveToFirst()) {
			lastSyncVersion = cursor.getLong(cursor
					.getColumnIndex("mapp_shared_db_last_sync_v"));
		}

		cursor.close();

		int nRows = 0;

		// get rows changed since last sync
		for (int nTable = 0; nTable < ProjectMergeTask.tableCount; ++nTable) {
			// Passing lastSyncVersion + 1 selects rows with updated_version above that value. With
			// a last sync of 10, rows at 12 and above are restamped to 10, and a row at 11 is not.
			cursor = getRowsUpdatedSinceVersion(ProjectMergeTask.tableNames[nTable],
					lastSyncVersion + 1);

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

				ContentValues contentValues = new ContentValues();
				contentValues.put("created_version", lastSyncVersion);
				contentValues.put("updated_version", lastSyncVersion);

				// Both created and updated versions are set to the last sync version. The row then
				// counts as existing at that sync.
				database.update(ProjectMergeTask.tableNames[nTable], contentValues,
						"_id" + "=" + rowId, null);
				++nRows;
			}

			cursor.close();
		}

		return nRows;
	}

	public static String getCreatedDatetimeColumn(String table_name) {
		String colName = "created_datetime";

		// These tables use their own column names for the creation timestamp. All others use
		// created_datetime.
		if (table_name.equals("listItem"))
			colName = "mmi_created_datetime";
		else if (table_name.equals("listConfiguration"))
			colName = "mmcfg_created_datetime";
		else if (table_name.equals("listConfigFields"))
			colName = "mmcfg_fld_created_datetime";
		
		return colName;
	}

	public static String getCreatedUtcColumn(String table_name) {
		String colName = null;

		// Only listItem has a creation UTC column. Other tables give null.
		if (table_name.equals("listItem"))
			colName = "mmi_created_utc";

		return colName;
	}

	public static String getUpdatedUtcColumn(String table_name) {
		String colName = null;

		// Only listItem has an update UTC column. Other tables give null.
		if (table_name.equals("listItem"))
			colName = "mmi_updated_utc";

		return colName;
	}
}
