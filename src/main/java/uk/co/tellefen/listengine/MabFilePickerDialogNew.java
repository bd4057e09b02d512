package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a file through the system's document picker, for storage the app cannot walk itself.
 * The picked document, of a type in "FORMAT_FILTER", is copied into the app's cache and that
 * copy's path comes back as "RESULT_PATH", with the caller's PROPERTYTYPE.
 */
public class MabFilePickerDialogNew extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
            if (formats != null) {
                String[] mimeTypes = new String[formats.length];
                for (int i = 0; i < formats.length; i++) {
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(formats[i]);
                    mimeTypes[i] = mime == null ? "*/*" : mime;
                }
                pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        File copy = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            copy = copyToCache(data.getData());
        }
        if (copy == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("RESULT_PATH", copy.getAbsolutePath());
            result.putExtra("PROPERTYTYPE", getIntent().getIntExtra("PROPERTYTYPE", -1));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private File copyToCache(Uri document) {
        String name = "picked";
        Cursor cursor = getContentResolver().query(document, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = new File(cursor.getString(0)).getName();
            }
            cursor.close();
        }
        File copy = new File(getCacheDir(), name);
        try (InputStream in = getContentResolver().openInputStream(document);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return copy;
    }
}
