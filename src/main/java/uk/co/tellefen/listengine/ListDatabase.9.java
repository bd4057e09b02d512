package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.catalistapp.mab.R;

public class ListDatabase{

	enum ColumnType {INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL};

	private DatabaseHelper dbHelper;

	public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final Context context;
	private SQLiteDatabase database;
	static ColumnType[] miniAppColumnTypes = new ColumnType[] {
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
		ColumnType.INTEGER
	};
	static ColumnType[] MODULE_COLUMN_TYPES = new ColumnType[] {
			ColumnType.INTEGER, ColumnType.TEXT,
			ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.DATETIME
	};

	static ColumnType[] CONFIGURATION_COLUMN_TYPES = new ColumnType[] {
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
		ColumnType.INTEGER
	};
	
	static ColumnType[] listConfigurationColumnTypes = new ColumnType[] {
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
		ColumnType.INTEGER
	};

	static ColumnType[] listConfigFieldColumnTypes = new ColumnType[] {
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
			ColumnType.INTEGER
	};
	
	static ColumnType[] MOD_SCREEN_COLUMN_TYPES = new ColumnType[] {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.TEXT,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.BOOLEAN,
	};
	static ColumnType[] MAPP_MODULE_TYPES = new ColumnType[] {
	ColumnType.INTEGER,
	ColumnType.INTEGER,
	ColumnType.INTEGER,
	ColumnType.BOOLEAN,
	ColumnType.DATETIME,
	ColumnType.DATETIME,
	ColumnType.INTEGER,
	ColumnType.INTEGER
	};

	static ColumnType[] SCREEN_COLUMN_TYPES = new ColumnType[] {
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.INTEGER,
		ColumnType.DATETIME,
		ColumnType.DATETIME,
		ColumnType.INTEGER,
		ColumnType.INTEGER
	};

	static ColumnType[] APP_COLUMN_TYPES = new ColumnType[] {
	ColumnType.INTEGER,
	ColumnType.INTEGER,
	ColumnType.INTEGER,
	ColumnType.INTEGER,
	ColumnType.TEXT,
	ColumnType.INTEGER,
	ColumnType.DATETIME,
	ColumnType.DATETIME,
	ColumnType.INTEGER,
	ColumnType.INTEGER
	};

	private static String[] screenColumns = new String[] {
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

	private static String[] moduleColumns = new String[] {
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

	private static String[] modulePropertyColumns = new String[] {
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

	private static String[] propertyColumns = new String[] {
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

	private static String[] screenPropertyColumns = new String[] {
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

	private static String[] moduleScreenColumns = new String[] {
		"_id",
		"mapp_modscreen_module_id",
		"mapp_modscreen_screen_id",
		"mapp_modscreen_module_position",
		"created_datetime",
		"updated_datetime",
		"created_version",
		"updated_version"
	};	
	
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
		ArrayList<Integer> typeCodes = AppUtils.getPropertyTypeCodes(17);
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
				MediaPropertyParser media = MediaPropertyParser.fromJson(new JSONObject(fromJson));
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
		ArrayList<Integer> typeCodes = AppUtils.getPropertyTypeCodes(propertyType);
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
		ArrayList<Integer> typeCodes = AppUtils.getPropertyTypeCodes(propertyType);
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
		ArrayList<Integer> typeCodes = AppUtils.getPropertyTypeCodes(propertyType);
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

	
}
