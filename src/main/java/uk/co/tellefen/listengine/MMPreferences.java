package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.catalistapp.mab.R;

/**
 * The app's preferences, kept in the default shared preferences under the keys the app reads:
 * the light theme, the browser's home page, the address mail is sent to, and how the player
 * shows playlist items and synced slides.
 */
public class MMPreferences extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        CheckBoxPreference lightTheme = new CheckBoxPreference(this);
        lightTheme.setKey("LightTheme");
        lightTheme.setTitle(R.string.menu_switch_theme);
        lightTheme.setDefaultValue(false);
        screen.addPreference(lightTheme);

        EditTextPreference webHome = new EditTextPreference(this);
        webHome.setKey("webhome");
        webHome.setTitle(R.string.pref_webhome_title);
        webHome.setDefaultValue(getString(R.string.default_webpage));
        screen.addPreference(webHome);

        EditTextPreference emailAddress = new EditTextPreference(this);
        emailAddress.setKey("email_address");
        emailAddress.setTitle(R.string.pref_email_address_title);
        emailAddress.setDefaultValue("");
        screen.addPreference(emailAddress);

        CheckBoxPreference playlistItems = new CheckBoxPreference(this);
        playlistItems.setKey("playlist_item_display");
        playlistItems.setTitle(R.string.pref_playlist_item_display_title);
        playlistItems.setDefaultValue(false);
        screen.addPreference(playlistItems);

        ListPreference syncedItemMode = new ListPreference(this);
        syncedItemMode.setKey("synced_item_mode");
        syncedItemMode.setTitle(R.string.pref_synced_item_mode_title);
        syncedItemMode.setEntries(new CharSequence[]{getString(R.string.general_image), getString(R.string.general_audio)});
        syncedItemMode.setEntryValues(new CharSequence[]{"image", "track"});
        syncedItemMode.setDefaultValue("image");
        screen.addPreference(syncedItemMode);

        CheckBoxPreference groovy = new CheckBoxPreference(this);
        groovy.setKey("audio_groovy");
        groovy.setTitle(R.string.pref_audio_groovy_title);
        groovy.setDefaultValue(false);
        screen.addPreference(groovy);

        setPreferenceScreen(screen);
    }
}
