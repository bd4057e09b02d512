/*
 * Decides whether the starting screen may open the shared app. onCreate reads the app's share
 * type, uuid and the current account's membership from the database, and the device's authorised
 * flag from per-app preferences. A member on an authorised device with no join or leave request
 * goes straight to pass(). Otherwise the JoinLeaveDialog is shown, and each of its callbacks ends
 * in pass(). pass() either finishes with RESULT_OK or, in the sync modes, picks the database file
 * to sync, counts the device files down through onTitleChanged, and starts the sync, whose
 * onSyncStatus finishes the activity. The syncing flag and uploadDb carry the state between these
 * steps.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import com.catalistapp.mab.R;

/**
 * Access gate in front of a shared app ("EX_MAID"). A member on an authorised device passes at
 * once; a join ("EX_JOIN") or leave ("EX_LEAVE") request, a non-member or an unauthorised device
 * first goes through the JoinLeaveDialog. RESULT_OK lets the starter open the app; closing the
 * dialog, or a simulated connection failure, cancels. A sync request (mode "EX_MODE" 4 or 5, as
 * publishAndOpen sends it) first uploads the app's pictures and media that are still on the device
 * (a LocalAttachFragment each), then runs the Drive sync of the app's own file in a ProjectSyncFragment and hands its
 * result back under "EX_MABXSR". Make public / Make private ("EX_CHGSHRT") first switch the share
 * type, and after the sync the app's listing is written again with it.
 */
public class MabActivityProjectIntercept extends MabBaseActivity implements ViewStateListener, ProjectSyncFragment.SyncStatusListener, TitleListener {

    /**
     * Tag the JoinLeaveDialog is shown under; the lifecycle callback compares fragment tags with
     * it, so that only this dialog's destruction can cancel the gate.
     */
    private static final String JOIN_LEAVE_TAG = "JOIN_LEAVE";

    /**
     * Read in onCreate. It names the authorisation preferences and the app's own database file,
     * and it goes to the uploads and to the sync fragment.
     */
    private String appUuid;

    /**
     * Row id from "EX_MAID", or -1 when the extra is missing.
     */
    private long appId;

    /**
     * "EX_MODE" from the intent, or -1 when it is absent; only 4 and 5 make pass() sync instead of
     * finishing at once.
     */
    private int mode;

    /**
     * Set once pass() begins a sync. It keeps the share type from being switched twice, and it
     * stops the dialog's destruction from cancelling the activity during the sync.
     */
    private boolean syncing;

    /** The app's database while its device files go to Drive; how many are still going; whether one failed. */
    private ListDatabase uploadDb;

    /**
     * Set to the number of attachment items, and counted down by onTitleChanged; startSync runs
     * when it reaches zero.
     */
    private int uploading;

    /**
     * Sticky: one failed upload keeps it true, so startSync reports a failure instead of syncing.
     */
    private boolean uploadFailed;

    /**
     * Name of the preferences that hold an app's "authorised" flag on this device.
     */
    static String authPrefKey(String uuid) {
        // Each app gets its own preferences file; for uuid "abc" the name is "MAB_AUTH_abc", so
        // one app's flag never touches another's.
        return "MAB_AUTH_" + uuid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With SIMULATE_CONN_FAILURE set, the gate cancels before any database or preference is
        // read.
        if (getIntent().getBooleanExtra("SIMULATE_CONN_FAILURE", false)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        appId = getIntent().getLongExtra("EX_MAID", -1);
        mode = getIntent().getIntExtra("EX_MODE", -1);
        boolean join = getIntent().getBooleanExtra("EX_JOIN", false);
        boolean leave = getIntent().getBooleanExtra("EX_LEAVE", false);

        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        int shareType = db.getMiniAppShareType(appId);
        appUuid = db.getMiniAppUuid(appId);
        // Membership is a lookup of the stored account name among this app's users; the database
        // stays open only for these three reads.
        boolean member = db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(), appId, false) != null;
        db.closeDatabase();

        // A device that never stored the flag counts as unauthorised.
        boolean authorised = getSharedPreferences(authPrefKey(appUuid), Context.MODE_PRIVATE)
                .getBoolean("authorised", false);

        // All four must hold. A join or leave request always goes through the dialog, even for an
        // authorised member.
        if (!join && !leave && member && authorised) {
            pass();
            return;
        }

        // Registered without recursion, so only fragments of this activity's own manager are seen.
        // It cancels only when the dialog went while the activity is not already finishing, not
        // being recreated for a configuration change, and not syncing. An answer that reached
        // pass() has either finished the activity or set syncing, so only a dismissal without an
        // answer cancels.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // The dialog went without an answer.
                if (JOIN_LEAVE_TAG.equals(f.getTag()) && !isFinishing() && !isChangingConfigurations() && !syncing) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, false);

        // Only on first creation; after recreation the FragmentManager restores the dialog itself,
        // and showing it again would stack a second one.
        if (savedInstanceState == null) {
            JoinLeaveDialog dialog = new JoinLeaveDialog(getIntent().getStringExtra("EX_MANAME"), join, leave, member, this);
            Bundle args = new Bundle();
            args.putLong("MAID", appId);
            args.putInt("SHRT", shareType);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), JOIN_LEAVE_TAG);
        }
    }

    private void pass() {
        // Modes other than 4 and 5 end here with RESULT_OK. Modes 4 and 5 always return early and
        // finish later, from onSyncStatus.
        if (mode == 4 || mode == 5) {
            // The !syncing guard makes the flip happen once. With EX_MABXTYP 2 the stored type
            // becomes 3; a second call would otherwise flip it back to 2. A missing extra defaults
            // to 2 and so also gives 3.
            if (!syncing && getIntent().getBooleanExtra("EX_CHGSHRT", false)) {
                // Make private / Make public: a public app (2) becomes private (3), a private one public
                ListDatabase db = new ListDatabase(this);
                AppUtils.openDatabase(db, null, null);
                db.setMiniAppShareType(appId, getIntent().getIntExtra("EX_MABXTYP", 2) == 2 ? 3 : 2);
                db.closeDatabase();
            }
            syncing = true;
            // syncFile may move the app into its own file. The name it picks goes to the shared
            // provider before any upload or sync fragment starts.
            AppContextProvider.getInstance().setConsumeProdMessage(syncFile());
            // After recreation the sync fragment may already exist under "SYNCTAG", and a non-null
            // uploadDb means uploads already began in this instance; either way no second round
            // starts.
            if (getSupportFragmentManager().findFragmentByTag("SYNCTAG") == null && uploadDb == null) {
                // This database stays open through all the uploads and is closed only in
                // startSync.
                uploadDb = new ListDatabase(this);
                AppUtils.openDatabase(uploadDb, null, null);
                uploading = AttachmentHelper.buildAttachmentItems(uploadDb).size();
                if (uploading == 0) {
                    startSync();
                } else {
                    // A plain vertical container with the id ll_upload_local_frags_container
                    // becomes the content view before attachItems runs.
                    LinearLayout uploads = new LinearLayout(this);
                    uploads.setOrientation(LinearLayout.VERTICAL);
                    uploads.setId(R.id.ll_upload_local_frags_container);
                    setContentView(uploads);
                    // This activity is the listener, so each item reports back through
                    // onTitleChanged.
                    AttachmentHelper.attachItems(getSupportFragmentManager(), null, uploadDb, uploadDb.getMiniAppShareType(appId), this, appUuid);
                }
            }
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The database file that the sync sends and merges: one that holds the app alone, as an installed
     * app's does. A published app of the default database (one with a Drive copy to sync with), with
     * Drive on, first moves into a file of its own (built as Publish builds its copy), which it opens
     * from from then on; any other stays in the default database.
     */
    private String syncFile() {
        AppContextProvider provider = AppContextProvider.getInstance();
        // A pending own file with a name is reused, so a second call neither copies nor deletes
        // the app again.
        if (provider.isMabexPending() && !AppUtils.isEmpty(provider.getMabexFileName())) {
            return provider.getMabexFileName();
        }
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, "", null);
        // The app counts as published only when it has a Drive resource id and Drive is on for
        // this device.
        boolean published = !AppUtils.isEmpty(db.getSharedDbResId(appId)) && DialogUtils.isDriveEnabled(this);
        db.closeDatabase();
        String name = AppUtils.mabexFileName(this, appUuid);
        // Short-circuit: the copy is tried only for a published app. A failed copy leaves the app
        // in "listEngineDb" untouched.
        if (!published || !MabActivityPublish.copyAppAlone(this, appId, new File(AppUtils.getDatabaseFolder(this), name))) {
            return "listEngineDb";
        }
        db = new ListDatabase(this);
        AppUtils.openDatabase(db, "", null);
        // The list item id is read before the app row goes. The list item is deleted only when
        // deleteApp reports success, so a failed delete leaves both in place.
        long itemId = db.getListItemId(appId);
        if (db.deleteApp(appId)) {
            db.deleteListItem(itemId);
        }
        db.closeDatabase();
        // Once the provider records the file as pending, copyAppAlone and later calls to this
        // method read from it.
        provider.setMabexFileName(name);
        provider.setMabexPending(true);
        return name;
    }

    private void startSync() {
        // Closed on both paths, because pass() left it open for the uploads.
        uploadDb.closeDatabase();
        if (uploadFailed) {
            // The sync never runs. onSyncStatus then returns RESULT_OK with this text under
            // EX_MABXSR.
            onSyncStatus("Upload local files failed", 0, null);
            return;
        }
        // The tag "SYNCTAG" is what pass() looks for to avoid adding a second sync fragment.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new ProjectSyncFragment(appId, getIntent().getStringExtra("EX_MANAME"), mode, false, appUuid), "SYNCTAG").commit();
    }

    /** One of the app's device files went to Drive (or failed to); after the last one the sync starts. */
    @Override
    public void onTitleChanged(String name, boolean uploaded, String driveId) {
        uploadFailed |= !uploaded;
        // Pre-decrement: with 3 items the third callback brings the count to 0 and starts the
        // sync.
        if (--uploading == 0) {
            startSync();
        }
    }

    /** The sync ended; its result goes back to the app's screen, after the listing has taken a switched share type. */
    @Override
    public void onSyncStatus(String versionResult, int stage, String message) {
        // Set before either branch, so both ways back carry versionResult.
        setResult(RESULT_OK, new Intent().putExtra("EX_MABXSR", versionResult));
        if (!getIntent().getBooleanExtra("EX_CHGSHRT", false)) {
            finish();
            return;
        }
        // The listing is built from the database, which is then closed before the network write.
        // The activity finishes in onPostExecute whatever addOwnListing returns.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                ListDatabase db = new ListDatabase(MabActivityProjectIntercept.this);
                AppUtils.openDatabase(db, null, null);
                ListingItem listing = new ListingItem(db, appId);
                db.closeDatabase();
                return MabActivityPublish.addOwnListing(listing);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                finish();
            }
        }.execute();
    }

    /** The user joined on this device, or the device was authorised with the code (the authorise dialog's save). */
    @Override
    public void onShow() {
        // commit() writes at once, so the flag is stored before pass() can finish the activity.
        getSharedPreferences(authPrefKey(appUuid), Context.MODE_PRIVATE).edit()
                .putBoolean("authorised", true).commit();
        pass();
    }

    /** The user left; the app opens for a guest. */
    @Override
    public void onComplete() {
        pass();
    }

    /** The user declined or put off the request. */
    @Override
    public void onStateChanged(boolean value, int which) {
        pass();
    }

    /** The join or activate dialog's negative button (the authorise dialog's Cancel too): the gate passes, the device stays unauthorised. */
    @Override
    public void onPasswordChanged() {
        pass();
    }
}
