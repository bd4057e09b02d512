/*
 * Image-plus-text grid with the news cell layout and default sort mode 1.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class NewsGridItem extends ImagePlusTextGridItem {

	@Override public int getDefaultSortMode() {
		
		return 1;
	}
	
	@Override
	int getGridLayoutId() {
		
		return R.layout.mab_list_mmitem_grid_cell_news_item;
	}
}
