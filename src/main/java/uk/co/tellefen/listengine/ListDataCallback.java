/*
 * Callback interface for list data events. It reports a finished load, a refreshed list with its
 * rows, sort entry and read-only flag, an added item and a changed item value.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import java.util.List;

public interface ListDataCallback {

    void onDataLoaded(int callbackId, int dataId, int message, int offset, Bundle bundle);

    void onListRefreshed(int callbackId, int dataId, String group,
                         int listPosition, List<ListItem> tableRowData,
                         ModuleListFragment.SortableEntry sortEntry, boolean isReadOnly);

    void onItemAdded(int callbackId, int dataId, String s1, String s2);

    void onItemChanged(int notification, int rowId, String sourceColumn, String newValue, String s);

}
