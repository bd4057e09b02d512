package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ListDatabase {
    /**
     * Pattern in java.text.SimpleDateFormat style. For example, a value written with it looks like
     * 2000-01-02 13:04:05, which sorts correctly as text.
     */
    public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Date only, as in 2000-01-02. Text in this form also sorts in date order.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Each array lists one ColumnType per column of a table, in column order. A reader that walks
     * a row by index relies on the array length and positions matching the table's CREATE
     * statement, so adding or reordering a column means editing the matching array too.
     */
    static ColumnType[] miniAppColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] screenColumnTypes = {ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] listItemColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] MODULE_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.DATETIME };
    static ColumnType[] CONFIGURATION_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] listConfigurationColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER };
    static ColumnType[] listConfigFieldColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER};
    static ColumnType[] MOD_SCREEN_COLUMN_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER, ColumnType.BOOLEAN};
    static ColumnType[] MAPP_MODULE_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,  ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER};
    static ColumnType[] MAPP_MODULE_PROPERTY_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };
    static ColumnType[] MINI_APP_USER_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] NOTEPAD_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER};
    static ColumnType[] LIST_CHART_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] MAB_CHART_TYPES = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] propertyColumnTypes = { ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] modScreenColumnTypes = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };
    static ColumnType[] SCREEN_COLUMN_TYPES = {ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,  ColumnType.INTEGER };


    /**
     * Tag used to pick how each column value is read or written. DOUBLE, FLOAT and REAL match the
     * declared types of columns such as mmi_map_lat, mmi_map_zoom and the UTC columns.
     */
    enum ColumnType {
        INTEGER,
        DATETIME,
        TEXT,
        BOOLEAN,
        DOUBLE,
        FLOAT,
        REAL
    }

    /**
     * Owns the schema: createTables issues every CREATE TABLE in one pass, so it must run only
     * against a database where none of these tables exist yet, or execSQL will fail on the first
     * duplicate name.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        boolean isDefaultDb = false;
        private String cachedOwnerKey = "";
        Context context;

        // create miniApp screen table
        private void createMiniAppScreenTable(SQLiteDatabase _db) {
            _db.execSQL("CREATE TABLE miniAppScreen (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_screen_mapp_id INTEGER NOT NULL,mapp_screen_layout_screen TEXT NOT NULL,mapp_screen_title TEXT NOT NULL,mapp_screen_seqnum INTEGER,mapp_screen_virtual BOOLEAN DEFAULT 0,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_screen_mapp_id) REFERENCES miniApp(_id) ON DELETE CASCADE);");
        }

        // create miniApp modules table
        private void createMiniAppModuleTable(SQLiteDatabase _db) {
            // mapp_module_listitem_id references listItem with no cascade, so a listItem used by a
            // module cannot be deleted while enforcement is on. Removing the owning miniApp
            // removes the module.
            _db.execSQL("CREATE TABLE miniAppModule (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_module_listitem_id INTEGER,mapp_module_type INTEGER NOT NULL, mapp_module_mapp_id INTEGER NOT NULL,mapp_module_is_usr_lvl BOOLEAN DEFAULT 0,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_module_listitem_id) REFERENCES listItem(_id), FOREIGN KEY(mapp_module_mapp_id) REFERENCES miniApp(_id) ON DELETE CASCADE);");
        }

        // create miniApp module property table
        private void createMiniAppModulePropertyTable(SQLiteDatabase _db) {
            // UNIQUE(_id, third_party) can never reject a row, since _id alone is already unique.
            _db.execSQL("CREATE TABLE miniAppModuleProperty (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_module_property_type INTEGER,mapp_module_property_integer INTEGER,mapp_module_property_text TEXT,mapp_module_property_boolean BOOLEAN,mapp_module_property_module_id INTEGER NOT NULL,mapp_module_property_third_party BOOLEAN,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, UNIQUE(_id,mapp_module_property_third_party), FOREIGN KEY(mapp_module_property_module_id) REFERENCES miniAppModule(_id) ON DELETE CASCADE);");
        }

        // create miniApp property table
        private void createMiniAppPropertyTable(SQLiteDatabase _db) {
            // The composite UNIQUE includes the primary key, so it adds no constraint beyond _id.
            _db.execSQL("CREATE TABLE miniAppProperty (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_property_type INTEGER,mapp_property_integer INTEGER,mapp_property_text TEXT,mapp_property_boolean BOOLEAN,mapp_property_mapp_id INTEGER NOT NULL,mapp_property_third_party BOOLEAN,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, UNIQUE(_id,mapp_property_third_party), FOREIGN KEY(mapp_property_mapp_id) REFERENCES miniApp(_id) ON DELETE CASCADE);");
        }

        // create miniApp screen property table
        private void createMiniAppScreenPropertyTable(SQLiteDatabase _db) {
            // The composite UNIQUE includes the primary key, so it adds no constraint beyond _id.
            _db.execSQL("CREATE TABLE miniAppScreenProperty (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_screen_property_type INTEGER,mapp_screen_property_integer INTEGER,mapp_screen_property_text TEXT,mapp_screen_property_boolean BOOLEAN,mapp_screen_property_screen_id INTEGER NOT NULL,mapp_screen_property_third_party BOOLEAN,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, UNIQUE(_id,mapp_screen_property_third_party), FOREIGN KEY(mapp_screen_property_screen_id) REFERENCES miniAppScreen(_id) ON DELETE CASCADE);");
        }

        // create miniApp mod screen table
        private void createMiniAppModScreenTable(SQLiteDatabase _db) {
            // Removing either the module or the screen removes the placement row.
            _db.execSQL("CREATE TABLE miniAppModScreen (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_modscreen_module_id INTEGER NOT NULL,mapp_modscreen_screen_id INTEGER NOT NULL,mapp_modscreen_module_position INTEGER,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_modscreen_module_id) REFERENCES miniAppModule(_id) ON DELETE CASCADE, FOREIGN KEY(mapp_modscreen_screen_id) REFERENCES miniAppScreen(_id) ON DELETE CASCADE);");
        }

        // create miniApp menu screen table
        private void createMiniAppMenuScreenTable(SQLiteDatabase _db) {
            // Both parent and child point at miniAppScreen with cascade, so deleting a screen
            // drops every menu link where it appears on either side.
            _db.execSQL("CREATE TABLE miniAppMenuScreen (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_menuscreen_parent_screen_id INTEGER NOT NULL,mapp_menuscreen_child_screen_id INTEGER NOT NULL,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_menuscreen_parent_screen_id) REFERENCES miniAppScreen(_id) ON DELETE CASCADE, FOREIGN KEY(mapp_menuscreen_child_screen_id) REFERENCES miniAppScreen(_id) ON DELETE CASCADE);");
        }

        // create notepad table
        private void createNotepadTable(SQLiteDatabase _db) {
            // This table has no foreign keys and none of the created_version or updated_version
            // columns that the other tables carry.
            _db.execSQL("CREATE TABLE notepad (_id INTEGER PRIMARY KEY AUTOINCREMENT, npd_text TEXT, npd_updated_datetime DATETIME,npd_fcreated_datetime DATETIME,npd_screated_datetime DATETIME);");
        }

        // create list configuration table
        private void createListConfigurationTable(SQLiteDatabase _db) {
            // mmcfg_title uses COLLATE NOCASE, so lookups by title ignore ASCII case. Nothing here
            // makes the title unique.
            _db.execSQL("CREATE TABLE listConfiguration (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmcfg_default_yesno BOOLEAN, mmcfg_title TEXT NOT NULL COLLATE NOCASE, mmcfg_created_datetime DATETIME,mmcfg_valid_yesno BOOLEAN,mmcfg_ordering INTEGER,mmcfg_todo_list BOOLEAN,mmcfg_system_list BOOLEAN,mmcfg_default_type INTEGER,mmcfg_description TEXT, updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER);");
        }

        // create list configuration field table
        private void createListConfigFieldsTable(SQLiteDatabase _db) {
            // Six operand columns point back into listConfigFields or into listConfigFieldImports,
            // all with ON DELETE CASCADE, so deleting one field can remove every computed field
            // that uses it as an operand, and in turn anything cascading from those.
            // mmcfg_fld_display_in_list defaults to 1, so fields show in the list unless set
            // otherwise.
            _db.execSQL("CREATE TABLE listConfigFields (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmcfg_fld_key_yesno BOOLEAN, mmcfg_fld_type TEXT,mmcfg_fld_type_value INTEGER,mmcfg_fld_seqnum INTEGER,mmcfg_fld_caption TEXT, mmcfg_fld_config_id INTEGER, mmcfg_fld_created_datetime DATETIME, mmcfg_fld_sel_list_id INTEGER, mmcfg_fld_agg_flags INTEGER,mmcfg_fld_operand1_config_fld_id INTEGER, mmcfg_fld_operand2_config_fld_id INTEGER, mmcfg_fld_operand1_seln_config_fld_id INTEGER, mmcfg_fld_operand2_seln_config_fld_id INTEGER, mmcfg_fld_operand1_config_ifld_id INTEGER, mmcfg_fld_operand2_config_ifld_id INTEGER, mmcfg_fld_operator TEXT, mmcfg_fld_constant_value TEXT, mmcfg_fld_display_in_list BOOLEAN DEFAULT 1, mmcfg_fld_num_dps TEXT,mmcfg_fld_datetime_default BOOLEAN,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mmcfg_fld_operand1_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_fld_operand2_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE, FOREIGN KEY(mmcfg_fld_operand1_seln_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_fld_operand2_seln_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_fld_operand1_config_ifld_id) REFERENCES listConfigFieldImports(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_fld_operand2_config_ifld_id) REFERENCES listConfigFieldImports(_id) ON DELETE CASCADE, FOREIGN KEY(mmcfg_fld_config_id) REFERENCES listConfiguration(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_fld_sel_list_id) REFERENCES listItem(_id) ON DELETE CASCADE);");
        }

        // create list configuration imported field table
        private void createListConfigFieldImportsTable(SQLiteDatabase _db) {
            // Two columns reference listConfigFields with cascade, and listConfigFields also
            // references this table with cascade, so deletes can chain in both directions between
            // the two tables.
            _db.execSQL("CREATE TABLE listConfigFieldImports (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmcfg_ifld_config_id INTEGER, mmcfg_ifld_config_fld_id INTEGER, mmcfg_ifld_import_config_fld_id INTEGER, mmcfg_ifld_type TEXT,mmcfg_ifld_type_value INTEGER,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mmcfg_ifld_config_id) REFERENCES listConfiguration(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_ifld_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE,  FOREIGN KEY(mmcfg_ifld_import_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE);");
        }

        // create list item table
        private void createListItemTable(SQLiteDatabase _db) {
            // Title uses COLLATE NOCASE, so comparisons and sorting on mmi_title ignore ASCII
            // case. mmi_config_id and mmi_listconfig_id reference listConfiguration without a
            // cascade, so with enforcement on a configuration still used by an item cannot be
            // deleted. Deleting the miniAppUser in user_id removes that user's items.
            _db.execSQL("CREATE TABLE listItem (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmi_title TEXT NOT NULL COLLATE NOCASE, mmi_seqnum INTEGER, mmi_notes TEXT, mmi_created_datetime DATETIME,mmi_config_id INTEGER,mmi_listconfig_id INTEGER,mmi_media_image_file TEXT, mmi_todo BOOLEAN DEFAULT 0,mmi_miniapp BOOLEAN DEFAULT 0,mmi_system BOOLEAN DEFAULT 0,mmi_todo_due_date DATETIME,mmi_contact TEXT, mmi_media_audio_file TEXT, mmi_media_video_file TEXT, mmi_website TEXT, mmi_chart_shortcut BOOLEAN DEFAULT 0,mmi_slideshow_shortcut BOOLEAN DEFAULT 0,mmi_remind BOOLEAN DEFAULT 0,mmi_remind_start_date DATETIME,mmi_remind_type INTEGER,mmi_remind_cleared_date DATETIME,mmi_remind_text TEXT,mmi_map_lat DOUBLE DEFAULT 51.4778,mmi_map_long DOUBLE DEFAULT 0.0,mmi_map_zoom FLOAT DEFAULT 15.0,mmi_map_type INTEGER DEFAULT 0,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER,user_id INTEGER,mmi_status INTEGER, FOREIGN KEY(user_id) REFERENCES miniAppUser(_id) ON DELETE CASCADE,  FOREIGN KEY(mmi_config_id) REFERENCES listConfiguration(_id), FOREIGN KEY(mmi_listconfig_id) REFERENCES listConfiguration(_id));");
        }

        // create list item table with UTC created/updated columns
        private void createListItemUtcTable(SQLiteDatabase _db) {
            // Same as the plain listItem layout, with the two UTC REAL columns added after
            // mmi_status. Any column-type array used for this table has to account for the two
            // extra trailing columns.
            _db.execSQL("CREATE TABLE listItem (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmi_title TEXT NOT NULL COLLATE NOCASE, mmi_seqnum INTEGER, mmi_notes TEXT, mmi_created_datetime DATETIME,mmi_config_id INTEGER,mmi_listconfig_id INTEGER,mmi_media_image_file TEXT, mmi_todo BOOLEAN DEFAULT 0,mmi_miniapp BOOLEAN DEFAULT 0,mmi_system BOOLEAN DEFAULT 0,mmi_todo_due_date DATETIME,mmi_contact TEXT, mmi_media_audio_file TEXT, mmi_media_video_file TEXT, mmi_website TEXT, mmi_chart_shortcut BOOLEAN DEFAULT 0,mmi_slideshow_shortcut BOOLEAN DEFAULT 0,mmi_remind BOOLEAN DEFAULT 0,mmi_remind_start_date DATETIME,mmi_remind_type INTEGER,mmi_remind_cleared_date DATETIME,mmi_remind_text TEXT,mmi_map_lat DOUBLE DEFAULT 51.4778,mmi_map_long DOUBLE DEFAULT 0.0,mmi_map_zoom FLOAT DEFAULT 15.0,mmi_map_type INTEGER DEFAULT 0,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER,user_id INTEGER,mmi_status INTEGER,mmi_created_utc REAL,mmi_updated_utc REAL, FOREIGN KEY(user_id) REFERENCES miniAppUser(_id) ON DELETE CASCADE,  FOREIGN KEY(mmi_config_id) REFERENCES listConfiguration(_id), FOREIGN KEY(mmi_listconfig_id) REFERENCES listConfiguration(_id));");
        }

        // create list item fields table
        private void createListItemFieldsTable(SQLiteDatabase _db) {
            // mmi_fld_item_config_id has no cascade, unlike the other three references, so a
            // listConfiguration still referenced by item field rows blocks its own delete while
            // enforcement is on.
            _db.execSQL("CREATE TABLE listItemFields (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmi_item_id INTEGER, mmi_fld_item_config_id INTEGER, mmi_fld_item_config_fld_id INTEGER, mmi_fld_item_text TEXT, mmi_fld_item_tickbox BOOLEAN, mmi_fld_item_datetime DATETIME, mmi_fld_item_selection_id INTEGER, created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mmi_fld_item_config_id) REFERENCES listConfiguration(_id), FOREIGN KEY(mmi_fld_item_config_fld_id) REFERENCES listConfigFields(_id) ON DELETE CASCADE, FOREIGN KEY(mmi_fld_item_selection_id) REFERENCES listItem(_id) ON DELETE CASCADE, FOREIGN KEY(mmi_item_id) REFERENCES listItem(_id) ON DELETE CASCADE);");
        }

        // create list connection table
        private void createListConnectionTable(SQLiteDatabase _db) {
            // Both ends reference listItem with cascade, so deleting either the parent or the
            // child item removes the link. mmc_connection_type is NOT NULL with default 1, so
            // inserts that omit it still succeed.
            _db.execSQL("CREATE TABLE listConnection (_id INTEGER PRIMARY KEY AUTOINCREMENT, mmc_text TEXT, mmi_parent_id INTEGER NOT NULL,mmi_child_id INTEGER NOT NULL,mmc_connection_type INTEGER NOT NULL DEFAULT 1,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mmi_parent_id) REFERENCES listItem(_id) ON DELETE CASCADE, FOREIGN KEY(mmi_child_id) REFERENCES listItem(_id) ON DELETE CASCADE);");
        }

        // create list chart selections table
        private void createListChartSelectionsTable(SQLiteDatabase _db) {
            _db.execSQL("CREATE TABLE listChartSelections (_id INTEGER PRIMARY KEY AUTOINCREMENT,mmchrt_mmi_item_id INTEGER NOT NULL,mmchrt_type INTEGER,mmchrt_xaxis INTEGER,mmchrt_yaxis1 INTEGER,mmchrt_yaxis2 INTEGER,mmchrt_yval2 INTEGER,mmchrt_yval3 INTEGER,mmchrt_yval4 INTEGER,mmchrt_yval5 INTEGER,mmchrt_pie INTEGER,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mmchrt_mmi_item_id) REFERENCES listItem(_id) ON DELETE CASCADE);");
        }

        // create mab chart selections table
        private void createMabChartSelectionsTable(SQLiteDatabase _db) {
            _db.execSQL("CREATE TABLE mabChartSelections (_id INTEGER PRIMARY KEY AUTOINCREMENT,mabchrt_mmi_item_id INTEGER NOT NULL,mabchrt_type INTEGER,mabchrt_xaxis INTEGER,mabchrt_xaxis_acr INTEGER,mabchrt_x_roll BOOLEAN,mabchrt_yaxis1 INTEGER,mabchrt_yaxis1_acr INTEGER,mabchrt_y_roll BOOLEAN,mabchrt_yaxis2 INTEGER,mabchrt_yaxis2_acr INTEGER,mabchrt_y2_roll BOOLEAN,mabchrt_yval2 INTEGER,mabchrt_yval2_acr INTEGER,mabchrt_yval2_roll BOOLEAN,mabchrt_yval3 INTEGER,mabchrt_yval3_acr INTEGER,mabchrt_yval3_roll BOOLEAN,mabchrt_yval4 INTEGER,mabchrt_yval4_acr INTEGER,mabchrt_yval4_roll BOOLEAN,mabchrt_yval5 INTEGER,mabchrt_yval5_acr INTEGER,mabchrt_yval5_roll BOOLEAN,mabchrt_pie INTEGER,mabchrt_pie_acr INTEGER,mabchrt_pie_roll BOOLEAN,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mabchrt_mmi_item_id) REFERENCES listItem(_id) ON DELETE CASCADE);");
        }

        /**
         * Order matters for readability of references, not for SQLite itself, since SQLite does
         * not check that a REFERENCES target exists when the table is created. Foreign keys are
         * only enforced, and ON DELETE CASCADE only fires, when foreign_keys is switched on for
         * the connection.
         */
        public void createTables(SQLiteDatabase _db) {
            createMiniAppTable(_db);

            createMiniAppUserTable(_db);

            createMiniAppUserGroupTable(_db);

            createMiniAppGroupUserTable(_db);

            createMiniAppUserNotifTable(_db);

            createMiniAppScreenTable(_db);

            createMiniAppModuleTable(_db);

            createMiniAppModScreenTable(_db);

            createMiniAppMenuScreenTable(_db);

            createMiniAppModulePropertyTable(_db);

            createMiniAppPropertyTable(_db);

            createMiniAppScreenPropertyTable(_db);

            createNotepadTable(_db);

            createListConfigurationTable(_db);

            // listConfigFields references listConfigFieldImports, which is created on the next
            // step, and listItem, created after that. This is allowed because the targets are
            // resolved only when rows are written with enforcement on.
            createListConfigFieldsTable(_db);

            createListConfigFieldImportsTable(_db);

            // Both branches create a table named listItem; the UTC variant only adds
            // mmi_created_utc and mmi_updated_utc REAL columns. The flag is read once at creation
            // time, so flipping it later does not alter an existing database's listItem layout.
            if (AppContextProvider.useUtcListItemSchema) {
                createListItemUtcTable(_db);
            } else {
                createListItemTable(_db);
            }

            createListItemFieldsTable(_db);

            createListConnectionTable(_db);

            createListChartSelectionsTable(_db);

            createMabChartSelectionsTable(_db);
        }
    }
}
