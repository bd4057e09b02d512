/*
 * Shared static helpers for the Drive code: MIME classification used when building queries,
 * conversion of file metadata into ContentValues rows, error logging, and an account store kept in
 * default shared preferences. init must run before AccountStore.saveAccountName or getAccount is
 * used, because they rely on prefs and appContext, which only init sets.
 */
package uk.co.tellefen.listengine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

final class DriveUtils {
    static Context appContext;
    static final String[] MIME_PREFIXES = {
            "image/",
            "audio/",
            "video/"
    };

    private static SharedPreferences prefs;

    static void init() {
        appContext = AppContextProvider.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    static boolean isMediaMime(String mime) {
        boolean found = false;

        for (int i=0; i<DriveUtils.MIME_PREFIXES.length; i++) {
            if (DriveUtils.MIME_PREFIXES[i].equals(mime)) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Returns the text after the last '&', ignoring a trailing '&'.
    public static String trimAfterAmpersand(String input) {
        String retVal = "";
        ArrayList<Character> l = new ArrayList<>();

        int i = input.length()-1;
        for (; i>= 0; i--) {
            if (input.charAt(i)=='&') {
                // Example: a&bc& skips the final '&', collects c and b, and stops at the '&'
                // before them, giving bc; a string with no '&' comes back whole, and an empty one
                // gives an empty string.
                if (i != input.length()-1) {
                    break;
                }
            }
            else {
                l.add(0, input.charAt(i));
            }
        }
        for (Character s : l) {
            retVal += s;
        }
        return retVal;
    }

    /**
     * Each key is written only for a non-null argument, so readers must allow for missing keys;
     * mod holds the modification time in milliseconds since the epoch.
     */
    static ContentValues buildFileValues(String download, String mime, String title, String resid, com.google.api.client.util.DateTime modTime) {
        ContentValues cv = new ContentValues();

        if (modTime != null) {
            cv.put("mod", modTime.getValue());
        }

        if (download != null) {
            cv.put("dload", download);
        }
        if (mime != null) {
            cv.put("mime", mime);
        }
        if (title != null) {
            cv.put("title", title);
        }
        if (resid != null) {
            cv.put("resid", resid);
        }
        return cv;
    }

    static void logError(Throwable error) {
        // Only the message is logged, not the stack trace; a null error or a null message logs an
        // empty string.
        String message = (error == null || error.getMessage() == null ? "" :  error.getMessage() + "\n");

        // Any failure of the logging call itself is swallowed, so logError never throws.
        try {
            Log.e("MABREST", message);
        } catch (Exception e) {
        }
    }

    static class AccountStore {
        /**
         * Filled from preferences on the first load and updated on every save, so later loads skip
         * the preference read.
         */
        private static String cachedAccountName;
        static void saveAccountName(String accountName) {
            SharedPreferences.Editor editor = prefs.edit();

            cachedAccountName = accountName;
            editor.putString("account_name", accountName).apply();
        }

        static String loadAccountName() {
            // Returns null when nothing was saved, or when init has not run and nothing is cached.
            if (cachedAccountName == null && prefs != null) {
                cachedAccountName = prefs.getString("account_name", null);
            }
            return cachedAccountName;
        }

        /**
         * Falls back to the first com.google account on the device when the saved name is missing
         * or no longer matches an account; returns null when the device has none.
         */
        static Account getAccount() {
            Account rAccount = findAccount(loadAccountName());
            if (rAccount == null) {
                if (AccountManager.get(appContext).getAccountsByType("com.google").length > 0) {
                    return AccountManager.get(appContext).getAccountsByType("com.google")[0];
                }
                return null;
            }
            else {
                return rAccount;
            }
        }

        /**
         * Names are compared ignoring case; a null name returns null without querying
         * AccountManager.
         */
        static Account findAccount(String accName) {
            if (accName != null) {
                Account[] accounts = AccountManager.get(appContext).getAccountsByType("com.google");

                if (accounts != null) {
                    for (Account acc : accounts) {
                        if (accName.equalsIgnoreCase(acc.name)) {
                            return acc;
                        }
                    }
                }
            }
            return null;
        }
    }
}
