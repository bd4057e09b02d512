package uk.co.tellefen.listengine;

import android.os.Bundle;

import java.util.List;

/**
 * Screen list section whose sort mode is the section number it was loaded with.
 */
public class ScreenListFragment2 extends AudioRowItem {
    int sectionIndex = 0;

    @Override
    public void refreshList(String screenTitle, List<ListItem> modules, ModuleListFragment.SortableEntry optionInfo, int sectionNo, boolean isRestore) {
        // optionInfo is used without a null check, so callers must always pass one.
        playlistName = optionInfo.title;
        playlistLabel = optionInfo.code;
        sectionIndex = sectionNo;
        findView(getLayoutId());
        // With null modules, the playlist fields are still updated but no entries load.
        if (modules != null) {
            items = modules;

            if (isHomeRow() && isRestore) {
                hideFullSizePlayer(true);
            }

            // call activity created without a saved state
            restoreDisplayState((Bundle) null);
        }
    }

    @Override
    int getMinLevel() {
        return 5;
    }

    @Override
    int getSortMode() {
        return sectionIndex;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }
}
