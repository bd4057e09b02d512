/*
 * Keeps an audit trail on the device in its own SQLite database with two tables. auditItem is an
 * append-only log of coded events with text, and auditOneOff holds one row per code, overwritten
 * each time that code is recorded. Every row stores the app version name and a local timestamp
 * string. Write methods open the helper, write and close again, so each write stands alone; the
 * query methods instead need open() first and return cursors the caller must read before close().
 * Static helpers create a throwaway instance per call to log, trim, summarise or format rows for
 * TextViews, mapping codes to names through two fixed arrays.
 */
package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuditLog {

    /**
     * The format has fixed width with the largest unit first, so sorting the time column as text,
     * as the queries do, puts rows in time order.
     */
    public static String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Taken once at construction, so AppContextProvider must already hold a context before any
     * AuditLog is created.
     */
    private final Context context = AppContextProvider.getAppContext();

    private SQLiteDatabase database;

    private AuditDatabaseHelper dbHelper;

    // Category names for items.
    private static final String[] itemCategoryNames = { "OnStart",      "OnStop",       "Test",         "New template copy","Post dload"  // 0-4
                                                      , "App create failed", "App create OK", "Publish", "Recycle bmp", "Exception"    // 5-9
                                                      , "Send fail", "FG Svce" };                                                        // 10-11

    // Category names for one-offs.
    private static final String[] lifecycleCategoryNames = { "Registration complete",   "Last launch",          "Registration failed" };

    /**
     * Projection for auditItem queries; itemLabel reads type, text, version and time from it, and
     * the view binders read _id.
     */
    private static String[] itemColumns = { AuditDatabaseHelper._ID, AuditDatabaseHelper.COLUMN_NAME_TYPE,  AuditDatabaseHelper.COLUMN_NAME_SUB_TYPE,
                                                AuditDatabaseHelper.COLUMN_NAME_TEXT, AuditDatabaseHelper.COLUMN_NAME_VERSION, AuditDatabaseHelper.COLUMN_NAME_TIME };

    private static String[] oneOffColumns = { AuditDatabaseHelper._ID, AuditDatabaseHelper.COLUMN_NAME_TYPE,  AuditDatabaseHelper.COLUMN_NAME_VERSION, AuditDatabaseHelper.COLUMN_NAME_TIME };

    /**
     * queryItems(true) returns at most this many of the newest rows, and trimItems keeps at most
     * maxStoredItems rows.
     */
    private static int maxQueryItems = 20;
    private static int maxStoredItems = 2000;

    /**
     * Must run before queryItems, queryOneOffs or deleteOldest, because database stays null until
     * here. SQLite's foreign_keys setting applies per connection, which is why it is repeated on
     * every open.
     */
    public AuditLog open() {
        dbHelper = new AuditDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=ON;");
        return this;
    }

    public void insertItem(int code, int subCode, String text) {

        // Opens and closes the database itself, so callers need not call open(). Any exception,
        // including a failed open, is discarded and the event is not stored.
        try {
            open();

            ContentValues cv = new ContentValues();

            cv.put(AuditDatabaseHelper.COLUMN_NAME_TYPE, code);
            cv.put(AuditDatabaseHelper.COLUMN_NAME_SUB_TYPE, subCode);
            cv.put(AuditDatabaseHelper.COLUMN_NAME_TIME, getTimestampNow(timestampFormat));
            cv.put(AuditDatabaseHelper.COLUMN_NAME_TEXT, text);
            cv.put(AuditDatabaseHelper.COLUMN_NAME_VERSION, getAppVersion());

            database.insert(AuditDatabaseHelper.TABLE_NAME_ITEM, null, cv);

            close();
        } catch (Exception e) {
            // Failures while writing the audit log are ignored.
        }

    }

    public void clearItems() {
        open();
        // An empty where clause deletes every row. Unlike the insert methods, exceptions here
        // reach the caller.
        database.delete(AuditDatabaseHelper.TABLE_NAME_ITEM, "", null);
        close();
    }

    public void addTestItems() {
        // Writes 1000 rows with code 2, which categoryName shows as Test. Each insert opens and
        // closes the database separately.
        for (int i = 0; i < 1000; i++) {
            insertItem(2, 0, "test item");
        }
    }

    // insert or update
    public void upsertOneOff(int code) {
        try {
            open();

            ContentValues cv = new ContentValues();

            cv.put(AuditDatabaseHelper.COLUMN_NAME_TYPE, code);
            cv.put(AuditDatabaseHelper.COLUMN_NAME_TIME, getTimestampNow(timestampFormat));
            cv.put(AuditDatabaseHelper.COLUMN_NAME_VERSION, getAppVersion());

            // First see if the row exists and needs an update.
            String whereClause = AuditDatabaseHelper.COLUMN_NAME_TYPE + "=" + code;
            // Rows are matched by type code alone. A second recordOneOff with the same code
            // updates that row's time and version instead of adding another, so there is one row
            // per code.
            Cursor c = database.query(AuditDatabaseHelper.TABLE_NAME_ONEOFF, oneOffColumns, whereClause, null, null, null, null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(AuditDatabaseHelper._ID));
                whereClause = AuditDatabaseHelper._ID + "=" + id;
                database.update(AuditDatabaseHelper.TABLE_NAME_ONEOFF, cv, whereClause, null);
            } else {
                database.insert(AuditDatabaseHelper.TABLE_NAME_ONEOFF, null, cv);
            }

            c.close();

            close();
        } catch (Exception e) {
            // Failures while writing the audit log are ignored.
        }
    }

    public void close() {
        dbHelper.close();
    }

    public Cursor queryItems (boolean lastNOnly) {
        // Newest first by the time text; with lastNOnly the row limit is maxQueryItems, which is
        // 20, otherwise there is no limit.
        return database.query(
                AuditDatabaseHelper.TABLE_NAME_ITEM,  // The table to query
                itemColumns, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                AuditDatabaseHelper.COLUMN_NAME_TIME + " DESC", // The sort order
                lastNOnly ? String.valueOf(maxQueryItems) : null // The row limit
        );
    }

    public Cursor queryOneOffs () {
        // Returns every one-off row, newest first; the caller must read the cursor before close().
        return database.query(
                AuditDatabaseHelper.TABLE_NAME_ONEOFF,  // The table to query
                oneOffColumns, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                AuditDatabaseHelper.COLUMN_NAME_TIME + " DESC" // The sort order
        );
    }

    public static String categoryName(int catIndex){
        // An out-of-range code produces a placeholder instead of an exception, e.g. 12 gives "~
        // missing category 12 ~:".
        return (catIndex >= 0 && catIndex < itemCategoryNames.length) ?
                itemCategoryNames[catIndex] : "~ missing category " + catIndex + " ~:";
    }

    public static String lifecycleName(int catIndex){
        return (catIndex >= 0 && catIndex < lifecycleCategoryNames.length) ?
                lifecycleCategoryNames[catIndex] : "~ missing category " + catIndex + " ~:";
    }

    /**
     * Returns an empty string when the package manager cannot find this package.
     */
    private String getAppVersion() {
        String ver = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * A new SimpleDateFormat is made on each call, using the device's default locale and time
     * zone. Any exception yields the literal "date exception" instead of a time.
     */
    private static String getTimestampNow(String format){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            Date date = new java.util.Date();
            return dateFormat.format(date);
        } catch (Exception e){
            return "date exception";
        }
    }

    /**
     * Creates both tables the first time the database is opened.
     */
    private static class AuditDatabaseHelper extends SQLiteOpenHelper{

        static final String DATABASE_NAME = "listEngineAudit";
        static final int DATABASE_VERSION = 1;
        public static final String TABLE_NAME_ITEM = "auditItem";
        public static final String TABLE_NAME_ONEOFF = "auditOneOff";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_SUB_TYPE = "sub_type";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_TIME = "time";
        static final String _ID = "_id";

        private static final String CREATE_AUDIT_ITEM_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME_ITEM + " ("
                        + AuditDatabaseHelper._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AuditDatabaseHelper.COLUMN_NAME_TYPE + " INTEGER,"
                        + AuditDatabaseHelper.COLUMN_NAME_SUB_TYPE + " INTEGER,"
                        + AuditDatabaseHelper.COLUMN_NAME_TEXT + " STRING,"
                        + AuditDatabaseHelper.COLUMN_NAME_VERSION + " STRING,"
                        + AuditDatabaseHelper.COLUMN_NAME_TIME + " DATETIME"
                        + ");";

        private static final String CREATE_AUDIT_ONEOFF_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME_ONEOFF + " ("
                        + AuditDatabaseHelper._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AuditDatabaseHelper.COLUMN_NAME_TYPE + " INTEGER,"
                        + AuditDatabaseHelper.COLUMN_NAME_VERSION + " STRING,"
                        + AuditDatabaseHelper.COLUMN_NAME_TIME + " DATETIME"
                        + ");";

        public AuditDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, up here or down in onDowngrade, drops both tables and recreates
            // them empty, so all stored audit rows are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEM + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ONEOFF + ";");
            createTables(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEM + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ONEOFF + ";");
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            db.execSQL(CREATE_AUDIT_ITEM_TABLE);
            db.execSQL(CREATE_AUDIT_ONEOFF_TABLE);
        }
    }

    /**
     * Reads every item newest first and stops at the first row with code 9, Exception. The result
     * is that row's label plus a newline, or an empty string when there is none.
     */
    public static String getLastException() {
        AuditLog al = new AuditLog();
        al.open();
        Cursor c = al.queryItems(false);
        StringBuilder builder = new StringBuilder();

        c.moveToFirst();

        // Only the most recent exception item is taken.
        while (!c.isAfterLast()) {
            int code = c.getInt(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TYPE));
            if (code == 9) {
                builder.append(itemLabel(c)+"\n");
                break;
            }
            c.moveToNext();
        }

        al.close();

        return builder.toString();
    }

    public static String getItemsExceptExceptions() {
        AuditLog al = new AuditLog();
        al.open();
        // Only the newest maxQueryItems rows are fetched before code 9 rows are dropped, so e.g. 5
        // exception rows among the latest 20 leave 15 lines.
        Cursor c = al.queryItems(true);
        StringBuilder builder = new StringBuilder();

        c.moveToFirst();

        while (!c.isAfterLast()) {
            int code = c.getInt(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TYPE));
            if (code != 9) {
                builder.append(itemLabel(c)+"\n");
            }
            c.moveToNext();
        }

        al.close();

        return builder.toString();
    }

    /**
     * Delegates to insertItem, which opens and closes its own connection and swallows failures.
     */
    public static void logItem(int code, int subCode, String text, boolean setPreviousItem) {
        AuditLog ora = new AuditLog();
        ora.insertItem(code, subCode, text);
    }

    public static void logItemIfEnabled(int code, int subCode, String text, boolean setPreviousItem) {
        // The AppUtils.isAuditEnabled check runs on every call, so nothing is written while
        // auditing is off.
        if (AppUtils.isAuditEnabled(AppContextProvider.getAppContext())) {
            logItem(code, subCode, text, setPreviousItem);
        }
    }

    public static void trimItems() {
        AuditLog al = new AuditLog();
        al.open();
        Cursor c = al.queryItems(false);
        if (c != null && c.moveToFirst()) {
            // Row count minus maxStoredItems, e.g. 2150 rows gives 150 to delete, while 2000 or
            // fewer removes nothing. An empty table skips this, because moveToFirst fails.
            int nToDelete = c.getCount() - maxStoredItems;
            if (nToDelete > 0) {
                al.deleteOldest(nToDelete);
            }
        }
        al.close();
    }

    private void deleteOldest(int nToDelete) {
        // Removes nToDelete rows whose _id values are picked by a LIMIT subquery on the item
        // table. It relies on open() having set database.
        String sql = "_id IN (SELECT _id FROM " + AuditDatabaseHelper.TABLE_NAME_ITEM + " LIMIT " + String.valueOf(nToDelete) + ")";
        database.delete(AuditDatabaseHelper.TABLE_NAME_ITEM, sql, null);
    }

    public static void recordOneOff(int code) {
        AuditLog ora = new AuditLog();
        ora.upsertOneOff(code);
    }

    public static void bindOneOffView(Cursor c, TextView v) {
        // The row id is stored as a Long tag so a later handler can identify the row behind the
        // view.
        v.setTag((long) c.getInt(c.getColumnIndex(AuditDatabaseHelper._ID)));
        v.setText(oneOffLabel(c));
    }

    private static String oneOffLabel(Cursor c) {
        int type = c.getInt(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TYPE));
        String nameTime = lifecycleName(type);
        String time = c.getString(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TIME));
        String ver= c.getString(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_VERSION));
        // Formats the lifecycle name, a colon and a newline, then the version in parentheses
        // followed by the time.
        return nameTime + ":\n(" + ver + ") " + time;
    }

    public static void bindItemView(Cursor c, TextView v) {
        v.setTag((long) c.getInt(c.getColumnIndex(AuditDatabaseHelper._ID)));
        v.setText(itemLabel(c));
    }

    private static String itemLabel(Cursor c) {
        int type = c.getInt(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TYPE));
        String name = categoryName(type);
        String ver= c.getString(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_VERSION));
        String time = c.getString(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TIME));
        String text= c.getString(c.getColumnIndex(AuditDatabaseHelper.COLUMN_NAME_TEXT));
        // Gives name:text, a newline, then the version in parentheses and the time. Unknown codes
        // show categoryName's placeholder as the name.
        return name + ":" + text +"\n(" + ver + ") " + time;
    }



}
