/*
 * Lists four tool labels and, on a tap, starts the activity at the same position in TOOLS.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.catalistapp.mab.R;

/**
 * The superuser's tools in one list: APK requests, installing an app by its id, the audit log and
 * the notification check.
 */
public class MabActivitySuperuser extends Activity {

    /**
     * The order must match the labels in onCreate; position 1, the downloads title, opens
     * MabActivityInstallMabex. A label without a matching class would throw an index error when
     * tapped.
     */
    private static final Class<?>[] TOOLS = {
            MabActivityAPKSelect.class, MabActivityInstallMabex.class, MabActivityAudit.class, MabActivityFCMCheck.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] labels = {
                getString(R.string.mab_general_play_store_publish),
                getString(R.string.mab_dloads_screen_title),
                getString(R.string.mab_superuser_audit_log),
                getString(R.string.mab_superuser_fcm_check)};
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MabActivitySuperuser.this, TOOLS[position]));
            }
        });
        setContentView(list);
    }
}
