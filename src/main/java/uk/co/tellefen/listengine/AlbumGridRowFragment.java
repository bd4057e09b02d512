/*
 * Album grid forced into grid mode with view mode 2, keeping the album sort settings.
 */
package uk.co.tellefen.listengine;

public class AlbumGridRowFragment extends AlbumGridFragment {

    public AlbumGridRowFragment() {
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
