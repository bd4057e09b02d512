/*
 * Single process-wide holder, created lazily by getInstance, for list screen state that outlives
 * one activity. It holds the items on display, several ListItem slots, scroll offsets, a Bundle, a
 * chart view, the screen size class and tracked ids. It also keeps a session clock: the
 * constructor and resetRefreshTime start it, extendTimeout may push it forward, and
 * isSessionExpired reports true once more than 600000 ms (ten minutes) have passed. Only
 * getInstance is synchronized, so the state itself has no lock.
 */
package uk.co.tellefen.listengine;

import android.content.res.Configuration;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;

public class ListSession {
	/**
	 * selectedIndex starts at this value, -1.
	 */
	public static int NO_SELECTION = -1;
	public static int DEFAULT_LIMIT = 30;
	private static ListSession instance;
	public int screenSize;//0=undefined, 1=small, 2=normal, 3=large, 4=xlarge
	private List<ListItem> displayItems;
	private boolean dirty;
	private GraphicalView chartView;
	
	private int scrollX = 0;
	private int scrollY = 0;
	private Bundle state = new Bundle();
	/**
	 * The item slots start as empty ListItem objects rather than null, so their getters return an
	 * item before any setter runs.
	 */
	private ListItem currentItem = new ListItem();
	private ListItem selectedItem = new ListItem();
	private ListItem previousItem = new ListItem();
	private ListItem nextItem = new ListItem();
	private ListItem draftItem= new ListItem();
	private ListItem pendingItem = new ListItem();
	private ListItem lastItem = new ListItem();
	private ListItem defaultItem = new ListItem();
	/**
	 * Millisecond time from which the timeout is measured.
	 */
	private long lastRefreshTime = 0;
	List<ListItem> cachedItems = new ArrayList<ListItem>();
	List<Integer> pendingIds = new ArrayList<Integer>();
	private List<ListItem> tempItems = new ArrayList<ListItem>();
	public int selectedIndex = NO_SELECTION;
	private List<Integer> trackedIds = new ArrayList<Integer>();
	
	/**
	 * A linear scan skips an id already present, so the list keeps insertion order without
	 * duplicates.
	 */
	public void addTrackedId(int id)
	{
		boolean match = false;
		for (Integer iId : trackedIds)
		{
			if (iId.equals(id))
			{
				match = true;
				break;
			}
		}
		if (!match) {
			trackedIds.add(id);
		}
	}
	
	/**
	 * Reads the application context at once, so AppContextProvider must be ready before the first
	 * getInstance call.
	 */
	protected ListSession() {
		resetRefreshTime();
		updateScreenSize();
	}
	
	public synchronized static ListSession getInstance() {
		if (instance == null) {
			instance = new ListSession();
		}
		return instance;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int getScreenSize() {
		return screenSize;
	}

	/**
	 * Reads the size bits of the current configuration on each call; for example a large screen
	 * gives 3, and a size other than the four named ones gives 0.
	 */
	public void updateScreenSize() {
		if ((AppContextProvider.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			screenSize = 4;
		} else if ((AppContextProvider.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			screenSize = 3;
		} else if ((AppContextProvider.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			screenSize = 2;
		} else if ((AppContextProvider.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			screenSize = 1;
		} else {
			screenSize = 0;
		}
	}

	public List<ListItem> getDisplayItems() {
		return displayItems;
	}

	public void setDisplayItems(List<ListItem> items) {
		// Stores a copy, so later changes to the caller's list do not show here; getDisplayItems
		// returns that copy itself and is null before the first call.
		this.displayItems = new ArrayList<ListItem>(items);
	}

	public ListItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(ListItem item) {
		this.currentItem = item;
	}

	public ListItem getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(ListItem item) {
		this.selectedItem = item;
	}

	public ListItem getPreviousItem() {
		return previousItem;
	}

	public void setPreviousItem(ListItem item) {
		this.previousItem = item;
	}

	public ListItem getDraftItem() {
		return draftItem;
	}

	public void setDraftItem(ListItem item) {
		this.draftItem = item;
	}

	public ListItem getPendingItem() {
		return pendingItem;
	}

	public void setPendingItem(ListItem item) {
		this.pendingItem = item;
	}
	
	public ListItem getLastItem() {
		return lastItem;
	}

	public void setLastItem(ListItem item) {
		this.lastItem = item;
	}

	public ListItem getNextItem() {
		return nextItem;
	}

	public void setNextItem(ListItem item) {
		this.nextItem = item;
	}

	public Bundle getState() {
		return state;
	}

	public void setState(Bundle state) {
		this.state = state;
	}

	public ListItem getDefaultItem() {
		return defaultItem;
	}

	public void setDefaultItem(ListItem defaultItem) {
		this.defaultItem = defaultItem;
	}

	public List<ListItem> getCachedItems() {
		return cachedItems;
	}
	
	public void resetRefreshTime() {
		this.lastRefreshTime  = Calendar.getInstance().getTimeInMillis();
	}
	
	public void extendTimeout() {
		long elapsed = (Calendar.getInstance().getTimeInMillis() - this.lastRefreshTime);
		AppUtils.touchSession(AppContextProvider.getAppContext());
		// Gives 10 more seconds only when fewer than 10 s of the 600 s window remain. At 595000 ms
		// elapsed, 5000 remain, so the start moves 10000 ms later and 15000 ms remain. At 700000
		// ms the session stays expired, now at 690000.
		if ((600000L - elapsed) < 10000L) {
			this.lastRefreshTime += 10000L;
		}
	}
	
	public boolean isSessionExpired() {

		String notepadId = AppContextProvider.getInstance().getNotepadUpdated();
		SimpleDateFormat nowDate = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
		
		// A missing notepad update time is first filled with the current time, written to the
		// database as both created and updated time, and cached, before the timeout check runs.
		if (notepadId == null) {
			String now = ListDatabase.formatNow(ListDatabase.DATETIME_FORMAT);
			ListDatabase database = new ListDatabase(AppContextProvider.getAppContext());
			AppUtils.openDatabase(database, null, null);
			database.setNotepadFcreatedDatetime(now);
			database.setNotepadUpdatedDatetime(now);
			AppContextProvider.getInstance().setNotepadUpdated(now);
			database.closeDatabase();
		}
		
		// The check leaves the clock as it is; only resetRefreshTime restarts it.
		long elapsed = Calendar.getInstance().getTimeInMillis() - this.lastRefreshTime;
		AppUtils.touchSession(AppContextProvider.getAppContext());

		return (elapsed > 600000L);
	}

	public GraphicalView getChartView() {
		return chartView;
	}

	public void setChartView(GraphicalView chartView) {
		this.chartView = chartView;
	}

	public int getScrollX() {
		return scrollX;
	}

	public void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}
}
