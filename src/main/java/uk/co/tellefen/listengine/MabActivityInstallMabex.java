/*
 * Lets the user pick a mabex from a server listing or from device storage and install it, or make
 * a new mini app as a copy of a template listing. MabexListTask fetches the JSON listing, filters
 * it by showType and install state, and refills the mabexes list that the grid shows.
 * LocalScanTask walks external storage for extracted database files and fills the device list. A
 * tap goes through onDetached or onLocalItemClick to beginInstall and a confirm dialog, and the
 * listener callbacks (onImageReady, onImageLoaded, onSuccess) end in finishInstall. For templates,
 * onItemCreated swaps the grid for a create-new entry plus the returned listings, and
 * TemplateCopyTask copies, uploads, rewrites and registers the new mini app; the pending-copy
 * flags and the selection survive recreation through onSaveInstanceState.
 */
package uk.co.tellefen.listengine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as listener for its own grid, search view, download tasks, confirm dialogs
 * and image loading; most callbacks end by changing selectedMabex, the panels or the mabexes list.
 */
public class MabActivityInstallMabex
        extends
        MabDriveRootSherlockActivity
        implements
        AdapterView.OnItemClickListener,
        SearchView.OnCloseListener,
        SearchView.OnQueryTextListener,
        DatabaseSyncTask.SyncCallback,
        ConfirmDialogBase.ConfirmListener,
        ImageLoadListener,
        ItemCreatedListener
{
    /**
     * Rebuilt on every bindDownloadAdapter call and set to null when a list fetch is cancelled, so
     * every use checks it for null first.
     */
    private DownloadListAdapter downloadAdapter;
    /**
     * Backing list of the grid, indexed by the tapped position in onDetached; MabexListTask
     * replaces its contents only after a successful fetch, and onItemCreated replaces it with a
     * create-new entry followed by template listings.
     */
    private List<ListingItem> mabexes = new ArrayList<ListingItem>();
    private GridView downloadGrid;
    private ProgressBar downloadProgress;
    /**
     * Listing chosen for install, set by taps, local file taps and the image callbacks;
     * finishInstall clears it unless flags is 3, and showCopyOutcome always clears it. It is saved
     * as JSON only while a template copy is pending.
     */
    ListingItem selectedMabex = null;
    ListingItem pendingMabex = null;
    /**
     * Device-file entry behind the current selection; it is handed to the confirm dialog as its
     * listener and its sort key holds the file's full path.
     */
    private SortableListItem selectedLocalItem;

    /**
     * Task handles are kept only so cancelBackgroundTasks can stop a running scan or fetch.
     */
    private MabActivityInstallMabex.LocalScanTask localScanTask;
    private MabexListTask mabexListTask;

    // hidden superuser feature for installing private mabexes by uuid
    private LinearLayout superuserPanel;
    /**
     * Read by MabexListTask when the superuser panel is visible; a non-empty value switches the
     * fetch to a lookup by that uuid.
     */
    private EditText uuidEdit;
    private EditText privateEmailEdit;

    /**
     * In mode 3 the header is hidden and only entries accepted by matchesFilter are kept.
     */
    private int showType = 2;   // 1 = all, 2 = available, 3 = search
    private int sortType = 1;   // 1 = ByDateDesc, 2 = ByDateAsc, 3 = ByName, 4 = ByInstalls
    /**
     * When true and a current user exists, the fetch sends that user's URL-encoded email as
     * privateFilter; otherwise the filter is sent empty.
     */
    private boolean privateApps = false;
    /**
     * Updated on every keystroke, but the list is refetched only on submit or when the search view
     * closes.
     */
    private String searchFilter = "";
    /**
     * Icon handed to AppUtils.completeInstall; cleared when the create-new entry is tapped.
     */
    private Bitmap selectedIcon = null;

    /**
     * Its visibility doubles as the busy check: onComplete hides it during an install and
     * onDetached refuses taps until it is visible again.
     */
    private LinearLayout infoPanel;
    /**
     * Shown by onComplete while an install runs and hidden again by finishInstall or
     * showCopyOutcome.
     */
    private LinearLayout installPanel;
    LinearLayout platformPanel;
    private LinearLayout platformControlPanel;
    private LinearLayout devicePanel;
    private ListView deviceMabexList;
    List<String> stringList;
    private ProgressBar deviceListProgress;

    private TextView installingTitle;
    private TextView installingProgress;
    private TextView helpText;

    /**
     * Set when a list fetch is cancelled (for example by onStop); onResume and the platform menu
     * item refetch when it is set, and bindDownloadAdapter clears it.
     */
    private boolean listNeedsRefresh = false;

    /**
     * Shown by TemplateCopyTask.onPreExecute and dismissed by showCopyOutcome, which also unlocks
     * the orientation.
     */
    private ProgressDialog progressDialog;

    /**
     * True while a copy from a template is awaited; when onItemCreated is called with
     * continueLocalCopy false and this is set, it starts TemplateCopyTask instead of opening the
     * new mini app screen.
     */
    private boolean templateCopyPending = false;
    /**
     * True once mabexes holds the template list; together with templateCopyPending it makes
     * onCreate restore the saved list instead of fetching from the server.
     */
    private boolean templateListReplaced = false;

    private MenuItem searchItem;
    private MenuItem deviceInstallItem;
    private MenuItem platformInstallItem;
    private MenuItem uuidInstallItem;

    /**
     * Owner value that marks the synthetic create-new entry, which onDetached recognises by
     * comparing getOwner against it.
     */
    public static String CREATE_NEW_KEY = "CREATENEW";
    /**
     * JSON strings of the template list restored from the saved state.
     */
    private ArrayList<String> pendingTemplateNames;
    private LinearLayout downloadContainer;
    private RadioGroup showTypeGroup;
    private RadioGroup sortTypeGroup;
    private RadioGroup fileTypeGroup;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stops before any view is looked up when the install check fails, so none of the fields
        // below get set.
        if (!AppUtils.isInstallComplete(this,true)) { finish(); return; }
        if (savedInstanceState != null)
        {
            // Keys match those written in onSaveInstanceState, which always stores the two ints
            // and the boolean.
            this.sortType = savedInstanceState.getInt("mSortType");
            this.showType = savedInstanceState.getInt("mShowType");
            this.privateApps = savedInstanceState.getBoolean("mPrivateApps");
            if (supportsTemplates())
            {
                this.templateCopyPending = savedInstanceState.getBoolean("mTemplateCopyPending");
                this.templateListReplaced =
                        savedInstanceState.getBoolean("mDloadListReplacedForTemplate");

                // This key is written only while a template copy is pending and a selection
                // exists, so it is often absent.
                if (savedInstanceState.getString("mSelectedMabex") != null)
                {
                    try
                    {
                        this.selectedMabex =
                                ListingItem.fromJson(new JSONObject(savedInstanceState.getString("mSelectedMabex")));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The saved list is used only when both flags are true; in every other case the
                // grid is refilled from the server further down.
                if (templateCopyPending && templateListReplaced)
                {
                    this.pendingTemplateNames = savedInstanceState.getStringArrayList("mTemplateCopyPendingList");
                    if (this.pendingTemplateNames != null)
                    {
                        for (String spec: this.pendingTemplateNames)
                        {
                            try
                            {
                                ListingItem res =
                                        ListingItem.fromJson(new JSONObject(spec));
                                // Entries with state 1 keep the flag they were saved with; the
                                // rest are re-flagged from AppUtils.isMabexInstalled so the
                                // restored grid reflects the installs present now.
                                if (res.getState() != 1) res.setFlagged(AppUtils.isMabexInstalled(this,res.getUuid()));
                                this.mabexes.add(res);
                            }
                            catch (JSONException e)
                            {
                                // A malformed saved entry is skipped and the remaining ones are
                                // still restored.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A fresh start takes the mode from getDefaultShowType, which returns 2 (available)
            // here.
            this.showType = getDefaultShowType();
        }
        this.setDriveEnabled(false);
        this.setContentView(getLayoutResource());
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle(getTitleResource());

        this.helpText = this.findViewById(R.id.tv_ma_dload_help_text);
        this.downloadProgress = this.findViewById(R.id.pb_dload_grid);
        this.deviceListProgress = this.findViewById(R.id.pb_device_install_list);
        this.downloadGrid = this.findViewById(R.id.gv_download_list);
        this.platformPanel = this.findViewById(R.id.ll_platform);
        this.devicePanel = this.findViewById(R.id.ll_device);
        this.deviceMabexList = this.findViewById(R.id.lv_mabexes_in_device_storage);
        // findViewById returns null when the layout has no such view, so the device list listeners
        // are attached only when the view exists.
        if (this.deviceMabexList != null)
        {
            this.deviceMabexList.setOnItemClickListener
                    (
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    MabActivityInstallMabex.this.onLocalItemClick(parent, view, position, id);
                                }
                            }
                    );
            // A long press asks to delete the file; returning true consumes the event so no normal
            // click follows.
            this.deviceMabexList.setOnItemLongClickListener
                    (
                            new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    MabActivityInstallMabex.this.confirmDeleteLocal(parent, view, position, id);
                                    return true;
                                }
                            });
        }
        this.infoPanel = this.findViewById(R.id.ll_info_panel);
        this.installPanel = this.findViewById(R.id.ll_install_panel);
        this.platformControlPanel = findViewById(R.id.ll_platform_control);
        this.installingTitle = this.findViewById(R.id.tv_installing_title);
        this.installingProgress = this.findViewById(R.id.tv_installing_progress);
        // The container id comes from an overridable method so a different layout can supply its
        // own container.
        this.downloadContainer = this.findViewById(this.getDownloadContainerId());
        // Search mode calls the hideHeader hook, which is empty here.
        if (this.showType == 3) this.hideHeader();
        // Everything tied to the grid, including the first load, is skipped when the layout has no
        // grid.
        if (this.downloadGrid != null)
        {
            this.showTypeGroup = this.findViewById(R.id.rg_dload_show);
            this.fileTypeGroup = this.findViewById(R.id.rg_dload_type);
            this.sortTypeGroup = this.findViewById(R.id.rg_dload_sort);
            this.downloadGrid.setOnItemClickListener(this);
            // A restored template list is rebound directly; fetching here would overwrite it with
            // server listings.
            if (templateCopyPending && templateListReplaced)
                showTemplateMode();
            else
                this.reloadMabexList();
        }

        // match the container background to the downloads grid
        applyContainerTheme(isLightTheme());

        // These views are assigned after the first fetch has been started; MabexListTask
        // null-checks superuserPanel, so a missing panel counts as non-admin mode.
        this.privateEmailEdit = this.findViewById(R.id.et_superuser_private_eml);
        this.uuidEdit = this.findViewById(R.id.et_superuser_uuid);
        this.superuserPanel = findViewById(R.id.ll_superuser);
    }


    private void reloadMabexList()
    {
        // Cancelling first means only the newest fetch reaches onResult and fills the grid; a
        // cancelled fetch only sets listNeedsRefresh.
        this.cancelBackgroundTasks();
        this.mabexListTask = new MabexListTask();
        this.mabexListTask.execute();
    }

    @Override
    protected void onResume()
    {
        // Filter listeners are attached on every resume; each change of any radio group triggers a
        // fresh fetch.
        super.onResume();
        if (this.fileTypeGroup != null)
        {
            fileTypeGroup.setOnCheckedChangeListener
            (
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final RadioGroup group, final int checkedId)
                        {
                            // Any checked id other than the private button means public listings.
                            MabActivityInstallMabex.this.privateApps = checkedId == R.id.rb_dload_type_private;
                            MabActivityInstallMabex.this.reloadMabexList();
                        }
                    }
            );
        } // if
        if (this.showTypeGroup != null)
        {
            showTypeGroup.setOnCheckedChangeListener
            (
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final RadioGroup group, final int checkedId)
                        {
                            // Ids other than the two known buttons leave showType unchanged but
                            // still reload.
                            if (checkedId == R.id.rb_dload_show_all)
                                MabActivityInstallMabex.this.showType = 1;
                            else if (checkedId == R.id.rb_dload_show_available)
                                MabActivityInstallMabex.this.showType = 2;
                            MabActivityInstallMabex.this.reloadMabexList();
                        }
                    }
            );
        } // if
        if (this.sortTypeGroup != null)
        {
            sortTypeGroup.setOnCheckedChangeListener
            (
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final RadioGroup group, final int checkedId)
                        {
                            // Maps the checked button to the sortType code sent as sortBy, e.g.
                            // the name button gives 3.
                            if (checkedId == R.id.rb_dload_sort_date_desc)
                                MabActivityInstallMabex.this.sortType = 1;
                            else if (checkedId == R.id.rb_dload_sort_date_asc)
                                MabActivityInstallMabex.this.sortType = 2;
                            else if (checkedId == R.id.rb_dload_sort_name)
                                MabActivityInstallMabex.this.sortType = 3;
                            else if (checkedId == R.id.rb_dload_sort_installs)
                                MabActivityInstallMabex.this.sortType = 4;
                            MabActivityInstallMabex.this.reloadMabexList();
                        }
                    }
            );
        } // if
        // onStop cancels the running fetch, whose onCancelled sets this flag, so coming back to
        // the screen fetches the list again.
        if (listNeedsRefresh)
        {
            reloadMabexList();
        }
    } // onResume();

    /**
     * False when the extra is absent; it decides both the session dirty flag and how the home
     * button navigates.
     */
    boolean hasFromMainExtra() { return getIntent().getBooleanExtra("EX_FROM_MAIN",false); }

    /**
     * Builds a new adapter over mabexes and binds it to the grid. In search mode with an EX_TUUID
     * extra and exactly one result, the single entry is selected as if position 0 were tapped,
     * unless a CONF_INST dialog already exists, which avoids showing the confirm dialog twice
     * after recreation.
     */
    private void bindDownloadAdapter()
    {
        this.listNeedsRefresh = false;
        this.downloadAdapter = new DownloadListAdapter
        (
            this,
            R.layout.mab_download_grid_item_new,
            R.id.tv_dload_uuid,
            this.mabexes
        );
        this.downloadGrid.setAdapter(this.downloadAdapter);

        if (this.showType == 3)
        {
            if (getIntent().getStringExtra("EX_TUUID") != null)
            {
                // a single requested mabex is selected directly unless the confirm dialog is already shown
                if (this.downloadGrid.getAdapter().getCount() == 1
                        && this.getSupportFragmentManager().findFragmentByTag("CONF_INST") == null)
                {
                    this.onDetached(0);
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The downloaded file is removed only when the activity is really finishing, not on a
        // configuration change, because a recreated activity with a pending copy still needs it.
        if (supportsTemplates() && templateCopyPending && this.isFinishing())
        {
            // The path comes from getTempFilePath, which uses tempFileName when set and otherwise
            // the name derived from the selected listing's uuid.
            File tempFile = new File(getTempFilePath());
            if (tempFile.exists()) tempFile.delete();
        }
        this.cancelBackgroundTasks();
    }

    private void cancelBackgroundTasks()
    {
        // cancel(true) also interrupts a task already running its background work.
        if (this.localScanTask != null) this.localScanTask.cancel(true);
        if (this.mabexListTask != null) this.mabexListTask.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Grid taps are routed by position into onDetached.
        this.onDetached(i);
    }

    /**
     * Checks permissionStatus in order (error, initial, then the busy state of infoPanel, then OK)
     * and shows a toast for each blocking case; any other status does nothing. In the OK state the
     * create-new entry starts the new mini app flow and skips beginInstall, while other entries
     * become selectedMabex and go to beginInstall without a local file.
     */
    private void onDetached(int i)
    {
        if (permissionStatus == DriveHelper.STATUS_ERROR.intValue())
            DialogUtils.showShortToast(this,getResources().getString(R.string.google_drive_connection_failed));
        else if (permissionStatus == DriveHelper.STATUS_INITIAL.intValue())
            DialogUtils.showShortToast(this,getResources().getString(R.string.google_drive_connecting_wait));
        else if (this.infoPanel.getVisibility() != View.VISIBLE)
            DialogUtils.showShortToast(this,getResources().getString(R.string.mab_install_in_progress_wait));
        else if (permissionStatus == DriveHelper.STATUS_OK.intValue())
        {
            boolean creatingNew = false;
            if (supportsTemplates())
            {
                // Any earlier pending copy is dropped on each new tap in the OK state.
                this.templateCopyPending = false;
                if (mabexes.get(i).getOwner().equals(CREATE_NEW_KEY))
                {
                    if (!this.isTemplateCopyPending())
                    {
                        this.openNewMiniAppScreen();
                    }
                    else
                    {
                        this.templateCopyPending = true;
                        this.onItemCreated("", -1L, false, null, null, null, null);
                    }
                    creatingNew = true;
                    // A create-new tap never carries an icon into completeInstall.
                    this.selectedIcon = null;
                }
                else
                {
                    this.selectedMabex = mabexes.get(i);
                }
            }
            else
            {
                this.selectedMabex = mabexes.get(i);
            }
            if (!creatingNew) this.beginInstall(false);
        }
    } // onDetached

    /**
     * Shows the standard confirm dialog under the CONF_INST tag, which bindDownloadAdapter looks
     * up to avoid a second dialog; it carries the selected listing and the local item as listener.
     */
    private void showConfirmDialog()
    {
        androidx.fragment.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        DownloadConfirmDialog cpDlgFragment;

        cpDlgFragment = new DownloadConfirmDialog();

        Bundle args = new Bundle();
        args.putBoolean("OK", true);
        cpDlgFragment.setArguments(args);
        cpDlgFragment.setItem(this.selectedMabex);
        cpDlgFragment.setListener(this.selectedLocalItem);
        cpDlgFragment.show(fm, "CONF_INST");
    }

    /**
     * On a current app version: owned listings go straight to the confirm dialog; other listings
     * need GET_ACCOUNTS and a successful service check run off the main thread before the dialog
     * appears; without the permission an apology dialog is shown. On other versions, local files
     * get the alternate dialog and remote ones the standard one, but only when GET_ACCOUNTS is
     * granted.
     */
    @SuppressWarnings("unchecked")
    private void beginInstall(final boolean localMabex)
    {

        if (AppUtils.isCurrentVersion(this))
        {
            // Nothing happens when no listing is selected.
            if (this.selectedMabex != null)
            {
                if (this.selectedMabex.isOwned())
                {
                    this.showConfirmDialog();
                }
                else
                {
                    PermissionHelper permHelper = new PermissionHelper();
                    if (permHelper.isPermissionGranted(this, "android.permission.GET_ACCOUNTS"))
                    {
                        // onPreExecute runs on the main thread and sets up the helper with the
                        // stored account name; doInBackground calls checkService off the main
                        // thread; the dialog is shown only when that check returns true.
                        new AsyncTask() {
                            DriveHelper driveHelper = new DriveHelper(true);

                            @Override
                            protected Object doInBackground(Object[] params)
                            {
                                return runInBackground();
                            }

                            @Override
                            protected void onPostExecute(Object o)
                            {
                                onResult((Boolean) o);
                            }

                            protected Boolean runInBackground(Void... voids)
                            {
                                return driveHelper.checkService();
                            }

                            protected void onResult(Boolean result)
                            {
                                super.onPostExecute(result);
                                if (result)
                                {
                                    MabActivityInstallMabex.this.showConfirmDialog();
                                }
                            }

                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                DriveUtils.init();
                                driveHelper.initFromCallback(
                                        new DriveHelper.DriveCallback()
                                {
                                    @Override
                                    public void onConnected() {}

                                    @Override
                                    public void onError2(Intent resolutionIntent, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e, int requestCode, String tag)
                                    {
                                        // The resolution screen is started with request code 2;
                                        // onActivityResult acts only on 1002, so its result leads
                                        // to nothing further here.
                                        if (resolutionIntent != null)
                                            startActivityForResult(resolutionIntent,2);
                                    }
                                },DriveUtils.AccountStore.loadAccountName());
                            }
                        }.execute();
                    }
                    else
                    {
                        // The code 26 passed here matches the case in onPositive that requests the
                        // GET_ACCOUNTS permission.
                        new ConfirmDialogBase
                        (
                                getString(R.string.mab_old_app_desc),
                                getString(R.string.mab_permission_apology_old_app),
                                this,
                                26,
                                0L,
                                false
                        ).show(getSupportFragmentManager(), "PERM_APOLOGY");
                    }
                } // if else...
            }
        }
        else
        {
            PermissionHelper permHelper = new PermissionHelper();
            if (permHelper.isPermissionGranted(this, "android.permission.GET_ACCOUNTS"))
            {
                androidx.fragment.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

                DownloadConfirmDialog cpDlgFragment;

                // A device file gets DownloadAltConfirmDialog; a server listing gets the standard
                // dialog.
                if (localMabex)
                    cpDlgFragment = new DownloadAltConfirmDialog();
                else
                    cpDlgFragment = new DownloadConfirmDialog();

                Bundle args = new Bundle();
                args.putBoolean("OK", true);
                cpDlgFragment.setArguments(args);
                cpDlgFragment.setItem(this.selectedMabex);
                cpDlgFragment.setListener(this.selectedLocalItem);
                cpDlgFragment.show(fm, "CONF_INST");
            }
        }

    } // beginInstall(.)

    /**
     * Swaps the info panel for the install panel, which makes onDetached refuse new taps until
     * finishInstall or showCopyOutcome shows the info panel again; the title is empty when nothing
     * is selected.
     */
    @Override
    public void onComplete(String mabExKey, int recordCount)
    {
        this.installPanel.setVisibility(View.VISIBLE);
        this.infoPanel.setVisibility(View.GONE);
        this.installingTitle.setText
        (
                (this.selectedMabex != null)
                        ?
                        (AppContextProvider.getAppContext()
                                .getResources().getString(R.string.mab_general_installing) + " "
                                + this.selectedMabex.getTitle())
                        :
                        ""
        );
        DialogUtils.showShortToast(this, "Installing...");
    } // onComplete

    /**
     * Passed to AppUtils.completeInstall by showCopyOutcome; it simply mirrors hasAdFreeAccess.
     */
    boolean canInstallFromDevice()
    {
        return this.hasAdFreeAccess();
    }

    /**
     * Reads the first mini app row id and uuid from the downloaded file's database and hands them
     * to ListLoader with this activity as listener. An empty database gives uuid "" and row id 0.
     * finishInstall calls this for template downloads (flags 3).
     */
    protected void importLocalFile(File localFile)
    {
        String localFileName = localFile.getName();
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, localFileName, true);

        String targetUuid = "";

        Cursor mAppCursor = db.getAllMiniApps();
        long targetDbRowId = 0;
        if (mAppCursor.moveToFirst())
        {
            targetDbRowId = mAppCursor.getLong(mAppCursor.getColumnIndex("_id"));
            targetUuid = mAppCursor.getString(mAppCursor.getColumnIndex("mapp_uuid"));
        }
        // Cursor and database are closed before ListLoader starts, so the loader does not share
        // this connection.
        mAppCursor.close();
        db.closeDatabase();

        new ListLoader(this, targetUuid, localFileName, targetDbRowId, this).execute();
    }

    @Override
    public void onMessage(String msg)
    {
        // Progress text from the running install is shown unchanged.
        this.installingProgress.setText(msg);
    }

    /**
     * Enables or disables every radio button in the three filter groups so filters cannot change
     * mid-fetch; MabexListTask disables them in onPreExecute and enables them again in onResult.
     */
    private void setListsEnabled(boolean enabled)
    {
        for (int c = 0; c < this.showTypeGroup.getChildCount(); c++)
            this.showTypeGroup.getChildAt(c).setEnabled(enabled);
        for (int c = 0; c < this.sortTypeGroup.getChildCount(); c++)
            this.sortTypeGroup.getChildAt(c).setEnabled(enabled);
        for (int c = 0; c < this.fileTypeGroup.getChildCount(); c++)
            this.fileTypeGroup.getChildAt(c).setEnabled(enabled);
    }

    /**
     * Gives the download container the same gradient background as the grid.
     */
    private void applyContainerTheme(boolean lightTheme)
    {
        // Nothing is themed when the layout has no container.
        if (this.downloadContainer != null)
        {
            // The two reads differ only in the boolean flag, giving the start and end colours of a
            // top-to-bottom gradient for the current theme.
            int startUIColor = ClstColors.readStoredColor(this, 0, false, lightTheme );
            int endUIColor = ClstColors.readStoredColor(this, 0, true, lightTheme);
            AppUtils.setBackground
            (
                this.downloadContainer,
                ClstColors.createGradient
                (
                    startUIColor,
                    endUIColor,
                    false,
                    GradientDrawable.Orientation.TOP_BOTTOM
                )
            );

        }
    } // applyContainerTheme(.)


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The filter values and both template flags are saved unconditionally; onCreate reads the
        // flags only when templates are supported.
        outState.putInt("mShowType", this.showType);
        outState.putInt("mSortType", this.sortType);
        outState.putBoolean("mPrivateApps", this.privateApps);
        outState.putBoolean("mTemplateCopyPending", this.templateCopyPending);
        outState.putBoolean("mDloadListReplacedForTemplate", this.templateListReplaced);

        // The selection and the template list are saved only while a copy is pending, each listing
        // as a JSON string that onCreate parses back with ListingItem.fromJson.
        if (supportsTemplates() && this.templateCopyPending)
        {
            try
            {
                if (selectedMabex != null)
                    outState.putString("mSelectedMabex", ListingItem.toJson(selectedMabex).toString());
                if (this.templateListReplaced && this.mabexes != null)
                {
                    ArrayList<String> specs = new ArrayList<String>();
                    for (ListingItem res : this.mabexes)
                    {
                        specs.add(ListingItem.toJson(res).toString());
                    }
                    outState.putStringArrayList("mTemplateCopyPendingList", specs);
                }
            }
            catch (JSONException e)
            {
                // A JSON failure drops the selection and list from the saved state, but the flags
                // above are already stored.
                e.printStackTrace();
            }
        }
    } // onSaveInstanceState(.)


    /**
     * Hook for subclasses; false hides the search item in onCreateOptionsMenu.
     */
    boolean isSearchEnabled() { return true; }

    /**
     * Whether a 'create new' entry is offered so that copies can be made from template mini apps.
     */
    public static boolean supportsTemplates() { return true; }

    /**
     * Passed as privateCopy to TemplateCopyTask by newTemplateCopyTask; with false the copy keeps
     * a reference to the template's uuid and is listed under that uuid.
     */
    boolean usesSeparateCopy() { return false; }

    /**
     * Before a copy, tempFileName is "" and the name comes from AppUtils.mabexFileName of the
     * selected uuid; after TemplateCopyTask copies the file it is the new random-uuid file's name.
     * With neither, "" is returned.
     */
    String getTargetFileName()
    {
        if (!this.tempFileName.equals(""))
            return this.tempFileName;
        else
            return this.selectedMabex == null ?
                    ""
                    :
                    AppUtils.mabexFileName(this, this.selectedMabex.getUuid());
    }

    private String getTempFilePath()
    {
        // Plain string concatenation of the database folder and the target name, with no separator
        // added.
        return AppUtils.getDatabaseFolder(this) + getTargetFileName();
    }

    int getDownloadContainerId()
    {
        return R.id.ll_ma_download_container;
    }


    // ######################################
    // Search view callbacks
    // ######################################
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting stores the query and refetches; the server receives it as searchFilter.
        this.searchFilter = query;
        this.reloadMabexList();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Typing only stores the text; returning false leaves the search view's default handling
        // in place, and the next submit or close triggers the fetch.
        this.searchFilter = newText;
        return false;
    }


    /**
     * Sets up the search view and the install source menu items; the uuid install
     * item is only shown to superusers.
     * @param menu Passed from Android
     * @return true : ok to proceed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.mab_download_menu, menu);

        this.searchItem = menu.findItem(R.id.search_mabex);
        // The search action view is wired only when search is enabled; otherwise the item is
        // hidden.
        if (this.isSearchEnabled())
        {
            androidx.appcompat.widget.SearchView searchView =
                    (androidx.appcompat.widget.SearchView)searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        else
        {
            this.searchItem.setVisible(false);
        }

        this.deviceInstallItem = menu.findItem(R.id.install_from_device);
        this.platformInstallItem = menu.findItem(R.id.install_from_platform);
        this.uuidInstallItem = menu.findItem(R.id.superuser_install_from_uuid);
        // The uuid install item is made visible only for a superuser account; otherwise it stays
        // as the menu resource defines it.
        if (AppUtils.isSuperuser
                (
                        DriveUtils.AccountStore.loadAccountName()
                )
            )
            this.uuidInstallItem.setVisible(true);
        return true;

    } // onCreateOptionsMenu

    @Override
    int resolveDialogAction(boolean positive)
    {
        // The same code is returned whichever answer was given.
        return 50;
    }

    /**
     * Three paths. With continueLocalCopy and templates, a non-empty mabexList replaces the grid
     * with a create-new entry built from selectedMabex (which must be set) followed by the
     * listings; an empty or null list changes nothing. With continueLocalCopy and no template
     * support, the database named by notifyText is updated at row recordCount and renamed. Without
     * continueLocalCopy, a pending copy starts TemplateCopyTask, otherwise the new mini app screen
     * opens.
     */
    @Override
    public void onItemCreated(String notifyText,
                              long recordCount,
                              boolean continueLocalCopy,
                              String targetFileName,
                              String mabexAppFileId,
                              String actualParentId,
                              final ArrayList<ListingItem> mabexList)
    {
        if (continueLocalCopy)
        {
            if (supportsTemplates())
            {
                if (mabexList != null && mabexList.size() > 0)
                {
                    // The list is cleared first so the create-new entry lands at position 0.
                    this.mabexes.clear();
                    this.templateListReplaced = true;
                    // first entry creates a new mini app from the template
                    ListingItem listing
                            = new ListingItem
                            (
                                    this.selectedMabex.getResId(),
                                    getString(R.string.mab_general_create_new_mini_app)
                                    + (this.isTemplateCopyPending() ?
                                            (" '"
                                                    + getIntent().getStringExtra("EXTR_SA_NPN")
                                                    + "'")
                                            :
                                            ""
                                            )
                                    + " ("
                                    + this.selectedMabex.getTitle()
                                    + ")",
                                    (this.isTemplateCopyPending()) ?
                                            getIntent().getStringExtra("EX_MADESC")
                                            :
                                            this.selectedMabex.getDescription(),
                                    mabexAppFileId,
                                    (this.isTemplateCopyPending()) ?
                                            getIntent().getStringExtra("EX_ICNAME")
                                            :
                                            this.selectedMabex.getIcon(),
                                    MabActivityInstallMabex.CREATE_NEW_KEY,
                                    this.selectedMabex.getPriority(),
                                    this.selectedMabex.getState(),
                                    this.isTemplateCopyPending() ?
                                        ""
                                        :
                                        this.selectedMabex.getTag(),
                                    ""
                            );
                    // The entry's owner is CREATE_NEW_KEY, which is how onDetached tells it apart
                    // from a real listing.
                    this.mabexes.add(listing);
                    // Set only after the entry is built, so the isTemplateCopyPending calls above
                    // see the state from before this call; when that was true, name, description
                    // and icon come from intent extras instead of the selected listing.
                    this.templateCopyPending = true;
                    for (ListingItem mabex: mabexList)
                    {
                        // Unlike the onCreate restore, every returned listing is re-flagged here,
                        // including state-1 ones.
                        mabex.setFlagged(AppUtils.isMabexInstalled(this, mabex.getUuid()));
                        this.mabexes.add(mabex);
                    }
                    this.showTemplateMode();
                }
            }
            else
            {
                // notifyText names the database file and recordCount its row; the record is
                // pointed at targetFileName with actualParentId as uuid, share type 3 and sync
                // version 0 before the file is renamed.
                ListDatabase db = new ListDatabase(this);
                AppUtils.openDatabase(db, notifyText, true);
                db.setSharedDbResId(recordCount, targetFileName, false);
                db.setMiniAppUuid(recordCount, actualParentId);
                db.saveProperty(recordCount, 198, mabexAppFileId, 1);
                db.setMiniAppShareType(recordCount, 3);
                db.setSharedDbLastSyncVersion(recordCount, 0L);
                ProjectMergeTask.deleteProjectRows(db, 0L);
                db.closeDatabase();

                File sourceFile = new File(AppUtils.getDatabaseFolder(this), notifyText);
                File targetFile = new File(AppUtils.getDatabaseFolder(this),
                        AppUtils.mabexFileName(this, actualParentId));
                // A failed rename only shows a toast; the database changes above are already
                // written.
                boolean renamed = sourceFile.renameTo(targetFile);
                if (!renamed)
                    DialogUtils.showLongToast(this, "RENAME FAILED");
                if (this.infoPanel != null) this.infoPanel.setVisibility(View.VISIBLE);
                AppPrefs.getInstance().setCacheEnabled(true);
            }
        } // continueLocalCopy
        else
        {
            if (supportsTemplates())
            {
                if (this.templateCopyPending || this.isTemplateCopyPending())
                {
                    // Intent extras (name, icon, description) are used only when
                    // isTemplateCopyPending is true at this moment; otherwise the plain
                    // constructor keeps the template's own values.
                    TemplateCopyTask dlTask =
                            this.isTemplateCopyPending() ?
                                    newTemplateCopyTask()
                                    :
                                    new TemplateCopyTask(this);
                    // The flag is cleared before execute, so a second call of this callback does
                    // not start another copy.
                    this.templateCopyPending = false;
                    this.logLifecycle(3,notifyText);
                    dlTask.execute();
                }
                else
                {
                    this.openNewMiniAppScreen();
                }
            }
            else
            {
                TemplateCopyTask dlTask =
                        this.isTemplateCopyPending() ?
                                newTemplateCopyTask()
                                :
                                new TemplateCopyTask(this);
                dlTask.execute();
            }
        }
    } // onItemCreated


    /**
     * Hook for subclasses to adjust a copied mini app record before the database is closed.
     */
    void onRecordPrepared(long recordId, ListDatabase db)
    {
    }


    /**
     * Rebinds the current mabexes without fetching, switches the help text and calls
     * setPanelsVisible(true, true); with forceHidePanel2 set, that shows only the platform panel,
     * hides the platform controls and the device panel, and hides the search, device and platform
     * menu items.
     */
    private void showTemplateMode()
    {
        this.bindDownloadAdapter();
        if (this.infoPanel != null)
        {
            this.helpText.setText(R.string.mab_template_install_special_help_text);
            this.infoPanel.setVisibility(View.VISIBLE);
            this.setPanelsVisible(true,true);
        }
    }


    /**
     * Reads the name, icon and description that onActivityResult copied into this activity's
     * intent; privateCopy comes from usesSeparateCopy.
     */
    TemplateCopyTask newTemplateCopyTask()
    {
        return
                new TemplateCopyTask
                        (
                                this,
                                getIntent().getStringExtra("EXTR_SA_NPN"),
                                getIntent().getStringExtra("EX_ICNAME"),
                                getIntent().getStringExtra("EX_MADESC"),
                                usesSeparateCopy()
                        );
    }

    /**
     * Empty until TemplateCopyTask copies the file; TemplateCopyTask has its own field of the same
     * name, so inside the task this.tempFileName is the random uuid while this one is the copied
     * file's name.
     */
    String tempFileName = "";


    @Override
    public boolean onClose()
    {
        // Clearing the search rebuilds the menu and refetches the unfiltered list; returning false
        // lets the search view close normally.
        this.invalidateOptionsMenu();
        this.searchFilter = "";
        this.reloadMabexList();
        return false;
    }

    boolean isStandaloneMode2()
    {
        // Hook; true makes setPanelsVisible always use the platform-only layout.
        return false;
    }

    boolean isTemplateCopyPending()
    {
        // Equivalent to the field here because supportsTemplates returns true.
        return supportsTemplates() && this.templateCopyPending;
    }

    /**
     * Turns a downloaded template file into a new mini app. It copies the file under a fresh
     * random uuid, checks it holds a mini app row, uploads an empty placeholder to obtain a remote
     * id, rewrites the record, uploads the processed file over the placeholder, shares it with the
     * current account and registers a listing. The placeholder must come first because the record
     * stores its id and version; failureCode records which step failed for finishSync.
     */
    protected class TemplateCopyTask
            extends
            AsyncLoadTask
    {
        /**
         * Remote id of the uploaded file; null when creating the file fails.
         */
        String spreadsheetId = "";
        /**
         * Stays 1 unless a step sets 3, 5 or 6; 1 falls into the default case of finishSync, which
         * shows no error dialog.
         */
        int failureCode = 1;
        /**
         * Fresh random uuid that names the copy and becomes its uuid or contact info.
         */
        private String tempFileName = null;
        /**
         * When true the copy gets no reference to the template's uuid and is listed under its own
         * uuid.
         */
        private boolean privateCopy = false;
        private Context context;
        private String saName;
        private String iconName;
        private String description;

        @Override
        protected void onPostExecute(Object o)
        {
            finishSync((Boolean) o);
        }

        public TemplateCopyTask(Context context)
        {
            super(null, false);
            this.context = context;
        }

        public TemplateCopyTask(Context context, String saName, String iconName, String
                description, boolean privateCopy)
        {
            super(null, false);
            this.context = context;
            this.saName = saName;
            this.iconName = iconName;
            this.description = description;
            this.privateCopy = privateCopy;
        }

        @Override
        protected Boolean doSync(Boolean... flags)
        {
            publishProgress(0);

            boolean zipReadStatus = false;

            // Without a connection the failure code becomes 6 and no file is touched; finishSync
            // then shows the GET_ACCOUNTS rationale.
            if (!this.syncOptions.isConnected())
                this.failureCode = 6;

            if (!isCancelled() && this.syncOptions.isConnected())
            {
                this.tempFileName = UUID.randomUUID().toString();
                File targetZipFile =
                        new File
                                (
                                        AppUtils.getDatabaseFolder(MabActivityInstallMabex.this),
                                        AppUtils.mabexFileName
                                                (
                                                        MabActivityInstallMabex.this,
                                                        this.tempFileName
                                                )
                                );

                // Resolved before the outer tempFileName is updated, so this still points at the
                // downloaded file; the assignment two lines below makes every later
                // getTargetFileName call resolve to the copy.
                File tempFile = new File(getTempFilePath());

                boolean copied = false;
                try
                {
                    AppUtils.copyFile(tempFile, targetZipFile);
                    MabActivityInstallMabex.this.tempFileName = targetZipFile.getName();
                    // The downloaded file is removed only after the copy succeeded.
                    tempFile.delete();
                    copied = true;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // A failed copy returns with failureCode unchanged (1 when connected), so
                // finishSync shows no error dialog.
                if (!copied)
                {
                    return false;
                }


                ListDatabase db = new ListDatabase(MabActivityInstallMabex.this);

                AppUtils.openDatabase(db, getTargetFileName(), false);
                Cursor mAppCursor = db.getAllMiniApps();
                int targetDbRowId = -1;
                if (mAppCursor.moveToFirst())
                    targetDbRowId = mAppCursor.getInt(mAppCursor.getColumnIndex("_id"));
                mAppCursor.close();
                db.closeDatabase();

                // A file without a mini app row is rejected with code 3 and the copy is deleted.
                if (targetDbRowId == -1)
                {
                    this.failureCode = 3;
                    targetZipFile.delete();
                    return false;
                }

                RowIdHolder spreadsheetHolder = new RowIdHolder();
                // The timestamp is taken before the upload and stored later as the record's last
                // sync time.
                String lastSyncTime =
                        ListDatabase.formatNow(ListDatabase.DATETIME_FORMAT);

                // Sharing is granted only to the current account.
                List<String> grantedEmails = new ArrayList<String>();
                grantedEmails.add(DriveUtils.AccountStore.loadAccountName());

                // An empty cache file is the placeholder upload; a failed creation is only printed
                // and the upload still runs.
                File syncFile = new File(AppUtils.getCacheFolder(MabActivityInstallMabex.this, false) +
                        getTargetFileName());
                if (!syncFile.exists())
                {
                    try { syncFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
                }

                String targetUuid = MabActivityPublish.getTargetFolderId(MabActivityInstallMabex.this, this.syncOptions);
                this.spreadsheetId = this.syncOptions.createFileWithProgress
                        (
                                targetUuid,
                                getTargetFileName(),
                                "application/octet-stream",
                                syncFile,
                                spreadsheetHolder
                        );

                // A missing id or a row id of -1 gives failure code 5; the local copy is kept in
                // this case.
                if (this.spreadsheetId == null || spreadsheetHolder.getRowId() == -1L)
                {
                    this.failureCode = 5;
                    return false;
                }
                CatalistApi.putListingVersion
                        (
                                this.spreadsheetId,
                                spreadsheetHolder.getRowId()
                        );

                db = new ListDatabase(MabActivityInstallMabex.this);
                AppUtils.openDatabase(db, getTargetFileName(), false);

                if (AppContextProvider.developerMode)
                    db.saveProperty(targetDbRowId, 276, Boolean.TRUE, 1);

                // Each intent value is written only when non-null, so the plain
                // TemplateCopyTask(Context) constructor leaves the template's name, icon and
                // description unchanged.
                if (this.saName != null)
                {
                    db.saveProperty(targetDbRowId, 4, this.saName, 1);
                    db.setListItemTitle
                            (
                                    db.getListItemId(targetDbRowId),
                                    this.saName
                            );
                }

                if (this.iconName != null)
                {
                    db.saveProperty(targetDbRowId, 50, this.iconName, 1);
                }

                if (this.description != null)
                {
                    db.saveProperty(targetDbRowId, 8,
                            this.description, 1);
                }

                // The int row id is widened to long for the calls below.
                long rowId = targetDbRowId;
                db.saveProperty(rowId, 192, "", 1);
                MabUser user = db.findRoleZeroUser(rowId);
                // A copy without a role-zero user is rejected with code 3; the database is closed
                // before the copy is deleted.
                if (user == null)
                {
                    this.failureCode = 3;
                    db.closeDatabase();
                    targetZipFile.delete();
                    return false;
                }
                else
                {
                    // the copy's template user becomes the current account
                    db.setUserEmail(user.getId(),DriveUtils.AccountStore.loadAccountName());
                    db.deleteUser(user.getId());
                }

                // The record is pointed at the new remote file: share type 3, its id, the sync
                // time taken above, the placeholder's version and the random uuid.
                db.setMiniAppShareType(rowId, 3);
                db.setSharedDbResId(rowId, this.spreadsheetId, false);
                db.setSharedDbLastSync(rowId, lastSyncTime);
                db.setSharedDbLastSyncVersion(rowId, spreadsheetHolder.getRowId());
                db.setMiniAppUuid(rowId, this.tempFileName);

                // Unless the copy is private, the record keeps the template listing's uuid as a
                // reference.
                if (!this.privateCopy)
                {
                    db.saveProperty(rowId,
                            198,
                            MabActivityInstallMabex.this.selectedMabex.getUuid(),
                            1);
                }
                MabActivityInstallMabex.this.onRecordPrepared(rowId, db);
                ProjectMergeTask.deleteProjectRows(db, 0L);
                db.closeDatabase();


                // A processed copy of the finished database goes to a temp file, is uploaded over
                // the placeholder and is deleted right after.
                tempFile = TempFileObfuscator.obfuscateToTemp(new File(AppUtils.getDatabaseFolder(getApplicationContext()),
                        getTargetFileName()));
                spreadsheetHolder =
                        this.syncOptions.updateFile
                                (
                                        this.spreadsheetId,
                                        getTargetFileName(),
                                        "application/octet-stream",
                                        "",
                                        tempFile,
                                        true
                                );

                tempFile.delete();

                // Sharing runs only when the update returned a holder with a valid row id;
                // otherwise the code becomes 5.
                if (this.spreadsheetId != null
                        && !(spreadsheetHolder == null)
                        && !(spreadsheetHolder.getRowId() == -1L))
                {
                    zipReadStatus = MabActivityPublish.shareFile(getApplicationContext(), this.spreadsheetId, grantedEmails, this.syncOptions, false, true);
                }
                else
                {
                    this.failureCode = 5;
                }

                // A listing is registered only after sharing succeeded. A non-private copy is
                // listed under the template's uuid with the random uuid as contact info; a private
                // one under the random uuid; both with priority 0.
                if (zipReadStatus)
                {
                    db = new ListDatabase(MabActivityInstallMabex.this);
                    AppUtils.openDatabase(db, getTargetFileName(), false);

                    ListingItem newRes = new ListingItem(db, rowId);
                    if (!this.privateCopy)
                    {
                        newRes.setUuid(MabActivityInstallMabex.this.selectedMabex.getUuid());
                        newRes.setContactInfo(this.tempFileName);
                    }
                    else
                    {
                        newRes.setUuid(this.tempFileName);
                    }
                    newRes.setPriority(0);
                    CatalistApi.addListing(newRes);
                    db.closeDatabase();
                }
            }
            // The result is the sharing outcome, so a cancelled task or any earlier stop returns
            // false.
            return zipReadStatus;
        }

        /**
         * A null result counts as failure. Success and every failure show the outcome; codes 3, 5
         * and 6 also get an error dialog with a matching message, while any other code gets no
         * dialog.
         */
        @Override
        protected void finishSync(Boolean success)
        {
            if (success == null) success =false;
            if (success)
            {
                showCopyOutcome(success);
            }
            else
            {
                String msg = "";
                boolean useCopyFailureDialog = true;
                switch (this.failureCode)
                {
                    case 3:
                        msg = getResources().getString(R.string.mab_extract_copy_data_error);
                        break;
                    case 5:
                        msg = getResources().getString(R.string.mab_extract_drive_file_error);
                        break;
                    case 6:
                        msg = getResources().getString(R.string.mab_permission_rationale_get_accts);
                        break;
                    default:
                        useCopyFailureDialog = false;
                        showCopyOutcome(success);
                }

                if (useCopyFailureDialog)
                {
                    showCopyOutcome(success);
                    try
                    {
                        ConfirmDialogBase dlgFragment = new ConfirmDialogBase();

                        dlgFragment.setTitle(getResources().getString(R.string.mab_extract_error_dialog_title));
                        dlgFragment.setMessage(msg);

                        dlgFragment.show(MabActivityInstallMabex.this.getSupportFragmentManager(), "EXT_ERR");
                    }
                    catch (Exception otherError)
                    {
                        // If the dialog cannot be shown, the same message falls back to a long
                        // toast.
                        DialogUtils.showLongToast(AppContextProvider.getAppContext(), msg);
                    }
                }
            }
            super.finishSync(success);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Orientation is locked so a rotation cannot recreate the activity under the progress
            // dialog; showCopyOutcome unlocks it when it dismisses the dialog.
            OrientationUtils.lockOrientationToRotation(MabActivityInstallMabex.this);
            progressDialog = ProgressDialog.show
                    (
                            MabActivityInstallMabex.this,
                            getString(R.string.mab_creating_template_copy),
                            getString(R.string.mab_general_please_wait)
                    );
            installingProgress.setText(getString(R.string.mab_creating_template_copy));
            downloadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled copy is reported as a failed outcome.
            this.showCopyOutcome(false);
            super.onCancelled();
        }

        /**
         * Appends the result to the progress text, hides the spinner, completes the install on
         * success when the copied file exists, clears the selection and shows the info panel again
         * so onDetached accepts taps. On success a toast names the new mini app and the screen
         * closes.
         */
        protected void showCopyOutcome(boolean success)
        {
            if (installingProgress != null)
            {
                installingProgress.setText
                (
                        installingProgress.getText().toString() +
                                " - " + (success ? "Data extract OK" : "Data extract failed")
                );
            } // if..

            if (downloadProgress != null)
                downloadProgress.setVisibility(View.GONE);
            if (success)
            {
                // getTempFilePath now resolves to the copy, because doSync set the outer
                // tempFileName before this runs.
                File targetFile = new File(MabActivityInstallMabex.this.getTempFilePath());
                if (targetFile.exists())
                {
                    AppUtils.completeInstall(true, false, context, -1L, targetFile, true, MabActivityInstallMabex.this.canInstallFromDevice(), selectedIcon, true);
                }
            }
            // A null mabex file name is replaced with "" for later readers.
            if (AppContextProvider.getInstance().getMabexFileName() == null)
            {
                AppContextProvider.getInstance().setMabexFileName("");
            }
            selectedMabex = null;
            installPanel.setVisibility(View.GONE);
            if (infoPanel != null)
                infoPanel.setVisibility(View.VISIBLE);
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
                OrientationUtils.setOrientation(MabActivityInstallMabex.this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            if (success)
            {
                DialogUtils.showLongToast
                (
                    MabActivityInstallMabex.this,
                    getString(R.string.mab_new_ma_created_1) + " " +
                            getIntent().getStringExtra("EXTR_SA_NPN") + " " +
                            getString(R.string.mab_new_ma_created_3)
                );
                // After returning from the create screen the activity finishes directly; otherwise
                // the closeScreen hook decides.
                if (MabActivityInstallMabex.this.returnedFromCreate)
                {
                    MabActivityInstallMabex.this.finish();
                }
                else
                {
                    closeScreen();
                }
            }
        }

    } // class TemplateCopyTask


    /**
     * Hook for subclasses; here it only finishes the activity.
     */
    void closeScreen()
    {
        this.finish();
    }


    /**
     * Loads the mabex listings from the server and fills the downloads grid.
     */
    private class MabexListTask
            extends
            AsyncTask
    {
        /**
         * Stays "" when encoding fails or admin mode fetches nothing, which makes runInBackground
         * return false.
         */
        String responseJson = "";
        private int mabexCount = 0;
        /**
         * Filled on the background thread and copied into mabexes only in onResult on the main
         * thread, so the grid's list is never changed off the main thread.
         */
        private final List<ListingItem> loaded = new ArrayList<ListingItem>();

        @Override
        protected Object doInBackground(Object[] params)
        {
            return runInBackground();
        }



        @Override
        protected void onPostExecute(Object o)
        {
            onResult((Boolean) o);
        }

        /**
         * Admin mode is decided once per fetch from the superuser panel's visibility. Admin mode
         * with a uuid looks up the listing's users and queries the live, dev and current servers
         * in turn, stopping at the first non-empty result; normal mode sends one query with sort,
         * private filter and search text. The JSON is then parsed and filtered by showType.
         */
        protected Boolean runInBackground(Void... url)
        {
            if (!this.isCancelled())
            {
                boolean isAdmin =
                        (MabActivityInstallMabex.this.superuserPanel != null
                            &&
                            MabActivityInstallMabex.this.superuserPanel.getVisibility()
                                == View.VISIBLE);
                try
                {
                    MabUser mabMe = AppContextProvider.getInstance().getCurrentUser();
                    if (isAdmin)
                    {
                        String uuidFilter = MabActivityInstallMabex.this.privateEmailEdit.getText().toString();
                        uuidFilter = MabActivityInstallMabex.this.uuidEdit.getText().toString();
                        // In admin mode an empty uuid sends no request, so the fetch ends with
                        // false.
                        if (!uuidFilter.equals(""))
                        {
                            String adminEmail = null;
                            String mabListingData = CatalistApi.fetchListingUsers(uuidFilter);
                            try
                            {
                                JSONArray mabListing = new JSONArray(mabListingData);
                                // The last user in the array supplies the private filter; with no
                                // users no listing is fetched.
                                if (mabListing.length() >= 1)
                                {
                                    adminEmail =
                                            AppUtils.encodeEmail
                                            (
                                                mabListing.getJSONObject(mabListing.length() - 1)
                                                    .getString("email")
                                            );

                                    // try the live server, then the dev server, then the current server with the owner's private filter
                                    responseJson =
                                        CatalistApi.fetchUrl
                                        (
                                            ServerUrls.getListingsBaseUrl() + "mabui_live/all_mabex_json.php?sortBy=" +
                                            URLEncoder.encode(String.valueOf(MabActivityInstallMabex.this.sortType), "UTF-8") +
                                            "&searchFilter=" +
                                            URLEncoder.encode(uuidFilter, "UTF-8")
                                        );
                                    // Each count checks whether the reply holds any entries,
                                    // deciding whether to try the next server.
                                    mabexCount = new JSONArray(responseJson).length();
                                    if (mabexCount == 0)
                                    {
                                        responseJson =
                                                CatalistApi.fetchUrl
                                                        (
                                                                ServerUrls.getListingsBaseUrl() + "mabui_dev/all_mabex_json.php?sortBy=" +
                                                                URLEncoder.encode(String.valueOf(MabActivityInstallMabex.this.sortType), "UTF-8") +
                                                                "&searchFilter=" +
                                                                URLEncoder.encode(uuidFilter, "UTF-8")
                                                        );
                                        mabexCount = new JSONArray(responseJson).length();
                                        if (mabexCount == 0)
                                        {
                                            responseJson =
                                                    CatalistApi.fetchUrl
                                                            (
                                                                    ServerUrls.getBaseUrl() + "all_mabex_json.php?sortBy=" +
                                                                            URLEncoder.encode(String.valueOf(MabActivityInstallMabex.this.sortType), "UTF-8") +
                                                                            "&privateFilter=" +
                                                                            URLEncoder.encode(adminEmail, "UTF-8") +
                                                                            "&searchFilter=" +
                                                                            URLEncoder.encode(uuidFilter, "UTF-8")
                                                            );
                                            mabexCount = new JSONArray(responseJson).length();
                                        }
                                    }
                                }
                            }
                            catch (JSONException e) { e.printStackTrace();}

                        } // if (!uuidFilter.equals(""))
                    } // if (isAdmin)
                    else
                    {
                        responseJson =
                                CatalistApi.fetchUrl
                                        (
                                                ServerUrls.getBaseUrl() + "all_mabex_json.php?sortBy=" +
                                                        URLEncoder.encode(String.valueOf(MabActivityInstallMabex.this.sortType), "UTF-8") +
                                                        "&privateFilter=" +
                                                        (MabActivityInstallMabex.this.privateApps && mabMe != null ? URLEncoder.encode(mabMe.getEmail(), "UTF-8") : "")
                                                        +
                                                        "&searchFilter=" +
                                                        URLEncoder.encode(MabActivityInstallMabex.this.searchFilter, "UTF-8")
                                        );
                    } // else
                } catch (UnsupportedEncodingException e) { e.printStackTrace(); }


                // On an empty reply onResult keeps the old mabexes but still rebinds the grid.
                if (responseJson.equals("")) return false;
                else
                {
                    try
                    {
                        JSONArray mabArray = new JSONArray(responseJson);
                        this.mabexCount = mabArray.length();
                        // Cleared before filling so a repeated run does not duplicate entries.
                        this.loaded.clear();
                        for (int c = 0; c < mabArray.length(); c++)
                        {
                            try
                            {
                                ListingItem res =
                                        ListingItem.fromJson(mabArray.getJSONObject(c));
                                if (MabActivityInstallMabex.supportsTemplates())
                                {
                                    // With template support, state-1 listings are never flagged as
                                    // installed.
                                    res.setFlagged(res.getState() == 1 ?
                                            false
                                            :
                                            AppUtils.isMabexInstalled(MabActivityInstallMabex.this,
                                                    res.getUuid()));
                                }
                                else
                                {
                                    res.setFlagged(AppUtils.isMabexInstalled(MabActivityInstallMabex.this, res.getUuid()));
                                }
                                // Worked cases: showType 1 skips this branch and keeps everything
                                // (admin: exact uuid only); showType 2 with a flagged listing
                                // enters it and is dropped, while unflagged ones are kept;
                                // showType 3 keeps only matchesFilter hits, and matchesFilter
                                // returns false here.
                                if
                                (
                                (MabActivityInstallMabex.this.showType != 1)
                                    &&
                                (MabActivityInstallMabex.this.showType != 2 || res.isFlagged())
                                )
                                {
                                    if (MabActivityInstallMabex.this.showType == 3 && MabActivityInstallMabex.this.matchesFilter(res))
                                    {
                                        this.loaded.add(res);
                                    }
                                }
                                else if (isAdmin)
                                {
                                    // Admin results are filtered again by exact uuid equality.
                                    String uuidFilter = MabActivityInstallMabex.this.uuidEdit.getText().toString();
                                    if (!uuidFilter.equals("") && res.getUuid().equals(uuidFilter))
                                    {
                                        this.loaded.add(res);
                                    }
                                }
                                else
                                {
                                    this.loaded.add(res);
                                }
                            }
                            catch (JSONException e)
                            {
                                // A malformed entry is skipped and the rest of the array is still
                                // read.
                                e.printStackTrace();
                            }
                        } // for
                    }
                    catch (JSONException e) { e.printStackTrace(); return false; }
                } // else
            } // if (!this.isCancelled())
            else
            {
                return false;
            }
            return true;

        } // a

        /**
         * A cancelled task leaves the grid alone; otherwise a successful fetch replaces mabexes
         * and the grid is rebound either way. Filters are re-enabled and the spinner hidden in
         * every case.
         */
        protected void onResult(Boolean outcome)
        {
            if (!this.isCancelled())
            {
                super.onPostExecute(outcome);
                if (Boolean.TRUE.equals(outcome))
                {
                    MabActivityInstallMabex.this.mabexes.clear();
                    MabActivityInstallMabex.this.mabexes.addAll(this.loaded);
                }
                MabActivityInstallMabex.this.setPanelsVisible(true, false);
                MabActivityInstallMabex.this.bindDownloadAdapter();
            } // if
            MabActivityInstallMabex.this.setListsEnabled(true);
            MabActivityInstallMabex.this.downloadProgress.setVisibility(View.GONE);
        } // post() => onResult(..)

        /**
         * Called before background thread is run
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Filters are disabled for the whole fetch; onResult enables them again.
            MabActivityInstallMabex.this.setListsEnabled(false);
            MabActivityInstallMabex.this.downloadProgress.setVisibility(View.VISIBLE);
            MabActivityInstallMabex.this.setPanelsVisible(true,false);
        }

        /**
         * Called if the task is cancelled
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // The next resume or platform switch refetches because of this flag.
            MabActivityInstallMabex.this.listNeedsRefresh = true;
            if (MabActivityInstallMabex.this.downloadAdapter != null)
            {
                MabActivityInstallMabex.this.downloadAdapter.clear();
                MabActivityInstallMabex.this.downloadAdapter.cancelAll();
                MabActivityInstallMabex.this.downloadAdapter = null;
            } // if
        } // onCancelled
    } // MabexListTask


    // #############################################
    // ###### START OF LOCAL FILE SUPPORT
    // #############################################



    /**
     * Task loading local files
     */
    private class LocalScanTask
            extends
            AsyncTask
    {
        /**
         * Created in onPreExecute only when access is granted; otherwise the task is cancelled
         * there and the isCancelled check keeps the scan from using a null list.
         */
        List<SortableListItem> localFiles;
        LocalFileAdapter localAdapter;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return runInBackground();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            onResult((Boolean) o);
        }

        protected Boolean runInBackground(Void... param)
        {
            if (!isCancelled())
            {
                // Scans the whole external storage tree for the extracted database extension; the
                // root path is passed so each entry gets a path relative to it, and 7 is stored as
                // every entry's file type.
                collectLocalMabexes(Environment.getExternalStorageDirectory(),
                        getString(R.string.mab_extracted_database_file_extension), this.localFiles,
                        Environment.getExternalStorageDirectory().getAbsolutePath(), 7);
                // Collections.sort uses SortableListItem's own ordering.
                Collections.sort(this.localFiles);
            }
            // onResult does not depend on this value.
            return false;
        }

        /**
         * setPanelsVisible(false, false) hides the platform panel, shows the device panel, shows
         * the platform menu item and hides the device and search items; the spinner is hidden even
         * when cancelled.
         */
        protected void onResult(Boolean outcome)
        {
            if (!isCancelled())
            {
                super.onPostExecute(outcome);
                MabActivityInstallMabex.this.setPanelsVisible(false, false);
                this.localAdapter =
                        new LocalFileAdapter(MabActivityInstallMabex.this,
                                R.layout.mab_file_listing, localFiles);
                MabActivityInstallMabex.this.deviceMabexList.setAdapter(this.localAdapter);
            }
            MabActivityInstallMabex.this.deviceListProgress.setVisibility(View.GONE);
        }

        /**
         * Called before background thread is run; the scan is cancelled if the
         * storage permission is required but not granted.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            boolean granted = true;
            // Write access is checked only when MMManageAttachments says the storage permission is
            // required.
            if (!MMManageAttachments.storagePermissionRequired)
                granted = true;
            else
            {
                PermissionHelper permHelper = new PermissionHelper();
                if (!permHelper.checkPermission(MabActivityInstallMabex.this, "android.permission.WRITE_EXTERNAL_STORAGE", 0))
                    granted = false;
            }
            if (granted)
            {
                MabActivityInstallMabex.this.deviceListProgress.setVisibility(View.VISIBLE);
                MabActivityInstallMabex.this.setPanelsVisible(false,false);
                this.localFiles = new ArrayList<SortableListItem>();
            }
            else
            {
                this.cancel(true);
            }
        } // onPreExecute

        /**
         * The adapter is emptied and dropped so the list no longer refers to the scanned items.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if (this.localAdapter != null)
            {
                this.localAdapter.clear();
                this.localAdapter = null;
            }
        }
    } // LocalScanTask


    /**
     * Adapter which binds local file data to list items
     */
    private class LocalFileAdapter
            extends
            ArrayAdapter<SortableListItem>
    {
        private Context context;
        private List<SortableListItem> items;
        private int layoutRes;
        private Resources resources;

        /**
         * The resource passed in is inflated as the whole row layout, not used as a text view id.
         */
        public LocalFileAdapter(Context context, int textViewResourceId,
                                List<SortableListItem> objects)
        {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.layoutRes = textViewResourceId;
            this.resources = context.getResources();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused through convertView; the four text views are looked up again on
            // every call.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.layoutRes, null);
            }
            SortableListItem item = this.items.get(position);

            ((TextView)v.findViewById(R.id.tv_file_list_filename)).setText(item.getName());
            ((TextView)v.findViewById(R.id.tv_file_list_path)).setText(item.getDescription());
            ((TextView)v.findViewById(R.id.tv_file_list_datetime)).setText(item.getValue());
            ((TextView)v.findViewById(R.id.tv_file_list_title)).setText(item.getExtra());
            return v;

        } // getView(.)
    } // LocalFileAdapter


    /**
     * Depth-first walk with no depth limit: directories recurse, files with the extension are
     * opened through a restored temp copy to read their first mini app row id and a text property
     * shown as the title, and an entry is added. An unreadable directory (listFiles null) adds
     * nothing, and any exception skips just that file. The same list is returned.
     */
    private List<SortableListItem> collectLocalMabexes
            (
                    File dir,
                    String fileExt,
                    List<SortableListItem> localFiles,
                    final String rootDir,
                    int fileType
            )
    {
        File[] fileList = dir.listFiles();

        if (fileList != null)
        {
            final DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(MabActivityInstallMabex.this);
            final DateFormat shortTimeFormat = android.text.format.DateFormat.getTimeFormat(MabActivityInstallMabex.this);

            for (int i = 0; i < fileList.length; i++)
            {
                if (fileList[i].isDirectory())
                {
                    collectLocalMabexes(fileList[i], fileExt, localFiles, rootDir, fileType);
                }
                else if (fileList[i].getName().endsWith(fileExt))
                {
                    try
                    {
                        String fileName = fileList[i].getName();
                        String fullPath = fileList[i].getAbsolutePath();
                        String localPath =
                                fullPath.substring(rootDir.length(), fullPath.length() - fileName.length() - 1); // no trailing '/'
                        File tempFile = TempFileObfuscator.restoreToTemp(fileList[i]);
                        ListDatabase db = new ListDatabase(this);
                        AppUtils.openDatabase(db,tempFile.getAbsolutePath(),true);
                        Cursor maCursor = db.getAllMiniApps();
                        int targetDbRowId = -1;
                        if (maCursor.moveToFirst())
                        {
                            targetDbRowId = maCursor.getInt(maCursor.getColumnIndex("_id"));
                        }
                        maCursor.close();
                        // With no mini app row, -1 is passed as the row id.
                        String localName = db.getPropertyText(targetDbRowId,Integer.valueOf(-99999),4,1);
                        db.closeDatabase();

                        // The temp copy is deleted only after the database is closed.
                        tempFile.delete();

                        localFiles.add(
                                new SortableListItem
                                (
                                    fileName,
                                    fullPath,
                                    localPath,
                                    shortDateFormat.format(fileList[i].lastModified()) + " " +
                                            shortTimeFormat.format(fileList[i].lastModified()),
                                    fileType,
                                    fileList[i].lastModified(),
                                    localName,
                                    targetDbRowId
                                )
                        ); // add

                    } // try
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } // else if
            } // for
        }
        return localFiles;

    } // collectLocalMabexes


    /**
     * Opens a confirm dialog built with the file's full path; delete requests are handled by case
     * 14 of onPositive.
     */
    protected void confirmDeleteLocal(AdapterView<?> parent, View view, int position, long id)
    {
        SortableListItem item = (SortableListItem) parent.getAdapter().getItem(position);

        ConfirmDialogBase dlgFragment =
                new ConfirmDialogBase(item.getSortKey());
        dlgFragment.setListener(this);

        dlgFragment.show(getSupportFragmentManager().beginTransaction(), "LOCAL_DEL");
    } // confirmDeleteLocal

    /**
     * Builds selectedMabex from the file's database using the row id stored during the scan,
     * through a temp copy deleted afterwards, keeps the item for the confirm dialog and starts
     * beginInstall for a local file.
     */
    protected void onLocalItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SortableListItem item = (SortableListItem) parent.getAdapter().getItem(position);

        // Holds the row id found by the scan; it is passed to ListingItem(db, …) the same way
        // TemplateCopyTask passes a row id.
        int newFlags = item.getPosition();

        File dbFile = new File(item.getSortKey());

        File tempFile = TempFileObfuscator.restoreToTemp(dbFile);
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, tempFile.getAbsolutePath(), true);
        this.selectedMabex = new ListingItem(db,newFlags);
        db.closeDatabase();
        tempFile.delete();
        this.selectedLocalItem = item;

        this.beginInstall(true); // localMabex
    } // onLocalItemClick(..)

    // #############################################
    // ###### END OF LOCAL FILE SUPPORT
    // #############################################

    void hideHeader()
    {
    }


    /**
     * Example traces: (true, false) shows the platform panel, hides the device panel and the
     * platform item and shows the device and search items; (false, false) does the opposite;
     * forceHidePanel2 or standalone mode shows only the platform panel, hides its control panel
     * and hides all three menu items.
     */
    private void setPanelsVisible(boolean showPanel1, boolean forceHidePanel2)
    {
        boolean showPanel2 =  !showPanel1 && !forceHidePanel2;

        if (!this.isStandaloneMode2() && !forceHidePanel2)
        {
            this.platformPanel.setVisibility(showPanel1 ? View.VISIBLE : View.GONE);
            this.devicePanel.setVisibility(showPanel2 ? View.VISIBLE : View.GONE);
            if (this.platformInstallItem != null)
                this.platformInstallItem.setVisible(!showPanel1);
            if (this.deviceInstallItem != null)
                this.deviceInstallItem.setVisible(showPanel1);
            if (this.searchItem != null)
                this.searchItem.setVisible(showPanel1);
        }
        else
        {
            this.platformPanel.setVisibility(View.VISIBLE);
            this.platformControlPanel.setVisibility(View.GONE);
            this.devicePanel.setVisibility(View.GONE);
            if (this.platformInstallItem != null)
                this.platformInstallItem.setVisible(false);
            if (this.deviceInstallItem != null)
                this.deviceInstallItem.setVisible(false);
            if (this.searchItem != null)
                this.searchItem.setVisible(false);
        }
    }


    int getTitleResource()
    {
        return R.string.mab_dloads_screen_title;
    }

    boolean matchesFilter(ListingItem lc)
    {
        // Hook; returning false means search mode keeps no entries unless a subclass overrides it.
        return false;
    }

    /**
     * Used only on a fresh start; saved state otherwise supplies showType.
     */
    int getDefaultShowType() { return 2; }

    int getLayoutResource() { return R.layout.mab_activity_install_mabex; }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.install_from_device:
                // Cancelling the fetch sets listNeedsRefresh, so switching back to the platform
                // refetches.
                if (this.mabexListTask != null) this.mabexListTask.cancel(true);
                this.localScanTask = new MabActivityInstallMabex.LocalScanTask();
                this.localScanTask.execute();
                return true;

            case R.id.menu_mab_cancel:
                this.cancelBackgroundTasks();
                this.finish();
                return true;

            case R.id.install_from_platform:
                if (this.localScanTask != null) this.localScanTask.cancel(true);
                // A fetch is needed only if the last one was cancelled; otherwise the existing
                // grid is just shown again.
                if (this.listNeedsRefresh)
                    this.reloadMabexList();
                else
                    this.setPanelsVisible(true, false);
                return true;

            case R.id.superuser_install_from_uuid:
                this.toggleSuperuserPanel();
                return true;

            case android.R.id.home:
                this.cancelBackgroundTasks();
                // The session is marked dirty only when launched from the main screen, which is
                // also when navigation goes up rather than finishing.
                ListSession.getInstance().setDirty(this.hasFromMainExtra());
                if (this.hasFromMainExtra())
                {
                    androidx.core.app.NavUtils.navigateUpFromSameTask(MabActivityInstallMabex.this);
                }
                else
                    this.finish();
                return true;

            case R.id.search_mabex:
                // Returning true leaves expanding the search to its action view.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    } // onOptionsItemSelected(..)

    /**
     * Target file in the database folder named by AppUtils.mabexFileName of the listing's uuid.
     */
    private File getTargetFile(ListingItem mabex)
    {
        if (supportsTemplates())
        {
            return new File(AppUtils.getDatabaseFolder(this), AppUtils.mabexFileName(this, mabex.getUuid()));
        }
        return new File(AppUtils.getDatabaseFolder(this), AppUtils.mabexFileName(this, mabex.getUuid()));
    }

    /**
     * Local install path. Status 0 lets it copy the local file into the database folder, process
     * it in place and call finishInstall with STATUS_SUCCESS as the document name; a state-1
     * listing gets flags 3, which sends it to importLocalFile, and any other gets 2. Any other
     * status is reported as an install error.
     */
    @Override
    public void onImageLoaded(ListingItem mabex, Bitmap icon, SortableListItem localItem)
    {
        int installStatus = mabex.getTargetAppId(this);
        if (installStatus == 0)
        {
            this.selectedMabex = mabex;
            this.selectedLocalItem = localItem;
            this.selectedIcon = icon;
            File targetFile = getTargetFile(mabex);
            try
            {
                // onComplete runs first so the install panel is up before the copy starts.
                this.onComplete(mabex.getResId(), 0);
                AppUtils.copyFile(new File(localItem.getSortKey()), targetFile);
                TempFileObfuscator.obfuscateFile(targetFile);
                this.finishInstall(DriveHelper.STATUS_SUCCESS, mabex.getResId(), mabex.getState() == 1 ? 3 : 2,
                        -1L, targetFile, false, true);
            }
            catch (IOException e)
            {
                DialogUtils.showErrorDialog(this, "Error copying local file to db folder");
                e.printStackTrace();
            }
        }
        else
        {
            AppUtils.reportInstallError(this, mabex, installStatus);
        }
    }

    /**
     * Without a selection the template grid is shown instead. Otherwise a copy is marked pending
     * and the create screen starts with request code 1002, carrying the listing's title and icon;
     * onActivityResult picks up the answer.
     */
    private void openNewMiniAppScreen()
    {
        if (this.selectedMabex == null)
        {
            this.showTemplateMode();
        }
        else
        {
            this.infoPanel.setVisibility(View.VISIBLE);
            this.templateCopyPending = true;
            Intent intent = new Intent(this, MabActivityNewMiniApp.class);
            intent.putExtra("EX_REQ_CD", 1002);
            intent.putExtra("EXTR_SA_NPN", this.selectedMabex.getTitle());
            intent.putExtra("EX_ICNAME", this.selectedMabex.getIcon());
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Remote install path: stores the listing and icon, then with install status 0 either opens
     * the create screen or downloads into the target file with flags 3 for state-1 listings and 2
     * otherwise, passing permissionRequester only for owned listings. Nothing happens when
     * templates are not supported.
     */
    @Override
    public void onImageReady(ListingItem mabex, Bitmap icon, boolean createNew)
    {
        this.selectedMabex = mabex;
        this.selectedIcon = icon;
        if (supportsTemplates())
        {
            int installStatus = mabex.getTargetAppId(this);
            if (installStatus == 0)
            {
                if (createNew)
                {
                    this.openNewMiniAppScreen();
                }
                else
                {
                    File targetFile = getTargetFile(mabex);
                    DriveDatabaseSyncTask downloadTask =
                            new DriveDatabaseSyncTask(this, mabex, mabex.getState() == 1 ? 3 : 2, targetFile,
                                    mabex.isOwned() ? permissionRequester : null, -1L, false, false);
                    downloadTask.execute();
                }
            }
            else
            {
                AppUtils.reportInstallError(this, mabex, installStatus);
            }
        }
    }

    @Override
    public void onNegative(String caller, int recordCount, long sprsheetId)
    {
    }

    @Override
    public void onSaved(boolean outcome)
    {
    }

    @Override
    public void onPositive(String docFileName, int recordCount, long sprsheetId)
    {
        // recordCount carries the action code: 21 finishes, 14 deletes the file named by
        // docFileName and rescans on success, 26 requests GET_ACCOUNTS; other codes do nothing.
        switch (recordCount)
        {
            case 21:
                MabActivityInstallMabex.this.finish();
                break;
            case 14:
                File fileObj = new File(docFileName);
                if (!fileObj.delete())
                    DialogUtils.showErrorDialog(this, "Sorry, file delete failed...");
                else
                {
                    this.localScanTask = new MabActivityInstallMabex.LocalScanTask();
                    this.localScanTask.execute();
                }
                break;

            case 26:
                new PermissionHelper().checkPermission(this, "android.permission.GET_ACCOUNTS", 0);
                break;
        } // switch
    } // onPositive


    /**
     * Only an OK result for request 1002 with data is handled. The returned title, description and
     * icon are stored in this activity's own intent under the extras newTemplateCopyTask reads;
     * because openNewMiniAppScreen set templateCopyPending, onItemCreated then starts the copy.
     * For example a returned title becomes the new record's name and appears in the success toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 1002)
            {
                if (data != null)
                {
                    getIntent().putExtra("EXTR_SA_NPN", data.getStringExtra("RET_T"));
                    getIntent().putExtra("EX_MADESC", data.getStringExtra("RET_D"));
                    getIntent().putExtra("EX_ICNAME", data.getStringExtra("RET_I"));
                    this.returnedFromCreate = true;
                    this.onItemCreated("", -1L, false, null, null, null, null);
                }
            }
        }
    }


    @Override
    protected void onStop()
    {
        // Only the list and scan tasks are tracked and cancelled; a running TemplateCopyTask is
        // left alone.
        super.onStop();
        this.cancelBackgroundTasks();
    }

    /**
     * Shows or hides the superuser panel for installing a mabex by uuid.
     */
    private void toggleSuperuserPanel()
    {
        Button apksButton = this.findViewById(R.id.btn_superuser_apks);
        Button findButton = this.findViewById(R.id.btn_superuser_find);
        Button pasteButton = this.findViewById(R.id.btn_superuser_paste);
        this.superuserPanel.setVisibility(this.superuserPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        if (this.superuserPanel.getVisibility() == View.GONE)
        {
            this.reloadMabexList();
        }
        else
        {
            apksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(MabActivityInstallMabex.this, MabActivityAPKSelect.class);
                    MabActivityInstallMabex.this.startActivity(intent);
                }
            });
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // clipboard holds a 36 character uuid optionally followed by the private filter
                    String clipText = AppUtils.getClipboardText();
                    // Shorter clipboard text is ignored. Example: 40 characters give the first 36
                    // as uuid and the last 4 as private filter; exactly 36 leave the filter empty.
                    if (clipText.length() >= 36)
                    {
                        String uuid = clipText.substring(0, 36);
                        String privateEmail = clipText.length() > 36 ? clipText.substring(36) : "";
                        MabActivityInstallMabex.this.privateEmailEdit.setText(privateEmail);
                        MabActivityInstallMabex.this.uuidEdit.setText(uuid);
                        MabActivityInstallMabex.this.reloadMabexList();
                    }
                }
            });
            findButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    MabActivityInstallMabex.this.reloadMabexList();
                }
            });
        }
    }

    /**
     * Set when the create screen returned a result; showCopyOutcome then finishes directly instead
     * of calling closeScreen.
     */
    private boolean returnedFromCreate = false;

    /**
     * Forwards a finished download to finishInstall with remote actions allowed and localMabex
     * false.
     */
    @Override
    public void onSuccess(String docFileName, String resId, int flags, long sprsheetId, File zippedMabexFile)
    {
        if (AppUtils.isCurrentVersion(this))
        {
            this.finishInstall(docFileName, resId, flags, sprsheetId, zippedMabexFile, true, false);
        }
        else
        {
            this.finishInstall(docFileName, resId, flags, sprsheetId, zippedMabexFile, true, false);
        }
    }




    /**
     * Hides the install panel and tracks the event under the listing title, the local item's extra
     * text or "Unknown app!". Unless flags is 3, the info panel returns and the selection is
     * cleared; with flags 3 the selection stays, because onItemCreated later builds the create-new
     * entry from it. Failure strings only toast; success completes or imports the file and
     * re-flags the matching grid entry.
     */
    private void finishInstall(String docFileName, String resId, int flags, long sprsheetId, File zippedMabexFile,
                               boolean canRemoteAction, boolean localMabex)
    {
        this.installPanel.setVisibility(View.GONE);
        logLifecycle(4, docFileName);
        AppContextProvider.getInstance().trackEvent
        (
            this.selectedMabex == null ?
                (this.selectedLocalItem == null ? "Unknown app!" : this.selectedLocalItem.getExtra())
                :
                this.selectedMabex.getTitle(),
            "App install"
        );
        if (flags != 3)
        {
            this.infoPanel.setVisibility(View.VISIBLE);
            this.selectedMabex = null;
        }
        // A download that could not reach its store (no permission) brought nothing, as a failed one.
        if (!docFileName.equals(DriveHelper.STATUS_FAILURE) && !docFileName.equals(DriveHelper.NO_PERMISSION_STATUS))
        {
            DialogUtils.showShortToast(this, "Downloaded OK"
                    + ((flags == 3) ? " - template app" : ""));
            // Template downloads go through importLocalFile; all others are completed directly.
            if (flags == 3)
            {
                this.importLocalFile(zippedMabexFile);
            }
            else
                AppUtils.completeInstall
                    (
                            false,
                            canRemoteAction,
                            this,
                            sprsheetId,
                            zippedMabexFile,
                            true,
                            false,
                            this.selectedIcon,
                            !localMabex
                    );

            // Only the first listing with the same resId is updated; with templates a state-1
            // listing stays unflagged, matching the fetch rules.
            for (ListingItem lItem : this.mabexes)
            {
                if (lItem.getResId().equals(resId))
                {
                    if (supportsTemplates())
                    {
                        lItem.setFlagged(lItem.getState() != 1);
                    }
                    else
                    {
                        lItem.setFlagged(true);
                    }
                    break;
                }
            }
            // The adapter may have been dropped by a cancelled fetch, hence the null check before
            // refreshing.
            if (this.downloadAdapter != null)
            {
                this.downloadAdapter.notifyDataSetChanged();
            }
        }
        else
            DialogUtils.showShortToast(this, "Install failed - " + docFileName);
    }
}
