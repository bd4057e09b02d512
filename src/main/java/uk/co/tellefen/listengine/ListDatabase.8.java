package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListDatabase {

	/**
	 * Shared pattern for the datetime text stored in the created_datetime and updated_datetime
	 * columns.
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String DATE_FORMAT = "yyyy-MM-dd";

	private static String[] miniAppColumns = { "_id", "mapp_listitem_id", "created_datetime", "mapp_icon_file", "mapp_start_screen_id",
			"mapp_uuid", "mapp_share_type", "mapp_shared_db_resid", "mapp_shared_db_last_sync", "updated_datetime", "created_version", "updated_version",
			"mapp_shared_db_last_sync_v" };
	private static String[] screenColumns = { "_id", "mapp_screen_mapp_id", "mapp_screen_layout_screen", "mapp_screen_title", "mapp_screen_seqnum",
			"mapp_screen_virtual", "created_datetime", "updated_datetime", "created_version", "updated_version" };
	private static String[] moduleColumns = { "_id", "mapp_module_listitem_id", "mapp_module_type", "mapp_module_mapp_id", "mapp_module_is_usr_lvl",
			"created_datetime", "updated_datetime", "created_version", "updated_version" };
	private static String[] propertyColumns = { "_id", "mapp_property_type", "mapp_property_integer", "mapp_property_text", "mapp_property_boolean",
			"mapp_property_mapp_id", "mapp_property_third_party", "created_datetime", "updated_datetime", "created_version", "updated_version" };
	private static String[] screenPropertyColumns = { "_id", "mapp_screen_property_type", "mapp_screen_property_integer", "mapp_screen_property_text",
			"mapp_screen_property_boolean", "mapp_screen_property_screen_id", "mapp_screen_property_third_party", "created_datetime", "updated_datetime",
			"created_version", "updated_version" };
	private static String[] moduleScreenColumns = { "_id", "mapp_modscreen_module_id", "mapp_modscreen_screen_id", "mapp_modscreen_module_position",
			"created_datetime", "updated_datetime", "created_version", "updated_version" };
	private static String[] modulePropertyColumns = { "_id", "mapp_module_property_type", "mapp_module_property_integer",
			"mapp_module_property_text", "mapp_module_property_boolean", "mapp_module_property_module_id", "mapp_module_property_third_party", "created_datetime", "updated_datetime",
			"created_version", "updated_version" };

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	enum ColumnType {
		INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL,
	}
	static ColumnType[] miniAppColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME,
			ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] screenColumnTypes = { ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] listItemColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] MAB_CHART_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
			ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] propertyColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT,
			ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] modScreenColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
	static ColumnType[] SCREEN_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,
			ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };

	/**
	 * Returns an empty string, not null, when the screen does not exist.
	 */
	public String getScreenTitle(Integer id) {
		String[] args = { id.toString() };
		Cursor c = database.query("miniAppScreen", ListDatabase.screenColumns, "_id=?", args, null, null, null);
		String title = "";
		if (c.moveToFirst()) {
			title = c.getString(c.getColumnIndex("mapp_screen_title"));
		}
		c.close();
		return title;
	}

	/**
	 * The write goes through the helper's versioned update, not a plain update, so the row's
	 * version bookkeeping is kept.
	 */
	public void setScreenTitle(Integer id, String title) {
		String[] args = { id.toString() };
		ContentValues values = new ContentValues();
		values.put("mapp_screen_title", title);
		dbHelper.updateRecordVersioned(database, "miniAppScreen", values, "_id=?", args);
	}

	/**
	 * Builds one row per mini app, screen and module link by joining listItem, miniAppScreen,
	 * miniAppModScreen and miniAppModule. Each table's _id is renamed (mapp_id, mapp_screen_id,
	 * mapp_modscreen_id, mapp_module_id). Without the renaming, the several _id columns would
	 * clash, and the join conditions and ORDER BY could not refer to them. Virtual screens are
	 * always left out. Rows come newest mini app first, then in screen id order. The caller owns
	 * the returned cursor and must close it.
	 */
	public Cursor queryMiniAppScreens(Integer id) {
		String rv = "";
		for (int i = 0; i < miniAppColumns.length; i++) {
			if (i > 0) {
				rv += ",";
			}
			rv += "a." + miniAppColumns[i];
			if (miniAppColumns[i].equals("_id")) {
				rv += " AS mapp_id";
			}
		}
		for (int i = 0; i < listItemColumns.length; i++) {
			rv += ",";
			rv += "i." + listItemColumns[i];
		}
		for (int i = 0; i < screenColumns.length; i++) {
			rv += ",";
			rv += "s." + screenColumns[i];
			if (screenColumns[i].equals("_id")) {
				rv += " AS mapp_screen_id";
			}
		}
		for (int i = 0; i < moduleScreenColumns.length; i++) {
			rv += ",";
			rv += "ma." + moduleScreenColumns[i];
			if (moduleScreenColumns[i].equals("_id")) {
				rv += " AS mapp_modscreen_id";
			}
		}
		for (int i = 0; i < moduleColumns.length; i++) {
			rv += ",";
			rv += "mo." + moduleColumns[i];
			if (moduleColumns[i].equals("_id")) {
				rv += " AS mapp_module_id";
			}
		}

		rv = "SELECT "
				+ rv
				+ " FROM miniApp as a JOIN listItem as i ON i._id=a.mapp_listitem_id JOIN miniAppScreen as s ON s.mapp_screen_mapp_id=mapp_id JOIN miniAppModScreen as ma ON ma.mapp_modscreen_screen_id=mapp_screen_id JOIN miniAppModule as mo ON mapp_module_id=ma.mapp_modscreen_module_id WHERE s.mapp_screen_virtual=0";
		// -1 selects all mini apps
		if (!id.equals(Integer.valueOf(-1))) {
			rv += " AND mapp_id=" + id.toString();
		}
		rv += " ORDER BY mapp_id DESC,mapp_screen_id";
		Cursor c = database.rawQuery(rv, null);
		return c;
	}

	public String getSharedDbResId(long id) {
		String[] args = { ((Integer) ((int) id)).toString() };
		// An id of -1 drops the filter, so the first miniApp row the query returns supplies the
		// value. Returns null when no row matches.
		Cursor c = database.query("miniApp", ListDatabase.miniAppColumns, id == -1L ? null : "_id=?", id == -1L ? null : args, null,
				null, null);
		String rv = null;
		if (c.moveToFirst()) {
			rv = c.getString(c.getColumnIndex("mapp_shared_db_resid"));
		}
		c.close();
		return rv;
	}

	/**
	 * Returns 0 when the mini app does not exist.
	 */
	public int getListItemId(long id) {
		String[] args = { ((Integer) ((int) id)).toString() };
		Cursor c = database.query("miniApp", ListDatabase.miniAppColumns, "_id=?", args, null, null, null);
		int rv = 0;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex("mapp_listitem_id"));
		}
		c.close();
		return rv;
	}

	/**
	 * Returns 0 when the module does not exist.
	 */
	public int getModuleListItemId(long id) {
		String[] args = { ((Integer) ((int) id)).toString() };
		Cursor c = database.query("miniAppModule", ListDatabase.moduleColumns, "_id=?", args, null, null, null);
		int rv = 0;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex("mapp_module_listitem_id"));
		}
		c.close();
		return rv;
	}

	/**
	 * Reverse lookup of the module that points at a list item. If several modules share it, the
	 * first row returned wins; 0 means none.
	 */
	public int findModuleIdByListItem(long id) {
		String[] args = { ((Integer) ((int) id)).toString() };
		Cursor c = database.query("miniAppModule", ListDatabase.moduleColumns, "mapp_module_listitem_id=?", args, null, null, null);
		int rv = 0;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		return rv;
	}

	/**
	 * True when the module's list item has a child list item with the given id through a type-1
	 * listConnection. Any matching row counts, and DISTINCT only stops duplicate links from
	 * repeating it.
	 */
	public boolean isModuleLinked(long modid, long ipid) {
		String query = "SELECT DISTINCT m._id FROM miniAppModule AS m JOIN listItem AS ip ON m.mapp_module_listitem_id=ip._id"
				+ " JOIN listConnection AS c ON ip._id=c.mmi_parent_id AND c.mmc_connection_type=" + 1
				+ " JOIN listItem AS ic ON ic._id=c.mmi_child_id WHERE m._id=? AND ic._id=?";
		String[] args = { Long.valueOf(modid).toString(), Long.valueOf(ipid).toString() };
		Cursor c = database.rawQuery(query, args);
		boolean rv = false;
		if (c.moveToFirst()) {
			rv = true;
		}
		c.close();
		return rv;
	}

	/**
	 * True only when exactly one miniAppModule row was updated, so an unknown module id returns
	 * false.
	 */
	public boolean setModuleListItemId(long moduleId, long listItemId) {
		String whereClause = "_id=?";
		String[] args = { ((Integer) ((int) moduleId)).toString() };
		ContentValues updateValues = new ContentValues();
		updateValues.put("mapp_module_listitem_id", listItemId);
		return (dbHelper.updateRecordVersioned(database, "miniAppModule", updateValues, whereClause, args) == 1);
	}

	/**
	 * Inserts or updates the single property row for (moduleId, property). The type picks the
	 * column: 0 is text, 1 is integer, 2 is boolean. A value whose class does not suit the type,
	 * or a type outside 0 to 2, writes nothing and returns false.
	 */
	public boolean setModuleProperty(long moduleId, int property, Object value, int type) {
		boolean matchedType = false;
		String[] args = { ((Integer) ((int) moduleId)).toString(), ((Integer) ((int) property)).toString() };
		ContentValues values = new ContentValues();
		switch (type) {
		case 1:
			if (value instanceof Integer) {
				values.put("mapp_module_property_integer", (Integer) value);
				matchedType = true;
			} else if (value instanceof Long) {
				values.put("mapp_module_property_integer", (Long) value);
				matchedType = true;
			} else if (value instanceof String) {
				// A non-numeric string throws NumberFormatException here, before anything is
				// written.
				values.put("mapp_module_property_integer", Integer.valueOf((String) value));
				matchedType = true;
			}
			break;
		case 2:
			if (value instanceof Boolean) {
				// Booleans are stored as 1 or 0. The readers treat only 1 as true.
				values.put("mapp_module_property_boolean", ((Boolean) value) ? 1 : 0);
				matchedType = true;
			}
			break;
		case 0:
			if (value instanceof String) {
				values.put("mapp_module_property_text", (String) value);
				matchedType = true;
			}
			break;
		}
		if (matchedType) {
			// The key columns go into the values as well, so that the insert branch creates a row
			// the where clause below will later match.
			values.put("mapp_module_property_module_id", moduleId);
			values.put("mapp_module_property_type", property);
			String whereClause = "mapp_module_property_module_id=? AND mapp_module_property_type=?";
			Cursor c = database.query("miniAppModuleProperty", ListDatabase.modulePropertyColumns, whereClause, args, null, null, null);
			boolean rv;
			// Look up first, then update or insert, so that each module and property pair keeps at
			// most one row from this path. Success means exactly one row updated, or an insert
			// that did not return -1.
			if (c.moveToFirst()) {
				rv = (dbHelper.updateRecordVersioned(database, "miniAppModuleProperty", values, whereClause, args) == 1);
			} else {
				rv = (dbHelper.insertRecord(database, "miniAppModuleProperty", null, values) != -1);
			}
			c.close();
			return rv;
		} else {
			return matchedType;
		}
	}

	/**
	 * Returns updated_version of the mini app's property row, choosing property type 192 when
	 * shared and 50 otherwise. Returns 0 when no such row exists.
	 */
	public long getPropertyVersion(long id, boolean shared) {
		String[] args = { ((Integer) ((int) id)).toString() };
		String selection = "mapp_property_mapp_id=? AND mapp_property_type="
				+ (shared ? 192 : 50);
		Cursor c = database.query("miniAppProperty", ListDatabase.propertyColumns, selection, args, null, null, null);
		long propVersion = 0;
		if (c.moveToFirst()) {
			propVersion = c.getLong(c.getColumnIndex("updated_version"));
		}
		c.close();
		return propVersion;
	}

	/**
	 * The type picks the table: 0 is module, 1 is mini app, 2 is screen properties, and id is
	 * matched against that table's owner column. A missing row and a stored empty string both fall
	 * back to AppUtils' default for the property.
	 */
	public String getPropertyText(long id, Integer mappId, int property, int type) {
		String[] args = { ((Integer) ((int) id)).toString(), ((Integer) ((int) property)).toString() };
		String textField = "";
		String idField = "";
		String propertyField = "";
		String tableNameMain = "";
		String[] columns = {};
		switch (type) {
		case 0:
			tableNameMain = "miniAppModuleProperty";
			textField = "mapp_module_property_text";
			idField = "mapp_module_property_module_id";
			propertyField = "mapp_module_property_type";
			columns = modulePropertyColumns;
			break;
		case 1:
			tableNameMain = "miniAppProperty";
			textField = "mapp_property_text";
			idField = "mapp_property_mapp_id";
			propertyField = "mapp_property_type";
			columns = propertyColumns;
			break;
		case 2:
			tableNameMain = "miniAppScreenProperty";
			textField = "mapp_screen_property_text";
			idField = "mapp_screen_property_screen_id";
			propertyField = "mapp_screen_property_type";
			columns = screenPropertyColumns;
			break;
		}
		String whereClause = idField + "=? AND " + propertyField + "=?";
		Cursor c = database.query(tableNameMain, columns, whereClause, args, null, null, null);
		String rv = null;
		if (c.moveToFirst()) {
			rv = c.getString(c.getColumnIndex(textField));
			if (rv.equals("")) {
				rv = AppUtils.getDefaultPropertyText(property, type, mappId);
			}
		} else {
			rv = AppUtils.getDefaultPropertyText(property, type, mappId);
		}
		c.close();
		return rv;
	}

	/**
	 * Only a stored 1 reads as true; any other number is false. The AppUtils default is used only
	 * when no row exists, not when the column is empty.
	 */
	public boolean getPropertyBoolean(long id, Integer mappId, int property, int type) {
		String[] args = { ((Integer) ((int) id)).toString(), ((Integer) ((int) property)).toString() };
		String booleanField = "";
		String idField = "";
		String propertyField = "";
		String tableNameMain = "";
		boolean rv = false;
		String[] columns = {};
		switch (type) {
		case 0:
			tableNameMain = "miniAppModuleProperty";
			booleanField = "mapp_module_property_boolean";
			idField = "mapp_module_property_module_id";
			propertyField = "mapp_module_property_type";
			columns = modulePropertyColumns;
			break;
		case 1:
			tableNameMain = "miniAppProperty";
			booleanField = "mapp_property_boolean";
			idField = "mapp_property_mapp_id";
			propertyField = "mapp_property_type";
			columns = propertyColumns;
			break;
		case 2:
			tableNameMain = "miniAppScreenProperty";
			booleanField = "mapp_screen_property_boolean";
			idField = "mapp_screen_property_screen_id";
			propertyField = "mapp_screen_property_type";
			columns = screenPropertyColumns;
			break;
		}
		String whereClause = idField + "=? AND " + propertyField + "=?";
		Cursor c = database.query(tableNameMain, columns, whereClause, args, null, null, null);
		if (c.moveToFirst()) {
			int boolField = c.getInt(c.getColumnIndex(booleanField));
			rv = (boolField == 1);
		} else {
			rv = AppUtils.getDefaultPropertyBoolean(property, type, mappId);
		}
		c.close();
		return rv;
	}

	/**
	 * Alias kept so both names return the same value.
	 */
	public int getPropertyIntValue(long id, Integer mappId, int property, int type) {
		return getPropertyInteger(id, mappId, property, type);
	}

	/**
	 * Same table selection as getPropertyText. A missing row yields AppUtils' default, not 0.
	 */
	public int getPropertyInteger(long id, Integer mappId, int property, int type) {
		String[] args = { ((Integer) ((int) id)).toString(), ((Integer) ((int) property)).toString() };
		String integerField = "";
		String idField = "";
		String propertyField = "";
		String tableNameMain = "";
		String[] columns = {};
		switch (type) {
		case 0:
			tableNameMain = "miniAppModuleProperty";
			integerField = "mapp_module_property_integer";
			idField = "mapp_module_property_module_id";
			propertyField = "mapp_module_property_type";
			columns = modulePropertyColumns;
			break;
		case 1:
			tableNameMain = "miniAppProperty";
			integerField = "mapp_property_integer";
			idField = "mapp_property_mapp_id";
			propertyField = "mapp_property_type";
			columns = propertyColumns;
			break;
		case 2:
			tableNameMain = "miniAppScreenProperty";
			integerField = "mapp_screen_property_integer";
			idField = "mapp_screen_property_screen_id";
			propertyField = "mapp_screen_property_type";
			columns = screenPropertyColumns;
			break;
		}
		String whereClause = idField + "=? AND " + propertyField + "=?";
		Cursor c = database.query(tableNameMain, columns, whereClause, args, null, null, null);
		int rv = 0;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex(integerField));
		} else {
			rv = AppUtils.getDefaultPropertyInteger(property, type, mappId);
		}
		c.close();
		return rv;
	}

	/**
	 * Returns the screens attached to a module through miniAppModScreen rows whose position is -1.
	 * The listItemId argument is matched against mapp_modscreen_module_id. With getMapping, each
	 * screen is left-joined to its type-197 screen property and to the miniAppUser whose _id is
	 * stored in that property's integer. The outer joins keep screens that have no such property
	 * or user, with nulls in those columns.
	 */
	public Cursor queryScreens(Integer listItemId, int orderBy, boolean getMapping, boolean sortByUser) {
		String rv = new String();
		for (int i = 0; i < ListDatabase.moduleScreenColumns.length; i++) {
			if (i > 0) {
				rv += ",";
			}
			rv += "ma." + ListDatabase.moduleScreenColumns[i];
		}
		for (int i = 0; i < ListDatabase.screenColumns.length; i++) {
			rv += ",";
			rv += "s." + ListDatabase.screenColumns[i];
			if (ListDatabase.screenColumns[i].equals("_id")) {
				rv += " AS mapp_screen_id";
			}
		}
		if (getMapping) {
			for (int i = 0; i < ListDatabase.screenPropertyColumns.length; i++) {
				rv += ",";
				rv += "p." + ListDatabase.screenPropertyColumns[i];
				if (ListDatabase.screenPropertyColumns[i].equals("_id")) {
					rv += " AS mapp_screen_property_id";
				}
			}
			for (int i = 0; i < ListDatabase.miniAppUserColumns.length; i++) {
				rv += ",";
				rv += "u." + ListDatabase.miniAppUserColumns[i];
				if (ListDatabase.miniAppUserColumns[i].equals("_id")) {
					rv += " AS mapp_user_id";
				}
			}
			rv = "SELECT "
					+ rv
					+ " FROM miniAppModScreen as ma JOIN miniAppScreen as s ON (ma.mapp_modscreen_screen_id=mapp_screen_id) LEFT OUTER JOIN miniAppScreenProperty as p ON (s._id=p.mapp_screen_property_screen_id AND p.mapp_screen_property_type=197) LEFT OUTER JOIN miniAppUser as u ON (u._id=p.mapp_screen_property_integer)"
					+ " WHERE ma.mapp_modscreen_module_position=-1 AND ma.mapp_modscreen_module_id=" + listItemId.toString();
		} else {
			rv = "SELECT " + rv + " FROM miniAppModScreen as ma JOIN miniAppScreen as s ON ma.mapp_modscreen_screen_id=mapp_screen_id WHERE ma."
					+ "mapp_modscreen_module_position=-1 AND ma.mapp_modscreen_module_id=" + listItemId.toString();
		}

		// sorting by user name orders on the joined user table, everything else on the screen table
		String table_alias;
		String orderBy_str;
		// Order codes: 0 and 5 are sequence order, 1 and 2 are title or user name ascending and
		// descending, 3 and 4 are created time, 6 and 7 are updated time. Unknown codes fall back
		// to sequence order. sortByUser selects alias u, which exists only when getMapping is
		// true.
		switch (orderBy) {
		case 0:
		case 5:
			orderBy_str = "mapp_screen_seqnum";
			table_alias = "s";
			break;
		case 1:
			if (sortByUser) {
				orderBy_str = "mapp_user_name ASC";
				table_alias = "u";
			} else {
				orderBy_str = "mapp_screen_title ASC";
				table_alias = "s";
			}
			break;
		case 2:
			if (sortByUser) {
				orderBy_str = "mapp_user_name DESC";
				table_alias = "u";
			} else {
				orderBy_str = "mapp_screen_title DESC";
				table_alias = "s";
			}
			break;
		case 3:
			orderBy_str = "created_datetime ASC";
			table_alias = "s";
			break;
		case 4:
			orderBy_str = "created_datetime DESC";
			table_alias = "s";
			break;
		case 6:
			orderBy_str = "updated_datetime ASC";
			table_alias = "s";
			break;
		case 7:
			orderBy_str = "updated_datetime DESC";
			table_alias = "s";
			break;
		default:
			orderBy_str = "mapp_screen_seqnum";
			table_alias = "s";
		}
		rv += " ORDER BY " + table_alias + "." + orderBy_str;
		Cursor c = database.rawQuery(rv, null);
		return c;
	}

	/**
	 * Screens for a module, in the requested order, each marked visible. On an empty cursor,
	 * moveToFirst leaves isAfterLast true, so an empty list is returned.
	 */
	public List<MabScreen> getScreenList(Integer listItemId, int orderBy) {
		List<MabScreen> rv = new ArrayList<MabScreen>();

		Cursor c = queryScreens(listItemId, orderBy, false, false);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MabScreen new_screen = new MabScreen();
			new_screen.setScreenId(c.getLong(c.getColumnIndex("mapp_screen_id")));
			new_screen.setType(c.getString(c.getColumnIndex("mapp_screen_layout_screen")));
			new_screen.setTitle(c.getString(c.getColumnIndex("mapp_screen_title")));
			new_screen.setOrder(c.getInt(c.getColumnIndex("mapp_screen_seqnum")));
			new_screen.setVisible(true);
			rv.add(new_screen);
			c.moveToNext();
		}
		c.close();
		return rv;
	}

	/**
	 * Here the title, level, parent id and hidden flag come from the linked user rather than from
	 * the screen. Results are sorted by user name wherever the order code asks for a name sort.
	 */
	public List<MabScreen> getScreenListWithUsers(Integer listItemId, int orderBy) {
		List<MabScreen> rv = new ArrayList<MabScreen>();

		// Formatter for the datetime layout stored in the created and updated columns.
		SimpleDateFormat simpleDate = new SimpleDateFormat(DATETIME_FORMAT);

		Cursor c = queryScreens(listItemId, orderBy, true, true);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MabScreen new_screen = new MabScreen();
			new_screen.setScreenId(c.getLong(c.getColumnIndex("mapp_screen_id")));
			new_screen.setType(c.getString(c.getColumnIndex("mapp_screen_layout_screen")));
			new_screen.setLevel(c.getInt(c.getColumnIndex("mapp_user_role")));
			new_screen.setTitle(c.getString(c.getColumnIndex("mapp_user_name")));
			new_screen.setParentId(c.getLong(c.getColumnIndex("mapp_user_id")));
			// Only an advertiser value of 1 marks the screen hidden.
			new_screen.setHidden((c.getInt(c.getColumnIndex("mapp_user_advertiser")) == 1));
			new_screen.setOrder(c.getInt(c.getColumnIndex("mapp_screen_seqnum")));
			new_screen.setVisible(true);
			rv.add(new_screen);
			c.moveToNext();
		}
		c.close();
		return rv;
	}

	/**
	 * Returns the position of the first miniAppModScreen row for the module. -2 means no row,
	 * which keeps it apart from -1, the position used for module screens in queryScreens.
	 */
	public int getModulePosition(long moduleId) {
		String[] args = { Long.valueOf(moduleId).toString() };
		Cursor c = database.query("miniAppModScreen", ListDatabase.moduleScreenColumns, "mapp_modscreen_module_id=?", args, null, null, null);
		int rv = -2;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex("mapp_modscreen_module_position"));
		}
		c.close();
		return rv;
	}

	/**
	 * Same as getModulePosition, but restricted to one screen. -2 again means no link.
	 */
	public int getModuleScreenPosition(long moduleId, long screenId) {
		String[] args = { Long.valueOf(moduleId).toString(), Long.valueOf(screenId).toString() };
		Cursor c = database.query("miniAppModScreen", ListDatabase.moduleScreenColumns, "mapp_modscreen_module_id=? AND mapp_modscreen_screen_id=?", args, null,
				null, null);
		int rv = -2;
		if (c.moveToFirst()) {
			rv = c.getInt(c.getColumnIndex("mapp_modscreen_module_position"));
		}
		c.close();
		return rv;
	}

}
