/*
 * Reads and writes string and boolean values in the app's default SharedPreferences, which each
 * call fetches again from the context given at construction.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferencesHelper {
	
	private Context context;
	
	PreferencesHelper(Context c) {
		context = c;
	}
	
	Context getContext() {
		return context;
	}
	
	/**
	 * This is "<package name>_preferences", the file name Android uses for the default
	 * SharedPreferences that getPreferences opens.
	 */
	String getPreferencesName() {
		return getContext().getPackageName() + "_preferences";
	}
	
	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());	
	}
	
	boolean putString(String key, String val) {
		SharedPreferences prefs =  getPreferences();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, val);
			// commit writes synchronously on the calling thread. The method returns true whenever
			// preferences exist and ignores commit's own result.
			editor.commit();
			return true;
		}
		return false;
	}
	
	String getString(String key, String defaultVal) {
		SharedPreferences prefs =  getPreferences();
		if (prefs!=null) {
			return prefs.getString(key,  defaultVal);
		}
		return defaultVal;
	}

	/**
	 * The value is a boxed Boolean, so passing null throws when putBoolean unboxes it.
	 */
	boolean putBoolean(String key, Boolean val) {
		SharedPreferences prefs =  getPreferences();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, val);
			editor.commit();
			return true;
		}
		return false;
	}
	
	boolean getBoolean(String key, boolean defaultVal) {
		SharedPreferences prefs =  getPreferences();
		if (prefs!=null) {
			return prefs.getBoolean(key,  defaultVal);
		}
		return defaultVal;
	}
	

}
