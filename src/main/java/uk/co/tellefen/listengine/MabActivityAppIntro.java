package uk.co.tellefen.listengine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import com.catalistapp.mab.R;

/**
 * Full-screen intro that shows the slides passed in the "EX_SL" extra.
 */
public class MabActivityAppIntro extends MabDriveRootSherlockActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mab_activity_appintro);
		this.getSupportActionBar().hide();
		showSlideshow();
	}

	@Override
	int resolveDialogAction(boolean dialogShown) {
		return 0;
	}

	private SlideshowFragment slideshow;
	private boolean lightTheme2;
	// Kept across a configuration change, when the recreated activity reuses the slideshow.
	private static MabUser placeholder;
	private static MabUser replacedUser;

	/**
	 * Assign slides to be displayed, creating the slideshow fragment if it is not already added
	 */
	private void showSlideshow() {

		// The tag lookup reuses a fragment the system kept across a restart, so no second
		// slideshow is added on top.
		slideshow = (SlideshowFragment)getSupportFragmentManager().findFragmentByTag("SSHOW");

		if(slideshow == null) {

			String ownerEmail = ((DriveUtils.AccountStore) null).loadAccountName();
			// Sets up a placeholder owner user for the account before the slides are shown.
			MabUser user = new MabUser(-1L, -1L,
					0, ownerEmail, this.getResources().getString(R.string.mab_user_owner_username), "", false, false);

			replacedUser = AppContextProvider.getInstance().getCurrentUser();
			placeholder = user;
			AppContextProvider.getInstance().setCurrentUser(user);

			slideshow = SlideshowFragment.newInstance("Slideshow title", "Description of slideshow goes here", 0,
					(List) this.getIntent().getSerializableExtra("EX_SL"));
	        slideshow.setShowsDialog(true);

			androidx.fragment.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
	        transaction.add(R.id.ll_appintro, slideshow, "SSHOW");
	        transaction.commitNow();
	    }

	}

	/**
	 * The placeholder owner stands in only while the slides show: once they close, the user it
	 * replaced is current again, so that an app made next is not stamped with its id (-1).
	 */
	@Override
	protected void onPause() {
		if (isFinishing() && AppContextProvider.getInstance().getCurrentUser() == placeholder) {
			AppContextProvider.getInstance().setCurrentUser(replacedUser);
		}
		super.onPause();
	}

	@Override
	void applyTheme() {

    	int themeOverride;

    	// MODE_THIRD means no override was given, so the saved preference decides. MODE_FIRST
    	// selects the light theme and any other value selects dark.
    	themeOverride = this.getIntent().getIntExtra("EX_LT_THM_OVRIDE", ListEngineConfig.MODE_THIRD);

		if(themeOverride == ListEngineConfig.MODE_THIRD) { // (Not yet overridden)
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	lightTheme2 = prefs.getBoolean("LightTheme", false);
		} else {
			lightTheme2 = (themeOverride == ListEngineConfig.MODE_FIRST ? true : false);
		}

		// Apply theme
		if(lightTheme2){
			this.setTheme(R.style.clst_light_theme);
		} else {
			this.setTheme(R.style.clst_dark_theme);
		}
	}
}
