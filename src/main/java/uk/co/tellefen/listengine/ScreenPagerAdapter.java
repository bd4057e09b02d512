package uk.co.tellefen.listengine;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.g;
import androidx.fragment.app.k;

import java.util.List;

/**
 * One ScreenAggregatorFragment page per screen; a fragment that is already in the manager for that
 * screen is reused rather than rebuilt.
 */
public class ScreenPagerAdapter extends k {

    private List<MabScreen> screens;
    private int transitionType;
    private g fragmentManager;

    public ScreenPagerAdapter(g fm, List<MabScreen> screens, int transitionType) {
        super(fm);
        this.screens = screens;
        this.transitionType = transitionType;
        fragmentManager = fm;
    }

    @Override
    public Fragment a(int position) {
        Fragment f = getOrCreateFragment(position);
        return f;
    }

    @Override
    public int b() {
        return screens.size();
    }

    @Override
    public CharSequence c(int position) {
        return screens.get(position).getTitle();
    }

    public Fragment getOrCreateFragment(int position) {
        long screenId = screens.get(position).getScreenId();
        // The fragment is matched by screen id, which is also the id a new fragment is given as
        // its aggregator id.
        ScreenAggregatorFragment retrievedFragment = ScreenAggregatorFragment.takeAggregatorFragment(fragmentManager, screenId);
        if (retrievedFragment != null) {
            return retrievedFragment;
        } else {
            ScreenAggregatorFragment f = new ScreenAggregatorFragment(position, screens, null, transitionType, false);
            f.setAggregatorId(screens.get(position).getScreenId());
            return f;
        }
    }
    
    @Override
    public void a(ViewGroup container, int position, Object object) {

        // Child modules are told that the page is being destroyed, and the page's root view is
        // removed, before the superclass tears the page down.
        if (object instanceof ScreenAggregatorFragment) {
            ScreenAggregatorFragment page = (ScreenAggregatorFragment) object;
            g childFragmentManager = page.v();
            if (childFragmentManager != null) {
                List<Fragment> backgroundFragments = childFragmentManager.d();
                if (backgroundFragments != null) {
                    for (Fragment backgroundFragment : backgroundFragments) {

                        if (backgroundFragment instanceof RefreshableFragment) {
                            ((RefreshableFragment) backgroundFragment).onPageDestroyed();
                        }
                    }
                }
            }

            container.removeView(page.rootView);
        }

        super.a(container, position, object);

        // Memory is released after every page is destroyed.
        AppUtils.releaseMemory();
    }
}
