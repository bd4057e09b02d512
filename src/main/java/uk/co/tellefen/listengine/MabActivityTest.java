/*
 * Builds in code a button above a scrollable, selectable text. The report is filled when the
 * screen opens and again after each tap, which first adds test items to the audit log.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * Test screen: shows the last exception and the recent items of the audit log, and can fill the
 * log with test items.
 */
public class MabActivityTest extends Activity {

    private TextView report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp in pixels, applied on all four sides.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        Button addButton = new Button(this);
        addButton.setText(R.string.mab_audit_add_test_items);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AuditLog().addTestItems();
                showReport();
            }
        });
        layout.addView(addButton);

        report = new TextView(this);
        // Selectable, so the report text can be copied out.
        report.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        layout.addView(scroll);
        setContentView(layout);
        showReport();
    }

    private void showReport() {
        // The last exception comes first and the other log items follow on the next line; a null
        // exception shows as "null".
        report.setText(AuditLog.getLastException() + "\n" + AuditLog.getItemsExceptExceptions());
    }
}
