package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ListDatabase {

	/**
	 * Each array lists the column types of one table in column order, starting with _id. An entry
	 * added or removed here must match the order of that table's column list.
	 */
	static ColumnType[] miniAppColumnTypes = { ColumnType.INTEGER, // id
			ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN,
			ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER,
			ColumnType.INTEGER };

	static ColumnType[] screenColumnTypes = {
		ColumnType.INTEGER, // id
		ColumnType.TEXT,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static ColumnType[] listItemColumnTypes = {
		ColumnType.INTEGER, // id
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};

	static ColumnType[] MODULE_COLUMN_TYPES = {
		ColumnType.INTEGER, // id
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.DATETIME
	};

	static ColumnType[] CONFIGURATION_COLUMN_TYPES = {
		ColumnType.INTEGER, // id
		ColumnType.BOOLEAN,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.BOOLEAN,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.BOOLEAN,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static ColumnType[] listConfigurationColumnTypes = {
		ColumnType.INTEGER, // id
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.TEXT,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static ColumnType[] listConfigFieldColumnTypes = {
		ColumnType.INTEGER, // id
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

	static ColumnType[] LIST_CHART_TYPES = {
		ColumnType.INTEGER, // id
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.BOOLEAN,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static ColumnType[] SCREEN_COLUMN_TYPES = {
		ColumnType.INTEGER, // id
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static enum ColumnType {
		INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL
	};

	/**
	 * These names must stay in the same order as the matching type array for this table.
	 */
	private static String[] connectionColumns = { "_id", "mmc_text", "mmi_parent_id", "mmi_child_id", "mmc_connection_type", "created_datetime", "updated_datetime",
			"created_version", "updated_version" };

	/**
	 * This format is used to parse stored datetime text into epoch milliseconds during the
	 * upgrade. It must match how datetimes are written.
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String DATE_FORMAT = "yyyy-MM-dd";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		boolean isDefaultDb = false;
		/**
		 * The cache starts as an empty string rather than null.
		 */
		private String cachedOwnerKey = "";
		Context context;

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
				createMiniAppStateTable(db);
				createMiniAppModStateTable(db);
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

			// These statements share one try block, so the first failure skips the rest. If a
			// miniAppUser column already exists, mmi_status is never added to listItem.
			if (oldVersion <= 35 && newVersion > 35) {
				try {
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_avatar TEXT;");	
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_profile TEXT;");
					db.execSQL("ALTER TABLE miniAppUser ADD COLUMN mapp_user_advertiser BOOLEAN DEFAULT 0;");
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

	}

}
