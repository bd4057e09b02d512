package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes apps from this device: lists the apps of the main screen page "PAGE" (0 my apps,
 * 1 the studio's share type 1 apps), from the default database and each app's own file as the
 * page lists them, and deletes the one tapped from the file that holds it once the user confirms.
 */
public class MabActivityDelete extends MabBaseActivity {

    private final List<Long> appIds = new ArrayList<>();
    private final List<Long> appItemIds = new ArrayList<>();
    private final List<String> appNames = new ArrayList<>();
    private final List<String> appFiles = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_extra_mab_menu_main_delete);
        list = new ListView(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(MabActivityDelete.this)
                        .setTitle(appNames.get(position))
                        .setMessage(R.string.help_item_mab_delete_body)
                        .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteApp(position);
                            }
                        })
                        .setNegativeButton(R.string.general_cancel, null)
                        .show();
            }
        });
        setContentView(list);
        loadApps();
    }

    private void loadApps() {
        appIds.clear();
        appItemIds.clear();
        appNames.clear();
        appFiles.clear();
        loadApps("");
        for (String name : AppUtils.listFiles(AppUtils.getDatabaseFolder(this), "",
                getString(R.string.mab_extracted_database_file_extension), true, false)) {
            loadApps(name);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, appNames));
    }

    /** Adds the page's apps that the database file holds ("" the default database). */
    private void loadApps(String fileName) {
        boolean studioPage = getIntent().getIntExtra("PAGE", 0) == 1;
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, fileName, null);
        Cursor apps = db.getAllMiniApps();
        for (apps.moveToFirst(); !apps.isAfterLast(); apps.moveToNext()) {
            boolean studioApp = apps.getInt(apps.getColumnIndex("mapp_share_type")) == 1;
            if (studioApp == studioPage) {
                long appId = apps.getLong(apps.getColumnIndex("_id"));
                appIds.add(appId);
                appItemIds.add(apps.getLong(apps.getColumnIndex("mapp_listitem_id")));
                appNames.add(db.getPropertyText(appId, null, 4, 1));
                appFiles.add(fileName);
            }
        }
        apps.close();
        db.closeDatabase();
    }

    private void deleteApp(int position) {
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, appFiles.get(position), null);
        if (db.deleteApp(appIds.get(position))) {
            db.deleteListItem(appItemIds.get(position));
        }
        db.closeDatabase();
        loadApps();
    }
}
