package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks one attachment from the device for the caller: an image ("EXTRAATTACHTYPE" 1), an audio
 * file (3) or a PDF (6). The result carries the picked URI under ATTACHEDIMAGEURI,
 * ATTACHEDAUDIOPATH or ATTACHEDPDFURI, its display name as ATTACHEDIMAGETITLE, and the caller's
 * ROWID and EXTRAPROPTYPE back.
 */
public class MabActivityAttachments extends MabBaseActivity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType(mimeTypeFor(getIntent().getIntExtra("EXTRAATTACHTYPE", 1)));
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    private static String mimeTypeFor(int attachType) {
        switch (attachType) {
            case 3:
                return "audio/*";
            case 6:
                return "application/pdf";
            default:
                return "image/*";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri picked = data.getData();
        try {
            // Keeps read access to the document after this screen has gone.
            getContentResolver().takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // The provider gives no lasting access; the URI is still good for now.
        }

        Intent result = new Intent();
        switch (getIntent().getIntExtra("EXTRAATTACHTYPE", 1)) {
            case 3:
                result.putExtra("ATTACHEDAUDIOPATH", picked.toString());
                break;
            case 6:
                result.putExtra("ATTACHEDPDFURI", picked);
                break;
            default:
                result.putExtra("ATTACHEDIMAGEURI", picked);
                break;
        }
        result.putExtra("ATTACHEDIMAGETITLE", displayName(this, picked));
        result.putExtra("ROWID", getIntent().getIntExtra("ROWID", -1));
        result.putExtra("EXTRAPROPTYPE", getIntent().getIntExtra("EXTRAPROPTYPE", -1));
        setResult(RESULT_OK, result);
        finish();
    }

    static String displayName(Context context, Uri uri) {
        String name = "";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * A new attachment's file name: the base name, a prefix for the kind (1 recording, 2 photo,
     * 3 video, 4 drawing), the time, and the extension of the MIME type, e.g.
     * "Draw-240131-154500.png".
     */
    static String createFileName(String baseName, int type, String mimeType) {
        String prefix = "";
        switch (type) {
            case 1:
                prefix = "Recording-";
                break;
            case 2:
                prefix = "Photo-";
                break;
            case 3:
                prefix = "Video-";
                break;
            case 4:
                prefix = "Draw-";
                break;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return baseName + prefix + new SimpleDateFormat("yyMMdd-HHmmss").format(new Date()) + "." + extension;
    }
}
