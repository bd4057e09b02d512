package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MabActivity extends MabBaseActivity implements AppSettingsDialog.Callback, BackupDialog.Callback,
        DisplayPicker.Callback, BaseConfirmDialog.Callback, EditModuleDialog.Callback,
        GroupCallback, FileActions.Callback, GeneralKeyHandler, GroupRefresher, GridViewHost,
        MenuEvents.Callback, MenuEvents.StateCallback, View.OnClickListener {
    static class DrawerItem {
        int id;
        int index;
        String title = "";
        String subtitle = "";
        int count = 0;
        private boolean expanded = false;
        private boolean enabled = false;
        String key = null;
        String extra;

        public boolean isHidden() {
            return expanded;
        }

        public DrawerItem(final int id2, final String title2, final String subtitle2, final int count2, final boolean expanded2,
                          final boolean enabled2, final String key2, final String extra2, final int index2) {
            id = id2;
            title = title2;
            subtitle = subtitle2;
            count = count2;
            expanded = expanded2;
            enabled = enabled2;
            key = key2;
            extra = extra2;
            index = index2;
        }
    }

    private String currentTitle;
    protected int screenId;
    protected boolean designMode2 = false;
    private boolean designMode = false;

    private ColorPickerDialog contentHelper;
    private AlertDialog alertDialog2;

    private AlertDialog actionDialog;
    private LinearLayout drawerListContainer;
    private TabPageIndicator tabIndicator;

    private String expandableListTag = "";
    private String topLayoutTag = "";
    private String bottomLayoutTag = "";

    private boolean hasUnsavedData = false;

    public long backScreenId;
    public long lastId;

    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private LinearLayout actionLayout;

    private LinearLayout contentLayout2;
    private LinearLayout footerLayout3;
    private LinearLayout headerLayout2;
    private LinearLayout footerLayout2;

    private boolean isStopped = false;
    boolean refreshPending;
    boolean autoRefresh = true;

    private ExpandableListView drawerList;

    private MenuItem closeNoscreenItem;
    private MenuItem menuItem;
    private MenuItem logMenuItem;

    private LinearLayout topLayout;
    long[] selectedIds = new long[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    boolean[] positionFlags = new boolean[]{false, false, false, false, false, false, false, false, false};
    private long[] moduleIds = new long[]{-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};
    private int[] layoutSelectionIndices = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};

    public long fragmentId;
    private int activeModuleIndex;
    private LinearLayout bottomLayout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        long selectedModuleId;
        super.onActivityResult(requestCode, resultCode, data);
        // Result code -1 is Activity.RESULT_OK; only a successful result is passed to the fragment
        // registered under the active fragment tag.
        if (requestCode == 3 && resultCode == -1) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(MabUtils.getActiveFragmentTag());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 15) {
            onAudioPrepared();
        } else if (requestCode == 11) {
            if (resultCode == -1) {
                // The selected module id and the slot both default to -1, so a missing extra
                // leaves the slot untouched.
                selectedModuleId = data.getLongExtra("SELECTEDMODULEROWID", -1);
                int contentType = data.getIntExtra("EX_SELNTYPE", -1);
                int slot = data.getIntExtra("EX_POSN", -1);
                if (!(selectedModuleId == -1 || slot == -1)) {
                    // EX_POSN is 1-based while the slot arrays are 0-based, so position 1 fills
                    // index 0.
                    setSlot(slot - 1, selectedModuleId, contentType);
                }
                // Returning from the picker re-enters design mode when the screen was already in
                // it, so placing a module keeps the user editing.
                if (designMode2) {
                    setDesignMode(true, false);
                }
            }
        } else if (requestCode == 10 && resultCode == -1) {
            startScreen(4, false, false, false, null, 1);
        } else if (requestCode == 8) {
            // This runs for every result of request 8, success or not: the action bar is forced
            // visible and a restart is flagged before the outcome is checked.
            actionBarShown = true;
            actionBarHidden = false;
            AppContextProvider.getInstance().setRestartPending(true);
            if (resultCode == -1) {
                ListDatabase db = new ListDatabase(this);
                MabUtils.prepareDatabase(db, null, null);
                // Both account branches rebuild the account from the same mini app record; only
                // the non-legacy path also passes the last sync version of the shared database.
                if (AppContextProvider.legacyAccount) {
                    AppContextProvider.getInstance().configureAccount(
                            db.getMiniAppUuid(lastPurchaseId),
                            db.findUserByEmail(AccountPrefs.AccountStore.loadAccountName(),
                                    lastPurchaseId, true),
                            db.getMiniAppShareType(lastPurchaseId),
                            db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                } else {
                    if (AppContextProvider.legacyAccount) {
                        AppContextProvider.getInstance().configureAccount(
                                db.getMiniAppUuid(lastPurchaseId),
                                db.findUserByEmail(AccountPrefs.AccountStore.loadAccountName(),
                                        lastPurchaseId, true),
                                db.getMiniAppShareType(lastPurchaseId),
                                db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                    } else {
                        AppContextProvider.getInstance().configureAccount(
                                db.getMiniAppUuid(lastPurchaseId),
                                db.getSharedDbLastSyncVersion(lastPurchaseId),
                                db.findUserByEmail(AccountPrefs.AccountStore.loadAccountName(),
                                        lastPurchaseId, true),
                                db.getMiniAppShareType(lastPurchaseId),
                                db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                    }
                }
                // The database is closed before the role check, so the banned path and the sync
                // path both leave it closed.
                db.closeDatabase();
                // A user whose effective role may not move to state 2 is told they are banned, the
                // session is marked dirty and the activity finishes instead of opening the sync
                // target.
                if (!MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 2)) {
                    UiUtils.showShortToast(this, getResources().getString(R.string.mab_general_banned_user_message));
                    ListSession.getInstance().setDirty(true);
                    finishWithCleanup();
                } else {
                    if (data != null) {
                        String extra = data.getStringExtra("EX_MABXSR");
                        if (extra != null) {
                            // A failed upload of local files clears EX_APK on the activity's own
                            // intent so later code that reads it sees false.
                            if (extra.equals("Upload local files failed")) {
                                getIntent().putExtra("EX_APK", false);
                            }
                        }
                    }
                    openSyncTarget(false);
                }
            } else {
                openSyncTarget(false);
            }
        }
    }

    /**
     * Maps the stored value of property 80 through the option-code table for option 80.
     */
    private int computeSize(ListDatabase db) {
        return OptionCodes.lookupOptionCode(80, db.getPropertyIntValue(lastPurchaseId, null, 80, 1));
    }

    @Override
    public void onNameChanged(final String name, final long id) {
        publishAndOpen(1, false);
    }

    @Override
    public void onPasswordChanged() {
        publishAndOpen(1, false);
    }

    @Override
    public void onRegistrationReset() {
        startQuickPublish();
    }

    @Override
    public void onRegistrationComplete() {
        getIntent().putExtra("EX_LOG_REQ", false);
    }

    @Override
    void onAudioPrepared() {
        reloadLayout(designMode2, true);
    }

    /**
     * Besides hiding the three menu items, this records that unsaved data exists; a null item is
     * skipped when the menu has not been built yet.
     */
    void hideMenuItems() {
        hasUnsavedData = true;
        if (closeNoscreenItem != null) {
            closeNoscreenItem.setVisible(false);
        }
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        if (logMenuItem != null) {
            logMenuItem.setVisible(false);
        }
    }

    public interface ItemListener {
        void onCancel();

        void onItemSelected(long id);

        void onCancelled2();

        void onItemRemoved(long id);

        void onCancel2();
    }

    @Override
    public void onPositive(String tag, int requestCode, final long selectedModuleId) {
        if (requestCode == 11) {
            String appTitle = MabUtils.buildAppLabel(this, AppContextProvider.getInstance().getCurrentUserId());
            MabUtils.setAppLabel(this, appTitle);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An empty string is passed when no standalone uuid has been stored.
            openFile(prefs.getString("standalone_uuid", ""));
        } else if (requestCode == 12) {
            publishAndOpen(3, false);
            return;
        }
    }

    /**
     * Each dialog is shown only when no fragment with its tag exists, so a repeated broadcast does
     * not stack a second copy.
     */
    void handleNotification(Intent intent, final String action, long ref) {
        if (getSupportFragmentManager().findFragmentByTag("NOTIFSDLG") == null) {
            if (action.equals(actionNotifsFound) || action.equals(actionSyncSuggest)) {
                String msg = "";
                Bundle args = new Bundle();
                if (action.equals(actionNotifsFound)) {
                    msg = getString(R.string.mab_notif_waiting_message_1);
                } else if (action.equals(actionSyncSuggest)) {
                    msg = getString(R.string.mab_sync_suggest_message_1);
                }
                int code;
                // Without Drive or while audio focus or design mode is active, the dialog gets a
                // non-default code and CNCL false; only the last branch may start preloading and
                // uses code 12, which onPositive turns into publishAndOpen.
                if (!UiUtils.isDriveEnabled(this)) {
                    msg += " " + getString(R.string.mab_sync_suggest_message_no_drive);
                    code = 0;
                    args.putBoolean("CNCL", false);
                } else if (audioFocusRequested || designMode2) {
                    msg += " " + getString(R.string.mab_sync_suggest_message_3);
                    code = 13;
                    args.putBoolean("CNCL", false);
                } else {
                    if (AppContextProvider.preloadEnabled) {
                        MabPreloadService.startPreloadService();
                    }
                    msg += " " + getString(R.string.mab_sync_suggest_message_2);
                    code = 12;
                }
                // Showing a dialog can throw once the activity state is saved; the failure is
                // printed and the notification is dropped.
                try {
                    BaseConfirmDialog dlg = new BaseConfirmDialog(getString(R.string.mab_general_notifs), msg, this, code, lastPurchaseId, false);
                    dlg.setArguments(args);
                    dlg.show(getSupportFragmentManager().beginTransaction(), "NOTIFSDLG");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(actionVersionCheck)) {
                checkAppVersion(false);
            }
        }
        if (getSupportFragmentManager().findFragmentByTag("BUILDDLG") == null) {
            if (action.equals(actionNewBuildSuggest)) {
                try {
                    String msg = MabActivityMainScreen.buildNewBuildMessage(this);
                    Bundle args = new Bundle();
                    BaseConfirmDialog dlg = new BaseConfirmDialog(getString(R.string.mab_general_notifs), msg, this, 19, lastPurchaseId, false);
                    dlg.setArguments(args);
                    dlg.show(getSupportFragmentManager().beginTransaction(), "BUILDDLG");
                    // Custom apps post the update notification under the current user id, all
                    // other apps under "mabui".
                    MabProjectVersionNotifsService.showUpdateNotification(isCustomApp() ? AppContextProvider.getInstance().getCurrentUserId() : "mabui", msg, getString(R.string.app_name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marking the version as checked stops checkAppVersion from querying the server
                // again in this process.
                AppContextProvider.getInstance().versionChecked = true;
            }
        }
        if (action.equals(actionChatNotif)) {
            MabFCMData data = (MabFCMData) intent.getSerializableExtra("EXTR_FB_DATA");
            if (data != null) {
                data.getGroupId();

                // Forward the message to every module fragment currently placed in a slot
                for (int i = 0; i < 9; i++) {
                    if (MabUtils.isSlotSet(layoutSelectionIndices[i])) {
                        long moduleId = moduleIds[i];
                        Fragment fragCheck = getSupportFragmentManager().findFragmentByTag(String.valueOf(moduleId));
                        if (fragCheck instanceof MabFCMData.DataListener) {
                            ((MabFCMData.DataListener) fragCheck).onData(data);
                        }
                    }
                }
            }
        }
        if (action.equals(actionHiLevel)) {
            UiUtils.showShortToast(this, getResources().getString(R.string.mab_general_resetting_screen));
            reloadLayout(designMode2, false);
        }
    }

    /**
     * Runs only when online. Result 1 means a listing version could not be read, 2 means nothing
     * to report, 3 means the server listing is newer than the last sync and triggers a sync
     * suggestion. With silent true only the app version is compared.
     */
    private void checkAppVersion(final boolean silent) {
        if (MabUtils.isOnline()) {
            AsyncTask task = new AsyncTask<Void, Void, Integer>() {

                private boolean updateAvailable = false;

                @Override
                protected Integer doInBackground(Void... arg0) {
                    if (!isCancelled()) {
                        ListDatabase db = new ListDatabase(getApplicationContext());
                        MabUtils.prepareDatabase(db, null, null);
                        String checkedVersionString;
                        JSONObject result;
                        // The app version is compared once per process; after versionChecked is
                        // set only the listing version is compared.
                        if (!AppContextProvider.getInstance().versionChecked) {
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            String version;
                            try {
                                version = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                version = "none";
                            }
                            // The version name must parse as a float such as "2.5"; the "none"
                            // fallback throws NumberFormatException here before the later "none"
                            // checks run.
                            float floatVersion = Float.valueOf(version);
                            if (isCustomApp()) {
                                String ownerEmail = "";
                                String refId = "";
                                result = null;
                                ApkRecord match = null;
                                try {
                                    // Property 250 caches the APK record as JSON; when it cannot
                                    // be parsed, match stays null and the reference id comes from
                                    // property 198 in connection mode 2 or from the current user
                                    // id otherwise.
                                    String jsonResult = db.getPropertyText(lastPurchaseId, null, 250, 1);
                                    result = new JSONObject(jsonResult);

                                    match = ApkRecord.fromJson(result);

                                    if (match != null) {
                                        ownerEmail = match.getOwnerEmail();
                                        refId = match.getUuid();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (match == null) {
                                    if (MabUtils.getConnectionMode(getApplicationContext()) == 2) {
                                        refId = db.getPropertyText(lastPurchaseId, null, 198, 1);
                                    } else {
                                        refId = AppContextProvider.getInstance().getCurrentUserId();
                                    }
                                }
                                // On a linked device owned by the signed-in user, the record is
                                // fetched and cached when missing, or the installed version is
                                // reported to the server; no update is offered to the owner.
                                if (AppContextProvider.getInstance().getCurrentUser().getName().equals(ownerEmail) && (MabUtils.isLinkedDevice(getApplicationContext()))) {
                                    if (match == null) {
                                        checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk(refId));
                                        db.saveProperty(lastPurchaseId, 250, checkedVersionString, 1);
                                    } else {
                                        String apkId = CatalistApi.updateApkVersion(refId, version);
                                        if (!apkId.equals("")) {
                                            MabUtils.setUpdateCheckNeeded(getApplicationContext(), false);
                                        }
                                    }
                                } else {
                                    if (!version.equals("none")) {
                                        try {
                                            checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk(refId));
                                            match = ApkRecord.fromJson(new JSONObject(checkedVersionString));
                                            // Versions are compared as floats, so "2.10" parses to
                                            // 2.1 and ranks below "2.9".
                                            if ((match != null) && (Float.valueOf(match.getMabVersion()) > floatVersion)) {
                                                updateAvailable = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (MabUtils.isLinkedDevice(getApplicationContext())) {
                                    MabUtils.setUpdateCheckNeeded(getApplicationContext(), false);
                                } else {
                                    if (!version.equals("none")) {
                                        try {
                                            checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk("mabui"));
                                            ApkRecord match = ApkRecord.fromJson(new JSONObject(checkedVersionString));
                                            if ((match != null) && (Float.valueOf(match.getMabVersion()) > floatVersion)) {
                                                updateAvailable = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        if (!silent) {
                            // The database is closed only in this branch; a silent check returns 2
                            // with it still open.
                            String dbid = db.getSharedDbResId(lastPurchaseId);
                            long v1 = db.getSharedDbLastSyncVersion(lastPurchaseId);
                            db.closeDatabase();
                            long v2 = CatalistApi.getListingVersion(dbid);
                            // -1 from either side means the version is unknown, reported as result
                            // 1 rather than as newer.
                            if (v2 == -1 || v1 == -1) return 1;
                            if (v2 > v1) {
                                return 3;
                            }
                        }
                    }
                    return 2;
                }

                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (result.equals(1)) {
                        if (MabUtils.isDevMode(AppContextProvider.getAppContext())) {
                            UiUtils.showShortToast(AppContextProvider.getAppContext(), "Dev mode message - error in silent version check");
                        }
                    }

                    if (result.equals(3)) {
                        handleNotification(null, MabBaseActivity.actionSyncSuggest, -1);
                    }
                    if (updateAvailable) {
                        handleNotification(null, MabBaseActivity.actionNewBuildSuggest, -1);
                    } else {
                        // When no update was found the check is marked done; when one was found,
                        // the new-build handler sets the flag itself.
                        AppContextProvider.getInstance().versionChecked = true;
                    }
                    // Every task is tracked while running and untracked when it finishes, so
                    // cancelAsyncTasks in onStop and onDestroy only reaches tasks still in flight.
                    untrackAsyncTask(this);
                }
            };
            trackAsyncTask(task.execute(new Void[0]));
        }
    }

    private void checkUserFolders() {
        if (MabUtils.isOnline()) {
            AsyncTask task = new AsyncTask<Void, Void, Boolean>() {

                private String folderResponse = "";

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    if (!isCancelled()) {
                        try {
                            String account = AccountPrefs.AccountStore.loadAccountName();
                            // Builds a one-line device description sent with the folder check, for
                            // example "SDK:30 brand device model (build id)".
                            String deviceString = "SDK:" + Build.VERSION.SDK_INT + " " + Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL + " (" + Build.ID + ")";
                            folderResponse = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mab_check_user_folders.php?email="
                                    + URLEncoder.encode(account, "UTF-8")
                                    + "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8")
                                    + "&deviceString=" + URLEncoder.encode(deviceString, "UTF-8"));
                            // Any reply except the exact text "success" marks the folders as
                            // unchecked.
                            if (!folderResponse.equals("success")) {
                                MabUtils.setFoldersChecked(AppContextProvider.getAppContext(), false);
                                return false;
                            }
                            MabUtils.setFoldersChecked(AppContextProvider.getAppContext(), true);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            return false;
                        }
                    }
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    untrackAsyncTask(this);
                }
            };
            trackAsyncTask(task.execute(new Void[0]));
        }
    }

    @Override
    void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        String action = intent.getAction();
        handleNotification(intent, action, -1);
    }

    @Override
    void applyThemeColors() {
        super.applyThemeColors();
        // A theme color of 0 means no theme color, so the drawer falls back to the background of
        // the current layout.
        if (themeColor != 0) {
            if (drawerList != null) {
                MabUtils.setBackground(drawerList, new ColorDrawable(themeColor));
            }
            if (drawerListContainer != null) {
                MabUtils.setBackground(drawerListContainer, new ColorDrawable(themeColor));
            }
        } else if (drawerList != null) {
            MabUtils.setBackground(drawerList, getLayoutBackground(getLayoutIndex()));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A dirty session is being torn down, so the backgrounds are not reloaded.
        if (!ListSession.getInstance().isDirty()) {
            loadTopBackground();
            loadBottomBackground();
        }
        measureMemoryUsage();
    }

    // Frees the bitmap behind a layout's background before it is replaced or the screen goes away
    private void recycleBackground(ViewGroup group) {
        if (group != null) {
            Drawable background = group.getBackground();
            if (background != null && background instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) background;
                // A bitmap already recycled is skipped; recycling it again or drawing it would
                // fail, and the view's background is cleared so the recycled bitmap is never
                // drawn.
                if (drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
                    DebugLog.log(8, 0, "(1)" + Integer.toHexString(drawable.getBitmap().hashCode()), false);
                    drawable.getBitmap().recycle();
                    MabUtils.setBackground(group, null);
                }
            }
        }
        measureMemoryUsage();
    }

    private void recycleBackgrounds() {
        recycleBackground(topLayout);
        recycleBackground(bottomLayout);
        measureMemoryUsage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAsyncTasks();
        if (contentHelper != null) {
            try {
                contentHelper.dismiss();
            } catch (Exception e1) {}
        }
        if (alertDialog2 != null) {
            try {
                alertDialog2.dismiss();
            } catch (Exception e1) {}
        }
        if (actionDialog != null) {
            try {
                actionDialog.dismiss();
            } catch (Exception e1) {}
        }
        recycleBackgrounds();
    }

    @Override
    protected void onStop() {
        // isStopped is set before super.onStop so code reached during the stop already sees it.
        isStopped = true;
        super.onStop();
        if (isFinishing()) {
            // Screen state 3 is sent only when the activity is finishing, not on an ordinary stop.
            sendScreenState(3, -1L);
        }
        cancelAsyncTasks();
        recycleBackgrounds();
    }

    private void loadTopBackground() {
        // The old background bitmap is recycled before the new one is loaded so both are never
        // held at once.
        recycleBackground(topLayout);
        MabUtils.populateList(this, topLayout, topLayoutTag, -1, null, null, null, null, false, null, false, -1, true, null, false);
        measureMemoryUsage();
    }

    private void loadListBackground() {
        // The list background is loaded only when the drawer exists and a non-empty tag is set.
        if (drawerList != null && expandableListTag != null && !expandableListTag.equals("")) {
            MabUtils.populateList(this, drawerList, expandableListTag, -1, null, null, null, null, false, null, false, -1, true, getTintFilter(), true);
        }
    }

    private void loadBottomBackground() {
        recycleBackground(bottomLayout);
        MabUtils.populateList(this, bottomLayout, bottomLayoutTag, -1, null, null, null, null, false, null, false, -1, true, null, false);
        measureMemoryUsage();
    }

    // Memory figures in MB, only computed in dev mode
    private void measureMemoryUsage() {
        if (MabUtils.isDevMode(this)) {
            Runtime runtime = Runtime.getRuntime();
            // 1048576 is 1024 × 1024 bytes, so 268435456 bytes gives 256.
            long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long maxMb = runtime.maxMemory() / 1048576L;
        }
    }

    public static class LayoutFragment extends Fragment {
        /**
         * The layout id is kept in the fragment arguments so it survives recreation of the
         * fragment by the system.
         */
        public static final LayoutFragment newInstance(int layoutId) {
            LayoutFragment f = new LayoutFragment();

            Bundle bdl = new Bundle(1);
            bdl.putInt("EXTRA_LAYOUT_ID", layoutId);
            f.setArguments(bdl);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflateLayout((MabActivity) getActivity(), getLayoutId(), inflater, container);
        }

        int getLayoutId() {
            return getArguments().getInt("EXTRA_LAYOUT_ID");
        }
    }

    class LayoutPagerAdapter extends androidx.fragment.app.k {
        private List<Fragment> fragments;

        public LayoutPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from mab_layout_names by position, so that array needs at least as
            // many entries as there are fragments.
            return getResources().getStringArray(R.array.mab_layout_names)[position];
        }
    }

    public static class PrivateToPublicOption extends ConfirmDialogBase {
        @Override
        boolean saveInput(ListDatabase db) {
            // The check is needed because the dialog may be attached to another activity or to
            // none.
            if (getActivity() != null && getActivity() instanceof MabActivity) {
                ((MabActivity) getActivity()).startScreen(4, false, false, true, null, 1);
            }
            return true;
        }

        @Override
        String getDialogTitle() {
            return getString(R.string.menu_private_to_public);
        }

        @Override
        String getMessage2() {
            return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
        }
    }

    public interface SimpleCallback {
        void onConfirm();
    }
}
