package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the app's screens.
 */
public class BaseListActivity extends AppCompatActivity {

    /**
     * A list shortcut (DialogUtils.createLaunchIntent) lands here: it opens the list with the
     * list type the list has (SelectConfigForList makes the shortcut before it stores the type),
     * and its chart when the shortcut is a chart's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("LAUNCHSHORTCUT", false))
        {
            int rowId = getIntent().getIntExtra("AUTOLAUNCHROWID", ListConfigActivity.NO_ID);
            ListDatabase db = new ListDatabase(this);
            AppUtils.openDatabase(db, null, null);
            int configId = db.getItemConfigId(rowId);
            db.closeDatabase();
            startActivity(new Intent(this, ListConfigActivity.class)
                    .putExtra("ROWID", rowId)
                    .putExtra("CONFIGID", configId)
                    .putExtra("TITLE", getIntent().getStringExtra("AUTOLAUNCHTITLE"))
                    .putExtra("LAUNCHGRAPH", getIntent().getBooleanExtra("LAUNCHGRAPH", false)));
            finish();
        }
    }
}
