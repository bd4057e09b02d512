/*
 * Grid list page that uses sort mode 1.
 */
package uk.co.tellefen.listengine;

public class SimpleListFragment extends GridListFragment {

    public SimpleListFragment() {
    }

    @Override
    int getSortMode() {
        return 1;
    }
}
