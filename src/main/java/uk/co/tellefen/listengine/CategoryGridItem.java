/*
 * Category page whose view mode is 4 for a config-change activity, a tablet or a portrait phone,
 * and 1 for a phone in landscape. resolveLayoutId maps 4 to the page layout and any other mode to
 * the category grid cell.
 */
package uk.co.tellefen.listengine;

import android.content.res.Configuration;

import com.catalistapp.mab.R;

public class CategoryGridItem extends CategoryPageFragment {

	@Override
	public int getViewMode() {

		if (getActivity() != null && getActivity() instanceof MabActivityConfigChanges) {
			return 4;
		}

		if (isTablet()) {
			// return grid cells
			return 4;
		}
		else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				return 4;
			}
			// phone in landscape
			return 1;
		}
	}

	@Override
	int resolveLayoutId(Integer id) {

		// A subclass that overrides getItemLayoutId changes only the landscape-phone case.
		if (getViewMode() == 4) return getLayoutId(id);
		return getItemLayoutId();
	}

	@Override
	boolean usesGridLayout() {
		return true;
	}

	public int getItemLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell_category;
	}

}
