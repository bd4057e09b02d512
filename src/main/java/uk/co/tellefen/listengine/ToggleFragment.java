/*
 * Alert fragment that can be toggled, whose primary view falls back to the secondary view while
 * the primary is GONE.
 */
package uk.co.tellefen.listengine;

import android.view.View;

public class ToggleFragment extends AlertFragment {
    @Override
    View getPrimaryView() {
        return primaryView.getVisibility() == View.GONE ? secondaryView : primaryView;
    }

    @Override
    View getSecondaryView() {
        return secondaryView;
    }

    @Override
    boolean isToggleable() {
        return true;
    }
}
