/*
 * Builds one list of item ids with no repeats. collectChildIds walks child connections depth-first
 * from a parent, and addNotifiedIds adds the item ids from the current user's notifications. Both
 * methods share childIds, so an id added by either one is skipped by the other.
 */
package uk.co.tellefen.listengine;

import android.database.Cursor;

import java.util.ArrayList;

public class ChildIdCollector {
	private ArrayList<Long> childIds = new ArrayList<Long>();
	protected ItemRef2 item;
	
	public ChildIdCollector(ItemRef2 item)
	{
		this.item = item;
	}

	ArrayList<Long> getChildIds() {
		return childIds;
	}

	void setChildIds(ArrayList<Long> childIds) {
		this.childIds = childIds;
	}

	void addNotifiedIds(ListDatabase dataSource)
	{
		MabUser currentUser = AppContextProvider.getInstance().getCurrentUser();
		
		// With no current user, nothing is added.
		if (currentUser == null) { return; }
		
	   Cursor curNotified = dataSource.getUserNotifications(currentUser.getRemoteId(), false, true);
       curNotified.moveToFirst();
       while (curNotified.isAfterLast() == false)
       {
    	   long notified = curNotified.getLong(curNotified.getColumnIndex("mapp_unotif_listitem_id"));
    	   if (!this.childIds.contains(notified))
    	   {
    		   childIds.add(notified);
    	   }
    	   curNotified.moveToNext();
       }
       curNotified.close();
       
	}
	
	void collectChildIds(ListDatabase dataSource, long parentId)
	{
		// The contains check stops the recursion on cycles and on items reached by more than one
		// path. An inactive item is skipped together with everything beneath it.
		if ((this.childIds.contains(parentId)) || (dataSource.isItemInactive(parentId))) { return; }

		childIds.add(parentId);
		// The parent id is narrowed to an int for this query.
		Cursor curConns = dataSource.queryTodoChildConnections(Integer.valueOf((int) parentId));
		if (curConns.moveToFirst()) {
			curConns.moveToFirst();
			while (curConns.isAfterLast() == false)
			{
				long childId = curConns.getLong(curConns.getColumnIndex("mmi_child_id"));
				collectChildIds(dataSource, childId);
				curConns.moveToNext();
			}
		}
		curConns.close();

	}
}
