/*
 * Album grid in grid mode whose view mode is the default one, not a fixed value.
 */
package uk.co.tellefen.listengine;

public class SimpleGridRowFragment extends AlbumGridFragment {

    public SimpleGridRowFragment() {
        super();
    }

    @Override
    boolean isGridMode() {
        return true;
    }

    @Override
    public int getViewMode() {
        return getDefaultViewMode();
    }
}
