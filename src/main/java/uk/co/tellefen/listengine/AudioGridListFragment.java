/*
 * Audio list using sort mode 2 and minimum level 1.
 */
package uk.co.tellefen.listengine;

public class AudioGridListFragment extends BaseAudioListFragment {

    @Override
    int getSortMode() {
        return 2;
    }

    @Override
    int getMinLevel() {
        return 1;
    }
}
