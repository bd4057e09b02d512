/*
 * Grid of audio-and-image cells with audio controls and playback on and search off. It adds an
 * alternate aggregator layout only when showAudioAlt is set.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class AudioImageGridItem extends AbstractGridItem {

	@Override
	int getAggregateHeight() {

		if (showAudioAlt) {
			return R.layout.mab_module_aggregator_alt_audio;
		}
		return 0;
	}

	@Override
	boolean canPlayAudio() {

		// Playback here depends on the audio-off setting, while AudioRowItem always allows it.
		return !isAudioOff();
	}

	@Override
	boolean hasAudioControls() {
        return true;
    }

    @Override
	boolean hasSearch() {
        return false;
    }

    @Override
    public boolean hasAudioPlayback() {
        return true;
    }

    @Override
	int getGridLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell_audio_image;
	}
}
