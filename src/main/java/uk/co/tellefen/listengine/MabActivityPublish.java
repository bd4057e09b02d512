/*
 * Lets the owner pick share type 2 or 3 from a single-choice list, then asks for confirmation.
 * onChanged stores the type and, on a background task, copies the app alone, uploads the copy to
 * the app's Drive folder, shares it with anyone as a reader, records the Drive id and version, and
 * writes the listing. finishSync always ends with RESULT_OK and shows a toast when any step
 * returned false. The static helpers are also used elsewhere: copyAppAlone and addOwnListing by
 * MabActivityProjectIntercept, and addOwnListing by MabActivityToStudio.
 */
package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishes one app ("EX_MAID"): the user picks how it is shared, confirms in a
 * PublishConfirmDialog, the share type is stored, and the app's database is uploaded to the app's
 * Drive folder under its uuid, shared with anyone as a reader, and listed in the catalogue. RESULT_OK tells the starter to reopen the
 * app. The static helpers find the app's Drive folders and share Drive files.
 */
public class MabActivityPublish extends MabBaseActivity implements BooleanIntListener {

    /**
     * Used both to search the Drive root for the folder and to create it.
     */
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /** Share types that publishing can choose: 2 public network, 3 private network. */
    private static final int[] SHARE_TYPES = {2, 3};

    /**
     * -1 when "EX_MAID" is missing.
     */
    private long appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = getIntent().getLongExtra("EX_MAID", -1);

        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        int currentType = db.getMiniAppShareType(appId);
        db.closeDatabase();

        List<String> labels = new ArrayList<>();
        for (int type : SHARE_TYPES) {
            labels.add(AppUtils.getShareTypeLabel(this, type));
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        // Only a current type of 2 or 3 gets a checked row; for type 3, row 1 is checked, and for
        // any other type no row is.
        for (int i = 0; i < SHARE_TYPES.length; i++) {
            if (SHARE_TYPES[i] == currentType) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels were built in the order of SHARE_TYPES, so the position indexes it
                // directly. A tap only opens the confirmation; nothing is stored yet.
                confirm(SHARE_TYPES[position]);
            }
        });
        setContentView(list);
        setTitle(R.string.mab_publish_confirm_heading);
    }

    private void confirm(int shareType) {
        PublishConfirmDialog dialog = new PublishConfirmDialog();
        Bundle args = new Bundle();
        args.putLong("MAID", appId);
        dialog.setArguments(args);
        dialog.setShareType(shareType);
        dialog.show(getSupportFragmentManager(), "PUB_CONF");
    }

    /**
     * Called by PublishConfirmDialog once the user confirms.
     */
    @Override
    public void onChanged(int shareType, boolean shareUserData) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        // Stored on the main thread before the upload starts; a later failure in the task leaves
        // the new type in place.
        db.setMiniAppShareType(appId, shareType);
        final String uuid = db.getMiniAppUuid(appId);
        db.closeDatabase();
        // The app goes to Drive whatever the publisher's Drive setting, since installs read it from there (DriveHelper(true)).
        new AsyncLoadTask<Void, String, Boolean>(null, true) {
            @Override
            protected Boolean doSync(Boolean... params) {
                // The copy goes to the cache folder under the same file name syncFile uses for the
                // app's own database.
                File copy = new File(AppUtils.getCacheFolder(MabActivityPublish.this, true), AppUtils.mabexFileName(MabActivityPublish.this, uuid));
                if (!copyAppAlone(MabActivityPublish.this, appId, copy)) {
                    return false;
                }
                // The copy is turned into a separate temporary upload file and deleted at once.
                // The upload file is deleted after createFileWithProgress returns, whatever its
                // result.
                File upload = TempFileObfuscator.obfuscateToTemp(copy);
                copy.delete();
                // Receives the Drive version of the new file; -1 means none came back.
                RowIdHolder version = new RowIdHolder();
                String resId = syncOptions.createFileWithProgress(getMabFolderId(MabActivityPublish.this, syncOptions),
                        AppUtils.mabexFileName(MabActivityPublish.this, uuid), "application/octet-stream", upload, version);
                upload.delete();
                // A null address list with anyone true shares the file with anyone as a reader.
                // Any missing id, missing version or refused permission returns false.
                if (resId == null || version.getRowId() == -1L || !shareFile(MabActivityPublish.this, resId, null, syncOptions, true, false)) {
                    return false;
                }
                CatalistApi.putListingVersion(resId, version.getRowId());
                ListDatabase db = new ListDatabase(MabActivityPublish.this);
                AppUtils.openDatabase(db, null, null);
                // With the Drive id stored, syncFile in MabActivityProjectIntercept will treat the
                // app as published from now on.
                db.setSharedDbResId(appId, resId, false);
                db.setSharedDbLastSyncVersion(appId, version.getRowId());
                // The listing is built while the database is still open, then written after it is
                // closed.
                ListingItem listing = new ListingItem(db, appId);
                db.closeDatabase();
                return addOwnListing(listing);
            }

            @Override
            protected void finishSync(Boolean result) {
                super.finishSync(result);
                // Both false and null count as failure.
                if (!Boolean.TRUE.equals(result)) {
                    DialogUtils.showLongToast(MabActivityPublish.this, getString(R.string.mab_extract_drive_file_error));
                }
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    /**
     * Copies the database that holds the app (the open app's own file, else the default database)
     * to copy, and takes every other app out of the copy. False when the copy can't be written.
     */
    static boolean copyAppAlone(Context context, long appId, File copy) {
        // The app's own file is used only while one is pending; otherwise the empty name selects
        // the default database.
        String own = AppContextProvider.getInstance().isMabexPending() ? AppContextProvider.getInstance().getMabexFileName() : "";
        try {
            // With a pending "x.db" the source is the database folder's "x.db"; otherwise it is
            // the "listEngineDb" database path.
            AppUtils.copyFile(AppUtils.isEmpty(own) ? context.getDatabasePath("listEngineDb") : new File(AppUtils.getDatabaseFolder(context), own), copy);
        } catch (IOException e) {
            return false;
        }
        ListDatabase only = new ListDatabase(context);
        AppUtils.openDatabase(only, copy.getPath(), true);
        Cursor apps = only.getAllMiniApps();
        // Every app row but appId is deleted from the copy. If appId is not there, the copy keeps
        // no app, and the method still returns true.
        while (apps.moveToNext()) {
            if (apps.getLong(apps.getColumnIndex("_id")) != appId) {
                only.deleteApp(apps.getLong(apps.getColumnIndex("_id")));
            }
        }
        apps.close();
        only.closeDatabase();
        return true;
    }

    /**
     * The Drive folder that holds the app's own files, found by its title in the Drive root and
     * created when missing. The cloud library names folders by title, so there the title is the
     * id. Null when Drive answers neither.
     */
    static String getMabFolderId(Context context, DriveHelper drive) {
        String folderName = context.getString(R.string.mab_master_file_folder_name);
        if (drive.isLocalMode()) {
            return folderName;
        }
        ArrayList<ContentValues> found = drive.listFiles2("root", folderName, FOLDER_MIME, false);
        // When several folders share the title, the first one listed wins.
        if (found != null && !found.isEmpty()) {
            return found.get(0).getAsString("resid");
        }
        // Created with no parent given; Drive's answer is returned as it is, null included.
        return drive.createFile(null, folderName, FOLDER_MIME, null, false);
    }

    /**
     * The folder that published app files go to: the folder the user picked for files, or else
     * the app's own folder.
     */
    static String getTargetFolderId(Context context, DriveHelper drive) {
        String pickedFolder = AppUtils.getFolderId(15);
        // A null or empty picked folder falls back to the app's own folder.
        if (pickedFolder != null && !pickedFolder.equals("")) {
            return pickedFolder;
        }
        return getMabFolderId(context, drive);
    }

    /**
     * Shares a Drive file with the given accounts, or with anyone who has the link, as a writer
     * or a reader. True when Drive took the permission.
     */
    static boolean shareFile(Context context, String fileId, List<String> emailAddresses, DriveHelper drive,
                             boolean anyone, boolean writable) {
        if (fileId == null) {
            return false;
        }
        // A new list is always passed: empty for null, otherwise a copy of the caller's.
        ArrayList<String> addresses = emailAddresses == null ? new ArrayList<String>() : new ArrayList<>(emailAddresses);
        // For example, anyone true and writable false give role "reader" and type "anyone".
        return drive.shareFile(fileId, addresses, writable ? "writer" : "reader", anyone ? "anyone" : "user");
    }

    /** Writes the app's listing under its publisher, so the publisher's devices install it from the app's server. */
    static boolean addOwnListing(ListingItem listing) {
        // Overwrites any owner the listing already had with the stored account name.
        listing.setOwner(DriveUtils.AccountStore.loadAccountName());
        return CatalistApi.addListing(listing);
    }
}
