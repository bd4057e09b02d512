package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ListDatabase {
	public static String DATETIME_FORMAT= "yyyy-MM-dd HH:mm:ss";
	public static String DATE_FORMAT= "yyyy-MM-dd";

	/**
	 * Each *_TYPES array lists one type per column, in order. Its length and order must stay in
	 * step with the matching column-name array.
	 */
	static ColumnType[] MAPP_MODULE_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};

	static ColumnType[] MAPP_MODULE_PROPERTY_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};

	static ColumnType[] MINI_APP_USER_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.TEXT,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	
	static ColumnType[] NOTEPAD_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};

	static enum ColumnType {
		INTEGER,
		DATETIME,
		TEXT,
		BOOLEAN,
		DOUBLE,
		FLOAT,
		REAL
	};

	static ColumnType[] LIST_CHART_TYPES= {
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

	static ColumnType[] MAB_CHART_TYPES= {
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

	static ColumnType[] SCREEN_COLUMN_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	
	static ColumnType[] APP_COLUMN_TYPES= {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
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

	static ColumnType[] miniAppColumnTypes= {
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

	static ColumnType[] listItemColumnTypes= {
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
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
	};
	
	static ColumnType[] listConfigFieldColumnTypes= {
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

	private static String [] listItemFieldColumns= { "_id", "mmi_item_id", "mmi_fld_item_config_id",
		"mmi_fld_item_config_fld_id", "mmi_fld_item_text", "mmi_fld_item_tickbox", "mmi_fld_item_datetime",
		"mmi_fld_item_selection_id", 
		"created_datetime", "updated_datetime",
		"created_version", "updated_version", 
		};

	private static String [] configFieldColumns= { "_id", "mmcfg_ifld_config_id",
		"mmcfg_ifld_config_fld_id", "mmcfg_ifld_import_config_fld_id", "mmcfg_ifld_type", "mmcfg_ifld_type_value",
		"created_datetime", "updated_datetime", "created_version",
		"updated_version" };

	private static String [] miniAppColumns= {
		"_id", "mapp_listitem_id", "created_datetime",
		"mapp_icon_file", "mapp_start_screen_id", "mapp_uuid", "mapp_share_type",
		"mapp_shared_db_resid", "mapp_shared_db_last_sync", 
		"updated_datetime", "created_version",
		"updated_version", "mapp_shared_db_last_sync_v"
	};

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private final Context context;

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
	    // The field id is bound first and the item id second. The WHERE clause names mmi_item_id
	    // first, so the first "?" receives the field id.
	    selectionArgs[0]= String.valueOf(fieldId);
	    selectionArgs[1]= String.valueOf(itemId);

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
		Cursor cursor= queryConfigFields(fieldId, true);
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
}
