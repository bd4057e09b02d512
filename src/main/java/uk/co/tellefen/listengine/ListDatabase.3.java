package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.catalistapp.mab.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListDatabase {
  private final Context context;

  private DatabaseHelper dbHelper;
  private SQLiteDatabase db;

  public static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static String DATE_FORMAT = "yyyy-MM-dd";

  static enum ColumnType {
    INTEGER, DATETIME, TEXT, BOOLEAN, DOUBLE, FLOAT, REAL
  }

  static ColumnType[] listItemColumnTypes = new ColumnType[] { ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.INTEGER, ColumnType.DATETIME,
          ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };

  // Module columns
  static ColumnType[] MODULE_COLUMN_TYPES = new ColumnType[] { ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME,
          ColumnType.DATETIME, ColumnType.DATETIME };

  // List configuration columns
  static ColumnType[] CONFIGURATION_COLUMN_TYPES = new ColumnType[] { ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.TEXT,
          ColumnType.DATETIME, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,
          ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.DATETIME,
          ColumnType.INTEGER, ColumnType.INTEGER };

  static ColumnType[] listConfigurationColumnTypes = {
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

  static ColumnType[] listConfigFieldColumnTypes = new ColumnType[] { ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT, ColumnType.TEXT,
          ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.TEXT,
          ColumnType.BOOLEAN, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER
  };

  static ColumnType[] MOD_SCREEN_COLUMN_TYPES = new ColumnType[] { ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.TEXT, ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.BOOLEAN };

  static ColumnType[] LIST_CHART_TYPES = new ColumnType[] { ColumnType.INTEGER, ColumnType.INTEGER,
          ColumnType.INTEGER, ColumnType.TEXT, ColumnType.BOOLEAN, ColumnType.INTEGER, ColumnType.BOOLEAN,
          ColumnType.DATETIME, ColumnType.DATETIME, ColumnType.INTEGER, ColumnType.INTEGER };

  //Item connection columns
  private static String[] connectionColumns = new String[] {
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

  private static String[] configurationColumns = new String[] {
    "_id",
    "mmcfg_default_yesno",  // 1 if this configuration is a default configuration
    "mmcfg_title",
    "mmcfg_created_datetime",
    "mmcfg_valid_yesno",      // Boolean YesNo
    "mmcfg_ordering",
    "mmcfg_todo_list",
    "mmcfg_system_list",
    "mmcfg_default_type",
    "mmcfg_description",
    "updated_datetime",
    "created_version",
    "updated_version"
  };

  // Configuration field import columns
  private static String[] configFieldColumns = new String[] {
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

  // List item field values
  private static String[] listItemFieldColumns = new String[] {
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
    dbHelper.updateRecordVersioned(db, "listItem", values, "_id=?", whereArgs);
  }

  public void setListItemWebsite(long listItemId, String url) {
    String[] whereArgs = { Long.valueOf(listItemId).toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_website", url);
    dbHelper.updateRecordVersioned(db, "listItem", values, "_id=?", whereArgs);
  }

  public void setListItemTitle(Integer listItemId, String title) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_title", title);
    dbHelper.updateRecordVersioned(db, "listItem", values, "_id=?", whereArgs);
  }

  public boolean updateListItemNotes(Integer listItemId, String notes) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_notes", notes);
    // True only when the helper reports exactly one updated row. Zero rows, such as an unknown id,
    // gives false.
    return dbHelper.updateRecordVersioned(db, "listItem", values, "_id=?", whereArgs) == 1;
  }

  public boolean updateListItemContact(Integer listItemId, String contact) {
    String[] whereArgs = { listItemId.toString() };

    ContentValues values = new ContentValues();
    values.put("mmi_contact", contact);
    return dbHelper.updateRecordVersioned(db, "listItem", values, "_id=?", whereArgs) == 1;
  }

  // Delete a list item
  public int deleteListItem(long id) {
    // The numeric id is concatenated into the clause. Returns the helper's count of deleted rows.
    return dbHelper.deleteRecords(db, "listItem", "_id=" + id, (String[]) null);
  }

  // Find the unique parent item id that is the parent of the passed child id
  public int findParentItemId(Integer childId) {
    int parentId = ListConstants.NO_PARENT_ID;
    String[] ids = new String[] { childId.toString() };
    // Only connections with mmc_connection_type=1 are considered.
    Cursor cur = db.query("listConnection", connectionColumns, "mmc_connection_type=1 AND mmi_child_id=?", ids,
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

    long id = dbHelper.insertRecord(db, "listConfigFields", null, values);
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
    dbHelper.updateRecordVersioned(db, "listConfigFields", values, "_id=?", ids);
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
    Cursor cur = db.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_id=? AND " +
      "mmcfg_ifld_config_fld_id=? AND mmcfg_ifld_import_config_fld_id=?", whereArgValues, null, null, null);
    boolean more = cur.moveToFirst();
    if (!more) {
      // No existing record
      id = dbHelper.insertRecord(db, "listConfigFieldImports", null, values);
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
    
    return db.rawQuery(queryString, selectionArgs);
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

    return dbHelper.insertRecord(db, "listConfiguration", null, values);
  }

  // Update a list configuration
  public void updateListConfiguration(Integer idNumber, int newOrdering, String title, boolean todoYesNo, String description) {
    String[] ids = { idNumber.toString() };
      
    ContentValues values = new ContentValues();
    values.put("mmcfg_title", title);
    values.put("mmcfg_ordering", newOrdering);
    values.put("mmcfg_todo_list", todoYesNo);
    values.put("mmcfg_description", description);
    dbHelper.updateRecordVersioned(db, "listConfiguration", values, "_id=?", ids);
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

    return db.rawQuery(querySql, null);
  }

  // Query all system list configurations
  public Cursor querySystemListConfigurations() {
    String select = "mmcfg_system_list=1";
    // Rows are returned in no specified order.
    return db.query("listConfiguration", configurationColumns, select, null, null, null, null);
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

    return db.rawQuery(queryString, null);
  }

  public Cursor queryConfigFieldImports(Integer configId) {
    String[] selectionArgs = { configId.toString() };
    
    // Returns every import row for the configuration, of any type value.
    return db.query("listConfigFieldImports", configFieldColumns, "mmcfg_ifld_config_id=?", selectionArgs, null, null, null);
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
    
    return db.rawQuery(queryString, null);
  }

  // Delete a configuration
  public void deleteListConfiguration(Integer idNumber) {
    // The id is concatenated into the clause. A null idNumber produces the text "null" rather than
    // throwing.
    dbHelper.deleteRecords(db, "listConfiguration", "_id=" + idNumber, (String[]) null);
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
    return db.query("listConfigFields", listConfigFieldColumns, selection, selectionArgs, null, null,
      "mmcfg_fld_seqnum");
  }

  // Query a specific config field
  public Cursor queryConfigField(Integer configFldId) {
    String[] selectionArgs = { configFldId.toString() };
    return db.query("listConfigFields", listConfigFieldColumns, "_id=?", selectionArgs, null, null, null);
  }

  // Query a specific config
  public Cursor queryListConfiguration(Integer configId) {
    String[] selectionArgs = { configId.toString() };
    return db.query("listConfiguration", configurationColumns, "_id=?", selectionArgs, null, null, null);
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

    return db.rawQuery(querySql, selectionArgs);
  }
}
