package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the app's screens.
 */
public class BaseListActivity extends AppCompatActivity {

    /**
     * Adds nothing yet. It exists as a common parent for the app's activities.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
