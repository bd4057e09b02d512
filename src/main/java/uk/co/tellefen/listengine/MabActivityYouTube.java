package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Plays the YouTube video "EX_YT_ID" in the app's browser.
 */
public class MabActivityYouTube extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent browser = new Intent(this, MMBrowser.class);
        browser.putExtra("WEBSITE", "https://www.youtube.com/watch?v=" + getIntent().getStringExtra("EX_YT_ID"));
        startActivity(browser);
        finish();
    }
}
