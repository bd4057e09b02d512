/*
 * Searches when the button is pressed. It gathers the ids of all list items in the open database,
 * asks the database for matches among them with the upper-cased term, and shows each match as a
 * SearchResult in a new SearchResultAdapter. The adapter's tasks are cancelled whenever it is
 * replaced and in onDestroy. A tap walks up from the item's parent until a list is some screen's
 * module list, and launches that screen.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the items of the open app by title, notes and contact, and lists the matches; a tapped
 * match opens the screen that shows it.
 */
public class MabActivitySearch extends MabBaseActivity {

    private EditText searchTerm;
    private ListView resultList;
    /**
     * Replaced on every search and kept so that its tasks can be cancelled.
     */
    private SearchResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mab_activity_search);
        searchTerm = (EditText) findViewById(R.id.et_mab_search_term);
        resultList = (ListView) findViewById(R.id.lv_search_results);
        resultList.setEmptyView((TextView) findViewById(R.id.tv_search_empty_itemlist));
        ImageButton searchButton = (ImageButton) findViewById(R.id.ib_mab_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a term of only spaces counts as empty and clears the results.
                search(searchTerm.getText().toString().trim());
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row's data carries the item id built in search().
                openItem(adapter.getItem(position).getData().getId());
            }
        });
    }

    /**
     * Opens the found item where the app shows it: the screen of the module that lists it (or lists
     * a list above it), opened as the drawer opens a screen.
     */
    private void openItem(int itemId) {
        long appId = getIntent().getLongExtra("EX_MAID", -1L);
        int screenId = -1;
        String layout = null;
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        Cursor placed = db.queryScreensOfApp(appId);
        // The walk starts at the item's parent, not at the item itself. Example: item 42 sits in
        // list 7, which sits in list 3; if no screen shows list 7 but one shows list 3, that
        // screen opens. The screen cursor is rewound for each level.
        for (int listId = db.findParentItemId(itemId); screenId == -1 && listId != ListConstants.NO_PARENT_ID; listId = db.findParentItemId(listId)) {
            for (placed.moveToFirst(); !placed.isAfterLast(); placed.moveToNext()) {
                if (placed.getLong(placed.getColumnIndex("mapp_module_listitem_id")) == listId) {
                    screenId = placed.getInt(placed.getColumnIndex("mapp_screen_id"));
                    layout = placed.getString(placed.getColumnIndex("mapp_screen_layout_screen"));
                    break;
                }
            }
        }
        placed.close();
        db.closeDatabase();
        // When no ancestor is on any screen, the tap does nothing.
        if (screenId != -1) {
            AppUtils.launchScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), getIntent().getStringExtra("EX_MANAME"), appId,
                    getIntent().getIntExtra("EX_SSID", -1), screenId, layout, 0, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L,
                    null, false, getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1L, false, false, false, false);
        }
    }

    private void search(String term) {
        List<SearchResult> results = new ArrayList<>();
        // An empty term never opens the database; an empty adapter then clears the list.
        if (!term.equals("")) {
            ListDatabase db = new ListDatabase(this);
            AppUtils.openDatabase(db, null, null);
            StringBuilder ids = new StringBuilder();
            // Ids of every list item, joined with commas (for example "1,2,5"); the search is
            // limited to these.
            Cursor all = db.getAllListItems();
            for (all.moveToFirst(); !all.isAfterLast(); all.moveToNext()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(all.getLong(all.getColumnIndex("_id")));
            }
            all.close();
            // With no list items at all, the search query is skipped.
            if (ids.length() > 0) {
                Cursor found = db.searchListItems(term.toUpperCase(), ids.toString());
                for (found.moveToFirst(); !found.isAfterLast(); found.moveToNext()) {
                    int id = found.getInt(found.getColumnIndex("_id"));
                    ListItem item = new ListItem(id, found.getString(found.getColumnIndex("mmi_title")));
                    item.setComment(found.getString(found.getColumnIndex("mmi_notes")));
                    // The image file column is carried in the item's category field.
                    item.setCategory(found.getString(found.getColumnIndex("mmi_media_image_file")));
                    results.add(new SearchResult(new ItemRef2(0, id), item));
                }
                found.close();
            }
            db.closeDatabase();
        }
        // The old adapter's tasks are cancelled before the new adapter takes its place.
        if (adapter != null) {
            adapter.cancelTasks();
        }
        adapter = new SearchResultAdapter(this, R.layout.mab_search_result_row, R.id.tv_search_res_title, results);
        resultList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.cancelTasks();
        }
        super.onDestroy();
    }
}
