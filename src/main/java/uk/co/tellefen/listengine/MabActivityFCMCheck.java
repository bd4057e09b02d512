package uk.co.tellefen.listengine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * Shows whether push notifications are on and the messaging token this device is registered
 * with, so a failing delivery can be checked.
 */
public class MabActivityFCMCheck extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView report = new TextView(this);
        report.setPadding(padding, padding, padding, padding);
        report.setTextIsSelectable(true);
        String token = MabFCMService.getStoredToken();
        report.setText(getString(AppUtils.isFcmEnabled(this) ? R.string.mab_fcm_enabled : R.string.mab_fcm_disabled)
                + "\n\n" + (token.equals("") ? getString(R.string.mab_fcm_no_token) : token));
        setContentView(report);
    }
}
