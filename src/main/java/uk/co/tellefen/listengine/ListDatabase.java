package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.catalistapp.mab.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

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
     * The column list depends on AppContextProvider.utcTimestampsEnabled: when it is set, the two extra
     * columns mmi_created_utc and mmi_updated_utc are appended, matching listItemTypesWithReal
     * instead of listItemTypes.
     */
    private static String[] listItemColumns = AppContextProvider.utcTimestampsEnabled ?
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
        long updated = dbHelper.updateRecordVersioned(database,"listConnection", connectValues,where, whereArgs);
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
            long newListItemId = dbHelper.insertRecord(database, "listItem", null, itemValues);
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


	private static String[] connectionColumns = new String[] {
			"_id", "mmc_text", "mmi_parent_id",
			"mmi_child_id", "mmc_connection_type", "created_datetime",
			"updated_datetime",
			"created_version", "updated_version"
	};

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
        if (pid != ListConstants.NO_PARENT_ID) {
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
        if (pid != ListConstants.NO_PARENT_ID) {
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
            if (pid != ListConstants.NO_PARENT_ID) {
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
        int curSortOrder = getOrdering(ListConfigActivity.NO_ID);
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
        if (childId == ListConfigActivity.NO_ID)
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
        Cursor cursor = (childId == ListConfigActivity.NO_ID) ? database.rawQuery(sql, null) : database.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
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
		if (AppContextProvider.utcTimestampsEnabled)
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
        if (itemId == ListConfigActivity.NO_ID.intValue()) {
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
     * Index 5 holds the item's type code, its configuration id (mmi_config_id). A stored 0 (or
     * NULL, which reads as 0) is reported as -1, meaning unset.
     */
    public int getItemTypeCode(int itemId) {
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
            DialogUtils.unusedInit(context.getApplicationContext());
    }

  public void updateListItem(long listItemId, String title, String imageFilename, String audioFilename,
          String videoFilename, String websiteUrl, String contact, String notes) {
    String[] whereArgs = { Long.valueOf(listItemId).toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_title", title);
    values.put("mmi_notes", notes);
    // A null media file name or website leaves the stored value unchanged. Title, notes and
    // contact are always written, so null there clears the column.
    if (imageFilename != null)
      values.put("mmi_media_image_file", imageFilename);
    if (audioFilename != null)
      values.put("mmi_media_audio_file", audioFilename);
    if (videoFilename != null)
      values.put("mmi_media_video_file", videoFilename);
    if (websiteUrl != null)
      values.put("mmi_website", websiteUrl);
    values.put("mmi_contact", contact);
    dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs);
  }

  public void setListItemWebsite(long listItemId, String url) {
    String[] whereArgs = { Long.valueOf(listItemId).toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_website", url);
    dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs);
  }

  public void setListItemTitle(Integer listItemId, String title) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_title", title);
    dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs);
  }

  public boolean updateListItemNotes(Integer listItemId, String notes) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_notes", notes);
    // True only when the helper reports exactly one updated row. Zero rows, such as an unknown id,
    // gives false.
    return dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs) == 1;
  }

  public boolean updateListItemContact(Integer listItemId, String contact) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_contact", contact);
    return dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", whereArgs) == 1;
  }

  // Delete a list item
  public int deleteListItem(long id) {
    // The numeric id is concatenated into the clause. Returns the helper's count of deleted rows.
    return dbHelper.deleteRecords(database, "listItem", "_id=" + id, (String[]) null);
  }

  // Find the unique parent item id that is the parent of the passed child id
  public int findParentItemId(Integer childId) {
    int parentId = ListConstants.NO_PARENT_ID;
    String[] ids = new String[] { childId.toString() };
    // Only connections with mmc_connection_type=1 are considered.
    Cursor cur = database.query("listConnection", connectionColumns, "mmc_connection_type=1 AND mmi_child_id=?", ids,
      null, null, null);
    // Only the first matching connection is used. With no match the result stays NO_PARENT_ID.
    boolean more = cur.moveToFirst();
    if (more) {
      // Index 2 is mmi_parent_id in connectionColumns. Reordering that array changes what is read
      // here.
      parentId = cur.getInt(2);
    }
    cur.close();
    return parentId;
  }

  // Field type names of the number key functions
  public static List<String> getNumberFunctionKeys() {
    // List order is the order in which functions are offered. Inserting or reordering entries
    // shifts the position of every later one.
    List<String> keyFuncs = new ArrayList<String>();

    keyFuncs.add(ListDatabase.getFieldTypeName(1));
    keyFuncs.add(ListDatabase.getFieldTypeName(13));
    keyFuncs.add(ListDatabase.getFieldTypeName(6));
    keyFuncs.add(ListDatabase.getFieldTypeName(9));

    keyFuncs.add(ListDatabase.getFieldTypeName(3));
    keyFuncs.add(ListDatabase.getFieldTypeName(5));
    keyFuncs.add(ListDatabase.getFieldTypeName(4));
    keyFuncs.add(ListDatabase.getFieldTypeName(8));
    keyFuncs.add(ListDatabase.getFieldTypeName(10));
    keyFuncs.add(ListDatabase.getFieldTypeName(11));
    keyFuncs.add(ListDatabase.getFieldTypeName(12));
    keyFuncs.add(ListDatabase.getFieldTypeName(2));

    keyFuncs.add(ListDatabase.getFieldTypeName(7));

    return keyFuncs;
  }

  public List<String> getOperatorLabels() {
    // Each label is the localized name of an operator symbol. toDisplayOperator can map it back to
    // the symbol.
    List<String> operatorLabels = new ArrayList<String>();

    operatorLabels.add(toDisplayOperator("+", context));
    operatorLabels.add(toDisplayOperator("-", context));
    operatorLabels.add(toDisplayOperator("*", context));
    operatorLabels.add(toDisplayOperator("/", context));
    operatorLabels.add(toDisplayOperator("^", context));
    operatorLabels.add(toDisplayOperator("\u221a", context));
    operatorLabels.add(toDisplayOperator("%", context));

    return operatorLabels;
  }

  // Display labels of the number key functions
  public List<String> getNumberFunctionLabels() {
    // Order here sets the position of each label. Any list of function keys indexed alongside it
    // must keep the same order.
    List<String> keyFuncs = new ArrayList<String>();

    keyFuncs.add(context.getString(R.string.config_calc_number_function_recip_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_div_100_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_mult_100_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_double_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_treble_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_half_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_third_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_square_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_cube_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_sqrt_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_cubert_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_sin_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_sinh_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_cos_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_cosh_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_tan_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_tanh_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_log10_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_exp_text));
    keyFuncs.add(context.getString(R.string.config_calc_number_function_ln_text));

    return keyFuncs;
  }
  
  public static List<String> getReminderOptions(Context context) {
    List<String> options = new ArrayList<String>();
    String[] optionsArray = context.getResources().getStringArray(R.array.reminder_options);
    // Arrays.asList returns a fixed-size list backed by the resource array. Calling add or remove
    // on the result throws UnsupportedOperationException.
    options = Arrays.asList(optionsArray);
    return options;
  }
  
  // Translates between operator symbols and their locale dependent names, in both directions
  public String toDisplayOperator(String operator, Context context) {
    String displayString = operator;

    if (operator.equals("+"))
      displayString = context.getString(R.string.calc_add);
    else if (operator.equals("-"))
      displayString = context.getString(R.string.calc_subtract);
    else if (operator.equals("*"))
      displayString = context.getString(R.string.calc_multiply);
    else if (operator.equals("/"))
      displayString = context.getString(R.string.calc_divide);
    else if (operator.equals("^"))
      displayString = context.getString(R.string.calc_power);
    else if (operator.equals("%"))
      displayString = context.getString(R.string.calc_mod);
    else if (operator.equals("\u221a"))
      displayString = context.getString(R.string.calc_root);
    else if (operator.equals(context.getString(R.string.calc_add)))
      displayString = "+";
    else if (operator.equals(context.getString(R.string.calc_subtract)))
      displayString = "-";
    else if (operator.equals(context.getString(R.string.calc_multiply)))
      displayString = "*";
    else if (operator.equals(context.getString(R.string.calc_divide)))
      displayString = "/";
    else if (operator.equals(context.getString(R.string.calc_power)))
      displayString = "^";
    else if (operator.equals(context.getString(R.string.calc_mod)))
      displayString = "%";
    else if (operator.equals(context.getString(R.string.calc_root)))
      displayString = "\u221a";

    return displayString;
  }

  //Insert into ListConfigFields
  public long insertListConfigField(Context context, Boolean newKeyYesNo, Integer typeValue, String caption, int newSeqnum,
          Integer selectionConfigId, Integer configId, Integer aggFlags, Long operand1ConfigFldId, Long operand2ConfigFldId,
          Long operand1SelnFldId, Long operand2SelnFldId, Long operand1IfldId, Long operand2IfldId, String operator,
          String operandConstant, Boolean displayInList, String numDps,
          Boolean datetimeDefaultNow) {

    // datetimeDefaultNow and newKeyYesNo are unboxed below, so passing null for either throws
    // NullPointerException.
    String datetime = formatNow(ListDatabase.DATETIME_FORMAT);

    ContentValues values = new ContentValues();
    values.put("mmcfg_fld_config_id", configId);
    values.put("mmcfg_fld_caption", caption);
    values.put("mmcfg_fld_type_value", typeValue);
    values.put("mmcfg_fld_agg_flags", aggFlags);
    values.put("mmcfg_fld_display_in_list", displayInList);
    values.put("mmcfg_fld_datetime_default", (datetimeDefaultNow ? 1 : 0));

    // For this type only the operand2 ids are written, together with the constant. The operand1
    // columns are left unset on insert.
    if (typeValue.equals(10)) {
      values.put("mmcfg_fld_operand2_config_fld_id", operand2ConfigFldId);
      values.put("mmcfg_fld_operand2_seln_config_fld_id", operand2SelnFldId);
      values.put("mmcfg_fld_operand2_config_ifld_id", operand2IfldId);

      // The operator is passed through toDisplayOperator before storing. A symbol such as "+" is
      // therefore stored as its localized name, while a name that is already localized is stored
      // as the symbol.
      values.put("mmcfg_fld_operator", toDisplayOperator(operator, context));
      values.put("mmcfg_fld_constant_value", operandConstant);
    }

    // Like type 10 but with no constant value.
    if (typeValue.equals(12)) {
      values.put("mmcfg_fld_operand2_config_fld_id", operand2ConfigFldId);
      values.put("mmcfg_fld_operand2_seln_config_fld_id", operand2SelnFldId);
      values.put("mmcfg_fld_operand2_config_ifld_id", operand2IfldId);

      values.put("mmcfg_fld_operator", toDisplayOperator(operator, context));
    }

    // Both operands are written for these types.
    if (typeValue.equals(8) || typeValue.equals(11)) {
      values.put("mmcfg_fld_operand1_config_fld_id", operand1ConfigFldId);
      values.put("mmcfg_fld_operand2_config_fld_id", operand2ConfigFldId);

      values.put("mmcfg_fld_operand1_seln_config_fld_id", operand1SelnFldId);
      values.put("mmcfg_fld_operand2_seln_config_fld_id", operand2SelnFldId);

      values.put("mmcfg_fld_operand1_config_ifld_id", operand1IfldId);
      values.put("mmcfg_fld_operand2_config_ifld_id", operand2IfldId);
      values.put("mmcfg_fld_operator", toDisplayOperator(operator, context));
    }

    // An empty numDps falls back to "2" decimal places. A null numDps throws NullPointerException
    // for these types.
    if (typeValue.equals(10) || typeValue.equals(8) ||
      typeValue.equals(11) || typeValue.equals(12)) {
      //NUMBER OF DECIMAL PLACES- NUMERIC
      if (numDps.equals("")) {
        values.put("mmcfg_fld_num_dps", "2");
      } else {
        values.put("mmcfg_fld_num_dps", numDps);
      }
    }

    if (typeValue.equals(9)) {
      values.put("mmcfg_fld_constant_value", operandConstant);
    }

    if (selectionConfigId != null) {
      values.put("mmcfg_fld_sel_list_id", selectionConfigId);
    }

    values.put("mmcfg_fld_seqnum", newSeqnum);
    values.put("mmcfg_fld_created_datetime", datetime);
    if (newKeyYesNo)
      values.put("mmcfg_fld_key_yesno", 1);
    else
      values.put("mmcfg_fld_key_yesno", 0);

    long id = dbHelper.insertRecord(database, "listConfigFields", null, values);
    return id;
  }

  // Update ListConfigFields
  public void updateListConfigField(Integer typeValue, Integer configFlId, String caption, Boolean newKeyYesNo,
          Integer selectionConfigId, Integer aggFlags, Long operand1ConfigFldId, Long operand2ConfigFldId,
          Long operand1SelnFldId, Long operand2SelnFldId, Long operand1IfldId, Long operand2IfldId,
          String operator, String operandConstant, Boolean displayInList, String numDps,
          Boolean datetimeDefaultNow) {

    // configFlId is the _id of the listConfigFields row to update. A null value throws
    // NullPointerException here.
    String[] ids = { configFlId.toString() };
    int newKey;
    // Key stored as 0 or 1, as queries select keys with the value 1
    if (newKeyYesNo)
      newKey = 1;
    else
      newKey = 0;

    ContentValues values = new ContentValues();
    values.put("mmcfg_fld_caption", caption);
    values.put("mmcfg_fld_key_yesno", newKey);
    values.put("mmcfg_fld_agg_flags", aggFlags);
    values.put("mmcfg_fld_display_in_list", displayInList);
    values.put("mmcfg_fld_datetime_default", (datetimeDefaultNow ? 1 : 0));

    // Types 9 and 10 both carry a constant value on update.
    if (typeValue.equals(9) || typeValue.equals(10)) {
      values.put("mmcfg_fld_constant_value", operandConstant);
    }

    // On update all four types write both operand sets, unlike on insert, where types 10 and 12
    // set only operand2.
    if (typeValue.equals(8) || typeValue.equals(10) ||
            typeValue.equals(11) || typeValue.equals(12)) {
      values.put("mmcfg_fld_operand1_config_fld_id", operand1ConfigFldId);
      values.put("mmcfg_fld_operand2_config_fld_id", operand2ConfigFldId);

      values.put("mmcfg_fld_operand1_seln_config_fld_id", operand1SelnFldId);
      values.put("mmcfg_fld_operand2_seln_config_fld_id", operand2SelnFldId);

      values.put("mmcfg_fld_operand1_config_ifld_id", operand1IfldId);
      values.put("mmcfg_fld_operand2_config_ifld_id", operand2IfldId);
      // Same translation as on insert, so a symbol passed here is stored as its localized name.
      values.put("mmcfg_fld_operator", toDisplayOperator(operator, context));

      //NUMBER OF DECIMAL PLACES- NUMERIC
      if (numDps.equals("")) {
        values.put("mmcfg_fld_num_dps", "2");
      } else {
        values.put("mmcfg_fld_num_dps", numDps);
      }
    }

    if (selectionConfigId != null) {
      values.put("mmcfg_fld_sel_list_id", selectionConfigId);
    }

    // Do the update
    dbHelper.updateRecordVersioned(database, "listConfigFields", values, "_id=?", ids);
  }

  // Insert into ConfigFieldImports
  public long insertListConfigFieldImport(Context context, long field_list_id, long field_id, long import_field_id,
          Integer fieldType) {

    // The three ids are bound as strings in the duplicate check, in the order config id, field id,
    // import field id.
    String fieldListString = Long.valueOf(field_list_id).toString();
    String fieldString;
    String[] whereArgValues;
    fieldString = Long.valueOf(field_id).toString();
    whereArgValues = new String[] { fieldListString, fieldString, Long.valueOf(import_field_id).toString() };

    ContentValues values = new ContentValues();
    values.put("mmcfg_ifld_config_id", field_list_id);
    values.put("mmcfg_ifld_config_fld_id", field_id);
    values.put("mmcfg_ifld_import_config_fld_id", import_field_id);
    values.put("mmcfg_ifld_type_value", fieldType);

    //Duplicate import key detection
    long id = -1;
    Cursor cur = database.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_id=? AND " +
      "mmcfg_ifld_config_fld_id=? AND mmcfg_ifld_import_config_fld_id=?", whereArgValues, null, null, null);
    boolean more = cur.moveToFirst();
    if (!more) {
      // No existing record
      id = dbHelper.insertRecord(database, "listConfigFieldImports", null, values);
    }
    cur.close();
    return id;
  }

  // Query all configuration fields of a list configuration, each joined with the list item's value for it
  // (if any); the item field _id is returned as _fiid
  public Cursor queryItemFieldValues(Integer itemId, Integer configId) {
    // Select columns explicitly
    String lfColumnList = "";
    String itemColumnList = "";
    String[] selectionArgs;

    // Argument order follows placeholder order. itemId fills the "?" in the JOIN's ON clause and
    // configId fills the one in WHERE. Swapping them silently returns the wrong rows.
    selectionArgs = new String[] { itemId.toString(), configId.toString() };
    for (int i = 0; i < listConfigFieldColumns.length; i++) {
      if (i > 0)
        lfColumnList += ",";
      lfColumnList += "cf." + listConfigFieldColumns[i];
    }

    for (int i = 0; i < listItemFieldColumns.length; i++) {
      itemColumnList += ",";
      itemColumnList += "if." + listItemFieldColumns[i];
      if (listItemFieldColumns[i].equals("_id"))
        itemColumnList += " AS _fiid";
    }

    // The item-field column list starts with a comma because it is appended straight after the
    // config-field list. Its _id is renamed _fiid so it does not clash with cf._id in the cursor.
    String queryString = "select " + lfColumnList + itemColumnList + " FROM listConfigFields as cf LEFT OUTER JOIN" +
      " listItemFields as if ON (if.mmi_fld_item_config_fld_id=cf._id AND if.mmi_item_id=?)" +
      " WHERE cf.mmcfg_fld_config_id=? ORDER BY cf.mmcfg_fld_seqnum;";
    
    return database.rawQuery(queryString, selectionArgs);
  }

  // Insert an empty listConfiguration
  public long insertListConfiguration(String title, int newOrdering, boolean defaultYesNo, int defaultType, boolean todoYesNo, String description) {
    // The creation time is stored as text in DATETIME_FORMAT, for example "2020-01-31 13:05:00".
    String datetime = formatNow(DATETIME_FORMAT);

    ContentValues values = new ContentValues();
    values.put("mmcfg_title", title);
    values.put("mmcfg_ordering", newOrdering);
    values.put("mmcfg_default_yesno", (defaultYesNo ? 1 : 0));
    // The default type is written only for default configurations. Otherwise the column is left
    // unset.
    if (defaultYesNo)
      values.put("mmcfg_default_type", defaultType);
    values.put("mmcfg_todo_list", (todoYesNo ? 1 : 0));
    values.put("mmcfg_created_datetime", datetime);
    values.put("mmcfg_description", description);

    return dbHelper.insertRecord(database, "listConfiguration", null, values);
  }

  // Update a list configuration
  public void updateListConfiguration(Integer idNumber, int newOrdering, String title, boolean todoYesNo, String description) {
    String[] ids = { idNumber.toString() };
      
    ContentValues values = new ContentValues();
    values.put("mmcfg_title", title);
    values.put("mmcfg_ordering", newOrdering);
    values.put("mmcfg_todo_list", todoYesNo);
    values.put("mmcfg_description", description);
    dbHelper.updateRecordVersioned(database, "listConfiguration", values, "_id=?", ids);
  }

  public Cursor queryListConfigurations(boolean validYesNo) {
    String configListColumnList = "";
    String querySql;

    for (int i = 0; i < configurationColumns.length; i++) {
      if (i > 0)
        configListColumnList += ",";
      configListColumnList += configurationColumns[i];
    }
    querySql = "select " + configListColumnList + " FROM listConfiguration";
    // With validYesNo false, all configurations are returned, whatever their valid flag.
    if (validYesNo)
      querySql += " WHERE mmcfg_valid_yesno=1";
    querySql += " ORDER BY mmcfg_title;";

    return database.rawQuery(querySql, null);
  }

  // Query all system list configurations
  public Cursor querySystemListConfigurations() {
    String select = "mmcfg_system_list=1";
    // Rows are returned in no specified order.
    return database.query("listConfiguration", configurationColumns, select, null, null, null, null);
  }

  // Query the fields of a configuration with the given type values, optionally excluding one field
  public Cursor queryConfigFieldsForConfig(long config_id, Integer excludeCfldId, boolean typeTenOnly, boolean addTypeTen) {
    String configFieldColumnList = "";

    // Select columns explicitly
    for (int i = 0; i < listConfigFieldColumns.length; i++) {
      if (i > 0)
        configFieldColumnList += ",";
      configFieldColumnList += "cf." + listConfigFieldColumns[i];
    }

    // config_id and excludeCfldId are numeric and concatenated directly into the SQL. The IN list
    // holds 10 alone when typeTenOnly is set; otherwise it holds 6, 8, 9 and 12, plus 10 when
    // addTypeTen is set.
    String queryString = "SELECT " + configFieldColumnList + " FROM listConfigFields AS cf WHERE" +
      " (cf.mmcfg_fld_config_id=" + config_id + " AND" +
      " cf.mmcfg_fld_type_value IN(";

    if (typeTenOnly) {
      queryString += "10";
    } else {
      queryString += "6,8,9,12";
      if (addTypeTen)
        queryString += ",10";
    }

    queryString += "))";

    // A null excludeCfldId excludes nothing.
    if (excludeCfldId != null) {
      queryString += " AND cf._id<>" + excludeCfldId;
    }

    // Results are sorted by caption, not by seqnum.
    queryString += " ORDER BY cf.mmcfg_fld_caption;";

    return database.rawQuery(queryString, null);
  }

  public Cursor queryConfigFieldImports(Integer configId) {
    String[] selectionArgs = { configId.toString() };
    
    // Returns every import row for the configuration, of any type value.
    return database.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_id=?", selectionArgs, null, null, null);
  }

  // Import fields (type value 6) of the given configuration, with the captions of both joined fields
  public Cursor queryTodoFieldImports(long configId) {
    String cfiColumnList = "";
    
    // Select columns explicitly
    for (int i = 0; i < configFieldColumns.length; i++) {
      if (i > 0)
        cfiColumnList += ",";
      cfiColumnList += "if." + configFieldColumns[i];
    }
    
    // Both joined tables have mmcfg_fld_caption. The imported field's caption keeps the plain name
    // and the target field's caption is aliased fi_mmcfg_fld_caption.
    cfiColumnList += ",cfi.mmcfg_fld_caption";

    cfiColumnList += ",cf.mmcfg_fld_caption AS fi_mmcfg_fld_caption";

    // Inner joins drop any import whose import field or target field row no longer exists in
    // listConfigFields.
    String queryString = "SELECT " + cfiColumnList + " FROM listConfigFieldImports AS if" +
      " JOIN listConfigFields AS cfi ON if.mmcfg_ifld_import_config_fld_id=cfi._id" +
      " JOIN listConfigFields AS cf ON if.mmcfg_ifld_config_fld_id=cf._id" +
      " WHERE if.mmcfg_ifld_config_id=" + configId +
      " AND if.mmcfg_ifld_type_value=6";
    
    queryString += " ORDER BY cf.mmcfg_fld_caption;";
    
    return database.rawQuery(queryString, null);
  }

  // Delete a configuration
  public void deleteListConfiguration(Integer idNumber) {
    // The id is concatenated into the clause. A null idNumber produces the text "null" rather than
    // throwing.
    dbHelper.deleteRecords(database, "listConfiguration", "_id=" + idNumber, (String[]) null);
  }

  // Query the fields of a list configuration, optionally key fields only
  public Cursor queryConfigFields(Integer configId, boolean keyRequired) {
    String selection;
    String[] selectionArgs = { configId.toString() };
    
    // The key flag is stored as 0 or 1, so only rows with the value 1 are matched.
    if (keyRequired)
      selection = "mmcfg_fld_config_id=?" + " AND " + "mmcfg_fld_key_yesno" + "=" + 1;
    else
      selection = "mmcfg_fld_config_id=?";
      
    // Fields come back in seqnum order.
    return database.query("listConfigFields", listConfigFieldColumns, selection, selectionArgs, null, null,
      "mmcfg_fld_seqnum");
  }

  // Query a specific config field
  public Cursor queryConfigField(Integer configFldId) {
    String[] selectionArgs = { configFldId.toString() };
    return database.query("listConfigFields", listConfigFieldColumns, "_id=?", selectionArgs, null, null, null);
  }

  // Query a specific config
  public Cursor queryListConfiguration(Integer configId) {
    String[] selectionArgs = { configId.toString() };
    return database.query("listConfiguration", configurationColumns, "_id=?", selectionArgs, null, null, null);
  }

  // Query all selection lists fields (selected id and item id) for column list given by mmcfg_fld_sel_list_id
  public Cursor querySelectListFields(Integer configId) {
    String[] selectionArgs = { configId.toString() };
    String querySql;

    // The selection-list id is joined against listItem._id. Only key fields of type value 2 in the
    // given configuration are returned.
    querySql = "SELECT " + "cf" + "." + "_id" + ","
      + "mmcfg_fld_sel_list_id" + ", " + "mmi_listconfig_id"
      + " FROM " + "listConfigFields" + " AS " + "cf" + " JOIN "
      + "listItem" + " AS " + "i" + " ON " + "mmcfg_fld_sel_list_id" + "=" + "i" + "." + "_id" +
      " WHERE " + "mmcfg_fld_type_value" + "=" + 2 +
      " AND " + "mmcfg_fld_key_yesno" + "=" + 1 +
      " AND " + "mmcfg_fld_config_id" + "=?";

    return database.rawQuery(querySql, selectionArgs);
  }

	static ColumnType[] CONNECTION_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	
	static ColumnType[] MM_CHART_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.BOOLEAN,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};

	public Cursor getItemsBySelection(Integer selectionId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= selectionId.toString();
	    // This returns each item at most once, even when several of its fields point at the same
	    // selection. Only fields whose config field has mmcfg_fld_key_yesno set to 1 are counted.
	    // Newest updates come first.
	    String sql= "SELECT  DISTINCT " + 
	    		 "i._id," +
	    		 "i.mmi_config_id" +
	    		" FROM listItem AS i" +
	    		 " JOIN listItemFields AS if" +
	    		 " ON if.mmi_item_id=" +
		    		 "i._id" +
	    		" JOIN listConfigFields AS cf" +
	    		 " ON cf._id=if.mmi_fld_item_config_fld_id" + 
	    		 " WHERE if.mmi_fld_item_selection_id=? AND " + 
	    		 "cf.mmcfg_fld_key_yesno=" + 1 + 
    		     " ORDER BY i.updated_datetime DESC";

	    cursor= database.rawQuery(sql, selectionArgs);
	    
	    return cursor;
	}
	
	public Cursor getImportFieldsWithItemValues(Integer itemId, Integer configFldId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[2];
	    selectionArgs[0]= itemId.toString();
	    selectionArgs[1]= configFldId.toString();
	    String aliasedColumns= new String("");
	    for (int i= 0; i < listConfigFieldColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "cf." + listConfigFieldColumns[i] ;
		}
	    // The item-field _id is renamed _fiid so that it does not collide with cf._id, and
	    // getColumnIndex("_id") still finds the config field's id.
	    for (int i=0; i < listItemFieldColumns.length; ++i)
		{
			aliasedColumns+= "," + "if." + listItemFieldColumns[i];
			if (listItemFieldColumns[i].equals("_id"))
			{
				aliasedColumns+= " AS _fiid";
			}
		}
	    // The item id is the first bind argument and the config field id the second, matching the
	    // order of the "?" markers in the join and then the subquery.
	    String sql= "select " + aliasedColumns + 
	    			" FROM listConfigFields as cf " + 
	    			"LEFT OUTER JOIN listItemFields as if ON (if.mmi_fld_item_config_fld_id=cf._id AND if.mmi_item_id=?) " + 
	    			"WHERE cf._id IN(select mmcfg_ifld_import_config_fld_id FROM " + 
	    			"listConfigFieldImports WHERE mmcfg_ifld_config_fld_id=?) " + 
	    			"ORDER BY cf.mmcfg_fld_seqnum;";
	        
	    cursor= database.rawQuery(sql, selectionArgs);
	    
	    
	    return cursor;
	}

	public Cursor getConfigFieldImports(Integer configFldId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= configFldId.toString();
	    String aliasedColumns= new String("");
	    for (int i= 0; i < configFieldColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "impf." + configFieldColumns[i] ;
		}
	    // These are appended after the impf.* columns with no alias, so the cursor holds two "_id"
	    // columns. The impf one comes first.
	    for (int i=0; i < listConfigFieldColumns.length; ++i)
		{
			aliasedColumns+= "," + "cf." + listConfigFieldColumns[i];
		}
	    String sql= "select " + aliasedColumns + 
	    			" FROM listConfigFieldImports as impf " + 
	    			"JOIN listConfigFields as cf ON (impf.mmcfg_ifld_import_config_fld_id=cf._id) " + 
	    			"WHERE impf.mmcfg_ifld_config_fld_id=? " + 
	    			"ORDER BY cf.mmcfg_fld_seqnum;";
	        
	    cursor= database.rawQuery(sql, selectionArgs);
	    
	    
	    return cursor;
	}

	public void setFieldSeqnum(Integer fieldId, int seqNum) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= fieldId.toString();

	    ContentValues updateValues= new ContentValues();
        updateValues.put("mmcfg_fld_seqnum", seqNum);
        
        dbHelper.updateRecordVersioned(database, "listConfigFields", updateValues, "_id=?", selectionArgs);
	}
	
	public void setFieldKeyYesNo(Integer fieldId, boolean yesNo) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= fieldId.toString();

	    ContentValues updateValues= new ContentValues();
        // The boolean is stored as 1 or 0, and isFieldKeyYesNo treats only 1 as true.
        updateValues.put("mmcfg_fld_key_yesno", yesNo?1:0);
        
        dbHelper.updateRecordVersioned(database, "listConfigFields", updateValues, "_id=?", selectionArgs);
	}

	public boolean isFieldKeyYesNo(Integer fieldId) {
		boolean keyYesNo= false;
		
		Cursor cursor;
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= fieldId.toString();
	    
	    cursor= database.query("listConfigFields", listConfigFieldColumns, "_id=?", selectionArgs, null, null, null);
	    
	    if (cursor.moveToFirst())
	    {
	    	int columnIndex= cursor.getColumnIndex("mmcfg_fld_key_yesno");
	    	int keyYesNoInt= cursor.getInt(columnIndex);
	    	// Any value other than 1, and a missing row, both read as false.
	    	keyYesNo= (keyYesNoInt == 1);
	    }
	    
	    cursor.close();
		return keyYesNo;
	}

	public void deleteConfigField(Integer fieldId) {
		// The id is concatenated into the WHERE clause, and a null fieldId produces "_id=null",
		// which matches no rows.
		String selectionArgs= "_id=" + fieldId;
	    dbHelper.deleteRecords(database, "listConfigFields", selectionArgs, (String[]) null);
	}

	public int countItemsByConfig(Integer configId) {
		int count= 0;
		
		Cursor cursor;
		// The same id is bound twice because it is matched against both mmi_config_id and
		// mmi_listconfig_id.
		String[] selectionArgs= new String[2];
	    selectionArgs[0]= configId.toString();
	    selectionArgs[1]= configId.toString();
	    
	    cursor= database.query("listItem", listItemColumns, "mmi_config_id=? OR " +
	    		"mmi_listconfig_id=?", selectionArgs, null, null, null);

	    // The count is taken from the cursor's row count and stays 0 when there are no rows.
	    if (cursor.moveToFirst())
	    {
	    	count= cursor.getCount();
	    }
	    
		cursor.close();
		return count;
	}

	public Cursor getItemsByConfig(Integer configId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= configId.toString();
	    
	    cursor= database.query("listItem", listItemColumns, "mmi_config_id=?", 
	    		selectionArgs, null, null, null);
	    
		return cursor;
	}

	public Cursor getItemsByListConfig(Integer configId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= configId.toString();
	    
	    cursor= database.query("listItem", listItemColumns, "mmi_listconfig_id=?", 
	    		selectionArgs, null, null, null);
	    
		return cursor;
	}

	public Cursor getItemsForConfigField(Integer configFieldId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= configFieldId.toString();
	    
	    String aliasedColumns= new String("");
	    for (int i= 0; i < listItemColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "i." + listItemColumns[i] ;
		}
	    String sql= "SELECT " + aliasedColumns + 
	    	" FROM listItem AS i " + 
	    	"JOIN listConfigFields AS cff ON i.mmi_config_id= cff.mmcfg_fld_config_id" +
		    " WHERE cff._id =?";

	    cursor= database.rawQuery(sql, selectionArgs);
	    
	    return cursor;
	}
	
	public long insertItemField(long itemId, long configId, long fieldConfigId, String text) {
		long recordId;
		
		ContentValues initialValues= new ContentValues();
		initialValues.put("mmi_item_id", itemId);
		initialValues.put("mmi_fld_item_config_id", configId);
		initialValues.put("mmi_fld_item_config_fld_id", fieldConfigId);
		initialValues.put("mmi_fld_item_text", text);
		
		recordId= dbHelper.insertRecord(database, "listItemFields", null, initialValues);
		
	    return recordId;
	}

	public void setItemSeqnum(Integer id, int seqnum) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= id.toString();

	    ContentValues updateValues= new ContentValues();
        updateValues.put("mmi_seqnum", seqnum);
        
        dbHelper.updateRecordVersioned(database, "listItem", updateValues, "_id=?", selectionArgs);
	}

	public void setItemFieldText(long fieldId, String fieldText) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= String.valueOf(fieldId);

	    ContentValues updateValues= new ContentValues();
        // _id is written back with its own value, so the row key is unchanged and only the text
        // column really changes.
        updateValues.put("_id", fieldId);
        updateValues.put("mmi_fld_item_text", fieldText);
        
        dbHelper.updateRecordVersioned(database, "listItemFields", updateValues, "_id=?", selectionArgs);
	}

	public void updateItemFieldText(long itemId, long fieldId, String fieldText) {
		String[] selectionArgs= new String[2];
	    // The item id is bound first and the field id second, matching the order of the "?"
	    // markers in the WHERE clause.
	    selectionArgs[0]= String.valueOf(itemId);
	    selectionArgs[1]= String.valueOf(fieldId);

	    ContentValues updateValues= new ContentValues();
        updateValues.put("mmi_fld_item_text", fieldText);
        
        dbHelper.updateRecordVersioned(database, "listItemFields", updateValues, 
        		"mmi_item_id=? AND mmi_fld_item_config_fld_id=?", selectionArgs);
	}

	public long insertItemFieldTickbox(long itemId, long configId, long fieldConfigId, boolean fieldTickbox) {
		long recordId;
		
		ContentValues initialValues= new ContentValues();
		initialValues.put("mmi_item_id", itemId);
		initialValues.put("mmi_fld_item_config_id", configId);
		initialValues.put("mmi_fld_item_config_fld_id", fieldConfigId);
		initialValues.put("mmi_fld_item_tickbox", fieldTickbox);
		
		recordId= dbHelper.insertRecord(database, "listItemFields", null, initialValues);
		
	    return recordId;
	}

	public void setItemFieldTickbox(long fieldId, boolean fieldTickbox) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= String.valueOf(fieldId);

	    ContentValues updateValues= new ContentValues();
        updateValues.put("_id", fieldId);
        updateValues.put("mmi_fld_item_tickbox", fieldTickbox);
        
        dbHelper.updateRecordVersioned(database, "listItemFields", updateValues, "_id=?", selectionArgs);
	}

	public long insertItemFieldDatetime(long itemId, long configId, long fieldConfigId, String fieldDatetime) {
		long recordId;
		
		ContentValues initialValues= new ContentValues();
		initialValues.put("mmi_item_id", itemId);
		initialValues.put("mmi_fld_item_config_id", configId);
		initialValues.put("mmi_fld_item_config_fld_id", fieldConfigId);
		initialValues.put("mmi_fld_item_datetime", fieldDatetime);
		
		recordId= dbHelper.insertRecord(database, "listItemFields", null, initialValues);
		
	    return recordId;
	}

	public long insertItemFieldSelection(long itemId, long configId, long fieldConfigId, long selectionId) {
		long recordId;
		
		ContentValues initialValues= new ContentValues();
		initialValues.put("mmi_item_id", itemId);
		initialValues.put("mmi_fld_item_config_id", configId);
		initialValues.put("mmi_fld_item_config_fld_id", fieldConfigId);
		initialValues.put("mmi_fld_item_selection_id", selectionId);
		
		recordId= dbHelper.insertRecord(database, "listItemFields", null, initialValues);
		
	    return recordId;
	}

	public void setItemFieldDatetime(long fieldId, String fieldText) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= String.valueOf(fieldId);

	    ContentValues updateValues= new ContentValues();
        updateValues.put("_id", fieldId);
        updateValues.put("mmi_fld_item_datetime", fieldText);
        
        dbHelper.updateRecordVersioned(database, "listItemFields", updateValues, "_id=?", selectionArgs);
	}

	public void setItemFieldSelection(long fieldId, long selectedId) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= String.valueOf(fieldId);

	    ContentValues updateValues= new ContentValues();
        updateValues.put("_id", fieldId);
        // -1 means no selection and is stored as NULL rather than as -1.
        if (selectedId != -1)
        {
            updateValues.put("mmi_fld_item_selection_id", selectedId);
        }
        else
        {
            updateValues.putNull("mmi_fld_item_selection_id");        	
        }
        
        dbHelper.updateRecordVersioned(database, "listItemFields", updateValues, "_id=?", selectionArgs);
	}

	public Cursor getItemsForModule(long m_id) {
		Cursor cursor;
		
	    String selection= "_id" + 
	    	" IN(SELECT DISTINCT mapp_module_listitem_id FROM miniAppModule" + 
	    		" WHERE mapp_module_mapp_id=" + m_id + ")";
	    String orderBy= "mmi_title";
	    
	    cursor= database.query("listItem", listItemColumns, selection, 
	    		null, null, null, orderBy);
	    
		return cursor;
	}

	public Cursor getParentIdsForSelection(Integer selectionId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= selectionId.toString();
	    
	    String sql= "SELECT DISTINCT c.mmi_parent_id FROM " +
	    	"listItem as i JOIN listConnection as c" +
	    	" ON mmi_child_id = " +
	    		"i._id AND " +
	    		"c.mmc_connection_type=" + 1 +
	    	" WHERE i._id IN(SELECT mmi_item_id FROM listItemFields" + 
	    	 " WHERE mmi_fld_item_selection_id=?);";
	    
	    cursor= database.rawQuery(sql, selectionArgs);
	    
	    return cursor;
	}

	public Cursor getItemsWithFieldsBySelection(Integer selectionId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= selectionId.toString();

	    String aliasedColumns= new String("");
	    for (int i= 0; i < listItemColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "i." + listItemColumns[i] ;
		}
	    // Config field _id becomes _cfid and item field _id becomes _fiid, so the unaliased "_id"
	    // in this cursor is always the item's own id.
	    for (int i= 0; i < listConfigFieldColumns.length; ++i)
		{
			aliasedColumns+= "," + "cf." + listConfigFieldColumns[i];
			if (listConfigFieldColumns[i].equals("_id"))
			{
				aliasedColumns+= " AS _cfid";
			}
		}
	    for (int i=0; i < listItemFieldColumns.length; ++i)
		{
			aliasedColumns+= "," + "cfi." + listItemFieldColumns[i];
			if (listItemFieldColumns[i].equals("_id"))
			{
				aliasedColumns+= " AS _fiid";
			}
		}
	    
	    aliasedColumns+= ",cfg.mmcfg_todo_list";
	    
	    String query= "select " + aliasedColumns + 
	    		" FROM listItem as i " +
					"LEFT OUTER JOIN listConfigFields as cf ON cf.mmcfg_fld_config_id=i.mmi_config_id " +
					"LEFT OUTER JOIN listConfiguration as cfg ON cfg._id=i.mmi_config_id " +
	    			"LEFT OUTER JOIN listItemFields AS cfi " +
					 	"ON (cfi.mmi_fld_item_config_fld_id=cf._id AND cfi.mmi_item_id=i._id)" + " " +
	    			"WHERE i._id IN(SELECT DISTINCT mmi_item_id FROM listItemFields" + 
	    			" WHERE mmi_fld_item_selection_id=?) ORDER BY " +
	    			"mmi_title;";  
	    cursor= database.rawQuery(query, selectionArgs);

	    return cursor;
	}

	public Cursor getItemIdsBySelection(Integer selectionId) {
		Cursor cursor;
		
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= selectionId.toString();

	    String aliasedColumns= new String("");
	    for (int i= 0; i < listItemColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "i." + listItemColumns[i] ;
		}
	    // The aliased column list built here is not used by the query below, which selects only
	    // i._id.
	    for (int i=0; i < listItemFieldColumns.length; ++i)
		{
			aliasedColumns+= "," + "cfi." + listItemFieldColumns[i];
			if (listItemFieldColumns[i].equals("_id"))
			{
				aliasedColumns+= " AS _fiid";
			}
		}
	    // DISTINCT is needed because an item matches once for every field that points at the
	    // selection.
	    String query= "SELECT DISTINCT " +
	    		"i._id" +
	    		" FROM listItem as i " +
	    				"LEFT OUTER JOIN listItemFields AS " + "cfi " +
						"ON (" + "cfi" + ".mmi_item_id=i." +
						"_id) WHERE " +  "cfi" + "." + 
						"mmi_fld_item_selection_id=?";

	    cursor= database.rawQuery(query, selectionArgs);

	    return cursor;
	}

	public String getMediaImageFile(int itemId) {
		String mediaImageFile= "";
		
		Cursor cursor= database.query("listItem", listItemColumns, "_id=" + itemId,
		          null, null, null, null);
		// The result stays "" when no item has this id. It may be null when the row exists but the
		// column is NULL.
		if (cursor.moveToFirst())
		{
			mediaImageFile= cursor.getString(cursor.getColumnIndex("mmi_media_image_file"));
		}
		cursor.close();
		
		return mediaImageFile;
	}

	public void setConfigurationValid(int configId, boolean isValid) {
		String[] selectionArgs= new String[1];
	    selectionArgs[0]= Integer.valueOf(configId).toString();

	    ContentValues updateValues= new ContentValues();
        updateValues.put("mmcfg_valid_yesno", isValid?1:0);
        
        dbHelper.updateRecordVersioned(database, "listConfiguration", updateValues, "_id=?", selectionArgs);
	}

	public void deleteImportsForField(Integer fieldId) {
		// A null fieldId here produces "=null", which matches no rows, so nothing is deleted.
		String selectionArgs= "mmcfg_ifld_config_fld_id=" + fieldId;
	    dbHelper.deleteRecords(database, "listConfigFieldImports", selectionArgs, (String[]) null);
	}
	
	public void deleteImport(Integer fieldId, Integer importId) {
		String selectionArgs= "mmcfg_ifld_config_fld_id=" + fieldId + " AND " +
							"mmcfg_ifld_import_config_fld_id=" + importId;
	    dbHelper.deleteRecords(database, "listConfigFieldImports", selectionArgs, (String[]) null);
	}

	public Integer getFieldTypeValue(Integer fieldId) {
		Integer typeValue= 0;
		
		// The column index is looked up before moveToFirst. getColumnIndex needs only the cursor's
		// column names, not a current row.
		Cursor cursor= queryConfigField(fieldId);
		int columnIndex= cursor.getColumnIndex("mmcfg_fld_type_value");
				
		// The result stays 0 when no row is found.
		if (cursor.moveToFirst())
		{
			typeValue= cursor.getInt(columnIndex);
		}

		cursor.close();
		
		return typeValue;
	}
	
	public int getOrdering(Integer configId) {
		int orderBy= -1;
		// The result stays -1 when no configuration row is found.
		Cursor listConfigCursor;
		
		// The top-item id has no configuration of its own, so the default configuration is read
		// instead.
		if (configId.equals(ListConstants.TOP_ITEM_CONFIGID))
		{
			listConfigCursor= queryListConfiguration(getDefaultConfigurationId());
		}
		else
		{
			listConfigCursor= queryListConfiguration(getItemConfigId(configId));					
		}
		if (listConfigCursor.moveToFirst())
		{
			int columnIndex= listConfigCursor.getColumnIndex("mmcfg_ordering");
			orderBy= listConfigCursor.getInt(columnIndex);
		}
		listConfigCursor.close();
		
		return orderBy;
	}
	
	public boolean isTodoList(Integer configId) {
		boolean isTodoList= false;
		Cursor listConfigCursor;
		
		// Same rule as getOrdering: the top-item id reads the default configuration.
		if (configId.equals(ListConstants.TOP_ITEM_CONFIGID))
		{
			listConfigCursor= queryListConfiguration(getDefaultConfigurationId());
		}
		else
		{
			listConfigCursor= queryListConfiguration(getItemConfigId(configId));					
		}
		int columnIndex= listConfigCursor.getColumnIndex("mmcfg_todo_list");
		if (listConfigCursor.moveToFirst())
		{
			isTodoList= listConfigCursor.getInt(columnIndex) == 1;
		}
		listConfigCursor.close();
		
	    return isTodoList;
	}

	public Integer getFirstFieldId(Integer configId) {
		Integer fieldId= 0;
		
		Cursor configFieldCursor= queryConfigFields(configId, true);
		int fieldIdIndex= configFieldCursor.getColumnIndex("_id");
		// The result stays 0 when the configuration has no fields. The first row depends on
		// queryConfigFields' ordering.
		if (configFieldCursor.moveToFirst())
		{
			fieldId= configFieldCursor.getInt(fieldIdIndex);
		}
		configFieldCursor.close();
		
		return fieldId;
	}

	public Cursor getTodoItemsDueOn(Date date) {
	    // Only the first 10 characters of the DATETIME_FORMAT output are kept, which is the
	    // yyyy-MM-dd part. For example "2024-03-05 14:30:00" becomes "2024-03-05", and the LIKE
	    // then matches any time on that day.
	    SimpleDateFormat simpleDate= new SimpleDateFormat(DATETIME_FORMAT);
	    String dateString= simpleDate.format(date).substring(0, 10);

		String where= "mmi_todo=1 AND mmi_todo_due_date IS NOT NULL AND " + 
						"mmi_todo_due_date LIKE '" + dateString + "%'";
	    Cursor cursor= database.query("listItem", listItemColumns,
	     		where,
	    		null, null, null,
	    		"mmi_title");
	    return cursor;
	}

	public Cursor getTodoItemsForDate(Date date, Integer configId, Integer orderBy,
			boolean isSwapType) {

		// Strip the time off the date so the LIKE matches the whole day
	    SimpleDateFormat simpleDate= new SimpleDateFormat(DATETIME_FORMAT);
	    String dateString= simpleDate.format(date).substring(0, 10);
	    
		//	add the table prefix to the columns
	    String aliasedColumns= new String("");
	    for (int i= 0; i < listItemColumns.length; ++i)
		{
			if (i > 0)
			{
				aliasedColumns+= ",";
			}
			aliasedColumns+= "i." + listItemColumns[i] ;
		}
	    // A null orderBy falls back to the configuration's stored ordering. The swap below is
	    // applied after that fallback, so a stored ordering can be swapped as well.
	    if (orderBy == null)
	    {
			orderBy= getOrdering(configId);
	    }
	    
	    if (isSwapType)
	    {
			orderBy= swapTypeCode(orderBy);
	    }

		String selectionArgs[]= null;	    
		selectionArgs= new String[1];
	    selectionArgs[0] = configId.toString();

	    String query= "SELECT " + aliasedColumns;
	    query+= " FROM listItem as i";
	    // A configId of -1 means no parent filter. Every other value restricts the results to
	    // children joined through connections of type 1.
	    if (configId.intValue() != -1)
	    {
	    	query+= " JOIN listConnection as c ON " +
	    		"i._id=c.mmi_child_id" +
	    			" AND c.mmc_connection_type=" +
	    			1;
	    	query+= " WHERE mmi_parent_id =?";
	    	query+= " AND";
	    }
	    else
	    {
	    	// No parent filter, so there is nothing to bind
	    	query+= " WHERE";
	    	// The query built in this branch has no placeholder, so passing the one-element args
	    	// array would give rawQuery more bind arguments than there are "?" markers.
	    	selectionArgs= null;
	    }
	    query+= " i.mmi_todo=1" + " AND i.mmi_todo_due_date IS NOT NULL AND " + 
	    				"mmi_todo_due_date LIKE '" + dateString + "%'";

        // Code 5 combined with a swapped type is ordered by mmi_seqnum descending instead of going
        // through buildOrderClause. Any change to swapTypeCode's output for 5 must keep this
        // branch in step.
        if ((orderBy == 5) && isSwapType)
        {
        	query+= " ORDER BY i.mmi_seqnum DESC";
        }
        else
        {
        	query+= buildOrderClause(orderBy, "i", false, "");
        }

        Cursor cursor= database.rawQuery(query, selectionArgs);
	    return cursor;
	}

	public Cursor queryItemsByFilter(Integer listConfigId,Integer filterListItemId,Integer orderingOverride,
			int limit,int userId,int filterConnectionType,int defaultConnectionType) {
			int ordering=-1;
			List <String>args=new ArrayList<String>();
			// The argument order must follow the placeholders as they are appended below: parent
			// id first, then the excluded item id, then the user id. Adding a new "?" anywhere
			// else in the query would shift every binding after it.
			args.add(listConfigId.toString());
			if(filterListItemId !=null) {
				args.add(filterListItemId.toString());
			}
			if(userId > 0) {
				args.add(String.valueOf(userId));
			}
			ordering= orderingOverride==null ? getOrdering(listConfigId) : orderingOverride;
			
			boolean todoList=isTodoList(listConfigId);
		  
		  //table name is listItem
		  String columns="";
		  // Every item query builds the same column list. The config field and item field ids are
		  // renamed to _cfid and _fiid so they don't clash with the item's own _id in the cursor.
		  for(int i=0;i < listItemColumns.length;i++) {
			  if (i >0)	{
				   columns+=",";
			   }
			  columns +="i."+listItemColumns[i];
		  }
		  
		  for(int i=0;i < listConfigFieldColumns.length;i++) {
			  columns +=","+"cf."+listConfigFieldColumns[i];
			  if(listConfigFieldColumns[i].equals("_id")) {
				  columns +=" AS _cfid";
			  }
		  }
		  for(int i=0;i < listItemFieldColumns.length;i++) {
			  columns +=","+"cfi."+listItemFieldColumns[i];
			  if(listItemFieldColumns[i].equals("_id")) {
				  columns +=" AS _fiid";
			  }
		  }
		  // Connection type 7 is the only filter type that joins the connection row itself and
		  // adds its columns under cp.
		  boolean checkingConnection=(filterConnectionType==7) ? true : false;
		  if(checkingConnection) {
			  for(int i=0;i < listConnectionColumns.length;i++) {
				  columns +=","+"cp."+listConnectionColumns[i];
				  if(listConnectionColumns[i].equals("_id")) {
					  columns +=" AS _connid";
				  }
			  }
		  }
		  
		  columns +=","+"cfg."+"mmcfg_todo_list";
		  
		  // COUNT over the c3 join gives the number of children linked by the default connection
		  // type. An item with no children still appears because of the outer join, and gets
		  // num_children 0.
		  String query="select "+columns
				   +","+ "COUNT("+"c3"+"."+"mmi_parent_id"+")"+" AS num_children"
				   +" FROM "+"listItem"+" as i"
				   +" LEFT OUTER JOIN "+"listConnection"+" as c3"
				   +" ON c3.mmi_parent_id=i._id AND c3.mmc_connection_type="+defaultConnectionType
				   +(checkingConnection 
						   ? " INNER JOIN listConnection as cp ON cp.mmi_child_id=i._id AND cp.mmc_connection_type="+filterConnectionType : "")
						+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."+"mmcfg_fld_config_id"+"=i.mmi_config_id"
						+" LEFT OUTER JOIN "+"listConfiguration"+" as cfg ON cfg._id=i."+"mmi_config_id" 
						+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
						+" ON (cfi."+"mmi_fld_item_config_fld_id"+"=cf._id"+" AND cfi."+"mmi_item_id"+"=i._id)"
				   		+" WHERE i._id";
		
			// Filter type 7 adds an inner join on listConnection as cp, so only items that are
			// children of the given parent through that connection type are returned. The first
			// bound argument is therefore used as the parent id here, not as a config id.
			if(checkingConnection) {//items connected to the given parent by the filter connection
				query +=" IS NOT NULL AND cp."+"mmi_parent_id"+"=?";
				if(filterListItemId !=null) {
					query +=" AND i._id <> ?";
				}
			}
			else {
				// The 'no parent' configuration selects items that are never the child of any
				// connection of the filter type. The clause has no placeholders, which is why the
				// query is run without arguments further down.
				if(listConfigId == ListConstants.NO_PARENT_ID) {//'no parent' list configuration
					query +=" NOT IN(SELECT DISTINCT "+"mmi_child_id"
						+" FROM "+"listConnection"+" WHERE "+"mmc_connection_type"
						+"="+filterConnectionType
						+")";
				}
				else {
					query +=" IN(SELECT DISTINCT "+"mmi_child_id"
						+" FROM "+"listConnection"+
						" WHERE "+"mmc_connection_type"+"="+filterConnectionType+
						 " AND "+"mmi_parent_id"+"=?)";
					if(filterListItemId !=null) {
						query +=" AND i._id <> ?";
					}
				}
			}
		
		if(userId > 0) {
			query +=" AND i.user_id = ?";
		}
		// Grouping by item and config field collapses the rows that the c3 join multiplies.
		// Without it each field row would repeat once per child and num_children would be wrong.
		query +=" GROUP BY i._id,cf._id";
		String orderClause=buildOrderClause(ordering,"i",todoList,"c3");
		// An empty clause means the ordering can't be expressed on the "i" table. Only ordering 9
		// while following a type 7 connection is handled, and it sorts by the connection text read
		// as a number, e.g. "10" after "9". Any other case leaves the result unordered.
		if(orderClause.equals("")) {//ordering by mmc_text which is not in "i" table
			if(checkingConnection) {
				if(ordering == 9 ) {//connection text holds a numeric position
					query +=" ORDER BY CAST(cp.mmc_text AS INTEGER)";
				}
			}
		}
		else {
			query +=orderClause;
			// The item id and field sequence number are appended after the main sort keys. This
			// keeps the rows of one item together and its fields in display order, which a reader
			// that walks the cursor item by item relies on.
			query +=",i._id,cf.mmcfg_fld_seqnum ASC";
		}
		if(limit !=-1) {
			query +=" LIMIT "+String.valueOf(limit);
		}
		if(listConfigId ==ListConstants.NO_PARENT_ID) {
			return database.rawQuery(query,null);
		}
		else {
			// With NO_PARENT_ID the WHERE clause built above has no placeholders, so passing args
			// here would leave them unbound and make the query fail.
			return database.rawQuery(query,(String[]) args.toArray(new String[args.size()]));
		}
		  
	}

	/**
	 * The comma separated ids are turned into one "?" per id, so the number of placeholders always
	 * equals args.length. An empty string would give an empty IN list and no rows.
	 */
	public Cursor queryItemsByIds(String listItemIds,Integer orderingOverride, int limit) {
		ArrayList<String>itemIdList=DialogUtils.splitStrings(listItemIds);
		String[] args = new String[itemIdList.size()];
		String placeHolderList=DialogUtils.fillPlaceholders(itemIdList, args);
		  
		
		  String columns="";
		  for(int i=0;i < listItemColumns.length;i++) {
			  if (i >0)	{
				   columns+=",";
			   }
			  columns +="i."+listItemColumns[i];
		  }
		  
		  for(int i=0;i < listConfigFieldColumns.length;i++) {
			  columns +=","+"cf."+listConfigFieldColumns[i];
			  if(listConfigFieldColumns[i].equals("_id")) {
				  columns +=" AS _cfid";
			  }
		  }
		  for(int i=0;i < listItemFieldColumns.length;i++) {
			  columns +=","+"cfi."+listItemFieldColumns[i];
			  if(listItemFieldColumns[i].equals("_id")) {
				  columns +=" AS _fiid";
			  }
		  }
		  columns +=","+"cfg."+"mmcfg_todo_list";
		  //ordering
		  int ordering=orderingOverride!=null ? orderingOverride.intValue() : 1;
		  
		  String query="SELECT DISTINCT "+columns
				   +" FROM "+"listItem"+" as i"
				   			+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."+"mmcfg_fld_config_id"+"=i."+"mmi_config_id"
						+" LEFT OUTER JOIN "+"listConfiguration"+" as cfg ON cfg._id=i."+"mmi_config_id" 
						+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
						+" ON (cfi."+"mmi_fld_item_config_fld_id"+"=cf._id"+" AND cfi."+"mmi_item_id"+"=i._id)"
				   		+" WHERE i._id IN("+placeHolderList+")";
		  
		  String orderClause=buildOrderClause(ordering,"i",false,"");
		  query +=orderClause;
		  query +=",i._id,cf.mmcfg_fld_seqnum ASC";
		  
		  if(limit !=-1) {
				query +=" LIMIT "+String.valueOf(limit);
			}
	return database.rawQuery(query,args);
	}

	/**
	 * Only children linked by connection type 1 are counted. The field rows come back ordered by
	 * sequence number, one row per config field.
	 */
	public Cursor queryItemWithChildCount(Integer listItemId) {
		String[] args = { listItemId.toString() };
		  
		 
		  String columns="";
		  for(int i=0;i < listItemColumns.length;i++) {
			  if (i >0)	{
				   columns+=",";
			   }
			  columns +="i."+listItemColumns[i];
		  }
		  
		  for(int i=0;i < listConfigFieldColumns.length;i++) {
			  columns +=","+"cf."+listConfigFieldColumns[i];
			  if(listConfigFieldColumns[i].equals("_id")) {
				  columns +=" AS _cfid";
			  }
		  }
		  for(int i=0;i < listItemFieldColumns.length;i++) {
			  columns +=","+"cfi."+listItemFieldColumns[i];
			  if(listItemFieldColumns[i].equals("_id")) {
				  columns +=" AS _fiid";
			  }
		  }
		  columns +=","+"cfg."+"mmcfg_todo_list";
		  String query="SELECT "+columns
				   +","+ "COUNT("+"c4"+"."+"mmi_parent_id"+")"
				   +" AS num_children"
				   +" FROM "+"listItem"+" as i"
				   +" LEFT OUTER JOIN "+"listConnection"+" as c4"
				   +" ON c4.mmi_parent_id=i._id AND c4.mmc_connection_type="+1
				   			+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."
				   			+"mmcfg_fld_config_id"
				   			+"=i."+"mmi_config_id"
							+" LEFT OUTER JOIN "+"listConfiguration"+" as cfg ON cfg._id=i."+"mmi_config_id" 
							+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
							+" ON (cfi."+"mmi_fld_item_config_fld_id"+"=cf._id"+" AND cfi."+"mmi_item_id"+"=i._id)"
				   		+" WHERE i._id=?";
		  query +=" GROUP BY i._id,cf._id";
		  query +=" ORDER BY cf.mmcfg_fld_seqnum ASC";
	return database.rawQuery(query,args);
	}
	
	public Cursor queryItemsBySelection(Integer listItemId,Integer listFldItemId) {
	 	String[] args = { listItemId.toString(),listFldItemId.toString() };
		
	  String columns="";
	  for(int i=0;i < listItemColumns.length;i++) {
		  if (i >0)	{
			   columns+=",";
		   }
		  columns +="i."+listItemColumns[i];
	  }
	  
	  for(int i=0;i < listConfigFieldColumns.length;i++) {
		  columns +=","+"cf."+listConfigFieldColumns[i];
		  if(listConfigFieldColumns[i].equals("_id")) {
			  columns +=" AS _cfid";
		  }
	  }
	  for(int i=0;i < listItemFieldColumns.length;i++) {
		  columns +=","+"cfi."+listItemFieldColumns[i];
		  if(listItemFieldColumns[i].equals("_id")) {
			  columns +=" AS _fiid";
		  }
	  }
	  columns +=","+"cfg."+"mmcfg_todo_list";
	  //ordering
	  int ordering=getOrdering(listItemId);
	  
	  // The item must be a type 1 child of the given parent and must own a field whose selection
	  // id matches the second argument. Both arguments are bound in that order.
	  String query="SELECT DISTINCT "+columns
			   +" FROM "+"listItem"+" as i"
			   				+" JOIN "+"listConnection"+" as c"
			   				+" ON i._id=c.mmi_child_id"
			   				+" AND c.mmc_connection_type="+1
							+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."+"mmcfg_fld_config_id"+"=i."+"mmi_config_id"
							+" LEFT OUTER JOIN "+"listConfiguration"+" as cfg ON cfg._id=i."+"mmi_config_id" 
							+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
							+" ON (cfi."
							+"mmi_fld_item_config_fld_id"+"=cf._id"+" AND cfi."+"mmi_item_id"+"=i._id)"
			   		+" WHERE mmi_parent_id =?"
			   				+" AND i._id IN(SELECT mmi_item_id FROM "+"listItemFields"+" WHERE mmi_fld_item_selection_id=?)";
	
	  String orderClause=buildOrderClause(ordering,"i",false,"");
	  query +=orderClause;
	  query +=",i._id,cf.mmcfg_fld_seqnum ASC";
	return database.rawQuery(query,args);
	}

	public Cursor queryItemsByConfig(Integer listConfigId,Integer filterSort,Integer filterListItemId) {
		int ordering=-1;
		List <String>args=new ArrayList<String>();
		args.add(listConfigId.toString());
		  //table name is listItem
		  String columns="";
		  for(int i=0;i < listItemColumns.length;i++) {
			  if (i >0)	{
				   columns+=",";
			   }
			  columns +="i."+listItemColumns[i];
		  }
		  
		  for(int i=0;i < listConfigFieldColumns.length;i++) {
			  columns +=","+"cf."+listConfigFieldColumns[i];
			  if(listConfigFieldColumns[i].equals("_id")) {
				  columns +=" AS _cfid";
			  }
		  }
		  for(int i=0;i < listItemFieldColumns.length;i++) {
			  columns +=","+"cfi."+listItemFieldColumns[i];
			  if(listItemFieldColumns[i].equals("_id")) {
				  columns +=" AS _fiid";
			  }
		  }
		  columns +=","+"cfg."+"mmcfg_todo_list";
		  String query="select "+columns
				   +" FROM "+"listItem"+" as i"
				   			+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."+"mmcfg_fld_config_id"+"=i."+"mmi_config_id"
							+" LEFT OUTER JOIN "+"listConfiguration"+" as cfg ON cfg._id=i."+"mmi_config_id" 
							+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
							+" ON (cfi."+"mmi_fld_item_config_fld_id"+"=cf._id"+" AND cfi."+"mmi_item_id"+"=i._id)";
		  // A filterListItemId of -1 means no parent filter. Otherwise the parent id is
		  // concatenated into the SQL rather than bound, so args still holds only the config id.
		  if(filterListItemId.intValue() !=-1) {
			  query +=" LEFT OUTER JOIN "+"listConnection";
			  query +=" ON "+"mmi_child_id"+"=i._id";
		  }
		  
		  // WHERE is written only when at least one condition follows. hasConjunction decides
		  // whether AND is needed between the two conditions.
		  if((listConfigId.intValue() != ListFilterIds.ALL_ITEMS_ID)|| (filterListItemId.intValue() != -1)) {
			  query+=" WHERE ";
		  }
		  boolean hasConjunction=false;
		  if(listConfigId.intValue() !=ListFilterIds.ALL_ITEMS_ID) {
			  query +="i.mmi_config_id=?";
			  hasConjunction=true;
		  }
		  if(filterListItemId.intValue() !=-1) {
			  if(hasConjunction) {
				  query +=" AND ";
			  }
			  query +="mmi_parent_id"+"="+filterListItemId;
		  }
		  ordering=filterSort.intValue();
		  
		  String orderClause=buildOrderClause(ordering,"i",false,"");
		  query +=orderClause;
		  query +=",i._id,cf.mmcfg_fld_seqnum ASC";
		  // The all-items filter adds no placeholder, so it must run with null arguments. A bound
		  // argument with no matching "?" would fail.
		  if(listConfigId.intValue() ==ListFilterIds.ALL_ITEMS_ID) {
			  return database.rawQuery(query,null);
		  }
		  else {
			  return database.rawQuery(query,(String[]) args.toArray(new String[args.size()]));
		  }
		  
	}

	public Cursor queryTodoItems(Integer listConfigId) {
		int ordering=-1;
		List <String>args=new ArrayList<String>();
		args.add(listConfigId.toString());
		ordering=listConfigId.intValue()==ListFilterIds.ALL_TODO_LISTS_ID ? 1 : getOrdering(listConfigId);
		
		  //table name is listItem
		  String columns="";
		  for(int i=0;i < listItemColumns.length;i++) {
			  if (i >0)	{
				   columns+=",";
			   }
			  columns +="i."+listItemColumns[i];
		  }
		  
		  for(int i=0;i < listConfigFieldColumns.length;i++) {
			  columns +=","+"cf."+listConfigFieldColumns[i];
			  if(listConfigFieldColumns[i].equals("_id")) {
				  columns +=" AS _cfid";
			  }
		  }
		  for(int i=0;i < listItemFieldColumns.length;i++) {
			  columns +=","+"cfi."+listItemFieldColumns[i];
			  if(listItemFieldColumns[i].equals("_id")) {
				  columns +=" AS _fiid";
			  }
		  }
		  columns +=","+"cfg."+"mmcfg_todo_list";
		  String query="select "+columns
				   +" FROM "+"listItem"+" as i"
				   			+" LEFT OUTER JOIN "+"listConfigFields"+ " as cf ON "+"cf."+"mmcfg_fld_config_id"
				   			+"=i."+"mmi_config_id"
							+" LEFT OUTER JOIN "+"listConfiguration"
							+" as cfg ON cfg._id=i."+"mmi_config_id" 
							+" LEFT OUTER JOIN "+"listItemFields"+" AS cfi"
							+" ON ("
							+"cfi."+"mmi_fld_item_config_fld_id"+"=cf._id"
							+" AND cfi."+"mmi_item_id"+"=i._id)";
		 query +=" WHERE i.mmi_todo=1";
		 if(listConfigId.intValue() !=ListFilterIds.ALL_TODO_LISTS_ID) {
			 query +=" AND i._id IN(SELECT DISTINCT "+"mmi_child_id"
					 	+" FROM "+"listConnection"+
					 	" WHERE "+"mmc_connection_type"+"="+1
					 	+" AND "+"mmi_parent_id"+"=?)";
		 }
		  
		  String orderClause=buildOrderClause(ordering,"i",false,"");
		  query +=orderClause;
		  query +=",i._id,cf.mmcfg_fld_seqnum ASC";
		  
		  if(listConfigId.intValue() ==ListFilterIds.ALL_TODO_LISTS_ID) {
			  return database.rawQuery(query,null);
		  }
		  else {
			  return database.rawQuery(query,(String[]) args.toArray(new String[args.size()]));
		  }
		  
	}

	public void setMiniapp(Integer listItemId, boolean on) {
		String[] args = { listItemId.toString() };
		
	    ContentValues values = new ContentValues();
	    // Flags are stored as 1 or 0 because SQLite has no boolean type.
	    values.put("mmi_miniapp", on ? 1 :0);
	    dbHelper.updateRecordVersioned(database,
	    "listItem", values, "_id=?", args);
	}

	public void setChartShortcut(Integer listItemId, boolean on) {
		String[] args = { listItemId.toString() };
		
	    ContentValues values = new ContentValues();
	    values.put("mmi_chart_shortcut", on ? 1 :0);
	    dbHelper.updateRecordVersioned(database,
	    "listItem", values, "_id=?", args);
	}

	public Cursor queryConnection(Integer listItemConnId) {
		String []args={listItemConnId.toString()};
		Cursor cursor=database.query("listConnection",
		        listConnectionColumns, "_id=?", args, null, null, null);
		 return cursor;
	}

	public void deleteTodoConnections(Integer childId) {
		String []args={childId.toString()};
	dbHelper.deleteRecords (database,"listConnection", 
				"mmi_child_id=? AND mmc_connection_type=1", 
				args);
		
	}

	public Cursor queryConfigurationByTitle(String title) {
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "mmcfg_title"+"="+DatabaseUtils.sqlEscapeString(title), null, null, null, null);
		 return cursor;
	}
	
	public Cursor queryConfigurationsOfType2() {
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "mmcfg_default_type"+"="+2, null, null, null, null);
		 return cursor;
	}

	public Cursor queryConfigurationsOfType3() {
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "mmcfg_default_type"+"="+3, null, null, null, null);
		 return cursor;
	}
	
	public Cursor queryConfigurationsOfType4() {
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "mmcfg_default_type"+"="+4, null, null, null, null);
		 return cursor;
	}

	public boolean isDefaultConfiguration(long configId) {
		boolean gotData=false;
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "_id"+"="+configId+" AND "+"mmcfg_default_yesno"+"=1", null, null, null, null);
		 
		  // The cursor is used only to check whether a row exists, and it is closed before
		  // returning.
		  gotData=cursor.moveToFirst();
		  
        cursor.close();
        return gotData;
	}
	
	public boolean isSystemConfiguration(long configId) {
		boolean gotData=false;
		Cursor cursor=database.query("listConfiguration",
		        configurationColumns, "_id"+"="+configId+" AND "+"mmcfg_system_list"+"=1", null, null, null, null);
		 
		  gotData=cursor.moveToFirst();
		  
        cursor.close();
        return gotData;
	}

	public Cursor queryConfigFieldByCaption(String caption,
			int listConfigFieldId) {
		// The caption is compared against the upper-cased stored caption, so the caller must pass
		// an already upper-case caption for a match.
		Cursor cursor=database.query("listConfigFields",
		        listConfigFieldColumns, "mmcfg_fld_config_id"+"="+listConfigFieldId+ " AND "
		        +"UPPER("+"mmcfg_fld_caption"+")="+DatabaseUtils.sqlEscapeString(caption),
		        null, null, null, null);
		 return cursor;
	}

	public void setTodoDueDate(Integer listItemId, String todoDueDate) {
		String []args={listItemId.toString()};

	    ContentValues values = new ContentValues();
	    values.put("mmi_todo_due_date", todoDueDate);
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id=?", args);
	    Context appContext=context.getApplicationContext();
    	DialogUtils.unusedInit(appContext);
	}

	public void setReminder(long listItemId, boolean remind,String remindStartDate,int remindType,String remindText) {
		String []args={String.valueOf(listItemId)};
	    ContentValues values = new ContentValues();
	    values.put("mmi_remind", remind ? 1 : 0);
	    values.put("mmi_remind_start_date", remindStartDate);
	    values.put("mmi_remind_type", remindType);
	    values.put("mmi_remind_text", remindText);
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id=?", args);
	    Context appContext=context.getApplicationContext();
    	DialogUtils.unusedInit(appContext);
	}

	public void setReminderClearedDate(long listItemId, String remindClearedDate) {
		String []args={String.valueOf(listItemId)};
	    ContentValues values = new ContentValues();
	    // A null date is written as SQL NULL with putNull, which clears the stored date.
	    if(remindClearedDate==null) {
	    	  values.putNull("mmi_remind_cleared_date");
	    }
	    else {
	    values.put("mmi_remind_cleared_date", remindClearedDate);
	    }
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id=?", args);
	}

	public void clearTodo(String listItemIds) {
		ArrayList<String>itemIdList=DialogUtils.splitStrings(listItemIds);
	    String[] args = new String[itemIdList.size()];
	    String placeHolderList=DialogUtils.fillPlaceholders(itemIdList, args);
    
	    ContentValues values = new ContentValues();
	    values.put("mmi_todo",0);
	    values.putNull("mmi_todo_due_date");
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id IN("+placeHolderList+")", args);
	    
	}

	public void clearReminders(String listItemIds) {
		ArrayList<String>itemIdList=DialogUtils.splitStrings(listItemIds);
	    String[] args = new String[itemIdList.size()];
	    String placeHolderList=DialogUtils.fillPlaceholders(itemIdList, args);
    
	    ContentValues values = new ContentValues();
	    values.put("mmi_remind",0);
	    // Turning reminders off also clears both the start date and the cleared date for every
	    // listed item.
	    values.putNull("mmi_remind_start_date");
	    values.putNull("mmi_remind_cleared_date");
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id IN("+placeHolderList+")", args);
	    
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
		dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemImage(int itemId, String imageFile) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_media_image_file", imageFile);
		dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemWebsite(int itemId, String website) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_website", website);
		dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", args);
	}
	
	public void updateListItemAudio(int itemId, String audioFile) {
		String[] args = {Integer.valueOf(itemId).toString()};
		ContentValues values = new ContentValues();
		values.put("mmi_media_audio_file", audioFile);
		dbHelper.updateRecordVersioned(database, "listItem", values, "_id=?", args);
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
				dbHelper.updateRecordVersioned(database, "listChartSelections", values, "mmchrt_mmi_item_id=?", args);
			} else {
				// The item id is added only on insert. On update the row is located by this id,
				// which stays unchanged.
				values.put("mmchrt_mmi_item_id", mmiId);
				dbHelper.insertRecord(database, "listChartSelections", null, values);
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
				dbHelper.updateRecordVersioned(database, "mabChartSelections", values, "mabchrt_mmi_item_id=?", args);
			} else {
			    // The item id is added only on insert, as in the list-chart branch.
			    values.put("mabchrt_mmi_item_id", mmiId);
				dbHelper.insertRecord(database, "mabChartSelections", null, values);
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
            // Each new module keeps its content under a list item of its own.
            long listItemId = insertItem(context, "", 0, "", null, null, null, null, ListConstants.NO_PARENT_ID, "", 1);
            setItemListConfig(listItemId, getDefaultConfigurationId());
            setModuleListItemId(moduleId, listItemId);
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

            screen.setScreenId(cursor.getLong(cursor.getColumnIndex("_id")));
            screen.setSubtitle(cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen")));
            screen.setParentId(cursor.getLong(cursor.getColumnIndex("mapp_screen_mapp_id")));
            screen.setTitle(cursor.getString(cursor.getColumnIndex("mapp_screen_title")));
            screen.setOrder(cursor.getInt(cursor.getColumnIndex("mapp_screen_seqnum")));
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
			new_screen.setSubtitle(c.getString(c.getColumnIndex("mapp_screen_layout_screen")));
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
			new_screen.setSubtitle(c.getString(c.getColumnIndex("mapp_screen_layout_screen")));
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
	
	/**
	 * Items where any of the three media columns starts with the drive id prefix; the trailing %
	 * turns each LIKE into a prefix match.
	 */
	public Cursor getDriveIdListItems(){
		return database.query("listItem", listItemColumns, 
				"mmi_media_image_file LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%' OR " +
				"mmi_media_audio_file LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%' OR " +
				"mmi_media_video_file LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%'", 
				null, null, null, null);
	}

	public boolean hasMediaFiles(){
		return(hasImageFile() || hasAudioFile() || hasVideoFile());
	}

	private boolean hasImageFile() {
		return hasItemsInColumn("mmi_media_image_file");
	}
	
	private boolean hasAudioFile() {
		return hasItemsInColumn("mmi_media_audio_file");
	}
	
	private boolean hasVideoFile() {
		return hasItemsInColumn("mmi_media_video_file");
	}
	
	/**
	 * True when at least one item has the column set to a value that is not yet a drive id; the
	 * cursor is closed either way.
	 */
	private boolean hasItemsInColumn(String column) {
		boolean ret = false;
		Cursor cursor = queryListItemsByColumn(column);
		if(cursor.getCount() > 0){
			ret = true;
		}
		cursor.close();
		return ret;
	}
	
	// items whose media column is set but not yet a drive id
	public Cursor queryListItemsByColumn(String column) {
		return database.query("listItem", listItemColumns, 
				column + " IS NOT NULL AND " + column + " <> '' AND " + column + " NOT LIKE '" + context.getResources().getString(R.string.google_driveid_prefix)+"%'", 
				null, null, null, null);
	}

	/**
	 * Property text of the type codes for 17 that is non-empty, whatever its prefix.
	 */
	public Cursor queryModuleTextProperties(){
		ArrayList<Integer> typeCodes = AppUtils.getTypeIds(17);
		String[] typeCodeArgs = new String[typeCodes.size()];
		// The returned placeholder list and typeCodeArgs are bound together in the query, so their
		// lengths must match.
		String typeCodeString = DialogUtils.fillPlaceholdersFromObjects(typeCodes, typeCodeArgs);
		
		return database.query("miniAppModuleProperty", modulePropertyColumns, 
				"mapp_module_property_type IN (" + typeCodeString + ")" + 
				" AND mapp_module_property_text IS NOT NULL AND mapp_module_property_text <> ''", 
				typeCodeArgs, null, null, null);
	}
	
	/**
	 * Counts module text properties whose JSON describes media of kind 0 whose content source is
	 * not yet a drive id.
	 */
	public int countPendingModuleProperties() {
		int ret = 0;
		Cursor cursor = queryModuleTextProperties();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String fromJson = cursor.getString(cursor.getColumnIndex("mapp_module_property_text"));
			try {
				ListItem3 media = ListItem3.fromJson(new JSONObject(fromJson));
				if(media.getKind() == 0 && 
						!DialogUtils.isDriveId(media.getContentSource())){
					ret++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return ret;
	}
	
	/**
	 * Non-empty module property texts of the given type that do not start with the drive id prefix
	 * yet.
	 */
	public Cursor queryModulePropertiesByType(int propertyType) {
		ArrayList<Integer> typeCodes = AppUtils.getTypeIds(propertyType);
		String[] typeCodeArgs = new String[typeCodes.size()];
		String typeCodeString = DialogUtils.fillPlaceholdersFromObjects(typeCodes, typeCodeArgs);
		
		return database.query("miniAppModuleProperty", modulePropertyColumns, 
				"mapp_module_property_type IN (" + typeCodeString + ")" + 
				" AND mapp_module_property_text IS NOT NULL AND mapp_module_property_text <> ''" +
				" AND mapp_module_property_text NOT LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%'" 
				, typeCodeArgs, null, null, null
				);
	}

	/**
	 * Same filter as queryModulePropertiesByType, applied to screen properties.
	 */
	public Cursor queryScreenPropertiesByType(int propertyType) {
		ArrayList<Integer> typeCodes = AppUtils.getTypeIds(propertyType);
		String[] typeCodeArgs = new String[typeCodes.size()];
		String typeCodeString = DialogUtils.fillPlaceholdersFromObjects(typeCodes, typeCodeArgs);
		
		return database.query("miniAppScreenProperty", screenPropertyColumns, 
				"mapp_screen_property_type IN (" + typeCodeString + ")" + 
				" AND mapp_screen_property_text IS NOT NULL AND mapp_screen_property_text <> ''" +
				" AND mapp_screen_property_text NOT LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%'" 
				, typeCodeArgs, null, null, null
				);
	}

	/**
	 * Same filter as queryModulePropertiesByType, applied to app properties.
	 */
	public Cursor queryPropertiesByType(int propertyType) {
		ArrayList<Integer> typeCodes = AppUtils.getTypeIds(propertyType);
		String[] typeCodeArgs = new String[typeCodes.size()];
		String typeCodeString = DialogUtils.fillPlaceholdersFromObjects(typeCodes, typeCodeArgs);
		
		return database.query("miniAppProperty", propertyColumns, 
				"mapp_property_type IN (" + typeCodeString + ")" + 
				" AND mapp_property_text IS NOT NULL AND mapp_property_text <> ''" +
				" AND mapp_property_text NOT LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%'" 
				, typeCodeArgs, null, null, null
				);
	}

	/**
	 * True when any alternative text or custom object property, in module, screen or app property
	 * tables, still holds a non-empty text that does not start with the drive id prefix, or when
	 * countPendingModuleProperties finds a module media property still pending.
	 */
	public boolean hasPendingUpdates() {
		int count = 0;
		Cursor cursorALTERNATIVE_TEXT = queryModulePropertiesByType(10);
		count += cursorALTERNATIVE_TEXT.getCount();
		Cursor cursorALTERNATIVE_TEXT_SCREEN = queryScreenPropertiesByType(10);
		count += cursorALTERNATIVE_TEXT_SCREEN.getCount();
		Cursor cursorAPP_TEXT_PROPERTY = queryPropertiesByType(10);
		count += cursorAPP_TEXT_PROPERTY.getCount();
		Cursor cursorCustomObjectType = queryModulePropertiesByType(37);
		count += cursorCustomObjectType.getCount();
		// The four cursors are closed before countPendingModuleProperties opens another one.
		cursorALTERNATIVE_TEXT.close();
		cursorALTERNATIVE_TEXT_SCREEN.close();
		cursorAPP_TEXT_PROPERTY.close();
		cursorCustomObjectType.close();
		count += countPendingModuleProperties();
		return (count > 0);
	}

	/**
	 * appIdSource selects the table: 0 for module properties, 1 for app properties, 2 for screen
	 * properties.
	 */
	public Cursor getPropertyById(long rowId, int appIdSource) {
		String table = "";
		String[] columns = new String[] {};
		switch(appIdSource){
		case 0: 
			table = "miniAppModuleProperty"; 
			columns = modulePropertyColumns;
			break;
		case 1: 
			table = "miniAppProperty"; 
			columns = propertyColumns;				
			break;
		case 2: 
			table = "miniAppScreenProperty"; 
			columns = screenPropertyColumns;
			break;
		default:
			break;
		}
		return database.query(table, columns, "_id=?", new String[]{Long.valueOf(rowId).toString()}, null, null, null);
	}

	/**
	 * Rows of the table picked by appIdSource, as in getPropertyById, whose text starts with the
	 * drive id prefix.
	 */
	public Cursor queryDriveIdProperties(int appIdSource) {
		String table = "";
		String[] columns = new String[] {};
		String textColumn = "";
		switch(appIdSource){
		case 0: 
			table = "miniAppModuleProperty"; 
			textColumn = "mapp_module_property_text";
			columns = modulePropertyColumns;
			break;
		case 1: 
			table = "miniAppProperty"; 
			textColumn = "mapp_property_text";
			columns = propertyColumns;				
			break;
		case 2: 
			table = "miniAppScreenProperty"; 
			textColumn = "mapp_screen_property_text";
			columns = screenPropertyColumns;
			break;
		default:
			break;
		}
		return database.query(table, columns, 
				textColumn + " LIKE '"+context.getResources().getString(R.string.google_driveid_prefix)+"%'", 
				null, null, null, null);
	}
	
	/**
	 * Builds the IN list from the numbers, e.g. {3, 5} gives "mapp_module_type IN(3,5)".
	 */
	public Cursor queryModulesByTypes(int[] inModuleTypes){
		String nTypes = " IN(";
		for(int i = 0; i < inModuleTypes.length; i++){
			String type = String.valueOf(inModuleTypes[i]);
			if(i == 0){
				nTypes += type;
			} else {
				nTypes += ","+type;
			}
		}
		
		String select = nTypes+")";
		return database.query("miniAppModule", moduleColumns, 
				"mapp_module_type"+select, null, 
				null, null, null);
	}
	
	public Cursor queryModulesByAppId(long inMiniAppId){
		return database.query("miniAppModule", moduleColumns, 
				"mapp_module_mapp_id=?", 
				new String[]{Long.valueOf(inMiniAppId).toString()}, 
				null, null, null);
	}
	
	public int setModuleAppId(long inModuleId, long inFreshAppId){
		ContentValues values = new ContentValues();
		values.put("mapp_module_mapp_id", Long.valueOf(inFreshAppId));
		return dbHelper.updateRecordVersioned(
				database, 
				"miniAppModule",
				values, 
				"_id=?", 
				new String[]{Long.valueOf(inModuleId).toString()});
	}

	// app id of a screen in another app that also shows the given module, or -1
	public long findForeignScreenAppId(long inAppId, long inModuleId) {
		long ret = -1;
		String columns = "";
		for(int i = 0; i < moduleScreenColumns.length; i++){
			if(i>0){
				columns += ',';
			}
			columns += "ma." + moduleScreenColumns[i];
		}
		for(int i = 0; i < screenColumns.length; i++){
			columns += ',';
			columns += "s." + screenColumns[i];
			
			if(screenColumns[i].equals("_id")){
				columns += " AS mapp_screen_id";
			}
		}

		String parms = " FROM miniAppModScreen as ma JOIN miniAppScreen as s ON "+
				"ma.mapp_modscreen_screen_id=mapp_screen_id"+
				" WHERE s.mapp_screen_mapp_id<>"+Long.valueOf(inAppId).toString()+
				" AND ma.mapp_modscreen_module_id="+Long.valueOf(inModuleId).toString();

		String query = "SELECT "+columns+parms; 
		Cursor c = database.rawQuery(query, null);

		// Only the first matching row is read, so when several foreign screens show the module,
		// which app id comes back depends on row order.
		if(c.moveToFirst()){
			ret = c.getLong(c.getColumnIndex("mapp_screen_mapp_id"));
		}
		c.close();
		
		return ret;
	}

	public boolean hasModScreens(long inModuleId) {
		String query = "SELECT "+moduleScreenColumns+ " FROM miniAppModScreen WHERE "+
				"mapp_modscreen_module_id="+Long.valueOf(inModuleId).toString();

		Cursor c = database.query("miniAppModScreen", moduleScreenColumns, 
				"mapp_modscreen_module_id="+Long.valueOf(inModuleId).toString(), 
				null, null, null, null);
		
		boolean ret = c.moveToFirst();
		c.close();
		
		return ret;
	}

	public Cursor queryModScreensByType(Integer inAppIdOrAll, int inModuleType) {
		String columns = "";
		for(int i = 0; i < moduleScreenColumns.length; i++){
			if(i>0){
				columns += ',';
			}
			columns += "ma." + moduleScreenColumns[i];
			
			// The _id columns are aliased because miniAppModScreen, miniAppModule and listItem all
			// have an _id; the joins below use mapp_module_id, and readers need distinct names to
			// tell the ids apart.
			if(moduleScreenColumns[i].equals("_id")){
				columns += " AS mapp_modscreen_id";
			}
		}
		for(int i = 0; i < moduleColumns.length; i++){
			columns += ',';
			columns += "mo." + moduleColumns[i];
			
			if(moduleColumns[i].equals("_id")){
				columns += " AS mapp_module_id";
			}
		}
		for(int i = 0; i < listItemColumns.length; i++){
			columns += ',';
			columns += "i." + listItemColumns[i];
		}
		
		String query = "SELECT DISTINCT "+columns+
				" FROM miniAppModScreen AS ma " +
				"JOIN miniAppModule as mo "+
				"ON mapp_module_id=ma.mapp_modscreen_module_id "+
						"JOIN listItem as i "+
						"ON i._id"+
						"=mo.mapp_module_listitem_id";
		
		String moduleTypeSelect = " WHERE mo.mapp_module_type IN(" + Integer.valueOf(inModuleType).toString() + ")";
		
		// -1 means every app; any other value restricts the modules to that app id.
		if(inAppIdOrAll.equals(-1)){
			query += moduleTypeSelect;
		} else {
			query += moduleTypeSelect + " AND mo.mapp_module_mapp_id=" + inAppIdOrAll.toString();
		}
		
		Cursor c = database.rawQuery(query, null);
		
		return c;
	}

	public Cursor queryScreensOfApp(long inAppId) {
		String[] selectionArgs = new String[]{String.valueOf(inAppId)};
		String columns = "";

		for(int i = 0; i < screenColumns.length; i++){
			if(i>0){
				columns += ',';
			}
			columns += "s." + screenColumns[i];
			
			// Each _id is aliased (mapp_screen_id, mapp_modscreen_id, mapp_module_id) because the
			// ON clauses below use those aliases and the three tables share the column name _id.
			if(screenColumns[i].equals("_id")){
				columns += " AS mapp_screen_id";
			}
		}
		for(int i = 0; i < moduleScreenColumns.length; i++){
			columns += ',';
			columns += "ma." + moduleScreenColumns[i];
			
			if(moduleScreenColumns[i].equals("_id")){
				columns += " AS mapp_modscreen_id";
			}
		}
		for(int i = 0; i < moduleColumns.length; i++){
			columns += ',';
			columns += "mo." + moduleColumns[i];
			
			if(moduleColumns[i].equals("_id")){
				columns += " AS mapp_module_id";
			}
		}
		
		String query = "SELECT DISTINCT "+columns+
				" FROM miniAppScreen AS s " +
				"JOIN miniAppModScreen AS ma " +
				"ON mapp_screen_id=ma.mapp_modscreen_screen_id " +
						"JOIN miniAppModule AS mo "+
						"ON mapp_module_id=ma.mapp_modscreen_module_id"+
						" WHERE s.mapp_screen_mapp_id=?";
		
		// The app id is bound as an argument rather than concatenated into the SQL.
		Cursor c = database.rawQuery(query, selectionArgs);
		
		return c;
	}
	
	// items connected (connection type 1) to the items of modules of the given types
	public Cursor queryConnectedItems(Integer inAppIdOrAll, String inIds, int inUserIdOrAll, boolean inImageOnly) {
		String columns = "";
		for(int i = 0; i < moduleColumns.length; i++){
			if(i>0){
				columns += ',';
			}
			columns += "mo." + moduleColumns[i];
			
			if(moduleColumns[i].equals("_id")){
				columns += " AS mapp_module_id";
			}
		}
		for(int i = 0; i < listItemColumns.length; i++){
			columns += ',';
			columns += "i2." + listItemColumns[i];
			
			// i2's _id becomes _mmiid; the last JOIN matches the connection's child on that alias,
			// so renaming it here must be mirrored there.
			if(listItemColumns[i].equals("_id")){
				columns += " AS _mmiid";
			}
		}
		
		String query = "SELECT DISTINCT "+columns+
				" FROM miniAppModule as mo " +
				"JOIN listItem AS i1 " +
				"ON mo.mapp_module_listitem_id=i1._id "+
						"JOIN listConnection as c "+
						"ON i1._id"+
						"=c.mmi_parent_id "+
								"JOIN listItem AS i2 "+
								"ON c.mmi_child_id"+
								"=_mmiid";
		
		// inIds goes into the IN list verbatim, so it must be a comma-separated list of module
		// type numbers, e.g. "3,7" gives IN(3,7).
		String connectionSelect =
				" WHERE c.mmc_connection_type=1 AND "+
						"mo.mapp_module_type IN("+inIds+")";		
		
		
		// -1 means all apps; any other value filters modules by app id.
		if(!inAppIdOrAll.equals(-1)){
			connectionSelect += " AND mo.mapp_module_mapp_id"+
					"="+inAppIdOrAll.toString();
		}
		
		// A user id of zero or less means no user filter.
		if(inUserIdOrAll > 0){
			connectionSelect += " AND i2.user_id"+
					"="+String.valueOf(inUserIdOrAll);
		}
		
		// With inImageOnly set, only connected items with a non-empty image file are kept.
		if(inImageOnly){
			connectionSelect += " AND i2.mmi_media_image_file<> ''";
		}
		
		// Newest connected items come first.
		connectionSelect += " ORDER BY i2.updated_datetime DESC"; 

		return database.rawQuery(query+connectionSelect, null);
	}
	
	public Cursor queryVisibleScreenItems(Integer inAppIdOrAll, int inModuleType) {
		String columns = "";
		for(int i = 0; i < screenColumns.length; i++){
			if(i>0){
				columns += ',';
			}
			columns += "s." + screenColumns[i];
			
			if(screenColumns[i].equals("_id")){
				columns += " AS mapp_screen_id";
			}
		}
		for(int i = 0; i < moduleScreenColumns.length; i++){
			columns += ',';
			columns += "ma." + moduleScreenColumns[i];
			
			if(moduleScreenColumns[i].equals("_id")){
				columns += " AS mapp_modscreen_id";
			}
		}
		for(int i = 0; i < moduleColumns.length; i++){
			columns += ',';
			columns += "mo." + moduleColumns[i];
			
			if(moduleColumns[i].equals("_id")){
				columns += " AS mapp_module_id";
			}
		}
		for(int i = 0; i < listItemColumns.length; i++){
			columns += ',';
			columns += "i." + listItemColumns[i];
		}
		
		String query = "SELECT DISTINCT "+columns+
				" FROM miniAppScreen as s " +
				"JOIN "+
				"miniAppModScreen AS ma " +
				"ON ma.mapp_modscreen_screen_id=mapp_screen_id "+
				"JOIN "+
						"miniAppModule as mo "+
						"ON "+
						"mapp_module_id" +
						"=ma.mapp_modscreen_module_id "+
								"JOIN listItem as i "+
								"ON i._id"+
								"=mo.mapp_module_listitem_id";
		
		// Virtual screens (mapp_screen_virtual other than 0) are never returned.
		String cartSelect = 
				" WHERE s.mapp_screen_virtual=0 AND mo.mapp_module_type IN(" +
						Integer.valueOf(inModuleType).toString() + ")";
		
		// With -1 all apps are included; either way, rows are ordered by screen id, highest first.
		if(inAppIdOrAll.equals(-1)){
			cartSelect += " ORDER BY mapp_screen_id DESC";
		} else {
			cartSelect += " AND s.mapp_screen_mapp_id"+
					"="+inAppIdOrAll.toString()+" ORDER BY mapp_screen_id DESC";
		}
		
		return database.rawQuery(query+cartSelect, null);
	}

	public int setModulePropertyModuleId(long inModuleId, long inPropertyId) {
		ContentValues values = new ContentValues();
		values.put("mapp_module_property_module_id", Long.valueOf(inModuleId));
		int ret = dbHelper.updateRecordVersioned(
					database, 
					"miniAppModuleProperty",
					values, 
					"_id=?", 
					new String[]{Long.valueOf(inPropertyId).toString()});
		return ret;
	}

	public int setScreenPropertyScreenId(long inScreenId, long inPropertyId) {
		ContentValues values = new ContentValues();
		values.put("mapp_screen_property_screen_id", Long.valueOf(inScreenId));
		int ret = dbHelper.updateRecordVersioned(
					database, 
					"miniAppScreenProperty",
					values, 
					"_id=?", 
					new String[]{Long.valueOf(inPropertyId).toString()});
		return ret;
	}

	/**
	 * Only the mod screen row at position 0 of the old screen is moved to the new screen; rows at
	 * other positions stay where they are.
	 */
	public int setModScreenScreenId(long inOldScreenId, long inFreshScreenId) {
		ContentValues values = new ContentValues();
		values.put("mapp_modscreen_screen_id", Long.valueOf(inFreshScreenId));
		int ret = dbHelper.updateRecordVersioned(
					database, 
					"miniAppModScreen",
					values, 
					"mapp_modscreen_screen_id=? AND " +
							"mapp_modscreen_module_position= 0"
								, 
					new String[]{Long.valueOf(inOldScreenId).toString()});
		return ret;
	}

	public int deleteModule(long inModuleId) {
		return dbHelper.deleteRecords(database, 
				"miniAppModule", 
				"_id=?", 
				new String[] {Long.valueOf(inModuleId).toString()});
	}

	/**
	 * Removes the mod screen row at the given position of the given screen.
	 */
	public int deleteModScreenAt(long inModuleId, long inScreenId, int inPosition) {
		return dbHelper.deleteRecords(database, 
				"miniAppModScreen", 
				"mapp_modscreen_screen_id=? AND "+
						"mapp_modscreen_module_position=?", 
				new String[] {Long.valueOf(inScreenId).toString(), 
						Integer.valueOf(inPosition).toString()});
	}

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
			if (AppContextProvider.utcTimestampsEnabled) {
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
		Cursor fkCursor = database.rawQuery("PRAGMA foreign_keys;", null);
		boolean fkWasOn = fkCursor.moveToFirst() && fkCursor.getInt(0) == 1;
		fkCursor.close();
		database.execSQL("PRAGMA foreign_keys=OFF;");
		ContentValues values = cursorToValues(table, cursor, db_auto_increment);
		
		try {
			insert_id = this.database.insertOrThrow(table,null, values);
		}catch(SQLException e) {
			// Failures are recorded in the audit log under code 7 and the method returns -1.
			AuditLog.logItem(7, 0, e.toString(), true);
			e.printStackTrace();
		}
		if (fkWasOn)
			database.execSQL("PRAGMA foreign_keys=ON;");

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

    	Cursor cursor = getUsersByApp(app_id);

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

    	Cursor cursor = queryUsersByRole(_mapp_id, OptionTable.GROUP_EMPTY, null);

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

    /**
     * Inserts a user row for the user's app and returns its row id, or -1 when the insert failed.
     */
    public long addUser(MabUser mabUser) {

        String userDisplayName = mabUser.getDisplayName();
        boolean hasDspName = userDisplayName != null && !userDisplayName.equals("");
        ContentValues v = new ContentValues();
        v.put("mapp_user_email", mabUser.getName());
        v.put("mapp_user_role", mabUser.getEffectiveRole());
        v.put("mapp_user_mapp_id", mabUser.getUserId());
        if (hasDspName) {
            v.put("mapp_user_name", mabUser.getDisplayName());
        }
        long rowId = dbHelper.insertRecord(database, "miniAppUser",
                null, v);
        // With no usable display name one is made up after the insert, because the new row id is
        // part of it. Example: a time of 1700000000000 ms gives 170000000 seconds-over-ten, hex
        // a21fe80, and row 7 yields "Usera21fe807".
        if (!hasDspName) {
            // generate a display name from the current time and the new row id
            String userDspName = "User" +
                    Long.toHexString(Calendar.getInstance().getTimeInMillis() / 10000l) + rowId;
            setUserName(rowId, (userDspName.equals("") ? "User" + rowId + "-" + (new Random().nextInt(899) + 100) : userDspName));

        }

        // Sync is only notified for a row that was actually inserted; insertRecord signals failure
        // with -1.
        if (rowId != -1) {
            String remoteDbId = getSharedDbResId(mabUser.getUserId());
            if (remoteDbId != null) {
               AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
            }
        }
        return rowId;
    }

    public Cursor getGroupUsersForApp(long appId) {
        String[] sArgs = {Long.valueOf(appId).toString()};
        // The subquery keeps only memberships whose group belongs to the given app.
        return database.query("miniAppGroupUser",
                groupUserColumns, "mapp_gu_ug_id IN  (SELECT _id" +
                 " FROM miniAppUserGroup WHERE " +
                 "mapp_ug_mapp_id=?)", sArgs, null, null, null);
    }

    public boolean isAdvertiser(long user_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        // Matches only when the user row exists and its advertiser flag is exactly 1.
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=? AND " +
                "mapp_user_advertiser=1", sArgs, null, null, null);
        // moveToFirst is true only when at least one row matched, so the result is an existence
        // check.
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public boolean isUserInGroup(long user_id, long ug_id) {
        String[] sArgs = {Long.valueOf(user_id).toString(), Long.valueOf(ug_id).toString()};
        Cursor c = database.query("miniAppGroupUser",
                groupUserColumns, "mapp_gu_user_id=? AND " +
                "mapp_gu_ug_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    /**
     * Joins each of the user's memberships with its group; own limits it to groups the user owns
     * and sortBy orders by group name.
     */
    public Cursor getGroupsForUser(long user_id, boolean own, boolean sortBy) {
        String columns = "";
        for (int i = 0; i < groupUserColumns.length; i++) {
            if (i > 0)
                columns += ",";
            // The gu. prefix matters because both joined tables share names such as _id,
            // created_datetime and updated_datetime.
            String baseColumn = "gu." + groupUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            if (screenColumns[i].equals("_id")) // rename the group-user _id so it doesn't clash with the group's
                columns += " AS mapp_gu_id";
        }
        for (int i = 0; i < userGroupColumns.length; i++) {
            columns += ",";
            // Group columns are always appended after the group-user columns, so the leading comma
            // is written unconditionally here.
            columns += "ug." + userGroupColumns[i];
        }

        // The user id is a long concatenated into the SQL, so the query is built without selection
        // arguments.
        String userCndtn=" gu.mapp_gu_user_id="+Long.valueOf(user_id).toString();
        String expandedOwnClause = (own) ? " AND gu.mapp_gu_owner=1" : "";
        // Without sortBy the rows come back in whatever order SQLite produces.
        String orderByClause = (sortBy) ? " ORDER BY ug.mapp_ug_name" : "";
        String selectString = "SELECT  " + columns + " FROM miniAppGroupUser" +
                " as gu" + " JOIN miniAppUserGroup AS ug" +
                " ON gu.mapp_gu_ug_id=ug._id WHERE"+userCndtn+
                expandedOwnClause + orderByClause;
        return database.rawQuery(selectString, null);
    }

    /**
     * Returns the groups a user could still join.
     */
    public Cursor getAvailableGroups(long user_id, boolean by_name, long ug_id) {
        String columns = "";
        for (int i = 0; i < userGroupColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "ug." + userGroupColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }


        // A positive ug_id narrows the result to that one group; zero or a negative value leaves
        // every group in the app eligible.
        String groupCndtn = (ug_id>0L) ? "ug._id="+ug_id + " AND " : "";
        // Groups flagged invitation-only are never offered, whatever the other conditions.
        String invOnlyCndtn = "ug.mapp_ug_inv_only<>"+1 + " AND ";
        // Groups the user already belongs to, as owner or not, are excluded, so the result is only
        // groups the user could join.
        String ownCndtn = "ug._id NOT IN (SELECT mapp_gu_ug_id FROM "+
                "miniAppGroupUser WHERE mapp_gu_user_id="+
                        Long.valueOf(user_id).toString()+")";

        String orderByClause = (by_name) ? " ORDER BY ug.mapp_ug_name" : "";
        String selectString = "SELECT  " + columns + " FROM miniAppUserGroup" +
                " as ug" + " WHERE "+groupCndtn+invOnlyCndtn+ownCndtn + orderByClause;
        return database.rawQuery(selectString, null);
    }

    public Cursor getUserGroup(long group_id) {
        String[] sArgs = {Long.valueOf(group_id).toString()};
        return database.query("miniAppUserGroup",
                userGroupColumns, "_id=?", sArgs, null, null, null);
    }

    public Cursor getUserGroupsByApp(long app_id, boolean by_name) {
        String[] sArgs = {Long.valueOf(app_id).toString()};
        return database.query("miniAppUserGroup",
                userGroupColumns, (app_id == -1L) ? null: "mapp_ug_mapp_id=?",
                (app_id == -1L) ? null : sArgs, null, null, (by_name) ? "mapp_ug_name" : null);
    }

    /**
     * Creates a group, notifies sync and adds its first members; returns the new group's row id.
     */
    public long addUserGroup(String name, long app_id, boolean add_users, long shared_db_user_id, boolean inc_status, boolean ad_group) {
        ContentValues v = new ContentValues();
        v.put("mapp_ug_name", name);
        v.put("mapp_ug_mapp_id", app_id);
        v.put("mapp_ug_inv_only", (ad_group)?1:0);
        // inc_status chooses the versioned insert; both paths put the same values.
        long rowId = (inc_status) ? dbHelper.insertRecordVersioned(database, "miniAppUserGroup", null,
                v) : dbHelper.insertRecord(database, "miniAppUserGroup", null,
                v);

        // Sync is notified whether or not the insert succeeded.
        String remoteDbId = getSharedDbResId(app_id);
        if (remoteDbId != null) {
            AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
        }

        // findRoleZeroUser must return a user for this app, since its remote id is used on both
        // branches below.
        MabUser appUser = findRoleZeroUser(app_id);
        if (add_users) {
            // If the shared-db user is the role-zero user, that single membership is made as
            // owner; otherwise the role-zero user joins as a plain member and the shared-db user
            // is added separately as owner.
            boolean newUserPresent = (shared_db_user_id > 0L && shared_db_user_id == appUser
                    .getRemoteId());
            long first_user_id = appUser.getRemoteId();
            addGroupUser(first_user_id, rowId, newUserPresent);
            if (!newUserPresent) {
                addGroupUser(shared_db_user_id, rowId, true); // added as owner
            }
        }
        else {
            // Without add_users the role-zero user is still added, but never as owner.
            addGroupUser(Long.valueOf(appUser.getRemoteId()), rowId, false);
        }
        return rowId;
    }

    public void setUserGroupName(String new_name, long user_group_id) {
        // The id goes through an int cast before being turned into the selection argument.
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_ug_name", new_name);
        dbHelper.updateRecordVersioned(database, "miniAppUserGroup", v,
                "_id=?", sArgs);
    }

    public void setUserGroupInvOnly(long user_group_id, boolean inv_only) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_ug_inv_only", (inv_only)?1:0);
        dbHelper.updateRecordVersioned(database, "miniAppUserGroup", v,
                "_id=?", sArgs);

        // Sync is notified only while sync is active, with -1 passed to look up the shared
        // database.
        if (AppContextProvider.getInstance().isRunningAnyApp()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
            }
        }
    }

    public Cursor getUsersByApp(long app_id) {
        String[] sArgs = {Long.valueOf((int) app_id).toString()};
        return database.query("miniAppUser",
                miniAppUserColumns, "mapp_user_mapp_id=?",
                sArgs, null, null, "mapp_user_name");
    }

    public Cursor getUsersByAdCategory(long app_id, Integer ad_cat) {
        String cndtn =  "mapp_user_mapp_id=? AND " +
                "mapp_user_advertiser=1";
        String[] sArgs;
        // With an ad category the filter gains a third condition and a second argument; the
        // argument count must stay in step with the placeholders.
        if (ad_cat != null) {
            cndtn += " AND mapp_user_ad_cat=?";
            sArgs = new String[] {Long.valueOf(app_id).toString(), String.valueOf(ad_cat).toString()};
        }
        else {
            sArgs = new String[] {Long.valueOf(app_id).toString()};
        }
        return database.query("miniAppUser",
                miniAppUserColumns, cndtn,
                sArgs, null, null, "mapp_user_ad_title");
    }

    /**
     * Returns the users in a group together with their membership row.
     */
    public Cursor getGroupMembers(long user_group_id, boolean own) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        String columns = "";
        for (int i = 0; i < miniAppUserColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "u." + miniAppUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }
        for (int i = 0; i < groupUserColumns.length; i++) {
            columns += ",";
            String baseColumn = "gu." + groupUserColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // Both tables have an _id column; the group-user copy is read back as mapp_gu_id so
            // the user's _id stays under its plain name.
            if (groupUserColumns[i].equals("_id")) // rename the group-user _id so it doesn't clash with the user's
                columns += " AS mapp_gu_id";
        }

        String selectString = "select " + columns + " FROM " +
                "miniAppUser AS u JOIN " +
                "miniAppGroupUser AS gu ON " +
                "gu.mapp_gu_user_id=u._id AND " +
                "gu.mapp_gu_ug_id=?";
        // Restricts the members to those who own the group.
        if (own)
            selectString += " AND mapp_gu_owner=1";
        return database.rawQuery(selectString, sArgs);
    }

    public boolean addGroupUser(long user_id, long ug_id, boolean owner) {
        ContentValues v = new ContentValues();
        v.put("mapp_gu_user_id", user_id);
        v.put("mapp_gu_ug_id", ug_id);
        v.put("mapp_gu_owner", (owner) ? 1 : 0);
        long rowId = dbHelper.insertRecord(database, "miniAppGroupUser", null,
                v);

        // Sync is notified only for a successful insert and only while sync is active.
        if (rowId != -1l && AppContextProvider.getInstance().isRunningAnyApp()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
            }
        }

        return (rowId!=-1l);
    }

    public boolean removeGroupUser(long user_id, long ug_id) {
        String[] sArgs = {Long.valueOf(user_id).toString(), Long.valueOf(ug_id).toString()};
        // Only non-owner memberships can be removed here; an owner row is left in place and the
        // count stays zero.
        int count = dbHelper.deleteRecords(database, "miniAppGroupUser",
                "mapp_gu_user_id=? AND mapp_gu_ug_id=? AND mapp_gu_owner=0",
                sArgs);

        // Sync is notified only when exactly one membership row was deleted.
        if (count == 1 && AppContextProvider.getInstance().isRunningAnyApp()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
            }
        }

        return (count == 1);
    }

    public void setUserName(long user_id, String new_name) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_name", new_name);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAvatar(long user_id, String new_url) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_avatar", new_url);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAdCategory(long user_id, long cat_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_ad_cat", cat_id);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserAdTitle(long user_id, String new_title) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_ad_title", new_title);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public boolean setUserProfile(long user_id, String profile, boolean no_inc) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_profile", profile);
        // no_inc uses the plain update, writing the profile without going through the versioned
        // path.
        int rslt = (no_inc) ? dbHelper.updateRecord(database, "miniAppUser", v,
                "_id=?", sArgs) : dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
        // Reports true when at least one user row was updated.
        return rslt != 0;
    }

    public String getUserProfile(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user and a null profile both come back as an empty string, never null.
        String profile = "";
        if (c.moveToFirst()) {
            profile = c.getString(c.getColumnIndex("mapp_user_profile"));
            if (profile == null)
                profile = "";
        }
        c.close();
        return profile;
    }

    public String getUserPassword(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user or null password gives an empty string, which is still passed through
        // decodePassword.
        String password = "";
        if (c.moveToFirst()) {
            password = c.getString(c.getColumnIndex("mapp_user_pwd"));
            if (password == null)
                password = "";
        }
        c.close();
        return AppUtils.decodePassword(password);
    }

    public void setUserPassword(long user_id, String password) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        // The password is stored only in its encoded form; getUserPassword reverses this with
        // decodePassword.
        v.put("mapp_user_pwd", AppUtils.encodePassword(password));
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void setUserEmail(long user_id, String email) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        ContentValues v = new ContentValues();
        v.put("mapp_user_email", email);
        dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void deleteUser(long user_id) {
        String[] sArgs = {Long.valueOf(user_id).toString()};
        dbHelper.deleteRecords(database, "miniAppUser",
                "_id<>?", sArgs); // removes every user except the given one
    }

    public String getUserEmail(long user_id) {
        String[] sArgs = {Integer.valueOf((int) user_id).toString()};
        Cursor c = database.query("miniAppUser",
                miniAppUserColumns, "_id=?", sArgs, null, null, null);
        // A missing user or null email yields an empty string.
        String email = "";
        if (c.moveToFirst()) {
            email = c.getString(c.getColumnIndex("mapp_user_email"));
            if (email == null)
                email = "";
        }
        c.close();
        return email;
    }

    private void removeUserMemberships(long user_id) {
        String[] sArgs = {Long.valueOf((int) user_id).toString()};
        // Items owned by the departing user are handed to the role-zero user found across all
        // apps.
        MabUser firstUser = findRoleZeroUser(-1L);
        reassignItemsUser(user_id, firstUser.getRemoteId());
    }

    public int setNoAdsPurchased(long user_id, boolean purchased) {
        String[] sArgs = {String.valueOf(user_id)};
        ContentValues v = new ContentValues();
        v.put("mapp_user_no_ads_purchased", (purchased)?1:0);
        return dbHelper.updateRecordVersioned(database, "miniAppUser", v,
                "_id=?", sArgs);
    }

    public void deleteUserByEmail(long masterAppId, MabUser mabUser) {
        String[] sArgs = {Long.valueOf((int) masterAppId).toString(), mabUser.getName()};
        // Memberships are reassigned before the user row is deleted, using the user's remote id.
        removeUserMemberships(mabUser.getRemoteId());
        dbHelper.deleteRecords(database, "miniAppUser",
                "mapp_user_mapp_id=? AND mapp_user_email=?", sArgs);
    }

    public void deleteUserById(long user_id) {
        String[] sArgs = {Long.valueOf((int) user_id).toString()};
        // Items are reassigned before the row is removed, so they are never left pointing at a
        // deleted user.
        removeUserMemberships(user_id);
        // Sync is notified only when a row was actually deleted and sync is active.
        if (dbHelper.deleteRecords(database, "miniAppUser",
                "_id=?", sArgs) > 0 && AppContextProvider.getInstance().isRunningAnyApp()) {
            String remoteDbId = getSharedDbResId(-1L);
            if (remoteDbId != null) {
                AppContextProvider.getInstance().setSyncRequested(remoteDbId, true);
            }
        }
    }

    public void updateUserGroupState(long user_group_id, boolean withdraw) {
        String[] sArgs = {Long.valueOf((int) user_group_id).toString()};
        // withdraw routes the delete through deleteRecordsForUser; otherwise the plain delete is
        // used with the same condition.
        if (withdraw)
            dbHelper.deleteRecordsForUser(database, "miniAppUserGroup",
                    "_id=?", sArgs);
        else
            dbHelper.deleteRecords(database, "miniAppUserGroup",
                    "_id=?", sArgs);
    }

    public boolean hasUserNotification(long item_id) {
        String[] sArgs = {String.valueOf(item_id)};
        Cursor c = database.query("miniAppUserNotif",
                userNotifColumns, "mapp_unotif_listitem_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public boolean addNotification(long userId, long listItemId) {
        ContentValues v = new ContentValues();
        v.put("mapp_unotif_user_id", userId);
        // A new notification always starts with no cleared date.
        v.putNull("mapp_unotif_cleared_date");
        v.put("mapp_unotif_listitem_id", listItemId);
        long rowId = dbHelper.insertRecord(database, "miniAppUserNotif", null, v);
        return rowId != -1l;
    }

    /**
     * Returns one notification joined to its item and the module of that item's parent.
     */
    public Cursor getNotificationDetails(long notif_id) {
        String[] sArgs = {Long.valueOf(notif_id).toString()};
        String columns = "";
        for (int i = 0; i < userNotifColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "u." + userNotifColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
        }
        for (int i = 0; i < listItemColumns.length; i++) {
            columns += ",";
            String baseColumn = "ic." + listItemColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // Both tables have an _id column, so the item's copy is read back as _mmiid and the
            // notification keeps _id.
            if (listItemColumns[i].equals("_id")) // rename the item _id so it doesn't clash with the notification's
                columns += " AS _mmiid";
        }
        for (int i = 0; i < moduleColumns.length; i++) {
            columns += ",";
            String baseColumn = "m." + moduleColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
            // The module's _id is read back as mapp_module_id for the same reason, leaving _id to
            // the notification.
            if (moduleColumns[i].equals("_id")) // rename the module _id so it doesn't clash with the notification's
                columns += " AS mapp_module_id";
        }

        String selectString = "select " + columns + " FROM " +
                "miniAppUserNotif AS u" + " LEFT OUTER JOIN " +
                "listItem AS ic" + " ON " +
                "u.mapp_unotif_listitem_id=ic._id" + // listItem id matches notif item id
                " LEFT OUTER JOIN listConnection ON " + // now to the link table
                "mmi_child_id=ic._id" + // find the link entry for the matched item
                " LEFT OUTER JOIN listItem AS ip" + " ON " +
                "ip._id=mmi_parent_id" +
                " LEFT OUTER JOIN miniAppModule AS m" + " ON " +
                "m.mapp_module_listitem_id=ip._id" +
                " WHERE u._id=?";

        return database.rawQuery(selectString, sArgs);
    }

    public boolean hasNotificationFor(Integer itemId, Integer userId) {
        String[] sArgs = {itemId.toString(), userId.toString()};
        Cursor c = database.query("miniAppUserNotif",
                userNotifColumns, "mapp_unotif_listitem_id=? AND mapp_unotif_user_id=?", sArgs, null, null, null);
        boolean rslt = c.moveToFirst();
        c.close();
        return rslt;
    }

    public Cursor getListItemsByStatusForUser(Integer userId, int status) {
        String[] sArgs = {userId.toString()};
        Cursor c = database.query("listItem",
                listItemColumns, "(mmi_status & " + status + ") ==" + status +
                        " AND user_id=?", sArgs, null, null, null);
        return c;
    }

    public Cursor getListItemsByStatus(int status) {
        Cursor c = database.query("listItem",
                listItemColumns,  "(mmi_status & " + status + ") ==" + status, null, null, null, null);
        return c;
    }

    public Cursor getChildListItems(Integer parentId, int status) {
        String[] sArgs = {parentId.toString()};
        String columns = "";
        for (int i = 0; i < listItemColumns.length; i++) {
            if (i > 0)
                columns += ",";
            String baseColumn = "i." + listItemColumns[i]; // guard against different columns of the same name
            columns += baseColumn;
         }
        String selectString = "SELECT " + columns + " FROM listItem as i JOIN listConnection"
                + " as c ON i._id=c.mmi_child_id" +
                " AND c.mmc_connection_type=1" +
                " WHERE mmi_parent_id =? AND (mmi_status & " + status + ") ==" + status +
                " ORDER BY i.mmi_seqnum ASC";
        return database.rawQuery(selectString, sArgs);
    }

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
		ArrayList<Integer> listTypes = AppUtils.getTypeIds(17);

		String[] argValues = new String[listTypes.size()];
		String sInValues=DialogUtils.fillPlaceholdersFromObjects(listTypes,argValues);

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

	/** An item is inactive once its row is gone. */
	public boolean isItemInactive(long itemId) {
		return !rowExists("listItem", itemId);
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

	public Cursor getScreenPropertiesByType(int type) {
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
		ArrayList<String> parts = DialogUtils.splitStrings(fkValues);
		// One extra slot holds the value for the fk=? placeholder. It goes after the IN
		// placeholders because arguments bind in order.
		String[] idSet = new String[parts.size()+1];

		String idRef = DialogUtils.fillPlaceholders(parts,idSet);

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

	// Returns false if the source config has no fields or any insert fails
	public boolean copyListConfig(long sourceConfigId, long destConfigId) {
		// One timestamp is taken up front, so every field copied in this call gets the same
		// created time.
		String now = formatNow(DATETIME_FORMAT);
		
		List<IdMapping> fieldIdMap = new ArrayList<IdMapping>();
		List<IdMapping> fieldImportIdMap = new ArrayList<IdMapping>();
		
		boolean result = false;
		String selections[] = new String[1];
		selections[0] = Long.valueOf(sourceConfigId).toString();
		Cursor cursor = database.query("listConfigFields", listConfigFieldColumns, "mmcfg_fld_config_id=?", selections, null, null, null);
		if (cursor.moveToFirst()) {
			// Copy all fields from the source config to the destination config
			cursor.moveToFirst();
			result = true;
    	    while (cursor.isAfterLast() == false)
    	    {
    	    	long origConfigFieldId = cursor.getLong(cursor.getColumnIndex("_id"));
    			ContentValues values = new ContentValues();
    			values.put("mmcfg_fld_config_id", destConfigId);
    			values.put("mmcfg_fld_key_yesno", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_key_yesno")));
    			values.put("mmcfg_fld_type", cursor.getString(cursor.getColumnIndex("mmcfg_fld_type")));
    			values.put("mmcfg_fld_type_value", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_type_value")));
    			values.put("mmcfg_fld_caption", cursor.getString(cursor.getColumnIndex("mmcfg_fld_caption")));
    			values.put("mmcfg_fld_created_datetime", now);
    			values.put("mmcfg_fld_agg_flags", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_agg_flags")));
    			// Zero stands for "no reference". The column is only set when it is non-zero, so a
    			// copied row with no reference gets the column's default instead of 0.
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_sel_list_id")) != 0)
    				values.put("mmcfg_fld_sel_list_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_sel_list_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_fld_id")) != 0)
    				values.put("mmcfg_fld_operand1_config_fld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_fld_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id")) != 0)
    				values.put("mmcfg_fld_operand2_config_fld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id")) != 0)
    				values.put("mmcfg_fld_operand1_seln_config_fld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id")) != 0)
    				values.put("mmcfg_fld_operand2_seln_config_fld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_ifld_id")) != 0)
    				values.put("mmcfg_fld_operand1_config_ifld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_ifld_id")));
    			if (cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_ifld_id")) != 0)
    				values.put("mmcfg_fld_operand2_config_ifld_id", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_ifld_id")));
    			values.put("mmcfg_fld_operator", cursor.getString(cursor.getColumnIndex("mmcfg_fld_operator")));
    			values.put("mmcfg_fld_constant_value", cursor.getString(cursor.getColumnIndex("mmcfg_fld_constant_value")));
    			values.put("mmcfg_fld_seqnum", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_seqnum")));
    			values.put("mmcfg_fld_display_in_list", cursor.getInt(cursor.getColumnIndex("mmcfg_fld_display_in_list")));
    			values.put("mmcfg_fld_num_dps", cursor.getString(cursor.getColumnIndex("mmcfg_fld_num_dps")));
    			values.put("mmcfg_fld_datetime_default", cursor.getString(cursor.getColumnIndex("mmcfg_fld_datetime_default")));
    			long newConfigFieldId = dbHelper.insertRecord(database, "listConfigFields", "", values);
    			// A failed insert stops the copy at the next check. Rows inserted before the
    			// failure are not removed by this method.
    			if (newConfigFieldId == -1)
    				result = false;
    			else {
    				fieldIdMap.add(new IdMapping(origConfigFieldId, newConfigFieldId));
    			}
    			
    			if (result) {
    				// Copy any imports of this field as well
    				Cursor importCursor = database.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_id=? AND mmcfg_ifld_config_fld_id="+origConfigFieldId, selections, null, null, null);
    				if (importCursor.moveToFirst()) {
						importCursor.moveToFirst();
						while (importCursor.isAfterLast() == false)
						{
							long origFieldImportId = importCursor.getLong(cursor.getColumnIndex("_id"));
							ContentValues importValues = new ContentValues();
							importValues.put("mmcfg_ifld_config_id", destConfigId);
							importValues.put("mmcfg_ifld_config_fld_id", newConfigFieldId);
							importValues.put("mmcfg_ifld_type_value", importCursor.getInt(importCursor.getColumnIndex("mmcfg_ifld_type_value")));
							importValues.put("mmcfg_ifld_type", importCursor.getString(importCursor.getColumnIndex("mmcfg_ifld_type")));
							if (importCursor.getInt(importCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id")) != 0)
								importValues.put("mmcfg_ifld_import_config_fld_id", importCursor.getInt(importCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id")));
							long newFieldImportId = dbHelper.insertRecord(database, "listConfigFieldImports", "", importValues);
	    	    			if (newFieldImportId == -1)
	    	    				result = false;
	    	    			else
	    	    				fieldImportIdMap.add(new IdMapping(origFieldImportId, newFieldImportId));
	    	    			// Stops copying imports on the first failed insert. The check at the
	    	    			// outer loop then ends the whole copy.
	    	    			if (result == false)
	    	    				break;
	    	    			importCursor.moveToNext();
						}
    				}
    				importCursor.close();
    			}	
    			if (result == false)
    				break;
    	    	cursor.moveToNext();
    	    }
		}
		cursor.close();
		
		// Operand references can point at a field that appears later in the cursor, so remapping
		// waits until every field and import has been inserted and both maps are complete.
		if (result) {
			// Remap references in the copied fields to the new field and import ids
			cursor = database.query("listConfigFields", listConfigFieldColumns, "mmcfg_fld_config_id="+destConfigId, null, null, null, null);
			cursor.moveToFirst();
    	    while (cursor.isAfterLast() == false)
    	    {
    			ContentValues values = new ContentValues();
    			// This is the id of the copied row in the destination config, not a source id,
    			// because the query now selects on destConfigId.
    			long origConfigFieldId = cursor.getInt(cursor.getColumnIndex("_id"));
    			
    			long fldVal;
    			boolean needToUpdate = false;
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_fld_id"));
				if (fldVal != 0) {
					// lookupToId returning -1 means the referenced id was not among the copied
					// rows. The column is then left unchanged and keeps its source-config value.
					long newId = IdMapping.findValue(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.findValue(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand2_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.findValue(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_seln_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.findValue(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand2_seln_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
        	    // Import references are remapped through fieldImportIdMap, not fieldIdMap, because
        	    // they name rows in listConfigFieldImports.
        	    fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_ifld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.findValue(fieldImportIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_config_ifld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_ifld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.findValue(fieldImportIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand2_config_ifld_id", newId);
		            	needToUpdate = true;
					}
				}
    			// Only rows that had at least one remapped reference are written back.
    			if (needToUpdate) {
        			// Any mapping updates that are needed
        	    	String[] whereArgs = new String[1];
        	    	whereArgs[0] = Long.valueOf(origConfigFieldId).toString();
        			dbHelper.updateRecord(database, "listConfigFields", values, "_id=?", whereArgs);
        			needToUpdate = false;
				}
    	    	// do imports
				Cursor importCursor = database.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_fld_id="+origConfigFieldId, null, null, null, null);
				if (importCursor.moveToFirst()) {
					ContentValues importValues = new ContentValues();
					importCursor.moveToFirst();
					while (importCursor.isAfterLast() == false)
					{
						long origFieldImportId = importCursor.getInt(importCursor.getColumnIndex("_id"));
						fldVal = importCursor.getInt(importCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id"));
						if (fldVal != 0) {
							long newId = IdMapping.findValue(fieldIdMap, fldVal);
							if (newId != -1) {
								importValues.put("mmcfg_ifld_import_config_fld_id", newId);
								needToUpdate = true;
							}
			    			// importValues is created once per field and reused for each of its
			    			// imports. The single key is overwritten each time, so no stale value
			    			// from an earlier import is written.
			    			if (needToUpdate) {
			        			// Any mapping updates that are needed
			        	    	String[] whereArgs = new String[1];
			        	    	whereArgs[0] = Long.valueOf(origFieldImportId).toString();
			        			dbHelper.updateRecord(database, "listConfigFieldImports", importValues, "_id=?", whereArgs);
			        			needToUpdate = false;
							}
						}
						importCursor.moveToNext();
					}
				}
				importCursor.close();
    			
    	    	cursor.moveToNext();
    	    }
    		cursor.close();
		}
		return result;
	}
	
	/*
	 * Item Stuff
	 */
	
	public long insertListItem(long listId, long userId, String text) {
		ContentValues values = new ContentValues();
		values.put("mmi_config_id", getDefaultConfigurationId());
		// If title is blank then use the default name
		if ((text == null) || (text.equals("")))
			text = AppContextProvider.getAppContext().getString(R.string.default_config_audio_name);
		values.put("mmi_title", text);
		values.put("user_id", userId);
		long newItemId = dbHelper.insertRecord(database, "listItem", null, values);
		if (newItemId != -1) {
			// listId is resolved through getListItemId before use as the parent, rather than
			// stored as given.
			long realListId = getListItemId(listId);
			ContentValues connectionValues = new ContentValues();
			connectionValues.put("mmi_parent_id", realListId);
			connectionValues.put("mmi_child_id", newItemId);
			// Type 6 links the new item to its list. This connection is only made when the item
			// insert succeeded, but a failure of this insert is not reported.
			connectionValues.put("mmc_connection_type", 6);

			dbHelper.insertRecord(database, "listConnection", null, connectionValues);
		}
		return newItemId;
	}
	
	public boolean addListItemConnection(long parentId, long childId) {
		ContentValues values = new ContentValues();
		// New type 7 connections start with position "0". setConnectionText later stores the real
		// position, read back by getPlistItems' numeric sort.
		values.put("mmc_text", "0");
		values.put("mmi_parent_id", parentId);
		values.put("mmi_child_id", childId);
		values.put("mmc_connection_type", 7);
		long newConnId = dbHelper.insertRecord(database, "listConnection", null, values);
		Log.d("GRIDX", "Adding plist item connection with parent = "+parentId+" and child = "+childId+" - newconnId="+newConnId);
		return newConnId != -1;
	}

	public boolean deleteConnection(long parentId, long childId) {
		boolean result = false;
		int recordsDeleted = dbHelper.deleteRecords(database, "listConnection", "mmi_parent_id="+parentId+" AND mmi_child_id="+childId , (String []) null);
		// True only when exactly one row matched. Zero or several deleted rows both report false.
		if (recordsDeleted == 1) {
			result = true;
		}
		return result;
	}
	
	public Cursor getPlistItems(long listItemId) {
		// The list item's _id is aliased to _mmiid because the join also brings in the
		// connection's _id. The ON clause and callers refer to the alias. mmc_text holds the
		// item's position as text, so it is cast to get numeric order (2 before 10).
		String sql = "SELECT "+buildColumnList("i", "c") + 
			" FROM listItem AS i JOIN listConnection AS c ON (c.mmi_child_id=_mmiid AND c.mmc_connection_type=7"+
			" AND c.mmi_parent_id="+listItemId+") ORDER BY cast(c.mmc_text AS INTEGER)";
		return database.rawQuery(sql, null);
	}
	
	public Cursor getListItemsByUser(long userId) {
		String sql = "SELECT "+buildColumnList("i", "c");
		String cCol = "c2";
		String cmiIdFld = "mmi_parent_id";
		for (int counter = 0; counter < connectionColumns.length; counter++) {
			sql += "," + cCol + "." + connectionColumns[counter];
		}
		sql += ", COUNT("+cCol+"."+cmiIdFld+") AS "+"num_children";
		// Type 6 connections tie an item to its owning list. The LEFT OUTER JOIN on type 7
		// connections counts child items. COUNT of a column gives 0 for items with none, and GROUP
		// BY keeps one row per item.
		sql += " FROM listItem AS i JOIN listConnection AS c ON (c.mmi_child_id=_mmiid AND c.mmc_connection_type=6)"+
			" LEFT OUTER JOIN listConnection AS "+cCol+" ON ("+cCol+"."+cmiIdFld+"=_mmiid AND "+cCol+".mmc_connection_type=7)"+
		" WHERE i.user_id="+userId+" GROUP BY _mmiid ORDER BY i.mmi_title";
		return database.rawQuery(sql, null);
	}
	
	
	private String buildColumnList(String tableStr, String cStr) {
		String sql = "";
		for (int counter = 0; counter < listItemColumns.length; counter++) {
			if (counter > 0)
				sql += ",";
			sql += tableStr + "." + listItemColumns[counter];
			if (listItemColumns[counter].equals("_id"))
				sql += " AS _mmiid";
		}
		for (int counter = 0; counter < connectionColumns.length; counter++) {
			sql += "," + cStr + "." + connectionColumns[counter];
		}
		return sql;
	}
	
	public void deleteListItem2(long listItemId) {
		dbHelper.deleteRecords(database, "listItem", "_id="+listItemId, (String []) null);
	}
	
	public void deleteListItemsForUser(long userId) {
		String sql = "SELECT "+buildColumnList("i", "c")+" FROM listItem AS i"+
			" JOIN listConnection AS "+"c"+" ON ("+"c"+".mmi_child_id=_mmiid AND c.mmc_connection_type=6)"+
			" WHERE i.user_id="+userId;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			// collect the ids of this user's list items
			String wherestr = "";
			cursor.moveToFirst();
    	    while (cursor.isAfterLast() == false)
    	    {
    			if (wherestr.equals("") == false)
    				wherestr += ",";
    			// The ids are collected as a quoted, comma-separated list for the IN clause, for
    			// example '3','7'.
    			wherestr += "'"+cursor.getInt(cursor.getColumnIndex("_mmiid"))+"'";
    			cursor.moveToNext();
    		}
    		
    		// A failing delete is logged and swallowed, so callers get no signal that nothing was
    		// removed.
    		try {
				dbHelper.deleteRecords(database, "listItem", "_id IN ("+wherestr+")",
						(String []) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
    		
			cursor.close();
		}
	}
	
	
	public void setItemText(long rowId, String newText) {
		// The id is narrowed to int, so ids outside int range would be truncated.
		setListItemTitle((int) rowId, newText);
	}

	public void setConnectionText(Integer rowId, int newValue, int listItemId) {
		ContentValues values = new ContentValues();
		values.put("mmc_text", String.valueOf(newValue));
		// Only the type 7 connection between this parent and child is updated, so the type 6
		// ownership link is left alone.
		dbHelper.updateRecord(database, "listConnection", values, "mmi_child_id="+rowId+" AND mmi_parent_id="+listItemId+" AND mmc_connection_type=7", null);
	}

	public long insertMiniApp(long listItemId, String iconFile) {
		String now = formatNow(DATETIME_FORMAT);
		ContentValues values = new ContentValues();
		values.put("mapp_listitem_id", listItemId);
		values.put("created_datetime", now);
		values.put("mapp_icon_file", iconFile);
		values.put("mapp_uuid", UUID.randomUUID().toString());
		// The authorised flag is stored in preferences named from the new uuid, before the row is
		// inserted. The flag remains even if the insert returns -1. commit writes it
		// synchronously.
		String preferenceName = MabActivityProjectIntercept.authPrefKey(values.getAsString("mapp_uuid"));
		SharedPreferences prefs = AppContextProvider.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("authorised", true);
		prefsEditor.commit();
		return dbHelper.insertRecord(database, "miniApp", null, values);
	}
	public String resetMiniAppUuid(long miniAppId) {
		String whereArgs[] = new String[1];
		whereArgs[0] = Long.valueOf(miniAppId).toString();
		
		ContentValues updatedValues = new ContentValues();
		// A new uuid means new preferences. The flag is set under the new key, and the preferences
		// for the previous uuid are not touched here.
		String sharedUuid = UUID.randomUUID().toString();
		updatedValues.put("mapp_uuid", sharedUuid);
		
		String preferenceName = MabActivityProjectIntercept.authPrefKey(updatedValues.getAsString("mapp_uuid"));
		SharedPreferences prefs = AppContextProvider.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("authorised", true);
		prefsEditor.commit();
		
		dbHelper.updateRecord(database, "miniApp", updatedValues, "_id=?", whereArgs);
		return sharedUuid;
	}
	public void setMiniAppUuid(long miniAppId, String sharedUuid) {
		String whereArgs[] = new String[1];
		whereArgs[0] = Long.valueOf(miniAppId).toString();
		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("mapp_uuid", sharedUuid);
		
		// sharedUuid is used as given for the preference name, so every caller-supplied uuid
		// becomes authorised on this device.
		String preferenceName = MabActivityProjectIntercept.authPrefKey(updatedValues.getAsString("mapp_uuid"));
		SharedPreferences prefs = AppContextProvider.getAppContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("authorised", true);
		prefsEditor.commit();
		
		dbHelper.updateRecord(database, "miniApp", updatedValues, "_id=?", whereArgs);
	}
	
	public int countMiniAppUsers(long miniAppId) {
		int result = 0;
		String selections[] = new String[1];
		selections[0] = Long.valueOf(miniAppId).toString();
		Cursor cursor = database.query("miniAppUser", miniAppUserColumns, "mapp_user_mapp_id=?", selections, null, null, null);
		// Returns 0 when the mini app has no users.
		if (cursor.moveToFirst()) {
			result = cursor.getCount();
		}
		cursor.close();
		return result;
	}
	
	public String getMiniAppUuid(long miniAppId) {
		// Stays null when no miniApp row has this id.
		String result = null;
		String selections[] = new String[1];
		selections[0] = Long.valueOf(miniAppId).toString();
		Cursor cursor = database.query("miniApp", miniAppColumns, "_id=?", selections, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("mapp_uuid"));
		}
		cursor.close();
		return result;
	}
	
	public Cursor getMiniAppDetails(boolean retrieveAll, long miniAppId) {
		String[] whereArgs = new String[1];
		whereArgs[0] = Long.valueOf(miniAppId).toString();
		String sql = "SELECT ";
		for (int counter = 0; counter < miniAppColumns.length; counter++) {
			if (counter > 0)
				sql += ",";
			sql += "a." + miniAppColumns[counter];
			// The mini app's _id is aliased to mapp_id, and the screen's _id to mapp_screen_id, so
			// they do not clash with the list item's _id in the result.
			if (miniAppColumns[counter].equals("_id"))
				sql += " AS mapp_id";
		}
		for (int counter = 0; counter < listItemColumns.length; counter++) {
			sql += ",i." + listItemColumns[counter];
		}
		for (int counter = 0; counter < screenColumns.length; counter++) {
			sql += ",s." + screenColumns[counter];
			if (screenColumns[counter].equals("_id"))
				sql += " AS mapp_screen_id";
		}
		// Inner joins mean a mini app without a matching list item or start screen is left out of
		// the result.
		sql += " FROM miniApp as a JOIN listItem as i ON i._id=a.mapp_listitem_id JOIN miniAppScreen as s ON s._id=a.mapp_start_screen_id";
		if (retrieveAll == false) {
			sql += " WHERE a._id=?";
		}
		sql += " ORDER BY mmi_title";
		// The argument array is only passed when the WHERE placeholder was added. rawQuery needs
		// exactly as many arguments as there are placeholders.
		Cursor cursor = database.rawQuery(sql, retrieveAll?null:whereArgs);
		return cursor;
	}

    /**
     * Owns the schema: createTables issues every CREATE TABLE in one pass, so it must run only
     * against a database where none of these tables exist yet, or execSQL will fail on the first
     * duplicate name.
     */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		boolean isDefaultDb = false;
		/**
		 * The cache starts as an empty string rather than null.
		 */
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
			if (AppContextProvider.localMode)
			{
				long maxMillis = 0;
				if (AppUtils.isShareableType(AppContextProvider.getInstance().getUserType()))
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

                DeletedStore.setDeleted(ownerKey, true);
				// The query uses the same where clause and args as the delete below, so the log
				// covers exactly the rows about to be removed. It must run before the delete,
				// because afterwards the rows are gone.
				Cursor c = db.query(true, tableName, new String [] { "_id", "created_version" }, whereClause, whereArgs, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					// created_version is read as an int and compared to a long ceiling. Records
					// created after the ceiling are deleted without being logged.
					if (c.getInt(1) <= maxSync) {

                        DeletedStore.addDeletedId(ownerKey, c.getLong(0), tableName);
					}
					c.moveToNext();
				}
				c.close();
			}	
			
			return db.delete(tableName, whereClause, whereArgs);
		}
		
		public long insertRecord(SQLiteDatabase db, String tableName, String dummyColumnNull, ContentValues tableValues) {

			if (AppContextProvider.localMode)
			{
				long maxMillis = 0;
				if (AppUtils.isShareableType(AppContextProvider.getInstance().getUserType()))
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

			if (AppContextProvider.localMode)
			{
				long maxMillis = 0;
				if (AppUtils.isShareableType(AppContextProvider.getInstance().getUserType()))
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

		private void createMiniAppTable(SQLiteDatabase db) {
			String c = "CREATE TABLE miniApp (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_listitem_id INTEGER,created_datetime DATETIME,mapp_icon_file TEXT,mapp_start_screen_id INTEGER, mapp_uuid TEXT,mapp_share_type INTEGER DEFAULT 0,mapp_shared_db_resid TEXT,mapp_shared_db_last_sync DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER,mapp_shared_db_last_sync_v INTEGER, FOREIGN KEY(mapp_listitem_id) REFERENCES listItem(_id), FOREIGN KEY(mapp_start_screen_id) REFERENCES miniAppScreen(_id));";
			db.execSQL(c);
		}

		private void createMiniAppGroupUserTable(SQLiteDatabase db) {
			String c = "CREATE TABLE miniAppGroupUser (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_gu_user_id INTEGER NOT NULL,mapp_gu_ug_id INTEGER NOT NULL,mapp_gu_owner BOOLEAN DEFAULT 0,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_gu_user_id) REFERENCES miniAppUser(_id) ON DELETE CASCADE,  FOREIGN KEY(mapp_gu_ug_id) REFERENCES miniAppUserGroup(_id) ON DELETE CASCADE);";
			db.execSQL(c);
		}

		private void createMiniAppUserGroupTable(SQLiteDatabase db) {
			String c = "CREATE TABLE miniAppUserGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_ug_mapp_id INTEGER NOT NULL,mapp_ug_name TEXT ,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER,mapp_ug_inv_only BOOLEAN DEFAULT 0, FOREIGN KEY(mapp_ug_mapp_id) REFERENCES miniApp(_id) ON DELETE CASCADE);";
			db.execSQL(c);
		}

		private void createMiniAppUserNotifTable(SQLiteDatabase db) {
			String c;
			c = "CREATE TABLE miniAppUserNotif (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_unotif_listitem_id INTEGER NOT NULL,mapp_unotif_user_id INTEGER NOT NULL ,mapp_unotif_cleared_date DATETIME,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_unotif_listitem_id) REFERENCES listItem(_id) ON DELETE CASCADE, FOREIGN KEY(mapp_unotif_user_id) REFERENCES miniAppUser(_id) ON DELETE CASCADE);";
			db.execSQL(c);
		}

		private void createMiniAppUserTable(SQLiteDatabase db) {
			String c = "CREATE TABLE miniAppUser (_id INTEGER PRIMARY KEY AUTOINCREMENT, mapp_user_mapp_id INTEGER NOT NULL,mapp_user_email TEXT COLLATE NOCASE,mapp_user_name TEXT,mapp_user_role INTEGER ,mapp_user_pwd TEXT,mapp_user_avatar TEXT,mapp_user_profile TEXT,mapp_user_advertiser BOOLEAN DEFAULT 0,mapp_user_ad_extra_json TEXT,mapp_user_ad_cat INTEGER,mapp_user_ad_title TEXT,mapp_user_no_ads_purchased BOOLEAN DEFAULT 0,created_datetime DATETIME,updated_datetime DATETIME,created_version INTEGER,updated_version INTEGER, FOREIGN KEY(mapp_user_mapp_id) REFERENCES miniApp(_id) ON DELETE CASCADE);";
			db.execSQL(c);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each numbered case applies one step only when newVersion is exactly the next
			// version, so a multi-version jump skips these legacy steps and only the range checks
			// below run.
			switch (oldVersion) {
			case 1:
				if (newVersion != 2) {
					break;
				}
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_todo_due_date DATETIME;");
				break;
			case 2:
				if (newVersion != 3) {
					break;
				}
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_contact TEXT;");
				break;
			case 3:
				if (newVersion != 4) {
					break;
				}
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_media_audio_file TEXT;");
				break;
			case 4:
				if (newVersion != 5) {
					break;
				}
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_media_video_file TEXT;");
				break;
			case 5:
				if (newVersion != 6) {
					break;
				}
				db.execSQL("CREATE TABLE notepad (_id INTEGER PRIMARY KEY AUTOINCREMENT, npd_text TEXT, npd_updated_datetime DATETIME);");
				break;
			case 6:
				if (newVersion != 7) {
					break;
				}
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_website TEXT;");
				break;
			case 7:
				if (newVersion != 8) {
					break;
				}
				db.execSQL("ALTER TABLE listConfigFields ADD COLUMN mmcfg_fld_datetime_default BOOLEAN;");
				break;
			// Versions 8 and 11 share one step that drops and recreates listChartSelections; any
			// rows already in that table are lost.
			case 8:
			// Only an exact upgrade to 13 rebuilds the chart table; a jump from 8 or 11 to any
			// other version leaves it unchanged.
			case 11:
				if (newVersion != 13) {
					break;
				}
				db.execSQL("DROP TABLE IF EXISTS listChartSelections;");
				db.execSQL("CREATE TABLE listChartSelections (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "mmchrt_mmi_item_id INTEGER " + "NOT NULL," + "mmchrt_type INTEGER," + "mmchrt_xaxis INTEGER," + "mmchrt_yaxis1 INTEGER," + "mmchrt_yaxis2 INTEGER," + "mmchrt_yval2 INTEGER," + "mmchrt_yval3 INTEGER," + "mmchrt_yval4 INTEGER," + "mmchrt_yval5 INTEGER," + "mmchrt_pie INTEGER, " + "FOREIGN KEY(mmchrt_mmi_item_id) REFERENCES " + "listItem(_id) ON DELETE CASCADE);");
				break;
			// Versions 12 and 13 both add mmi_chart_shortcut, but only when the target is exactly
			// 14.
			case 12:
			case 13:
				if (newVersion != 14)
					break;
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_chart_shortcut BOOLEAN DEFAULT 0;");
				break;
			case 14:
				if (newVersion != 15)
					break;
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_slideshow_shortcut BOOLEAN DEFAULT 0;");
				break;
			case 15:
				if (newVersion != 16)
					break;
				// These renames bring the stored field type strings in line with the current
				// names; rows holding any other string are left as they are.
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Number entry' WHERE mmcfg_fld_type='Number';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Select from list' WHERE mmcfg_fld_type='Selection from list';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Select from current list' WHERE mmcfg_fld_type='Selection from current list';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Calculation (item)' WHERE mmcfg_fld_type='Number (calculated)';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Calculation (running)' WHERE mmcfg_fld_type='Number (running)';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Calculation (final)' WHERE mmcfg_fld_type='Number (final)';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type='Calculation (function)' WHERE mmcfg_fld_type='Number (function)';");
				break;

			// Versions 16 to 18 fill the integer type columns from the text type names, so the
			// names returned by getFieldTypeName must match the strings stored in the rows. The
			// renames in the 15 to 16 step come first for that reason.
			case 16:
			case 17:
			case 18:
				if (newVersion != 19) {
					break;
				}
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=1 WHERE mmcfg_fld_type='" + getFieldTypeName(1) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=2 WHERE mmcfg_fld_type='" + getFieldTypeName(2) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=3 WHERE mmcfg_fld_type='" + getFieldTypeName(3) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=4 WHERE mmcfg_fld_type='" + getFieldTypeName(4) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=5 WHERE mmcfg_fld_type='" + getFieldTypeName(5) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=6 WHERE mmcfg_fld_type='" + getFieldTypeName(6) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=7 WHERE mmcfg_fld_type='" + getFieldTypeName(7) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=8 WHERE mmcfg_fld_type='" + getFieldTypeName(8) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=9 WHERE mmcfg_fld_type='" + getFieldTypeName(9) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=10 WHERE mmcfg_fld_type='" + getFieldTypeName(10) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=11 WHERE mmcfg_fld_type='" + getFieldTypeName(11) + "';");
				db.execSQL("UPDATE listConfigFields SET mmcfg_fld_type_value=12 WHERE mmcfg_fld_type='" + getFieldTypeName(12) + "';");

				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=1 WHERE mmcfg_ifld_type='" + getFieldTypeName(1) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=2 WHERE mmcfg_ifld_type='" + getFieldTypeName(2) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=3 WHERE mmcfg_ifld_type='" + getFieldTypeName(3) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=4 WHERE mmcfg_ifld_type='" + getFieldTypeName(4) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=5 WHERE mmcfg_ifld_type='" + getFieldTypeName(5) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=6 WHERE mmcfg_ifld_type='" + getFieldTypeName(6) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=7 WHERE mmcfg_ifld_type='" + getFieldTypeName(7) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=8 WHERE mmcfg_ifld_type='" + getFieldTypeName(8) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=9 WHERE mmcfg_ifld_type='" + getFieldTypeName(9) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=10 WHERE mmcfg_ifld_type='" + getFieldTypeName(10) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=11 WHERE mmcfg_ifld_type='" + getFieldTypeName(11) + "';");
				db.execSQL("UPDATE listConfigFieldImports SET mmcfg_ifld_type_value=12 WHERE mmcfg_ifld_type='" + getFieldTypeName(12) + "';");
				break;

			default:
				break;
			}

			// From here on, each step runs when the range from oldVersion to newVersion crosses
			// its version, so a long jump runs every later step in ascending order. Steps that
			// depend on earlier columns must stay below them.
			if (oldVersion < 21 && newVersion >= 21) {
				db.execSQL("ALTER TABLE notepad ADD COLUMN npd_screated_datetime DATETIME;");
			}
			if (oldVersion < 22 && newVersion >= 22) {
				// The inserted configuration's name comes from a string resource, so it is stored
				// in the device language at upgrade time.
				insertListConfiguration(db, false, 5, context.getString(com.catalistapp.mab.R.string.system_config_manual_list_name));
			}

			// The new column starts out null, so the following update copies the old yes/no
			// default flag into the new type column.
			if (oldVersion < 23 && newVersion >= 23) {
				db.execSQL("ALTER TABLE listConfiguration ADD COLUMN mmcfg_default_type INTEGER;");
				// ensure any existing default is set
				db.execSQL("UPDATE listConfiguration SET mmcfg_default_type=1 WHERE mmcfg_default_yesno=1;");
			}

			// audio
			if (oldVersion < 24 && newVersion >= 24) {
				insertDefaultConfiguration(db, 2);
			}

			// This relies on the step for version 24 having created a row with
			// mmcfg_default_type=2. The title is built by string concatenation, so a translated
			// name containing a quote would break the statement.
			if (oldVersion < 25 && newVersion >= 25) {
				db.execSQL("UPDATE listConfiguration SET mmcfg_title='" + context.getString(com.catalistapp.mab.R.string.default_config_audio_name) + "' WHERE mmcfg_default_type=2;");
			}


			System.out.println("onUpgrade() to v" + newVersion);

			if (oldVersion < 27 && newVersion >= 27) {
				insertDefaultConfiguration(db, 3);
			}

			// add reminders
			if (oldVersion < 28 && newVersion >= 28) {
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_remind BOOLEAN DEFAULT 0;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_remind_start_date DATETIME;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_remind_type INTEGER;");			
			}

			if (oldVersion < 29 && newVersion >= 29) {
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_remind_cleared_date DATETIME;");			
			}

			if (oldVersion < 30 && newVersion >= 30) {
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_remind_text TEXT;");			
			}

			if (oldVersion < 31 && newVersion >= 31) {
				insertDefaultConfiguration(db, 4);							
			}

			if (oldVersion < 32 && newVersion >= 32) {
				db.execSQL("ALTER TABLE listConfiguration ADD COLUMN mmcfg_description TEXT;");												
			}

			// The conditions switch from "< n" to "<= n" here. A database already at version 33 or
			// later is treated as still needing this step and every later one.
			if (oldVersion <= 33 && newVersion > 33) {
				// Tables are created in this order so that each table's foreign key targets are
				// declared first. Note that miniAppGroupUser is created before miniAppUserGroup,
				// which it references.
				createMiniAppTable(db);
				createMiniAppScreenTable(db);
				createMiniAppModuleTable(db);
				createMiniAppModScreenTable(db);
				createMiniAppMenuScreenTable(db);
				createMiniAppScreenPropertyTable(db);
				createMiniAppModulePropertyTable(db);
				createMiniAppPropertyTable(db);
				createMiniAppUserTable(db);
				createMiniAppUserNotifTable(db);
				createMiniAppGroupUserTable(db);
				createMiniAppUserGroupTable(db);
				// SQLite adds each column with its default value for existing rows, so every old
				// item gets these map settings.
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_map_lat DOUBLE DEFAULT 51.4778;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_map_long DOUBLE DEFAULT 0.0;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_map_zoom FLOAT DEFAULT 15.0;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_map_type INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE listItem ADD COLUMN updated_datetime DATETIME;");																
			}

			// The create statements already contain these later columns, so on a database that was
			// just created here the ALTER statements fail. Catching SQLException lets the upgrade
			// continue.
			if (oldVersion <= 34 && newVersion > 34) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_pwd TEXT;");	
				} catch (SQLException e) {
				}
			}

			// The miniAppUser statements share one try block, so the first failure skips the rest
			// of them. The listItem column is added in its own block.
			if (oldVersion <= 35 && newVersion > 35) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_avatar TEXT;");	
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_profile TEXT;");
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_advertiser BOOLEAN DEFAULT 0;");
				} catch (SQLException e) {
				}
				try {
					db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_status INTEGER;");																																				
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 36 && newVersion > 36) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_ad_extra_json TEXT;");															
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 37 && newVersion > 37) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_ad_cat INTEGER;");																										
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 38 && newVersion > 38) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_ad_title TEXT;");																										
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 39 && newVersion > 39) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_no_ads_purchased BOOLEAN DEFAULT 0;");																										
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 40 && newVersion > 40) {
				try {
					db.execSQL("ALTER TABLE miniAppGroupUser ADD COLUMN mapp_gu_owner BOOLEAN DEFAULT 0;");																										
				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 41 && newVersion > 41) {
				try {
					db.execSQL("ALTER TABLE miniAppModule ADD COLUMN mapp_module_is_usr_lvl BOOLEAN DEFAULT 0;");																										
				} catch (SQLException e) {
				}
			}

			// UTC columns are added and then filled from the text datetimes of existing items. An
			// SQLException from any step, including the ALTERs, silently skips the whole
			// conversion.
			if (oldVersion <= 42 && newVersion > 42) {
				try {
					db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_created_utc REAL;");																										
					db.execSQL("ALTER TABLE listItem ADD COLUMN mmi_updated_utc REAL;");

					// The query takes its column list from listItemColumns, so that list must
					// include _id, mmi_created_datetime and updated_datetime. Otherwise
					// getColumnIndex returns -1.
					Cursor cur = db.query("listItem", listItemColumns, null, null, null, null, null);
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						String createdDt = cur.getString(cur.getColumnIndex("mmi_created_datetime"));
						String updatedDt = cur.getString(cur.getColumnIndex("updated_datetime"));

						// rows from before updated_datetime was added have no dates to convert
						if (createdDt == null || updatedDt == null) {
							cur.moveToNext();
							continue;
						}

						long createdUtc=0, updatedUTC=0;
						try {
							// The text is parsed with DATETIME_FORMAT in the default time zone, so
							// the stored millisecond value depends on the device zone. For
							// example, "2020-01-01 00:00:00" in a UTC zone gives 1577836800000.
							createdUtc = new SimpleDateFormat(DATETIME_FORMAT).parse(createdDt).getTime();
							updatedUTC = new SimpleDateFormat(DATETIME_FORMAT).parse(updatedDt).getTime();
							int itemId = cur.getInt(cur.getColumnIndex("_id"));
							ContentValues valsItem = new ContentValues();
							valsItem.put("mmi_created_utc", createdUtc);
							valsItem.put("mmi_updated_utc", updatedUTC);
							// The update is keyed by _id while the cursor stays open over the same
							// table. Only the new UTC columns change, so the rows being walked
							// keep their positions.
							db.update("listItem", valsItem, "_id=" + itemId, null);
						} catch (ParseException e) {
							e.printStackTrace();
						}


						cur.moveToNext();
					}
					cur.close();

				} catch (SQLException e) {
				}
			}

			if (oldVersion <= 43 && newVersion > 43) {
				try {
					db.execSQL("ALTER TABLE miniAppUserGroup ADD COLUMN mapp_ug_inv_only BOOLEAN DEFAULT 0;");																										
				} catch (SQLException e) {
				}
			}

			// Table creation is wrapped like the column additions, so a failure here leaves the
			// upgrade standing without that table.
			if (oldVersion <= 44 && newVersion > 44) {
				try {
					createMiniAppScreenPropertyTable(db);				
				} catch (SQLException e) {
				}
			}
		}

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
            if (AppContextProvider.utcTimestampsEnabled) {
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
