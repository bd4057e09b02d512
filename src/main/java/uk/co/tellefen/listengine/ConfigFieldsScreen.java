/*
 * Hosts a ConfigFieldsDialogFragment as the whole screen and ends the activity when that dialog is
 * destroyed. On first creation it builds the dialog from the intent extras, which default to -1.
 * It shows the dialog under a fixed tag that the lifecycle callback watches for.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The fields of one list configuration ("CONFIGID", of app "EX_MAID"), shown by a
 * ConfigFieldsDialogFragment; the screen closes with the dialog.
 */
public class ConfigFieldsScreen extends AppCompatActivity {

    private static final String FIELDS_TAG = "CFG_FIELDS";

    /**
     * Field types whose value is calculated (8 item, 10 running, 11 final, 12 function) and so
     * never count as key fields.
     */
    static boolean isCalcType(int fieldType) {
        // Type 9, constant, is not in this set.
        return fieldType == 8 || fieldType == 10 || fieldType == 11 || fieldType == 12;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered as not recursive, so only fragments of this activity's own manager are
        // watched.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // The isFinishing check avoids a second finish when the activity is already
                // closing.
                if (FIELDS_TAG.equals(f.getTag()) && !isFinishing()) {
                    finish();
                }
            }
        }, false);

        // After recreation the fragment manager restores the dialog, so a second one is not added.
        if (savedInstanceState == null) {
            ConfigFieldsDialogFragment fragment = new ConfigFieldsDialogFragment(
                    getIntent().getIntExtra("CONFIGID", -1), getIntent().getLongExtra("EX_MAID", -1));
            Bundle args = new Bundle();
            // Names the fragment told on OK; this screen has none, so OK only closes.
            args.putString("ARG_P_M_T", "CFG_FIELDS_PARENT");
            // The theme comes from the intent's override extra and defaults to
            // ListEngineConfig.MODE_FIRST.
            args.putInt("ARG_T_T", getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_FIRST));
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FIELDS_TAG);
        }
    }
}
