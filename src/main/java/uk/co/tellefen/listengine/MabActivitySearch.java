package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the items of the open app by title, notes and contact, and lists the matches.
 */
public class MabActivitySearch extends MabBaseActivity {

    private EditText searchTerm;
    private ListView resultList;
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
                search(searchTerm.getText().toString().trim());
            }
        });
    }

    private void search(String term) {
        List<SearchResult> results = new ArrayList<>();
        if (!term.equals("")) {
            ListDatabase db = new ListDatabase(this);
            AppUtils.openDatabase(db, null, null);
            StringBuilder ids = new StringBuilder();
            Cursor all = db.getAllListItems();
            for (all.moveToFirst(); !all.isAfterLast(); all.moveToNext()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(all.getLong(all.getColumnIndex("_id")));
            }
            all.close();
            if (ids.length() > 0) {
                Cursor found = db.searchListItems(term.toUpperCase(), ids.toString());
                for (found.moveToFirst(); !found.isAfterLast(); found.moveToNext()) {
                    int id = found.getInt(found.getColumnIndex("_id"));
                    ListItem item = new ListItem(id, found.getString(found.getColumnIndex("mmi_title")));
                    item.setComment(found.getString(found.getColumnIndex("mmi_notes")));
                    item.setCategory(found.getString(found.getColumnIndex("mmi_media_image_file")));
                    results.add(new SearchResult(new ItemRef2(0, id), item));
                }
                found.close();
            }
            db.closeDatabase();
        }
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
