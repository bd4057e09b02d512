package uk.co.tellefen.listengine;

import android.app.Activity;

/**
 * Common base type for the app's activities.
 */
public abstract class BaseActivity extends Activity {

	/** The activity holds audio focus, so a shown keyboard resizes the window rather than panning it. */
	boolean audioFocusRequested = false;

	void setSoftInputMode2(int mode) {
		getWindow().setSoftInputMode(mode);
	}
}
