package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;

// Database access for list items, their connections and their configurations.
public class ListDatabase {
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String DATE_FORMAT     = "yyyy-MM-dd";

    static ColumnType[] miniAppColumnTypes = new ColumnType[]{
            ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME,
            ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER};

    static ColumnType[] screenColumnTypes = new ColumnType[]{
            ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER};

	static ColumnType[] listItemColumnTypes = new ColumnType[] {
            ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.INTEGER,
            ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME,
            ColumnType.INTEGER, ColumnType.INTEGER};

    static ColumnType[] MODULE_COLUMN_TYPES = new ColumnType[] {
            ColumnType.INTEGER, ColumnType.TEXT,
            ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.DATETIME
    };

	static ColumnType[] CONFIGURATION_COLUMN_TYPES = new ColumnType[] {
			ColumnType.INTEGER, ColumnType.BOOLEAN,
			ColumnType.TEXT, ColumnType.DATETIME, ColumnType.BOOLEAN,
			ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.INTEGER,
			ColumnType.TEXT, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};

	static ColumnType[] listConfigurationColumnTypes = new ColumnType[] {
			ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.DATETIME, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT,
			ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME,
			ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER};

	static ColumnType[] MAB_CHART_TYPES = new ColumnType[] {
			ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
			ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER,
			ColumnType.BOOLEAN, ColumnType.DATETIME,ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};

	private static String[] connectionColumns = new String[] {
			"_id", "mmc_text", "mmi_parent_id",
			"mmi_child_id", "mmc_connection_type", "created_datetime",
			"updated_datetime",
			"created_version", "updated_version"
	};

	private static String[] configurationColumns = new String[] {
			"_id", "mmcfg_default_yesno",
			"mmcfg_title", "mmcfg_created_datetime", "mmcfg_valid_yesno", "mmcfg_ordering",
			"mmcfg_todo_list", "mmcfg_system_list", "mmcfg_default_type", "mmcfg_description",
            "updated_datetime", "created_version", "updated_version"
	};

	enum ColumnType {
		INTEGER,
		DATETIME,
		TEXT,
		BOOLEAN,
		DOUBLE,
		FLOAT,
		REAL
	};

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private final Context context;


    /**
     * Returns the parent items (alias ic) that have a connection of the given type to a child
     * item. A parentItemId of -1 means any parent, and a userId of 0 or less means any user.
     */
    public Cursor queryLinkedItems(long parentItemId, long userId, int connectionType) {
        // The argument array must match the placeholders added below in the same order, parent id
        // first and then user id.
        String[] queryArgs = null;
        if (parentItemId == -1) {
            if (userId > 0)
                queryArgs = new String[] {String.valueOf(userId)};
        }
        else {
            if (userId > 0)
                queryArgs = new String[] {String.valueOf(parentItemId), String.valueOf(userId)};
            else
        	    queryArgs = new String[] {String.valueOf(parentItemId)};
        }
        String columnList = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                columnList = columnList + ",";
            columnList = columnList + "ic." + listItemColumns[i];
        }
        // connectionType is an int, so it is put straight into the SQL. Only the ids are bound as
        // arguments.
        String sqlQuery = ""   +
                "select " + columnList +
                " FROM listItem as ic JOIN listConnection as cv ON cv.mmi_parent_id=ic._id AND " +
                "cv.mmc_connection_type=" + connectionType + " " +
                "JOIN listItem as iv ON iv._id=cv.mmi_child_id";
        // With neither filter set there is no WHERE clause, so every parent with such a connection
        // comes back once per matching child.
        if (userId > 0 || parentItemId > 0) {
            sqlQuery = sqlQuery + " WHERE ";
            if (parentItemId > 0)
                sqlQuery = sqlQuery + "ic._id=?";
            if (userId > 0) {
                if (parentItemId > 0)
                    sqlQuery = sqlQuery + " AND ";
                sqlQuery = sqlQuery + "iv.user_id=?";
            }
        }
        return database.rawQuery(sqlQuery, queryArgs);
    }

    /**
     * Walks two levels. The parent ip links to the child ic through a type 1 connection, and ic
     * links to iv through a connection of connectionType. Rows hold ic's columns, so an ic appears
     * once for each matching iv.
     */
    public Cursor queryGrandchildItems(long parentItemId, long parentLinkId, long userId, int connectionType) {
        // A parentItemId of 0 or less is replaced by the type 1 parent of parentLinkId. If no such
        // parent exists, the value passed in is kept and the query finds nothing for it.
        if (parentItemId <= 0) {
            // Need to find new parentItemId
            Cursor connectionCursor = queryParentConnections(Integer.valueOf((int)parentLinkId));
            if (connectionCursor.moveToFirst())
                parentItemId = connectionCursor.getLong(connectionCursor.getColumnIndex("mmi_parent_id"));
            connectionCursor.close();
        }
        String[] queryArgs;
        if (userId > 0)
            queryArgs = new String[] {String.valueOf(parentItemId), String.valueOf(userId)};
        else
          queryArgs = new String[] {String.valueOf(parentItemId)};
	    String columnList = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                columnList = columnList + ",";
            columnList = columnList + "ic." + listItemColumns[i];
        }
        String sqlQuery = ""   +
                "select " + columnList +
                " FROM listItem as ip JOIN listConnection as ci ON ci.mmi_parent_id=ip._id AND " +
                "ci.mmc_connection_type=1 JOIN listItem as ic ON " +
                "ci.mmi_child_id=ic._id " +
                "JOIN listConnection as cv ON cv.mmi_parent_id=ic._id AND " +
                "cv.mmc_connection_type=" + connectionType + " " +
                "JOIN listItem as iv ON iv._id=cv.mmi_child_id " +
                "WHERE ip._id=?";
        // The user filter applies to the grandchild iv, and its argument follows the parent id.
        if (userId > 0)
            sqlQuery = sqlQuery + " AND iv.user_id=?";
        return database.rawQuery(sqlQuery, queryArgs);
    }

    /**
     * Returns the item once for each connection of connectionType it has. When userId is greater
     * than 0, it keeps only connections whose child belongs to that user.
     */
    public Cursor queryItemWithUser(long itemId, long userId, int connectionType) {
        String[] queryArgs = new String[] {String.valueOf(itemId)};
        String[] queryArgs2 = new String[] {String.valueOf(itemId), String.valueOf(userId)};
        boolean fetchUser = (userId > 0);
        String columnList = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                columnList = columnList + ",";
            columnList = columnList + "i." + listItemColumns[i];
        }
        String sqlQuery = ""   +
                "select " + columnList +
                " FROM listItem as i JOIN listConnection as c ON c.mmi_parent_id=i._id AND " +
                "c.mmc_connection_type=" + connectionType + "";
        // The child item is joined only when it is needed to filter by user, so a call without a
        // user also counts connections whose child row no longer exists.
        if (fetchUser)
            sqlQuery = sqlQuery + " JOIN listItem as iv ON iv._id=c.mmi_child_id";
        sqlQuery = sqlQuery + " WHERE i._id=?";
        if (fetchUser)
            sqlQuery = sqlQuery + " AND iv.user_id=?";
        return database.rawQuery(sqlQuery, fetchUser ? queryArgs2 : queryArgs);
    }

    /**
     * Always passes -1 as the parent so the parent is resolved from parentLinkId. The parentItemId
     * argument is not used.
     */
    public int countGrandchildItems(long parentItemId, long parentLinkId, long userId, int connectionType) {
        Cursor cursor = queryGrandchildItems(-1, parentLinkId, userId, connectionType);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    public int countLinkedItems(long parentItemId, long userId, int connectionType) {
        Cursor cursor = queryLinkedItems(parentItemId, userId, connectionType);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    public int countItemWithUser(long itemId, long userId, int connectionType) {
        Cursor cursor = queryItemWithUser(itemId, userId, connectionType);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * Adds a parent to child link. It returns false without writing anything when pid is the
     * no-parent marker, and also when the insert returns -1.
     */
    public boolean addConnection(Integer cid, Integer pid, int connectionType) {
        boolean bRetOk = false;
        if (pid != ListConfigActivity.NO_PARENT_ID) {
            // This is a subitem and therefore also a child so create that link
            ContentValues conn = new ContentValues();
            conn.put("mmc_text", "");
            conn.put("mmi_parent_id", pid);
            conn.put("mmi_child_id", cid);
            conn.put("mmc_connection_type", connectionType);
            long connId = dbHelper.insertRecord(
                    database, "listConnection", null, conn);
            if (connId != -1)
                bRetOk = true;
        }
        return bRetOk;
    }

    /**
     * Inserts an item under pid and links it with connectionType. It returns the new item id, or
     * -1 if the item insert failed. A failed link insert does not change the returned id.
     */
    public long insertItem(Context context, String title, int recordOrder,
                           String mediaImageFilename, String mediaAudioFilename, String mediaVideoFilename,
                           String website, String contact, Integer pid, String notes, int connectionType) {
        boolean bInsertOk = true;
        boolean bTodoList = false;
        ContentValues values = new ContentValues();
        // Under a parent, the child takes the parent's configuration, and the to-do flag comes
        // from that configuration.
        if (pid != ListConfigActivity.NO_PARENT_ID) {
            // Get current item so we can use the list configuration
            String[] selectionArgs = {pid.toString()};
            Cursor cursor = database.query("listItem", listItemColumns, "_id=?",
                    selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                // Index 6 of listItemColumns is the item's configuration id, the same index that
                // getItemConfigId reads.
                long configId = cursor.getInt(6);
                values.put("mmi_config_id", configId);
                // Get the configuration information
                String[] selectionArgs2 = {Long.valueOf(configId).toString()};
                Cursor cursor2 = database.query("listConfiguration", configurationColumns, "_id=?",
                        selectionArgs2, null, null, null);
                // If the parent exists but its configuration row does not, the default
                // configuration is used for the child. The parent's list configuration is also set
                // to the default.
                if (cursor2.moveToFirst()) {
                    int iBool = cursor2.getInt(cursor2.getColumnIndex("mmcfg_todo_list"));
                    if (iBool == 1)
                        bTodoList = true;
                } else {
                    // Configuration is missing: fall back to the default configuration
                    long todoDefConfigId = getDefaultConfigurationId();
                    setItemListConfig(pid.intValue(), todoDefConfigId);
                    values.put("mmi_config_id", todoDefConfigId);
                }
                cursor2.close();
            }
            // If pid matches no item, mmi_config_id is never put, so the item is stored without a
            // configuration.
            cursor.close();
        }
        else {
            // Adding at the top level, so use the default configuration
            int defConfigId = getDefaultConfigurationId();
            values.put("mmi_config_id", Integer.valueOf(defConfigId));
        }

        values.put("mmi_title", title);
        values.put("mmi_seqnum", recordOrder);
        values.put("mmi_media_image_file", mediaImageFilename);
        values.put("mmi_media_audio_file", mediaAudioFilename);
        values.put("mmi_media_video_file", mediaVideoFilename);
        values.put("mmi_website", website);
        values.put("mmi_notes", notes);
        values.put("mmi_contact", contact);
        // The to-do flag is stored as 1 or 0. It is 1 only when the parent's configuration has
        // mmcfg_todo_list = 1.
        values.put("mmi_todo", bTodoList ? 1 : 0);

        long itemId = dbHelper.insertRecord(database, "listItem", null, values);
        if (itemId != -1)
            bInsertOk = true;
        else
            bInsertOk = false;
        if (bInsertOk) {
            if (pid != ListConfigActivity.NO_PARENT_ID) {
                // This is a subitem and therefore also a child so create that link
                ContentValues conn = new ContentValues();
                conn.put("mmc_text", "");
                conn.put("mmi_parent_id", pid);
                conn.put("mmi_child_id", itemId);
                conn.put("mmc_connection_type", connectionType);
                long connId = dbHelper.insertRecord(
                        database, "listConnection", null, conn);
                if (connId != -1)
                    bInsertOk = true;
                else
                    bInsertOk = false;
            }
        }
        return itemId;
    }

    /**
     * Returns the _id of the first configuration with mmcfg_default_type = 1, or 0 when there is
     * none.
     */
    public int getDefaultConfigurationId() {
        int configId = 0;
        Cursor cursor = database.query("listConfiguration",
                configurationColumns, "mmcfg_default_type=1",
                null, null, null, null);
        if (cursor.moveToFirst())
            configId = cursor.getInt(0);
        cursor.close();
        return configId;
    }

    /**
     * Lists the children of parentId over type 1 connections, ordered by the parent's sort code.
     * With bFilterConfigurations, only children with a list configuration are returned.
     */
    public Cursor queryChildItems(Integer parentId, boolean bFilterConfigurations, boolean bReverseSequenceOrder) {
        String selection = "mmi_parent_id =?";
        String tableName = "i";

        String queryColumns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                queryColumns = queryColumns + ",";
            queryColumns = queryColumns + "i." + listItemColumns[i];
        }
        int curSortOrder = getOrdering(parentId);
        // A reverse request swaps the sort code before the ORDER BY is built.
        if (bReverseSequenceOrder)
            curSortOrder = swapTypeCode(curSortOrder);
        String[] selectionArgs = { parentId.toString() };
        String sql = "SELECT " + queryColumns + " FROM listItem as i JOIN " +
                "listConnection as c ON i._id=c.mmi_child_id AND c.mmc_connection_type=1 WHERE " + selection;
        if (bFilterConfigurations)
            sql = sql + " AND i.mmi_listconfig_id IS NOT NULL";
        // Sequence order has no descending form in buildOrderClause, so the reversed case writes
        // DESC here itself.
        if (curSortOrder == 5 && bReverseSequenceOrder) {
            sql = sql + " ORDER BY " + tableName + ".mmi_seqnum DESC";
        } else {
            sql = sql + buildOrderClause(curSortOrder, tableName, false, "");
        }
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        return cursor;
    }

    public Cursor queryChildConnections(Integer parentId) {
        String selection = "mmi_parent_id=?";
        String[] selectionArgs = { parentId.toString() };
        Cursor cursor = database.query("listConnection",
                connectionColumns, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Same as queryChildConnections but limited to type 1 connections.
     */
    public Cursor queryTodoChildConnections(Integer parentId) {
        String selection = "mmc_connection_type=1 AND mmi_parent_id=?";
        String[] selectionArgs = { parentId.toString() };
        Cursor cursor = database.query("listConnection",
                connectionColumns, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Type 1 connections where childId is the child, which gives the item's parent or parents.
     */
    public Cursor queryParentConnections(Integer childId) {
        String selection = "mmc_connection_type=1 AND mmi_child_id=?";
        String[] selectionArgs = { childId.toString() };
        Cursor cursor = database.query("listConnection",
                connectionColumns, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Each distinct configuration id among the type 1 children of parentId. A NULL id comes back
     * as one row.
     */
    public Cursor queryChildConfigIds(Integer parentId) {
        String[] selectionArgs = { parentId.toString() };
        Cursor cursor = database.rawQuery("SELECT DISTINCT mmi_config_id FROM listItem WHERE " +
                    "_id IN(SELECT mmi_child_id FROM listConnection WHERE mmi_parent_id=? AND " +
                        "mmc_connection_type=1)", selectionArgs);
        return cursor;
    }

    public Cursor queryItemFieldIds(Integer configFieldId) {
        String[] selectionArgs = { configFieldId.toString() };
        Cursor cursor = database.rawQuery("SELECT _id FROM listItemFields WHERE " +
                "mmi_fld_item_config_fld_id=?", selectionArgs);
        return cursor;
    }

    public Cursor queryImportFieldIds(Integer configFieldId) {
        String[] selectionArgs = { configFieldId.toString() };
        Cursor cursor = database.rawQuery("SELECT mmcfg_ifld_import_config_fld_id FROM listConfigFieldImports WHERE " +
                "mmcfg_ifld_import_config_fld_id=?", selectionArgs);
        return cursor;
    }

    public Cursor queryDependentFieldIds(Integer configFieldId) {
        String[] selectionArgs = { configFieldId.toString(), configFieldId.toString(),
            configFieldId.toString(), configFieldId.toString() };
        Cursor cursor = database.rawQuery("SELECT DISTINCT _id FROM listConfigFields WHERE " +
                "mmcfg_fld_operand1_config_fld_id= ? OR " +
                "mmcfg_fld_operand2_config_fld_id= ? OR " +
                "mmcfg_fld_operand1_seln_config_fld_id= ? OR " +
                "mmcfg_fld_operand2_seln_config_fld_id= ?", selectionArgs);
        return cursor;
    }

    /**
     * Items that are not the child of any type 1 connection, which makes them top-level items.
     * They are sorted by the root item's sort code.
     */
    public Cursor queryUnlinkedItems() {
        String queryColumns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                queryColumns = queryColumns + ",";
            queryColumns = queryColumns + "i." + listItemColumns[i];
        }
        int curSortOrder = getOrdering(ListConfigActivity.ROOT_ITEM_ID);
        String sql = "select " + queryColumns + " FROM listItem AS i WHERE ";
        sql = sql + "NOT EXISTS(SELECT mmi_child_id FROM listConnection WHERE mmc_connection_type=1 AND " +
                    "mmi_child_id=i._id)";
        sql = sql + buildOrderClause(curSortOrder, "i", false, "");
        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Returns one row for the item with its user's columns and its number of type 1 children. The
     * left joins give num_children 0 and NULL user columns instead of dropping the row.
     */
    public Cursor queryItemWithChildCount2(Integer itemId) {
        String[] selectionArgs = { itemId.toString() };
        String queryColumns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                queryColumns = queryColumns + ",";
            queryColumns = queryColumns + "i." + listItemColumns[i];
        }
        for (int i = 0; i < miniAppUserColumns.length; i++) {
            queryColumns = queryColumns + ",u." + miniAppUserColumns[i];
            // The user's _id is renamed so that it does not clash with the item's _id in the
            // result.
            if (miniAppUserColumns[i].equals("_id"))
                queryColumns = queryColumns + " AS mapp_user_id";
        }
        String sql = "select " + queryColumns + "," + "COUNT(" +
                "c1" + "." + "mmi_parent_id" + ")" + " AS num_children FROM listItem as i LEFT " +
                "OUTER JOIN miniAppUser as u ON u._id=i.user_id LEFT " +
                "OUTER JOIN listConnection as c1 ON c1.mmi_parent_id=i._id AND c1.mmc_connection_type=1 WHERE i._id=?";
        sql = sql + " GROUP BY i._id";
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        return cursor;
    }

    /**
     * Lists the children of childId with a count of their outgoing connections of any type.
     * sortCode overrides the stored ordering when it is not null.
     */
    public Cursor queryItemsWithChildCount(Integer childId, Integer userId, Integer sortCode) {
        List<String> selectionArgs= new ArrayList<String>();
        selectionArgs.add(childId.toString());
        if (userId != null) {
            selectionArgs.add(userId.toString());
        }
        int curSortOrder = sortCode != null ? sortCode.intValue() : getOrdering(childId);
        String queryColumns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                queryColumns = queryColumns + ",";
            queryColumns = queryColumns + "i." + listItemColumns[i];
        }
        String sql = "select " + queryColumns + "," + "COUNT(" +
                "c2" + "." + "mmi_parent_id" + ")" + " AS num_children FROM listItem as i LEFT " +
                "OUTER JOIN listConnection as c2 ON c2.mmi_parent_id=i._id WHERE i._id";
        // For the root, all top-level items are returned, and no placeholder is added, so the
        // query runs with no arguments at all.
        if (childId == ListConfigActivity.ROOT_ITEM_ID)
            sql = sql + " NOT IN(SELECT DISTINCT mmi_child_id FROM listConnection WHERE mmc_connection_type=1)";
        else {
            sql = sql + " IN(SELECT DISTINCT mmi_child_id FROM listConnection WHERE mmc_connection_type=1 AND " +
                    "mmi_parent_id=?)";
            // The userId argument is bound after childId, to the i._id <> ? test.
            if (userId != null) {
                sql = sql + " AND i._id <> ?";
            }
        }
        sql = sql + " GROUP BY i._id";
        sql = sql + buildOrderClause(curSortOrder, "i", false, "");
        Cursor cursor = (childId == ListConfigActivity.ROOT_ITEM_ID) ? database.rawQuery(sql, null) : database.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
        return cursor;
    }

	/**
	 * Turns a sort code into an ORDER BY clause with a leading space. bShowList puts to-do items
	 * first. For example, code 4 with alias i gives " ORDER BY i.mmi_created_datetime DESC". Codes
	 * outside 1 to 8 sort by title ascending.
	 */
	private String buildOrderClause(int order, String tableAlias, boolean bShowList, String selection) {
		// When UTC timestamps are on, the UTC columns are used instead of the local datetime
		// columns.
		if (AppContextProvider.useUtcTimestamps)
			return buildOrderClauseUtc(order, tableAlias, bShowList, selection);
		String sortOrder = " ORDER BY ";
		if (bShowList)
			sortOrder = sortOrder + tableAlias + ".mmi_todo DESC,";
		switch (order) {
			case 1:
				sortOrder = sortOrder + tableAlias + ".mmi_title ASC";
				break;
			case 2:
				sortOrder = sortOrder + tableAlias + ".mmi_title DESC";
				break;
			case 3:
				sortOrder = sortOrder + tableAlias + ".mmi_created_datetime ASC";
				break;
			case 4:
				sortOrder = sortOrder + tableAlias + ".mmi_created_datetime DESC";
				break;
			case 5:
				sortOrder = sortOrder + tableAlias + ".mmi_seqnum";
				if (bShowList)
					sortOrder = sortOrder + "," + tableAlias + ".mmi_created_datetime DESC";
				break;
			case 6:
				sortOrder = sortOrder + tableAlias + ".updated_datetime ASC";
				break;
			case 7:
				sortOrder = sortOrder + tableAlias + ".updated_datetime DESC";
				break;
            case 8:
                sortOrder = sortOrder + tableAlias + ".mmi_todo_due_date ASC";
                break;
			default:
				sortOrder = sortOrder + tableAlias + ".mmi_title ASC";
				break;
		}
		return sortOrder;
	}

	/**
	 * Same codes as buildOrderClause, but on the UTC columns. Code 9 is extra here and returns an
	 * empty string, so no ORDER BY is added.
	 */
	private String buildOrderClauseUtc(int order, String tableAlias, boolean bShowList, String selection) {
		String sortOrder = " ORDER BY ";
		if (bShowList)
			sortOrder = sortOrder + tableAlias + ".mmi_todo DESC,";
		switch (order) {
			case 1:
				sortOrder = sortOrder + tableAlias + ".mmi_title ASC";
				break;
			case 2:
				sortOrder = sortOrder + tableAlias + ".mmi_title DESC";
				break;
			case 3:
				sortOrder = sortOrder + tableAlias + ".mmi_created_utc ASC";
				break;
			case 4:
				sortOrder = sortOrder + tableAlias + ".mmi_created_utc DESC";
				break;
			case 5:
				sortOrder = sortOrder + tableAlias + ".mmi_seqnum";
				if (bShowList)
					sortOrder = sortOrder + "," + tableAlias + ".mmi_created_utc DESC";
				break;
			case 6:
				sortOrder = sortOrder + tableAlias + ".mmi_updated_utc ASC";
				break;
			case 7:
				sortOrder = sortOrder + tableAlias + ".mmi_updated_utc DESC";
				break;
			case 8:
				sortOrder = sortOrder + tableAlias + ".mmi_todo_due_date ASC";
				break;
			case 9:
				// No ordering
				sortOrder = "";
				break;
			default:
				sortOrder = sortOrder + tableAlias + ".mmi_title ASC";
				break;
		}
		return sortOrder;
	}

    /**
     * Returns null when the item does not exist. getItemTitleOrEmpty returns "" instead.
     */
    public String getItemTitle(long itemId) {
        String title = null;
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                title = c.getString(1);
            c.close();
        }
        return title;
    }

    public String getItemTitleOrEmpty(int itemId) {
        String title = "";
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                title = c.getString(1);
        }
        c.close();
        return title;
    }

    /**
     * Reads index 30 of listItemColumns and returns -1 when the item does not exist.
     */
    public long getItemColumnLong(long itemId) {
        long result = -1;
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                result = c.getInt(30);
            c.close();
        }
        return result;
    }

    /**
     * Returns the id of the first field of type 6 in the configuration, or -1 when there is none.
     */
    public long findTypeSixFieldId(long configId) {
        long result = -1;
        Cursor c = database.query("listConfigFields", listConfigFieldColumns,
                "mmcfg_fld_config_id=" + configId + " AND mmcfg_fld_type_value=6", null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                result = c.getLong(c.getColumnIndex("_id"));
            c.close();
        }
        return result;
    }

    public boolean isItemTodo(int itemId) {
        boolean isTodo = false;
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int idValue = c.getInt(c.getColumnIndex("mmi_todo"));
                if (idValue == 1)
                    isTodo = true;
            }
        }
        c.close();
        return isTodo;
    }

    public boolean isItemReminder(int itemId) {
        boolean isReminder = false;
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int idValue = c.getInt(c.getColumnIndex("mmi_remind"));
                if (idValue == 1)
                    isReminder = true;
            }
        }
        c.close();
        return isReminder;
    }

    public String getItemWebsite(int itemId) {
        String website = "";
        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                website = c.getString(c.getColumnIndex("mmi_website"));
            }
        }
        c.close();
        return website;
    }

    public String getConfigurationTitle(int configId) {
        String title = null;
        Cursor c = database.query("listConfiguration", configurationColumns,
                "_id=" + configId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                title = c.getString(2);
        }
        c.close();
        return title;
    }

    /**
     * Returns the id of the first configuration with this exact title, or -1 when none matches.
     */
    public long getConfigurationIdByTitle(String title) {
        long result = -1;
        Cursor c = database.query("listConfiguration", configurationColumns,
                "mmcfg_title=?", new String[] { String.valueOf(title) }, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                result = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        return result;
    }

    /**
     * The root item has no row of its own and uses the default configuration. Other items return
     * -1 when they are missing or their configuration is NULL.
     */
    public int getItemConfigId(int itemId) {
        int configId = -1;
        if (itemId == ListConfigActivity.ROOT_ITEM_ID.intValue()) {
            configId = getDefaultConfigurationId();
        }
        else {
            Cursor c = database.query("listItem", listItemColumns,
                    "_id=" + itemId, null, null, null, null);
            if (c.moveToFirst()) {
                if (!c.isNull(6))
                    configId = c.getInt(6);
            }
            c.close();
        }
        return configId;
    }

    /**
     * Index 5 holds the item's sort code. A stored 0 (or NULL, which reads as 0) is reported as
     * -1, meaning unset.
     */
    public int getItemOrdering(int itemId) {
        int ordering = -1;

        Cursor c = database.query("listItem", listItemColumns,
                "_id=" + itemId, null, null, null, null);
        if (c.moveToFirst()) {
            if (c.getInt(5) != 0)
                ordering = c.getInt(5);
        }
        c.close();
        return ordering;
    }

    /**
     * A listConfigId of -1 stores NULL, and NULL makes the item drop out of filtered child
     * queries.
     */
    public void setItemListConfig(long itemId, long listConfigId) {
	    // SAVE ITEM LIST CONFIG
	    String selection = "_id=?";
	    String[] selectionArgs = { Long.valueOf(itemId).toString() };

	    ContentValues values = new ContentValues();
	    if (listConfigId == -1)
	        values.putNull("mmi_listconfig_id");
	    else
	        values.put("mmi_listconfig_id", listConfigId);
	    dbHelper.updateRecordVersioned(database, "listItem", values,
		        selection,
                selectionArgs);
	}

    /**
     * A configId of -1 leaves the item unchanged rather than clearing it.
     */
    public void setItemConfig(long itemId, long configId) {
        // SAVE ITEM CONFIG
        String selection = "_id=?";
        String[] selectionArgs = { Long.valueOf(itemId).toString() };

        ContentValues values = new ContentValues();
        if (configId != -1) {
            values.put("mmi_config_id", configId);
            dbHelper.updateRecordVersioned(database, "listItem", values,
                    selection,
                    selectionArgs);
        }
    }

    public void setItemTodo(long itemId, boolean todo) {
        // SAVE ITEM TODO VALUE
        String selection = "_id=?";
        String[] selectionArgs = { Long.valueOf(itemId).toString() };

        ContentValues values = new ContentValues();
        values.put("mmi_todo", todo ? 1 : 0);
        dbHelper.updateRecordVersioned(database, "listItem", values,
                selection,
                selectionArgs);
        // Only clearing the to-do flag triggers this call. Setting it does not.
        if (!todo)
            ListEngineUtils.unusedInit(context.getApplicationContext());
    }

}
