/*
 * Audio row list that is also its own item action listener. Rows start collapsed unless a
 * collection is selected. When isFullWidth holds, rows use the full-width layout and show no
 * header. Selection, grouping and connection types switch on playlistEnabled. Only two listener
 * callbacks act: delete plays the item by id, and long click opens its context menu; the others
 * are empty.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;

import com.catalistapp.mab.R;

public class AudioRowItem extends AbstractRowItem implements ListItemActionListener {

	@Override
	public void saveState(Bundle outState) {

        super.saveState(outState);
    }

    @Override
    public boolean initFragment() {

        if (super.initFragment()) {
            // This runs only after the base setup succeeds, so a failed init leaves the collapsed
            // state untouched; with a collection selected, rows open expanded.
            setCollapsed(!isCollectionSelected());
            return true;
        }
        return false;
    }

    @Override
    int getAggregateHeight() {

        if (showAudioAlt) {
            return R.layout.mab_module_aggregator_alt_audio;
        }
        return 0;
    }

    @Override
    int getRowLayoutId() {
        return isFullWidth() ? R.layout.mab_list_mmitem_row_audio_image_full : R.layout.mab_list_mmitem_row_audio_image;
    }

    @Override
	public boolean hasHeader() {
        return !isFullWidth();
    }

    @Override
    boolean hasSelection() {
        return true;
    }

    /** With the Playlist property (243) on, the rows are the app's playlists, as in BaseAudioListFragment. */
    @Override
    boolean isSelectable() {
        return playlistEnabled;
    }

    @Override
    boolean groupsByDetails() {
        return !playlistEnabled;
    }

    @Override
    int getChildConnectionType() {
        return playlistEnabled ? 7 : 1;
    }

    @Override
    int getItemConnectionType() {
        // Example: playlists on with a collection selected gives 7, playlists on without one gives
        // 6, and playlists off gives 1.
        return playlistEnabled ? (collectionSelected ? 7 : 6) : 1;
    }

    @Override
    boolean canSelect() {
        // Selection is allowed only when none of the drive, local or remote flags is set;
        // canDeleteAll returns this same answer.
        return !hasDrive && !hasLocal && !hasRemote;
    }

    @Override
	public boolean canSelectAll() {
        return false;
    }

    @Override
	boolean hasSearch() {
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
        // The listener's delete callback starts playback of the item with this id.
        playItemById(itemId);
    }

    @Override
	public boolean canDeleteAll() {
        return canSelect();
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
	boolean hasAudioControls() {
        return true;
    }

    @Override
	public void onItemNamed(long itemId, String name, long position) {

    }
    @Override
	public void onItemUpdated(long itemId, String name, long position, long extra, boolean flag) {

    }

    @Override
	public void onItemLongClicked(View v, ListItem listItem) {

        showContextMenu(v, listItem);
    }

    @Override
	ListItemActionListener getItemListener() {
        return this;
    }

    @Override
    public boolean hasAudioPlayback() {
        return true;
    }

    @Override
	boolean canPlayAudio() {
        return true;
    }

    @Override
    public void bindViews() {

        super.bindViews();

        // The context menu for the current item needs the bound views, so it must come after
        // super.bindViews().
        showContextMenuForCurrent();
    }
}
