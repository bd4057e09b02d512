/*
 * Shows the current user's notifications, group memberships and joinable groups as swipeable pages
 * linked to action-bar tabs. onCreate reads a group id from the intent. onComplete then builds the
 * tabs and a NotifsPagerAdapter whose fragment list follows the same rule: with no group id there
 * are three tabs and pages in the same order, and with a positive id there is a single join-groups
 * page. Tab selection moves the pager, and page changes select the tab. The memberships and
 * join-groups fragments cache their list adapters on the activity, and reloadCursors later refills
 * those adapters with fresh cursors from ListDatabase.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;

public class MabActivityNotifications extends MabBaseActivity implements ActionBar.TabListener {
	protected ActionBar actionBar3;
	private ViewPager pager;
	private NotifsPagerAdapter pagerAdapter;
	/**
	 * Passed to each page as NOTIFSMAPPID; nothing in this class changes it from -1.
	 */
	private long mappId = -1;
	/**
	 * Set by the fragments the first time they build their lists and reused when their views are
	 * recreated; while null, reloadCursors skips it.
	 */
	public UserGroupAdapter membershipsAdapter;
	public UserGroupAdapter joinGroupsAdapter;
	/**
	 * Static so the static JoinGroupsFragment can read it; each activity instance overwrites it in
	 * onCreate, with 0 when the intent carries no group id.
	 */
	static long groupId;
	private String mstrDriveId = "";

	public static class MembershipsFragment extends Fragment {
		ListView list;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.mab_users_groups_fragment, container, false);
			list = (ListView) view.findViewById(R.id.lv_mab_user_groups);
			TextView tv = (TextView)view.findViewById(R.id.tv_mab_user_groups_empty);
			list.setEmptyView(tv);
			setupAdapter();
			return view;
		}

		private void setupAdapter() {
			String[] cols = new String[0];
			int[] views = new int[0];
			MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
			if (mbsuUser != null) {
				// Reuses the adapter an earlier view of this fragment left on the activity, so
				// only the first onCreateView queries the database.
				if (((MabActivityNotifications)getActivity()).membershipsAdapter == null) {
					ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					Cursor cursor = queryMemberships(db);
					// The first argument is true for memberships; JoinGroupsFragment passes false
					// with the same row layout.
					UserGroupAdapter adapter = new UserGroupAdapter(true, mbsuUser, getActivity(), R.layout.mab_user_group_row, cursor, cols, views);
					list.setAdapter(adapter);
					((MabActivityNotifications)getActivity()).membershipsAdapter = adapter;
					db.closeDatabase();
				} else {
					list.setAdapter(((MabActivityNotifications)getActivity()).membershipsAdapter);
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}
	public static class JoinGroupsFragment extends Fragment {
		ListView list;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.mab_join_groups_fragment, container, false);
			list = (ListView) view.findViewById(R.id.lv_mab_join_groups);
			TextView tv = (TextView)view.findViewById(R.id.tv_mab_join_groups_empty);
			list.setEmptyView(tv);
			setupAdapter();
			return view;
		}

		private void setupAdapter() {
			String[] cols = new String[0];
			int[] views = new int[0];
			MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
			if (mbsuUser != null) {
				if (((MabActivityNotifications)getActivity()).joinGroupsAdapter == null) {
					ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					// Passes the static groupId that the activity set in onCreate, which is 0 when
					// it was opened without a group.
					Cursor cursor = queryJoinableGroups(db, groupId);
					UserGroupAdapter adapter = new UserGroupAdapter(false, mbsuUser, getActivity(), R.layout.mab_user_group_row, cursor, cols, views);
					list.setAdapter(adapter);
					((MabActivityNotifications)getActivity()).joinGroupsAdapter = adapter;
					db.closeDatabase();
				} else {
					list.setAdapter(((MabActivityNotifications)getActivity()).joinGroupsAdapter);
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	public static class MyNotifsFragment extends Fragment {
		ListView list;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.mab_user_notifs_fragment, container, false);
			list = (ListView) view.findViewById(R.id.lv_mab_user_notifs);
			TextView tv = (TextView)view.findViewById(R.id.tv_mab_user_notifs_empty);
			list.setEmptyView(tv);
			setupAdapter();
			return view;
		}

		private void setupAdapter() {
			String[] cols = new String[0];
			int[] views = new int[0];
			MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
			if (mbsuUser != null) {
				// Unlike the other two fragments, this one keeps no adapter on the activity, so
				// every new view queries notifications again and reloadCursors never refreshes it.
				ListDatabase db = new ListDatabase(getActivity());
				AppUtils.openDatabase(db, null, null);
				Cursor cursor = queryMyNotifs(db);
				NotificationAdapter adapter = new NotificationAdapter(getActivity(), R.layout.mab_user_notif_row, cursor, cols, views);
				list.setAdapter(adapter);
				db.closeDatabase();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Marked active before anything else; onDestroy clears the flag again.
		AppContextProvider.getInstance().setActive(true);
		// Passes null instead of savedInstanceState, so the base class receives no saved state.
		super.onCreate(null);
		setContentView(R.layout.mab_activity_notifs);
		pager = (ViewPager) findViewById(R.id.vp_mab_notifs);
		pager.setPageMargin(2);
		pager.setPageMarginDrawable(R.drawable.mab_home_vp_margin_divider);
		actionBar3 = getSupportActionBar();
		actionBar3.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar3.setTitle(R.string.menu_notifs);
		groupId = this.getIntent().getLongExtra("EX_UGROUPID", 0);
		onComplete();
		// Does nothing for any adapter that its fragment has not built yet.
		reloadCursors();
	}

	@Override
	int resolveDialogAction(boolean blnOK) {
		// Returns the same constant whether blnOK is true or false.
		return 53;
	}

	private int currentTab = -1;

	private void onComplete() {
		// Clears the tabs and the pager adapter first, so rebuilding does not stack duplicate tabs
		// or pages.
		actionBar3.removeAllTabs();
		pager.setAdapter(null);
		pagerAdapter = null;
		// A limit of 2 keeps both neighbours of the middle page alive, so with three pages none is
		// destroyed while swiping.
		pager.setOffscreenPageLimit(2);
		pager.setPageTransformer(true, new PageTransformer(4));
		Intent mbtRecIntent = getIntent();
		long mlngGroupId = mbtRecIntent.getLongExtra("EX_UGROUPID", 0);
		// without a group the user's own notifications and memberships get tabs as well
		if (mlngGroupId == 0) {
			// Tabs are added in the same order as NotifsPagerAdapter's fragments, so a tab's
			// position is its page index.
			ActionBar.Tab newTab = actionBar3.newTab().setText(getResources().getString(R.string.mab_general_my_os_notifs)).setTabListener(this);
			actionBar3.addTab(newTab);
			newTab = actionBar3.newTab().setText(getResources().getString(R.string.mab_general_my_grp_mships)).setTabListener(this);
			actionBar3.addTab(newTab);
		}
		ActionBar.Tab newTab = actionBar3.newTab().setText(getResources().getString(R.string.mab_general_join_groups)).setTabListener(this);
		actionBar3.addTab(newTab);
		pagerAdapter = new NotifsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int num) {
				int thisTab = num;
				// Selecting the tab calls onTabSelected, which sets the pager to the page it is
				// already on; the pager returns early in that case, so the two listeners do not
				// loop.
				getSupportActionBar().setSelectedNavigationItem(thisTab);
				currentTab = thisTab;
			}
		});
		// Only the first call takes the start page from the STARTTAB extra, which is 0 if absent;
		// later calls keep the page last selected.
		if (currentTab == -1) {
			currentTab = getIntent().getExtras().getInt("STARTTAB");
		}
		pager.setCurrentItem(currentTab);
	}

	public class NotifsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		/**
		 * Chosen by the same group-id extra as the tabs: a positive id gives only the join-groups
		 * page, and otherwise all three pages are created in tab order.
		 */
		private Fragment fragments[] = getIntent().getLongExtra("EX_UGROUPID", 0) > 0
				? new Fragment[] { new JoinGroupsFragment() }
				: new Fragment[] { new MyNotifsFragment(), new MembershipsFragment(), new JoinGroupsFragment() };

		public NotifsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment the FragmentManager already holds for this
			// position, or else calls getItem; storing it keeps the array pointing at the instance
			// actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			Bundle args = new Bundle();
			args.putLong("NOTIFSMAPPID", mappId);
			fragment.setArguments(args);
			return fragment;
		}
		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}
		@Override
		public int getCount() {
			return fragments.length;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mab_user_notifs_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.menu_finish_user_notifs:
				// Finishes, but still falls through to the base class handling below.
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppContextProvider.getInstance().setActive(false);
	}

	/**
	 * Returns null when there is no current user; the fragments check the user themselves before
	 * calling these queries.
	 */
	static protected Cursor queryJoinableGroups(ListDatabase db, long groupId) {
		Cursor cursor = null;
		MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
		if (mbsuUser != null) {
			cursor = db.getAvailableGroups(mbsuUser.getRemoteId(), true, groupId);
		}
		return cursor;
	}
	static protected Cursor queryMemberships(ListDatabase db) {
		Cursor cursor = null;
		MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
		if (mbsuUser != null) {
			cursor = db.getGroupsForUser(mbsuUser.getRemoteId(), false, true);
		}
		return cursor;
	}
	static protected Cursor queryMyNotifs(ListDatabase db) {
		Cursor cursor = null;
		MabUser mbsuUser = AppContextProvider.getInstance().getCurrentUser();
		if (mbsuUser != null) {
			cursor = db.getUserNotifications(mbsuUser.getRemoteId(), false, true);
		}
		return cursor;
	}
	/**
	 * Opens one database for both queries and swaps new cursors into whichever cached adapters
	 * exist, then notifies those adapters so their lists redraw.
	 */
	public void reloadCursors() {
		ListDatabase listDb = new ListDatabase(this);
		AppUtils.openDatabase(listDb, null, null);
		if (membershipsAdapter != null) {
			Cursor cursor = queryMemberships(listDb);
			membershipsAdapter.swapCursor(cursor);
			membershipsAdapter.notifyDataSetChanged();
		}
		if (joinGroupsAdapter != null) {
			Cursor cursor = queryJoinableGroups(listDb, groupId);
			joinGroupsAdapter.swapCursor(cursor);
			joinGroupsAdapter.notifyDataSetChanged();
		}
		listDb.closeDatabase();
	}
}
