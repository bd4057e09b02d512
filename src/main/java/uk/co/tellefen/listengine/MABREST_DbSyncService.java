/*
 * Runs a background database sync with Drive as a started service, held awake by a partial wake
 * lock and, on API 26 and later, a foreground notification. Each start command initialises the
 * shared DriveHelper with this service as its callback and calls sync. The onConnected callback
 * then runs a DbCopyTask on the listEngineDb file. onComplete may chain a ForceSyncTask, depending
 * on the status it reports. onSuccess and onError2 end the run by releasing the wake lock and
 * stopping the service.
 */
package uk.co.tellefen.listengine;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;

public class MABREST_DbSyncService extends Service implements DbDateCheckTask.SyncListener, DatabaseSyncTask.SyncCallback, DriveHelper.DriveCallback  {

    private PowerManager.WakeLock wakeLock;
    /**
     * One helper instance is shared by startSync and both tasks, which receive it, so they all act
     * on the connection set up here.
     */
    DriveHelper syncManager = new DriveHelper(false);
    private DbDateCheckTask dbCopyTask;
    private ForceSyncTask fileSyncTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSync(intent);
        // If the process is killed, the system does not recreate the service to resume a sync
        // unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    private void startSync(Intent intent)
    {
        // From API 26 background execution is limited, so notification 12 is shown before any
        // other work.
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.showForegroundNotification(this, 12);
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"mab:DbSyncService");
        wakeLock.acquire();
        // With reference counting off, one release frees the lock however often it was acquired.
        // This lets the repeated release calls in onSuccess, onError2, releaseAndStop and
        // onDestroy follow one another without unbalancing a count.
        wakeLock.setReferenceCounted(false);
        // The notification and wake lock are taken even for a null intent, but only a non-null
        // intent starts the sync.
        if (intent != null) {
            syncManager.initFromCallback(this, ((DriveUtils.AccountStore) null).loadAccountName());
            syncManager.sync();

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public MABREST_DbSyncService() {
        super();
    }


    @Override
    public void onError2(Intent intent, final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException driveException, int reason, String message) {
        wakeLock.release();
        releaseAndStop();
    }


    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onStatus(String message) {

    }

    @Override
    public void onSuccess(String dataFrom, String responseMessage, int statsMode, long elapsedTime, File dbFile) {
        wakeLock.release();
        releaseAndStop();
    }

    @Override
    public void onDate(String dbDate) {

    }

    /**
     * Acts only on statuses other than STATUS_SAME and STATUS_LATER; for those two this method
     * starts nothing.
     */
    @Override
    public void onComplete(String statusText, String date, File dbFile) {
        String prevCopy = DriveHelper.STATUS_SAME;
        String nextCopy = DriveHelper.STATUS_LATER;

        // compareTimes becomes 1 for STATUS_EARLIER or STATUS_NO_DRIVE_FILE and stays 0 for any
        // other status that reaches here.
        int compareTimes = 0;
        if (!statusText.equals(prevCopy) && !statusText.equals(nextCopy)) {
            if (statusText.equals(DriveHelper.STATUS_EARLIER)) compareTimes = 1;
            if (statusText.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) compareTimes = 1;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean activateNewStudio = prefs.getBoolean("NEW_STUDIO_SYNC", false);
            boolean firstRestore = prefs.getBoolean("1ST_RESTORE", true);
            boolean newStudioSync = false;
            // Example: NEW_STUDIO_SYNC true, 1ST_RESTORE unset (defaults to true) and
            // STATUS_EARLIER set newStudioSync, so the method returns without a ForceSyncTask.
            // With NEW_STUDIO_SYNC false, the same status runs ForceSyncTask with compareTimes 1.
            if (activateNewStudio && (firstRestore) && statusText.equals(DriveHelper.STATUS_EARLIER)) newStudioSync = true;

            if (newStudioSync && !statusText.equals(DriveHelper.STATUS_NO_DRIVE_FILE)) {
                return;
            }
            fileSyncTask = new ForceSyncTask(this, date, compareTimes, dbFile, syncManager, false);
            fileSyncTask.execute();
        }
    }

    @Override
    public void onComplete(String statusText, int resultCode) {
    }


    @Override
    public void onMessage(String message) {

    }

    private void releaseAndStop() {
        wakeLock.release();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAndStop();
    }

    @Override
    public void onConnected() {
        // callbacks from DriveHelper on connecting
        String fileName = AppUtils.getDataPathPrefix(AppContextProvider.getAppContext().getPackageName()) + "listEngineDb";
        // The name is the package's data path prefix plus listEngineDb, resolved under the system
        // data directory and handed to DbCopyTask with the shared helper.
        File zipFile = new File(Environment.getDataDirectory(), fileName);

        dbCopyTask = new DbCopyTask(this, zipFile, syncManager);
        dbCopyTask.execute();
    }

    @Override
    public void onCreate() {
    }

}
