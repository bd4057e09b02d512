package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the app's screens.
 */
public class BaseListActivity extends AppCompatActivity {

    /**
     * A list shortcut (DialogUtils.createLaunchIntent) lands here: it opens the list, and its
     * chart when the shortcut is a chart's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("LAUNCHSHORTCUT", false))
        {
            startActivity(new Intent(this, ListConfigActivity.class)
                    .putExtra("ROWID", getIntent().getIntExtra("AUTOLAUNCHROWID", ListConfigActivity.NO_ID))
                    .putExtra("CONFIGID", getIntent().getIntExtra("AUTOLAUNCHCONFIGID", ListConfigActivity.NO_ID))
                    .putExtra("TITLE", getIntent().getStringExtra("AUTOLAUNCHTITLE"))
                    .putExtra("LAUNCHGRAPH", getIntent().getBooleanExtra("LAUNCHGRAPH", false)));
            finish();
        }
    }
}
