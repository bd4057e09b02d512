package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the registration sequence starts again: it hands over to the main screen, which carries
 * on with registration, or opens the bundled app of a standalone build, and then closes.
 */
public class MabActivityEntryPoint extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MabActivityMainScreen.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        finish();
    }
}
