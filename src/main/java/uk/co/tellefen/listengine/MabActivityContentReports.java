package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

/**
 * Reports content of an app ("EX_MANAME"): the user describes it and the report goes out through
 * the device's mail app.
 */
public class MabActivityContentReports extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_extra_mab_menu_report_content);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText reportText = new EditText(this);
        reportText.setMinLines(4);
        layout.addView(reportText);

        Button sendButton = new Button(this);
        sendButton.setText(R.string.general_ok);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(reportText.getText().toString());
            }
        });
        layout.addView(sendButton);
        setContentView(layout);
    }

    private void send(String report) {
        String appName = getIntent().getStringExtra("EX_MANAME");
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_extra_mab_menu_report_content)
                + (appName == null ? "" : ": " + appName));
        mail.putExtra(Intent.EXTRA_TEXT, report);
        startActivity(Intent.createChooser(mail, getString(R.string.help_extra_mab_menu_report_content)));
        finish();
    }
}
