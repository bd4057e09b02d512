/*
 * Stand-in for the DragSortListView library: a plain ListView. Drag gestures are not rebuilt;
 * moveItem performs a move as a finished drag would, telling the DropListener where the item
 * went.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {

		void drop(int from, int to);
	}

	private DropListener dropListener;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/** Moves the item at from to position to; a move onto itself changes nothing. */
	public void moveItem(int from, int to) {
		if (dropListener != null && from != to) {
			dropListener.drop(from, to);
		}
	}
}
