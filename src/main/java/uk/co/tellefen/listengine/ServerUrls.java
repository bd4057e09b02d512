/*
 * Resolves each server base through setting(). It takes a non-empty system property first, then a
 * non-empty default preference when the app context exists, then the built-in default. Overrides
 * get a trailing '/' added; defaults are returned as written.
 */
package uk.co.tellefen.listengine;

import android.preference.PreferenceManager;

/**
 * Where the app's own server is. The base URL ends with '/', and callers append the script name.
 * It comes from the system property "listengine.server.url" or, when that is not set, from the
 * preference of the same name, so that a run can point the app at another server; without either
 * it is the live server.
 */
public class ServerUrls {

    static final String SETTING_KEY = "listengine.server.url";
    static final String DEFAULT_BASE_URL = "https://server.example/app_live/";

    public static String getBaseUrl() {
        return setting(SETTING_KEY, DEFAULT_BASE_URL);
    }

    /** The listings server's base, from the setting "listengine.listings.url" as above. */
    public static String getListingsBaseUrl() {
        return setting("listengine.listings.url", "https://listings.example/");
    }

    /** The news feeds' host, from the setting "listengine.news.url" as above. */
    public static String getNewsBaseUrl() {
        return setting("listengine.news.url", "https://news.google.com/");
    }

    /** The static map images' host, from the setting "listengine.maps.url" as above. */
    public static String getMapsBaseUrl() {
        return setting("listengine.maps.url", "https://maps.googleapis.com/");
    }

    static final String DRIVE_KEY = "listengine.drive.url";

    /**
     * The root of a Google service the app reaches by URL (googleRoot: www.googleapis.com,
     * drive.google.com or spreadsheets.google.com, ending with '/'). The setting
     * "listengine.drive.url" points all of them at one other server, such as the Drive stand-in;
     * without it each stays Google's.
     */
    public static String getDriveUrl(String googleRoot) {
        // When the override is set, every Google root goes to that one base, whatever root is
        // passed. Without it, the root comes back as passed.
        return setting(DRIVE_KEY, googleRoot);
    }

    /** The app_dev scripts' base: the base URL with app_dev/ in place of app_live/. */
    public static String getDevBaseUrl() {
        // Only a base containing /app_live/ changes. An override without it, such as one ending in
        // /test/, comes back unchanged as the dev base.
        return getBaseUrl().replace("/app_live/", "/app_dev/");
    }

    /** The system property key, else the preference of that key, else the default; ends with '/'. */
    static String setting(String key, String defaultUrl) {
        String url = System.getProperty(key);
        // The preference is read only when the system property is null or empty and an app context
        // has been set, so earlier calls fall straight to the default.
        if ((url == null || url.equals("")) && AppContextProvider.getAppContext() != null) {
            url = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext()).getString(key, null);
        }
        if (url == null || url.equals("")) {
            return defaultUrl;
        }
        // An override ending in /app becomes /app/, so callers can append a script name.
        return url.endsWith("/") ? url : url + "/";
    }
}
