package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

/**
 * Drive settings: the Drive folders that images, audio, video and PDFs come from, each chosen in
 * its own FolderSelectFragment, which stores the choice.
 */
public class MabActivityDriveSettings extends MabBaseActivity {

    /** Media types of the folders, in the order shown: image, audio, video, PDF. */
    private static final int[] MEDIA_TYPES = {2, 1, 3, 14};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mab_activity_drive_settings);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int mediaType : MEDIA_TYPES) {
                transaction.add(R.id.ll_drive_settings_folders, FolderSelectFragment.newInstance(mediaType), "FOLDER_" + mediaType);
            }
            transaction.commit();
        }
    }
}
