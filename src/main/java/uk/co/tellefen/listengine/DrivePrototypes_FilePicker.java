package uk.co.tellefen.listengine;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a file from the user's Google Drive, starting in the folder "INITIALFOLDERID" (or the
 * root). Folders open when tapped; a tapped file is returned as "response_drive_id" with its title
 * as "EX_MD_TITLE", and the caller's PROPERTYTYPE and ORIGINALREQUESTCODE come back with it.
 */
public class DrivePrototypes_FilePicker extends MabBaseActivity {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private DriveHelper drive;
    private String folderId = "root";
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
            folderId = savedInstanceState.getString("mFolderId", folderId);
        }

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFilePicked(files.get(position));
            }
        });
        setContentView(list);

        drive = new DriveHelper(true);
        drive.init(this, DriveUtils.AccountStore.loadAccountName());
        drive.sync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mFolderId", folderId);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        loadFolder(folderId);
    }

    private void onFilePicked(ContentValues file) {
        String resId = file.getAsString("resid");
        if (FOLDER_MIME.equals(file.getAsString("mime"))) {
            loadFolder(resId);
            return;
        }
        Intent result = new Intent();
        // The DriveId's encoded form is "DriveId:" and the resource id.
        result.putExtra("response_drive_id", DriveId.decodeFromString("DriveId:" + resId));
        result.putExtra("EX_MD_TITLE", file.getAsString("title"));
        result.putExtra("PROPERTYTYPE", getIntent().getIntExtra("PROPERTYTYPE", -1));
        result.putExtra("ORIGINALREQUESTCODE", getIntent().getIntExtra("ORIGINALREQUESTCODE", -1));
        setResult(RESULT_OK, result);
        finish();
    }

    private void loadFolder(final String newFolderId) {
        new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
            @Override
            protected ArrayList<ContentValues> doInBackground(Void... none) {
                return drive.listFiles2(newFolderId, null, null, false);
            }

            @Override
            protected void onPostExecute(ArrayList<ContentValues> found) {
                if (isFinishing() || found == null) {
                    return;
                }
                folderId = newFolderId;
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
