package uk.co.tellefen.listengine;

import static uk.co.tellefen.listengine.ListDatabase.ColumnType.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ListDatabase {

    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Pattern for stored date-time text, with a 24-hour clock and second precision.
     */
    public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static ColumnType MAPP_MODULE_PROPERTY_TYPES[] =
            new ColumnType[] { INTEGER, INTEGER, INTEGER, DATETIME, DATETIME, DATETIME, INTEGER, INTEGER };

    static ColumnType listConfigFieldColumnTypes[] = new ColumnType[] { INTEGER, INTEGER, TEXT, TEXT, INTEGER, TEXT, TEXT, TEXT, BOOLEAN, TEXT, INTEGER, TEXT, BOOLEAN, DATETIME, DATETIME, INTEGER, INTEGER };

    static ColumnType listConfigurationColumnTypes[] = new ColumnType[] { INTEGER, INTEGER, DATETIME, TEXT, INTEGER, TEXT, INTEGER, TEXT, DATETIME, DATETIME, INTEGER, INTEGER, INTEGER };

    static ColumnType miniAppColumnTypes[] = new ColumnType[] { INTEGER, INTEGER, INTEGER, INTEGER, TEXT, BOOLEAN, DATETIME, INTEGER, DATETIME, DATETIME, INTEGER, INTEGER };

    private static String screenColumns[] = new String[] { "_id", "mapp_screen_mapp_id", "mapp_screen_layout_screen", "mapp_screen_title", "mapp_screen_seqnum", "mapp_screen_virtual",
            "created_datetime", "updated_datetime", "created_version", "updated_version" };

    private static String moduleColumns[] = new String[] { "_id", "mapp_module_listitem_id", "mapp_module_type", "mapp_module_mapp_id",
            "mapp_module_is_usr_lvl", "created_datetime", "updated_datetime", "created_version", "updated_version" };

    private static String propertyColumns[] = new String[] { "_id", "mapp_property_type", "mapp_property_integer", "mapp_property_text",
            "mapp_property_boolean", "mapp_property_mapp_id", "mapp_property_third_party", "created_datetime", "updated_datetime",
            "created_version", "updated_version" };

    private static String screenPropertyColumns[] = new String[] { "_id", "mapp_screen_property_type", "mapp_screen_property_integer",
            "mapp_screen_property_text", "mapp_screen_property_boolean", "mapp_screen_property_screen_id",
            "mapp_screen_property_third_party", "created_datetime", "updated_datetime",
            "created_version", "updated_version" };

    private static String moduleScreenColumns[] = new String[] { "_id", "mapp_modscreen_module_id", "mapp_modscreen_screen_id",
            "mapp_modscreen_module_position", "created_datetime", "updated_datetime",
            "created_version", "updated_version" };

    private static String menuScreenColumns[] = new String[] { "_id", "mapp_menuscreen_parent_screen_id", "mapp_menuscreen_child_screen_id",
            "created_datetime", "updated_datetime",
            "created_version", "updated_version" };

    static ColumnType MINI_APP_USER_TYPES[] =
            new ColumnType[] { INTEGER,  INTEGER, TEXT, TEXT, INTEGER, BOOLEAN, DATETIME, DATETIME, INTEGER, INTEGER };

    private static String configurationColumns[] = new String[] { "_id", "mmcfg_default_yesno", "mmcfg_title",
            "mmcfg_created_datetime", "mmcfg_valid_yesno", "mmcfg_ordering",
            "mmcfg_todo_list", "mmcfg_system_list", "mmcfg_default_type",
            "mmcfg_description", "updated_datetime", "created_version", "updated_version" };

    private static String configFieldColumns[] = new String[] { "_id", "mmcfg_ifld_config_id", "mmcfg_ifld_config_fld_id",
            "mmcfg_ifld_import_config_fld_id", "mmcfg_ifld_type", "mmcfg_ifld_type_value", "created_datetime",
            "updated_datetime", "created_version", "updated_version" };

    private static String listItemFieldColumns[] = new String[] { "_id", "mmi_item_id", "mmi_fld_item_config_id",
            "mmi_fld_item_config_fld_id", "mmi_fld_item_text", "mmi_fld_item_tickbox",
            "mmi_fld_item_datetime", "mmi_fld_item_selection_id", "created_datetime",
            "updated_datetime", "created_version", "updated_version" };

    static ColumnType NOTEPAD_TYPES[] =
            new ColumnType[] { INTEGER,  INTEGER, INTEGER, INTEGER, BOOLEAN, DATETIME, DATETIME, INTEGER, INTEGER };

    static ColumnType LIST_CHART_TYPES[] =
            new ColumnType[] { INTEGER, INTEGER, INTEGER, TEXT, BOOLEAN, INTEGER, BOOLEAN, DATETIME, DATETIME, INTEGER, INTEGER };

    private static String NOTEPAD_COLUMNS[] = new String[] { "_id", "npd_text",
            "npd_updated_datetime", "npd_fcreated_datetime", "npd_screated_datetime" };

    private static String connectionColumns[] = new String[] { "_id", "mmc_text",
            "mmi_parent_id", "mmi_child_id", "mmc_connection_type", "created_datetime",
            "updated_datetime", "created_version", "updated_version" };

    enum ColumnType {
        INTEGER						,
        DATETIME					,
        TEXT						,
        BOOLEAN						,
        DOUBLE						,
        FLOAT						,
        REAL
    }

    /**
     * Reports success only when exactly one row was deleted, so a missing id gives false.
     */
    public boolean deleteApp(long id) {
        String whereclause = "_id=?";
        String[] whereargs = new String[] { Long.valueOf(id).toString() };

        return (1 == this.database.delete("miniApp", whereclause, whereargs));
    }

    /**
     * Copies a screen row, then its placed modules with their properties, then its screen
     * properties, and returns the new screen's row id, or -1 when the source screen is absent or
     * its copy fails.
     */
    public long duplicateScreen(int screenId, int targetApp, String targetTitle){
        String selectionClause = "_id=?";
        String whereArgs[] = new String[]{String.valueOf(screenId)};

        Cursor cursor = database.query("miniAppScreen",
                screenColumns, selectionClause, whereArgs, null, null, null);

        long newId = -1;

        if (cursor.moveToFirst() ) {
            // The copied row keeps the source title until the next step renames it to targetTitle.
            newId = insertRowOrThrow("miniAppScreen", cursor);

            if (newId != -1) {//new Screen is created

                setScreenTitle((int)newId, targetTitle);

                //get modules and properties from the originating screen and
                //duplicate them in the database; create resulting row-ids for links to this screen

                //all module links of the screen, placed or not
                Cursor modules = queryScreenModScreens(screenId, false, 0L, false);
                modules.moveToFirst();
                long newModuleId;

                while (!modules.isAfterLast()){
                    long oldModuleId = modules.getLong(modules.getColumnIndex("mapp_modscreen_module_id"));
                    int position = modules.getInt(modules.getColumnIndex("mapp_modscreen_module_position"));
                    // Positions of 0 or less mark links kept without a slot (addUnplacedModule
                    // stores -1), so only modules that occupy a slot are copied.
                    if(position > 0){//unplaced modules are not duplicated
                        int moduleType = this.getModuleType(oldModuleId);
                        // Passing a null module id makes placeModule insert a fresh module row
                        // rather than relink the old one, so the copy never shares a module with
                        // the source screen.
                        newModuleId = placeModule((int) newId, moduleType, position, null, targetApp, false);
                        //module-id==null is special to insert a new module row and not only to link into screen_module join table
                        Cursor properties = getModuleProperties((int)oldModuleId);
                        properties.moveToFirst();
                        while (!properties.isAfterLast()) {
                            int oldType = properties.getInt(properties.getColumnIndex("mapp_module_property_type"));
                            int code = AppUtils.getTypeCode(oldType);
                            // The property row is copied as it stands and then repointed at the
                            // new module, so every column except the module link comes from the
                            // source.
                            long id = insertRowOrThrow("miniAppModuleProperty", properties);

                            if (id != -1) {
                                setModulePropertyModuleId(newModuleId, id);
                                // For special type codes, the copied value is replaced with a
                                // blank value rather than carried over.
                                if (ListEngineConfig.isSpecialTypeCode(code)) {
                                    //if type is special, overwrite new property with special-type-blank-value
                                    setModuleProperty(newModuleId, oldType, "", 0);
                                }
                                // Property type 4 is set to the unset-title string for each
                                // property copied.
                                setModuleProperty(newModuleId, 4, context.getResources().getString(com.catalistapp.mab.R.string.mab_general_unset_title), 0);

                            }
                            properties.moveToNext();
                        }
                        properties.close();
                    }
                    modules.moveToNext();
                }

                // Screen properties are read from the source screen id and repointed at the new
                // screen.
                Cursor properties = getScreenProperties(screenId);
                properties.moveToFirst();

                while(!properties.isAfterLast()){

                    long id = insertRowOrThrow("miniAppScreenProperty", properties);
                    if (id != -1)
                        setScreenPropertyScreenId(newId, id);

                    properties.moveToNext();
                }

            }
        }

        return newId;
    }

    /**
     * New screens get seqnum 10000, which puts them after lower-numbered screens in seqnum
     * ordering. Returns -1 if the insert fails.
     */
    public long insertScreen(long appId, String screenLayout, String title, boolean virtual) {

        ContentValues values = new ContentValues();

        values.put("mapp_screen_layout_screen", screenLayout);
        values.put("mapp_screen_mapp_id", appId);
        values.put("mapp_screen_title", title);
        values.put("mapp_screen_virtual", virtual);
        // A fixed seqnum lets several new screens share 10000, so their relative order among
        // themselves is not set here.
        values.put("mapp_screen_seqnum", 10000);

        long newId = dbHelper.insertRecord(database, "miniAppScreen", null, values);

        //store the current user's id as a screen property
        if(newId != -1)
            saveProperty(newId, 197, AppContextProvider.getInstance().getCurrentUser().getId(), 2);

        return newId;
    }

    public long setStartScreen(long screenId, Long appId) {
        String whereargs[] = new String[] { appId.toString() };
        String whereclause = "_id=?";

        ContentValues values = new ContentValues();

        values.put("mapp_start_screen_id", screenId);

        return dbHelper.updateRecordVersioned(this.database, "miniApp", values, whereclause, whereargs);
    }

    public long setScreenLayout(Integer screenId, String layout) {
        String whereargs[] = new String[] { screenId.toString() };
        String whereclause = "_id=?";

        ContentValues values = new ContentValues();

        values.put("mapp_screen_layout_screen", layout);

        return dbHelper.updateRecordVersioned(this.database, "miniAppScreen", values, whereclause, whereargs);
    }

    public long setModuleType(long moduleId, int type) {
        String whereargs[] = new String[] { String.valueOf(moduleId) };
        String whereclause = "_id=?";

        ContentValues values = new ContentValues();

        values.put("mapp_module_type", type);

        return dbHelper.updateRecordVersioned(this.database, "miniAppModule", values, whereclause, whereargs);
    }

    public String getScreenLayout(Integer screenId) {
        String selection = "_id=?";
        String[] selectionArgs = new String[] { screenId.toString() };

        Cursor cursor = this.database.query("miniAppScreen", screenColumns, selection, selectionArgs,
                null, null, null);

        String layout = "";

        if (cursor.moveToFirst())
            layout = cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen"));

        cursor.close();

        return layout;
    }

    /**
     * Creates a module when moduleId is null, then links it at the given screen position. An
     * existing link at the same position is updated to point at this module, replacing the one
     * placed there. Position 0 always adds a new link, so many modules can share it. Returns the
     * module id, or -1 when creating the module failed.
     */
    public long placeModule(Integer screenId, int moduleType, int position, Long moduleId, long mappId, boolean isUserLevelScreen) {

        boolean create_new_module = moduleId == null;

        String selection = "mapp_modscreen_screen_id=? AND mapp_modscreen_module_position=?";

        String selectionArgs[] = new String[] { screenId.toString(), Integer.valueOf(position).toString() };

        Cursor cursor = this.database.query("miniAppModScreen", moduleScreenColumns,
                selection, selectionArgs, null, null, null);

        // The cursor only decides between insert and update, so it is closed before any write.
        boolean new_position = !cursor.moveToFirst() || position == 0;

        cursor.close();

        // get or create module
        if (create_new_module) {

            ContentValues values = new ContentValues();

            values.put("mapp_module_type", moduleType);
            values.put("mapp_module_mapp_id", mappId);
            values.put("mapp_module_is_usr_lvl", isUserLevelScreen);

            moduleId = dbHelper.insertRecord(this.database, "miniAppModule", null, values);
        }

        // place or move
        String whereargs[] = new String[] {screenId.toString(), Integer.valueOf(position).toString() };
        String whereclause = "mapp_modscreen_screen_id=? AND mapp_modscreen_module_position=?";

       	ContentValues values = new ContentValues();

       	values.put("mapp_modscreen_module_position", position);
        values.put("mapp_modscreen_screen_id", screenId);
        values.put("mapp_modscreen_module_id", moduleId);

        if (new_position) {
            // A failed module insert leaves -1, so no link row is written for it.
            if (moduleId != -1)
                dbHelper.insertRecord(this.database, "miniAppModScreen", null, values);

        } else
            dbHelper.updateRecordVersioned(this.database, "miniAppModScreen", values, whereclause, whereargs);

        return moduleId;
    }

    /**
     * Position -1 keeps the module tied to the screen without a slot. Queries that restrict to
     * placed modules skip it.
     */
    public boolean addUnplacedModule(int moduleId, int screenId){
       ContentValues values = new ContentValues();

        values.put("mapp_modscreen_module_position", -1); //means (unused)
        values.put("mapp_modscreen_screen_id", screenId);
        values.put("mapp_modscreen_module_id", moduleId);

        long id = dbHelper.insertRecord(this.database, "miniAppModScreen", null, values);

        return id != -1;
    }


    /**
     * Returns -1 when no module sits at that position.
     */
    public long getModuleIdAt(Integer screenId, Integer position) {
        String selection = "mapp_modscreen_screen_id=? AND mapp_modscreen_module_position=?";
        String[] selectionArgs = new String[] { screenId.toString(), position.toString() };

        Cursor cursor = this.database.query("miniAppModScreen", moduleScreenColumns,
                selection, selectionArgs, null, null, null);

        long id = -1;

        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex("mapp_modscreen_module_id"));
        }

        cursor.close();

        return id;
    }

    /**
     * The id is cast to int before being turned into the query argument.
     */
    public Cursor queryModule(long id) {
        String selection = "_id=?";
        String[] selectionArgs = new String[] { ((Integer)(int)id).toString() };

        return this.database.query("miniAppModule", moduleColumns, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Returns -99999 when the module row is not found, so callers can tell a missing module from
     * any real type.
     */
    public int getModuleType(long id) {
        Cursor cursor = queryModule(id);

        int type = -99999;

        if (cursor.moveToFirst()) {
            type = cursor.getInt(cursor.getColumnIndex("mapp_module_type"));
        }

        cursor.close();

        return type;
    }

    public Cursor getVisibleScreens(Integer mappId) {
        String selection = "mapp_screen_mapp_id=? AND mapp_screen_virtual=0";
        String[] selectionArgs = new String[] { mappId.toString() };

        return this.database.query("miniAppScreen", screenColumns, selection, selectionArgs,
                null, null, null);
    }

    public Cursor getAllScreens(Integer mappId) {
        String selection = "mapp_screen_mapp_id=?";
        String[] selectionArgs = new String[] { mappId.toString() };

        return this.database.query("miniAppScreen", screenColumns, selection, selectionArgs,
                null, null, null);
    }

    public Cursor getVisibleScreensSorted(Integer mappId) {
        String selection = "mapp_screen_mapp_id=? AND mapp_screen_virtual=0";
        String[] selectionArgs = new String[] { mappId.toString() };

        return this.database.query("miniAppScreen", screenColumns, selection, selectionArgs,
                null, null, "mapp_screen_seqnum");
    }

    public Cursor getMenuChildren(Integer screenId) {
        String selection = "mapp_menuscreen_parent_screen_id=?";
        String[] selectionArgs = new String[] { screenId.toString() };

        return this.database.query("miniAppMenuScreen", menuScreenColumns, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Returns null when no screen has this id. The virtual flag is true only for a stored value of
     * 1.
     */
    public MabScreen getScreen(Integer screenId) {
        MabScreen screen = null;

        String selection = "_id=?";
        String[] selectionArgs = new String[] { screenId.toString() };

        Cursor cursor = this.database.query("miniAppScreen", screenColumns, selection, selectionArgs,
                null, null, "mapp_screen_seqnum");

        if (cursor.moveToFirst()) {
            screen = new MabScreen();

            screen.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            screen.setLayout(cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen")));
            screen.setMappId(cursor.getLong(cursor.getColumnIndex("mapp_screen_mapp_id")));
            screen.setTitle(cursor.getString(cursor.getColumnIndex("mapp_screen_title")));
            screen.setSeqNum(cursor.getInt(cursor.getColumnIndex("mapp_screen_seqnum")));
            screen.setVirtual(cursor.getInt(cursor.getColumnIndex("mapp_screen_virtual")) == 1 ? true : false);
        }

        cursor.close();

        return screen;
    }

    /**
     * The LEFT OUTER JOIN keeps screens that have no type-51 property, and their property columns
     * come back null. Putting the type test in ON instead of WHERE is what keeps those screens.
     */
    public Cursor queryScreensWithProperties(Integer mappId, boolean includeVirtual) {

        String propertyColumns = "";
        String amendedColumn;

        for (int i = 0; i < screenColumns.length; i++) {
            if (i > 0)
                propertyColumns += ",";
            propertyColumns += "s." + screenColumns[i];
        }

        for (int j = 0; j < screenPropertyColumns.length; j++){
            propertyColumns += ",";
            amendedColumn = "sp." + screenPropertyColumns[j];
            //the property row's _id is renamed so it does not clash with the screen's _id
            if (screenPropertyColumns[j].equals("_id"))
                amendedColumn += " AS mapp_screen_property_id";

            propertyColumns += amendedColumn;
        }

        String sql = "SELECT DISTINCT " + propertyColumns +
                " FROM miniAppScreen as s" +
                " LEFT OUTER JOIN miniAppScreenProperty as sp" +
                " ON s._id=sp.mapp_screen_property_screen_id AND sp.mapp_screen_property_type=51" +
                " WHERE s.mapp_screen_mapp_id=" + mappId;

        if (!includeVirtual)
            sql += " AND s.mapp_screen_virtual=0";

        sql += " ORDER BY mapp_screen_seqnum";

        return this.database.rawQuery(sql, null);
    }


    /**
     * Lists every visible screen of the app except the parent. Because the parent filter is inside
     * ON, screens not linked under this parent still appear, with null menu columns, so a non-null
     * mapp_menuscreen_id marks the current children.
     */
    public Cursor queryScreensForMenu(Integer mappId, Integer parentScreenId) {

        String propertyColumns = "";
        String amendedColumn;

        for (int i = 0; i < screenColumns.length; i++) {
            if (i > 0)
                propertyColumns += ",";
            propertyColumns += "s." + screenColumns[i];
        }

        for (int j = 0; j < menuScreenColumns.length; j++){
            propertyColumns += ",";
            amendedColumn = "ms." + menuScreenColumns[j];
            if (menuScreenColumns[j].equals("_id"))
                amendedColumn += " AS mapp_menuscreen_id";

            propertyColumns += amendedColumn;
        }

        String sql = "SELECT DISTINCT " + propertyColumns +
                " FROM miniAppScreen as s" +
                " LEFT OUTER JOIN miniAppMenuScreen as ms" +
                " ON (s._id=ms.mapp_menuscreen_child_screen_id AND ms.mapp_menuscreen_parent_screen_id=" + parentScreenId + ")" +
                " WHERE (s.mapp_screen_mapp_id=" + mappId +
                //exclude the menu's parent screen itself
                " AND s._id<>" + parentScreenId +
                " AND s.mapp_screen_virtual=0)";

        sql += " ORDER BY mapp_screen_seqnum";

        return this.database.rawQuery(sql, null);
    }


    /**
     * True if the screen is a child under any parent, not just one given menu.
     */
    public boolean isChildOfMenuScreen(Integer childScreenId){
        String selectionClause = "mapp_menuscreen_child_screen_id=?";
        String[] whereArgs = new String[] { childScreenId.toString()};
        Cursor cursor = database.query("miniAppMenuScreen", menuScreenColumns,
                selectionClause, whereArgs, null, null, null);

        boolean isChild = cursor.getCount() > 0;

        cursor.close();
        return isChild;
    }


    /**
     * Inner join, so only screens that are menu children appear, grouped by parent and then in
     * seqnum order within each parent. Type-168 properties are optional through the outer join.
     */
    public Cursor queryMenuScreenJoins( Integer mappId) {

        String propertyColumns = "";
        String amendedColumn;

        for (int i = 0; i < menuScreenColumns.length; i++) {
            if (i > 0)
                propertyColumns += ",";
            amendedColumn = "ms." + menuScreenColumns[i];
            // The link row's _id is renamed so it does not clash with the child screen's _id.
            if (menuScreenColumns[i].equals("_id"))
                amendedColumn += " AS mapp_menuscreen_id";

            propertyColumns += amendedColumn;
        }

        for (int j = 0; j < screenColumns.length; j++){
            propertyColumns += ",";
            amendedColumn = "s2." + screenColumns[j];

            propertyColumns += amendedColumn;
        }

        for (int k = 0; k < screenPropertyColumns.length; k++){

            propertyColumns += ",";
            amendedColumn = "sp." + screenPropertyColumns[k];
            //the property row's _id is renamed so it does not clash with the screen's _id
            if (screenPropertyColumns[k].equals("_id"))
                amendedColumn += " AS mapp_screen_property_id";

            propertyColumns += amendedColumn;

        }

        String sql = "SELECT DISTINCT " + propertyColumns +
                " FROM miniAppMenuScreen as ms" +
                " JOIN miniAppScreen as s2" +
                " ON (s2._id=ms.mapp_menuscreen_child_screen_id)" +
                " LEFT OUTER JOIN miniAppScreenProperty as sp" +
                " ON (s2._id=sp.mapp_screen_property_screen_id AND sp.mapp_screen_property_type=168)" +
                " WHERE (s2.mapp_screen_mapp_id=" + mappId +
                " AND s2.mapp_screen_virtual=0)" +
                " ORDER BY ms.mapp_menuscreen_parent_screen_id, s2.mapp_screen_seqnum;";

        return this.database.rawQuery(sql, null);
    }


    /**
     * With create set, inserts a parent-child link and reports whether the insert succeeded.
     * Otherwise deletes every matching link and reports whether at least one row went.
     */
    public boolean linkMenuScreen(Long childScreenId, int parentScreenId, boolean create){
        if(create){
            ContentValues values = new ContentValues();
            values.put("mapp_menuscreen_parent_screen_id", parentScreenId);
            values.put("mapp_menuscreen_child_screen_id", childScreenId);

            long id = dbHelper.insertRecord(this.database, "miniAppMenuScreen", null, values);

            return id != -1;
        }
        else{
            String sqlWhere = "mapp_menuscreen_parent_screen_id=" + parentScreenId +
                                " AND mapp_menuscreen_child_screen_id=" + childScreenId;
            int res = dbHelper.deleteRecords(this.database, "miniAppMenuScreen", sqlWhere, (String[])null);
            return res != 0;
        }
    }



    /**
     * Joins link rows to their modules in position order. Module type 63 can be left out, and
     * restricting to placed modules drops positions of 0 or less.
     */
    public Cursor queryModulesOfScreen(Integer screenId, boolean restrict_to_placed, boolean exclude_input_module) {

        String propertyColumns = "";
        String amendedColumn;

       	for (int i = 0; i < moduleScreenColumns.length; i++) {
            if (i > 0)
            	propertyColumns += ",";
            propertyColumns += "ms." + moduleScreenColumns[i];
        }

       	for (int j = 0; j < moduleColumns.length; j++) {
       	    propertyColumns += ",";
            amendedColumn = "m." + moduleColumns[j];
            // The module row's _id is renamed so it does not clash with the link row's _id. The
            // join condition refers to that alias.
            if (moduleColumns[j].equals("_id"))
                amendedColumn += " AS mapp_module_id";

            propertyColumns += amendedColumn;
       	}

        String sql = "SELECT DISTINCT " + propertyColumns +
                " FROM miniAppModScreen as ms" +
                " JOIN miniAppModule as m" +
                " ON (ms.mapp_modscreen_module_id=mapp_module_id)" +
                " WHERE ms.mapp_modscreen_screen_id=" + screenId;

        if (exclude_input_module) {
            sql += " AND m.mapp_module_type <> 63";
        }

        if (restrict_to_placed) {
            sql += " AND ms.mapp_modscreen_module_position > 0";
        }

       	sql += " ORDER BY mapp_modscreen_module_position";

        return this.database.rawQuery(sql, null);
    }


    /**
     * With other_screens set, returns placed links from the app's other screens, joined with
     * screen columns. Otherwise returns only this screen's link rows. mapp_id is used only in the
     * first case.
     */
    public Cursor queryScreenModScreens(Integer screenId, boolean other_screens, long mapp_id, boolean restrict_to_placed) {

        if (other_screens) {
            //module links of the app's other screens
            String propertyColumns = "";
            String amendedColumn;

            for (int i = 0; i < moduleScreenColumns.length; i++) {
                if (i > 0)
                    propertyColumns += ",";
                propertyColumns += "ms." + moduleScreenColumns[i];
            }

            for (int j = 0; j < screenColumns.length; j++) {
                propertyColumns += ",";
                amendedColumn = "s." + screenColumns[j];
                // The screen's _id is renamed so it does not clash with the link row's _id, and
                // the join condition uses that alias.
                if (screenColumns[j].equals("_id"))
                    amendedColumn += " AS mapp_screen_id";

                propertyColumns += amendedColumn;
            }

            String sql = "SELECT " + propertyColumns
                    + " FROM miniAppModScreen as ms"
                    + " JOIN miniAppScreen as s"
                    + " ON (ms.mapp_modscreen_screen_id=mapp_screen_id)"
                    + " WHERE "
                    + "ms.mapp_modscreen_screen_id<>?"
                    + " AND s.mapp_screen_mapp_id=?"
                    + (restrict_to_placed ? " AND ms.mapp_modscreen_module_position > 0" : "");

            String[] selectionArgs = new String[]{screenId.toString(), String.valueOf(mapp_id)};

            return this.database.rawQuery(sql, selectionArgs);

        } else {
            String selection = "mapp_modscreen_screen_id=?"
                    + (restrict_to_placed ? " AND mapp_modscreen_module_position > 0" : "");
            String[] selectionArgs = new String[]{screenId.toString()};

            return this.database.query("miniAppModScreen", moduleScreenColumns,
                    selection, selectionArgs, null, null, null);
        }
    }


    public Cursor getProperties(Integer mappId) {
        String selection = "mapp_property_mapp_id=?";
        String[] selectionArgs = new String[] { mappId.toString() };

        return this.database.query("miniAppProperty", propertyColumns, selection, selectionArgs,
                null, null, null);
    }

    public Cursor getScreenProperties(Integer screenId) {
        String selection = "mapp_screen_property_screen_id=?";
        String[] selectionArgs = new String[] { screenId.toString() };

        return this.database.query("miniAppScreenProperty", screenPropertyColumns, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Returns the text of the screen's type-36 property, or an empty string if there is none.
     */
    public String getScreenTextProperty(Integer screenId) {
        String selection = "mapp_screen_property_screen_id=? AND mapp_screen_property_type=36";
        String[] selectionArgs = new String[] { screenId.toString() };

        String text = "";

        Cursor cursor = this.database.query("miniAppScreenProperty", screenPropertyColumns, selection, selectionArgs,
                                             null, null, null);

        if (cursor.moveToFirst())
            text = cursor.getString(cursor.getColumnIndex("mapp_screen_property_text"));

        cursor.close();

        return text;
    }

    public Cursor getModuleProperties(Integer moduleId) {
        String selection = "mapp_module_property_module_id=?";
        String[] selectionArgs = new String[] { moduleId.toString() };

        return this.database.query("miniAppModuleProperty", modulePropertyColumns, selection, selectionArgs,
                null, null, null);
    }

    /**
     * True only when exactly one screen row was deleted.
     */
    public boolean deleteScreen(long id) {
        String selection = "_id=?";
        String[] selectionArgs = new String[] { Long.valueOf(id).toString() };
        return (1 == dbHelper.deleteRecords(this.database, "miniAppScreen", selection, selectionArgs));
    }

    /**
     * Matching is on exact title, among the app's visible screens only. Virtual screens may share
     * a title.
     */
    public boolean screenTitleExists(String title, long mappId) {
        String selection = "mapp_screen_title=? AND mapp_screen_mapp_id=? AND mapp_screen_virtual=0";
        String[] selectionArgs = new String[] { title, ((Integer) (int)mappId).toString() };

        Cursor cursor = this.database.query("miniAppScreen", screenColumns, selection, selectionArgs, null, null, null);

        boolean exists = cursor.moveToFirst();

        cursor.close();

        return exists;
    }

    public boolean userGroupNameExists(String name, long mappId) {
        String selection = "mapp_ug_name=? AND mapp_ug_mapp_id=?";

        String[] selectionArgs = new String[] { name, ((Integer) (int)mappId).toString() };
        Cursor cursor = this.database.query("miniAppUserGroup", userGroupColumns, selection, selectionArgs, null, null, null);

        boolean exists = cursor.moveToFirst();

        cursor.close();

        return exists;
    }
}
