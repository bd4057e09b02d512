/*
 * An AsyncTask that, off the UI thread, checks the local file, connects to Drive, uploads into the
 * folder for the media type, optionally shares the file, and then rewrites the database
 * references. Any failed step ends the task early with a null result. Stages reach the callback,
 * and the outcome reaches the listener, on the UI thread. setCallback must be called before
 * execute for the callback to hear every stage.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Uploads one local attachment of a database to Drive and points the database's references at
 * the Drive file. "path" is the attachment as the database names it, "file" the file on the
 * device, "type" its media type (1 audio, 2 image, 3 video). In a public app (share type 2) the
 * file is shared with anyone who has the link. The callback hears the stage (0 processing,
 * 1 uploading, 2 sharing, 3 completed); the listener gets the name, whether it worked, and the
 * Drive id.
 */
public class MediaUploadTask extends AsyncTask<Void, Integer, String> {

    private final Context context;
    private final ListDatabase database;
    private final String path;
    private final String file;
    private final int type;
    private final int shareType;
    private final TitleListener listener;
    private final String name;
    private PositionListener callback;

    public MediaUploadTask(Context context, ListDatabase database, String path, String file, int type, int shareType,
                           TitleListener listener, String name) {
        this.context = context;
        this.database = database;
        this.path = path;
        this.file = file;
        this.type = type;
        this.shareType = shareType;
        this.listener = listener;
        this.name = name;
    }

    public void setCallback(PositionListener callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... none) {
        // Stage 0 is published before any check, so the callback shows processing even when the
        // task then fails.
        publishProgress(0);
        if (file == null || file.equals("") || !new File(file).exists()) {
            return null;
        }
        File localFile = new File(file);
        DriveHelper drive = new DriveHelper(true);
        drive.initFromCallback(null, DriveUtils.AccountStore.loadAccountName());
        if (!drive.checkService()) {
            return null;
        }

        publishProgress(1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(localFile.getName()));
        String folderId = AppUtils.getFolderId(type);
        // When no folder is configured for this media type, the app's own Drive folder is looked
        // up instead.
        if (folderId == null || folderId.equals("")) {
            folderId = MabActivityPublish.getMabFolderId(context, drive);
        }
        // MimeTypeMap returns a null type for an extension it does not know, and the file is then
        // sent as generic binary.
        String driveId = drive.createFile(folderId, localFile.getName(),
                mime == null ? "application/octet-stream" : mime, localFile, true);
        if (driveId == null) {
            return null;
        }

        publishProgress(2);
        if (shareType == 2) {
            MabActivityPublish.shareFile(context, driveId, null, drive, true, false);
        }

        // The database names a Drive file as the app does: its Drive id form with the file's extension.
        String reference = DialogUtils.driveIdFor(driveId) + "." + AppUtils.getFileExtension(localFile.getName());
        // The references change only after a successful upload, so a failure leaves the database
        // pointing at the local file. The same old path is replaced in the media rows, in item
        // properties and in module properties.
        database.updateMediaFile(type, path, reference);
        database.replaceTextInAllProperties(path, reference);
        database.replaceTextInModuleProperties(path, reference);
        publishProgress(3);
        return driveId;
    }

    @Override
    protected void onProgressUpdate(Integer... stage) {
        if (callback != null) {
            callback.onPositionChanged(stage[0]);
        }
    }

    @Override
    protected void onPostExecute(String driveId) {
        if (listener != null) {
            // A null result from any failed step reports failure with a null id.
            listener.onTitleChanged(name, driveId != null, driveId);
        }
    }
}
