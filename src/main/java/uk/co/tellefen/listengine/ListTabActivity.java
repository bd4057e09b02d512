package uk.co.tellefen.listengine;

import android.app.Activity;
import android.os.Bundle;

/**
 * A list screen that can be shown as one tab of a tab host, which it reaches through getParent().
 * The list adapter reads whether it is tabbed and records that an item was opened from it.
 */
public class ListTabActivity extends Activity {
    boolean tabbed = false;
    boolean itemOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabbed = getParent() != null;
    }
}
