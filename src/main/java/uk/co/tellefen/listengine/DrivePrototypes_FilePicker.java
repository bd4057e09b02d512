/*
 * Lists a Drive folder's children in a ListView, loading them through DriveHelper once its
 * connection callback arrives and again each time a folder row is tapped. folderId and folderTitle
 * track the open folder; they change only after a listing succeeds and are saved across
 * recreation, so the same folder reopens. files holds the ContentValues behind each adapter row in
 * the same order, which is how a tap maps back to a file.
 */
package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.catalistapp.mab.R;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a file from the user's Google Drive, starting in the folder "INITIALFOLDERID" (or the
 * root). Folders open when tapped; a tapped file is returned as "response_drive_id" with its title
 * as "EX_MD_TITLE", and the caller's PROPERTYTYPE and ORIGINALREQUESTCODE come back with it. Started for a
 * folder row (request 1025), it lists folders only, and its button returns the folder that is open in the same way.
 */
public class DrivePrototypes_FilePicker extends MabBaseActivity {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private DriveHelper drive;
    /**
     * Drive's alias for the root folder, used when neither an initial folder nor saved state gives
     * another.
     */
    private String folderId = "root";
    /**
     * Stays empty until a folder is opened by tapping, so choosing the starting folder returns an
     * empty title.
     */
    private String folderTitle = "";
    private boolean choosingFolder;
    private final List<ContentValues> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriveId initialFolder = getIntent().getParcelableExtra("INITIALFOLDERID");
        if (initialFolder != null) {
            folderId = initialFolder.getResourceId();
        }
        if (savedInstanceState != null) {
            // Saved state wins over the intent's initial folder, so recreation keeps the folder
            // the user had browsed to.
            folderId = savedInstanceState.getString("mFolderId", folderId);
            folderTitle = savedInstanceState.getString("mFolderTitle", folderTitle);
        }
        // Any request code other than 1025, including a missing one (-1), browses both files and
        // folders.
        choosingFolder = getIntent().getIntExtra("ORIGINALREQUESTCODE", -1) == 1025;

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views take list positions too, so they are subtracted to index files;
                // with the folder button shown, position 1 is files[0].
                onFilePicked(files.get(position - list.getHeaderViewsCount()));
            }
        });
        if (choosingFolder) {
            Button choose = new Button(this);
            choose.setText(R.string.drive_picker_choose_folder);
            choose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues folder = new ContentValues();
                    folder.put("resid", folderId);
                    folder.put("title", folderTitle);
                    returnFile(folder);
                }
            });
            // Not selectable, so a tap on the header does not reach the item listener.
            list.addHeaderView(choose, null, false);
        }
        setContentView(list);

        drive = new DriveHelper(true);
        drive.init(this, DriveUtils.AccountStore.loadAccountName());
        // Listing waits for onConnected rather than starting here.
        drive.sync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mFolderId", folderId);
        outState.putString("mFolderTitle", folderTitle);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        loadFolder(folderId, folderTitle);
    }

    private void onFilePicked(ContentValues file) {
        String resId = file.getAsString("resid");
        // Folder rows open in place in either mode; in folder mode every row is a folder, so only
        // the header button returns a result.
        if (FOLDER_MIME.equals(file.getAsString("mime"))) {
            loadFolder(resId, file.getAsString("title"));
            return;
        }
        returnFile(file);
    }

    private void returnFile(ContentValues file) {
        String resId = file.getAsString("resid");
        Intent result = new Intent();
        // The DriveId's encoded form is "DriveId:" and the resource id.
        result.putExtra("response_drive_id", DriveId.decodeFromString("DriveId:" + resId));
        result.putExtra("EX_MD_TITLE", file.getAsString("title"));
        result.putExtra("PROPERTYTYPE", getIntent().getIntExtra("PROPERTYTYPE", -1));
        result.putExtra("ORIGINALREQUESTCODE", getIntent().getIntExtra("ORIGINALREQUESTCODE", -1));
        setResult(RESULT_OK, result);
        finish();
    }

    private void loadFolder(final String newFolderId, final String newFolderTitle) {
        new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
            @Override
            protected ArrayList<ContentValues> doInBackground(Void... none) {
                return drive.listFiles2(newFolderId, null, choosingFolder ? FOLDER_MIME : null, false);
            }

            @Override
            protected void onPostExecute(ArrayList<ContentValues> found) {
                // A null listing keeps the current folder and rows; results that arrive after
                // finish are dropped.
                if (isFinishing() || found == null) {
                    return;
                }
                folderId = newFolderId;
                folderTitle = newFolderTitle;
                files.clear();
                files.addAll(found);
                adapter.clear();
                for (ContentValues file : found) {
                    adapter.add(file.getAsString("title"));
                }
            }
        }.execute();
    }
}
