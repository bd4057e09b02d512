/*
 * Image row list that is also its own item action listener. Rows start collapsed after a
 * successful init, and a tap or an open goes through openZombieModule. When isFullWidth holds,
 * rows use the full-width layout without a play button. Long press is enabled but the listener's
 * long-click callback is empty. Select-all and delete-all are refused, and the delete callback
 * plays the item by id.
 */
package uk.co.tellefen.listengine;

import android.view.View;
import android.widget.AdapterView;

import com.catalistapp.mab.R;

public class ImageRowEntry extends AbstractRowItem implements ListItemActionListener {

    @Override
    public boolean initFragment() {

        if (super.initFragment()) {
            // Collapsing only after a true super.initFragment() means a failed init never changes
            // row state; unlike AudioRowItem, rows here always start collapsed.
            setCollapsed(true);
            return true;
        }
        return false;
    }

    @Override
	boolean showPlayButton() {
        return !isFullWidth();
    }

    @Override
    int getRowLayoutId() {
        return isFullWidth() ? R.layout.mab_list_mmitem_row_image_full : R.layout.mab_list_mmitem_row_image;
    }

    @Override
	void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        openZombieModule(position);
    }

    @Override
    void onItemOpened(ListItem listItem, int position) {

        openZombieModule(position);
    }

    @Override
	boolean hasPreview() {
        return true;
    }

    @Override
    public boolean canSelectAll() {
        return false;
    }

    @Override
	public void onItemOpened(long itemId) {

    }

    @Override
	public void onItemPositioned(long itemId, long displayOrder) {

    }

    @Override
    public void onItemDeleted(long itemId) {
        // As in AudioRowItem, the delete callback starts playback of the item with this id.
        playItemById(itemId);
    }

    @Override
	public boolean canDeleteAll() {
        return false;
    }

    @Override
	public boolean isItemSelectable(ListItem item) {

        return checkSelectable(item);
    }

    @Override
	public void onSelectionCleared() {

    }

    @Override
	public void onItemSelected2(long itemId) {

    }
    
    @Override
	boolean isLongPressEnabled() {
        return true;
    }
    
    @Override
    public void onItemNamed(long itemId, String name, long position) {

    }
    @Override
	public void onItemUpdated(long itemId, String name, long position, long extra, boolean flag) {

    }
    
    @Override
	int getMaxImageSize() {
        return 16;
    }

    @Override
	public void onItemLongClicked(View v, ListItem listItem) {

    }

    @Override
	ListItemActionListener getItemListener() {
        return this;
    }
    
    @Override
    boolean isActionable() {
	return true;
    }
}
