/*
 * Pager adapter that shows one ScreenAggregatorFragment per screen in the list and titles each
 * page with the screen's title. Pages are looked up by screen id so an existing aggregator is
 * reused before a new one is built, and destroying a page tells its child fragments before the
 * page is removed.
 */
package uk.co.tellefen.listengine;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class ScreenPagerAdapter extends FragmentStatePagerAdapter {

    private List<MabScreen> screens;
    private int transitionType;
    private FragmentManager fragmentManager;

    public ScreenPagerAdapter(FragmentManager fm, List<MabScreen> screens, int transitionType) {
        super(fm);
        this.screens = screens;
        this.transitionType = transitionType;
        fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = getOrCreateFragment(position);
        return f;
    }

    @Override
    public int getCount() {
        return screens.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return screens.get(position).getTitle();
    }

    /**
     * takeAggregatorFragment removes a matching fragment from the manager so the state adapter can
     * add it again. A new page has no parent screen, is not retained and uses the screen id as its
     * aggregator id.
     */
    public Fragment getOrCreateFragment(int position) {
        long screenId = screens.get(position).getScreenId();
        ScreenAggregatorFragment retrievedFragment = ScreenAggregatorFragment.takeAggregatorFragment(fragmentManager, screenId);
        if (retrievedFragment != null) {
            return retrievedFragment;
        } else {
            ScreenAggregatorFragment f = new ScreenAggregatorFragment(position, screens, null, transitionType, false);
            f.setAggregatorId(screens.get(position).getScreenId());
            return f;
        }
    }
    
    /**
     * Each BaseFragment child gets onPageDestroyed, and the page's root view is removed from the
     * container. The superclass then handles the page's saved state and removal, and memory is
     * reclaimed afterwards.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if (object instanceof ScreenAggregatorFragment) {
            ScreenAggregatorFragment page = (ScreenAggregatorFragment) object;
            FragmentManager childFragmentManager = page.getChildFragmentManager();
            if (childFragmentManager != null) {
                List<Fragment> backgroundFragments = childFragmentManager.getFragments();
                if (backgroundFragments != null) {
                    for (Fragment backgroundFragment : backgroundFragments) {

                        if (backgroundFragment instanceof BaseFragment) {
                            ((BaseFragment) backgroundFragment).onPageDestroyed();
                        }
                    }
                }
            }

            container.removeView(page.rootView);
        }

        super.destroyItem(container, position, object);

        AppUtils.reclaimMemory();
    }
}
