package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.catalistapp.mab.R;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListDbAdapter {
	
	static ColumnType miniAppColumnTypes[] = {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	static ColumnType screenColumnTypes[] = {
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	static ColumnType MODULE_COLUMN_TYPES[] = {
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
	};
	static ColumnType CONFIGURATION_COLUMN_TYPES[] = {
		ColumnType.INTEGER,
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
		ColumnType.INTEGER,
	};
	static ColumnType listConfigurationColumnTypes[] = {
		ColumnType.INTEGER,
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
		ColumnType.INTEGER,
	};
	static ColumnType listConfigFieldColumnTypes[] = {
		ColumnType.INTEGER,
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
		ColumnType.INTEGER,
	};
	static ColumnType MOD_SCREEN_COLUMN_TYPES[] = {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
	};
	static ColumnType MAPP_MODULE_TYPES[] = {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	static ColumnType propertyColumnTypes[] = {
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
	/**
	 * Each *ColumnTypes array lists one type per column, in table column order.
	 */
	enum ColumnType {
		INTEGER,
		DATETIME,
		TEXT,
		BOOLEAN,
		DOUBLE,
		FLOAT,
		REAL,
	}
	private static String miniAppColumns[] = {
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
		"mapp_shared_db_last_sync_v",
	};

	private static String screenColumns[] = {
		"_id",
		"mapp_screen_mapp_id",
		"mapp_screen_layout_screen",
		"mapp_screen_title",
		"mapp_screen_seqnum",
		"mapp_screen_virtual",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version",
	};
	private static String connectionColumns[] = {
		"_id",
		"mmc_text",
		"mmi_parent_id",
		"mmi_child_id",
		"mmc_connection_type",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version",
	};
	private static String configFieldColumns[] = {
		"_id",
		"mmcfg_ifld_config_id",
		"mmcfg_ifld_config_fld_id",
		"mmcfg_ifld_import_config_fld_id",
		"mmcfg_ifld_type",
		"mmcfg_ifld_type_value",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version",
	};
	
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * The pattern gives 19-character sortable timestamps with a 24-hour clock.
	 */
	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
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
					long newId = IdMapping.lookupToId(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.lookupToId(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand2_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.lookupToId(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_seln_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.lookupToId(fieldIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand2_seln_config_fld_id", newId);
		            	needToUpdate = true;
					}
				}
        	    // Import references are remapped through fieldImportIdMap, not fieldIdMap, because
        	    // they name rows in listConfigFieldImports.
        	    fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand1_config_ifld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.lookupToId(fieldImportIdMap, fldVal);
					if (newId != -1) {
		            	values.put("mmcfg_fld_operand1_config_ifld_id", newId);
		            	needToUpdate = true;
					}
				}
				fldVal = cursor.getInt(cursor.getColumnIndex("mmcfg_fld_operand2_config_ifld_id"));
				if (fldVal != 0) {
					long newId = IdMapping.lookupToId(fieldImportIdMap, fldVal);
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
							long newId = IdMapping.lookupToId(fieldIdMap, fldVal);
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

}
