/*
 * Shows a welcome text and a single Start button, both built in code. The button is the only path
 * to completeSetup, which stores the done flag, starts the main screen when an import was waiting,
 * and finishes with RESULT_OK.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;

/**
 * First-run setup: welcomes a new user and, once started, records that setup is done and answers
 * RESULT_OK. When an import was waiting ("EX_IMP"), the main screen follows, so that the first
 * start's data is copied before the import carries on.
 */
public class MabActivitySetup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_item_welcome_title);

        // 16 dp in pixels; at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(R.string.help_item_welcome_body_new);
        layout.addView(message);

        Button startButton = new Button(this);
        startButton.setText(R.string.mab_general_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeSetup();
            }
        });
        layout.addView(startButton);

        setContentView(layout);
    }

    private void completeSetup() {
        // Stored before anything else, so the flag is already set when the main screen starts.
        AppUtils.setSetupDone(this, true);
        if (getIntent().getBooleanExtra("EX_IMP", false)) {
            // The main screen makes the first start's copy; the import, still open beneath it, then carries on.
            startActivity(new Intent(this, MabActivityMainScreen.class));
        }
        // Set on both paths. Leaving by Back skips this, and the starter then gets
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
