/*
 * Image list shown as pages: view mode 4, one page layout for every id, and an image height of
 * 160. The playable flag drives both the aggregator layout and isNotPlayable, so the wrap-height
 * aggregator appears only for playable items; otherwise the layout is 0.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ImagePagerItem extends ImageListItem {
	
	@Override
	int resolveLayoutId(Integer id) {
		
		return getLayoutId(id);
	}

	@Override
	int getAggregateHeight() {

		if (getPlayableItems()) {
			return R.layout.mab_module_aggregator_wrap_height;
		}
		return 0;
	}

	@Override
	public boolean isNotPlayable() {
		return !getPlayableItems();
	}

	private boolean getPlayableItems() {

		return playable;
	}

	@Override
	public int getViewMode() {
		return 4;
	}

	@Override
	public int getCurrentContentType() {

		return 1;
	}

	@Override
	boolean hasPreview() {
		return true;
	}

	@Override
	int getLayoutId(Integer id) {
		
		return R.layout.mab_module_pager_image_page;
	}
	
	@Override
	int getImageHeight() {
		
		return 160;
	}
}
