package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;

public class ListDatabase {
	 private DatabaseHelper dbHelper;
	 private SQLiteDatabase database;
	 private final Context context;
	 
	 enum ColumnType {INTEGER,DATETIME,TEXT,BOOLEAN,DOUBLE,FLOAT,REAL}
	 

	public static String DATE_FORMAT="yyyy-MM-dd";
	 
	public static String DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";
	
	 static ColumnType[] screenColumnTypes = {
	       	ColumnType.INTEGER,ColumnType.TEXT,ColumnType.INTEGER,ColumnType.INTEGER,
						ColumnType.INTEGER, ColumnType.DATETIME, ColumnType.DATETIME,
						 ColumnType.INTEGER,ColumnType.INTEGER};
    
    
    static ColumnType[] listItemColumnTypes = {
	       	ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,
						ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.INTEGER,
						 ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.DATETIME,
						 ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER};
    
    
    static ColumnType[] CONFIGURATION_COLUMN_TYPES={
    	       	ColumnType.INTEGER,ColumnType.BOOLEAN,ColumnType.TEXT,ColumnType.DATETIME,
						ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,ColumnType.BOOLEAN,
						 ColumnType.INTEGER,ColumnType.TEXT,ColumnType.DATETIME,ColumnType.INTEGER,
						 ColumnType.INTEGER };
    
    static ColumnType[] listConfigurationColumnTypes={
	       	ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.DATETIME,ColumnType.TEXT,
						ColumnType.INTEGER, ColumnType.TEXT, ColumnType.INTEGER,
						 ColumnType.TEXT,ColumnType.DATETIME,ColumnType.DATETIME,ColumnType.INTEGER,
						 ColumnType.INTEGER,ColumnType.INTEGER};

    static ColumnType[] listConfigFieldColumnTypes={
	       	ColumnType.INTEGER, ColumnType.INTEGER,ColumnType.TEXT,ColumnType.TEXT,
						ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT,
						 ColumnType.TEXT,ColumnType.BOOLEAN,ColumnType.TEXT,ColumnType.INTEGER,
						 ColumnType.TEXT,ColumnType.BOOLEAN, ColumnType.DATETIME,
						 ColumnType.DATETIME,ColumnType.INTEGER,ColumnType.INTEGER
			};
    
    static ColumnType[] MOD_SCREEN_COLUMN_TYPES={
    	ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.TEXT,ColumnType.DATETIME,ColumnType.DATETIME,
    	ColumnType.INTEGER,ColumnType.INTEGER,ColumnType.BOOLEAN
    };
    

    private static String[] userGroupColumns = { "_id",
      "mapp_ug_mapp_id",
      "mapp_ug_name",
      "created_datetime",
      "updated_datetime",
      "created_version",
      "updated_version",
      "mapp_ug_inv_only"
      
    };
      private static String[] groupUserColumns = { "_id",
        "mapp_gu_user_id",
        "mapp_gu_ug_id",
        "mapp_gu_owner",
        "created_datetime",
        "updated_datetime",
        "created_version",
        "updated_version"
        
      };  
    
      private static String[] userNotifColumns = { "_id",
          "mapp_unotif_listitem_id",
          "mapp_unotif_user_id",
          "mapp_unotif_cleared_date",
          "created_datetime",
          "updated_datetime",
          "created_version",
          "updated_version"
          
        };
    private static String[] listConnectionColumns = { "_id",
     	"mmc_text",
     	"mmi_parent_id",
     	"mmi_child_id",
     	"mmc_connection_type",
    	"created_datetime",
    	"updated_datetime",
    	"created_version",
    	"updated_version"
    };

    private static String[] configurationColumns = {"_id",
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
     
      
    
    private static String[] listItemFieldColumns = { "_id",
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
		ArrayList<String>itemIdList=ListEngineUtils.splitStrings(listItemIds);
		String[] args = new String[itemIdList.size()];
		String placeHolderList=ListEngineUtils.fillPlaceholders(itemIdList, args);
		  
		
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
    	ListEngineUtils.unusedInit(appContext);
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
    	ListEngineUtils.unusedInit(appContext);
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
		ArrayList<String>itemIdList=ListEngineUtils.splitStrings(listItemIds);
	    String[] args = new String[itemIdList.size()];
	    String placeHolderList=ListEngineUtils.fillPlaceholders(itemIdList, args);
    
	    ContentValues values = new ContentValues();
	    values.put("mmi_todo",0);
	    values.putNull("mmi_todo_due_date");
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id IN("+placeHolderList+")", args);
	    
	}

	public void clearReminders(String listItemIds) {
		ArrayList<String>itemIdList=ListEngineUtils.splitStrings(listItemIds);
	    String[] args = new String[itemIdList.size()];
	    String placeHolderList=ListEngineUtils.fillPlaceholders(itemIdList, args);
    
	    ContentValues values = new ContentValues();
	    values.put("mmi_remind",0);
	    // Turning reminders off also clears both the start date and the cleared date for every
	    // listed item.
	    values.putNull("mmi_remind_start_date");
	    values.putNull("mmi_remind_cleared_date");
	    dbHelper.updateRecordVersioned(database,"listItem", values,
		    	   "_id IN("+placeHolderList+")", args);
	    
	}

}
