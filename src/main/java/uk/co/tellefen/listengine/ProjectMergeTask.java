/*
 * Merges one shared project database into another: rows added, changed or deleted in a source
 * database since its last sync version are applied to a target database. doSync runs a fixed
 * sequence of steps. It validates the target, finds source rows the target lacks, inserts newly
 * created rows and records how their ids change, saves changed rows, rewrites references to the
 * remapped ids, applies stored deletions, purges stale rows and shares any referenced files. The
 * unsynced, mappings, changes and deletes lists are filled by earlier steps and read by later
 * ones, so the order of these calls matters. The result then decides whether an upload is needed
 * and whether the auto-lock is released.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.util.Log;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background sync task whose step methods communicate through the list fields below. The listener
 * gets start, progress and finish callbacks.
 */
public class ProjectMergeTask extends AsyncLoadTask {
    /**
     * Tables processed by every per-table loop, in this order; loops stop at tableCount rather
     * than the array length.
     */
    static final String[] tableNames = new String[]{
            "miniApp", "miniAppScreen", "miniAppModule", "miniAppModScreen",
            "miniAppMenuScreen", "miniAppModuleProperty", "miniAppProperty",
            "miniAppScreenProperty", "miniAppUser", "miniAppUserGroup", "miniAppGroupUser",
            "miniAppUserNotif", "listItem", "listConnection", "listConfiguration",
            "listConfigFields", "listItemFields", "listConfigFieldImports",
            "listChartSelections", "mabChartSelections"
    };

    /** Number of tables to sync. The last table is only included when
     * SelectGraphSpecs.useNewSpecs is set. */
    static final int tableCount = SelectGraphSpecs.useNewSpecs ? tableNames.length : tableNames.length - 1;
    /**
     * Per-table ids of source rows active at the last sync that have no row with the same id in
     * the target; filled by collectUnsynced and read by collectChanges.
     */
    ArrayList<TableChanges> unsynced;
    /**
     * Per-table ids taken from the deleted-row store for this owner; filled by applyDeletions and
     * checked when deciding whether anything changed.
     */
    ArrayList<TableChanges> deletes;
    /**
     * Per-table ids of rows that collectChanges saved into the target, or every active row when
     * isLocalOnly is true.
     */
    ArrayList<TableChanges> changes;
    /**
     * Per-table source-to-target id pairs for newly created rows, built by createMappings;
     * TableMapping's constructor appends itself here, so this list must exist before any
     * TableMapping is made.
     */
    ArrayList<TableMapping> mappings;

    /**
     * Target database file; opened by name in doSync and copied into the database folder after a
     * successful merge.
     */
    protected final File file;
    final SyncListener listener;
    private String note = "";
    private long syncStart = -1;
    /**
     * Timestamp taken in onPreExecute and written as the updated datetime of each row that
     * createMappings inserts.
     */
    String stamp = "";
    long projectId;
    /**
     * Reset to false at the start of doSync; while false, doSync works out hasChanges, and
     * finishSync reports "Continuing" when it is true.
     */
    boolean continuing = false;
    /**
     * Set only when the target database fails validation; it makes finishSync call onSyncFailed
     * instead of onSyncFinished.
     */
    boolean aborted = false;
    /**
     * True only when the merge succeeded, changes were found and the project is not being shared;
     * while false, the auto-lock is released at the end of doSync.
     */
    boolean uploadRequired = false;
    /**
     * Set once any delete, change or mapping list holds at least one id.
     */
    boolean hasChanges = false;
    /**
     * When false, every merge step returns at once with success, so only validation, file
     * publishing, copying and lock handling take effect.
     */
    boolean mergeEnabled = false;
    /**
     * Project uuid read from the source database; it keys the deleted-row store and is compared
     * with the current user id in isOwnProject.
     */
    String owner = "";
    /**
     * Private and never assigned in this class, so finishSync always passes -1 as the version.
     */
    private long lastVersion = -1;
    /**
     * Name of the source database; left empty, it makes attachSource open the default database and
     * makes the copy step use getConsumeProdMessage() as the destination name.
     */
    String fileName = "";
    private String label = "";

    private int retryCount = 0;

    /**
     * Builds a task that leaves fileName empty, so the default database is used as the source.
     */
    public ProjectMergeTask(final SyncListener listener, File file, long projectId, boolean mergeEnabled){
        super(null, (boolean)false);
        this.listener = listener;
        this.file = file;
        this.projectId = projectId;
        this.mergeEnabled = mergeEnabled;
    }

    /**
     * Same as the shorter constructor but with an explicit source database name.
     */
    public ProjectMergeTask(final SyncListener listener, File file, long projectId, String fileName, boolean mergeEnabled){
        super(null, (boolean)false);
        this.listener = listener;
        this.file = file;
        this.projectId = projectId;
        this.mergeEnabled = mergeEnabled;
        // A null name keeps the empty default, so a null argument behaves like the shorter
        // constructor.
        if (fileName != null){
            this.fileName = fileName;
        }
    }


    @Override
    protected void onPreExecute(){
        // Captures one timestamp before the background work starts, so every inserted row gets the
        // same updated datetime.
        stamp = ListDatabase.formatNow(ListDatabase.DATETIME_FORMAT);
        if (!isLocalOnly()) {
            listener.onSyncStart();
        }
    }

    /**
     * If no filename has been supplied, the file associated with this App context is
     * attached as the input database. Otherwise the supplied file is attached.
     */
    void attachSource(ListDatabase db){
        // Compares against the empty default set in the field declaration; the two calls differ
        // only in the name and flag passed to AppUtils.openDatabase.
        if (fileName.equals("")){
            AppUtils.openDatabase(db, null, null);
        }
        else
            AppUtils.openDatabase(db, fileName, true);
    }

    /**
     * Runs the whole merge off the UI thread and returns whether every step that ran succeeded.
     * Any early exit still closes the databases that were opened and, when merging is enabled,
     * releases the auto-lock. Without a target file and outside local-only mode it returns false
     * and touches nothing.
     */
    @Override
    protected Boolean doSync(Boolean... down){
        boolean success = false;
        continuing = false;
        aborted = false;
        if (isLocalOnly() || file != null) {
            publishProgress(new String[]{AppContextProvider.getAppContext().getString(R.string.mab_general_starting)});
            ListDatabase listTarget = null;

            // Local-only runs never open a target; every later step then works on the source
            // alone, and listTarget stays null.
            if (!isLocalOnly()) {
                listTarget = new ListDatabase(AppContextProvider.getAppContext());
                AppUtils.openDatabase(listTarget, file.getName(), false);
                // An invalid target aborts before the source is opened; the project's resource id
                // is read first because the database is closed straight after.
                if (!AppUtils.isDatabaseValid(listTarget)) {
                    //we have an invalid database - return here
                    String targetResId = listTarget.getSharedDbResId(projectId);
                    listTarget.closeDatabase();
                    aborted = true;
                    if (mergeEnabled){
                        CatalistApi.setAutoLock(targetResId, false);
                    }
                    return false;
                }
            }

            // The source is opened after the target check, so a failed check never leaves the
            // source open.
            ListDatabase listSource = new ListDatabase(AppContextProvider.getAppContext());
            attachSource(listSource);
            // A value of -1 means no recorded sync version, which sends control to the else branch
            // below and skips the merge entirely.
            long lastSync = listSource.getSharedDbLastSyncVersion(projectId);
            final String resId = listSource.getSharedDbResId(projectId);
            // All three conditions must hold to merge; when any one fails, the else branch only
            // releases the lock and closes both databases.
            if (resId != null && lastSync != -1 && syncOptions.isConnected()) {
                // The owner must be set before applyDeletions and isSharing run, since both read
                // it.
                owner = listSource.getMiniAppUuid(projectId);
                SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
                try {
                    String strLastSync = listSource.getSharedDbLastSync(projectId);
                    if (strLastSync != null && !strLastSync.equals("")) {
                        // The parsed time is discarded; this call only checks that the stored
                        // last-sync text matches DATETIME_FORMAT, and a ParseException ends the
                        // sync before any row is written.
                        sdf.parse(strLastSync).getTime();
                    }
                } catch (ParseException pex){
                    pex.printStackTrace();
                    publishProgress(new String[]{"Failed to parse last sync date..."});
                    if (mergeEnabled){
                        CatalistApi.setAutoLock(resId, false);
                    }
                    listSource.closeDatabase();
                    if (listTarget != null){
                        listTarget.closeDatabase();
                    }
                    return success;
                }

                //mark up current and previously deleted rows with the correct version
                listSource.stampVersionsFromSync();

                /**
                 * We need to check that all the table rows updated in this
                 * version are present in the database we are syncing
                 */
                collectUnsynced(listSource, listTarget, lastSync);

                /**
                 * Next step is to build a list of items to be added to the source
                 * database that reflects what will be added when the files are merged
                 */
                success = createMappings(listSource, listTarget, lastSync);

                /**
                 * Next step is to build a list of table rows from the source that don't match
                 * those in the target
                 */
                if (success) {
                    // Runs after createMappings, so newly inserted rows are already in the target,
                    // and after collectUnsynced, whose list it needs to skip missing rows.
                    success = collectChanges(listSource, listTarget, lastSync);

                    /**
                     * Now remap id's so the transferred rows respect the source database
                     */
                    if (success) {

                        //remap all the id's we have retained for reference
                        if (!isLocalOnly()) {
                            // Needs both mappings and changes, because it looks up each table's
                            // ids in both lists to limit which target rows are rewritten.
                            success = remapReferences(listSource, listTarget);
                        }

                        //run through the deletes that are on the source, and delete the same rows
                        if (success && !isLocalOnly()) {
                            // Deletions run after inserts and updates, so a row created and
                            // deleted in the same period is removed from the target last.
                            success = applyDeletions(listSource, listTarget, lastSync);
                            if (success) {
                                // Runs only after deletions succeed, clearing target rows whose
                                // updated version is below their created version.
                                purgeStaleRows(listTarget);
                            }
                        }

                        if (success) {
                            // Reads file references from whichever database now holds the merged
                            // rows.
                            success = publishFiles(isLocalOnly() ? listSource : listTarget);
                        }
                    }
                }

                // Both databases are closed before the file copy below, so the copy reads a fully
                // written target file.
                publishProgress(new String[]{AppContextProvider.getAppContext().getString(R.string.mab_general_finishing)});
                if (!isLocalOnly()) {
                    listTarget.closeDatabase();
                }
                listSource.closeDatabase();

                if (!isLocalOnly()) {

                    /*
                     * next steps are to
                     * 1) copy the source database over the original one
                     * 2) flag whether an upload is required because changes were found
                     */
                    if (!isSharing()) {
                        // A failed merge never overwrites the database file, and a failed copy
                        // turns the result into failure.
                        if (success) {
                            try {
                                //copy source file over target file name
                                AppUtils.copyFile(file, new File(AppUtils.getDatabaseFolder(AppContextProvider.getAppContext()),
                                        fileName.equals("") ? AppContextProvider.getInstance().getConsumeProdMessage() : fileName));
                            } catch (IOException iex) {
                                iex.printStackTrace();
                                success = false;
                            }
                        }
                        // Any non-empty delete, change or mapping list counts as a change. For
                        // example, two ids in the listItem changes and nothing else sets
                        // hasChanges, and with success it makes uploadRequired true.
                        if (!continuing) {
                            if (deletes != null){
                                for (TableChanges tc : deletes) {
                                    if (tc.ids.size() > 0) {
                                        hasChanges = true;
                                        break;
                                    }
                                }
                            }
                            if (!hasChanges && changes != null){
                                for (TableChanges tc : changes) {
                                    if (tc.ids.size() > 0) {
                                        hasChanges = true;
                                        break;
                                    }
                                }
                            }
                            if (!hasChanges && mappings != null) {
                                for (TableMapping tm : mappings) {
                                    if (tm.items.size() > 0) {
                                        hasChanges = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Upload is required only when success and hasChanges are both true.
                        uploadRequired = (!success || !hasChanges) ? false : true;
                    }

                    //unlock if no upload is required
                    if (!uploadRequired && mergeEnabled) {
                        // When no upload follows, the lock is released here; when one does, it
                        // stays held.
                        CatalistApi.setAutoLock(resId, false);
                    }
                }
            }
            else {
                // resId may be null here, since a null resource id is one of the ways into this
                // branch.
                if (mergeEnabled){
                    CatalistApi.setAutoLock(resId, false);
                }
                listSource.closeDatabase();
                if (listTarget != null){
                    listTarget.closeDatabase();
                }
            }
        }

        // Stays false on every path that skips the merge; otherwise it holds the result of the
        // last step that ran.
        return success;
    }

    /**
     * Purge any rows with updated version less than created version
     */
    void purgeStaleRows(ListDatabase db){
        // Reads every row the query returns with -1 as the version bound and keeps the ids whose
        // updated_version is lower than created_version. For example, a row created at 5 and
        // updated at 3 is deleted.
        for (int t = 0; t < tableCount; t++){
            Cursor c = db.getRowsCreatedAfterVersion(tableNames[t], -1);
            ArrayList<Integer> rowsToDelete = new ArrayList<>();
            // Ids are gathered first and deleted only after the scan, so the cursor is never read
            // while rows are being removed.
            c.moveToFirst();
            while (!c.isAfterLast()){
                int createdVersion = c.getInt(c.getColumnIndex("created_version"));
                int updatedVersion = c.getInt(c.getColumnIndex("updated_version"));
                int id = c.getInt(c.getColumnIndex("_id"));
                if (updatedVersion < createdVersion) {
                    rowsToDelete.add(id);
                }
                c.moveToNext();
            }
            for (Integer id : rowsToDelete){
                try {
                    db.deleteRow(tableNames[t], (int) id, true);
                } catch (Exception ex) {
                    ;
                }
            }
            c.close();
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        // Casts the task result back to Boolean, because doSync's result comes back as Object.
        finishSync((Boolean) result);
    }

    @Override
    protected void finishSync(final Boolean result) {
        // The base class finishes first; then one listener callback is chosen from aborted,
        // isLocalOnly, continuing and uploadRequired.
        super.finishSync(result);
        if (listener != null) {
            if (aborted) {
                listener.onSyncFailed();
            }
            else {
                if (!isLocalOnly()) {
                    // The message is "Continuing" when continuing is set; otherwise it states
                    // whether an upload is required.
                    listener.onSyncFinished(result, (continuing ? "Continuing" :
                            (uploadRequired ? "Upload required" : "No upload required")), lastVersion);
                }
                else {
                    listener.onSyncFinished(result, "Sharing files", lastVersion);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // Casts to String[], which matches every publishProgress call in this class.
        reportProgress((String[])progress);
    }

    protected void reportProgress(String... progress){
        super.onProgressUpdate(progress);
        // Only the first message of each progress batch reaches the listener.
        if (progress != null)
            listener.onProgress(progress[0]);
    }

    /**
     * Rewrites references in the destination database so that fields and properties that still
     * hold the source id of a row inserted under a new id refer to that new id instead.
     */
    boolean remapReferences(ListDatabase source, ListDatabase dest){
        boolean success = true;
        // Nothing is rewritten when merging is off; the method reports success.
        if (!mergeEnabled){
            return true;
        }

        //find foreign key fields like items.to_menu_id that need remapping
        for (int t = 0; t < tableCount; t ++) {
            // Each foreign-key row gives a referencing column ("from") and the table it points to
            // ("table"). Both are kept in parallel lists, so index i pairs a column with its
            // target table.
            Cursor c = dest.getForeignKeys(tableNames[t]);
            TableLinks tl = new TableLinks(tableNames[t], new ArrayList<String>(), new ArrayList<String>());
            c.moveToFirst();
            while (!c.isAfterLast()) {
                tl.fromValues.add(c.getString(c.getColumnIndex("from")));
                tl.tableValues.add(c.getString(c.getColumnIndex("table")));
                c.moveToNext();
            }
            c.close();
            // Both lists were created just above, so this check always passes; an empty
            // foreign-key result simply skips the loop.
            if (tl.tableValues != null){
                int i = 0;
                Iterator<String> tables = tl.tableValues.iterator();
                while (tables.hasNext()){
                    String table = tables.next();
                    // Column names are read by index, in step with the table iterator, so the two
                    // lists must stay the same length.
                    String fromField = tl.fromValues.get(i);
                    TableMapping tm = findMapping(table);
                    if (tm != null){
                        // Sorts the referenced table's mappings in place into descending natural
                        // order before they are applied. The same list is later read by other
                        // steps and publishFiles.
                        Collections.sort(tm.items, Collections.reverseOrder());
                        //if the value in this field is one of the remapped ids for the table being
                        //pointed to, update the value in the destination table
                        for (IdMapping im : tm.items){
                            Long tNew = im.getValue();
                            Long tOld = im.getKey();
                            // The update is limited to rows of this table that were inserted or
                            // changed in this merge. The two comma-separated id lists are joined:
                            // mapping keys "3,4" plus changed ids "9" give "3,4,9", and a list
                            // that is empty on either side adds no comma.
                            if (tOld != tNew) {
                                TableMapping tm1 = findMapping(tableNames[t]);
                                String items = tm1.joinIds();
                                TableChanges tc1 = findChanges(tableNames[t]);
                                String unmappedItems = tc1.joinIds();
                                String allItems = items == null ? "" : items;
                                if (items != null && !items.equals("") && unmappedItems!= null && !unmappedItems.equals("")){
                                    allItems += ",";
                                }
                                if (unmappedItems != null)
                                    allItems += unmappedItems;
                                // The first failed update stops this table's loop and then the
                                // outer loop; the later property passes still run.
                                success = dest.updateFieldForIds(tableNames[t], fromField, allItems, tNew, tOld);
                                if (!success){
                                    Log.d("ProjectMerge", "update failed - stopping");
                                    break;
                                }
                            }
                        }
                    }
                    i++;
                    if (!success){
                        break;
                    }
                }
            }
            if (!success){
                break;
            }
        }

        // Module mappings decide which module properties are in scope for every property pass
        // below, through isModuleScoped.
        TableMapping mapItems = findMapping("miniAppModule");

        //change all module properties whose value refers to a remapped user group
        ArrayList<Integer> moduleItemTypes = AppUtils.getTypeIds(38);
        // User group mappings for property types given by AppUtils.getTypeIds(38); an integer
        // value equal to a mapping's new id is written back as that mapping's key.
        TableMapping tm = findMapping("miniAppUserGroup");
        for (int type : moduleItemTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));

                // A property is rewritten only if its module was inserted in this merge or the
                // property row itself was changed.
                boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);

                int integerValue = moduleProps.getInt(moduleProps.getColumnIndex("mapp_module_property_integer"));
                //find the user group with this id value and change it if we have a new set that corresponds
                if (found && tm != null){
                    for (IdMapping im : tm.items){
                        long tNew = im.getValue();
                        long tOld = im.getKey();
                        // The first matching mapping wins, and the inner loop stops after one
                        // write per property.
                        if (integerValue == tNew){
                            success = dest.setModuleProperty(moduleId, type, tOld, 1);
                            break;
                        }
                    }
                }
                moduleProps.moveToNext();
            }
        }

        // Same integer rewrite as the group pass above, but for property types from
        // getTypeIds(11), matched against screen mappings.
        ArrayList<Integer> moduleScreenTypes = AppUtils.getTypeIds(11);
        TableMapping screenMap = findMapping("miniAppScreen");
        for (int type : moduleScreenTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));
                boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);

                int integerValue = moduleProps.getInt(moduleProps.getColumnIndex("mapp_module_property_integer"));
                if (found && screenMap != null){
                    for (IdMapping im : screenMap.items){
                        long tNew = im.getValue();
                        long tOld = im.getKey();
                        if (integerValue == tNew){
                            success = dest.setModuleProperty(moduleId, type, tOld, 1);
                            break;
                        }
                    }
                }
                moduleProps.moveToNext();
            }
            moduleProps.close();
        }

        // Types from getTypeIds(13) and getTypeIds(34) share one pass, since both hold a
        // serialized ModuleRecord in the text column.
        ArrayList<Integer> moduleLinkTypes = AppUtils.getTypeIds(13);
        moduleLinkTypes.addAll(AppUtils.getTypeIds(34));
        for (int type : moduleLinkTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));
                boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);
                if (found) {
                    //module properties
                    String textValue = moduleProps.getString(moduleProps.getColumnIndex("mapp_module_property_text"));
                    // An empty text value is skipped before parsing.
                    if (!textValue.equals("")) {
                        //parse the value and replace any remapped ids with their new values
                        ModuleRecord ml = ModuleRecord.parse(textValue);
                        boolean found1 = false;
                        // Group records keep their module type; for other records the module type
                        // is matched against module mappings.
                        if (mapItems != null && !ml.isGroup()) {
                            long moduleType = ml.getModuleType();
                            for (IdMapping im : mapItems.items) {
                                long tNew = im.getValue();
                                long tOld = im.getKey();
                                if (moduleType == tNew) {
                                    ml.setModuleType((int) tOld);
                                    found1 = true;
                                    break;
                                }
                            }
                        }
                        // The record's module id is matched against screen mappings. If the module
                        // type and module id both match, both are replaced before a single save.
                        if (screenMap != null) {
                            long screenId = ml.getModuleId();
                            for (IdMapping im : screenMap.items) {
                                long tNew = im.getValue();
                                long tOld = im.getKey();
                                if (screenId == tNew) {
                                    ml.setModuleId((int) tOld);
                                    found1 = true;
                                    break;
                                }
                            }
                        }
                        // The record is serialized and saved only if at least one field changed;
                        // unchanged records are not written.
                        if (found1) {
                            //save it back to the map data field after putting the new id back in
                            success = dest.setModuleProperty(moduleId, type, ModuleRecord.serialize(ml), 0);
                        }
                    }
                }
                moduleProps.moveToNext();
            }
            moduleProps.close();
        }

        // Types from getTypeIds(16) hold an ItemRef, whose position is matched against module
        // mappings and replaced by the mapping's key.
        ArrayList<Integer> moduleListItemTypes = AppUtils.getTypeIds(16);
        for (int type : moduleListItemTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                String textValue = moduleProps.getString(moduleProps.getColumnIndex("mapp_module_property_text"));
                if (!textValue.equals("")){
                    long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                    long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));
                    boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);
                    if (found) {
                        //parse the reference into position and id
                        ItemRef ir = ItemRef.parse(textValue);
                        if (mapItems != null) {
                            int pos = ir.getPosition();
                            for (IdMapping im : mapItems.items) {
                                long tNew = im.getValue();
                                long tOld = im.getKey();
                                // The property is saved inside the loop, right after the first
                                // match, so each property is written at most once.
                                if (pos == tNew) {
                                    ir.setPosition((int) tOld);
                                    success = dest.setModuleProperty(moduleId, type, ItemRef.serialize(ir), 0);
                                    break;
                                }
                            }
                        }
                    }
                }
                moduleProps.moveToNext();
            }
            moduleProps.close();
        }

        // User mappings drive the three remaining passes, which rewrite user ids stored in contact
        // actions and screen properties.
        TableMapping userMap = findMapping("miniAppUser");
        ArrayList<Integer> userActionTypes = AppUtils.getTypeIds(22);
        for (int type : userActionTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));
                boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);
                if (found) {
                    String textValue = moduleProps.getString(moduleProps.getColumnIndex("mapp_module_property_text"));
                    if (!textValue.equals("")) {
                        try {
                            // The text is parsed as JSON into a ContactAction, whose timestamp
                            // field holds the user id compared below.
                            JSONObject jo = new JSONObject(textValue);
                            ContactAction ca = ContactAction.fromJson(jo);
                            if (ca != null && userMap != null) {
                                long userId = ca.getTimestamp();
                                for (IdMapping im : userMap.items) {
                                    long tNew = im.getValue();
                                    long tOld = im.getKey();
                                    if (userId == tNew) {
                                        ca.setTimestamp(tOld);
                                        success = dest.setModuleProperty(moduleId, type, ContactAction.toJson(ca).toString(), 0);
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                }

                moduleProps.moveToNext();
            }
            moduleProps.close();
        }

        ArrayList<Integer> userListActionTypes = AppUtils.getTypeIds(17);
        for (int type : userListActionTypes){
            Cursor moduleProps = dest.getModuleProperties(type);
            moduleProps.moveToFirst();
            while (!moduleProps.isAfterLast()){
                long propertyId = moduleProps.getLong(moduleProps.getColumnIndex("_id"));
                long moduleId = moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id"));
                boolean found = isModuleScoped(moduleProps, mapItems, propertyId, moduleId);
                if (found) {
                    String textValue = moduleProps.getString(moduleProps.getColumnIndex("mapp_module_property_text"));
                    if (!textValue.equals("")) {
                        try {
                            JSONObject jo = new JSONObject(textValue);
                            // Types from getTypeIds(17) wrap the ContactAction inside a ListItem3,
                            // so the item is rebuilt with the updated action before it is
                            // serialized.
                            ListItem3 li = ListItem3.fromJson(jo);
                            ContactAction ca = li.getAction();
                            if (ca != null && userMap != null) {
                                long userId = ca.getTimestamp();
                                for (IdMapping im : userMap.items) {
                                    long tNew = im.getValue();
                                    long tOld = im.getKey();
                                    if (userId == tNew) {
                                        ca.setTimestamp(tOld);
                                        li.setAction(ca);
                                        String stRep = ListItem3.toJson(li).toString();
                                        // The module id is read again from the cursor; it is the
                                        // same column already held in moduleId.
                                        success = dest.setModuleProperty(moduleProps.getLong(moduleProps.getColumnIndex("mapp_module_property_module_id")), type, stRep, 0);
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                }
                moduleProps.moveToNext();
            }
        }

        // Screen properties of types from getTypeIds(29) are scoped by screen rather than module.
        // Their integer value is matched against user mappings and saved through saveProperty with
        // scope 2.
        ArrayList<Integer> screenUserActionTypes = AppUtils.getTypeIds(29);
        for (int type : screenUserActionTypes){
            Cursor screenProps = dest.getScreenPropertiesByType(type);
            screenProps.moveToFirst();
            while (!screenProps.isAfterLast()){
                long propertyId = screenProps.getLong(screenProps.getColumnIndex("_id"));
                long screenId = screenProps.getLong(screenProps.getColumnIndex("mapp_screen_property_screen_id"));
                // True when the screen was inserted in this merge or the screen property row was
                // changed.
                boolean found = isScreenScoped(screenProps, screenMap, propertyId, screenId);
                if (found) {
                    int intValue = screenProps.getInt(screenProps.getColumnIndex("mapp_screen_property_integer"));
                    if (userMap != null) {
                        for (IdMapping im : userMap.items) {
                            long tNew = im.getValue();
                            long tOld = im.getKey();
                            if (intValue == tNew) {
                                success = dest.saveProperty(screenId, type, tOld, 2);
                                break;
                            }
                        }
                    }
                }
                screenProps.moveToNext();
            }
            screenProps.close();
        }
        // Each save above reassigns success, so the value returned comes from whichever write ran
        // last.
        return success;
    }

    /**
     * Returns true when the module id is a source id in the module mappings, or when the property
     * id is among the changed miniAppModuleProperty rows. The mapping is checked first, and the
     * change list only when there is no match.
     */
    private boolean isModuleScoped(Cursor propCursor, TableMapping mapItems, long propertyId, long moduleId){
        boolean found = false;
        for (IdMapping im : mapItems.items){
            if (moduleId == im.getKey()){
                found = true;
                break;
            }
        }
        if (!found){
            TableChanges tc = findChanges("miniAppModuleProperty");
            for (Long change : tc.ids){
                if (propertyId == change) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Screen counterpart of isModuleScoped: it checks the screen id against the given mapping's
     * keys, then the property id against the changed miniAppScreenProperty ids.
     */
    private boolean isScreenScoped(Cursor propCursor, TableMapping mapItems, long propertyId, long screenId){
        boolean found = false;
        for (IdMapping im : mapItems.items){
            if (screenId == im.getKey()){
                found = true;
                break;
            }
        }
        if (!found){
            TableChanges tc = findChanges("miniAppScreenProperty");
            for (Long change : tc.ids){
                if (propertyId == change) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    /**
     * Maps the three property tables to the scope codes passed to getPropertyById: 1 for
     * miniAppProperty, 0 for miniAppModuleProperty and 2 for miniAppScreenProperty; any other
     * table gives -1.
     */
    private int propertyTypeCode(String table){
        return (table.equals("miniAppProperty")) ? 1 : (table.equals("miniAppModuleProperty") ? 0 : (table.equals("miniAppScreenProperty") ? 2 : -1));
    }
    /**
     * Returns the type column of each property table, or an empty string for other tables.
     */
    private String typeColumn(String table){
        return (table.equals("miniAppProperty")) ? "mapp_property_type" : (table.equals("miniAppModuleProperty") ? "mapp_module_property_type" : (table.equals("miniAppScreenProperty") ? "mapp_screen_property_type" : ""));
    }
    /**
     * Returns the text column of each property table, or an empty string for other tables.
     */
    private String textColumn(String table){
        return (table.equals("miniAppProperty")) ? "mapp_property_text" : (table.equals("miniAppModuleProperty") ? "mapp_module_property_text" : (table.equals("miniAppScreenProperty") ? "mapp_screen_property_text" : ""));
    }

    /**
     * Loads one list item and adds the base name of each image, audio and video path that
     * DialogUtils.isDriveId accepts. A null path, or one already in the list, is skipped.
     */
    private void collectMediaFiles(ListDatabase db, long itemId, ArrayList<String> files){
        Cursor cf = db.queryItemWithChildCount((int)itemId);
        if (cf.moveToFirst()){
            String imagePath = cf.getString(cf.getColumnIndex("mmi_media_image_file"));
            String audioPath = cf.getString(cf.getColumnIndex("mmi_media_audio_file"));
            String videoPath = cf.getString(cf.getColumnIndex("mmi_media_video_file"));
            // The duplicate check uses the full path while the base name is what gets added.
            if (imagePath != null && DialogUtils.isDriveId(imagePath) && files.contains(imagePath) == false){
                files.add(DialogUtils.driveBaseName(imagePath));
            }
            if (audioPath != null && DialogUtils.isDriveId(audioPath)&& files.contains(audioPath) == false) {
                files.add(DialogUtils.driveBaseName(audioPath));
            }
            if (videoPath != null && DialogUtils.isDriveId(videoPath)&& files.contains(videoPath) == false) {
                files.add(DialogUtils.driveBaseName(videoPath));
            }
        }

    }
    /**
     * Adds the file named in a property row's text, plus the content source of a ListItem3 stored
     * in that text. Tables that are not one of the three property tables are ignored.
     */
    private void collectPropertyFiles(ListDatabase db, String table, long itemId, ArrayList<String> files) {
        int propertyScope = propertyTypeCode(table);
        String textColumn = textColumn(table);
        String typeColumn = typeColumn(table);
        // -1 means the table is not a property table, so no query is made.
        if (propertyScope != -1) {
            Cursor cp = db.getPropertyById(itemId, propertyScope);
            if (cp.moveToFirst()) {
                String textValue = cp.getString(cp.getColumnIndex(textColumn));
                if (textValue != null && DialogUtils.isDriveId(textValue) && files.contains(textValue) == false) {
                    files.add(DialogUtils.driveBaseName(textValue));
                }
                //could be a list item with a file in its text field
                int fieldKind = AppUtils.getPropertyType(cp.getInt(cp.getColumnIndex(typeColumn)));
                // Property kind 17 holds a serialized ListItem3. Only items whose kind is 0
                // contribute their content source, and text that is not valid JSON is skipped.
                if (textValue != null && fieldKind == 17) {
                    try {
                        JSONObject jo = new JSONObject(textValue);
                        ListItem3 li = ListItem3.fromJson(jo);
                        if (li.getKind() == 0) {
                            String fileName = DialogUtils.driveBaseName(li.getContentSource());
                            if (!files.contains(fileName)) {
                                files.add(fileName);
                            }
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
            }
            cp.close();
        }
    }
    /**
     * Gathers file names from rows inserted (by source id) and rows changed in this merge. It then
     * shares each file with every user of the project and always returns true.
     */
    boolean publishFiles(ListDatabase db){
        //for each item and property row relevant to this merge, check which files are needed and publish them
        ArrayList<String> fileIds = new ArrayList<>();
        if (mappings != null){
            for (TableMapping tm : mappings){
                String tableName = tm.tableName;
                ArrayList<IdMapping> items = tm.items;
                // Property tables and listItem need different lookups. Rows of every other table
                // are ignored.
                if (tableName.equals("miniAppProperty") || tableName.equals("miniAppModuleProperty") || tableName.equals("miniAppScreenProperty")){
                    for (IdMapping im : items){
                        collectPropertyFiles(db, tableName, im.getKey(), fileIds);
                    }
                }
                // listItem rows contribute their media paths through collectMediaFiles.
                if (tableName.equals("listItem")){
                    for (IdMapping im : items){
                        collectMediaFiles(db, im.getKey(), fileIds);
                    }
                }
            }
        }
        // Changed rows are scanned the same way as inserted ones, so files referenced by updated
        // rows are shared too.
        if (changes != null){
            for (TableChanges tc : changes){
                String tableName = tc.tableName;
                ArrayList<Long> items = tc.ids;
                if (tableName.equals("miniAppProperty") || tableName.equals("miniAppModuleProperty") || tableName.equals("miniAppScreenProperty")){
                    for (Long im : items){
                        collectPropertyFiles(db, tableName, im, fileIds);
                    }
                }
                if (tableName.equals("listItem")){
                    for (Long im : items){
                        collectMediaFiles(db, im, fileIds);
                    }
                }
            }
        }
        // User names are read once and reused for every file shared below.
        List<String> users = getUserNames(db);
        for (String id : fileIds){
            MabActivityPublish.shareFile(AppContextProvider.getAppContext(), id, users, syncOptions, false, false);
        }
        return true;
    }

    /**
     * Returns the names of the project's users, in the order getUsers gives them.
     */
    private List<String> getUserNames(ListDatabase db){
        ArrayList<MabUser> users = db.getUsers(projectId);
        List<String> names = new ArrayList<>();
        for (MabUser user : users){
            names.add(user.getName());
        }
        return names;
    }

    /**
     * Builds the deletes list from the stored deleted ids for the owner, then deletes each one in
     * the target. Outside dev mode a failed delete is only logged and the loop goes on. In dev
     * mode it logs diagnostics for listItem and returns false.
     */
    boolean applyDeletions(ListDatabase source, ListDatabase dest, long lastSync){
        if (!mergeEnabled){
            return true;
        }
        // A new list is made on every call; the TableChanges constructor adds one entry per table
        // even when no ids were deleted.
        deletes = new ArrayList<>();
        for (int t = 0; t < tableCount; t++){
            TableChanges tc = new TableChanges(tableNames[t], new ArrayList<Long>(), deletes);
            //get new deleted id's from the store
            for (Long id : DeletedStore.getDeletedIds(owner, tableNames[t])){
                tc.addId(id);
            }
        }
        //delete each of these rows in the destination database
        for (TableChanges tc : deletes) {
            for (Long id : tc.ids) {
                try {
                    dest.deleteRow(tc.tableName, (long)id, true);
                }
                catch (Exception ex){
                    AuditLog.logItem(2, 0, "Merge delete exception:" + tc.tableName, false);
                    //log error text against the id that caused it
                    if (AppUtils.isDevMode(AppContextProvider.getAppContext())){
                        if (tc.tableName.equals("listItem")){
                            // The long id is converted to int through its decimal string, which
                            // throws NumberFormatException for ids outside int range.
                            int id2 = Integer.valueOf(String.valueOf(id));
                            Cursor t = dest.queryItemWithChildCount2(id2);
                            AuditLog.logItemIfEnabled(2, 0, id + ": number found = " + t.getCount() + " (int=" + id2 + ")", false);
                            t.moveToFirst();
                            while (!t.isAfterLast()){
                                AuditLog.logItemIfEnabled(2, 0, id + "-Item title:" + t.getString(t.getColumnIndex("mmi_title")), false);
                                t.moveToNext();
                            }
                            t.close();
                            source.queryItemWithChildCount2(id2).close();

                            // Looks up the module that holds the list item and reads one of its
                            // property texts; a result of 0 or less skips the read.
                            int mId = dest.findModuleIdByListItem(id);
                            if (mId > 0){
                                long moduleId = mId;
                                dest.getPropertyText(moduleId, Integer.valueOf(dest.getModuleType(moduleId)), 4, 0);
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Calls resetVersions for the given project on each synced table, in array order up to
     * tableCount.
     */
    static void deleteProjectRows(ListDatabase dest, long projectId){
        for (int t = 0; t < tableCount; t++){
            dest.resetVersions(tableNames[t], projectId);
        }
    }


    /**
     * Apply the changed rows to the destination without stopping; returns the result of the
     * last save attempted
     */
    boolean collectChanges(ListDatabase source, ListDatabase dest, long lastSync){
        boolean success = true;
        if (!mergeEnabled){
            return true;
        }
        // Rows saved in this merge get the version after the last sync, so a lastSync of 7 stamps
        // them with 8.
        long version = 1 + lastSync;
        changes = new ArrayList<>();
        for (int t = 0; t < tableCount; t++) {
            TableChanges tc = new TableChanges(tableNames[t], new ArrayList<Long>(), changes);

            // Only source rows active at the last sync version are candidates. In local-only mode
            // every such row is recorded without writing anything.
            Cursor c = source.getRowsActiveAtVersion(tableNames[t], lastSync);
            // May be null when collectUnsynced added no entry for this table; a null result means
            // no row is skipped as missing.
            TableChanges tc1 = findUnsynced(tableNames[t]);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long id = c.getLong(c.getColumnIndex("_id"));

                if (!isLocalOnly()) {
                    //skip rows that are missing from the destination
                    if (tc1 == null || !tc1.ids.contains(id)) {
                        //also check that we don't have this item more recently than the received one
                        long destUpdatedVersion = dest.getUpdatedVersion(tableNames[t], id);
                        // A target row updated after the last sync is kept and the source row is
                        // skipped. For example, with lastSync 7, a target version of 8 wins, while
                        // a version of 7 or below is overwritten.
                        if (destUpdatedVersion <= lastSync) {
                            success = dest.saveRowFromCursor(tableNames[t], c, version);
                            if (success) {
                                tc.addId(id);
                            }
                        }
                    }
                } else {
                    tc.addId(id);
                }
                c.moveToNext();
            }
        }
        return success;
    }

    /**
     * Inserts source rows created after the last sync into the target and records each source id
     * with the target id it received. Failures set the result to false without stopping the loop.
     */
    boolean createMappings(ListDatabase source, ListDatabase dest, long lastSync){
        boolean success = true;
        if (!mergeEnabled){
            return true;
        }
        mappings = new ArrayList<>();
        // Without a sync version there is no base to compare against, so nothing is inserted and
        // the step fails.
        if (lastSync == -1) {
            success = false;
        } else {
            for (int t = 0; t < tableCount; t++) {
                // The mapping is registered before the miniApp check, so miniApp always has an
                // entry, though it stays empty.
                TableMapping tm = new TableMapping(tableNames[t], new ArrayList<IdMapping>());
                if (tableNames[t].equals("miniApp"))continue;
                //only record id's of rows that have been created
                Cursor c = source.getRowsCreatedAfterVersion(tableNames[t], lastSync);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    if (!isLocalOnly()) {
                        try {
                            // Insert failures, whether -1 or an exception, mark the step failed,
                            // and that row gets no mapping.
                            long newId = dest.insertRowOrThrow(tableNames[t], c);
                            if (newId != -1) {
                                // Inserted rows take the run's timestamp and the version after
                                // lastSync, the same version that collectChanges uses.
                                dest.setUpdatedDatetime(tableNames[t], newId, stamp);
                                dest.setUpdatedVersion(tableNames[t], newId, 1 + lastSync);
                                tm.addItem(new IdMapping(id, newId));
                            } else {
                                success = false;
                            }
                        } catch (Exception ex) {
                            success = false;
                        }
                    } else {
                        // Local-only runs map each id to itself, so later lookups find the row
                        // under the same id.
                        tm.addItem(new IdMapping(id, id));
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }
        return success;
    }

    /**
     * This method determines what rows of what tables exist in the source database
     * but do not exist in the destination database. If any of these items are
     * also in the change set, the change will be skipped, ensuring referential integrity
     * @param source
     * @param dest
     */
    void collectUnsynced(ListDatabase source, ListDatabase dest, long lastSync){
        // With merging off, unsynced stays unset; collectChanges also returns early in that case,
        // so it is never read.
        if (!mergeEnabled){
            return;
        }
        unsynced = new ArrayList<>();
        //for each table, retrieve a list of its rows and create a TableChanges entry
        if (!isLocalOnly()) {
            // Each table gets an entry even when all its rows exist in the target; rows are
            // matched by _id alone.
            for (int t = 0; t < tableCount; t++) {
                TableChanges tc = new TableChanges(tableNames[t], new ArrayList<Long>(), unsynced);
                Cursor c = source.getRowsActiveAtVersion(tableNames[t], lastSync);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    if (!dest.rowExists(tableNames[t], id)) {
                        //add to the list of changes
                        tc.addId(id);
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }
    }

    /**
     * Linear search by table name; it returns null when no entry exists, and the changes list must
     * already be built.
     */
    private TableChanges findChanges(String tableName){
        for (TableChanges tc : changes){
            if (tc.tableName.equals(tableName)){
                return tc;
            }
        }
        return null;
    }
    /**
     * Returns the first unsynced entry for the table, or null when none was added.
     */
    private TableChanges findUnsynced(String tableName){
        for (TableChanges tc : unsynced){
            if (tc.tableName.equals(tableName)){
                return tc;
            }
        }
        return null;
    }

    /**
     * Returns the first mapping for the table, or null. In a normal run every synced table has an
     * entry, miniApp included.
     */
    private TableMapping findMapping(String tableName){
        for (TableMapping tm : mappings){
            if (tm.tableName.equals(tableName)){
                return tm;
            }
        }
        return null;
    }

    /**
     * Per-table id list that registers itself in the list given to its constructor.
     */
    final class TableChanges{
        ArrayList<Long> ids;

        String tableName = "";
        public TableChanges(String tableName, ArrayList<Long> ids, ArrayList<TableChanges> target){
            this.tableName = tableName;
            this.ids = ids;
            // Registering during construction means creating the object is enough to add it to the
            // owning list.
            target.add(this);
        }
        public void addId(Long id){
            ids.add(id);
        }

        /**
         * Joins the ids with commas and no spaces, for example 4 and 9 give "4,9"; an empty list
         * gives "".
         */
        public String joinIds(){
            String result = "";
            for (Long id : ids){
                if (result != ""){
                    result += ",";
                }
                result += Long.toString(id);
            }
            return result;
        }
    }
    /**
     * Per-table list of source-to-target id pairs, where the key is the source id and the value
     * the target id.
     */
    final class TableMapping{
        String tableName = "";
        ArrayList<IdMapping> items;
        public TableMapping(String tableName, ArrayList<IdMapping> items){
            this.tableName = tableName;
            this.items = items;
            // Appends to the outer mappings field, so construction fails if that list has not been
            // created.
            mappings.add(this);
        }
        public void addItem(IdMapping item){
            items.add(item);
        }

        /**
         * Joins only the source ids (keys), for example pairs 3→10 and 4→11 give "3,4".
         */
        public String joinIds(){
            String result = "";
            for (IdMapping id : items){
                if (result != ""){
                    result += ",";
                }
                result += Long.toString(id.getKey());
            }
            return result;
        }
    }
    /**
     * Parallel lists of referencing columns and referenced tables for one table, built in
     * remapReferences.
     */
    private final class TableLinks {
        String name = "";
        ArrayList<String> fromValues = null;
        ArrayList<String> tableValues = null;

        public TableLinks(String name, ArrayList<String> fromValues, ArrayList<String> tableValues) {
            this.name = name;
            this.fromValues = fromValues;
            this.tableValues = tableValues;
        }
    }

    /**
     * Sharing needs both ownership of the project and the sharing setting; when it holds, doSync
     * skips the file copy and upload check.
     */
    boolean isSharing(){
        return isOwnProject() && AppContextProvider.getInstance().isSharingEnabled();
    }

    /**
     * Compares the current user id with the owner uuid read during doSync, so it is only
     * meaningful after that read.
     */
    private boolean isOwnProject(){
         return AppContextProvider.getInstance().getCurrentUserId() != null && owner != null && owner.equals(AppContextProvider.getInstance().getCurrentUserId());
    }

    /**
     * Callbacks the task uses to report start, progress, completion with a message and version,
     * and failure.
     */
    public interface SyncListener{
        void onSyncStart();
        void onSyncFinished(boolean success, String message, long version);
        void onSyncFailed();
        void onProgress(String message);
    }

    /**
     * Returns false here. An override returning true skips the target database: rows are recorded
     * against the source only and files are published from it.
     */
    public boolean isLocalOnly() {
        return false;
    }
}
