package uk.co.tellefen.listengine;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * The audit log: the lifecycle one-offs above, the logged items below, newest first, and a button
 * that clears the items.
 */
public class MabActivityAudit extends Activity {

    private AuditLog oneOffLog;
    private AuditLog itemLog;
    private ListView itemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneOffLog = new AuditLog().open();
        itemLog = new AuditLog().open();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ListView oneOffList = new ListView(this);
        oneOffList.setAdapter(buildAdapter(oneOffLog.queryOneOffs(), true));
        layout.addView(oneOffList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        itemList = new ListView(this);
        itemList.setAdapter(buildAdapter(itemLog.queryItems(false), false));
        layout.addView(itemList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));

        Button clearButton = new Button(this);
        clearButton.setText(R.string.mab_audit_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AuditLog().clearItems();
                itemList.setAdapter(buildAdapter(itemLog.queryItems(false), false));
            }
        });
        layout.addView(clearButton);
        setContentView(layout);
    }

    private SimpleCursorAdapter buildAdapter(Cursor cursor, final boolean oneOffs) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"_id"}, new int[]{android.R.id.text1}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                if (oneOffs) {
                    AuditLog.bindOneOffView(c, (TextView) view);
                } else {
                    AuditLog.bindItemView(c, (TextView) view);
                }
                return true;
            }
        });
        return adapter;
    }

    @Override
    protected void onDestroy() {
        oneOffLog.close();
        itemLog.close();
        super.onDestroy();
    }
}
