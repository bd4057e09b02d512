/*
 * Keeps a persisted map from Drive media base names to status codes, refreshed by a background
 * IntentService. When Drive is enabled, a handled intent initialises the DriveHelper with this
 * service as callback and calls checkService. The onConnected callback then scans every media path
 * the list database references, updates each entry in the cache held by AppPrefs, and saves that
 * map as JSON in the DFCACHE_MAP preferences. collectFilePaths, persistCacheMap and
 * restoreCacheMap are static and work only on the database passed in and the AppPrefs cache, not
 * on this service's connection.
 */
package uk.co.tellefen.listengine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MABREST_DriveFileCacheService extends IntentService implements DriveHelper.DriveCallback {

    protected DriveHelper syncManager = new DriveHelper(false);
    private Intent pendingIntent;

    public MABREST_DriveFileCacheService() {
        // DRIVECACHE names the worker thread on which IntentService runs onHandleIntent, one
        // intent at a time.
        super("DRIVECACHE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Returns before the notification or any Drive setup when Drive is disabled for the
            // app.
            if (!DialogUtils.isDriveEnabled(getApplicationContext())) return;
            if (Build.VERSION.SDK_INT >= 26) {
                AppUtils.showForegroundNotification(this, 13);
            }
            pendingIntent = intent;
            syncManager.initFromCallback(this, ((DriveUtils.AccountStore) null).loadAccountName());
            syncManager.checkService();
        }
    }

    @Override
    public void onError2(Intent intent, final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException driveException, int reason, String message) {
    }

    /**
     * Sets the entry for id to code 3 or 5 by comparing the local file with the Drive file's
     * metadata. If getFileInfo yields null, the entry keeps whatever the caller last wrote.
     */
    private void updateCacheEntry(File driveFile, String id) {

        if (driveFile == null) return;
        // File.lastModified gives 0 for a missing file, so a missing local copy takes the first
        // branch whenever the Drive date is more than 2,000 ms after the epoch.
        long epochLocal = driveFile.lastModified();
        com.google.api.services.drive.model.File fileInfo = syncManager.getFileInfo(id, true, null);
        if (fileInfo != null) {
            long expiryThreshold = fileInfo.getModifiedDate().getValue();
            // Example: Drive modified at 1,000,005,000 ms and local at 1,000,000,000 ms differ by
            // 5,000 ms, over the 2,000 ms margin, so the entry gets code 5. A 1,500 ms gap falls
            // to the else branch.
            if ((expiryThreshold - epochLocal) > 2000L) {
                AppPrefs.getInstance().getCache().put(id, new IntStringPair(5, fileInfo.getTitle()));
            }
            else {
                // Only when the network may be used and the helper is in local mode does the local
                // file decide: non-empty gives 3, empty or absent gives 5. In every other case the
                // entry gets 3.
                if (AppUtils.isNetworkAllowed(getApplicationContext()) && syncManager.isLocalMode()) {
                    if (driveFile.exists()) {
                        if (driveFile.length() > 0) {
                            AppPrefs.getInstance().getCache().put(id, new IntStringPair(3, fileInfo.getTitle()));
                        } else {
                            AppPrefs.getInstance().getCache().put(id, new IntStringPair(5, fileInfo.getTitle()));
                        }
                    }
                    else {
                        AppPrefs.getInstance().getCache().put(id, new IntStringPair(5, fileInfo.getTitle()));
                    }
                }
                else AppPrefs.getInstance().getCache().put(id, new IntStringPair(3, fileInfo.getTitle()));
            }
        }
    }

    /**
     * Opens its own database handle, closes it after the loop, then writes the whole cache map to
     * preferences.
     */
    private void scanAndCacheFiles() {
        ListDatabase listDb = new ListDatabase(getApplicationContext());
        AppUtils.openDatabase(listDb, null, null);
        ArrayList<String> collectedPaths = collectFilePaths(listDb, false);
        for (String path : collectedPaths) {
            // The cache is keyed by Drive base name. Paths without one are skipped, and distinct
            // paths sharing a base name share one entry.
            String key = DialogUtils.driveBaseName(path);
            if (key == null) continue;

            boolean downloadedPath = false;
            boolean warnPath = false;

            // A new key starts at code 0; an existing entry with code 5 is left untouched by this
            // scan.
            if (!AppPrefs.getInstance().getCache().containsKey(key)) {
                AppPrefs.getInstance().getCache().put(key, new IntStringPair(0, ""));
            }
            else {
                if (AppPrefs.getInstance().getCache().get(key).code == 5) warnPath = true;
            }

            if (AppPrefs.getInstance().getCache().containsKey(key)) {
                // An entry still at code 1, for example because its Drive metadata could not be
                // read, is skipped on this and every later scan.
                if (AppPrefs.getInstance().getCache().get(key).code == 1) downloadedPath = true;
            }

            if ((!downloadedPath) && (!warnPath)) {
                File driveFile = new File(AppUtils.getFilesFolder(getApplicationContext()), DialogUtils.driveFileName(path));
                // Marking the key as 1 before the lookup keeps the entry non-zero even when
                // updateCacheEntry returns without writing.
                AppPrefs.getInstance().getCache().put(key, new IntStringPair(1, ""));
                updateCacheEntry(driveFile, key);
            }
        }
        listDb.closeDatabase();
        persistCacheMap(false);
    }

    @Override
    public void onConnected() {
        // callbacks from DriveHelper on connecting
        scanAndCacheFiles();
    }

    /**
     * Gathers distinct non-empty paths, in first-seen order, from three media columns, three kinds
     * of property rows and JSON module properties. With basenamesOnly, they are mapped to Drive
     * base names with nulls dropped and no second de-duplication.
     */
    static ArrayList<String> collectFilePaths(ListDatabase listDb, boolean basenamesOnly) {
        ArrayList<String> collectedPaths = new ArrayList<>();
        String p;

        Cursor mdiCursor = listDb.getDriveIdListItems();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        mdiCursor.moveToFirst();
        while (!mdiCursor.isAfterLast()) {
            p = mdiCursor.getString(mdiCursor.getColumnIndex("mmi_media_image_file"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);

            p = mdiCursor.getString(mdiCursor.getColumnIndex("mmi_media_audio_file"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);

            p = mdiCursor.getString(mdiCursor.getColumnIndex("mmi_media_video_file"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);
            mdiCursor.moveToNext();
        }
        mdiCursor.close();

        Cursor mdiPropertiesCursor = listDb.queryDriveIdProperties(1);
        mdiPropertiesCursor.moveToFirst();
        while (!mdiPropertiesCursor.isAfterLast()) {
            p = mdiPropertiesCursor.getString(mdiPropertiesCursor.getColumnIndex("mapp_property_text"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);
            mdiPropertiesCursor.moveToNext();
        }
        mdiPropertiesCursor.close();

        Cursor assPropertiesCursor = listDb.queryDriveIdProperties(2);
        assPropertiesCursor.moveToFirst();
        while (!assPropertiesCursor.isAfterLast()) {
            p = assPropertiesCursor.getString(assPropertiesCursor.getColumnIndex("mapp_screen_property_text"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);
            assPropertiesCursor.moveToNext();
        }
        assPropertiesCursor.close();

        Cursor atrPropertiesCursor = listDb.queryDriveIdProperties(0);
        atrPropertiesCursor.moveToFirst();
        while (!atrPropertiesCursor.isAfterLast()) {
            p = atrPropertiesCursor.getString(atrPropertiesCursor.getColumnIndex("mapp_module_property_text"));
            if ((p != null) && (!p.equals("")) && (!collectedPaths.contains(p))) collectedPaths.add(p);
            atrPropertiesCursor.moveToNext();
        }
        atrPropertiesCursor.close();

        // Module properties for each type id from getTypeIds(17) hold JSON; only items whose kind
        // is 0 add their content source.
        ArrayList<Integer> quotationColumns = AppUtils.getTypeIds(17);
        for (Integer quotationColumn : quotationColumns) {
            Cursor cursor = listDb.getModuleProperties(quotationColumn);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String fileProperty = cursor.getString(cursor.getColumnIndex("mapp_module_property_text"));
                try {
                    JSONObject jo = new JSONObject(fileProperty);
                    ListItem3 litt3 = ListItem3.fromJson(jo);
                    if (litt3.getKind() == 0) {
                        String path = litt3.getContentSource();
                        if ((path != null) && (!path.equals("")) && (!collectedPaths.contains(path))) collectedPaths.add(path);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (basenamesOnly) {
            ArrayList<String> baseNameList = new ArrayList<>();
            for (String path: collectedPaths) {
                String bn = DialogUtils.driveBaseName(path);
                if (bn != null) baseNameList.add(bn);
            }
            return baseNameList;
        }
        else return collectedPaths;
    }


    /**
     * With clearIt true, everything in DFCACHE_MAP is removed; otherwise the cache is stored as
     * one Gson JSON string under hashString. A null or empty cache writes nothing, so any earlier
     * stored JSON stays. apply writes asynchronously.
     */
    static void persistCacheMap(boolean clearIt) {

        SharedPreferences driveField = AppContextProvider.getAppContext().getSharedPreferences("DFCACHE_MAP", 0);
        if (clearIt) {
            driveField.edit().clear().apply();
        }
        else {
            HashMap<String, IntStringPair> hashMapList = AppPrefs.getInstance().getCache();
            if (hashMapList != null) {
                if (hashMapList.size() > 0) {
                    Gson gsonObj = new Gson();
                    String hashString = gsonObj.toJson(hashMapList);
                    driveField.edit().putString("hashString", hashString).apply();
                }
            }
        }
    }

    static boolean restoreCacheMap()
    {
        boolean mapIsRestored = false;
        String hashString = "";
        try {

            Context context = AppContextProvider.getAppContext();
            SharedPreferences driveField = context.getSharedPreferences("DFCACHE_MAP", 0);
            hashString = driveField.getString("hashString", "");
            if (!hashString.equals("")) {

                // The anonymous TypeToken keeps the generic HashMap<String, IntStringPair> type
                // that erasure would lose, so Gson builds IntStringPair values.
                Type typeToken = new TypeToken<HashMap<String, IntStringPair>>(){}.getType();
                Gson gsonObj = new Gson();
                HashMap<String, IntStringPair> hashMapList = gsonObj.fromJson(hashString, typeToken);
                AppPrefs.getInstance().setCache(hashMapList);
                mapIsRestored = true;
            }
        }
        catch (Exception e) {
        }
        // Returns false when nothing was stored or any step threw, such as on malformed JSON; in
        // that case the current cache is not replaced.
        return mapIsRestored;
    }



}
