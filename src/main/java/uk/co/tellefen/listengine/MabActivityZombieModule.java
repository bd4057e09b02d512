package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.catalistapp.mab.R;

/**
 * Shows the items a module handed over (through AppContextProvider, with the start position) as a
 * slideshow on their own, outside the app's screens. Once the last slide is reached the menu
 * offers to close.
 */
public class MabActivityZombieModule extends MabBaseActivity {

    private static final String SLIDES_TAG = "ZOMBIE_SLIDES";
    private static final int MENU_CLOSE = Menu.FIRST;

    private boolean lastSlideShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            lastSlideShown = savedInstanceState.getBoolean("mLastSlideShown", false);
        }
        if (getSupportFragmentManager().findFragmentByTag(SLIDES_TAG) == null) {
            SlideshowFragment fragment = new SlideshowFragment();
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, SLIDES_TAG)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mLastSlideShown", lastSlideShown);
    }

    /**
     * Called by the slideshow when it shows its last slide.
     */
    public void onLastSlide() {
        if (!lastSlideShown) {
            lastSlideShown = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (lastSlideShown) {
            menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.general_close)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLOSE || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
