package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

import com.catalistapp.mab.R;

/**
 * Handles the subset of list types that are always associated with an audio player
 */
abstract class BaseAudioListFragment extends ModuleListFragment implements ListItemActionListener {

    /**
     * Does the current list item support selection and playlist management?
     */
    @Override
    boolean isSelectable() {
        return playlistEnabled;
    }

    @Override
    boolean isPaged() {
        // Paged only in view mode 2, and only while no hint is showing.
        return getViewMode() == 2 && !hintShown;
    }

    @Override
    boolean isExpandable() {
        return playlistEnabled;
    }

    /** With the Playlist property (243) on, the collections are the app's playlists, not groups made from the tracks' details. */
    @Override
    boolean groupsByDetails() {
        return !playlistEnabled;
    }

    /** The connection type of the children counted: a playlist's tracks (type 7, ListDatabase.addListItemConnection). */
    @Override
    int getChildConnectionType() {
        return playlistEnabled ? 7 : 1;
    }

    /** The connection type of the items listed: the playlists (type 6, ListDatabase.insertListItem), or the open one's tracks (type 7). */
    @Override
    int getItemConnectionType() {
        return playlistEnabled ? (collectionSelected ? 7 : 6) : 1;
    }

    @Override
    public boolean prepareContent() {
        if (super.prepareContent()) {
            if (getViewMode() == 2) {
                // The player bar is set only in mode 2. It shows when a playlist exists and list
                // mode is not preferred.
                if (!prefersListMode() && playlistEnabled) {
                    setPlayerBarVisible(true);
                } else {
                    setPlayerBarVisible(false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the toolbar to use for this list
     *
     * @return - layout id
     */
    @Override
    int getAggregateHeight() {
        if (showAudioAlt) {
            return R.layout.mab_module_aggregator_alt_audio;
        }
        // Returning 0 means no toolbar layout unless the alternate toolbar is enabled.
        return 0;
    }

    /**
     * Does this list have a child adapter?
     */
    @Override
    ListItemActionListener getItemListener() {
        if (getViewMode() == 2) { return this; } else { return null; }
    }

    @Override
    boolean isCompact() {
        if (getViewMode() == 2 && playlistEnabled) {
            // Compact only when no search, filter or header bar is on screen.
            return !searchBarShown && !filterBarShown && !headerBarShown;
        }
        return false;
    }

    @Override
    public boolean isFullWidth() {
        return getViewMode() == 2 && playlistEnabled;
    }

    @Override
    boolean isSticky() {
        return getViewMode() == 2 && playlistEnabled;
    }

    /**
     * Switch the view mode to one the subclass can handle
     * @return - new view mode
     */
    @Override
    public int getViewMode() {
        // Falls back to mode 1, the album grid, only when there is no playlist and list mode is
        // preferred; otherwise the mode is always 2.
        if (!playlistEnabled && prefersListMode()) {
            return 1;
        }
        return 2;
    }

    @Override
    int resolveLayoutId(Integer position) {
        if (getViewMode() == 2) {
            if (isFullImageRow()) {
                return R.layout.mab_list_mmitem_row_audio_image_full;
            }
            return R.layout.mab_list_mmitem_row_audio_image;
        } else {
            return R.layout.mab_list_mmitem_grid_album;
        }
    }

    @Override
    public boolean isDividerShown() {
        if (getViewMode() == 2) {
            return !isFullImageRow();
        } else {
            return super.isDividerShown();
        }
    }

    @Override
    void bindItemView(View view, Context context, int position) {
    }

    @Override
    public void onItemDeleted(long itemId) {
        playItemById(itemId);
    }

    @Override
    public boolean canDeleteAll() {
        // Delete-all is offered only in the compact playlist layout.
        return isCompact();
    }

    @Override
    public boolean isItemSelectable(ListItem listItem) {
        return checkSelectable(listItem);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // Attaches the context menu right after the views are bound, so it sits on the view that
        // is showing.
        showContextMenuForCurrent();
    }

    /**
     * Keep context menu attached to the correct view with drag and drop grid
     */
    @Override
    void showContextMenuForCurrent() {
        // When a collection is selected, the menu goes on the drag-and-drop list rather than the
        // plain list.
        if (isCollectionSelected()) {
            registerForContextMenu((View) dragListView);
        } else {
            registerForContextMenu((View)listView);
        }
    }

    @Override
    public void onItemLongClicked(View view, ListItem entry) {
        showContextMenu(view, entry);
    }

    @Override
    public int getCurrentContentType() {
        return 1;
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
    int getMinLevel() {
        return 5;
    }

    @Override
    boolean hasSearch() {
        return false;
    }

    @Override
    int getSortMode() {
        return 1;
    }

    @Override
    boolean isSwipeable() {
        return false;
    }

    @Override
    public boolean canSelectAll() {
        return false;
    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onItemSelected2(long entityId) {

    }

    @Override
    public void onItemOpened(long entityId) {

    }

    @Override
    public void onItemUpdated(long entityId, String title, long size, long duration, boolean lockable) {

    }

    @Override
    public void onItemNamed(long entityId, String name, long size) {

    }

    @Override
    public void onItemPositioned(long entityId, long sequenceId) {
    }
}
