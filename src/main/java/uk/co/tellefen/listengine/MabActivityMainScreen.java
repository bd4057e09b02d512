/*
 * Runs the home screen of the list engine. On first launch it copies the bundled database, any
 * standalone app database and the preloaded app packages out of the assets. It then shows a
 * two-page pager of MiniAppFragment lists, with tab styling and a background gradient that follow
 * the selected page. onResume decides whether an app file, named by the intent extra
 * "EXT_SC_MA_NM" or already pending in AppContextProvider, should be opened and its start screen
 * launched. Registration, permission, sync and setup-wizard results return through listener
 * callbacks and onActivityResult. State is shared through the AppContextProvider and AppPrefs
 * singletons and the default shared preferences. The nested DriveUploadTask uploads a newly
 * created app and answers through onSaved.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for several collaborators: the headless SyncFragment reports through
 * onSyncFinished, the registration and troubleshoot dialogs through onRegistrationComplete,
 * onRegistrationReset and onDriveUnavailable, confirm dialogs through onPositive and onNegative,
 * and app creation through onItemCreated and onSaved. Those callbacks change the same flags that
 * onResume reads, so the order in which they arrive decides what the next resume does.
 */
public class MabActivityMainScreen extends MabDriveRootSherlockActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SyncFragment.SyncFinishedListener, DriveRegistrationDialog.RegistrationListener, ConfirmDialogBase.ConfirmListener, ItemCreatedListener {

    /**
     * Both pages' fragments. getFragments creates the list on its first call, and the
     * MainPagerAdapter constructor assigns the list it receives back into this field, so the
     * adapter and the activity always index the same list.
     */
    private List<MiniAppFragment> fragments = null;

    private LinearLayout mainContainer;
    private LinearLayout apkContainer;
    private LinearLayout studioContainer;
    private LinearLayout appsContainer;
    private LinearLayout newContainer;
    private LinearLayout downloadContainer;
    /**
     * Gates whether launchPointTutorial builds and launches the tutorial at all; nothing in the
     * shown code changes it from true.
     */
    private boolean pointsEnabled = true;

    /**
     * One tutorial point. In launchPointTutorial a positioned spec of type 0 becomes a point at
     * the activity's default position with kind -1. Any other positioned spec is placed at
     * coordinates[0], coordinates[1] with kind equal to its type. An unpositioned spec gets the
     * default position with the negated type, so type 2 becomes kind -2.
     */
    private class PointSpec
    {
        private int[] coordinates;
        private int type;
        private boolean positioned;
        private String label;
    };

    /**
     * Stays null until tutorial mode is found switched on in onResume. Being non-null afterwards
     * stops that branch from starting the tutorial a second time, and together with highlights it
     * marks that a tutorial has run.
     */
    private ArrayList<PointSpec> points;

    /**
     * Pairs one on-screen view with the caption the tutorial shows beside it; each target becomes
     * one view-anchored labelled point.
     */
    private class HighlightTarget {
        private View view;
        private String text;
        public HighlightTarget(View v, String text) {
            view = v;
            this.text = text;
        }
    };
    /**
     * Rebuilt by buildHighlights each time the tutorial launches. onResume only replays the
     * tutorial while both this list and points are non-null.
     */
    private ArrayList<HighlightTarget> highlights;

    private Button databaseButton;
    private Button completeInstallButton;
    private Button troubleshootInstallButton;

    private LinearLayout miniAppTableContainer;
    private LinearLayout toolbarLayout;
    /**
     * Set when the sync fragment reports back and cleared when a new sync starts. It is saved with
     * the instance state, so a recreated activity does not start a second sync, and while it is
     * true neither onCreate nor onResume starts a sync.
     */
    private boolean dbSyncCompleted = false;

    private int lastPage = -1;
    /**
     * Index of the pager page being shown. It is written to the "last_selected_page" preference in
     * onPause and onStop and kept in the instance state. It drives the background gradient, the
     * tab colours and which of the studio and apps containers is visible.
     */
    private int selectedPage = 0;

    /**
     * Set to this activity in onCreate; onSyncFinished reads it to reach the fragment manager of
     * the live screen.
     */
    private static WeakReference<MabActivityMainScreen> currentInstance;
    /**
     * True from the moment the complete-install button opens the registration dialog until
     * registration completes or resets. While it is set, onResume neither nags about the
     * unfinished install nor refreshes the install buttons, and an ad-free screen is not finished.
     */
    private boolean userRegistering = false;

    /**
     * Set when the troubleshoot dialog is shown. onActivityResult then sends request code 3 to
     * that dialog instead of to the registration dialog.
     */
    boolean troubleDialogOpen = false;

    private ViewPager miniAppPager;
    private TabPageIndicator tabIndicator;
    private MainPagerAdapter pagerAdapter;
    /**
     * Set when the setup wizard returns in an ad-free build. While it is set onResume neither
     * hands the intent's app file on nor finishes the screen; a successful onSaved clears it.
     */
    private boolean standaloneFinishPending = false;
    Button completeSaloneButton;
    AlertDialog termsDialog;
    /**
     * Receives the billing-ready broadcast and reruns onBillingReady. onResume registers it only
     * when billing is ready and ads are shown, and onPause unregisters it under a try, because on
     * other paths it was never registered.
     */
    private BroadcastReceiver bdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("uk.co.tellefen.listengine.BDS")) {
                onBillingReady();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The home screen is showing, so no app package is open. onResume clears this flag again
        // each time it takes the full path.
        AppContextProvider.getInstance().setMabexOpen(false);

        DriveUtils.init();

        Intent selectedFileIntent = getIntent();
        // An intent that already names an app file skips the first-run copy. When
        // copyInitialDatabase finds a standalone database it writes that name into this same extra
        // for onResume to open.
        String publicFile = selectedFileIntent.getStringExtra("EXT_SC_MA_NM");
        if (publicFile == null) {
            // Runs before super.onCreate, so the copied files and any app name it adds to the
            // intent exist before the base setup and the checks below run.
            copyInitialDatabase();
        }

        super.onCreate(savedInstanceState);

        updatePermissionState();
        boolean setupInProgress = false;
        if (AppUtils.isFcmEnabled(this)) {
            // Only on a fresh start, and only when a token was stored earlier.
            // registerFcmToken(false) then sends it again only if the platform token has changed.
            if (savedInstanceState == null && !MabFCMService.getStoredToken().equals("")) {
                registerFcmToken(false);
            }
        }

        // The setup wizard is started with request code 14, and onActivityResult finishes
        // registration when it returns. setupInProgress keeps this start from waiting for file
        // permission or starting the first sync.
        if (AppUtils.usesSetupWizard(this) && !AppUtils.isSetupDone(this)) {
            setupInProgress = true;
            Intent fileSelectIntent = new Intent(this, MabActivitySetup.class);
            startActivityForResult(fileSelectIntent, 14);
            overridePendingTransition(R.anim.push_up_left_in, R.anim.push_left_out);
        }

        setDriveEnabled(false);

        currentInstance = new WeakReference<>(this);

        // getLayoutResId picks one of three layouts. Optional views below are checked for null,
        // but every layout must contain the complete-install button, which is used without a check
        // here and in onResume.
        setContentView(getLayoutResId());

        if (actionBar != null) {
            String screenTitle = getScreenTitle();
            if (screenTitle != null) {
                // The title becomes the app name with the screen title in brackets, for example
                // "Lists (Home)".
                actionBar.setTitle(getString(R.string.app_name) + " (" + screenTitle + ")");
            }
        }

        // Deletes the temporary file left by project sync, so a stale download is not read back.
        clearCache();

        if (!(setupInProgress || AppUtils.hasStorageAccess(this))) {
            // Until storage access is granted, onResume only calls the base class and rechecks
            // permission; it opens no app and builds no tabs.
            waitingForFilePermission = true;
        }

        if (savedInstanceState != null) {
            selectedPage = savedInstanceState.getInt("mSelectedPage");
            dbSyncCompleted = savedInstanceState.getBoolean("mDbSyncCompleted");
            userRegistering = savedInstanceState.getBoolean("mIsUserRegistering");
            // The extra's app file was already handled before recreation; clearing it stops the
            // restored screen from opening the file again.
            getIntent().putExtra("EXT_SC_MA_NM", (String)null);
        } else {
            // A fresh start reopens the page the user last left, as stored by onPause and onStop.
            selectedPage = PreferenceManager.getDefaultSharedPreferences(this).getInt("last_selected_page", 0);
        }

        troubleshootInstallButton = (Button)findViewById(R.id.btn_ma_troubleshoot_install);
        if (troubleshootInstallButton != null) {
            troubleshootInstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A dialog fragment shown after onStop can throw, so it is shown only while
                    // the activity is live, and any failure becomes a short error toast.
                    if (!isFinishing() && !stopped) {
                        try {
                            DriveRegTroubleshootFragment systemDialog = new DriveRegTroubleshootFragment();
                            Bundle args = new Bundle();
                            args.putBoolean("", true);
                            args.putBoolean("", false);
                            systemDialog.setArguments(args);
                            systemDialog.setRegistrationListener((DriveRegistrationDialog.RegistrationListener) MabActivityMainScreen.this);
                            systemDialog.show(getSupportFragmentManager(), "TROUBLE");
                            troubleDialogOpen = true;
                        } catch (Exception ex) {
                            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_general_error_msg));
                        }
                    }
                }
            });
        }
        completeInstallButton = (Button)findViewById(R.id.btn_ma_complete_install);
        completeInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper ph = new PermissionHelper();
                // Storage permission is needed unless the skip flag is set, and the accounts
                // permission is needed unless the setup wizard is used. For example, with the
                // wizard in use and the skip flag set, permissionOk is true without any prompt. A
                // prompt uses request code 0, whose result highlights this button again in
                // onRequestPermissionsResult.
                boolean permissionOk = (MMManageAttachments.skipStoragePermission || ph.checkPermission(MabActivityMainScreen.this, "android.permission.WRITE_EXTERNAL_STORAGE", 0))
                        && (AppUtils.usesSetupWizard(MabActivityMainScreen.this) || ph.checkPermission(MabActivityMainScreen.this, "android.permission.GET_ACCOUNTS", 0));

                if (permissionOk) {
                    // Set before the dialog opens, so a resume caused by the dialog does not show
                    // the incomplete-install toast over it.
                    userRegistering = true;
                    if (!stopped) {
                        try {
                            DriveRegistrationDialog regFragment = new DriveRegistrationDialog();
                            Bundle regBundle = new Bundle();
                            if (getScreenMode() == 3)
                            {
                                regBundle.putBoolean("", false);
                            }
                            regFragment.setArguments(regBundle);
                            regFragment.setRegistrationListener((DriveRegistrationDialog.RegistrationListener) MabActivityMainScreen.this);
                            // onActivityResult finds this dialog again by the same tag to hand it
                            // request code 3 results.
                            regFragment.show(getSupportFragmentManager(), AppUtils.getRegistrationTag());
                        } catch (Exception ex) {
                            DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_general_error_msg));
                        }
                    } else {
                        DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_general_error_msg));
                    }
                }
            }
        });

        Button testButton = (Button)findViewById(R.id.btn_test);
        if (testButton != null) {
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MabActivityMainScreen.this, MabActivityTest.class));
                }
            });
        }

        Button testButton2 = (Button)findViewById(R.id.btn_test_2);
        if (testButton2 != null) {
            testButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        Button testButton3 = (Button)findViewById(R.id.btn_test_3);
        if (testButton3 != null) {
            testButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        mainContainer = (LinearLayout)findViewById(R.id.ll_ma_main_container);

        apkContainer = (LinearLayout)findViewById(R.id.ll_mab_apk);
        if (apkContainer != null) {
            // Each optional container sends its clicks to this activity's onClick, which switches
            // on the view id.
            apkContainer.setOnClickListener(this);
        }

        studioContainer = (LinearLayout)findViewById(R.id.ll_mab_studio);
        if (studioContainer != null) {
            studioContainer.setOnClickListener(this);
        }

        appsContainer = (LinearLayout)findViewById(R.id.ll_mab_apps);
        if (appsContainer != null) {
            appsContainer.setOnClickListener(this);
        }

        newContainer = (LinearLayout)findViewById(R.id.ll_mab_new);
        if (newContainer != null) {
            newContainer.setOnClickListener(this);
        }

        downloadContainer = (LinearLayout)findViewById(R.id.ll_mab_download);
        if (downloadContainer != null) {
            downloadContainer.setOnClickListener(this);
        }

        databaseButton = (Button)findViewById(R.id.btn_ma_database);
        if (databaseButton != null) {
            databaseButton.setOnClickListener(this);
        }

        miniAppTableContainer = (LinearLayout)findViewById(R.id.ll_ma_main_miniapp_table_container);
        toolbarLayout = (LinearLayout)findViewById(R.id.ll_mab_toolbar);

        miniAppPager = (ViewPager)findViewById(R.id.vp_miniapp_selector);
        if (miniAppPager != null) {
            miniAppPager.setPageMargin(2);
            miniAppPager.setPageMarginDrawable(R.drawable.mab_home_vp_margin_divider);
        }

        if (!hasAdFreeAccess()) {
            refreshAdBanner();
            // The first sync starts only when no setup is running, Drive is enabled, the network
            // is up and no sync has finished. With an app file in the intent the sync is only
            // marked pending, and onResume starts it once the file extra is gone. A recreated
            // activity, with saved state, never starts one here.
            if (!setupInProgress && DialogUtils.isDriveEnabled(this) && DialogUtils.isNetworkAvailable(this) && !dbSyncCompleted) {
                if (getIntent().getStringExtra("EXT_SC_MA_NM") == null) {
                    if (savedInstanceState == null) {
                        startSync();
                    }
                } else {
                    AppPrefs.getInstance().setSyncPending(true);
                }
            }

            // With false, the what's-new and welcome dialogs appear only if they have not been
            // turned off.
            checkForUpdateDialog(false);
        }
    }

    /**
     * Fetches the platform's messaging token and compares it with the stored one. When they
     * differ, or forceUpdate is true, the new token is saved and sent to the server with the
     * account name and the previous token. The listener is tied to this activity, so the library
     * drops it if the activity stops first.
     */
    private void registerFcmToken(final boolean forceUpdate) {
        FirebaseInstanceId fii = FirebaseInstanceId.getInstance();
        fii.getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>(){
            @Override
            public void onSuccess(InstanceIdResult idResult) {
                String androidToken = idResult.getToken();
                String siteToken = MabFCMService.getStoredToken();
                if (!androidToken.equals(siteToken) || forceUpdate) {
                    MabFCMService.saveToken(androidToken);
                    CatalistApi.updateFcmTokenAsync(DriveUtils.AccountStore.loadAccountName(), androidToken, siteToken);
                    Log.d(MabFCMService.TAG, "new fcm token - updating");
                }
            }
        });
    }

    /**
     * Screen mode 1 always gets the new layout. Other modes get the standalone layout in ad-free
     * builds and the main layout otherwise.
     */
    int getLayoutResId() {
        if (getScreenMode() == 1) {
            return R.layout.mab_activity_main_new;
        } else {
            if (hasAdFreeAccess()) {
                return R.layout.mab_activity_main_standalone;
            } else {
                return R.layout.mab_activity_main;
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the player reports it is prepared, so the caller needs only
        // prepareAsync.
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener.
        return false;
    }

    private void clearCache() {
        ProjectSyncFragment.getTempFile().delete();
    }

    /**
     * Runs once per install, guarded by the "initial_load" preference. That flag is written at the
     * end even when a copy failed, so a failed copy is not retried on later launches.
     */
    private void copyInitialDatabase() {
        boolean isInitialLoadDone = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("initial_load", false);

        if (!isInitialLoadDone) {
            try {
                // Files live under the system data directory plus this package's data prefix, and
                // the bundled list database keeps its asset name.
                String fileName = AppUtils.getDataPathPrefix(this.getPackageName()) + "listEngineDb";
                File file = new File(Environment.getDataDirectory(), fileName);

                InputStream inputStream = getResources().getAssets().open("listEngineDb");
                FileOutputStream fos = new FileOutputStream(file);

                int length = 0;
                byte[] bytes = new byte[1024*8];
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                while ((length = inputStream.read(bytes)) > 0) {
                    fos.write(bytes, 0, length);
                }

                inputStream.close();
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            boolean standaloneLoaded = false;

            try {
                // Only the first asset with the extracted-database extension is used; the result
                // is null when there is none.
                String appDb = findDatabaseAsset();

                if (appDb != null) {
                    String fileName = AppUtils.getDataPathPrefix(this.getPackageName()) + appDb;
                    File file = new File(Environment.getDataDirectory(), fileName);

                    InputStream inputStream = getResources().getAssets().open(appDb);
                    FileOutputStream fos = new FileOutputStream(file);

                    int length = 0;
                    byte[] bytes = new byte[1024*8];
                    while ((length = inputStream.read(bytes)) > 0) {
                        fos.write(bytes, 0, length);
                    }

                    inputStream.close();
                    fos.close();

                    TempFileObfuscator.loadProtected(file);

                    ListDatabase db = new ListDatabase(this);
                    AppUtils.openDatabase(db, appDb, true);

                    Cursor listCaption = db.getAllMiniApps();

                    // Only the first mini-app row is used. Screen mode 2 gives the app a fresh
                    // random uuid and keeps its original uuid as property 198, which
                    // initialiseStandaloneApp reads back later. Other modes keep the app's own
                    // uuid. Either way the uuid in use is stored as "standalone_uuid".
                    if (listCaption.moveToFirst()) {
                        String mappUuid = listCaption.getString(listCaption.getColumnIndex("mapp_uuid"));
                        String templateUuid = UUID.randomUUID().toString();
                        String storedTemplateUuid = getScreenMode() == 2 ? templateUuid : mappUuid;
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("standalone_uuid", storedTemplateUuid).commit();
                        int mapId = listCaption.getInt(listCaption.getColumnIndex("_id"));

                        if (getScreenMode() == 2) {
                            db.setMiniAppUuid(mapId, storedTemplateUuid);
                            db.saveProperty(mapId, 198, mappUuid, 1);
                        }

                        // In mode 2 the role-zero user's row is deleted by its remote id. Without
                        // Drive, its name is also cleared and made the stored account name and the
                        // current user.
                        if (getScreenMode() == 2) {
                            MabUser user = db.findRoleZeroUser(mapId);
                            db.deleteUser(user.getRemoteId());
                            if (!DialogUtils.isDriveEnabled(this)) {
                                user.setName("");
                                db.setUserEmail(user.getRemoteId(), user.getName());
                                DriveUtils.AccountStore.saveAccountName(user.getName());
                                AppContextProvider.getInstance().setCurrentUser(user);
                            }
                        }

                        standaloneLoaded = true;
                    }
                    db.closeDatabase();

                    // The app's database name goes into the intent, so the first onResume opens it
                    // as the app to launch.
                    if (standaloneLoaded) {
                        getIntent().putExtra("EXT_SC_MA_NM", appDb);
                        getIntent().putExtra("EXT_SC_MA", true);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The preloaded packages are installed inside the same once-only block, so they too
            // are copied only on the first launch.
            installPreloadedApps();

            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("initial_load", true).commit();
        }
    }

    /**
     * Scans the asset root for files with the preload extension and copies each one under its
     * mabexFileName name. A package whose target file already exists is skipped, so an installed
     * copy is never overwritten. Each copy sets restart-required, which makes the next onResume
     * rebuild the tabs. A failing file shows a toast and the loop moves on; a failed asset listing
     * shows a single toast.
     */
    void installPreloadedApps() {
        try {
            AssetManager assetLister = getResources().getAssets();
            String[] mabexes = assetLister.list("");

            for (int i = 0; i < mabexes.length; i++) {
                if (AppUtils.getFileExtension(mabexes[i]).equals(getResources().getString(R.string.mab_preload_mabex_extension))) {
                    String mabex = DialogUtils.stripExtension(mabexes[i]);

                    String fileName = AppUtils.getDataPathPrefix(this.getPackageName()) + AppUtils.mabexFileName(this, mabex);
                    File file = new File(Environment.getDataDirectory(), fileName);

                    if (!file.exists()) {
                        try {
                            InputStream inputStream = assetLister.open(mabexes[i]);
                            FileOutputStream fos = new FileOutputStream(file);

                            int length = 0;
                            byte[] bytes = new byte[1024 * 8];
                            while ((length = inputStream.read(bytes)) > 0) {
                                fos.write(bytes, 0, length);
                            }

                            inputStream.close();
                            fos.close();

                            TempFileObfuscator.loadProtected(file);

                            AppPrefs.getInstance().setRestartRequired(true);
                        } catch (IOException ex) {
                            DialogUtils.showShortToast(this, "Unable to install preloaded app " + DialogUtils.stripExtension(mabexes[i]) + ":" + ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            DialogUtils.showShortToast(this, "Unable to list assets: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first asset, in listing order, whose extension matches the extracted-database
     * extension. It returns null when none matches or the listing throws.
     */
    String findDatabaseAsset() {
        String appDb = null;
        try {
            AssetManager assetLister = getResources().getAssets();
            String[] files = assetLister.list("");

            for (int i = 0; i < files.length; i++) {
                if (AppUtils.getFileExtension(files[i]).equals(getResources().getString(R.string.mab_extracted_database_file_extension))) {
                    appDb = files[i];
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return appDb;
    }

    @Override
    protected void onResume() {
        // Detaches this screen from the ad manager before the steps below decide what to show.
        resetHelperState();

        // Before setup is done and while file permission is awaited, only the base resume runs.
        // The full path below opens a pending app or refreshes the home pages.
        if (AppUtils.isSetupDone(this)) {
            if (waitingForFilePermission) {
                super.onResume();
                updatePermissionState();
            } else {
                String fileUriString = getIntent().getStringExtra("EXT_SC_MA_NM");
                if (!hasAdFreeAccess() && fileUriString == null && DialogUtils.isDriveEnabled(this) && DialogUtils.isNetworkAvailable(this) && !dbSyncCompleted) {
                    // A sync deferred in onCreate because an app file was in the intent starts
                    // here, once the file extra is gone.
                    if (AppPrefs.getInstance().isSyncPending()) {
                        startSync();
                    }
                }
                completeInstallButton.setVisibility(AppUtils.isInstallComplete(this, false) ? View.GONE : View.VISIBLE);
                if (troubleshootInstallButton != null) {
                    troubleshootInstallButton.setVisibility(AppUtils.isInstallComplete(this, false) ? View.GONE : View.VISIBLE);
                }
                // The incomplete-install reminder is held back while registration or the
                // troubleshoot dialog is open. An ad-free build highlights the button instead of
                // toasting.
                if (completeInstallButton.getVisibility() == View.VISIBLE && !userRegistering && !troubleDialogOpen) {
                    if (hasAdFreeAccess()) {
                        AppUtils.highlightButton(completeInstallButton);
                    } else {
                        DialogUtils.showShortToast(this, getString(R.string.mab_installation_incomplete));
                    }
                }

                // Back on the home screen no app is logged in or open; opening a pending app below
                // sets the login state again.
                AppContextProvider.getInstance().clearLoginState();
                AppContextProvider.getInstance().setMabexOpen(false);

                if (ListSession.getInstance().isDirty()) {
                    ListSession.getInstance().setDirty(false);
                    AppContextProvider.getInstance().setMabexPending(false);
                }

                AppPrefs.getInstance().setBackgrounded(false);

                // Stopping and restarting the app services picks up the cleared login state.
                if (MabActivity.enabled) {
                    AppContextProvider.getInstance().pauseServices();
                    AppContextProvider.getInstance().resumeServices();
                }

                updateBackground(isLightTheme());

                super.onResume();

                boolean mabexIntentExists = false;
                // The intent's file is used only once the install is complete; its last path
                // segment is the file name, so "dir/app.db" gives "app.db".
                if (fileUriString != null && AppUtils.isInstallComplete(this, false)) {
                    String shortFileName = Uri.parse(fileUriString).getLastPathSegment();
                    if (shortFileName != null) {
                        // A launch from the recent-apps history must not count as opened from a
                        // notification. Without ad-free access such a launch does not reopen the
                        // app at all.
                        boolean launchedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
                        if (launchedFromHistory) {
                            getIntent().putExtra("EXT_NOTIFS", false);
                        }
                        if ((hasAdFreeAccess() && !standaloneFinishPending) || (!hasAdFreeAccess() && !launchedFromHistory)) {
                            AppContextProvider.getInstance().setMabexFileName(shortFileName);
                            AppContextProvider.getInstance().setMabexPending(true);
                            AppContextProvider.getInstance().setOpenedFromNotification(getIntent().getBooleanExtra("EXT_NOTIFS", false));
                            // Once the name is in AppContextProvider the extra is cleared, so a
                            // later resume does not queue the same file again.
                            getIntent().putExtra("EXT_SC_MA_NM", (String)null);
                        }
                    }
                }

                if (AppContextProvider.getInstance().isMabexPending()) {
                    ListDatabase db = new ListDatabase(this);
                    AppUtils.openDatabase(db, AppContextProvider.getInstance().getMabexFileName(), true);
                    // The app id is read once and removed. A negative id, including the -1
                    // default, tells getMiniAppDetails to use its first-flag lookup instead of an
                    // id.
                    long pendingAppId = getIntent().getLongExtra("EX_MAID", -1L);
                    getIntent().removeExtra("EX_MAID");
                    Cursor listCaption = db.getMiniAppDetails(pendingAppId < 0, pendingAppId);

                    // When no app row exists the pending state is cleared and onResume runs again.
                    // That nested call takes the no-pending branch because the flag and the extra
                    // are now clear, and the return keeps this call from going on.
                    if (!listCaption.moveToFirst()) {
                        getIntent().putExtra("EXT_SC_MA_NM", (String)null);
                        AppContextProvider.getInstance().setMabexPending(false);
                        AppContextProvider.getInstance().setMabexOpen(false);
                        DialogUtils.showShortToast(this, "Error importing Mabui app data");
                        listCaption.close();
                        onResume();
                        return;
                    }

                    String mappUuid = listCaption.getString(listCaption.getColumnIndex("mapp_uuid"));
                    long mappId = listCaption.getLong(listCaption.getColumnIndex("mapp_id"));

                    if (hasAdFreeAccess() && AppUtils.notificationsEnabled(this)) {
                        // The sizes of three configuration tables are serialised to JSON and saved
                        // as property 251 of the app; a JSON failure is only logged.
                        ModuleCounts counts = new ModuleCounts(ModuleLayoutTable.moduleViewClasses.length, ListEngineConfig.PANEL_ACTIVITY_LAYOUTS.length, ListEngineConfig.OPTION_INDEX_MAP.length);
                        try {
                            String jsonString = ModuleCounts.toJson(counts).toString();
                            db.saveProperty(mappId, 251, jsonString, 1);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    boolean qa = db.getPropertyBoolean(mappId, null, 187, 1);
                    String qaMessage = db.getPropertyText(mappId, null, 192, 1);

                    int shareType = listCaption.getInt(listCaption.getColumnIndex("mapp_share_type"));

                    // Share type 1 opens the quick-start screen for the app's uuid instead of the
                    // app itself. The theme override follows the current theme, and the pending
                    // flag is cleared first so the screen returns to normal tabs.
                    if (shareType == 1) {
                        getIntent().putExtra("EXT_SC_MA_NM", (String)null);
                        AppContextProvider.getInstance().setMabexPending(false);
                        AppContextProvider.getInstance().setMabexOpen(false);
                        Intent mpsFillInIntent = new Intent(MabActivityMainScreen.this, MabActivityQuickStart.class);
                        mpsFillInIntent.putExtra("EX_TUUID", mappUuid);
                        mpsFillInIntent.putExtra("EX_LT_THM_OVRIDE", isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
                        mpsFillInIntent.putExtra("EX_CUSTOM_TITLE", getResources().getString(R.string.menu_create_new_mabex));
                        startActivity(mpsFillInIntent);
                        refreshFragments(true);
                        mabexIntentExists = true;
                    } else {
                        // Legacy accounts log in without the shared database's last sync version;
                        // other accounts pass the value from the app row.
                        if (AppContextProvider.legacyAccount) {
                            AppContextProvider.getInstance().setLoginStateNoId(mappUuid, db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(), mappId, true), shareType, db.getPropertyBoolean(listCaption.getLong(listCaption.getColumnIndex("mapp_id")), null, 199, 1));
                        }
                        else {
                            AppContextProvider.getInstance().setLoginState(mappUuid, listCaption.getLong(listCaption.getColumnIndex("mapp_shared_db_last_sync_v")), db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(), mappId, true), shareType, db.getPropertyBoolean(mappId, null, 199, 1));
                        }

                        AppUtils.currentShareMode = AppUtils.shareModeFor(shareType);
                        AppPrefs.getInstance().setRestartRequired(true);
                        // The master list service is stopped and started again, with the cached
                        // billing items cleared between, so it comes back under the login state
                        // just set.
                        DialogUtils.toggleMasterListService(this.getApplicationContext(), false, 5);
                        AppContextProvider.getInstance().setBillingItems(null);

                        DialogUtils.toggleMasterListService(this.getApplicationContext(), true, 6);

                        boolean forceMabexRefresh = getIntent().getBooleanExtra("", false);
                        boolean fromHomepage = getIntent().getBooleanExtra("", false);
                        getIntent().putExtra("", false);
                        getIntent().putExtra("", false);

                        if (!AppContextProvider.getInstance().isMabexUnavailable()) {
                            String startClass = DialogUtils.drawableUriFor(db.getPropertyText(mappId, Integer.valueOf(-99999), 50, 1));
                            String startData = db.getPropertyText(mappId, Integer.valueOf(-1), 4, 1);
                            int startProject = listCaption.getInt(listCaption.getColumnIndex("mapp_start_screen_id"));
                            String screenLayout = listCaption.getString(listCaption.getColumnIndex("mapp_screen_layout_screen"));

                            String requestedUuid = AppContextProvider.getInstance().getMabexFileName();
                            // When the stored file name no longer matches the app's uuid the
                            // resolved name replaces it, and the launch is forced to refresh the
                            // app.
                            String actualUuid = AppUtils.resolveMabexUuid(this, mappUuid, requestedUuid);
                            if (!actualUuid.equals(requestedUuid))
                            {
                                AppContextProvider.getInstance().setMabexFileName(actualUuid);
                                forceMabexRefresh = true;
                            }
                            // An app of the default database is found by the id that only this intent
                            // carries, so its request can't be served again on a later resume.
                            if (actualUuid.equals("")) {
                                AppContextProvider.getInstance().setMabexPending(false);
                            }

                            // An import asks for the app's home-screen shortcut (EXT_CR_SCUT) once.
                            if (getIntent().getBooleanExtra("EXT_CR_SCUT", false)) {
                                getIntent().removeExtra("EXT_CR_SCUT");
                                DialogUtils.setDeviceShortcut2(this, true, 4, actualUuid, -1, false, false, null);
                            }

                            // launchScreen reports whether a start screen was opened. If none was
                            // and ads are shown, the tabs are rebuilt so the home lists are shown.
                            mabexIntentExists = AppUtils.launchScreen(this, startClass, startData, mappId, startProject, startProject, screenLayout, Intent.FLAG_ACTIVITY_SINGLE_TOP, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, qa, qaMessage, forceMabexRefresh, false, false, true, -1L, false, fromHomepage, false, false);
                            if (!mabexIntentExists && !hasAdFreeAccess()) {
                                setupTabs(true, false, -1);
                            }
                        } else {
                            DialogUtils.showLongToast(this, getString(R.string.mab_general_mabex_unavailable_message));
                            // An unavailable app is treated as handled, so an ad-free screen still
                            // finishes below.
                            mabexIntentExists = true;
                        }
                    }

                    listCaption.close();
                    db.closeDatabase();
                } else {
                    // With no app pending, the pages are rebuilt only when some step has set
                    // restart-required. refreshFragments, installPreloadedApps, onDestroy and
                    // opening an app all set it. The stored page wins over selectedPage, so a page
                    // chosen on another screen is shown again.
                    if (AppPrefs.getInstance().isRestartRequired()) {
                        int curpage = PreferenceManager.getDefaultSharedPreferences(this).getInt("last_selected_page", 0);
                        boolean pageChanged = curpage != selectedPage;
                        if (pageChanged) {
                            selectedPage = curpage;
                        }
                        setupTabs(true, pageChanged, curpage);

                        // The version check runs at most once per process, because
                        // showNewBuildDialog sets versionChecked.
                        if (!hasAdFreeAccess() && !AppContextProvider.getInstance().versionChecked) {
                            checkForUpdate();
                        }

                        AppPrefs.getInstance().setRestartRequired(false);
                    }
                    if (AppContextProvider.billingReady) {
                        onBillingReady();
                    }
                    mabexIntentExists = true;
                }

                if (!userRegistering) {
                    // Install buttons follow the current install state unless registration is in
                    // progress and owns them.
                    refreshInstallState();
                }

                // An ad-free build is only a launcher for its single app. Once the install is
                // complete and the app has been handed on, and no registration or standalone
                // finish is pending, this screen closes.
                if (hasAdFreeAccess() && !standaloneFinishPending && !userRegistering && AppUtils.isInstallComplete(this, false) && mabexIntentExists) {
                    finish();
                }
                // Once tutorial mode is turned on (the menu's tutorial items) the point tutorial walks over
                // this screen's own views: they are its points, so the list of placed points stays empty
                if (points == null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppUtils.getFirstRunKey(), false)) {
                    points = new ArrayList<>();
                    RenderingActivity.starter = new WeakReference<Activity>(this);
                    launchPointTutorial(pendingTaskId);
                }
                // After a tutorial action returns, request code 13 sets adsHidden. The next resume
                // turns it into themeChanged, and the resume after that relaunches the tutorial at
                // pendingTaskId and clears the flag. Without tutorial lists both flags are reset.
                if (points != null && highlights != null) {
                    if (themeChanged) {
                        launchPointTutorial(pendingTaskId);
                        themeChanged = false;
                    } else if (adsHidden) {
                        adsHidden = false;
                        themeChanged = true;
                    }
                } else {
                    adsHidden = false;
                    themeChanged = false;
                }
            }
        } else {
            super.onResume();
        }

        // Registered only when billing is already ready and ads are shown; onPause's unregister
        // relies on this pairing.
        if (AppContextProvider.billingReady && !hasAdFreeAccess()) {
            registerReceiver(bdsReceiver, new IntentFilter("uk.co.tellefen.listengine.BDS"));
        }

        // Resuming is cleared last, after every branch above, including the early base-only ones.
        AppPrefs.getInstance().setResuming(false);
    }

    /**
     * Shows one purchase dialog per pending purchase, but only when no dialog with the same tag is
     * already showing, so repeated billing-ready calls do not stack them. Each dialog gets the
     * product id and owner id as arguments. Afterwards the ad banner is shown or hidden by
     * shouldHideAds.
     */
    @Override
    void onBillingReady() {
        super.onBillingReady();
        if (AppContextProvider.getInstance().getBillingClient() != null) {
            if (AppContextProvider.getInstance().hasPendingPurchases() && getSupportFragmentManager().findFragmentByTag("") == null) {
                if (AppContextProvider.getInstance().getPendingPurchases().size() > 0) {
                    for (PurchaseProduct prod : AppContextProvider.getInstance().getPendingPurchases()) {
                        try {
                            Bundle args = new Bundle();
                            args.putString("PID", prod.productId);
                            args.putString("UUID", prod.ownerId);

                            int actionType = 0;
                            if (prod.productId.equals(""))
                                actionType = 30;
                            else if (prod.productId.equals(""))
                                actionType = 31;

                            MiniAppInfoDialog pd = new MiniAppInfoDialog("", "", new ConfirmDialogBase.ConfirmListener() {
                                @Override
                                public void onPositive(String caller, int action, long id) {

                                }

                                @Override
                                public void onNegative(String caller, int action, long id) {

                                }
                            }, actionType, lastPurchaseId, false);

                            pd.setArguments(args);

                            pd.show(getSupportFragmentManager().beginTransaction(), "");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        if (shouldHideAds()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // The page is saved before the base pause, so a relaunch in onCreate reads the latest
        // selection.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("last_selected_page", selectedPage).commit();
        super.onPause();

        launchDefaultIntent();

        if (!hasAdFreeAccess()) {
            try {
                // Throws when the receiver was not registered in onResume; the error is only
                // logged.
                unregisterReceiver(bdsReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate when the activity is recreated.
        outState.putInt("mSelectedPage", selectedPage);
        outState.putBoolean("mDbSyncCompleted", dbSyncCompleted);
        outState.putBoolean("mIsUserRegistering", userRegistering);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View sender) {
        int senderId = sender.getId();

        // Studio opens page 1 and apps opens page 0; updateTabVisibility hides whichever of the
        // two containers points at the page already shown.
        if (senderId == R.id.ll_mab_studio) {
            miniAppPager.setCurrentItem(1);
        } else if (senderId == R.id.ll_mab_apk) {
            startActivity(new Intent(MabActivityMainScreen.this, MabActivityAPKSelect.class));
            refreshFragments(true);
        } else if (senderId == R.id.ll_mab_apps) {
            miniAppPager.setCurrentItem(0);
        } else if (senderId == R.id.ll_mab_new) {
            // A new app needs a complete install. The pager moves to page 1 first, so the user
            // comes back to the studio page.
            if (AppUtils.isInstallComplete(this, true)) {
                selectedPage = 1;
                miniAppPager.setCurrentItem(selectedPage);
                startActivity(new Intent(MabActivityMainScreen.this, MabActivityNewMiniApp.class));
                overridePendingTransition(R.anim.slide_in_right_simple, R.anim.slide_out_left_simple);
                refreshFragments(true);
            }
        } else if (senderId == R.id.ll_mab_download) {
            // Installing starts with a placeholder owner user, remote and local ids -1, named
            // after the stored account, as the current user.
            MabUser user = new MabUser(-1L, -1L, 0, DriveUtils.AccountStore.loadAccountName(), getResources().getString(R.string.mab_user_owner_username), "", false, false);
            AppContextProvider.getInstance().setCurrentUser(user);
            Intent installNewMabexIntent = new Intent(MabActivityMainScreen.this, MabActivityInstallMabex.class);
            installNewMabexIntent.putExtra("EX_FROM_MAIN", true);
            startActivity(installNewMabexIntent);
            refreshFragments(true);
        } else if (senderId == R.id.btn_ma_database) {
            startActivity(new Intent(MabActivityMainScreen.this, MontroseSplash.class));
        }
    }

    /**
     * Requires the pager adapter that setupTabs creates. Each fragment refreshes, the adapter is
     * told its data changed, and restart-required makes the next onResume rebuild the tabs.
     */
    private void refreshFragments(boolean forceRefresh) {
        int fragCount = pagerAdapter.getCount();

        for (int i = 0; i < fragCount; i++) {
            MiniAppFragment frag = (MiniAppFragment) pagerAdapter.getItem(i);
            frag.refresh(forceRefresh);
        }
        notifyTabsChanged();
        AppPrefs.getInstance().setRestartRequired(true);
    }

    private void notifyTabsChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Ad-free builds get no main menu. Two hidden superuser items are shown only for a
        // superuser account.
        if (!hasAdFreeAccess()) {
            getMenuInflater().inflate(R.menu.mab_main_menu, menu);

            if (AppUtils.isSuperuser(DriveUtils.AccountStore.loadAccountName())) {
                MenuItem audItem = menu.findItem(R.id.menu_superuser_user_3);
                audItem.setVisible(true);
                MenuItem whoAmI = menu.findItem(R.id.menu_superuser_user_2);
                whoAmI.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Runs the action for a menu id. It is called from onOptionsItemSelected and also, after a
     * delay, when the tutorial asks for a menu action on its return.
     */
    private void onDetached(int senderId)
    {
        if (senderId == R.id.menu_preferences) {
            startActivity(new Intent(MabActivityMainScreen.this, MMPreferences.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            refreshFragments(true);
        } else if (senderId == R.id.menu_mab_upgrade) {
            Intent upgradeIntent = new Intent(MabActivityMainScreen.this, MabActivityIAB.class);
            upgradeIntent.putExtra("EX_MAID", -1);
            upgradeIntent.putExtra("", true);
            startActivity(upgradeIntent);
            refreshFragments(true);
        } else if (senderId == R.id.menu_backup_restore) {
            openBackupRestore();
        } else if (senderId == R.id.menu_yt_vids) {
            AppUtils.openVideoTutorials(MabActivityMainScreen.this);
        } else if (senderId == R.id.menu_tut_slide_intro) {
            AppUtils.launchAppIntro(MabActivityMainScreen.this, isLightTheme());
        } else if (senderId == R.id.menu_tut_slide_content) {
            AppUtils.launchContentIntro(MabActivityMainScreen.this, isLightTheme());
        } else if (senderId == R.id.menu_tut_mode_on) {
            setFirstRunDone(true);
        } else if (senderId == R.id.menu_tut_mode_off) {
            setFirstRunDone(false);
        } else if (senderId == R.id.menu_tut_mode_restart) {
            resetDismissedState();
        } else if (senderId == R.id.menu_sync_data) {
            startSync();
        } else if (senderId == R.id.menu_delete) {
            Intent deleteIntent = new Intent(MabActivityMainScreen.this, MabActivityDelete.class);
            deleteIntent.putExtra("PAGE", selectedPage);
            startActivity(deleteIntent);
            overridePendingTransition(R.anim.slide_in_left_simple, R.anim.slide_out_right_simple);
            refreshFragments(true);
        } else if (senderId == R.id.menu_switch_theme) {
            // The flipped theme is stored first, then the screen finishes and starts a fresh
            // instance so the layout loads under the new theme.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LightTheme", !isLightTheme()).commit();
            setLightTheme(!isLightTheme());

            finish();
            AppPrefs.getInstance().setRestartRequired(true);
            Intent showMain = new Intent(MabActivityMainScreen.this, this.getClass());
            startActivity(showMain);
        } else if (senderId == R.id.menu_facebook) {
            // The app link is tried first; if starting it throws, for example because nothing can
            // handle it, a browser intent for the same page is used.
            try {
                String facebookUrl = "fb://page/100000000000001";
                Intent facebookIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AppUtils.resolveFacebookUrl(facebookUrl)));
                startActivity(facebookIntent);
            } catch (Exception ex) {
                Intent facebookIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/100000000000001"));
                startActivity(facebookIntent);
            }
        } else if (senderId == R.id.menu_twitter) {
            Intent twitterIntent = new Intent(MabActivityMainScreen.this, MMBrowser.class);
            twitterIntent.putExtra("WEBSITE", getResources().getString(R.string.mabui_twitter_url));
            twitterIntent.putExtra("ALLOWATTACH", false);
            startActivity(twitterIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (senderId == R.id.menu_mab_play_store) {
            AppUtils.openPlayStore(this);
        } else if (senderId == R.id.menu_website) {
            Intent websiteIntent = new Intent(MabActivityMainScreen.this, MMBrowser.class);
            websiteIntent.putExtra("WEBSITE", getResources().getString(R.string.mabui_website_url));
            websiteIntent.putExtra("ALLOWATTACH", false);
            startActivity(websiteIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (senderId == R.id.menu_colors) {
            Intent colorsIntent = new Intent (MabActivityMainScreen.this, ClstColors.class);
            colorsIntent.putExtra("Activity", 0);
            startActivity(colorsIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (senderId == R.id.menu_help) {
            Intent helpIntent = new Intent(MabActivityMainScreen.this, ClstHelpActivity.class);
            helpIntent.putExtra("CATEGORY", 1);
            helpIntent.putExtra("SUBCATEGORY", 0);
            startActivity(helpIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (senderId == R.id.menu_settings) {
            if (AppUtils.isInstallComplete(this, true)) {
                Intent settingsIntent = new Intent(MabActivityMainScreen.this, MabActivityDriveSettings.class);
                settingsIntent.putExtra("EX_FROM_MAIN", true);
                startActivity(settingsIntent);
                refreshFragments(true);
            }
        } else if (senderId == R.id.menu_notepad) {
            DialogUtils.openNotepad(this);
        } else if (senderId == R.id.menu_context_help) {
            showDialog(7, 0, true, false);
        } else if (senderId == R.id.menu_terms_and_privacy) {
            termsDialog = DialogUtils.showHelpDialog(5, 65, MabActivityMainScreen.this, null, null, null, getString(R.string.mab_general_terms_heading), false, null, null, false, false);
        } else if (senderId == R.id.menu_fcm_check) {
            Intent fcmCheckIntent = new Intent(MabActivityMainScreen.this, MabActivityFCMCheck.class);
            startActivity(fcmCheckIntent);
            refreshFragments(true);
        } else if (senderId == R.id.menu_licenses) {
            termsDialog = DialogUtils.showHelpDialog(5, 13, MabActivityMainScreen.this, null, null, null, null, false, null, null, false, false);
        } else if (senderId == R.id.menu_eula) {
            termsDialog = DialogUtils.showHelpDialog(5, 68, MabActivityMainScreen.this, null, null, null, getString(R.string.help_item_eula_title), false, null, null, false, false);
        } else if (senderId == R.id.menu_superuser_user_1) {
            openSuperuser();
        } else if (senderId == R.id.menu_superuser_user_2) {
            // Turns off both the Drive and the sync debug logs.
            AppUtils.DebugFlags.set(AppUtils.DebugFlags.DRIVE_LOG, false);
            AppUtils.DebugFlags.set(AppUtils.DebugFlags.SYNC_LOG, false);
        } else if (senderId == R.id.menu_superuser_user_3) {
            // Lists every file in the database folder, logging each name with its size in bytes
            // and showing the names in a toast, before opening the audit screen.
            ArrayList<String> dlst = AppUtils.listFiles(AppUtils.getDatabaseFolder(this), "", "", true, false);
            String fs = "";
            for (String file1 : dlst) {
                fs += file1 + AppUtils.LINE_BREAK;
                Log.d("LISTMABEX", file1 + " size = " + new File(AppUtils.getDatabaseFolder(this), file1).length());
            }
            DialogUtils.showShortToast(this, fs);
            openAudit();
        }
    }

    private void openAudit() {
        Intent superIntent = new Intent(this, MabActivityAudit.class);
        startActivity(superIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int senderId = menuItem.getItemId();

        // Support requests open an email with the item's title as subject. The data-removal
        // request appends the account name to its body. Every other id goes to onDetached, and the
        // base result is returned in all cases.
        if (senderId == R.id.menu_dat_rem) {
            AppUtils.sendSupportEmail(this, menuItem.getTitle(), getString(R.string.mab_dat_rem_req) + "" + DriveUtils.AccountStore.loadAccountName());
        } else if (senderId == R.id.menu_bug_rep || senderId == R.id.menu_feat_req || senderId == R.id.menu_ask_help) {
            AppUtils.sendSupportEmail(this, menuItem.getTitle(), getString(R.string.mab_gen_full_dets));
        } else {
            onDetached(senderId);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void openSuperuser() {
        Intent superIntent = new Intent(getApplicationContext(), MabActivitySuperuser.class);
        startActivity(superIntent);
    }

    private void openBackupRestore() {
        startActivity(new Intent(this, MMBackupRestore.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Uses the mini-app table container when the layout has one, otherwise the main container. The
     * gradient runs from page N's stored start colour to its end colour for N of 0, 1 or 2; other
     * page values leave the background as it is.
     */
    private void updateBackground(boolean lightTheme)
    {
        LinearLayout layout = null;

        if (miniAppTableContainer != null) {
            layout = miniAppTableContainer;
        }
        else if (mainContainer != null) {
            layout = mainContainer;
        }

        if (layout != null) {
            if (selectedPage == 0) {
                AppUtils.setBackground(layout, ClstColors.createGradient(ClstColors.readStoredColor(this, 0, false, lightTheme), ClstColors.readStoredColor(this, 0, true, lightTheme), false, GradientDrawable.Orientation.TOP_BOTTOM));
            } else if (selectedPage == 1) {
                AppUtils.setBackground(layout, ClstColors.createGradient(ClstColors.readStoredColor(this, 1, false, lightTheme), ClstColors.readStoredColor(this, 1, true, lightTheme), false, GradientDrawable.Orientation.TOP_BOTTOM));
            } else if (selectedPage == 2) {
                AppUtils.setBackground(layout, ClstColors.createGradient(ClstColors.readStoredColor(this, 2, false, lightTheme), ClstColors.readStoredColor(this, 2, true, lightTheme), false, GradientDrawable.Orientation.TOP_BOTTOM));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup is skipped on a configuration change, because the activity is recreated at once,
        // and in ad-free builds.
        if (!isChangingConfigurations() && !hasAdFreeAccess()) {
            AppUtils.cleanUp(this);
            DialogUtils.releaseResources(this);
        }

        super.onDestroy();
        // The next instance finds restart-required set and rebuilds its tabs on resume.
        AppPrefs.getInstance().setRestartRequired(true);
    }

    private void createPagerAdapter() {
        // getFragments runs before the new adapter is stored. On a rebuild its refreshFragments
        // call therefore goes through the previous adapter.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getFragments());
        miniAppPager.setAdapter(pagerAdapter);
    }

    /**
     * dbSyncing true, or no adapter yet, builds a new adapter. Otherwise the existing fragments
     * reload in order, stopping at the first one that is not ready. recreate with iteratorCount
     * jumps to that page. For example, onResume sets selectedPage to the stored page 1 before
     * calling with (true, true, 1), so the else branch moves to page 1.
     */
    private void setupTabs(boolean dbSyncing, boolean recreate, int iteratorCount) {
        if (miniAppPager == null) return;

        if (pagerAdapter != null && !dbSyncing) {
            for (MiniAppFragment fragment : fragments) {
                if (!fragment.isReady()) {
                    break;
                }
                fragment.reloadData();
            }
        } else {
            createPagerAdapter();
        }

        tabIndicator = (TabPageIndicator)findViewById(R.id.tab_page_indicator);

        if (tabIndicator != null) {
            // The indicator is bound to the pager first, then coloured, and the selected tab gets
            // the selected colour.
            tabIndicator.setViewPager(miniAppPager);
            loadIndicatorColors();
            AppUtils.styleTabs(tabIndicator, selectedPage, pageIndicatorSelectedColor, pageIndicatorUnselectedColor);

            tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Each page change updates the shared index, then the background, tab colours
                    // and container visibility that depend on it.
                    selectedPage = position;
                    updateBackground(isLightTheme());

                    AppUtils.styleTabs(tabIndicator, selectedPage, pageIndicatorSelectedColor, pageIndicatorUnselectedColor);
                    updateTabVisibility();
                }
            });
        }

        if (recreate && iteratorCount != selectedPage) {
            miniAppPager.setCurrentItem(iteratorCount);
        } else {
            if (selectedPage != 0) {
                miniAppPager.setCurrentItem(selectedPage);
            }
        }

        updateTabVisibility();
    }

    /**
     * The studio shortcut shows only on page 0 and the apps shortcut only on the other page, so
     * each points to the page not shown.
     */
    private void updateTabVisibility() {
        if (studioContainer != null) {
            studioContainer.setVisibility(selectedPage == 0 ? View.VISIBLE : View.GONE);
        }

        if (appsContainer != null) {
            appsContainer.setVisibility(selectedPage != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The first call creates the two page fragments, with arguments 2 and then 1, and forces an
     * FCM token update when notifications are on. Later calls keep the same fragments and refresh
     * them.
     */
    private List<MiniAppFragment> getFragments() {
        if (fragments == null) {
            boolean showNotification = AppUtils.notificationsEnabled(this);
            if (showNotification) {
                registerFcmToken(true);
            }

            List<MiniAppFragment> fragList = new ArrayList<>();
            fragList.add(new MiniAppFragment(2, showNotification, isLightTheme(), false));
            fragList.add(new MiniAppFragment(1, showNotification, isLightTheme(), false));
            fragments = fragList;
        } else {
            refreshFragments(false);
        }
        return fragments;
    }

    /**
     * Pages come straight from the shared fragments list. Titles come from the categories string
     * array by position, so that array needs at least as many entries as there are fragments.
     */
    class MainPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm, List<MiniAppFragment> miniAppFragments) {
            super(fm);
            fragments = miniAppFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.mab_miniapp_categories)[position];
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void onSyncFinished(String result, boolean readFirst) {
        // The headless sync fragment is removed with commitAllowingStateLoss because this callback
        // can arrive after the activity state was saved. A result of STATUS_NO_TRANSFER leaves the
        // tabs as they are.
        dbSyncCompleted = true;
        FragmentActivity container = currentInstance.get();
        FragmentManager fm = container.getSupportFragmentManager();
        SyncFragment sf = findSyncFragment(fm);

        if (sf != null) {
            if (container != null && !container.isFinishing()) {
                fm.beginTransaction().remove(sf).commitAllowingStateLoss();
            }
        }

        if (!result.equals(DriveHelper.STATUS_NO_TRANSFER)) {
            setupTabs(true, false, -1);
        }
    }

    /**
     * Only after a complete install. The pending flag is cleared first. A new SyncFragment is
     * added under "SYNCTAG" only when none exists or the existing one is neither running, pending
     * nor checking.
     */
    private void startSync() {
        if (AppUtils.isInstallComplete(this, true)) {
            dbSyncCompleted = false;
            AppPrefs.getInstance().setSyncPending(false);
            FragmentManager fm = getSupportFragmentManager();
            SyncFragment sf = findSyncFragment(fm);

            if (sf == null || (!sf.isSyncRunning() && !sf.isSyncPending() && !sf.isChecking())) {
                sf = new SyncFragment();
                fm.beginTransaction().add(sf, "SYNCTAG").commit();
            }
        }
    }

    private SyncFragment findSyncFragment(FragmentManager fm) {
        return (SyncFragment)fm.findFragmentByTag("SYNCTAG");
    }

    @Override
    public void onNegative(String caller, int action, long id) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the following onResume read the new extras, such as an app
        // file to open.
        setIntent(intent);
    }

    protected void refreshScreen() {
        // Rebuilds the pages and clears restart-required, so the next onResume does not rebuild
        // them again.
        setupTabs(true, false, -1);
        AppPrefs.getInstance().setRestartRequired(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        // Only RESULT_OK results (-1) are handled; cancelled results are ignored.
        if (result == -1) {

            // For a picked document, the display name and size columns are read from the content
            // resolver and logged. A null size logs as "Unknown".
            if (requestCode == 9876 || requestCode == 9877) {
                Uri uri = null;
                uri = data.getData();

                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
                if (returnCursor != null) {
                    try {
                        if (returnCursor.moveToFirst()) {
                            int nameIndex = returnCursor.getColumnIndex("_display_name");
                            String display_name = returnCursor.getString(nameIndex);
                            Log.d("TAG", "Display Name: " + display_name);

                            int sizeIndex = returnCursor.getColumnIndex("_size");
                            String size = "Unknown";
                            if (!returnCursor.isNull(sizeIndex)) {
                                size = returnCursor.getString(sizeIndex);
                            }

                            Log.d("TAG", "Size: " + size);
                        }
                    } finally {
                        returnCursor.close();
                    }
                }
            }

            // Account-picker results go to whichever dialog started the pick: the troubleshoot
            // dialog when it is open, otherwise the registration dialog found by its tag.
            if (requestCode == 3) {
                if (troubleDialogOpen) {
                    DriveRegTroubleshootFragment dr = findTroubleFragment();
                    if (dr != null) {
                        dr.onActivityResult(requestCode, result, data);
                    }
                } else {
                    Fragment dr = getSupportFragmentManager().findFragmentByTag(AppUtils.getRegistrationTag());
                    if (dr != null) {
                        dr.onActivityResult(requestCode, result, data);
                    }
                }
            } else if (requestCode == 13) {
                // The tutorial's return says what to do next: action 1 clicks the view with the
                // given id, 2 opens the options menu, and 3 opens it and then runs that menu
                // action. The step position is kept for replay.
                adsHidden = true;
                pendingTaskId = data.getIntExtra("EXTRA_POS", -1);
                final int resId = data.getIntExtra("EXTRA_RES_ID", 0);
                switch (data.getIntExtra("EXTRA_ACT_TYP", 0)) {
                    case 1: {
                        View myView = findViewById(resId);

                        if (myView != null) {
                            AppUtils.clickView(myView);
                        }
                        break;
                    }
                    case 2: {
                        openOptionsMenu();
                        break;

                    }
                    case 3: {
                        openOptionsMenu();
                        // run the menu action once the options menu has had time to open
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDetached(resId);
                            }
                        }, 1000L);
                        break;
                    }
                }

            } else if (requestCode == 1) {
            } else if (requestCode == 14) {
                // After the setup wizard, an ad-free build waits for the user to press the
                // complete button. Other builds complete registration at once.
                if (hasAdFreeAccess()) {
                    standaloneFinishPending = true;
                    completeSaloneButton = (Button) findViewById(R.id.btn_ma_complete_salone);
                    completeSaloneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRegistrationComplete();
                        }
                    });
                    AppUtils.highlightButton(completeSaloneButton);
                } else {
                    onRegistrationComplete();
                }
            }
        }
    }

    @Override
    public void onPositive(String tag, int action, long id) {
        // Confirming action 26 asks for the accounts permission, whose result returns with request
        // code 0.
        if (action == 26)
        {
            new PermissionHelper().checkPermission(this, "android.permission.GET_ACCOUNTS", 0);
        }
    }

    /**
     * Prepares the bundled standalone app after registration. The first app's id and property 198,
     * the original uuid saved by copyInitialDatabase, are read. Project rows are deleted and the
     * sync version reset to 0 before ListLoader runs with this activity as its callback target.
     * When no app row exists only an error toast is shown.
     */
    private void initialiseStandaloneApp(String dbName) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, dbName, true);

        Cursor listCaption = db.getAllMiniApps();
        String mapp_uuid = "";
        int mapp_id = -1;
        if (listCaption.moveToFirst()) {
            mapp_id = listCaption.getInt(listCaption.getColumnIndex("_id"));
            mapp_uuid = db.getPropertyText(mapp_id, null, 198, 1);
        }
        listCaption.close();

        if (mapp_id != -1) {
            ProjectMergeTask.deleteProjectRows(db, 0L);
            db.setSharedDbLastSyncVersion(mapp_id, 0L);

            ListLoader loader = new ListLoader(this, mapp_uuid, dbName, mapp_id, this);
            loader.execute(new Void[0]);
        }
        else {
            DialogUtils.showLongToast(this, "Sorry - something went wrong initialising this app ...");
        }

        db.closeDatabase();
    }

    @Override
    public void onRegistrationReset() {
        // A reset registration puts the install buttons back according to the install state and
        // allows nagging again.
        CrashReporter.setState(2);
        userRegistering = false;
        refreshInstallState();
    }

    /**
     * Hides the install buttons, ends registration and refreshes the install state. An ad-free
     * build then continues by screen mode: mode 3 opens the entry point and mode 2 sets up the
     * bundled standalone app. Other builds show the terms until accepted.
     */
    @Override
    public void onRegistrationComplete() {
        completeInstallButton.setVisibility(View.GONE);
        if (troubleshootInstallButton != null) {
            troubleshootInstallButton.setVisibility(View.GONE);
        }
        CrashReporter.setState(0);
        userRegistering = false;
        refreshInstallState();
        if (hasAdFreeAccess()) {
            if (getScreenMode() == 3) {
                openEntryPoint();
            } else if (getScreenMode() == 2) {
                initialiseStandaloneApp(findDatabaseAsset());
            }
        } else {
            showTermsDialog(true, false);
        }
    }

    @Override
    public void onDriveUnavailable() {
        // Only standalone mode 2 falls back to on-device data when Drive is unavailable: Drive is
        // turned off, device sync turned on and the stored account cleared before the entry point
        // opens.
        if (getScreenMode() == 2) {
            DialogUtils.setDriveEnabled(this, false);
            DialogUtils.setDeviceDataSync(this, true);
            DriveUtils.AccountStore.saveAccountName("");
            openEntryPoint();
        }
    }

    @Override
    protected void onStop() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("last_selected_page", selectedPage).commit();
        super.onStop();
    }

    /**
     * Ignores its argument and chooses the action only by ad-free access.
     */
    @Override
    int resolveDialogAction(boolean firstRunModeOn) {
        if (hasAdFreeAccess()) {
            return 25;
        } else {
            return 42;
        }
    }

    /**
     * Reuses the same list, clearing it, and adds the four home shortcuts in a fixed order; that
     * order is the order the tutorial visits them.
     */
    private void buildHighlights() {
        if (highlights == null) {
            highlights = new ArrayList<>();
        } else {
            highlights.clear();
        }

        highlights.add(new HighlightTarget(appsContainer, "TMP MY APPS CLICK HERE"));
        highlights.add(new HighlightTarget(studioContainer, "TMP STUDIO CLICK HERE"));
        highlights.add(new HighlightTarget(newContainer, getString(R.string.rd_text_main_create_new)));
        highlights.add(new HighlightTarget(downloadContainer, "TMP INSTALL CLICK HERE"));
    }

    @Override
    int[] getDefaultIds() {
        int[] ids = {};
        return ids;
    }

    /**
     * Only appends the menu captions to nameList and returns an empty id array. A null argument
     * gets a local list that the caller does not see.
     */
    @Override
    int[] collectSelectedIds(ArrayList<String> nameList) {
        int[] ids = {};

        if (nameList == null) {
            nameList = new ArrayList<>();
        }

        nameList.add("");
        nameList.add("");
        nameList.add("");
        nameList.add(getString(R.string.menu_switch_theme));
        nameList.add(getString(R.string.mab_general_update));
        nameList.add(getString(R.string.mab_general_remove_ads));
        nameList.add(getString(R.string.general_context_help));
        nameList.add(getString(R.string.notepad_title));
        nameList.add(getString(R.string.select_colors_menu_text));
        nameList.add(getString(R.string.menu_legal_caption));
        nameList.add(getString(R.string.menu_licenses_caption));
        nameList.add(getString(R.string.menu_terms_and_privacy_caption));
        nameList.add(getString(R.string.menu_social_caption));
        nameList.add(getString(R.string.menu_twitter));
        nameList.add(getString(R.string.menu_facebook));
        nameList.add(getString(R.string.menu_website));
        nameList.add(getString(R.string.menu_tut_mode_caption));
        nameList.add(getString(R.string.mab_menu_tut_mode_off));
        nameList.add(getString(R.string.mab_menu_tut_mode_on));
        nameList.add(getString(R.string.mab_menu_tut_mode_restart));

        return ids;
    }

    // The terms are shown until they are accepted.
    void showTermsDialog(boolean requireConfirm, boolean showTutorial) {
        // Skipped once the terms have been shown. The dialog is kept in termsDialog, which the
        // what's-new and welcome buttons check so they do not open it twice.
        if (!DialogUtils.wasHelpShown(5, 65)) {
            termsDialog = DialogUtils.showHelpDialog(5, 65, this, null, null, null, getString(R.string.mab_general_terms_heading), requireConfirm, null, null, false, showTutorial);
        }
    }

    /**
     * One preferences file per app version, so the "done" flag starts unset for each new version;
     * for example version 2.5 gives "mabui_newver_done2.5". When the version can't be read the
     * suffix is empty.
     */
    String versionPrefsName() {
        PackageManager manager = getPackageManager();
        String appVersion;

        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            appVersion = "";
        }

        return "mabui_newver_done" + appVersion;
    }

    /**
     * Can show two dialogs: what's-new, when its text is not empty, and welcome. Each appears if
     * called from the menu or not yet turned off. Close and "stop displaying" both go on to the
     * terms dialog if it is not open. Only "stop displaying" stores done, and a failing show is
     * ignored.
     */
    @Override
    void checkForUpdateDialog(boolean fromMenu) {
        boolean upgradeTriggered = getSharedPreferences(versionPrefsName(), 0).getBoolean("done", false);
        if (fromMenu || !upgradeTriggered) {
            String legalText = getString(R.string.mab_new_in_this_version);

            if (!legalText.equals("")) {
                String title = getString(R.string.mab_gen_newinver_ttl);
                // Done is reset to false here, so only the stop-displaying button makes the
                // dismissal last.
                getSharedPreferences(versionPrefsName(), 0).edit().putBoolean("done", false).commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, isLightTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setMessage(legalText);
                if (title != null && !title.equals("")) {
                    builder.setTitle(title);
                }
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.general_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (termsDialog == null) {
                            showTermsDialog(true, false);
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.intro_screen_stop_displaying), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getSharedPreferences(versionPrefsName(), 0).edit().putBoolean("done", true).commit();
                        if (termsDialog == null) {
                            showTermsDialog(true, false);
                        }
                    }
                });
                infoDialog = builder.create();
                try {
                    infoDialog.show();
                } catch (Exception ex) {
                }
            }
        }

        boolean alreadyDone = getSharedPreferences(welcomePrefsName(), 0).getBoolean("done", false);
        if (fromMenu || !alreadyDone) {
            String title = getString(R.string.help_item_welcome_title);
            // Builds that use the setup wizard get a different welcome text.
            String message = AppUtils.usesSetupWizard(this) ? getString(R.string.help_item_welcome_body_new) : getString(R.string.help_item_welcome_body);

            getSharedPreferences(welcomePrefsName(), 0).edit().putBoolean("done", false).commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this, isLightTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setMessage(message);
            if (title != null && !title.equals("")) {
                builder.setTitle(title);
            }
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.general_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (termsDialog == null) {
                        showTermsDialog(true, false);
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.intro_screen_stop_displaying), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getSharedPreferences(welcomePrefsName(), 0).edit().putBoolean("done", true).commit();
                    if (termsDialog == null) {
                        showTermsDialog(true, false);
                    }
                }
            });

            alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 0 comes from the permission checks in this class. When exactly the accounts
        // permission was asked for and granted, the complete-install button is highlighted again.
        // Request 1 tells the troubleshoot dialog once if any of the requested permissions was
        // granted.
        if (requestCode == 0) {
            PermissionHelper ph = new PermissionHelper();
            if (permissions.length == 1 && ArrayUtils.contains(permissions, "android.permission.GET_ACCOUNTS")) {
                if (ph.isPermissionGranted(this, "android.permission.GET_ACCOUNTS")) {
                    AppUtils.highlightButton(completeInstallButton);
                }
            }

            updatePermissionState();
        } else if (requestCode == 1) {
            PermissionHelper ph = new PermissionHelper();

            for (int resultIdx = 0; resultIdx < permissions.length; resultIdx++) {
                if (ph.isPermissionGranted(this, permissions[resultIdx])) {
                    onPermissionGranted();
                    break;
                }
            }

            updatePermissionState();
        }
    }

    private DriveRegTroubleshootFragment findTroubleFragment() {
        return (DriveRegTroubleshootFragment) getSupportFragmentManager().findFragmentByTag("TROUBLE");
    }

    private void onPermissionGranted() {
        DriveRegTroubleshootFragment troubleFrag = findTroubleFragment();
        if (troubleFrag != null) {
            troubleFrag.onStoragePermissionGranted();
        }
    }

    /**
     * Only acts when storage permission is granted or skipped. It then waits for file access
     * exactly while storage access is still missing. Without permission the flag keeps its
     * previous value.
     */
    void updatePermissionState() {
        if (MMManageAttachments.skipStoragePermission || new PermissionHelper().isPermissionGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (!AppUtils.hasStorageAccess(this)) {
                waitingForFilePermission = true;
            } else {
                waitingForFilePermission = false;
            }
        }
    }

    /**
     * Runs in the background. A pending build-check flag is cleared and skips this run. Otherwise
     * the server's app info is fetched and its version name compared with the installed one as
     * floats, so "2.5" against "2.4" reports a new build. onPostExecute shows the dialog on the UI
     * thread.
     */
    private void checkForUpdate() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean newBuildAvailable = false;
                if (!isCancelled()) {
                    String currentVersion = "";
                    PackageManager manager = getApplicationContext().getPackageManager();
                    try {
                        currentVersion = manager.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    if (AppUtils.isBuildCheckPending(getApplicationContext())) {
                        AppUtils.setBuildCheckPending(getApplicationContext(), false);
                    } else if (!currentVersion.equals("none")) {
                        try {
                            String response = VersionInfo.parseResponse(CatalistApi.getAppInfo("mabui"));
                            VersionInfo latest = VersionInfo.fromJson(new JSONObject(response));
                            if (!currentVersion.equals("none") && latest != null && Float.valueOf(latest.getVersionName()) > Float.valueOf(currentVersion)) {
                                newBuildAvailable = true;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return newBuildAvailable;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    showNewBuildDialog();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Joins the first message part, the app name and the second part with spaces; a null context
     * gives an empty string.
     */
    static String buildNewBuildMessage(Context context) {
        if (context != null) {
            String firstPart = context.getString(R.string.mab_newbuild_message_1);
            String secondPart = context.getString(R.string.mab_newbuild_message_2);
            return firstPart + " " + context.getString(R.string.app_name) + " " + secondPart;
        }
        return "";
    }

    /**
     * Shown at most once at a time, found by its tag. It also posts an update notification and
     * marks the version as checked for this process.
     */
    private void showNewBuildDialog() {
        if (getSupportFragmentManager().findFragmentByTag("BUILDDLG") == null) {
            try {
                String message = buildNewBuildMessage(this);
                Bundle args = new Bundle();
                ConfirmDialogBase buildDialog = new ConfirmDialogBase(getString(R.string.mab_general_notifs), message, this, 19, -1L, false);
                buildDialog.setArguments(args);
                buildDialog.show(getSupportFragmentManager().beginTransaction(), "BUILDDLG");
                MabProjectVersionNotifsService.showUpdateNotification("mabui", message, getString(R.string.app_name));
                AppContextProvider.getInstance().versionChecked = true;
            } catch (Exception ex) {
            }
        }
    }

    String welcomePrefsName() {
        return "mabui_welcome_done";
    }

    @Override
    boolean shouldCheckBilling() {
        return false;
    }

    /**
     * Runs only after a complete install. It rebuilds the highlight targets, turns points and then
     * highlights into labelled points, and starts the tutorial screen for result 13 under the key
     * "demo-main-activity" with the given step. Nothing is started when the list is empty.
     */
    private void launchPointTutorial(int pan_type) {
        if (AppUtils.isInstallComplete(this, false)) {
            buildHighlights();

            if (pointsEnabled) {
                ArrayList<Rd_LabeledPoint> rd_pl = new ArrayList<>();

                for (PointSpec spec: points) {
                    if (spec.positioned) {
                        if (spec.type == 0) {
                            Rd_LabeledPoint point = new Rd_LabeledPoint(this, 1.0f, 0.0f, spec.label);
                            point.setKind(-1);
                            rd_pl.add(point);
                        } else {
                            Rd_LabeledPoint point = new Rd_LabeledPoint(spec.coordinates[0], spec.coordinates[1], spec.label);
                            point.setKind(spec.type);
                            rd_pl.add(point);
                        }
                    } else {
                        Rd_LabeledPoint point = new Rd_LabeledPoint(this, 1.0f, 0.0f, spec.label);
                        point.setKind(spec.type * -1);
                        rd_pl.add(point);
                    }
                }

                for (HighlightTarget target: highlights) {
                    rd_pl.add(new Rd_LabeledPoint(target.view, target.text));
                }

                if (rd_pl.size() > 0) {
                    Intent rdIntent = new Intent(this, Rd_MabActivity.class);
                    RdIntentBuilder.putPoints(rdIntent, "demo-main-activity", rd_pl, pan_type);
                    startActivityForResult(rdIntent, 13);
                }
            }
        }
    }

    void resetHelperState() {
        AdManager.getInstance().setActivity(null);
    }

    @Override
    public void onItemCreated(String fileName, long mapp_id, boolean standalone, String mapp_uuid, String domainUrl, String mabexUuid, ArrayList<ListingItem> shareList) {
        ListDatabase db = new ListDatabase(this);

        AppUtils.openDatabase(db, fileName, true);
        // Standalone apps use their own uuid as the shared resource id; others get null until
        // DriveUploadTask stores the Drive id.
        db.setSharedDbResId(mapp_id, standalone ? mapp_uuid : null, false);
        db.setUserRole(mapp_id, 3);

        if (AppContextProvider.pushEnabled) {
            db.saveProperty(mapp_id, 276, Boolean.TRUE, 1);
        }

        MabUser user = db.findRoleZeroUser(mapp_id);
        user.setName(DriveUtils.AccountStore.loadAccountName());
        db.setUserEmail(user.getRemoteId(), user.getName());

        String mabex_uuid = standalone ? mabexUuid : db.getMiniAppUuid(mapp_id);
        db.setMiniAppUuid(mapp_id, mabex_uuid);

        AppUtils.usesSetupWizard(this);

        // A standalone copy starts unsynced: its sync version is reset to 0 and its project rows
        // deleted.
        if (standalone) {
            db.setSharedDbLastSyncVersion(mapp_id, 0L);
            ProjectMergeTask.deleteProjectRows(db, 0L);
        }

        db.closeDatabase();

        String mabexName = AppUtils.mabexFileName(this, mabex_uuid);
        File newfile = new File(AppUtils.getDatabaseFolder(this), mabexName);
        File oldfile = new File(AppUtils.getDatabaseFolder(this), fileName);
        // A failed rename only shows a toast; the intent still names the new file.
        if (!oldfile.renameTo(newfile)) {
            DialogUtils.showShortToast(this, "Mabex file rename failed");
        }

        Intent loadProject = getIntent();
        loadProject.putExtra("EXT_SC_MA_NM", mabexName);

        if (standalone) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("standalone_uuid", mabex_uuid).commit();
            openEntryPoint();
        } else {
            new DriveUploadTask(this, mabexName, mapp_id).execute(new Void[0]);
        }
    }

    /**
     * Shows a loading toast, starts the entry-point screen and finishes this one. The install
     * buttons are then refreshed for the current install state.
     */
    private void openEntryPoint() {
        DialogUtils.showLongToast(this, getResources().getString(R.string.general_loading_text));
        Intent regSequenceIntent = new Intent(this, MabActivityEntryPoint.class);
        startActivity(regSequenceIntent);
        finish();
        refreshInstallState();
    }

    private void refreshInstallState() {
        // The complete-install and troubleshoot buttons show only while the install is incomplete.
        int visibility = AppUtils.isInstallComplete(this, false) ? View.GONE : View.VISIBLE;
        completeInstallButton.setVisibility(visibility);
        if (troubleshootInstallButton != null) {
            troubleshootInstallButton.setVisibility(visibility);
        }
    }

    @Override
    boolean shouldShowStartupDialogs() {
        return true;
    }

    /**
     * Called by DriveUploadTask through ItemCreatedListener when its work ends. Success clears the
     * standalone wait and opens the entry point; failure only shows a toast.
     */
    @Override
    public void onSaved(boolean success) {
        if (success) {
            standaloneFinishPending = false;
            openEntryPoint();
        } else {
            DialogUtils.showLongToast(this, "Sorry - something went wrong initialising this app...");
        }
    }

    /**
     * Uploads a new app database to Drive, shares it with the account and registers the listing.
     * Progress strings go to a progress dialog. onPostExecute hands the result to finishSync,
     * which shows an error dialog chosen by errorCode and calls notifyResult, ending in the
     * activity's onSaved.
     */
    private class DriveUploadTask extends AsyncLoadTask {
        private ProgressDialog progressDialog;
        String driveResId = "";
        /**
         * 1 is the default, and finishSync then shows no message. 5 marks a Drive file or version
         * error and 6 a missing connection.
         */
        int errorCode = 1;
        private String localFileName = "";
        private String fileName = "";
        long appId = -1;

        @Override
        protected void onPostExecute(Object result) {
            finishSync((Boolean)result);
        }

        @Override
        protected void onProgressUpdate(Object[] messages) {
            reportProgress((String[])messages);
        }

        private Context context;

        public DriveUploadTask(Context context, String fileName, long appId) {
            super(null, false);
            this.context = context;
            this.fileName = fileName;
            // The local path is relative to the system data directory, with the storage prefix
            // placed before the file name.
            this.localFileName = AppUtils.getStoragePrefix(context) + this.fileName;
            this.appId = appId;
        }

        @Override
        protected Boolean doSync(Boolean... params) {
            boolean result = false;

            publishProgress(new String[]{"Getting connection..."});

            // Without a connection, errorCode 6 is set and nothing below runs, so the task returns
            // false.
            if (!syncOptions.isConnected()) {
                errorCode = 6;
                publishProgress(new String[]{context.getString(R.string.mab_permission_rationale_get_accts)});
            }

            if (!isCancelled() && syncOptions.isConnected()) {
                RowIdHolder version = new RowIdHolder();
                List<String> sharedTo = new ArrayList<>();
                sharedTo.add(DriveUtils.AccountStore.loadAccountName());

                String modDate = ListDatabase.formatNow(ListDatabase.DATETIME_FORMAT);
                String mime = "application/x-sqlite3";

                if (fileName != null) {

                    publishProgress(new String[]{"mabex name = " + localFileName});

                    File data = new File(Environment.getDataDirectory(), localFileName);

                    if (data.exists()) {
                        String reportType = MabActivityPublish.getMabFolderId(MabActivityMainScreen.this, syncOptions);

                        String title = fileName;

                        // The file is created in the app's Drive folder. A null resource id or a
                        // version of -1 ends the task with errorCode 5.
                        driveResId = syncOptions.createFileWithProgress(reportType, title, mime, data, version);

                        if (driveResId == null || version.getRowId() == -1L) {
                            publishProgress(new String[]{"no resid or version error"});
                            errorCode = 5;
                            return false;
                        }

                        publishProgress(new String[]{"resid = " + driveResId});
                        // The server records the new version, and the local database stores the
                        // Drive id, the sync time and the version before the upload below.
                        CatalistApi.putListingVersion(driveResId, version.getRowId());

                        ListDatabase db = new ListDatabase(context);
                        AppUtils.openDatabase(db, fileName, true);
                        db.setSharedDbResId(appId, driveResId, false);

                        db.setSharedDbLastSync(appId, modDate);
                        db.setSharedDbLastSyncVersion(appId, version.getRowId());
                        db.closeDatabase();

                        File temp = TempFileObfuscator.obfuscateToTemp(new File(AppUtils.getDatabaseFolder(getApplicationContext()), fileName));

                        RowIdHolder fileVersion = syncOptions.updateFile(driveResId, title, mime, "", temp, true);

                        temp.delete();

                        publishProgress(new String[]{"drive version = " + (fileVersion != null ? fileVersion.getRowId() : -1L)});

                        if (driveResId != null && fileVersion != null && fileVersion.getRowId() != -1L) {
                            // Sharing happens only when the upload returned a real version; the
                            // share result becomes the task's result.
                            result = MabActivityPublish.shareFile(getApplicationContext(), driveResId, sharedTo, syncOptions, false, true);
                            if (!result) {
                                publishProgress(new String[]{"share error"});
                            }
                        } else {
                            publishProgress(new String[]{"no resid or version error"});
                            errorCode = 5;
                        }
                    } else {
                        publishProgress(new String[]{"no file error " + fileName});
                    }
                }

                // After a successful share a listing is registered from the app's property 198,
                // its uuid and state 0.
                if (result) {
                    ListDatabase db = new ListDatabase(context);
                    AppUtils.openDatabase(db, fileName, false);

                    ListingItem share = new ListingItem(db, appId);
                    share.setContactInfo(db.getPropertyText(appId, null, 198, 1));
                    share.setUuid(db.getMiniAppUuid(appId));
                    share.setState(Integer.valueOf(0));

                    CatalistApi.addListing(share);
                    db.closeDatabase();
                }
            }

            return result;
        }

        @Override
        protected void finishSync(Boolean result) {
            // A null result counts as failure. For errorCode 6 showMessage keeps its initial true,
            // so a missing connection also shows the error dialog.
            if (result == null) {
                publishProgress(new String[]{"process failed"});
                result = false;
            }

            if (result) {
                publishProgress(new String[]{"process succeeded"});
                notifyResult(result);
            } else {
                String message = "";
                boolean showMessage = true;
                switch (errorCode) {
                    case 3:
                        showMessage = true;
                        message = getResources().getString(R.string.mab_extract_copy_data_error);
                        break;
                    case 5:
                        showMessage = true;
                        message = getResources().getString(R.string.mab_extract_drive_file_error);
                        break;
                    case 6:
                        message = getResources().getString(R.string.mab_permission_rationale_get_accts);
                        break;
                    default:
                        showMessage = false;
                        break;
                }

                if (showMessage) {
                    try {
                        ConfirmDialogBase mdf = new ConfirmDialogBase();

                        mdf.setTitle(getResources().getString(R.string.mab_extract_error_dialog_title));
                        mdf.setMessage(message);
                        mdf.show(getSupportFragmentManager(), "");
                    } catch (Exception ixe) {}
                }
                notifyResult(result);
            }

            super.finishSync(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // A progress dialog that fails to show is ignored, and reportProgress and
                // notifyResult check it for null.
                progressDialog = ProgressDialog.show(context, getString(R.string.mab_creating_template_copy), getString(R.string.mab_general_please_wait));
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled upload is reported as failure, so onSaved still runs and the progress
            // dialog is dismissed.
            notifyResult(false);
            super.onCancelled();
        }

        /**
         * On success the install is completed from the uploaded file when it still exists. The
         * shared app file name is cleared unless an app is pending. The progress dialog is
         * dismissed, and a context that is an ItemCreatedListener receives onSaved with the
         * result.
         */
        protected void notifyResult(boolean mergeSuccess) {
            if (mergeSuccess) {
                File dbFile = new File(Environment.getDataDirectory(), localFileName);

                if (dbFile.exists()) {
                    AppUtils.completeInstall(true, false, context, -1L, dbFile, false, false, null, false);
                }
            }

            if (!AppContextProvider.getInstance().isMabexPending()) {
                AppContextProvider.getInstance().setMabexFileName("");
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (context instanceof ItemCreatedListener) {
                ((ItemCreatedListener)context).onSaved(mergeSuccess);
            }
        }

        /**
         * Only the first message of each update is shown in the progress dialog.
         */
        protected void reportProgress(String... messages) {
            if (messages != null) {
                if (progressDialog != null) {
                    progressDialog.setMessage(messages[0]);
                }
                super.onProgressUpdate(messages);
            }
        }
    }
}
