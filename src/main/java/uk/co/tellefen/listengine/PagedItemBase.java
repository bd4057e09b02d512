/*
 * Base for pager modules with view mode 4. The playable flag picks the wrap-height aggregator
 * layout (or 0) and gives isNotPlayable the opposite answer.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public abstract class PagedItemBase extends ImageListItem {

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
}
