/*
 * Image grid with the image-plus-text cell layout, and 57 from getMaxImageSize instead of 16.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ImagePlusTextGridItem extends ImageGridItem {

	@Override
	int getMaxImageSize() {
		return 57;
	}

	@Override
	int getGridLayoutId() {
		
		return R.layout.mab_list_mmitem_grid_cell_img_plus_text;
	}
}
