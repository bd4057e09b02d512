/*
 * Simple list in grid mode with its view mode fixed at 2.
 */
package uk.co.tellefen.listengine;

public class SimpleListRowFragment extends SimpleListFragment {

    public SimpleListRowFragment() {
        super();
    }

    @Override
    boolean isGridMode() {
        return true;
    }

    @Override
    public int getViewMode() {
        return 2;
    }
}
