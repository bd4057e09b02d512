/*
 * Normal-text pager that switches to grid cells in landscape. Its view mode is 4 (the pager page
 * layout) with a config-change activity or in portrait, and 1 otherwise. resolveLayoutId maps 1 to
 * the plain grid cell; unlike CategoryGridItem, there is no tablet check.
 */
package uk.co.tellefen.listengine;

import android.content.res.Configuration;

import com.catalistapp.mab.R;

public class GridCellItem extends NormTextPagerItem {

	@Override
	public int getViewMode() {

		if (getActivity() != null && getActivity() instanceof MabActivityConfigChanges) {
			return 4;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return 4;
		}
		// phone in landscape
		return 1;
	}
	
	@Override
	int resolveLayoutId(Integer id) {
		
		if (getViewMode() == 4) return getLayoutId(id);
		return getGridLayoutId();
	}
	
	@Override
	boolean usesGridLayout() {
		return true;
	}

	public int getGridLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell;
	}
}
