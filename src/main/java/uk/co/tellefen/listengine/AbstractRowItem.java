package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.View;

/**
 * Base for row modules: view mode 2, content type 1, no search, and a row layout from subclasses.
 */
public abstract class AbstractRowItem extends ModuleListFragment {

    @Override
    boolean isExpandable() {
    	
        // Rows can expand only while they are not collapsed.
        return !isCollapsed();
    }

    /** Whether the row shows collapsed; rows are expanded unless a subclass says otherwise. */
    boolean isCollapsed() {
        return false;
    }

    /** The layout of the row's popup, 0 for none. */
    int getPopupLayoutId() {
        return 0;
    }

    /** The rows can be selected. */
    boolean canSelect() {
        return true;
    }

    @Override
    int resolveLayoutId(Integer id) {

        return getRowLayoutId();
    }

    abstract int getRowLayoutId();

    @Override
    void bindItemView(View view, Context context, final int position) {

    }

    @Override
    public int getViewMode() {

        return 2;
    }
    
    @Override
    public int getCurrentContentType() {
        return 1;
    }

    @Override
    boolean hasSearch() {
        return false;
    }
}
