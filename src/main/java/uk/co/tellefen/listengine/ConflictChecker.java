/*
 * Opens an existing project file read-only and looks for any app row whose uuid differs from the
 * given one.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Checks, before a project is migrated, that the project file already at its path belongs to the
 * same app.
 */
public class ConflictChecker {

    /**
     * Null when there is no file at the path or it holds only the app with this uuid; otherwise
     * a message naming the other app's uuid.
     */
    public String checkConflict(String uuid, String projectPath) {
        if (projectPath == null || !new File(projectPath).exists()) {
            return null;
        }
        String conflict = null;
        SQLiteDatabase project = null;
        try {
            project = SQLiteDatabase.openDatabase(projectPath, null, SQLiteDatabase.OPEN_READONLY);
            // A null uuid is compared as the empty string, and only the first differing row is
            // named.
            Cursor other = project.rawQuery("SELECT mapp_uuid FROM miniApp WHERE mapp_uuid<>?", new String[]{uuid == null ? "" : uuid});
            if (other.moveToFirst()) {
                conflict = "Project file holds app " + other.getString(0);
            }
            other.close();
        } catch (SQLiteException e) {
            // A file that SQLite cannot open or query also counts as a conflict, reported with the
            // error text.
            conflict = "Project file unreadable: " + e.getMessage();
        } finally {
            // The database is closed on every path, including when an exception is caught.
            if (project != null) {
                project.close();
            }
        }
        return conflict;
    }
}
