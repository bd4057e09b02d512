/*
 * Audio list that sets its sort mode to 1.
 */
package uk.co.tellefen.listengine;

public class AudioAlbumListFragment extends BaseAudioListFragment {

    public AudioAlbumListFragment() {
        super();
    }

    @Override
    int getSortMode() {
        return 1;
    }
}
