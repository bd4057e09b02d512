/*
 * Shows the app logo full screen and, 1.5 seconds after the screen comes to the front, opens
 * ListConfigActivity at the top-level list with the app name as title, then finishes. The delayed
 * start is posted in onResume and withdrawn in onPause. Leaving the splash early therefore stops
 * the list from opening, and coming back starts the full wait again.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.catalistapp.mab.R;

/**
 * Splash in front of the list database: shows the logo for a moment, then opens the top-level
 * list.
 */
public class MontroseSplash extends Activity {

    private static final long SPLASH_MILLIS = 1500;
    private final Handler handler = new Handler();
    private final Runnable openLists = new Runnable() {
        @Override
        public void run() {
            Intent lists = new Intent(MontroseSplash.this, ListConfigActivity.class);
            lists.putExtra("CONFIGID", ListConstants.TOP_ITEM_CONFIGID);
            lists.putExtra("ROWID", ListConstants.NO_PARENT_ID);
            lists.putExtra("TITLE", getString(R.string.app_name));
            startActivity(lists);
            // Finishing removes the splash from the back stack, so Back from the list does not
            // return to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER);
        setContentView(logo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(openLists, SPLASH_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(openLists);
        super.onPause();
    }
}
