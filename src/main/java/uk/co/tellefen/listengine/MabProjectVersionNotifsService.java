/*
 * Runs each queued intent on the IntentService worker thread and does one of three things. It can
 * forward push data, apply the dismissal of a posted reminder, or bring one shared database level
 * with its remote copy and then post notifications for the user's items and chat messages. A sync
 * run is a chain of tasks: load checks, parallel media uploads, a version check, a download or
 * upload, and a merge. Each task reports to a callback on this object that starts the next step.
 * Run state lives in instance fields, and the worker thread waits on finishLatch until some
 * callback ends the chain. The static helpers build and post notifications and need no service
 * instance.
 */
package uk.co.tellefen.listengine;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.catalistapp.mab.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service passes itself as the listener to every task it starts. Results therefore arrive at
 * the callback methods near the end of the class, not at the worker thread that started the task,
 * and those callbacks share the fields below.
 */
public class MabProjectVersionNotifsService extends IntentService implements ProjectMergeTask.SyncListener, FileDownloadTask.BitmapCallback, DatabaseSyncTask.SyncCallback, DriveVersionCheckTask.VersionCheckCallback, TitleListener {

    /**
     * Database file name from the latest sync intent. getDatabaseFile, hasLocalChangesFor and
     * every callback reopen the database by this name, so it must stay fixed while a chain is
     * running.
     */
    private String dbName = null;
    /**
     * Row id of the shared app inside the database. Every per-app lookup (sync version, last sync
     * date, resource id, share type, user) is keyed by it. It stays -1 when the intent has no
     * EXMAPPID.
     */
    private long mappId = -1;
    /**
     * Stage flags. onHandleIntent starts a new chain only while all four are false, and it clears
     * all four before it returns. onStarted moves from version check to transfer, onVersionResult
     * clears transferRunning, and onComplete sets mergePending.
     */
    private boolean versionCheckRunning = false;
    private boolean transferRunning = false;
    private boolean syncDeferred = false;
    private boolean mergePending = false;
    /**
     * Share type read in doSync for mappId. A value of 1 ends the run before any upload, and the
     * value is handed unchanged to each MediaUploadTask.
     */
    public int syncVersionState;
    /**
     * Copied from EXTRSKCH. When true, doSync returns true even when it found nothing to send,
     * provided none of its earlier exits were taken.
     */
    private boolean skipChecks = false;
    /**
     * isCurrentDatabase compares this with the current user id. The same value also serves as the
     * notification tag, the chat time key and the key for the remote notification calls.
     */
    private String uuid = "";
    /**
     * Last synced version stored for mappId, read in doSync. onVersionChecked may replace it, and
     * each version check and retry sends it. A stored value of -1 stops the run in doSync.
     */
    private long remoteVersion = -1;
    /**
     * Set by onIdFound and by a finished download in onSuccess. onSyncFinished stores it as the
     * new sync version only when the merge reports -1.
     */
    private long uploadVersion = -1;
    /**
     * Remote resource id read from the database. It is replaced by the id the version check
     * reports, and a null value ends the chain at each stage that checks it.
     */
    private String remoteResId;
    /**
     * Last sync timestamp text for mappId. It is written back before an upload of local changes
     * and after an upload, and onSyncFinished parses it with ListDatabase.DATETIME_FORMAT to set
     * the file's modified time.
     */
    private String remoteModifiedDate = "";
    /**
     * Set true whenever a download starts. The upload started after a merge receives its inverse
     * as a flag.
     */
    private boolean freshDownload = false;
    /**
     * Count of retries after STATUS_LOCKED. It is only ever incremented, so the limit of ten in
     * onVersionResult applies to all retries made by this service instance.
     */
    private int retryCount = 0;
    /**
     * Set in doSync from hasLocalChangesFor. It decides whether an unchanged remote version still
     * leads to an upload, and it is passed to the version check and merge tasks.
     */
    private boolean hasLocalChanges = false;
    /**
     * Snapshot of the stored sync version taken in doSync, before any download or merge.
     * refreshNotifications compares the post-sync property versions against it.
     */
    long lastLocalVersion = 0;
    private MabUser currentUser;
    /**
     * Latch of count one created per run. onHandleIntent blocks on it, and every path that ends
     * the chain counts it down. A countDown on a latch that is already at zero has no effect, so a
     * second countdown on the same run does no harm.
     */
    private CountDownLatch finishLatch;
    /**
     * Connection state object taken from the load task in doSync. It is reused by every later
     * version check, transfer and upload in the run.
     */
    DriveHelper syncState;
    private UploadTask versionCheckTask;
    private FileSyncTask fileTransferTask;
    private int startCount = 0;
    /**
     * Partial wake lock acquired for each sync intent. It is released at the end of
     * onHandleIntent, or in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Database names, compared without extension, that have pending notifications. It is fetched
     * only while null and then reused by later intents. A forced backup replaces it with an empty
     * list.
     */
    private ArrayList<String> pendingDbNames;
    /**
     * Holds one count per media file being uploaded. onTitleChanged counts it down and starts the
     * version check once it reaches zero after successes.
     */
    private CountDownLatch mergeLatch;
    /**
     * One connection shared by all parallel MediaUploadTasks. It is opened in finishSync and
     * closed in onTitleChanged after the last successful upload.
     */
    public ListDatabase syncDatabase;

    public MabProjectVersionNotifsService() {
        // IntentService needs this public no-argument constructor so the system can create the
        // service. The string names the worker thread.
        super("MabProjectVersionNotifsService");
    }

    public MabProjectVersionNotifsService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private boolean isSyncActive() {
        // True only when the run's uuid is the current one and an app is running. Each stage of
        // the chain checks this and, when it holds, counts down finishLatch instead of going on.
        return (isCurrentDatabase() && AppContextProvider.getInstance().isRunningAnyApp());
    }

    private boolean isCurrentDatabase() {
        // Returns false whenever either id is null. Otherwise it is a plain string compare of the
        // run's uuid with the id AppContextProvider reports as current.
        return (AppContextProvider.getInstance().getCurrentUserId() != null && this.uuid != null && this.uuid.equals(AppContextProvider.getInstance().getCurrentUserId()));
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the extras. EXTFCMD carries push data, EXSETCD marks a dismissed
        // notification from buildNotifs, and anything else runs a sync for the database named in
        // EXDBNAME.
        startCount++;
        DriveUtils.init();
        // On API 26 and later, the foreground notification is shown through AppUtils before any
        // other work starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AppUtils.showForegroundNotification(this, 11);
        if (intent != null) {
            if (intent.getSerializableExtra("EXTFCMD") != null) {
                // When EXTFCMC is true, the push data is dropped without being sent.
                if (!intent.getBooleanExtra("EXTFCMC", false))
                    handleFcmData((MabFCMData) intent.getSerializableExtra("EXTFCMD"));
            } else {
                this.dbName = intent.getStringExtra("EXDBNAME");
                this.uuid = intent.getStringExtra("EXTRUUID");
                // Delete intents built in buildNotifs always set EXTFBN to true. It is passed on
                // to updateReminderState, and on the sync path it skips the pending-list fetch and
                // counts the database as pending.
                boolean forceBackup = intent.getBooleanExtra("EXTFBN", false);
                if (intent.getBooleanExtra("EXSETCD", false)) {
                    long idOfProp = intent.getLongExtra("EXUNID", 0);
                    // The sign of EXUNID selects the action. buildNotifs stores a positive
                    // notification row id for user notifications and a negated id for pending
                    // reminders. For example, -42 calls clearPendingChange with row 42, and 0 does
                    // nothing.
                    if (idOfProp != 0) {
                        if (idOfProp > 0)
                            updateReminderState(this.dbName, idOfProp, intent.getLongExtra("EXTRV", 0), forceBackup);
                        else
                            clearPendingChange(this.dbName, -1 * idOfProp, intent.getLongExtra("EXTRV", 0));
                    }
                } else {
                    DriveUtils.AccountStore account = ((DriveUtils.AccountStore) null);
                    if (AppUtils.isDriveSyncEnabled(this, false) && !account.loadAccountName().equals("drive@disabled") && AppUtils.isFeatureEnabled("29")) {
                        // A forced run needs no remote list because forceBackup alone makes
                        // isPending true. Otherwise the list is fetched only the first time.
                        if (forceBackup)
                            pendingDbNames = new ArrayList<>();
                        else if (pendingDbNames == null)
                            pendingDbNames = CatalistApi.listNotifs(account.loadAccountName());
                        boolean isPending = forceBackup || pendingDbNames.contains(DialogUtils.stripExtension(this.dbName));
                        boolean isSyncActive = isSyncActive();
                        boolean copied = false;
                        // When the database is open in a running app and has pending
                        // notifications, a broadcast of actionNotifsFound is sent. copied then
                        // stops the background chain for this intent, but the wake lock below is
                        // still taken and released.
                        if (isSyncActive && isPending) {
                            Intent i = new Intent();
                            i.setAction(MabBaseActivity.actionNotifsFound);
                            sendBroadcast(i);
                            copied = true;
                        }
                        // mappId and skipChecks must be set before the load task starts, because
                        // doSync and every callback read them.
                        this.mappId = intent.getLongExtra("EXMAPPID", -1);
                        this.skipChecks = intent.getBooleanExtra("EXTRSKCH", false);
                        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mab:NotifsService");
                        // Acquired without a timeout. Only the release at the end of this method
                        // or in onDestroy frees it.
                        this.wakeLock.acquire();
                        if (!copied) {
                            // No chain is started while the app is in the foreground. The intent
                            // then ends after releasing the wake lock.
                            if (!AppContextProvider.getInstance().isInForeground()) {
                                if (!versionCheckRunning && !transferRunning && !mergePending && !syncDeferred) {
                                    // The latch is created before the task starts, so every
                                    // callback that counts it down has one to use.
                                    this.finishLatch = new CountDownLatch(1);
                                    versionCheckRunning = true;
                                    AsyncLoadTask loadTask = new AsyncLoadTask(null, false) {

                                        private boolean hasFiles = false;

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            // Converts the untyped AsyncTask result to Boolean for
                                            // finishSync.
                                            finishSync((Boolean) o);
                                        }

                                        @Override
                                        protected void onProgressUpdate(Object[] progress) {
                                            // Passes progress on as strings. onStatusChanged is
                                            // the only consumer, and it is empty in this class.
                                            reportProgress((String[]) progress);
                                        }

                                        private List<ItemProperty> syncFiles;

                                        @Override
                                        protected Boolean doSync(Boolean... params) {
                                            boolean sync = params[2];
                                            // Stores the task's connection in the service field,
                                            // so later tasks in the chain reuse the same
                                            // connection.
                                            syncState = this.syncOptions;
                                            boolean p = syncState.isConnected();
                                            // Picks the progress text by connection state. When
                                            // there is no connection, the run ends at once with
                                            // false.
                                            publishProgress(new String[]{getResources().getString(p ? R.string.google_drive_general_connecting : R.string.mab_permission_rationale_get_accts)});
                                            if (!p) {
                                                return false;
                                            }
                                            // changeCheck works as a 0/1 flag. It starts at 1 for
                                            // a forced or pending database, becomes 1 when there
                                            // are files or local changes, and is dropped back to 0
                                            // when no user was found.
                                            int changeCheck = sync || pendingDbNames.contains(DialogUtils.stripExtension(dbName)) ? 1 : 0;
                                            ListDatabase sourceDatabase = new ListDatabase(MabProjectVersionNotifsService.this);
                                            AppUtils.openDatabase(sourceDatabase, dbName, true);
                                            try {
                                                // Version stamping must succeed before anything else
                                                // is read. On failure the connection is closed and
                                                // the run reports false.
                                                sourceDatabase.stampVersionsFromSync();
                                            } catch (Exception e) {
                                                sourceDatabase.closeDatabase();
                                                e.printStackTrace();
                                                return false;
                                            }
                                            currentUser = sourceDatabase.findUserByEmail(((DriveUtils.AccountStore) null).loadAccountName(), mappId, true);
                                            remoteVersion = sourceDatabase.getSharedDbLastSyncVersion(mappId);
                                            remoteModifiedDate = sourceDatabase.getSharedDbLastSync(mappId);
                                            // Baseline for refreshNotifications. It must be taken
                                            // before a download or merge changes the stored
                                            // version.
                                            lastLocalVersion = remoteVersion;
                                            // -1 means no sync version is stored for this app, so
                                            // there is nothing to compare with the remote copy.
                                            if (remoteVersion == -1) {
                                                sourceDatabase.closeDatabase();
                                                return false;
                                            }
                                            remoteResId = sourceDatabase.getSharedDbResId(mappId);
                                            if (remoteResId == null) {
                                                sourceDatabase.closeDatabase();
                                                return false;
                                            }
                                            syncVersionState = sourceDatabase.getMiniAppShareType(mappId);
                                            // Share type 1 stops the run here, which also skips
                                            // processNotifs in finishSync because the result is
                                            // false.
                                            if (syncVersionState == 1) {
                                                sourceDatabase.closeDatabase();
                                                return false;
                                            }

                                            // Media files or pending updates force a sync and fill
                                            // syncFiles, which finishSync later walks to start one
                                            // upload per entry.
                                            hasFiles = sourceDatabase.hasMediaFiles() || sourceDatabase.hasPendingUpdates();

                                            if (hasFiles) {
                                                syncFiles = AttachmentHelper.buildAttachmentItems(sourceDatabase);
                                                changeCheck = 1;
                                            }
                                            // hasLocalChangesFor opens and closes its own
                                            // connection to the same database, alongside
                                            // sourceDatabase.
                                            hasLocalChanges = hasLocalChangesFor(remoteVersion);

                                            if (hasLocalChanges) {
                                                changeCheck = 1;
                                            }
                                            // Example: a pending database with no files or
                                            // changes, but no user found for the account.
                                            // changeCheck goes from 1 to 0, so the result is false
                                            // unless skipChecks is set.
                                            if (changeCheck == 1) {
                                                changeCheck = currentUser != null ? 1 : 0;
                                            }
                                            sourceDatabase.closeDatabase();
                                            // Example: not pending, no files, no local changes,
                                            // but skipChecks is true. The result is true, so
                                            // finishSync goes on to the version check.
                                            return (changeCheck == 1 || skipChecks);
                                        }

                                        protected void reportProgress(String... progress) {
                                            // Calls the parent handler first, then forwards only
                                            // the first string as the status message.
                                            super.onProgressUpdate(progress);
                                            if (progress != null) {
                                                onStatusChanged(progress[0]);
                                            }
                                        }

                                        @Override
                                        protected void finishSync(Boolean result) {
                                            super.finishSync(result);
                                            // With files to send, one MediaUploadTask per file
                                            // is started in parallel. The version check starts
                                            // only after all of them report back through
                                            // onTitleChanged. Without files the version check starts
                                            // at once.
                                            if (result && AppUtils.canSyncFiles()) {
                                                if (hasFiles) {
                                                    // One count per entry in syncFiles. Each
                                                    // MediaUploadTask reports once through
                                                    // onTitleChanged, which counts this latch down.
                                                    mergeLatch = new CountDownLatch(syncFiles.size());
                                                    // A single connection is opened here and shared by
                                                    // all uploads. It stays open until onTitleChanged
                                                    // sees the last success.
                                                    syncDatabase = new ListDatabase(MabProjectVersionNotifsService.this);
                                                    AppUtils.openDatabase(syncDatabase, dbName, true);
                                                    String tmpFile;
                                                    for (ItemProperty syncEntry : syncFiles) {
                                                        tmpFile = "";
                                                        syncEntry.setName(AppUtils.normalizePath(syncEntry.getName()));
                                                        String syncPath = syncEntry.getName();
                                                        // The item's order value picks how the stored URI is
                                                        // resolved to a local file. Any order other than 1,
                                                        // 2 or 3 leaves tmpFile as an empty string.
                                                        switch (syncEntry.getOrder()) {
                                                            case 1:
                                                                tmpFile = AttachmentHelper.resolveFileOrRecording(getApplicationContext(), Uri.parse(syncPath));
                                                                break;
                                                            case 2:
                                                                tmpFile = AttachmentHelper.resolveDataPath(getApplicationContext(), Uri.parse(syncPath));
                                                                break;
                                                            case 3:
                                                                tmpFile = AttachmentHelper.resolveExistingFile(getApplicationContext(), Uri.parse(syncPath));
                                                                break;
                                                        }
                                                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets
                                                        // the uploads run at the same time, while plain
                                                        // execute would queue them on AsyncTask's serial
                                                        // executor.
                                                        new MediaUploadTask(getApplicationContext(), syncDatabase, syncPath, tmpFile, syncEntry.getOrder(), syncVersionState, MabProjectVersionNotifsService.this, uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                                    }
                                                } else {
                                                    startVersionCheck();
                                                }
                                            } else {
                                                // Reached when the checks failed or file sync is not
                                                // allowed. Notifications are still built from local
                                                // data when the checks passed and a user was found,
                                                // and the latch is released in both cases.
                                                versionCheckRunning = false;
                                                if (result && currentUser != null) {
                                                    Log.d("BGSYNC", "processing notifs");
                                                    processNotifs(uuid, mappId, currentUser, dbName, true);
                                                }
                                                finishLatch.countDown();
                                            }
                                        }
                                    };
                                    // The only parameter passed is the forceBackup flag.
                                    loadTask.execute(new Boolean[]{forceBackup});
                                }
                                try {
                                    // Blocks the worker thread until some callback ends the chain.
                                    // This keeps the wake lock held and stops the next queued
                                    // intent from starting. If interrupted, the method logs the
                                    // interruption and continues to the release.
                                    finishLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A held check comes before release, because releasing a wake lock that is
                        // not held throws.
                        if (this.wakeLock != null && this.wakeLock.isHeld())
                            this.wakeLock.release();
                    } else {
                        // Used when sync is not enabled or not allowed. Notifications are built
                        // from the local database alone, with no remote contact.
                        ListDatabase sd = new ListDatabase(this);
                        AppUtils.openDatabase(sd, dbName, true);
                        currentUser = sd.findUserByEmail(((DriveUtils.AccountStore) null).loadAccountName(), mappId, true);
                        // With share option 2, a user with effective role 3 is replaced by the
                        // role-zero user of the app. Notifications are then built only for a user
                        // whose role is not 3.
                        if (AppUtils.getShareOption(this) == 2 && currentUser != null && currentUser.getEffectiveRole() == 3) {
                            currentUser = sd.findRoleZeroUser(mappId);
                        }
                        if (currentUser != null && currentUser.getEffectiveRole() != 3)
                            processNotifs(this.uuid, mappId, currentUser, dbName, true);
                        sd.closeDatabase();
                    }
                }

            }
        }
        // Clearing the flags here lets the next intent start a chain, even if a callback of this
        // run set one after the latch was released.
        this.versionCheckRunning = false;
        this.transferRunning = false;
        this.mergePending = false;
        this.syncDeferred = false;
    }

    private void handleFcmData(MabFCMData fcmData) {
        // Hands the push data to CatalistApi with null and -1 as its other two arguments.
        CatalistApi.sendFcmNotifs(fcmData, null, -1);
    }

    private void startVersionCheck() {
        // Reached from finishSync when there are no files, or from onTitleChanged after the last
        // successful upload.
        Log.d("BGSYNC", "Sync mabex uuid =" + this.uuid);
        if (isSyncActive()) {
            this.finishLatch.countDown();
        } else {
            if (this.remoteResId == null) {
                this.finishLatch.countDown();
            } else {

                // pendingDbNames is checked here with the uuid. In onHandleIntent it is checked
                // with the stripped database name.
                if (this.uuid != null && this.pendingDbNames.contains(this.uuid))
                    clearRemoteNotifs(this.uuid);
                onStatusChanged(this.getResources().getString(R.string.google_drive_connected));
                // The result of this check arrives in onVersionResult. onStarted, onVersionChecked
                // and onIdFound may be called along the way.
                versionCheckTask = new UploadTask(this, this.getDatabaseFile(), this.remoteVersion, this.syncState, this.mappId, this.hasLocalChanges, this.remoteResId);
                versionCheckTask.execute(new String[0]);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.wakeLock != null && this.wakeLock.isHeld())
            this.wakeLock.release();
    }

    private void retryVersionCheck() {
        try {
            // Waits half a second on the calling thread before checking again after a
            // STATUS_LOCKED answer.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.retryCount++;
        // Builds a fresh task from the current fields, because a task instance is run only once.
        // remoteVersion may have been updated by onVersionChecked in the meantime.
        versionCheckTask = new UploadTask(this, this.getDatabaseFile(), this.remoteVersion, this.syncState, this.mappId, this.hasLocalChanges, this.remoteResId);
        versionCheckTask.execute(new String[0]);
    }

    @Override
    public void onVersionResult(String finalMessage, String lremoteResId, File localFile, long version) {
        // Sorts the version check result into a download, an upload, a retry, local notifications
        // or the end of the run.
        Log.d("BGSYNC", "onVersionCheckTaskFinished() mDatabaseName = " + this.dbName + "; finalMessage = " + finalMessage + " and resId = " + lremoteResId);
        this.transferRunning = false;
        if (isSyncActive()) {
            this.finishLatch.countDown();
        } else {
            if (lremoteResId == null) {
                this.finishLatch.countDown();
            } else {

                // Keeps the id the check returned, so the transfer and a later upload after a
                // merge use it.
                this.remoteResId = lremoteResId;
                // STATUS_LATER and STATUS_EARLIER both lead to a download, which then goes through
                // the merge in onSuccess.
                if (finalMessage.equals(DriveHelper.STATUS_LATER)) {
                    Log.d("BGSYNC", "About to download (LATER)");
                    this.startFileTransfer2(DriveHelper.STATUS_DOWN, this.remoteResId);
                } else if (finalMessage.equals(DriveHelper.STATUS_LOCKED)) {
                    // Example: after ten locked answers, retryCount is 10 and the run ends here
                    // without syncing.
                    if (this.retryCount >= 10) {
                        Log.d("BGSYNC", "counting down latch as locked");
                        this.finishLatch.countDown();
                    } else {
                        this.retryVersionCheck();
                    }
                } else if (finalMessage.equals(DriveHelper.STATUS_EARLIER)) {
                    Log.d("BGSYNC", "About to download (EARLIER)");
                    this.startFileTransfer2(DriveHelper.STATUS_DOWN, this.remoteResId);
                } else if (finalMessage.equals(DriveHelper.STATUS_SAME)) {
                    // With equal versions, local changes are uploaded after the last sync date is
                    // rewritten. Without changes, only notifications are built and the run ends.
                    if (this.hasLocalChanges) {
                        File databaseFile = getDatabaseFile();
                        ListDatabase sd = new ListDatabase(AppContextProvider.getAppContext());
                        AppUtils.openDatabase(sd, this.dbName, true);
                        sd.setSharedDbLastSync(this.mappId, this.remoteModifiedDate);
                        sd.closeDatabase();
                        this.startFileTransfer2(DriveHelper.STATUS_UP, this.remoteResId);
                    } else {
                        processNotifs(this.uuid, mappId, currentUser, dbName, true);
                        Log.d("BGSYNC", "counting down latch in onVersionCheckTaskFinished");
                        this.finishLatch.countDown();
                    }
                } else {
                    Log.d("BGSYNC", "counting down latch in onVersionCheckTaskFinished() unidentified message " + finalMessage.toString());
                    this.finishLatch.countDown();
                }
            }
        }
    }

    /**
     * Builds notifications for one user from a database: chat messages for the user's groups, user
     * notifications and pending reminders. It then brings the advertiser profile's enabled state
     * in line with the enhanced subscription. buildNotifs set to true also makes the profile
     * writes go through the listing stamp. Any exception in the body is caught here, so callers
     * never see a failure.
     */
    static void processNotifs(String uuid, long mappId, MabUser user, String dbName, boolean buildNotifs) {
        try {
            // The billing helper is set up first, because purchaseStateOf is read further down.
            if (buildNotifs && AppContextProvider.getInstance().getBillingClient() == null) {
                AppContextProvider.getInstance().initBillingHelper();
            }
            ListDatabase ld = new ListDatabase(AppContextProvider.getAppContext());
            AppUtils.openDatabase(ld, dbName, true);
            // Share type 1 produces no notifications at all.
            if (ld.getMiniAppShareType(mappId) == 1) {
                ld.closeDatabase();
                return;
            }
            long userId = user.getId();
            boolean updateBackup = false;
            Cursor c = ld.getUserNotifications(userId, false, false);
            Cursor pending = ld.getPendingReminders(userId);
            // This version is passed to notifyCursors and ends up in each delete intent as EXTRV.
            long lastSyncVersion = ld.getSharedDbLastSyncVersion(mappId);
            Cursor allUserGroups = ld.queryModulesByTypes(new int[]{ModuleTypes.CHAT});
            // Chat fetching runs only when the database has at least one module of type
            // ModuleTypes.CHAT.
            if (allUserGroups != null && allUserGroups.moveToFirst()) {
                // The all-users group is checked first, then each group returned for the user.
                // Every call starts its own AsyncTask, so these finish after processNotifs
                // returns.
                loadAndNotifyDb(uuid, MabActivityUserManagement.ALL_USERS_GROUP_ID, AppContextProvider.getAppContext().getResources().getString(R.string.mab_all_users_group_heading), dbName);
                Cursor userGroups = ld.getGroupsForUser(userId, false, true);
                userGroups.moveToFirst();
                while (!userGroups.isAfterLast()) {
                    loadAndNotifyDb(uuid, userGroups.getLong(userGroups.getColumnIndex("_id")), userGroups.getString(userGroups.getColumnIndex("mapp_ug_name")), dbName);
                    userGroups.moveToNext();
                }
                userGroups.close();
            }
            // Counts are taken before notifyCursors walks the cursors. Both cursors are closed
            // afterwards whether or not they had rows.
            boolean hasNotifs = c.getCount() > 0;
            boolean hasPending = pending.getCount() > 0;
            if (hasNotifs || hasPending) {
                notifyCursors(uuid, mappId, dbName, ld, c, pending, lastSyncVersion);
            }
            c.close();
            pending.close();
            Cursor currentUser = ld.queryUserById(userId);
            // The subscription check below runs only for a user flagged as advertiser who has a
            // non-empty stored profile.
            if (currentUser.moveToFirst() && currentUser.getInt(currentUser.getColumnIndex("mapp_user_advertiser")) == 1) {
                String profileText = currentUser.getString(currentUser.getColumnIndex("mapp_user_profile"));
                if (profileText != null && !profileText.equals("")) {
                    try {
                        // A purchase state of 0 leaves the profile untouched. The code treats
                        // states 1 and 2 differently below.
                        int purchased = AppContextProvider.getInstance().purchaseStateOf(Integer.valueOf(ProductCatalog.getSkuCode("mab_iab_prod_id_subs_enhanced")));
                        if (purchased != 0) {
                            AdUnit profile = AdUnit.fromJson(new JSONObject(profileText));
                            String pCategory = profile.getCategory();
                            // The category counts as the same only when it is non-empty and equals
                            // the device id from getDeviceIdOrCreate.
                            boolean sameCategory = !pCategory.equals("") && pCategory.equals(AppContextProvider.getDeviceIdOrCreate());

                            boolean deactivated = false;
                            if (profile.isEnabled()) {
                                // An enabled profile is switched off only on this device and only
                                // with state 2. For example, category equal to the device id and
                                // state 2 leads to disable, purchase removal and a rewrite.
                                if (sameCategory && purchased == 2) {
                                    profile.setEnabled(false);
                                    AppContextProvider.getInstance().removePurchase(Integer.valueOf(ProductCatalog.getSkuCode("mab_iab_prod_id_subs_enhanced")));
                                    updateBackup = true;
                                    deactivated = true;
                                }
                            } else {
                                // A disabled profile is switched on with state 1, whatever its
                                // category, and the purchase is recorded.
                                if (purchased == 1) {
                                    profile.setEnabled(true);
                                    AppContextProvider.getInstance().addPurchase(Integer.valueOf(ProductCatalog.getSkuCode("mab_iab_prod_id_subs_enhanced")));
                                    updateBackup = true;
                                }
                            }
                            if (updateBackup) {
                                if (buildNotifs) {
                                    // When buildNotifs is true, the write is bracketed by
                                    // setListingStamp with this uuid and version, and reset to null
                                    // and 0 afterwards.
                                    AppContextProvider.getInstance().setListingStamp(uuid, lastSyncVersion);
                                }
                                // The profile is stored as JSON text again. buildNotifs is passed
                                // through as the flag for this write.
                                ld.setUserProfile(userId, AdUnit.toJson(profile).toString(), buildNotifs);
                                if (deactivated) {
                                    // After a deactivation, the first group returned with these
                                    // arguments is updated, but only if its id is greater than 0.
                                    Cursor userGroup = ld.getGroupsForUser(userId, true, true);
                                    long groupId = 0;
                                    if (userGroup.moveToFirst()) {
                                        groupId = userGroup.getLong(userGroup.getColumnIndex("_id"));
                                    }
                                    userGroup.close();
                                    if (groupId > 0) {
                                        ld.updateUserGroupState(groupId, buildNotifs);
                                    }
                                }
                                if (buildNotifs) {
                                    AppContextProvider.getInstance().setListingStamp(null, 0);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            currentUser.close();
            ld.closeDatabase();
        } catch (Exception e) {

        }
    }

    /**
     * Fetches chat messages newer than the stored chat time for one group in the background. On
     * success, it posts a notification for the first message returned.
     */
    static void loadAndNotifyDb(String uuid, long groupId, String userGroupName, String dbName) {
        new AsyncTask<Void, Void, Boolean>() {

            ChatMessage message;
            String response = "";
            long timestamp = 0;
            String titleText;
            String imageUrl;

            @Override
            protected Boolean doInBackground(Void... params) {
                ListDatabase ld = new ListDatabase(AppContextProvider.getAppContext());
                boolean success = true;
                AppUtils.openDatabase(ld, dbName, true);
                Cursor db = ld.getAllMiniApps();
                if (db.moveToFirst()) {
                    // Both texts come from the first mini app row. Without such a row, no fetch
                    // happens and the task returns false.
                    titleText = ld.getPropertyText(db.getLong(db.getColumnIndex("_id")), -99999, 50, 1);
                    imageUrl = ld.getPropertyText(db.getLong(db.getColumnIndex("_id")), null, 192, 1);
                    db.close();
                    // The stored time per uuid and group marks where the previous fetch left off.
                    timestamp = ChatMessage.loadChatTime(uuid, groupId);
                    response = CatalistApi.getNewChatMessages(uuid, groupId, timestamp);
                    // An empty response counts as success with no message, so no notification is
                    // posted and the stored time is left as it was.
                    if (!response.equals("")) {
                        try {
                            JSONArray array = new JSONArray(response);
                            // Only the first element of the array is used. Its timestamp becomes
                            // the new stored time.
                            if (array.length() > 0) {
                                message = ChatMessage.fromJson(array.getJSONObject(0));
                                message.updateUserName(ld);
                                timestamp = message.getTimestamp();
                            }
                        } catch (JSONException e) {
                            // A parse failure returns false, so onPostExecute stores nothing and
                            // the same messages are fetched again next time.
                            e.printStackTrace();
                            success = false;
                        }
                    }
                    ld.closeDatabase();
                    return success;
                }
                db.close();
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // The time is stored only when a message is posted, so the fetch window moves
                // forward one message at a time.
                if (success && message != null) {
                    ChatMessage.storeChatTime(uuid, groupId, timestamp);
                    // An empty image URL becomes null, so showChatNotification falls back to a
                    // drawable named by titleText.
                    showChatNotification(uuid, message, userGroupName, imageUrl.equals("") ? null : imageUrl, titleText);
                }
            }
        }.execute();
    }

    /**
     * Reports whether anything changed locally since the given version. A deleted flag for the
     * uuid counts at once. Otherwise each merge table is scanned until the first one with rows
     * updated after the version. For example, if only the third table has such rows, the loop
     * stops after it.
     */
    private boolean hasLocalChangesFor(long remoteVersion) {
        boolean changed = false;
        ListDatabase sd = new ListDatabase(AppContextProvider.getAppContext());
        AppUtils.openDatabase(sd, this.dbName, true);
        changed = DeletedStore.isDeleted(this.uuid);
        for (int i = 0; i < ProjectMergeTask.tableCount && !changed; i++) {
            Cursor c = sd.getRowsUpdatedAfterVersion(ProjectMergeTask.tableNames[i], remoteVersion);
            changed = c.getCount() > 0;
            c.close();
        }
        sd.closeDatabase();
        Log.d("BGSYNC", "Local Changes Made for uuid " + this.uuid + " = " + changed);
        return changed;
    }


    @Override
    public void onStarted() {
        // The version check has started its transfer, so the stage marker moves from version check
        // to transfer.
        this.versionCheckRunning = false;
        this.transferRunning = true;
    }

    @Override
    public void onVersionChecked(long version) {
        // The updated version is what retryVersionCheck sends on a later attempt.
        this.remoteVersion = version;
    }

    @Override
    public void onIdFound(long rowId) {
        // Kept as the fallback sync version that onSyncFinished stores when the merge reports -1.
        this.uploadVersion = rowId;

    }

    private void startFileTransfer2(final String transferType, String resId) {
        // Ends the run when the app took over the database, or when there is no id or no transfer
        // is needed. Otherwise it starts a FileSyncTask whose result arrives in onSuccess.
        if (isSyncActive()) {
            this.finishLatch.countDown();
        } else if (resId == null || transferType.equals(DriveHelper.STATUS_NO_TRANSFER)) {
            this.finishLatch.countDown();
        } else {
            int transferCode = -1;
            File localFile = null;
            if (transferType.equals(DriveHelper.STATUS_DOWN)) {
                // Any leftover temp file is deleted first, so the download writes into an empty
                // file.
                getTempFile().delete();
                this.freshDownload = true;
                localFile = getTempFile();
                transferCode = 2;
            } else if (transferType.equals(DriveHelper.STATUS_UP)) {
                localFile = getDatabaseFile();
                transferCode = 1;
            }
            Log.d("BGSYNC", "startFileTransfer() transferType = " + transferCode);
            // An unknown transfer type or an empty resource id ends the run without a transfer.
            if (transferCode != -1 && !resId.equals("")) {
                Log.d("BGSYNC", "startFileTransfer() - starting new up/download task: localFile = " + localFile.getAbsolutePath());
                // The boolean argument is true only for an upload, that is when transferCode is 1.
                this.fileTransferTask = new FileSyncTask(this, resId, transferCode, localFile, this.syncState, this.mappId, transferCode == 1, this.dbName, false, null);
                this.fileTransferTask.execute(new Void[0]);
            } else {
                this.finishLatch.countDown();
            }
        }
    }

    protected static File getTempFile() {
        // Uses the same folder as getDatabaseFile with a fixed name. One temp file serves
        // downloads for every database, and it is deleted after a merge finishes or fails.
        return new File(Environment.getDataDirectory(), AppUtils.getDataPathPrefix(AppContextProvider.getAppContext().getPackageName()) + "temp.mabtmp2");
    }

    @Override
    public void onComplete(String finalMessage, int transferType) {
        // Only marks the merge stage as pending. The actual results arrive in onSuccess.
        this.mergePending = true;
    }

    @Override
    public void onSuccess(String finalMessage, String resId, int transferType, long version, File localFile) {
        // Type 2 is a download and type 1 is an upload. A download goes on to the merge, while an
        // upload records its version and builds notifications.
        Log.d("BGSYNC", "onUploadDownloadTaskFinished() - finalMessage = " + finalMessage + " and transferType = " + transferType);
        // A finished download is not merged if the database is now open in a running app.
        if (transferType == 2 && isSyncActive()) {
            this.finishLatch.countDown();
        } else if (finalMessage.equals(DriveHelper.STATUS_LOCKED)) {
            Log.d("BGSYNC", "counting down latch in onUploadDownloadTaskFinished as locked");
            this.finishLatch.countDown();
        } else if (transferType == 2) {
            // The downloaded version is kept for onSyncFinished when the merge returns -1.
            this.uploadVersion = version;
            Log.d("BGSYNC", "onUploadDownloadTaskFinished() - starting new MABProjectMergeTask");
            // Merges the temp file into the database. The result arrives in onSyncFinished or
            // onSyncFailed.
            ProjectMergeTask mergeTask = new ProjectMergeTask(this, getTempFile(), mappId, dbName, hasLocalChanges);
            mergeTask.execute(new Void[0]);
        } else if (transferType == 1) {
            // For STATUS_STARTUPLOAD the bookkeeping is skipped, but the latch is still counted
            // down below.
            if (!finalMessage.equals(DriveHelper.STATUS_STARTUPLOAD)) {
                ListDatabase sd = new ListDatabase(AppContextProvider.getAppContext());
                AppUtils.openDatabase(sd, this.dbName, true);
                sd.setSharedDbLastSync(this.mappId, this.remoteModifiedDate);
                Log.d("BGSYNC", "Upload complete - setting sync version of local datbase to = " + version);
                // The uploaded version becomes the stored sync version, which the next run's
                // doSync reads as remoteVersion.
                sd.setSharedDbLastSyncVersion(this.mappId, version);
                currentUser = sd.findUserByEmail(((DriveUtils.AccountStore) null).loadAccountName(), this.mappId, true);

                if (currentUser != null) {
                    long userId = currentUser.getId();
                    Cursor c = sd.getUserNotifications(userId, false, false);
                    Cursor pending = sd.getPendingReminders(userId);
                    boolean hasNotifs = c.getCount() > 0;
                    boolean hasPending = pending.getCount() > 0;
                    // Deleted ids are cleared only after a successful upload. Until then,
                    // hasLocalChangesFor keeps seeing them as local changes.
                    DeletedStore.clearDeletedIds(this.uuid);
                    sd.setItemsStatusFlag((int) userId, 1, false);
                    if (hasNotifs || hasPending) {
                        notifyCursors(this.uuid, mappId, dbName, sd, c, pending, version);
                    }
                    c.close();
                    pending.close();
                }
                // Compares property versions against the baseline from doSync and may update the
                // device shortcut.
                refreshNotifications(sd);
                sd.closeDatabase();
            }
            Log.d("BGSYNC", "counting down latch in onUploadDownloadTaskFinished as upload complete");
            this.finishLatch.countDown();
        }
    }

    private File getDatabaseFile() {
        // Path of the database file itself, inside the app data folder of this package under
        // Environment.getDataDirectory.
        return new File(Environment.getDataDirectory(), AppUtils.getDataPathPrefix(AppContextProvider.getAppContext().getPackageName()) + this.dbName);
    }


    @Override
    public void onSyncFinished(boolean success, String result, long currentLocalVersion) {
        File localFile;
        Log.d("BGSYNC", "onMergeTaskFinished() - success = " + success + " - result = " + result);
        if (success) {
            localFile = getDatabaseFile();
            if (result.equals("Upload required")) {
                // A merge that changed the database the app has as current sets the restart flag.
                if (isCurrentDatabase())
                    AppPrefs.getInstance().setRestartRequired(true);
                SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
                try {
                    Date timeMarker = dateFormat.parse(this.remoteModifiedDate);
                    // The file's modified time is set to the last sync date before upload. A parse
                    // failure is logged and the upload still starts.
                    localFile.setLastModified(timeMarker.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The upload's completion arrives in onSuccess with type 1, which counts the latch
                // down.
                new FileSyncTask(this, this.remoteResId, 1, localFile, this.syncState, this.mappId, !this.freshDownload, this.dbName, false, null).execute(new Void[0]);
            } else if (!result.equals("Sharing files")) {
                if (isCurrentDatabase())
                    AppPrefs.getInstance().setRestartRequired(true);
                ListDatabase sd = new ListDatabase(AppContextProvider.getAppContext());
                AppUtils.openDatabase(sd, this.dbName, true);
                // Example: the merge reports -1 and uploadVersion is 42, so 42 is stored. A merge
                // result of 57 would be stored as 57.
                sd.setSharedDbLastSyncVersion(this.mappId, (currentLocalVersion == -1) ? this.uploadVersion : currentLocalVersion);
                currentUser = sd.findUserByEmail(((DriveUtils.AccountStore) null).loadAccountName(), this.mappId, true);
                if (currentUser != null) {
                    long currentUserId = currentUser.getId();
                    Cursor check = sd.getUserNotifications(currentUserId, false, false);
                    boolean isNotif = check.getCount() > 0;

                    // processNotifs is called only when the user has notifications. It opens its
                    // own connection while sd is still open.
                    if (isNotif)
                        processNotifs(this.uuid, mappId, currentUser, dbName, true);
                    check.close();
                }
                refreshNotifications(sd);
                sd.closeDatabase();
                this.finishLatch.countDown();
            }
        } else {
            this.finishLatch.countDown();
        }
        // The temp file is deleted after every merge result, including the ones that start an
        // upload.
        getTempFile().delete();
    }

    private void refreshNotifications(ListDatabase sd) {
        // Example: baseline 10, local version 12, remote 10, no custom icon. Only the local check
        // passes, so the default shortcut is updated. With a custom icon and only the remote
        // version at 12, nothing is shown.
        long currentLocalVersion = sd.getPropertyVersion(this.mappId, true);
        long currentRemoteVersion = sd.getPropertyVersion(this.mappId, false);
        boolean showAppIconNotif1 = currentLocalVersion > this.lastLocalVersion;
        boolean showAppIconNotif2 = currentRemoteVersion > this.lastLocalVersion;
        String iconResId = sd.getPropertyText(this.mappId, -99999, 192, 1);
        boolean isCustomIcon = !iconResId.equals("");
        boolean showAppIconNotification = (showAppIconNotif1 || (!isCustomIcon && showAppIconNotif2));
        String mCustomIcon = (showAppIconNotif1 && !iconResId.equals("")) ? iconResId : null;
        if (showAppIconNotification) {
            if (mCustomIcon != null)
                AppUtils.loadImage(this, null, mCustomIcon, 160, null, null, null, null, true, this, true, -1, true, null, false);
            else
                DialogUtils.setDeviceShortcut2(AppContextProvider.getAppContext(), true, 4, dbName, -1, false, false, null);
        }
    }

    static void notifyCursors(String uuid, long mappId, String dbName, ListDatabase sd, Cursor mNotificationsCursor, Cursor mPendingCursor, long version) {
        // User notifications and pending reminders go through the same builder. Only the pending
        // cursor is built with forceReminder set.
        if (mNotificationsCursor != null)
            buildNotifs(uuid, mappId, dbName, sd, mNotificationsCursor, version, false);
        if (mPendingCursor != null)
            buildNotifs(uuid, mappId, dbName, sd, mPendingCursor, version, true);
    }


    /**
     * Posts one chat message as a notification on a silent low-importance channel. The tag is the
     * uuid and the id is the message id cast to int, so each distinct message id gets its own
     * notification.
     */
    static void showChatNotification(String uuid, ChatMessage latest, String userGroupName, String iconImage, String iconResId) {
        Context context = AppContextProvider.getAppContext();
        NotificationManager notificationsManager;
        notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = String.valueOf(16);
            // Creating a channel that already exists is allowed on Android, so calling this on
            // every post is fine.
            NotificationChannel channel = new NotificationChannel(channelId, "Mabui chat...", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationsManager.createNotificationChannel(channel);
            mBuilder = new Notification.Builder(context, channelId);
        } else {
            mBuilder = new Notification.Builder(context);
        }
        mBuilder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
        }
        // A large icon from the given image comes first. The drawable named by iconResId is used
        // only when no image is given.
        if (iconImage != null) {
            BitmapDrawable d = AppUtils.loadIconDrawable(AppContextProvider.getAppContext(), iconImage);
            if (d != null) {
                mBuilder.setLargeIcon(d.getBitmap());
            }
        } else if (iconResId != null)
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DialogUtils.getResourceId(context, iconResId, "drawable")));
        mBuilder.setAutoCancel(false);
        mBuilder.setContentTitle(latest.getUserName() + " (" + userGroupName + ")");
        mBuilder.setContentText(latest.getMessage());
        Intent resultIntent = new Intent(context, MabActivityMainScreen.class);
        resultIntent.putExtra("EXT_SC_MA_NM", AppUtils.mabexFileName(AppContextProvider.getAppContext(), uuid));
        resultIntent.putExtra("EXT_SC_MA", true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the message id as request code keeps each message's tap intent separate under
        // FLAG_UPDATE_CURRENT.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        (int) latest.getId(),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        Notification tNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tNotification = mBuilder.build();
        } else {
            tNotification = mBuilder.getNotification();
        }
        notificationsManager.notify(uuid, (int) latest.getId(), tNotification);
    }

    /**
     * Posts an app update notice whose action opens the store intent from AppUtils. The installed
     * version code is used as both request code and notification id, so posting again for the same
     * version replaces the notice.
     */
    static void showUpdateNotification(String uuid, String releaseNotes, String heading) {
        Context context = AppContextProvider.getAppContext();
        PackageManager manager = context.getPackageManager();
        int currentVersionCode;
        try {
            currentVersionCode = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, version code 0 is used for both the request code and
            // the id.
            currentVersionCode = 0;
        }
        NotificationManager notificationsManager;
        notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        androidx.core.app.NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = String.valueOf(20);
            NotificationChannel channel = new NotificationChannel(channelId, "Mabui update", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationsManager.createNotificationChannel(channel);
            mBuilder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new androidx.core.app.NotificationCompat.Builder(context);
        }
        mBuilder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle((CharSequence) heading);
        mBuilder.setContentText(releaseNotes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(releaseNotes));
        }
        Intent updateIntent = AppUtils.getStoreIntent(context);
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resMn = PendingIntent.getActivity(context, currentVersionCode, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.mm_ok, context.getString(R.string.general_ok), resMn).setAutoCancel(true);
        Notification tNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tNotification = mBuilder.build();
        } else {
            tNotification = mBuilder.getNotification();
        }
        // On API 26 and later, sound is governed by the channel, so this default flag only affects
        // older releases.
        tNotification.defaults |= Notification.DEFAULT_SOUND;
        notificationsManager.notify(uuid, currentVersionCode, tNotification);
    }

    /**
     * Posts a notification for a database found by uuid, but only when it has a configured mini
     * app. The remote version cast to int is the notification id, so a repeat post for the same
     * version replaces the earlier one.
     */
    static void showReplyNotification(String uuid, String title, long remoteVersion, String heading) {
        Context context = AppContextProvider.getAppContext();
        NotificationManager notificationsManager;
        notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ListDatabase sd = new ListDatabase(context);
        AppUtils.openDatabase(sd, AppUtils.mabexFileName(context, uuid), true);
        Cursor mCursor = sd.getAllMiniApps();
        boolean appConfigured = mCursor.moveToFirst();
        String customIcon = null;
        String iconName = null;
        if (appConfigured) {
            iconName = sd.getPropertyText(mCursor.getLong(mCursor.getColumnIndex("_id")), -99999, 50, 1);
            customIcon = sd.getPropertyText(mCursor.getLong(mCursor.getColumnIndex("_id")), null, 192, 1);
            AppUtils.loadIconDrawable(context, customIcon);
        }
        mCursor.close();
        sd.closeDatabase();
        if (appConfigured) {
            Notification.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = String.valueOf(17);
                NotificationChannel channel = new NotificationChannel(channelId, "Mabui reply...", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                notificationsManager.createNotificationChannel(channel);
                mBuilder = new Notification.Builder(context, channelId);
            } else {
                mBuilder = new Notification.Builder(context);
            }
            mBuilder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
            }

            Bitmap tempBitmap;
            try {
                if (customIcon != null && !customIcon.equals("")) {
                    // Icons are scaled to 128 by 128. Any failure while loading is ignored, and
                    // the notification is posted without a large icon.
                    tempBitmap = Bitmap.createScaledBitmap(AppUtils.loadIconDrawable(AppContextProvider.getAppContext(), customIcon).getBitmap(), 128, 128, false);
                    mBuilder.setLargeIcon(tempBitmap);
                } else if (iconName != null) {
                    tempBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), DialogUtils.getResourceId(context, iconName, "drawable")), 128, 128, false);
                    mBuilder.setLargeIcon(tempBitmap);
                }
            } catch (Exception e) {

            }
            mBuilder.setAutoCancel(false);
            mBuilder.setContentTitle(heading);
            mBuilder.setContentText(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!AppUtils.useCompactNotifications())
                    mBuilder.setStyle(new Notification.BigTextStyle().bigText(title));
            }
            Intent resultIntent = new Intent(context, MabActivityMainScreen.class);
            resultIntent.putExtra("EXT_SC_MA_NM", AppUtils.mabexFileName(AppContextProvider.getAppContext(), uuid));
            resultIntent.putExtra("EXT_SC_MA", true);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            (int) remoteVersion,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            Notification tNotification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tNotification = mBuilder.build();
            } else {
                tNotification = mBuilder.getNotification();
            }
            tNotification.defaults |= Notification.DEFAULT_SOUND;
            notificationsManager.notify(uuid, (int) remoteVersion, tNotification);
        }
    }

    /**
     * Posts a fixed notification on a high-importance channel. The tag is the uuid and the id is
     * remoteVersion cast to int.
     */
    static void showTestNotification(String uuid, String title, long remoteVersion, String heading) {
        Context context = AppContextProvider.getAppContext();
        NotificationManager notificationsManager;
        notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = String.valueOf(18);
            // The user-visible name of the channel.
            CharSequence name = "FCM check...";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationsManager.createNotificationChannel(mChannel);
            mBuilder = new Notification.Builder(context, channelId);
        } else {
            mBuilder = new Notification.Builder(context);
        }
        mBuilder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(AppContextProvider.getAppContext().getResources(), R.drawable.app_logo));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle("Test");
        mBuilder.setContentText("Test notification");
        Notification tNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tNotification = mBuilder.build();
        } else {
            tNotification = mBuilder.getNotification();
        }
        tNotification.defaults |= Notification.DEFAULT_SOUND;
        notificationsManager.notify(uuid, (int) remoteVersion, tNotification);
    }

    /**
     * Walks a cursor of user notifications, or of pending reminders when forceReminder is set, and
     * posts a notification for each active row. Each posted notification gets a delete intent back
     * to this service, which onHandleIntent routes by the sign of EXUNID. Nothing is posted when
     * the database has no mini app row.
     */
    static void buildNotifs(final String uuid, long mappId, String dbName, ListDatabase sd, Cursor mNotificationsCursor, long version, boolean forceReminder) {
        Context context = AppContextProvider.getAppContext();
        Log.d("BGSYNC", "Starting notifs generation");
        NotificationManager notificationsManager;
        SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
        Date today = new Date();

        Uri mDbUri = Uri.parse("file://" + AppUtils.getDatabaseFolder(context) + dbName);

        Cursor dbCursor = sd.getAllMiniApps();
        boolean appConfigured = dbCursor.moveToFirst();
        BitmapDrawable d = null;
        String hName = null;
        if (appConfigured) {
            hName = sd.getPropertyText(dbCursor.getLong(dbCursor.getColumnIndex("_id")), -99999, 50, 1);
            d = AppUtils.loadIconDrawable(context, sd.getPropertyText(dbCursor.getLong(dbCursor.getColumnIndex("_id")), null, 192, 1));
        }
        dbCursor.close();
        if (appConfigured) {
            notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationsCursor.moveToFirst();
            while (!mNotificationsCursor.isAfterLast()) {
                // Reminders are identified by _id and user notifications by _mmiid. For user
                // notifications this value is replaced below.
                long notifId = mNotificationsCursor.getInt(mNotificationsCursor.getColumnIndex(forceReminder ? "_id" : "_mmiid"));
                Date startDate;
                try {
                    if (mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_remind_start_date")) != null) {
                        startDate = dateFormat.parse(mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_remind_start_date")));
                    } else {
                        startDate = null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A bad start date ends the whole method, so later rows in the cursor are not
                    // processed.
                    return;
                }
                // today includes the current time, so a start date parsed for today's midnight
                // already qualifies.
                if (startDate != null && startDate.compareTo(today) <= 0) {
                    // getInt returns a primitive that is boxed here, so remindType is never null
                    // and the block below always runs.
                    Integer remindType = mNotificationsCursor.getInt(mNotificationsCursor.getColumnIndex("mmi_remind_type"));
                    boolean reminderActive = false;
                    long daysLeft = 0;
                    if (remindType != null) {
                        Calendar startDateC = Calendar.getInstance();
                        startDateC.setTime(startDate);
                        Date appExpiryDate = null;
                        Date clearedDate = null;
                        try {
                            String dueDate = mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_todo_due_date"));
                            if (dueDate != null && !dueDate.equals("")) {
                                appExpiryDate = dateFormat.parse(dueDate);
                            }
                            if (forceReminder) {
                                if (mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_remind_cleared_date")) != null) {
                                    clearedDate = dateFormat.parse(mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_remind_cleared_date")));
                                }
                            } else {
                                if (mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mapp_unotif_cleared_date")) != null) {
                                    clearedDate = dateFormat.parse(mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mapp_unotif_cleared_date")));
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Type 0 is a one-off: it stays active until a cleared date exists.
                        if (remindType == 0) {
                            reminderActive = clearedDate == null;
                        } else if (remindType != 8 && remindType != 7) {
                            // Setting HOUR and AM_PM to 0 moves both calendars to midnight, so the
                            // comparisons below use whole days.
                            Calendar todayW = Calendar.getInstance();
                            todayW.set(Calendar.MILLISECOND, 0);
                            todayW.set(Calendar.HOUR, 0);
                            todayW.set(Calendar.MINUTE, 0);
                            todayW.set(Calendar.SECOND, 0);
                            todayW.set(Calendar.AM_PM, 0);
                            Calendar startDateW = Calendar.getInstance();
                            startDateW.setTime(startDate);
                            startDateW.set(Calendar.MILLISECOND, 0);
                            startDateW.set(Calendar.HOUR, 0);
                            startDateW.set(Calendar.MINUTE, 0);
                            startDateW.set(Calendar.SECOND, 0);
                            startDateW.set(Calendar.AM_PM, 0);
                            boolean notificationDone = false;
                            int count = 0;
                            // find the latest occurrence that is not after today
                            while (!notificationDone && count < 10000) {
                                // Example, weekly: start on the 1st, today the 10th. The loop sets
                                // startDateC to the 1st, then to the 8th, and stops at the 15th.
                                // startDateC ends as the 8th. A type not in the list never
                                // advances, so the loop runs to the cap with startDateC at the
                                // start date.
                                count++;
                                if (startDateW.compareTo(todayW) > 0) {
                                    notificationDone = true;
                                } else {
                                    startDateC.setTime(startDateW.getTime());
                                    if (remindType == 2) {
                                        startDateW.add(Calendar.WEEK_OF_YEAR, 1);
                                    } else if (remindType == 1) {
                                        startDateW.add(Calendar.DAY_OF_YEAR, 1);
                                    } else if (remindType == 3) {
                                        startDateW.add(Calendar.MONTH, 1);
                                    } else if (remindType == 5) {
                                        startDateW.add(Calendar.MONTH, 3);
                                    } else if (remindType == 6) {
                                        startDateW.add(Calendar.MONTH, 6);
                                    } else if (remindType == 4) {
                                        startDateW.add(Calendar.YEAR, 1);
                                    }
                                }
                            }
                            if (clearedDate != null) {
                                Calendar clearedDateW = Calendar.getInstance();
                                clearedDateW.setTime(clearedDate);
                                clearedDateW.set(Calendar.MILLISECOND, 0);
                                clearedDateW.set(Calendar.HOUR, 0);
                                clearedDateW.set(Calendar.MINUTE, 0);
                                clearedDateW.set(Calendar.SECOND, 0);
                                clearedDateW.set(Calendar.AM_PM, 0);
                                // Active only when the last clearing came before the latest
                                // occurrence. Cleared on the 5th versus the 8th is active, while
                                // cleared on the 9th is not.
                                reminderActive = clearedDateW.compareTo(startDateC) < 0;
                            } else {
                                reminderActive = true;
                            }
                        } else {
                            // Type 7 counts down to the cleared date and type 8 to the due date.
                            // Either way, the row is active as soon as that date exists.
                            Date endDate = clearedDate;
                            if (remindType != 7) {
                                endDate = appExpiryDate;
                            }
                            if (endDate != null) {
                                Calendar today2 = AppUtils.toDateOnly(Calendar.getInstance());
                                Calendar endDateC = Calendar.getInstance();
                                endDateC.setTime(endDate);
                                long diff = endDateC.getTimeInMillis() - today2.getTimeInMillis();
                                // toDays truncates. An end date five days after today's midnight
                                // gives 5, and a past end date gives zero or a negative count.
                                daysLeft = TimeUnit.MILLISECONDS.toDays(diff);
                                reminderActive = true;
                            }
                        }
                    }
                    if (reminderActive) {

                        // Pending reminders get a negative id, which onHandleIntent sends to
                        // clearPendingChange. User notifications use their own row id, which goes
                        // to updateReminderState.
                        if (forceReminder)
                            notifId = -1 * notifId;
                        else
                            notifId = mNotificationsCursor.getLong(mNotificationsCursor.getColumnIndex("_id"));

                        Notification.Builder mBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = String.valueOf(15);
                            NotificationChannel channel = new NotificationChannel(channelId, "Mabui notifs...", NotificationManager.IMPORTANCE_LOW);
                            channel.setSound(null, null);
                            notificationsManager.createNotificationChannel(channel);
                            mBuilder = new Notification.Builder(context, channelId);
                        } else {
                            mBuilder = new Notification.Builder(context);
                        }
                        mBuilder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.red));
                        }
                        if (d != null) {
                            mBuilder.setLargeIcon(d.getBitmap());
                        } else
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DialogUtils.getResourceId(context, hName, "drawable")));
                        mBuilder.setAutoCancel(false);
                        Intent deleteIntent = new Intent(context, MabProjectVersionNotifsService.class);
                        deleteIntent.putExtra("EXSETCD", true);
                        deleteIntent.putExtra("EXUNID", notifId);
                        deleteIntent.putExtra("EXDBNAME", dbName);
                        deleteIntent.putExtra("EXMAPPID", mappId);
                        deleteIntent.putExtra("EXTRUUID", uuid);
                        deleteIntent.putExtra("EXTFBN", true);
                        deleteIntent.putExtra("EXTRV", version);
                        // A counter kept in shared preferences gives each delete and tap intent
                        // its own request code, so they are not merged with earlier ones.
                        int newId = PreferenceManager.getDefaultSharedPreferences(context).getInt("last_notif_id", 0) + 1;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_notif_id", newId).commit();
                        PendingIntent discard = PendingIntent.getService(context, newId, deleteIntent, 0);
                        Intent resultIntent = new Intent(context, MabActivityMainScreen.class);
                        resultIntent.putExtra("EXT_SC_MA_NM", mDbUri.toString());
                        resultIntent.putExtra("EXT_SC_MA", true);
                        resultIntent.putExtra("EXT_NOTIFS", !forceReminder);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(
                                        context,
                                        newId,
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        CharSequence body;
                        // Type 7 uses a fixed string resource as body. All other types render the
                        // stored reminder text from HTML.
                        if (remindType == 7)
                            body = AppContextProvider.getAppContext().getString(R.string.mab_iab_expiry_reminder_notif_text);
                        else
                            body = Html.fromHtml(mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_remind_text")));
                        CharSequence subText = context.getResources().getString(R.string.mab_general_created_by) + " " + mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mapp_user_name"));

                        CharSequence summary;
                        // When the body is empty, the "created by" line serves as the summary.
                        if (body.toString().equals(""))
                            summary = subText;
                        else
                            summary = body;
                        CharSequence bodyBigFormat = Html.fromHtml(mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_notes")));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mBuilder.setSubText(summary);
                        } else {
                            // Before API 16 there is no sub text, so the summary is appended to
                            // the notes instead.
                            bodyBigFormat = bodyBigFormat + AppUtils.LINE_BREAK + summary;
                        }
                        if (!body.toString().equals("")) {
                            bodyBigFormat = bodyBigFormat.toString() + AppUtils.LINE_BREAK + subText.toString();
                        }
                        mBuilder.setContentText(bodyBigFormat);
                        CharSequence reminderTitle;
                        String reminderTitle2 = mNotificationsCursor.getString(mNotificationsCursor.getColumnIndex("mmi_title"));
                        String reminderBigFormatTitle = "";
                        // Countdown types get a days-remaining prefix from daysLeft, and pending
                        // reminders get the general_remind string followed by a colon.
                        if (remindType == 7 || remindType == 8)
                            reminderBigFormatTitle = "(" + String.valueOf(daysLeft) + " " + AppContextProvider.getAppContext().getString(R.string.general_days_remain) + ") ";
                        else if (forceReminder)
                            reminderBigFormatTitle = AppContextProvider.getAppContext().getString(R.string.general_remind) + ": ";

                        reminderTitle = reminderBigFormatTitle + reminderTitle2;
                        mBuilder.setContentTitle(reminderTitle);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (!AppUtils.useCompactNotifications())
                                mBuilder.setStyle(new Notification.BigTextStyle().bigText(bodyBigFormat));
                        }
                        mBuilder.setContentIntent(resultPendingIntent);
                        mBuilder.setDeleteIntent(discard);
                        // The database name is the tag, so the same id used in different databases
                        // does not collide.
                        notificationsManager.notify(dbName, (int) notifId, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mBuilder.build() : mBuilder.getNotification());
                    }
                }
                mNotificationsCursor.moveToNext();
            }
        }
    }

    /**
     * Asks the remote service, on a background thread, to drop notifications for this uuid. The
     * returned flag is not used.
     */
    static void clearRemoteNotifs(String uuid) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return CatalistApi.removeNotifForDevice(uuid, ((DriveUtils.AccountStore) null).loadAccountName());
            }
        }.execute();
    }

    private void clearPendingChange(String databaseName, long rowId, long version) {
        // The listing stamp carries this uuid and version during the write and is reset
        // afterwards. This runs on the worker thread before the intent ends.
        AppContextProvider.getInstance().setListingStamp(this.uuid, version);
        ListDatabase sd = new ListDatabase(getApplicationContext());
        AppUtils.openDatabase(sd, databaseName, true);
        sd.clearReminders(String.valueOf(rowId));
        sd.closeDatabase();
        AppContextProvider.getInstance().setListingStamp(null, 0);
    }

    /**
     * In the background, applies a dismissed user notification according to its reminder type. The
     * write runs inside the same listing stamp bracket as clearPendingChange.
     */
    private void updateReminderState(String databaseName, long notifId, // row id in local
                                     long version, boolean syncAfter) {
        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... values) {
                boolean success = true;
                boolean backupDatabase = values[0];
                AppContextProvider.getInstance().setListingStamp(uuid, version);
                ListDatabase sd = new ListDatabase(getApplicationContext());
                AppUtils.openDatabase(sd, databaseName, true);
                Cursor c = sd.getNotificationDetails(notifId);
                if (c.moveToFirst()) {
                    int type = c.getInt(c.getColumnIndex("mmi_remind_type"));
                    // A one-off notification is removed only when a network is available. With a
                    // backup run it is deleted directly, and otherwise only if the remote side
                    // says the reminder is not cleared.
                    if (type == 0) {
                        if (DialogUtils.isNetworkAvailable(getApplicationContext())) {
                            if (backupDatabase) {
                                success = sd.deleteUserNotification(notifId, true);
                            } else {
                                if (!CatalistApi.isReminderCleared(uuid, ((DriveUtils.AccountStore) null).loadAccountName())) {
                                    success = sd.deleteUserNotification(notifId, true);
                                    CatalistApi.removeNotifForDevice(uuid, ((DriveUtils.AccountStore) null).loadAccountName());
                                }
                            }
                        }
                    } else if (type != 7 && type != 8) {
                        // Recurring reminders are only marked cleared. buildNotifs then hides them
                        // until the next occurrence passes the cleared date, and types 7 and 8 are
                        // left as they are.
                        success = sd.markNotificationCleared(notifId);
                    }
                }
                c.close();
                sd.closeDatabase();
                AppContextProvider.getInstance().setListingStamp(null, 0);
                return success;
            }
        }.execute(syncAfter);
    }

    @Override
    public void onTitleChanged(String dbName, boolean success, String syncLocation) {
        // Example with three files: two successes bring the count to 1, and the third success
        // brings it to 0, which closes syncDatabase and starts the version check. A single failure
        // releases finishLatch at once, and the remaining uploads still report here.
        mergeLatch.countDown();
        if (!success)
            finishLatch.countDown();
        else {
            if (this.mergeLatch.getCount() == 0) {
                this.syncDatabase.closeDatabase();
                this.startVersionCheck();
            }
        }
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncFailed() {
        // An incompatible merge ends the run after the temp file is deleted.
        Log.d("BGSYNC", "onVersionMergeTaskIncompatible() - skipping...");
        getTempFile().delete();
        this.finishLatch.countDown();
    }


    @Override
    public void onStatusChanged(String statusMsg) {
    }

    @Override
    public void onProgress(String statusMsg) {
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Receives the custom icon that refreshNotifications asked AppUtils.loadImage for, and
        // puts it on the database's device shortcut.
        DialogUtils.setDeviceShortcut2(AppContextProvider.getAppContext(), true, 4, dbName, -1, false, false, bitmap);
    }

    public void onTaskCancelled() {

    }

    @Override
    public void onMessage(String msg) {

    }
}
