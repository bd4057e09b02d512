/*
 * Runs a picker screen that shows media sources as a grid and returns one chosen item to the
 * caller with setResult. The sources are gallery images on the device, files in the cache folder,
 * Drive folders and files, and a remote user library. The integer extra "EX_MT" sets pickerType,
 * which decides the menu, which item field holds the returned path and which result key carries
 * it; picker type 4 shows only a folder-select fragment. onCreate picks libraryType and pathType,
 * then onRegistrationReset clears the grid, sets the title and dispatches to one loader. Each
 * loader either restores a cached LibraryState or loads fresh, synchronously or through an
 * AsyncLoadTask subclass, and ends in showItems. showItems rebuilds the adapter and records the
 * listing in cachedStates and history, which onBackPressed walks back through.
 */
package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Every load ends in showItems, and every source switch, refresh, folder click and back press goes
 * through onRegistrationReset, so the mutable fields below are shared by the UI thread handlers
 * and the task completion callbacks.
 */
public class MabActivityImageLibrary extends MabDriveRootSherlockActivity implements AdapterView.OnItemClickListener, ConfirmDialogBase.ConfirmListener {
    /**
     * Drive folder id being browsed. It is set from a clicked folder item's author and cleared by
     * onRegistrationReset for most library types. getLibraryFolder reads it for types 5, 7, 9 and
     * 10 and, falling back to "root", for type 6.
     */
    private String folderId;
    private TextView extraText;
    private GridView gridView;
    private MenuItem acceptMenuItem;
    private MenuItem deviceMenuItem;
    private MenuItem pixabayFoldersMenuItem;
    private LinearLayout progressContainer;
    /**
     * Read once in onCreate. It selects which of the selected path fields is filled, which menu is
     * inflated, which configured Drive folder is used and which ListItem field the Drive tasks
     * write the path into.
     */
    private int pickerType;
    private LinearLayout libraryContainer;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private TextView titleView;
    private TextView headingView;
    private ImageView selectedImageView;
    /**
     * selectedImagePath and the path fields below it survive recreation through
     * onSaveInstanceState; handleItemSelected sets only the one matching pickerType.
     */
    private String selectedImagePath;
    private String selectedPdfPath;
    private String selectedVideoPath;
    private String selectedTitle;
    private String selectedAudioPath;
    /**
     * Source currently shown in the grid. It chooses the title, the heading, the loader in
     * onRegistrationReset and the folder returned by getLibraryFolder; a folder click replaces it
     * with that item's sort key.
     */
    private int libraryType;
    /**
     * Kind of path the current items carry. showPreview treats 1 and 3 as names to look up locally
     * (internal storage only for 1) and 2 as a content Uri; showItems enables large images for 1.
     */
    private int pathType;
    /**
     * Copy of pathType taken when an item is selected and returned as EX_PATH_TYPE, so browsing
     * another source after selecting does not change the reported type.
     */
    private int selectedPathType;
    /**
     * Backing list for the grid. Tasks and restored states replace the whole list object, so
     * showItems must build a new adapter each time rather than notify the old one.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * One snapshot per fresh load, appended by saveState. It is set to null on refresh or after a
     * delete, so the next load fetches again instead of showing stale contents.
     */
    private ArrayList<LibraryState> cachedStates;
    /**
     * Stack of indexes into cachedStates; the last entry is the listing on screen. onBackPressed
     * restores the entry before it.
     */
    private ArrayList<Integer> history = new ArrayList<>();
    /**
     * Set only by onBackPressed so that the showItems call triggered by the restore does not push
     * the index again; showItems resets it at its end.
     */
    private boolean restoringState = false;
    /**
     * Folder id taken from the folder-select fragment and returned when picker type 4 is accepted.
     */
    private String selectedItemKey;
    /**
     * Search argument passed to listFiles2 by DriveFilesTask and DriveQueryTask; the load methods
     * assign it just before starting the task.
     */
    private String searchQuery;
    private LabelledListAdapter gridAdapter;
    private MenuItem driveFoldersMenuItem;
    private MenuItem driveMenuItem;
    private MenuItem myDriveMenuItem;
    private MenuItem mabAttachMenuItem;
    private MenuItem cachedMenuItem;

    /**
     * Snapshot of one loaded listing. findSavedState matches on libraryType and pathType, and also
     * on folderId when the activity has a folder set.
     */
    private class LibraryState {
        int libraryType;
        int pathType;
        String folderId = null;
        ArrayList<ListItem> items = null;
        /**
         * Not a scroll offset in practice: findSavedState overwrites it with the snapshot's own
         * index in cachedStates, and the loaders pass that index on through showItems into
         * history.
         */
        int scrollPosition = -1;

        /**
         * The list is copied so that later clearItems calls or reassignments of the activity's
         * items do not empty the snapshot; the ListItem objects themselves stay shared.
         */
        public LibraryState(int type, int paths, ArrayList<ListItem> data, String id) {
            this.libraryType = type;
            this.pathType = paths;
            this.folderId = id;
            this.items = new ArrayList(data);
        }
    }

    /**
     * Long press deletes the item's file for library types 8 and 2 and consumes the event; for any
     * other type it returns false and the press falls through.
     */
    class ImageLongClickListener implements AdapterView.OnItemLongClickListener {
        ImageLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Holds the number of media store rows removed in the device branch; it is shown in
            // the toast.
            int resultCode;
            // In the cached library the category holds a drive-id path. driveBaseName and its
            // extension are used to locate the file with the non-internal lookup.
            if (MabActivityImageLibrary.this.libraryType == 8) {
                String filePath = ((ListItem) MabActivityImageLibrary.this.items.get(position)).getCategory();
                String baseName = DialogUtils.driveBaseName(filePath);
                File file = AppUtils.findLocalFile(MabActivityImageLibrary.this, baseName, AppUtils.getFileExtension(filePath), false);
                if (file != null) {
                    if (file.delete()) {
                        DialogUtils.showShortToast(MabActivityImageLibrary.this, "Cached file delete OK");
                        // Snapshots still list the deleted file, so cachedStates and history are
                        // dropped before reloading.
                        MabActivityImageLibrary.this.cachedStates = null;
                        MabActivityImageLibrary.this.history = null;
                        // If the cache map tracks this base name, its entry is reset to (0, "")
                        // and the map is persisted so it no longer points at the removed file.
                        if (AppPrefs.getInstance().getCache().containsKey(baseName)) {
                            AppPrefs.getInstance().getCache().put(baseName, new IntStringPair(0, ""));
                            MABREST_DriveFileCacheService.persistCacheMap(false);
                        }
                        // Reloads the current library; with cachedStates null the listing is read
                        // again from disk.
                        MabActivityImageLibrary.this.onRegistrationReset();
                    } else {
                        DialogUtils.showShortToast(MabActivityImageLibrary.this, "Cached file delete error");
                    }
                }
                return true;
            } else if (MabActivityImageLibrary.this.libraryType != 2) {
                return false;
            } else {
                // Device items keep the file system path in the title (the _data column) and the
                // media store Uri in the category. The file is deleted first, then its media store
                // row.
                if (new File(((ListItem) MabActivityImageLibrary.this.items.get(position)).getTitle()).delete()) {
                    resultCode = MabActivityImageLibrary.this.getContentResolver().delete(Uri.parse(((ListItem) MabActivityImageLibrary.this.items.get(position)).getCategory()), null, null);
                    DialogUtils.showShortToast(MabActivityImageLibrary.this, "Local file delete OK (" + resultCode + ")");
                    MabActivityImageLibrary.this.cachedStates = null;
                    MabActivityImageLibrary.this.history = null;
                    MabActivityImageLibrary.this.onRegistrationReset();
                } else {
                    // If the file delete fails, the media store row is still removed; the grid is
                    // reloaded only when at least one row went, and the toast reports the row
                    // count.
                    resultCode = MabActivityImageLibrary.this.getContentResolver().delete(Uri.parse(((ListItem) MabActivityImageLibrary.this.items.get(position)).getCategory()), null, null);
                    if (resultCode > 0) {
                        MabActivityImageLibrary.this.cachedStates = null;
                        MabActivityImageLibrary.this.history = null;
                        MabActivityImageLibrary.this.onRegistrationReset();
                    }
                    DialogUtils.showShortToast(MabActivityImageLibrary.this, "No local file or delete error (" + resultCode + ")");
                }
                return true;
            }
        }
    }

    /**
     * Lists the children of getLibraryFolder on Drive. Folders become navigable items with sort
     * key 7, which handleItemSelected turns into library type 7, and files become selectable items
     * with sort key 0.
     */
    class DriveFilesTask extends AsyncLoadTask {
        ArrayList<ListItem> results;

        /**
         * showDialog is forwarded to AsyncLoadTask unchanged; results starts empty and is cleared
         * again in onPreExecute.
         */
        DriveFilesTask(DriveHelper context, boolean showDialog) {
            super(context, showDialog);
            this.results = new ArrayList();
        }

        /**
         * Routes the background result to finishSync on the UI thread.
         */
        @Override
        protected void onPostExecute(Object result) {
            finishSync((Boolean) result);
        }

        /**
         * Progress values arrive as an Object array and are cast back to Integer[] for
         * updateProgress.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        @Override
        protected Boolean doSync(Boolean... params) {
            // updateProgress adds each published value to the bar's current value. This first step
            // takes the bar from the 100 set by showProgress to 200.
            publishProgress(new Integer[]{Integer.valueOf(100)});
            ArrayList<ContentValues> filesToSync = syncOptions.listFiles2(MabActivityImageLibrary.this.getLibraryFolder(), null, MabActivityImageLibrary.this.searchQuery, true);
            // A null listing means the Drive call failed; finishSync then shows the Drive error
            // instead of an empty grid.
            if (filesToSync == null) {
                return Boolean.valueOf(false);
            }
            new SimpleDateFormat(ListDatabase.DATE_FORMAT).format(new Date());
            int count = filesToSync.size();
            if (count > 0) {
                // Spreads about 900 progress units over the files, never less than 1. For example,
                // 4 files give 225 each and 1000 files give 900/1000 = 0, raised to 1. Because the
                // published values add up, the bar can reach its max of 1000, where ProgressBar
                // stops.
                int phaseSize = Math.max(1, 900 / filesToSync.size());
                int x = 0;
                Iterator it = filesToSync.iterator();
                while (it.hasNext()) {
                    ContentValues file = (ContentValues) it.next();
                    publishProgress(new Integer[]{Integer.valueOf(phaseSize * x)});
                    String fileId = file.getAsString("resid");
                    String title = file.getAsString("title");
                    String downloadUrl = file.getAsString("dload");
                    String mimeType = file.getAsString("mime");
                    // Drive marks folders with this mime type rather than a file extension.
                    boolean isFolder = mimeType.equals("application/vnd.google-apps.folder");
                    ListItem sourceItem = new ListItem(x, title);
                    // A nonzero sort key marks a folder; handleItemSelected uses the key itself as
                    // the next libraryType.
                    sourceItem.setSortKey(isFolder ? 7 : 0);
                    if (isFolder) {
                        sourceItem.setLabel(title);
                        // The folder id is kept in author so a click can set folderId from it.
                        sourceItem.setAuthor(fileId);
                        // For folders the category holds a drawable resource id as text, which
                        // serves as the folder icon in the grid.
                        sourceItem.setCategory(String.valueOf(R.drawable.folder_image));
                    } else {
                        // The extension from the title goes into the path built from the file id
                        // below.
                        String extension = AppUtils.getFileExtension(title);
                        if (extension.equals("")) {
                            if (mimeType.equals("image/jpeg")) {
                                extension = "";
                            } else {
                                if (mimeType.equals("image/png")) {
                                    extension = "";
                                } else {
                                    if (mimeType.equals("application/pdf")) {
                                        extension = "";
                                    } else {
                                        if (mimeType.equals("audio/")) {
                                            extension = "";
                                        } else {
                                            if (mimeType.equals("video/")) {
                                                extension = "";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The path is built from the Drive file id plus the extension. Where it is
                        // stored depends on pickerType and must match the field handleItemSelected
                        // reads: category for images, reference for audio, detail for PDF type 2
                        // and video path for type 3. Non-image pickers put an icon resource in
                        // category instead.
                        String filePath = DialogUtils.driveIdFor(fileId + "." + extension);
                        switch (MabActivityImageLibrary.this.pickerType) {
                            case 0:
                                sourceItem.setCategory(filePath);
                                break;
                            case 1:
                                sourceItem.setCategory(String.valueOf(R.drawable.loudspeaker));
                                sourceItem.setReference(filePath);
                                break;
                            case 2:
                                sourceItem.setDetail(filePath);
                                sourceItem.setCategory(String.valueOf(R.drawable.application_pdf));
                                break;
                            case 3:
                                sourceItem.setVideoPath(filePath);
                                sourceItem.setCategory(String.valueOf(R.drawable.device_access_video));
                                break;
                            default:
                                break;
                        }
                    }
                    // Set on every entry, folders included.
                    sourceItem.setDownloadUrl(downloadUrl);
                    this.results.add(sourceItem);
                    x++;
                }
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void finishSync(Boolean success) {
            super.finishSync(success);
            MabActivityImageLibrary.this.hideProgress();
            if (success.booleanValue()) {
                MabActivityImageLibrary.this.items = this.results;
                MabActivityImageLibrary.this.showItems(false, -1);
                return;
            }
            MabActivityImageLibrary.this.showDriveError();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MabActivityImageLibrary.this.showProgress();
            this.results.clear();
        }

        /**
         * Adds values[0] to the bar's current progress instead of setting it, so the steps
         * accumulate.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                MabActivityImageLibrary.this.setProgressValue(Integer.valueOf(MabActivityImageLibrary.this.progressBar.getProgress() + values[0].intValue()));
            }
        }
    }

    /**
     * Fetches the user library for a filter and sort code and shows the returned ListItems as they
     * are, with no conversion.
     */
    class UserLibraryTask extends AsyncLoadTask {
        ArrayList<ListItem> results;
        private final int filterType;
        private final int sortType;

        UserLibraryTask(DriveHelper context, boolean showDialog, int filterType, int sortType) {
            super(context, showDialog);
            this.results = new ArrayList();
            this.filterType = filterType;
            this.sortType = sortType;
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSync((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        /**
         * Every fetched item is copied into results in order; only the progress bar advances per
         * item.
         */
        @Override
        protected Boolean doSync(Boolean... params) {
            publishProgress(new Integer[]{Integer.valueOf(100)});
            ArrayList<ListItem> filesToSync = CatalistApi.getUserLibrary(((DriveUtils.AccountStore) null).loadAccountName(), this.filterType, this.sortType);
            // A null list counts as failure and leads to the Drive error dialog.
            if (filesToSync == null) {
                return Boolean.valueOf(false);
            }
            int count = filesToSync.size();
            if (count > 0) {
                // Same progress spread as the Drive tasks: about 900 units divided by the item
                // count, at least 1 per item.
                int phaseSize = Math.max(1, 900 / filesToSync.size());
                int x = 0;
                Iterator it = filesToSync.iterator();
                while (it.hasNext()) {
                    ListItem sourceItem = (ListItem) it.next();
                    publishProgress(new Integer[]{Integer.valueOf(phaseSize * x)});
                    this.results.add(sourceItem);
                    x++;
                }
            }
            return Boolean.valueOf(true);
        }

        /**
         * Same completion path as DriveFilesTask: on success the fetched list becomes items and is
         * snapshotted; otherwise the Drive error dialog is shown.
         */
        @Override
        protected void finishSync(Boolean success) {
            super.finishSync(success);
            MabActivityImageLibrary.this.hideProgress();
            if (success.booleanValue()) {
                MabActivityImageLibrary.this.items = this.results;
                MabActivityImageLibrary.this.showItems(false, -1);
                return;
            }
            MabActivityImageLibrary.this.showDriveError();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MabActivityImageLibrary.this.showProgress();
            this.results.clear();
        }

        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                MabActivityImageLibrary.this.setProgressValue(Integer.valueOf(MabActivityImageLibrary.this.progressBar.getProgress() + values[0].intValue()));
            }
        }
    }

    /**
     * Like DriveFilesTask, but every entry becomes a selectable file item with sort key 0, so
     * folders returned here cannot be opened from the grid.
     */
    class DriveQueryTask extends AsyncLoadTask {
        ArrayList<ListItem> results;

        DriveQueryTask(DriveHelper context, boolean showDialog) {
            super(context, showDialog);
            this.results = new ArrayList();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSync((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        @Override
        protected Boolean doSync(Boolean... params) {
            publishProgress(new Integer[]{Integer.valueOf(100)});
            ArrayList<ContentValues> filesToSync;
            // When AppContextProvider.flagQ is set, the folder is listed with listFolder and no
            // search query; otherwise listFiles2 is used with searchQuery and a final false where
            // DriveFilesTask passes true.
            if (AppContextProvider.flagQ) {
                filesToSync = syncOptions.listFolder(MabActivityImageLibrary.this.getLibraryFolder(), 1001);
            } else {
                filesToSync = syncOptions.listFiles2(MabActivityImageLibrary.this.getLibraryFolder(), null, MabActivityImageLibrary.this.searchQuery, false);
            }
            if (filesToSync == null) {
                return Boolean.valueOf(false);
            }
            new SimpleDateFormat(ListDatabase.DATE_FORMAT).format(new Date());
            int count = filesToSync.size();
            if (count > 0) {
                int phaseSize = Math.max(1, 900 / filesToSync.size());
                int x = 0;
                Iterator it = filesToSync.iterator();
                while (it.hasNext()) {
                    ContentValues file = (ContentValues) it.next();
                    publishProgress(new Integer[]{Integer.valueOf(phaseSize * x)});
                    String fileId = file.getAsString("resid");
                    String title = file.getAsString("title");
                    String downloadUrl = file.getAsString("dload");
                    ListItem sourceItem = new ListItem(x, title);
                    // Fixed at 0, so a click always selects rather than navigates.
                    sourceItem.setSortKey(0);
                    String extension = AppUtils.getFileExtension(title);
                    if (extension.equals("")) {
                        // The mime type is read only when the title has no extension of its own.
                        String mimeType = file.getAsString("mime");
                        if (mimeType.equals("image/jpeg")) {
                            extension = "";
                        } else {
                            if (mimeType.equals("image/png")) {
                                extension = "";
                            } else {
                                if (mimeType.equals("application/pdf")) {
                                    extension = "";
                                } else {
                                    if (mimeType.equals("audio/")) {
                                        extension = "";
                                    } else {
                                        if (mimeType.equals("video/")) {
                                            extension = "";
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Built and stored per pickerType exactly as in DriveFilesTask, so
                    // handleItemSelected finds the path in the expected field.
                    String filePath = DialogUtils.driveIdFor(fileId + "." + extension);
                    switch (MabActivityImageLibrary.this.pickerType) {
                        case 0:
                            sourceItem.setCategory(filePath);
                            break;
                        case 1:
                            sourceItem.setCategory(String.valueOf(R.drawable.loudspeaker));
                            sourceItem.setReference(filePath);
                            break;
                        case 2:
                            sourceItem.setDetail(filePath);
                            sourceItem.setCategory(String.valueOf(R.drawable.application_pdf));
                            break;
                        case 3:
                            sourceItem.setVideoPath(filePath);
                            sourceItem.setCategory(String.valueOf(R.drawable.device_access_video));
                            break;
                        default:
                            break;
                    }
                    sourceItem.setDownloadUrl(downloadUrl);
                    this.results.add(sourceItem);
                    x++;
                }
            }
            return Boolean.valueOf(true);
        }

        /**
         * Hides progress, then either replaces items and snapshots them, or shows the Drive error
         * dialog.
         */
        @Override
        protected void finishSync(Boolean success) {
            super.finishSync(success);
            MabActivityImageLibrary.this.hideProgress();
            if (success.booleanValue()) {
                MabActivityImageLibrary.this.items = this.results;
                MabActivityImageLibrary.this.showItems(false, -1);
                return;
            }
            MabActivityImageLibrary.this.showDriveError();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MabActivityImageLibrary.this.showProgress();
            this.results.clear();
        }

        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                MabActivityImageLibrary.this.setProgressValue(Integer.valueOf(MabActivityImageLibrary.this.progressBar.getProgress() + values[0].intValue()));
            }
        }
    }

    /**
     * The views must be looked up before onRegistrationReset runs, because the loaders and
     * showProgress use gridView and the progress views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mab_activity_image_library);
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(false);
        setDriveEnabled(false);
        // Defaults to 0 when the caller sets no "EX_MT" extra.
        this.pickerType = getIntent().getIntExtra("EX_MT", 0);
        this.progressContainer = (LinearLayout) findViewById(R.id.ll_ma_mod_agg_progbar);
        this.libraryContainer = (LinearLayout) findViewById(R.id.ll_lib_image_panel);
        this.progressBar = (ProgressBar) findViewById(R.id.mab_agg_prog_bar);
        this.progressLabel = (TextView) findViewById(R.id.tv_progbar_label);
        // Picker type 4 shows only the folder selector: the library panel is hidden and no grid
        // listener or loader is set up.
        if (this.pickerType == 4) {
            showFragment();
            this.libraryContainer.setVisibility(8);
        } else {
            // Cache mode forces library type 8 with path type 3; the Drive extra forces type 3
            // with path type 1. Both skip the remembered last library.
            if (getIntent().getBooleanExtra("EX_IL_CACHE", false)) {
                this.libraryType = 8;
                this.pathType = 3;
                this.selectedPathType = 3;
            } else if (getIntent().getBooleanExtra("EX_IL_DRIVE", false)) {
                this.libraryType = 3;
                this.pathType = 1;
                this.selectedPathType = 1;
            } else {
                // Start in the last used library when Drive can be used, otherwise on the device
                if (this.pickerType == 1) {
                    // Picker type 2 matches none of these branches, so its libraryType keeps the
                    // field default of 0.
                    this.libraryType = canUseDevice() ? AppUtils.LibraryPrefs.getLastLibraryType(this.pickerType, 10) : 2;
                } else if (this.pickerType == 0) {
                    this.libraryType = canUseDevice() ? AppUtils.LibraryPrefs.getLastLibraryType(this.pickerType, 4) : 2;
                } else if (this.pickerType == 3) {
                    this.libraryType = canUseDevice() ? AppUtils.LibraryPrefs.getLastLibraryType(this.pickerType, 11) : 2;
                }
                // Example: picker type 0 with canUseDevice false gives library type 2, so path
                // type 2 (content Uris). With canUseDevice true and a remembered type of 3, path
                // type is 1. Types 12 and 8 always use path type 3.
                boolean useDevicePath = !canUseDevice() || this.libraryType == 2;
                if (this.libraryType != 12 && this.libraryType != 8) {
                    this.pathType = useDevicePath ? 2 : 1;
                } else {
                    this.pathType = 3;
                }
                this.selectedPathType = this.pathType;
            }
            this.gridView = (GridView) findViewById(R.id.gv_mab_image_lib);
            this.gridView.setOnItemClickListener(this);
            this.gridView.setOnItemLongClickListener(new ImageLongClickListener());
            this.extraText = (TextView) findViewById(R.id.tv_extra_text);
            this.titleView = (TextView) findViewById(R.id.tv_selected_lib_image_title);
            this.headingView = (TextView) findViewById(R.id.tv_image_heading);
            this.selectedImageView = (ImageView) findViewById(R.id.iv_selected_lib_image);
            // Saved values override the choice made from the intent, and they are restored before
            // onRegistrationReset so the reload targets the library shown before recreation.
            // Cached listings are not saved, so that reload fetches afresh.
            if (savedInstanceState != null) {
                this.selectedAudioPath = savedInstanceState.getString("mSelectedAudioPath");
                this.selectedImagePath = savedInstanceState.getString("mSelectedImagePath");
                this.selectedPdfPath = savedInstanceState.getString("mSelectedPDFPath");
                this.selectedVideoPath = savedInstanceState.getString("mSelectedVideoPath");
                this.selectedTitle = savedInstanceState.getString("mSelectedTitle");
                this.folderId = savedInstanceState.getString("mSelectedDriveFolderId");
                this.libraryType = savedInstanceState.getInt("mLibraryType");
                this.pathType = savedInstanceState.getInt("mPathType");
                this.selectedPathType = savedInstanceState.getInt("mSelectedPathType");
            }
            // In cache mode taps are ignored in onItemClick, so the selection panel is hidden and
            // only long-press deletion is offered.
            if (getIntent().getBooleanExtra("EX_IL_CACHE", false)) {
                this.libraryContainer.setVisibility(8);
            }
            onRegistrationReset();
        }
    }

    /**
     * Sets the action bar title from libraryType and shows extraText only for types 2, 8 and 12.
     * For types 3 and 7 the title depends on whether pickerType is 1.
     */
    private void onComplete() {
        int titleId;
        int labelVis;
        switch (this.libraryType) {
            case 0:
                titleId = R.string.mab_image_library;
                labelVis = 0;
                break;
            case 1:
            case 4:
            case 5:
                titleId = R.string.mab_image_lib_pixabay;
                labelVis = 0;
                break;
            case 2:
                titleId = R.string.mab_image_lib_device;
                labelVis = 1;
                break;
            case 3:
            case 7:
                if (this.pickerType == 1) {
                    titleId = R.string.mab_image_lib_drive_audio;
                } else {
                    titleId = R.string.mab_image_lib_drive;
                }
                labelVis = 0;
                break;
            case 6:
                titleId = R.string.mab_image_lib_drive_fldrs;
                labelVis = 0;
                break;
            case 8:
            case 12:
                titleId = R.string.mab_image_lib_cached;
                labelVis = 1;
                break;
            case 9:
                titleId = R.string.mab_image_lib_user;
                labelVis = 0;
                break;
            case 10:
                titleId = R.string.mab_audio_lib_user;
                labelVis = 0;
                break;
            default:
                titleId = 0;
                labelVis = 0;
                break;
        }
        // Visibility values 0 and 8 are View.VISIBLE and View.GONE.
        if (this.extraText != null) {
            if (labelVis != 0) {
                this.extraText.setVisibility(0);
            } else {
                this.extraText.setVisibility(8);
            }
        }
        this.actionBar.setTitle(getString(titleId));
    }

    /**
     * Sets the selection heading from the source of the current listing; handleItemSelected calls
     * it after each selection.
     */
    private void onPasswordChanged() {
        int stringId;
        switch (this.libraryType) {
            case 0:
                stringId = R.string.general_image;
                break;
            case 1:
            case 4:
            case 5:
                stringId = R.string.mab_image_lib_hdng_pixabay;
                break;
            case 2:
            case 8:
                stringId = R.string.mab_image_lib_hdng_device;
                break;
            case 3:
            case 6:
            case 7:
                stringId = R.string.mab_image_lib_hdng_drive;
                break;
            case 9:
                stringId = R.string.mab_image_lib_hdng_user;
                break;
            case 10:
            case 12:
                stringId = R.string.mab_audio_lib_hdng_user;
                break;
            default:
                stringId = 0;
                break;
        }
        this.headingView.setText(getString(stringId));
    }

    /**
     * Central reload path. It empties the grid, updates the title, then proceeds only if
     * onDetached allows. It remembers the library choice (except in cache mode), clears folderId
     * for types that start at a fixed folder, and dispatches to the loader for libraryType.
     */
    private void onRegistrationReset() {
        clearItems();
        onComplete();
        // For type 3 with no Drive folder configured for this picker, onDetached shows a warning
        // and the folder selector, and nothing is loaded.
        if (onDetached(this.libraryType)) {
            if (!getIntent().getBooleanExtra("EX_IL_CACHE", false)) {
                switch (this.libraryType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        // Types 5 and 7, reached only by opening a folder, are left out, so
                        // opening a folder does not change the remembered library.
                        logLibraryUse();
                        break;
                    default:
                        break;
                }
            }
            switch (this.libraryType) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                    // Types 3, 5 and 7 keep folderId because getLibraryFolder reads it for 5 and
                    // 7. With folderId null, type 6 lists "root", and findSavedState matches the
                    // first snapshot of the same type and path whatever its folder.
                    this.folderId = null;
                    break;
                default:
                    break;
            }
            switch (this.libraryType) {
                case 1:
                case 5:
                case 7:
                    // Types 1, 5 and 7 use the flat DriveQueryTask, types 3 and 6 the folder-aware
                    // DriveFilesTask, and type 4 lists only folders. Types without a case, such as
                    // 0 and 11, load nothing and leave the grid cleared.
                    loadDriveFilesByQuery(onRegistrationComplete());
                    break;
                case 2:
                    loadDeviceImages();
                    break;
                case 3:
                case 6:
                    loadDriveFiles(onRegistrationComplete());
                    break;
                case 4:
                    loadDriveFolders(false);
                    break;
                case 8:
                    loadCachedImages();
                    break;
                case 9:
                    loadDriveItems(2, 4);
                    break;
                case 10:
                    loadDriveItems(1, 0);
                    break;
                case 12:
                    loadRecordings();
                    break;
            }
        }
    }

    /**
     * Returns the search argument for the Drive query loaders, chosen by pickerType; picker types
     * outside 0 to 3 keep the initial value.
     */
    private String onRegistrationComplete() {
        String searchTerms = "";
        switch (this.pickerType) {
            case 0:
                searchTerms = "";
                break;
            case 1:
                searchTerms = "";
                break;
            case 2:
                searchTerms = "";
                break;
            case 3:
                searchTerms = "";
                break;
        }
        return searchTerms;
    }

    /**
     * Returns false only for library type 3 when getDriveFolderPath gives an empty string for this
     * picker. In that case it shows an error dialog with caller id 0 (which onPositive ignores)
     * and opens the folder selector so a folder can be chosen.
     */
    private boolean onDetached(int libraryType) {
        if (libraryType == 3 && getDriveFolderPath().equals("")) {
            ConfirmDialogBase warningDialog = new ConfirmDialogBase(getString(R.string.general_input_error_title), getString(R.string.google_drive_no_img_folder_message), this, 0, 0L, false);
            Bundle arguments = new Bundle();
            arguments.putBoolean("", false);
            warningDialog.setArguments(arguments);
            warningDialog.show(getSupportFragmentManager().beginTransaction(), "");
            showFragment();
            return false;
        }
        return true;
    }

    /**
     * Reuses a matching snapshot when there is one. Otherwise it stores the query and starts
     * DriveFilesTask, with the dialog flag set only for library type 6.
     */
    private void loadDriveFiles(String searchQuery) {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        this.searchQuery = searchQuery;
        new DriveFilesTask(null, this.libraryType != 6 ? false : true).execute(new Void[0]);
    }

    /**
     * Maps pickerType to the folder key passed to AppUtils.getFolderId: 0 to 2, 1 to 1, 2 to 14
     * and 3 to 3. Other picker types get an empty string, which getLibraryFolder turns into
     * "root".
     */
    private String getDriveFolderPath() {
        String fullPath = "";
        switch (this.pickerType) {
            case 0:
                fullPath = AppUtils.getFolderId(2);
                break;
            case 1:
                fullPath = AppUtils.getFolderId(1);
                break;
            case 2:
                fullPath = AppUtils.getFolderId(14);
                break;
            case 3:
                fullPath = AppUtils.getFolderId(3);
                break;
        }
        return fullPath;
    }

    /**
     * Hosts FolderSelectFragment inside the progress container and makes that container visible.
     * The fragment is created once, with the same type mapping as getDriveFolderPath plus 4 to 15,
     * and the progress bar and label are hidden so only it shows; later calls reshow the instance
     * found by tag.
     */
    private void showFragment() {
        this.progressContainer.setVisibility(0);
        if (getFragment() == null) {
            int type = 0;
            switch (this.pickerType) {
                case 0:
                    type = 2;
                    break;
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 14;
                    break;
                case 3:
                    type = 3;
                    break;
                case 4:
                    type = 15;
                    break;
            }
            FolderSelectFragment fragment = FolderSelectFragment.newInstance(type);
            if (this.progressBar != null) {
                this.progressBar.setVisibility(8);
            }
            if (this.progressLabel != null) {
                this.progressLabel.setVisibility(8);
            }
            // Added under the tag that getFragment looks up. Because hideProgress hides this
            // container, finishing a load also hides the fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.ll_ma_mod_agg_progbar, fragment, "").commit();
            return;
        }
        getSupportFragmentManager().beginTransaction().show(getFragment()).commit();
    }

    /**
     * Reacts only to caller id 23, by opening the Drive settings screen; the dialogs built here
     * pass caller id 0.
     */
    @Override // uk.co.tellefen.listengine.BaseConfirmDialog.ConfirmListener
    public void onPositive(String tag, int callerId, long start) {
        if (callerId == 23) {
            startActivity(new Intent(this, MabActivityDriveSettings.class));
        }
    }

    @Override // uk.co.tellefen.listengine.BaseConfirmDialog.ConfirmListener
    public void onNegative(String tag, int callerId, long start) {
    }

    /**
     * Returns null until showFragment has added the fragment. The accept branch for picker type 4
     * dereferences the result directly, so that menu is only usable after the fragment exists.
     */
    private FolderSelectFragment getFragment() {
        return (FolderSelectFragment) getSupportFragmentManager().findFragmentByTag("");
    }

    /**
     * Same pattern as the other loaders: restore a matching snapshot, or fetch with the given
     * filter and sort codes in UserLibraryTask.
     */
    private void loadDriveItems(int filterType, int sortType) {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        new UserLibraryTask(null, false, filterType, sortType).execute(new Void[0]);
    }

    /**
     * Empties the current list object in place. Snapshots hold their own copies and are
     * unaffected. The adapter, built from this list in showItems, is then notified and asked to
     * clear its pending tasks.
     */
    private void clearItems() {
        this.items.clear();
        if (this.gridView != null) {
            if (this.gridView.getAdapter() != null) {
                ((LabelledListAdapter) this.gridView.getAdapter()).notifyDataSetChanged();
                ((LabelledListAdapter) this.gridView.getAdapter()).clearTasks();
            }
        }
    }

    /**
     * Runs on the UI thread. It makes two passes over the cache folder, one for jpg and one for
     * png, and appends an item per file. The ListItem ids restart at 0 in each pass.
     */
    private void loadCachedImages() {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        showProgress();
        this.items.clear();
        for (int x = 1; x < 3; x++) {
            String fileExt;
            if (x == 1) {
                fileExt = "jpg";
            } else {
                fileExt = "png";
            }
            // The final false here differs from the true used by loadRecordings.
            ArrayList<String> filesToCheck = AppUtils.listFiles(new File(AppUtils.getCacheFolder((Context) this, false)), "", fileExt, true, false);
            if (filesToCheck != null) {
                int count = filesToCheck.size();
                if (count > 0) {
                    // Sets absolute progress values: with 10 files the bar goes 0, 90, ... 810
                    // within a pass, and the png pass starts again from 0.
                    int phaseSize = Math.max(1, 900 / count);
                    int y = 0;
                    while (y < count) {
                        setProgressValue(Integer.valueOf(phaseSize * y));
                        // The category holds a drive-id path, so showPreview and the long-press
                        // delete can find the file again by base name and extension.
                        String localPath = DialogUtils.driveIdFor((String) filesToCheck.get(y));
                        ListItem item = new ListItem(y, (String) filesToCheck.get(y));
                        item.setSortKey(0);
                        item.setCategory(localPath);
                        this.items.add(item);
                        y++;
                    }
                }
            }
        }
        // Called even when both passes find nothing, so showEmptyState runs and the empty listing
        // is still snapshotted.
        showItems(false, -1);
        hideProgress();
    }

    /**
     * Collects files in the cache folder for three extensions in turn: the first from this list,
     * then wav, then the app's recording extension. Each file path goes into reference, which the
     * audio picker returns.
     */
    private void loadRecordings() {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        showProgress();
        this.items.clear();
        // Three passes; an extension found by more than one pass yields duplicate items.
        for (int x = 1; x <= 3; x++) {
            String fileExt;
            if (x == 1) {
                fileExt = "";
            } else if (x == 2) {
                fileExt = "wav";
            } else {
                fileExt = getString(R.string.app_sound_recording_file_extension);
            }
            ArrayList<String> filesToCheck = AppUtils.listFiles(new File(AppUtils.getCacheFolder((Context) this, false)), "", fileExt, true, true);
            if (filesToCheck != null) {
                int count = filesToCheck.size();
                if (count > 0) {
                    int phaseSize = Math.max(1, 900 / count);
                    int y = 0;
                    while (y < count) {
                        setProgressValue(Integer.valueOf(phaseSize * y));
                        ListItem item = new ListItem(y, (String) filesToCheck.get(y));
                        item.setSortKey(0);
                        item.setReference((String) filesToCheck.get(y));
                        this.items.add(item);
                        y++;
                    }
                }
            }
        }
        showItems(false, -1);
        hideProgress();
    }

    /**
     * Lists device gallery images through MediaStore. Without the write-storage permission the
     * grid stays cleared, showItems is skipped and only the progress bar is hidden.
     */
    private void loadDeviceImages() {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        String[] projection = new String[]{"_id", "_data"};
        showProgress();
        this.items.clear();
        if (new PermissionHelper().isPermissionGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "");
            if (imagecursor != null) {
                int column_index = imagecursor.getColumnIndex("_id");
                int count = imagecursor.getCount();
                // The inner Math.max guards the division when the cursor is empty, where count 0
                // would divide by zero; 0 rows give phaseSize 900 and the loop does not run.
                int phaseSize = Math.max(1, 900 / Math.max(1, count));
                for (int i = 0; i < count; i++) {
                    setProgressValue(Integer.valueOf(phaseSize * i));
                    imagecursor.moveToPosition(i);
                    int id = imagecursor.getInt(column_index);
                    // _data is the file system path. It becomes the title, which the long-press
                    // handler deletes as a file.
                    String data = imagecursor.getString(imagecursor.getColumnIndexOrThrow("_data"));
                    ListItem item = new ListItem(i, data);
                    item.setSortKey(0);
                    // Same Uri as EXTERNAL_CONTENT_URI with the row id appended; showPreview
                    // parses it for path type 2.
                    item.setCategory("content://media/external/images/media/" + String.valueOf(id));
                    this.items.add(item);
                }
                // The cursor is closed before showItems, which needs only the built list.
                imagecursor.close();
                showItems(false, -1);
            }
        }
        hideProgress();
    }

    /**
     * Returns the Drive folder the tasks list. Types 1 and 4 use a string resource chosen by
     * AppContextProvider.flagQ. Type 3 uses the configured folder or "root", types 5, 7, 9 and 10
     * use folderId (possibly null), and type 6 uses folderId or "root". Any other type returns an
     * empty string.
     */
    private String getLibraryFolder() {
        String outPath = "";
        switch (this.libraryType) {
            case 1:
            case 4:
                if (AppContextProvider.flagQ) {
                    outPath = getString(R.string.mab_image_library_folder);
                    break;
                } else {
                    outPath = getString(R.string.mab_drive_lib_driveid_stock_images_pixabay);
                    break;
                }
            case 3:
                outPath = getDriveFolderPath();
                if (outPath.equals("")) {
                    outPath = "root";
                    break;
                }
                break;
            case 5:
            case 7:
            case 9:
            case 10:
                outPath = this.folderId;
                break;
            case 6:
                outPath = this.folderId == null ? "root" : this.folderId;
                break;
        }
        return outPath;
    }

    /**
     * Restores a matching snapshot, or stores the query and starts DriveQueryTask without a
     * dialog.
     */
    private void loadDriveFilesByQuery(String searchQuery) {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        this.searchQuery = searchQuery;
        new DriveQueryTask(null, false).execute(new Void[0]);
    }

    /**
     * Redraws the current selection preview, builds a new adapter over items and records the
     * listing. A fresh load is snapshotted and its index pushed; a restore pushes the index it was
     * found at, unless a back press caused it. Example: type 6 opens as state 0 with history [0];
     * opening a folder gives state 1 and history [0, 1]; back then restores state 0 and leaves
     * history [0].
     */
    private void showItems(boolean fromCache, int savedScrollPos) {
        // Only the preview for pickerType is refreshed. An image path gets a real preview, while
        // PDF, video and audio get a fixed icon.
        if (this.pickerType == 0) {
            if (this.selectedImagePath != null) {
                showPreview(this.selectedImagePath);
            }
        } else {
            if (this.pickerType == 2) {
                if (this.selectedPdfPath != null) {
                    this.selectedImageView.setImageResource(R.drawable.application_pdf);
                }
            } else {
                if (this.pickerType == 3) {
                    if (this.selectedVideoPath != null) {
                        this.selectedImageView.setImageResource(R.drawable.device_access_video);
                    }
                } else {
                    if (this.pickerType == 1) {
                        if (this.selectedAudioPath != null) {
                            this.selectedImageView.setImageResource(R.drawable.loudspeaker);
                        }
                    }
                }
            }
        }
        if (!(this.selectedTitle == null || this.titleView == null)) {
            this.titleView.setText(this.selectedTitle);
        }
        this.gridAdapter = new LabelledListAdapter(this, R.layout.mab_list_mmitem_grid_cell_image, R.id.tl_row_id, this.items, false, false, false, null);
        // Path type 1 listings come from Drive and use the adapter's large-image mode.
        if (this.pathType == 1) {
            this.gridAdapter.enableLargeImages();
        }
        this.gridAdapter.setSelectable(false);
        this.gridAdapter.setEditable(false);
        // An empty result still gets an adapter and a snapshot, so going back to it does not
        // trigger another fetch.
        if (this.items.size() == 0) {
            showEmptyState();
        }
        this.gridView.setAdapter(this.gridAdapter);
        if (!fromCache) {
            saveState();
        } else if (!this.restoringState) {
            pushHistory(savedScrollPos);
        }
        this.restoringState = false;
    }

    /**
     * Shows the empty-listing dialog, reusing the one tagged "NO_RES" if present. It then opens
     * the folder selector, except for types 5, 6 and 7, whose listings come from folder
     * navigation.
     */
    private void showEmptyState() {
        androidx.fragment.app.DialogFragment emptyDialog = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("NO_RES");
        androidx.fragment.app.FragmentTransaction libTransaction = getSupportFragmentManager().beginTransaction();
        if (emptyDialog == null) {
            libTransaction.add(new ConfirmDialogBase(getString(R.string.list_empty_message), getString(R.string.mab_lib_empty_message), null, 0, 0L, false), "NO_RES");
        } else {
            libTransaction.show(emptyDialog);
        }
        // commitAllowingStateLoss lets this run from a task completion that may arrive after the
        // activity state was saved, without throwing.
        libTransaction.commitAllowingStateLoss();
        if (!(this.libraryType == 6 || this.libraryType == 7)) {
            if (this.libraryType != 5) {
                showFragment();
            }
        }
    }

    /**
     * Recreates the list when a refresh or delete has set it to null.
     */
    private void pushHistory(int savedScrollPos) {
        if (this.history == null) {
            this.history = new ArrayList();
        }
        this.history.add(Integer.valueOf(savedScrollPos));
    }

    /**
     * The new snapshot's index is size - 1, which becomes the top of history.
     */
    private void saveState() {
        if (this.cachedStates == null) {
            this.cachedStates = new ArrayList();
        }
        this.cachedStates.add(new LibraryState(this.libraryType, this.pathType, this.items, this.folderId));
        pushHistory(this.cachedStates.size() - 1);
    }

    /**
     * Sets an absolute value. The Drive tasks instead add onto the current value through their
     * updateProgress.
     */
    private void setProgressValue(Integer value) {
        this.progressBar.setProgress(value.intValue());
    }

    /**
     * Hides the container as well, and with it any folder-select fragment hosted there.
     */
    private void hideProgress() {
        this.progressContainer.setVisibility(8);
        this.progressBar.setVisibility(8);
        this.progressLabel.setVisibility(8);
    }

    /**
     * Progress runs from 0 to 1000 and starts at 100, leaving the loaders' roughly 900-unit spread
     * for the rest.
     */
    private void showProgress() {
        this.progressContainer.setVisibility(0);
        this.progressBar.setVisibility(0);
        this.progressLabel.setVisibility(0);
        this.progressBar.setMax(1000);
        setProgressValue(Integer.valueOf(100));
    }

    /**
     * In cache mode taps do nothing; only the long-press delete acts.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (!getIntent().getBooleanExtra("EX_IL_CACHE", false)) {
            handleItemSelected(adapterView, v, position, id);
        }
    }

    /**
     * Shows a preview for path, read according to pathType. Types 1 and 3 look up a local file by
     * drive base name and extension (internal storage only for type 1), then load a 240-size
     * bitmap from it. Type 2 treats path as a content Uri. A missing file, a null or recycled
     * bitmap, or an IOException leaves the previous preview in place.
     */
    private void showPreview(String path) {
        switch (this.pathType) {
            case 1:
            case 3:
                boolean isInternal;
                if (this.pathType == 1) {
                    isInternal = true;
                } else {
                    isInternal = false;
                }
                File imageFile = AppUtils.findLocalFile(this, DialogUtils.driveBaseName(path), AppUtils.getFileExtension(path), isInternal);
                if (imageFile != null) {
                    try {
                        Bitmap previewBitmap = DialogUtils.loadBitmapFromUri(this, AppUtils.toFileUri(imageFile.getAbsolutePath()), 240, true);
                        if (previewBitmap != null && !previewBitmap.isRecycled()) {
                            this.selectedImageView.setImageBitmap(previewBitmap);
                            return;
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case 2:
                try {
                    Uri uri = Uri.parse(path);
                    Bitmap previewBitmap2 = DialogUtils.loadBitmapFromUri(this, uri, 240, true);
                    if (!previewBitmap2.isRecycled()) {
                        this.selectedImageView.setImageBitmap(previewBitmap2);
                        return;
                    }
                    return;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * A nonzero sort key marks a folder. Its id becomes folderId and the key becomes libraryType:
     * 5 for folders listed under type 4, 7 for other Drive folders. Then the grid reloads.
     * Otherwise the item is selected and its path read from the field the loaders wrote for this
     * pickerType.
     */
    private void handleItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
        if (this.items.get(position).getSortKey() != 0) {
            this.folderId = this.items.get(position).getAuthor();
            this.libraryType = this.items.get(position).getSortKey();
            onRegistrationReset();
            return;
        }
        // Null before the options menu has been created.
        if (this.acceptMenuItem != null) {
            this.acceptMenuItem.setVisible(true);
        }
        if (this.pickerType == 0) {
            String imagePath = this.items.get(position).getCategory();
            showPreview(imagePath);
            this.selectedImagePath = imagePath;
        } else if (this.pickerType == 2) {
            String pdfPath = this.items.get(position).getDetail();
            this.selectedImageView.setImageResource(R.drawable.application_pdf);
            this.selectedPdfPath = pdfPath;
        } else if (this.pickerType == 1) {
            String audioPath = this.items.get(position).getReference();
            this.selectedImageView.setImageResource(R.drawable.loudspeaker);
            this.selectedAudioPath = audioPath;
        } else if (this.pickerType == 3) {
            String videoPath = this.items.get(position).getVideoPath();
            this.selectedImageView.setImageResource(R.drawable.device_access_video);
            this.selectedVideoPath = videoPath;
        }
        this.selectedTitle = this.items.get(position).getTitle();
        // Fixes the path type that the accept action reports for this selection.
        this.selectedPathType = this.pathType;
        this.titleView.setText(this.selectedTitle);
        // Updates the heading to name the source the selection came from.
        onPasswordChanged();
    }

    /**
     * Keys mirror the reads in onCreate. Items, cachedStates and history are not saved, so after
     * recreation the listing is fetched again and back navigation starts over.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("mSelectedAudioPath", this.selectedAudioPath);
        savedInstanceState.putString("mSelectedImagePath", this.selectedImagePath);
        savedInstanceState.putString("mSelectedPDFPath", this.selectedPdfPath);
        savedInstanceState.putString("mSelectedVideoPath", this.selectedVideoPath);
        savedInstanceState.putString("mSelectedTitle", this.selectedTitle);
        savedInstanceState.putString("mSelectedDriveFolderId", this.folderId);
        savedInstanceState.putInt("mSelectedPathType", this.selectedPathType);
        savedInstanceState.putInt("mLibraryType", this.libraryType);
        savedInstanceState.putInt("mPathType", this.pathType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Picker type 4 gets OK and cancel only. Other pickers get their own menu, with accept shown
     * only when a matching selection exists. Source items are hidden when canUseDevice is false or
     * in cache mode, and non-Drive sources are hidden for "EX_IL_DRIVE_ONLY".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.pickerType == 4) {
            getMenuInflater().inflate(R.menu.mab_ok_cancel_menu, menu);
        } else {
            if (this.pickerType == 1) {
                getMenuInflater().inflate(R.menu.mab_audio_lib_menu, menu);
            } else {
                if (this.pickerType == 2) {
                    getMenuInflater().inflate(R.menu.mab_pdf_lib_menu, menu);
                } else {
                    if (this.pickerType == 3) {
                        getMenuInflater().inflate(R.menu.mab_video_lib_menu, menu);
                    } else {
                        if (this.pickerType == 0) {
                            getMenuInflater().inflate(R.menu.mab_image_lib_menu, menu);
                        }
                    }
                }
            }
            this.acceptMenuItem = menu.findItem(R.id.menu_img_lib_accept);
            if (this.pickerType == 0) {
                this.acceptMenuItem.setVisible(this.selectedImagePath != null);
            } else {
                if (this.pickerType == 1) {
                    this.acceptMenuItem.setVisible(this.selectedAudioPath != null);
                } else {
                    if (this.pickerType == 2) {
                        this.acceptMenuItem.setVisible(this.selectedPdfPath != null);
                    } else {
                        if (this.pickerType == 3) {
                            this.acceptMenuItem.setVisible(this.selectedVideoPath != null);
                        }
                    }
                }
            }
            // Some of these ids are absent from some menu resources, so findItem can return null;
            // each use below checks for that.
            this.driveFoldersMenuItem = menu.findItem(R.id.menu_img_lib_type_drive_fldrs);
            this.driveMenuItem = menu.findItem(R.id.menu_img_lib_type_drive);
            this.myDriveMenuItem = menu.findItem(R.id.menu_img_lib_my_gdrive_fldr);
            this.pixabayFoldersMenuItem = menu.findItem(R.id.menu_img_lib_type_pixabay_fldrs);
            this.mabAttachMenuItem = menu.findItem(R.id.menu_img_lib_type_mab_attach);
            this.deviceMenuItem = menu.findItem(R.id.menu_img_lib_type_device);
            this.cachedMenuItem = menu.findItem(R.id.menu_img_lib_type_cached);
            if (!canUseDevice() || getIntent().getBooleanExtra("EX_IL_CACHE", false)) {
                if (this.driveFoldersMenuItem != null) {
                    this.driveFoldersMenuItem.setVisible(false);
                }
                if (this.driveMenuItem != null) {
                    this.driveMenuItem.setVisible(false);
                }
                if (this.myDriveMenuItem != null) {
                    this.myDriveMenuItem.setVisible(false);
                }
                if (this.pixabayFoldersMenuItem != null) {
                    this.pixabayFoldersMenuItem.setVisible(false);
                }
                if (this.deviceMenuItem != null) {
                    this.deviceMenuItem.setVisible(false);
                }
            }
            if (getIntent().getBooleanExtra("EX_IL_DRIVE_ONLY", false)) {
                if (this.mabAttachMenuItem != null) {
                    this.mabAttachMenuItem.setVisible(false);
                }
                if (this.pixabayFoldersMenuItem != null) {
                    this.pixabayFoldersMenuItem.setVisible(false);
                }
                if (this.deviceMenuItem != null) {
                    this.deviceMenuItem.setVisible(false);
                }
                if (this.cachedMenuItem != null) {
                    this.cachedMenuItem.setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * Handles accept and cancel for both menus, refresh, and switching sources. Switches go
     * through onRegistrationReset, and most are skipped when the requested type and path are
     * already shown. The method always returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent result = new Intent();
        // Picker type 4 result: the fragment's folder id and name, path type 1, and the caller's
        // EX_PROP_TYPE echoed back. -1 is RESULT_OK.
        if (id == R.id.menu_mab_accept) {
            this.selectedItemKey = getFragment().getEnteredFolderId();
            result.putExtra("", this.selectedItemKey);
            this.selectedTitle = getFragment().getFolderName();
            result.putExtra("EX_CUSTOM_TITLE", this.selectedTitle);
            result.putExtra("EX_PATH_TYPE", 1);
            result.putExtra("EX_PROP_TYPE", getIntent().getIntExtra("EX_PROP_TYPE", -1));
            setResult(-1, result);
            finish();
        } else if (id == R.id.menu_mab_cancel) {
            finish();
        } else if (id == R.id.menu_img_lib_accept) {
            // Returns the selection field for pickerType together with its title and the path type
            // captured at selection; EX_PROP_TYPE is echoed so the caller can tell which request
            // this answers.
            if (this.pickerType == 0) {
                result.putExtra("EX_IMG_PATH", this.selectedImagePath);
            } else {
                if (this.pickerType == 1) {
                    result.putExtra("", this.selectedAudioPath);
                } else {
                    if (this.pickerType == 2) {
                        result.putExtra("EX_PDF_PATH", this.selectedPdfPath);
                    } else {
                        if (this.pickerType == 3) {
                            result.putExtra("", this.selectedVideoPath);
                        } else {
                            if (this.pickerType == 4) {
                                result.putExtra("", this.selectedItemKey);
                            }
                        }
                    }
                }
            }
            result.putExtra("EX_IMG_TITLE", this.selectedTitle);
            result.putExtra("EX_PATH_TYPE", this.selectedPathType);
            result.putExtra("EX_PROP_TYPE", getIntent().getIntExtra("EX_PROP_TYPE", -1));
            setResult(-1, result);
            finish();
        } else if (id == R.id.menu_img_lib_refresh) {
            // Dropping snapshots and history forces the reload to fetch again. The folder
            // selector's choice is saved and the selector hidden first.
            this.cachedStates = null;
            this.history = null;
            FolderSelectFragment fragment = getFragment();
            if (fragment != null) {
                fragment.saveSelection();
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            }
            onRegistrationReset();
        } else if (id == R.id.menu_img_lib_cancel) {
            // Result code 0 is RESULT_CANCELED, and path type 0 is sent with it.
            result.putExtra("EX_PATH_TYPE", 0);
            setResult(0, result);
            finish();
        } else if (id == R.id.menu_img_lib_type_device) {
            // Switches only when checkPermission passes and device images are not already shown
            // with path type 2.
            if (new PermissionHelper().checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 0) && (this.pathType != 2 || this.libraryType != 2)) {
                this.pathType = 2;
                this.libraryType = 2;
                onRegistrationReset();
            }
        } else if (id == R.id.menu_img_lib_type_pixabay_fldrs) {
            if (this.pathType != 1 || this.libraryType != 4) {
                this.pathType = 1;
                this.libraryType = 4;
                onRegistrationReset();
            }
        } else if (id == R.id.menu_img_lib_type_drive) {
            // Saves and hides the folder selector, then reloads type 3 even if it is already
            // shown.
            FolderSelectFragment fragment2 = getFragment();
            if (fragment2 != null) {
                fragment2.saveSelection();
                getSupportFragmentManager().beginTransaction().hide(fragment2).commit();
            }
            this.pathType = 1;
            this.libraryType = 3;
            onRegistrationReset();
        } else if (id == R.id.menu_img_lib_my_gdrive_fldr) {
            // Only sets the type and opens the folder selector; the listing reloads on a later
            // refresh or Drive choice.
            this.pathType = 1;
            this.libraryType = 3;
            showFragment();
        } else if (id == R.id.menu_img_lib_type_drive_fldrs) {
            // The folder browser also needs the accounts permission check to pass.
            if (new PermissionHelper().checkPermission(this, "android.permission.GET_ACCOUNTS", 0) && (this.pathType != 1 || this.libraryType != 6)) {
                this.pathType = 1;
                this.libraryType = 6;
                onRegistrationReset();
            }
        } else if (id == R.id.menu_img_lib_type_cached) {
            if (this.pathType != 3 || this.libraryType != 8) {
                this.pathType = 3;
                this.libraryType = 8;
                onRegistrationReset();
            }
        } else if (id == R.id.menu_img_lib_type_cached_aud) {
            // This item triggers no library change
        } else if (id == R.id.menu_img_lib_type_mab_attach) {
            if (this.pathType != 1 || this.libraryType != 9) {
                this.pathType = 1;
                this.libraryType = 9;
                onRegistrationReset();
            }
        } else if (id == R.id.menu_aud_lib_type_mab_attach) {
            if (this.pathType != 1 || this.libraryType != 10) {
                this.pathType = 1;
                this.libraryType = 10;
                onRegistrationReset();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the library per picker type so onCreate can start there next time; picker type 2
     * is never recorded.
     */
    private void logLibraryUse() {
        if (this.pickerType != 2) {
            AppUtils.LibraryPrefs.setLastLibraryType(this.libraryType, this.pickerType);
        }
    }

    /**
     * Lists Drive folders only, as items with sort key 5 under type 4 and 7 otherwise, so a click
     * opens that folder. The only call passes subDirs false, so only the top level of
     * getLibraryFolder is read.
     */
    private void loadDriveFolders(boolean subDirs) {
        LibraryState foundState = findSavedState();
        if (foundState != null) {
            this.items = new ArrayList(foundState.items);
            showItems(true, foundState.scrollPosition);
            return;
        }
        new AsyncLoadTask(null, false) {
            // count carries across recursive calls, giving each folder item a distinct id in the
            // order added.
            ArrayList<ListItem> results = new ArrayList();
            int count = 0;

            @Override
            protected void onPostExecute(Object result) {
                finishSync((Boolean) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                updateProgress((Integer[]) values);
            }

            // Lists one folder: the library folder when targetFolder is null, otherwise the
            // folder's own resid. It appends an item per subfolder, named with its slash-joined
            // path. Returns false when a listing fails; with subDirs set, a failing sub-listing
            // stops the scan and that folder is not added.
            private boolean lookforFolders(ContentValues targetFolder, String parentPath, String searchQuery) {
                ArrayList<ContentValues> subfolders;
                boolean result = false;
                // The published count is ignored by updateProgress below; each call only advances
                // the bar.
                publishProgress(new Integer[]{Integer.valueOf(this.count)});
                if (targetFolder == null) {
                    if (AppContextProvider.flagQ) {
                        subfolders = syncOptions.listFolder(MabActivityImageLibrary.this.getLibraryFolder(), 1001);
                    } else {
                        subfolders = syncOptions.listFiles2(MabActivityImageLibrary.this.getLibraryFolder(), null, searchQuery, false);
                    }
                } else {
                    subfolders = syncOptions.listFiles2(targetFolder.getAsString("resid"), null, searchQuery, false);
                }
                if (subfolders == null) {
                    return result;
                }
                result = true;
                Iterator it = subfolders.iterator();
                while (it.hasNext()) {
                    ContentValues file = (ContentValues) it.next();
                    String fileId = file.getAsString("resid");
                    String title = file.getAsString("title");
                    String mimeType = file.getAsString("mime");
                    String dloadURL = file.getAsString("dload");
                    // Non-folder entries are skipped; the mime check applies even though doSync
                    // also passes the folder mime type as the search argument.
                    if ("application/vnd.google-apps.folder".equalsIgnoreCase(mimeType)) {
                        String fullPath;
                        if (parentPath.equals("")) {
                            fullPath = title;
                        } else {
                            fullPath = parentPath + "/" + title;
                        }
                        if (subDirs) {
                            result = lookforFolders(file, fullPath, searchQuery);
                        } else {
                            result = true;
                        }
                        if (result) {
                            ListItem sourceItem = new ListItem(this.count, fullPath);
                            sourceItem.setSortKey(MabActivityImageLibrary.this.libraryType == 4 ? 5 : 7);
                            sourceItem.setLabel(title);
                            sourceItem.setAuthor(fileId);
                            sourceItem.setCategory(String.valueOf(R.drawable.folder_image));
                            this.results.add(sourceItem);
                            this.count++;
                        } else {
                            return result;
                        }
                    }
                }
                return result;
            }

            @Override
            protected Boolean doSync(Boolean... params) {
                // Starts at the library folder with an empty parent path, so top-level items are
                // named by their title alone.
                return Boolean.valueOf(lookforFolders(null, "", "application/vnd.google-apps.folder"));
            }

            @Override
            protected void finishSync(Boolean success) {
                super.finishSync(success);
                MabActivityImageLibrary.this.hideProgress();
                if (success.booleanValue()) {
                    MabActivityImageLibrary.this.items = this.results;
                    MabActivityImageLibrary.this.showItems(false, -1);
                    return;
                }
                MabActivityImageLibrary.this.showDriveError();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                MabActivityImageLibrary.this.showProgress();
                this.results.clear();
            }

            // Moves one eighth of the remaining distance to 1000 on each call, so the bar never
            // fills: 100 becomes 212, then 310, and so on.
            protected void updateProgress(Integer... values) {
                super.onProgressUpdate(values);
                if (values != null) {
                    int progressStep = (1000 - MabActivityImageLibrary.this.progressBar.getProgress()) / 8;
                    MabActivityImageLibrary.this.setProgressValue(Integer.valueOf(MabActivityImageLibrary.this.progressBar.getProgress() + progressStep));
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Returns the first snapshot with the same libraryType and pathType and, when folderId is set,
     * the same folder; a null folderId accepts any snapshot of that type. The snapshot's index is
     * written into scrollPosition for showItems to push.
     */
    private LibraryState findSavedState() {
        if (this.cachedStates != null) {
            int x = 0;
            for (LibraryState item : this.cachedStates) {
                if (item.libraryType == this.libraryType && item.pathType == this.pathType) {
                    if (this.folderId == null) {
                        item.scrollPosition = x;
                        return item;
                    } else if (item.folderId != null && item.folderId.equals(this.folderId)) {
                        item.scrollPosition = x;
                        return item;
                    }
                }
                x++;
            }
        }
        return null;
    }

    /**
     * Clears the list and the adapter's pending tasks when the activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearItems();
    }

    /**
     * With one or no history entries, back leaves the activity. Otherwise the entry before the top
     * is restored, the top is popped, and restoringState stops showItems from pushing the restored
     * index a second time.
     */
    @Override
    public void onBackPressed() {
        if (this.history == null || this.history.size() <= 1) {
            super.onBackPressed();
            return;
        }
        // history holds cachedStates indexes, so the second-to-last entry names the previous
        // listing's snapshot.
        LibraryState prevState = this.cachedStates.get(this.history.get(this.history.size() - 2).intValue());
        this.pathType = prevState.pathType;
        this.libraryType = prevState.libraryType;
        this.folderId = prevState.folderId;
        this.history.remove(this.history.size() - 1);
        this.restoringState = true;
        onRegistrationReset();
    }

    /**
     * True only when feature "31" is enabled and DialogUtils reports Drive enabled. When false,
     * onCreate starts on library type 2 and the source menu items are hidden.
     */
    private boolean canUseDevice() {
        return AppUtils.isFeatureEnabled("31") && DialogUtils.isDriveEnabled(this);
    }

    /**
     * Shown when a Drive, folder or user-library task finishes unsuccessfully.
     */
    void showDriveError() {
        DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_general_drive_error), this, true, null, false);
    }

    /**
     * Returns -1 regardless of the argument.
     */
    @Override
    int resolveDialogAction(boolean p1) {
        return -1;
    }

    @Override
    public void onPointerCaptureChanged(boolean p1) {
    }
}
