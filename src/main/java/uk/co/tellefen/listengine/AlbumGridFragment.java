/*
 * Grid list with minimum level 1 and sort mode 2, showing no title for its items.
 */
package uk.co.tellefen.listengine;

public class AlbumGridFragment extends GridListFragment {

    public AlbumGridFragment() {
        super();
    }

    @Override
    int getMinLevel() {
        return 1;
    }

    @Override
    int getSortMode() {
        return 2;
    }

    @Override
    boolean hasTitle() {
        return false;
    }
}
