/*
 * Grid that uses the plain grid cell layout and keeps every other AbstractGridItem default.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class PlainGridCellItem extends AbstractGridItem {

	@Override
	int getGridLayoutId() {
		return R.layout.mab_list_mmitem_grid_cell;
	}
}
