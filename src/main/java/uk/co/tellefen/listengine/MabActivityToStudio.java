/*
 * Shows a confirmation dialog. OK runs moveToStudio, and every way of closing it (OK, Cancel or
 * Back) finishes the activity through the dismiss listener. moveToStudio stores share type 1,
 * writes the listing again in the background when the app has a Drive id, saves page 1 as the main
 * screen's last page, marks the session dirty and starts the main screen.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.catalistapp.mab.R;

/**
 * Moves an app ("EX_MAID", named "EX_MANAME") to the studio once the owner confirms: it becomes
 * share type 1, the kind the studio page lists, a listed app is listed again as a template, and the
 * main screen opens on that page.
 */
public class MabActivityToStudio extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appName = getIntent().getStringExtra("EX_MANAME");
        new AlertDialog.Builder(this)
                .setTitle(appName)
                .setMessage(R.string.mab_to_studio_message)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveToStudio();
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void moveToStudio() {
        long appId = getIntent().getLongExtra("EX_MAID", -1);
        ListDatabase db = new ListDatabase(this);
        AppUtils.openDatabase(db, null, null);
        // Written before the listing is built from the same database.
        db.setMiniAppShareType(appId, 1);
        // A listed app (one with a resId) is listed again as a template, as the first commit's
        // properties save lists a type-1 app that has a resId, so QuickStart offers it.
        final ListingItem listing = db.getSharedDbResId(appId) == null ? null : new ListingItem(db, appId);
        db.closeDatabase();
        if (listing != null) {
            // The result is not awaited; the move carries on whether or not the listing write
            // succeeds.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return MabActivityPublish.addOwnListing(listing);
                }
            }.execute();
        }
        // commit() writes at once, so the page is stored before the main screen starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("last_selected_page", 1).commit();
        Intent main = new Intent(this, MabActivityMainScreen.class);
        // An existing main screen in the task is brought forward, and the activities above it are
        // removed.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // the app is left, as its own Up and Back leave it, so the main screen opens no pending app
        ListSession.getInstance().setDirty(true);
        startActivity(main);
    }
}
