/*
 * Base for grid and list pages built on ImagePagerItem. It fixes shared settings (not selectable,
 * no voting, header, notes and title shown, request code 123, minimum level 5, one default column)
 * and leaves most item callbacks empty. Deleting an item plays the item with that id, and
 * selectability is delegated to checkSelectable. Subclasses change the sort mode, view mode, grid
 * mode and title.
 */
package uk.co.tellefen.listengine;

import android.view.View;

import com.catalistapp.mab.R;

public class GridListFragment extends ImagePagerItem implements ListItemActionListener {

    public GridListFragment() {
    }

    @Override
    boolean isSelectable() {
        return false;
    }

    @Override
    boolean isVotingOpen() {
        return false;
    }

    @Override
    boolean showsHeader() {
        return true;
    }

    @Override
    boolean isListModeOnly() {
        return false;
    }

    @Override
    int getRequestCode() {
        return 123;
    }

    @Override
    boolean hasGenInfo() {
        return false;
    }

    @Override
    boolean hasNotes() {
        return true;
    }

    @Override
    boolean hasTitle() {
        return true;
    }

    @Override
    int getMinLevel() {
        return 5;
    }

    @Override
    int getDefaultColumns() {
        return 1;
    }

    @Override
    boolean isAltTextEnabled() {
        return false;
    }

    @Override
    public void onItemSelected2(long id) {
    }

    @Override
    public void onItemPositioned(long id, long sequence) {
    }

    @Override
    public void onItemUpdated(long id, String title, long size, long duration, boolean lockable) {
    }

    @Override
    public void onItemNamed(long id, String name, long size) {
    }

    /**
     * Layout id for grid page
     * @return - layout resource id
     */
    @Override
    int getLayoutId(Integer viewMode) {
        return R.layout.mab_module_pager_colln_page;
    }

    @Override
    boolean isEmptyAllowed() {
        return false;
    }

    @Override
    int resolveLayoutId(Integer position) {
        // View mode 4 uses the page layout; every other mode uses the per-item layout from
        // getItemLayoutId, which subclasses can replace.
        if (getViewMode() == 4) {
            return getLayoutId(position);
        } else {
            return getItemLayoutId();
        }
    }

    public int getItemLayoutId() {
        return R.layout.mab_list_mmitem_grid_album;
    }

    @Override
    public boolean canSelectAll() {
        return false;
    }

    @Override
    public boolean canDeleteAll() {
        return false;
    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onItemDeleted(long itemId) {
        // A deletion callback hands the deleted item's id to playItemById.
        playItemById(itemId);
    }

    @Override
    public void onItemOpened(long id) {

    }

    @Override
    public void onItemLongClicked(View view, ListItem entry) {

    }

    @Override
    public boolean isItemSelectable(ListItem listItem) {
        return checkSelectable(listItem);
    }
}
