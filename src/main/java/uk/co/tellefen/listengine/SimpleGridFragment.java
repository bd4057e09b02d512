/*
 * Simple list shown in grid mode using the default view mode.
 */
package uk.co.tellefen.listengine;

public class SimpleGridFragment extends SimpleListFragment {
    @Override
    boolean isGridMode() {
        return true;
    }

    @Override
    public int getViewMode() {
        return getDefaultViewMode();
    }
}
