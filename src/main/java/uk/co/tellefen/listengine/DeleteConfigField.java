/*
 * Works like DeleteConfig but for a single field: a confirm dialog whose dismissal finishes the
 * activity, and on delete the field's imports and then the field are removed from ListDatabase.
 * Once the database is closed, DialogUtils.queueRowsForConfig is given the configuration id.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.catalistapp.mab.R;

/**
 * Deletes the field "ROWID" (captioned "CAPTION") of the list configuration "CONFIGID" once the
 * user confirms, and queues the configuration's rows to be rebuilt without it.
 */
public class DeleteConfigField extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("CAPTION"))
                .setMessage(R.string.config_field_delete_message)
                .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ids fall back to -1 when their extra is missing.
                        deleteField(getIntent().getIntExtra("ROWID", -1), getIntent().getIntExtra("CONFIGID", -1));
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

    private void deleteField(int fieldId, int configId) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        db.deleteImportsForField(fieldId);
        db.deleteConfigField(fieldId);
        db.closeDatabase();
        // Uses the application context, which outlives this activity once the dialog's dismissal
        // finishes it.
        DialogUtils.queueRowsForConfig(configId, getApplicationContext());
    }
}
