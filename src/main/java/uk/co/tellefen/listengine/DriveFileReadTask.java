/*
 * Downloads one Drive file as plain text off the main thread. The result, or null on any failure,
 * goes to the listener on the main thread together with the action id fixed at construction, so
 * one listener can tell several reads apart. Each run sets up its own DriveHelper for the stored
 * account.
 */
package uk.co.tellefen.listengine;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text of a Drive file (the id passed to execute) and hands it to the listener with the
 * action id it was made for; null when there is no file or Drive cannot be reached.
 */
public class DriveFileReadTask extends AsyncTask<String, Void, String> {

    public interface Listener {
        void onFileRead(int actionId, String fileContent);
    }

    private final int actionId;
    private final Listener listener;

    public DriveFileReadTask(int actionId, Listener listener) {
        this.actionId = actionId;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... fileIds) {
        // A missing, null or empty file id gives null without touching Drive.
        if (fileIds == null || fileIds.length == 0 || fileIds[0] == null || fileIds[0].equals("")) {
            return null;
        }
        DriveHelper drive = new DriveHelper(true);
        drive.initFromCallback(null, DriveUtils.AccountStore.loadAccountName());
        if (!drive.checkService()) {
            return null;
        }
        InputStream in = drive.openDownload(fileIds[0], "text/plain", new LongWrapper(0L), false);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Bytes are collected whole and decoded as UTF-8 only at the end, so multibyte
            // characters split across buffer reads stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String content) {
        listener.onFileRead(actionId, content);
    }
}
