/*
 * Image grid that opens a tapped or opened item through openZombieModule. It turns on long press,
 * preview, the play button and the context menu, and returns 16 from getMaxImageSize.
 */
package uk.co.tellefen.listengine;

import android.view.View;
import android.widget.AdapterView;

import com.catalistapp.mab.R;

public class ImageGridItem extends AbstractGridItem {

    @Override
    void addSlideshowItem() {

	// The slideshow menu entry is added only with a MabActivity host and at least one item; the
	// module id is cast to int for it.
	if (getActivity() instanceof MabActivity && items.size() > 0) {
	    ((MabActivity) getActivity()).addPlaylistMenuItem(slideshowTitle, (int)moduleId, items, 1);
	}
    }	

    @Override
    boolean hasPreview() {
        return true;
    }

    @Override
	boolean isLongPressEnabled() {
        return true;
    }
    
    @Override
	void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

	openZombieModule(position);
    }

    @Override
	boolean showPlayButton() {
        return true;
    }

    @Override
	void onItemOpened(final ListItem item, int position) {

	openZombieModule(position);
    }
    
    @Override
    boolean isActionable() {
	return true;
    }
    
    @Override
    boolean showContextMenu() {
	return true;
    }

    @Override
	int getMaxImageSize() {
        return 16;
    }

    @Override
	int getGridLayoutId() {
        return R.layout.mab_list_mmitem_grid_cell_image;
    }
}
