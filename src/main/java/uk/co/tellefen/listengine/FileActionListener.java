package uk.co.tellefen.listengine;

import android.net.Uri;

/**
 * FileActionListener notifies listening objects that a file related action has taken place.
 */
public interface FileActionListener {

    /**
     * Called when a file has been chosen
     * @param requestCode The request code for the file picker
     * @param path The file path
     * @param uri The Android content URI
     * @param mimeType The file's mime type
     */
    void onFileChosen(int requestCode, String path, Uri uri, String mimeType);

    /**
     * Called with the status of a file action
     * @param actionType The type of file action
     */
    void onFileStatus(int actionType);
}
