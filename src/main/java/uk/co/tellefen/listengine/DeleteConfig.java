/*
 * Shows a confirm dialog as its only UI and finishes when that dialog is dismissed, whether by
 * delete, cancel or back. On delete it opens ListDatabase, removes each field of the configuration
 * together with that field's imports, then removes the configuration row and closes the database.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.catalistapp.mab.R;

/**
 * Deletes the list configuration "ROWID" (titled "TITLE"), with its fields, once the user
 * confirms.
 */
public class DeleteConfig extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("TITLE"))
                .setMessage(R.string.config_delete_message)
                .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing ROWID extra gives -1, which is passed to the database as is.
                        deleteConfig(getIntent().getIntExtra("ROWID", -1));
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void deleteConfig(int configId) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        Cursor fields = db.queryConfigFields(configId, false);
        // Each field's imports are removed before the field itself, and all fields are removed
        // before the configuration row.
        for (fields.moveToFirst(); !fields.isAfterLast(); fields.moveToNext()) {
            int fieldId = fields.getInt(fields.getColumnIndex("_id"));
            db.deleteImportsForField(fieldId);
            db.deleteConfigField(fieldId);
        }
        // The cursor is closed before the configuration row is deleted and the database is closed.
        fields.close();
        db.deleteListConfiguration(configId);
        db.closeDatabase();
    }
}
