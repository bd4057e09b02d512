package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListConfigActivity extends BaseDriveActivity
{
    protected int toPosition, fromPosition;
    protected ListView listView;
    protected DragSortListView dragListView;
    protected boolean isDragging, isEditing;
    protected Object pendingItem;
    protected LinearLayout container;
    protected AlertDialog dialog;
    protected boolean dragEnabled;
    public int dragState;
    /** State that the list adapter keeps on its host screen. */
    public boolean needsRefresh, inputPending, awaitingInput;
    public LinearLayout mainPanel;
    public int savedScrollPosition, selectedItemIndex, selectedRowId, selectedItemId;
    public AlertDialog pendingSublist;

    /**
     * Both are boxed Integer values of -1.
     */
    public final static Integer NO_ID=-1, NO_POSITION=-1;

    /** An entry that is not saved yet (-2, as the item editors mark a new item). */
    public final static Integer NEW_ITEM_ID = -2;
    /** The top of the list tree: the parent id that ListDatabase gives an item with no parent. */
    public final static Integer ROOT_ID = ListConstants.NO_PARENT_ID;
    /** The pseudo lists: the to-do lists and the shared list (the top level, "all items"). */
    public final static Integer TODO_LIST_ID = ListFilterIds.ALL_TODO_LISTS_ID;
    public final static Integer SHARED_LIST_ID = ListFilterIds.ALL_ITEMS_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Always returns false here, so dragging stays off unless a subclass overrides this.
     */
    public boolean isDragAllowed()
    {
        return false;
    }

    /** True while the list is already marked to be reloaded when the screen returns. */
    public boolean isRefreshPending()
    {
        return needsRefresh;
    }

}
