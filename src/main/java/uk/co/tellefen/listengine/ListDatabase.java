package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class ListDatabase {

	private final Context context;

    /**
     * The schema version follows SelectGraphSpecs.useNewSpecs, so switching that flag changes the
     * version the helper opens with and can trigger an upgrade or downgrade.
     */
    private static final int dbVersion = SelectGraphSpecs.useNewSpecs ? 45 : 44;
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * These patterns are used for dates stored as text; with "yyyy-MM-dd HH:mm:ss", for example
	 * 2000-01-02 03:04:05, text order matches time order.
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String DATETIME_ZONE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    public static String DATE_FORMAT = "yyyy-MM-dd";

    enum ColumnType {
        INTEGER,
        DATETIME,
        TEXT,
        BOOLEAN,
        DOUBLE,
        FLOAT,
        REAL
    }

	//NOTE *****THESE ARRAYS ARE ORDER DEPENDENT*****
	static ColumnType[] listItemTypes = new ColumnType[]{
			ColumnType.INTEGER,  //_id
			ColumnType.TEXT     , //mmi_title
			ColumnType.INTEGER  , //mmi_seqnum
			ColumnType.TEXT     , //mmi_notes
			ColumnType.DATETIME , //mmi_created_datetime
			ColumnType.INTEGER  , //mmi_config_id
			ColumnType.INTEGER  , //mmi_listconfig_id
			ColumnType.TEXT     , //mmi_media_image_file
			ColumnType.BOOLEAN  , //mmi_todo
			ColumnType.BOOLEAN  , //mmi_miniapp
			ColumnType.BOOLEAN  , //mmi_system
			ColumnType.DATETIME , //mmi_todo_due_date
			ColumnType.TEXT     , //mmi_contact
			ColumnType.TEXT     , //mmi_media_audio_file
			ColumnType.TEXT     , //mmi_media_video_file
			ColumnType.TEXT     ,  //mmi_website
			ColumnType.BOOLEAN  ,  //mmi_chart_shortcut
			ColumnType.BOOLEAN  ,  //mmi_slideshow_shortcut
			ColumnType.BOOLEAN  ,  //mmi_remind
			ColumnType.DATETIME ,  //mmi_remind_start_date
			ColumnType.INTEGER  ,  //mmi_remind_type
			ColumnType.DATETIME ,  //mmi_remind_cleared_date
			ColumnType.TEXT     ,  //mmi_remind_text
			ColumnType.DOUBLE   ,  //mmi_map_lat
			ColumnType.DOUBLE   ,  //mmi_map_long
			ColumnType.FLOAT    ,  //mmi_map_zoom
			ColumnType.INTEGER  ,  //mmi_map_type
			ColumnType.DATETIME , //updated_datetime
			ColumnType.INTEGER  , //created_version
			ColumnType.INTEGER  , //updated_version
			ColumnType.INTEGER,   //user_id
			ColumnType.INTEGER    //mmi_status
    };


    //as above, plus the mmi_created_utc and mmi_updated_utc columns
    static ColumnType[] listItemTypesWithReal = new ColumnType[]{
            ColumnType.INTEGER,  //_id
            ColumnType.TEXT     , //mmi_title
            ColumnType.INTEGER  , //mmi_seqnum
            ColumnType.TEXT     , //mmi_notes
            ColumnType.DATETIME , //mmi_created_datetime
            ColumnType.INTEGER  , //mmi_config_id
            ColumnType.INTEGER  , //mmi_listconfig_id
            ColumnType.TEXT     , //mmi_media_image_file
            ColumnType.BOOLEAN  , //mmi_todo
            ColumnType.BOOLEAN  , //mmi_miniapp
            ColumnType.BOOLEAN  , //mmi_system
            ColumnType.DATETIME , //mmi_todo_due_date
            ColumnType.TEXT     , //mmi_contact
            ColumnType.TEXT     , //mmi_media_audio_file
            ColumnType.TEXT     , //mmi_media_video_file
            ColumnType.TEXT     ,  //mmi_website
            ColumnType.BOOLEAN  ,  //mmi_chart_shortcut
            ColumnType.BOOLEAN  ,  //mmi_slideshow_shortcut
            ColumnType.BOOLEAN  ,  //mmi_remind
            ColumnType.DATETIME ,  //mmi_remind_start_date
            ColumnType.INTEGER  ,  //mmi_remind_type
            ColumnType.DATETIME ,  //mmi_remind_cleared_date
            ColumnType.TEXT     ,  //mmi_remind_text
            ColumnType.DOUBLE   ,  //mmi_map_lat
            ColumnType.DOUBLE   ,  //mmi_map_long
            ColumnType.FLOAT    ,  //mmi_map_zoom
            ColumnType.INTEGER  ,  //mmi_map_type
            ColumnType.DATETIME , //updated_datetime
            ColumnType.INTEGER  , //created_version
            ColumnType.INTEGER  , //updated_version
            ColumnType.INTEGER,   //user_id
            ColumnType.INTEGER    ,  //mmi_status
            ColumnType.REAL      ,  //mmi_created_utc
            ColumnType.REAL          //mmi_updated_utc
    };

    /**
     * Each type array gives one ColumnType per column, in the same position as its column list;
     * adding or reordering a column means changing both together.
     */
    static ColumnType[] miniAppColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.BOOLEAN ,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] screenColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] listItemColumnTypes = new ColumnType[]{

            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] screenTypes = new ColumnType[] {
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] MODULE_COLUMN_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.DATETIME
    };

    static ColumnType[] CONFIGURATION_COLUMN_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,  //_id
            ColumnType.BOOLEAN,    // mmcfg_default_yesno
            ColumnType.TEXT,        // mmcfg_title
            ColumnType.DATETIME,    // mmcfg_created_datetime
            ColumnType.BOOLEAN,     // mmcfg_valid_yesno
            ColumnType.INTEGER,     // mmcfg_ordering
            ColumnType.BOOLEAN,     // mmcfg_todo_list
            ColumnType.BOOLEAN,     // mmcfg_system_list
            ColumnType.INTEGER,     // mmcfg_default_type
            ColumnType.TEXT,        // mmcfg_description
            ColumnType.DATETIME,    // updated_datetime
            ColumnType.INTEGER ,   //created_version
            ColumnType.INTEGER   //updated_version
    };

    static ColumnType[] listConfigurationColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType[] listConfigFieldColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.TEXT,
            ColumnType.TEXT,
            ColumnType.BOOLEAN,
            ColumnType.TEXT,
            ColumnType.INTEGER,
            ColumnType.TEXT,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER
    };

    static ColumnType[] MOD_SCREEN_COLUMN_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.BOOLEAN
    };

    static ColumnType[] MAPP_MODULE_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] MAPP_MODULE_PROPERTY_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] MINI_APP_USER_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.TEXT ,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] NOTEPAD_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] LIST_CHART_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] MAB_CHART_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] propertyColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.BOOLEAN,
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] modScreenColumnTypes = new ColumnType[]{
            ColumnType.INTEGER ,  //_id
            ColumnType.INTEGER ,  //mapp_modscreen_module_id
            ColumnType.INTEGER ,  //mapp_modscreen_screen_id
            ColumnType.INTEGER,  //mapp_modscreen_module_position
            ColumnType.DATETIME,  //created_datetime
            ColumnType.DATETIME,  //updated_datetime
            ColumnType.INTEGER ,   //created_version
            ColumnType.INTEGER    //updated_version
    };

    static ColumnType[] SCREEN_COLUMN_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.INTEGER,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER
    };

    static ColumnType[] advancedChartTypes = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.BOOLEAN ,
            ColumnType.TEXT,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.TEXT,
            ColumnType.BOOLEAN ,
            ColumnType.TEXT,
            ColumnType.BOOLEAN ,
            ColumnType.DATETIME,
            ColumnType.INTEGER,
            ColumnType.INTEGER

    };

    static ColumnType[] APP_COLUMN_TYPES = new ColumnType[]{
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.INTEGER ,
            ColumnType.TEXT ,
            ColumnType.INTEGER ,
            ColumnType.DATETIME,
            ColumnType.DATETIME,
            ColumnType.INTEGER   ,
            ColumnType.INTEGER

    };

	//NOTE *****THESE ARRAYS ARE ORDER DEPENDENT*****
	private static String[] miniAppColumns = {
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
		
	private static String[] miniAppUserColumns = {
		"_id",
		"mapp_user_mapp_id",
		"mapp_user_email",
		"mapp_user_name",
		"mapp_user_role",
		"mapp_user_pwd",
		"mapp_user_avatar",
		"mapp_user_profile",
        "mapp_user_advertiser",
        "mapp_user_ad_extra_json",
        "mapp_user_ad_cat",
        "mapp_user_ad_title",
        "mapp_user_no_ads_purchased",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version"
	};
	
	private static String[] userGroupColumns = {
		"_id",
		"mapp_ug_mapp_id",
		"mapp_ug_name",
		"created_datetime", 
		"updated_datetime", 
		"created_version", 
		"updated_version", 
        "mapp_ug_inv_only"
	};
	
    private static String[] groupUserColumns = {
            "_id",
            "mapp_gu_user_id",
            "mapp_gu_ug_id",
            "mapp_gu_owner",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] userNotifColumns = {
            "_id",
            "mapp_unotif_listitem_id",
            "mapp_unotif_user_id",
            "mapp_unotif_cleared_date",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] screenColumns = {
            "_id",
            "mapp_screen_mapp_id",
            "mapp_screen_layout_screen",
            "mapp_screen_title",
            "mapp_screen_seqnum",
            "mapp_screen_virtual",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] moduleColumns = {
            "_id",
            "mapp_module_listitem_id",
            "mapp_module_type",
            "mapp_module_mapp_id",
            "mapp_module_is_usr_lvl",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] modulePropertyColumns = {
            "_id",
            "mapp_module_property_type",
            "mapp_module_property_integer",
            "mapp_module_property_text",
            "mapp_module_property_boolean",
            "mapp_module_property_module_id",
            "mapp_module_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] propertyColumns = {
            "_id",
            "mapp_property_type",
            "mapp_property_integer",
            "mapp_property_text",
            "mapp_property_boolean",
            "mapp_property_mapp_id",
            "mapp_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] screenPropertyColumns = {
            "_id",
            "mapp_screen_property_type",
            "mapp_screen_property_integer",
            "mapp_screen_property_text",
            "mapp_screen_property_boolean",
            "mapp_screen_property_screen_id",
            "mapp_screen_property_third_party",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] moduleScreenColumns = {
            "_id",
            "mapp_modscreen_module_id",
            "mapp_modscreen_screen_id",
            "mapp_modscreen_module_position",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] menuScreenColumns = {
            "_id",
            "mapp_menuscreen_parent_screen_id",
            "mapp_menuscreen_child_screen_id",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] NOTEPAD_COLUMNS = {
        "_id",
        "npd_text",
        "npd_updated_datetime",
        "npd_fcreated_datetime",
        "npd_screated_datetime"
    };

    /**
     * The column list depends on AppContextProvider.billingItems: when it is set, the two extra
     * columns mmi_created_utc and mmi_updated_utc are appended, matching listItemTypesWithReal
     * instead of listItemTypes.
     */
    private static String[] listItemColumns = AppContextProvider.billingItems ?
            new String[]{
                    "_id",
                    "mmi_title",
                    "mmi_seqnum",
                    "mmi_notes",
                    "mmi_created_datetime",
                    "mmi_config_id",
                    "mmi_listconfig_id",
                    "mmi_media_image_file",
                    "mmi_todo",
                    "mmi_miniapp",
                    "mmi_system",
                    "mmi_todo_due_date",
                    "mmi_contact",
                    "mmi_media_audio_file",
                    "mmi_media_video_file",
                    "mmi_website",
                    "mmi_chart_shortcut",
                    "mmi_slideshow_shortcut",
                    "mmi_remind",
                    "mmi_remind_start_date",
                    "mmi_remind_type",
                    "mmi_remind_cleared_date",
                    "mmi_remind_text",
                    "mmi_map_lat",
                    "mmi_map_long",
                    "mmi_map_zoom",
                    "mmi_map_type",
                    "updated_datetime",
                    "created_version",
                    "updated_version",
                    "user_id",
                    "mmi_status",
                    "mmi_created_utc",
                    "mmi_updated_utc"
            } :
            new String[]{
                        "_id",
                    "mmi_title",
                    "mmi_seqnum",
                    "mmi_notes",
                    "mmi_created_datetime",
                    "mmi_config_id",
                    "mmi_listconfig_id",
                    "mmi_media_image_file",
                    "mmi_todo",
                    "mmi_miniapp",
                    "mmi_system",
                    "mmi_todo_due_date",
                    "mmi_contact",
                    "mmi_media_audio_file",
                    "mmi_media_video_file",
                    "mmi_website",
                    "mmi_chart_shortcut",
                    "mmi_slideshow_shortcut",
                    "mmi_remind",
                    "mmi_remind_start_date",
                    "mmi_remind_type",
                    "mmi_remind_cleared_date",
                    "mmi_remind_text",
                    "mmi_map_lat",
                    "mmi_map_long",
                    "mmi_map_zoom",
                    "mmi_map_type",
                    "updated_datetime",
                    "created_version",
                    "updated_version",
                    "user_id",
                    "mmi_status"
            };


    private static String[] listConnectionColumns = new String[]{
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


    private static String[] configurationColumns = new String[]{
            "_id",
            "mmcfg_default_yesno",
            "mmcfg_title",
            "mmcfg_created_datetime",
            "mmcfg_valid_yesno",
            "mmcfg_ordering",
            "mmcfg_todo_list",
            "mmcfg_system_list",
            "mmcfg_default_type",
            "mmcfg_description",
            "updated_datetime",
            "created_version",
            "updated_version"
    };


    private static String[] listConfigFieldColumns = new String[]{
            "_id",
            "mmcfg_fld_key_yesno",
            "mmcfg_fld_type",
            "mmcfg_fld_type_value",
            "mmcfg_fld_seqnum",
            "mmcfg_fld_caption",
            "mmcfg_fld_config_id",
            "mmcfg_fld_created_datetime",
            "mmcfg_fld_sel_list_id",
            "mmcfg_fld_agg_flags",
            "mmcfg_fld_operand1_config_fld_id",
            "mmcfg_fld_operand2_config_fld_id",
            "mmcfg_fld_operand1_seln_config_fld_id",
            "mmcfg_fld_operand2_seln_config_fld_id",
            "mmcfg_fld_operand1_config_ifld_id",
            "mmcfg_fld_operand2_config_ifld_id",
            "mmcfg_fld_operator",
            "mmcfg_fld_constant_value",
            "mmcfg_fld_display_in_list",
            "mmcfg_fld_num_dps",
            "mmcfg_fld_datetime_default",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

    private static String[] configFieldColumns = new String[]{
            "_id",
            "mmcfg_ifld_config_id",
            "mmcfg_ifld_config_fld_id",
            "mmcfg_ifld_import_config_fld_id",
            "mmcfg_ifld_type",
            "mmcfg_ifld_type_value",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };



    private static String[] listItemFieldColumns = new String[]{
            "_id",
            "mmi_item_id",
            "mmi_fld_item_config_id",
            "mmi_fld_item_config_fld_id",
            "mmi_fld_item_text",
            "mmi_fld_item_tickbox",
            "mmi_fld_item_datetime",
            "mmi_fld_item_selection_id",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };


    private static String[] chartColumns = new String[]{
            "_id",
            "mmchrt_mmi_item_id",
            "mmchrt_type",
            "mmchrt_xaxis",
            "mmchrt_yaxis1",
            "mmchrt_yaxis2",
            "mmchrt_yval2",
            "mmchrt_yval3",
            "mmchrt_yval4",
            "mmchrt_yval5",
            "mmchrt_pie",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };

private static String[] advancedChartColumns = new String[]{
            "_id",
            "mabchrt_mmi_item_id",
            "mabchrt_type",
            "mabchrt_xaxis",
            "mabchrt_xaxis_acr",
            "mabchrt_x_roll",
            "mabchrt_yaxis1",
            "mabchrt_yaxis1_acr",
            "mabchrt_y_roll",
            "mabchrt_yaxis2",
            "mabchrt_yaxis2_acr",
            "mabchrt_y2_roll",
            "mabchrt_yval2",
            "mabchrt_yval2_acr",
            "mabchrt_yval2_roll",
            "mabchrt_yval3",
            "mabchrt_yval3_acr",
            "mabchrt_yval3_roll",
            "mabchrt_yval4",
            "mabchrt_yval4_acr",
            "mabchrt_yval4_roll",
            "mabchrt_yval5",
            "mabchrt_yval5_acr",
            "mabchrt_yval5_roll",
            "mabchrt_pie",
            "mabchrt_pie_acr",
            "mabchrt_pie_roll",
            "created_datetime",
            "updated_datetime",
            "created_version",
            "updated_version"
    };


    /**
	 * CONSTRUCTOR
	 */
	public ListDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Open the database connection.
	 * @return this database
	 */
	public ListDatabase openDatabase() {
		// A new helper is created on every open; getWritableDatabase may create or upgrade the
		// schema to dbVersion.
		dbHelper = new DatabaseHelper(context, null);
		database = dbHelper.getWritableDatabase();
        // SQLite turns foreign key enforcement off by default for each connection, so it has to be
        // switched on after every open for cascades and constraints to apply.
        database.execSQL("PRAGMA foreign_keys=ON;");
		return this;
	}

    /**
     * Same as openDatabase, but lets the caller choose whether foreign keys are enforced, for
     * example while bulk-loading rows whose parents are not yet present.
     */
    public ListDatabase openDatabaseWithForeignKeys(boolean on) {
        dbHelper = new DatabaseHelper(context, null);
        database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=" + (on ? "ON" : "OFF") + ";");
        return this;
    }

    /**
     * Opens a database file with the given name instead of the default one, with the same
     * foreign-key choice as openDatabaseWithForeignKeys.
     */
    public ListDatabase openNamedDatabase(String dbName, boolean on) {
        dbHelper = new DatabaseHelper(context, dbName);
        database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=" + (on ? "ON" : "OFF") + ";");
        return this;
    }


	/**
	 * Close database connection
	 */
	public void closeDatabase() {
		// Closing the helper also closes the database handle obtained from it, so the database
		// field must not be used afterwards until one of the open methods is called again.
		dbHelper.close();
	}

  	/**
  	 * Begin a database transaction
  	 */
  	public void beginTransaction() {
  		database.beginTransaction();
  	} 
	 
  	/**
  	 * End the current database transaction
  	 */
  	public void endTransaction() {
  		// Commits only if markTransactionSuccessful was called after beginTransaction; otherwise
  		// everything since beginTransaction is rolled back.
  		database.endTransaction(); 
   	}
   	
  	/**
  	 * Mark database transaction when successful so the transaction is committed otherwise it will be rolled back.
  	 */
  	public void markTransactionSuccessful() {
  		database.setTransactionSuccessful();
   	}

    /**
     * Deletes the first list item connected as a child of parentId with the given connection type
     * and owned by userId, returning whether one was found.
     */
    public boolean removeConnectedItem(long parentId, long userId, int type) {
        Cursor cursor = queryConnectedItems(parentId, userId, type);
        boolean result = false;
        // Only the first connected item is removed even when several match; the result is true
        // only if that row had a positive id and a delete was issued.
        if (cursor.moveToFirst()) {
            // The id is read through the _mmiid alias set up in queryConnectedItems, because a
            // plain "_id" lookup could resolve to the listConnection _id instead of the item's.
            long id = cursor.getLong(cursor.getColumnIndex("_mmiid"));
            if (id > 0) {
                result = true;
                deleteListItem(id);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Finds the text of a type 273 module property whose module also has a type 271 property
     * matching the address and a type 272 property matching the postcode, comparing
     * case-insensitively; returns "" when nothing matches.
     */
    public String getModulePropertyText(String address, String postcode) {
        // A null address returns "" at once, even if a postcode is given; an empty address with no
        // postcode also returns "" so the query never runs with no filter at all.
        if (address == null || (address.equals("") && (postcode == null || postcode.equals("")))) {
            return "";
        }
        String res = "";
        // Both inputs are upper-cased here and the stored text is upper-cased in SQL, so matching
        // ignores case on both sides.
        address = address.toUpperCase();
        postcode = postcode == null ? "" : postcode.toUpperCase();

        String mappSQL = "SELECT * FROM miniAppModuleProperty WHERE mapp_module_property_type=273";
        // Each non-empty input adds one IN sub-select, so an empty address or postcode simply
        // drops that condition; with both given, the module must match both.
        if (!address.equals("")) {
            mappSQL += " AND mapp_module_property_module_id IN (SELECT mapp_module_property_module_id FROM miniAppModuleProperty WHERE mapp_module_property_type=271"
                    + " AND UPPER(mapp_module_property_text)=" + DatabaseUtils.sqlEscapeString(address) + ")";
        }
        if (!postcode.equals("")) {
            mappSQL += " AND mapp_module_property_module_id IN (SELECT mapp_module_property_module_id FROM miniAppModuleProperty WHERE mapp_module_property_type=272"
                    + " AND UPPER(mapp_module_property_text)=" + DatabaseUtils.sqlEscapeString(postcode) + ")";

        }

        Cursor cursor = database.rawQuery(mappSQL, null);
        // Only the first matching row is used; if several modules match, which one is returned
        // depends on the row order SQLite gives.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            res = cursor.getString(cursor.getColumnIndex("mapp_module_property_text"));
        }
        cursor.close();

        return res;
    }

    public Cursor queryConnectedItems(long listItemId, long userId, int type) {
        String items = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0) {
                items += ",";
            }
            items += "iv." + listItemColumns[i];
            if (listItemColumns[i].equals("_id")) {
                items += " AS _mmiid";
            }
        }

        // Every listConnection column is appended after the item columns, so the cursor carries
        // both rows side by side; the item's own _id is only reachable as _mmiid.
        for (int i = 0; i < listConnectionColumns.length; i++) {
            items += "," + "cv." + listConnectionColumns[i];
        }
        String where[] = new String[] { String.valueOf(listItemId), String.valueOf(userId)};
        // The _id column is aliased to _mmiid because the listConnection columns appended below
        // also include _id; the join condition and callers such as removeConnectedItem read the
        // item id through this alias.
        String query = "select " + items + " FROM listItem as iv JOIN listConnection as cv ON cv.mmi_child_id=_mmiid AND cv.mmc_connection_type=" + type + " WHERE cv.mmi_parent_id=? AND iv.user_id=?";
        Cursor cursor = database.rawQuery(query, where);
        return cursor;
    }

    /**
     * Moves an existing connection to a new parent, matching on the child id and connection type;
     * it reports success only when exactly one row changed, so zero or several matches both give
     * false.
     */
    public boolean updateConnection(long mmiChildId, long mmiParentId, int mmcConnectionType) {
        ContentValues connectValues = new ContentValues();
        connectValues.put("mmi_parent_id", mmiParentId);
        String where = "mmi_child_id=? AND mmc_connection_type=" + mmcConnectionType;
        String[] whereArgs = new String[] {String.valueOf(mmiChildId) };
        long updated = dbHelper.update(database,"listConnection", connectValues,where, whereArgs);
        return updated == 1;
    }

    /**
     * Looks up the single child item connected to mmiId by the given type and owned by userId,
     * returning 0 when there is not exactly one.
     */
    public long getConnectedItemId(long mmiId, long userId, int type) {
        String items = "";
        // Only item columns are selected here, so "_id" below is unambiguous and refers to the
        // child item.
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0) {
                items += ",";
            }
            items += "ip." + listItemColumns[i];
        }
        String where[] = new String[]{String.valueOf(mmiId), String.valueOf(userId)};
        // The connection type is concatenated into the SQL as an int, while the parent id and user
        // id are bound through the "?" arguments.
        String query = "select " + items + " FROM listItem as ip JOIN listConnection as cv ON cv.mmi_child_id=ip._id AND cv.mmc_connection_type=" + type + " WHERE cv.mmi_parent_id=? AND ip.user_id=?";
        Cursor cursor = database.rawQuery(query, where);
        long listId = 0;
        // A connected id is returned only when exactly one item matches; zero or several matches
        // both give 0, so callers cannot tell "none" from "ambiguous".
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            listId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return listId;
    }


    /**
     * Creates an empty list item owned by the current user and connects it to connectedId, but
     * only when the relevant count of existing items is zero; returns true only if every step
     * succeeded.
     */
    public boolean addConnectedItem(long connectedId, String plusText, int type) {
        boolean ans = false;
        // The user is dereferenced here, before the null check further down, so a null current
        // user throws at this line rather than reaching that check.
        MabUser user = AppContextProvider.getInstance().getCurrentUser();
        long userId = user.getRemoteId();
        long itemCount;

        // a new item is only added when no matching item exists yet
        if (type == 4) {
            // For type 4 the existing-item count depends on the app's version code: version 1
            // counts grandchild items under connectedId, any other version counts linked items for
            // the user.
            if (AppContextProvider.getInstance().getVersionCode() == 1) {
                itemCount = countGrandchildItems(-1L, connectedId, userId, 4);
            } else {
                itemCount = countLinkedItems(-1L, userId, 4);
            }
        } else {
            // Every type other than 4 counts with type 5, whatever type was passed in.
            itemCount = countItemWithUser(connectedId, userId, 5);
        }

        if (itemCount == 0) {
            ContentValues itemValues = new ContentValues();
            // The item is inserted with only an empty title; the owner, notes and connection are
            // added by the separate steps below.
            itemValues.put("mmi_title", "");
            long newListItemId = dbHelper.insert(database, "listItem", null, itemValues);
            // The later steps run only if the insert produced a positive row id and the user has a
            // positive remote id; otherwise the new row is left in place and false is returned.
            if (newListItemId > 0 && user != null && user.getRemoteId() > 0) {
                long updated = setItemUser(newListItemId, user.getRemoteId());
                ans = updated == 1;
                if (ans) {
                    // The notes are written to connectedId, the existing item, not to the newly
                    // inserted one.
                    ans = updateListItemNotes((int) connectedId, plusText);
                }
                if (ans) {
                    // Ids are cast to int here, so values above Integer.MAX_VALUE would be
                    // truncated.
                    ans = addConnection((int) newListItemId, (int) connectedId, type);
                }
            }
        }
        return ans;

    }

}
