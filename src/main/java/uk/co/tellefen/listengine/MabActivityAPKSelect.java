/*
 * Lets a user pick an app or template to publish, and gives superuser accounts a second mode that
 * lists apk requests by status. The activity rebuilds its action bar tabs in onResume, in one of
 * two modes. In the normal tabs, onDetached swaps a MiniAppFragment into the ll_my_pub_apps
 * container. In the superuser tabs, showTabAndLoadList fetches the requests in the background and
 * binds them to SuperApkAdapter. AppSearchTask, started from a list row, looks up the app and adds
 * it to loadedApps so later row redraws can show its title. latestTab and inSuperuserMode survive
 * recreation through onSaveInstanceState and onCreate, and onResume uses them to restore the tab.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.catalistapp.mab.R;

public class MabActivityAPKSelect extends MabDriveRootSherlockActivity {
	

	/**
	 * Created only by setupSuperuserTabs, so it is null until superuser mode has been entered
	 * once; emailOwners and loadSuperList read it.
	 */
	private ListView superListView;
	MiniAppFragment appsFragment;
	MiniAppFragment tempsFragment;
    LinearLayout myPubAppsLayout;
	
	/**
	 * In normal mode this holds a tab index (0 or 1); in superuser mode it holds a status tag (-4
	 * to 0), which toTabIndex turns into a position.
	 */
	private int latestTab = 0;
	/**
	 * Set by onResume so the next onDetached or showTabAndLoadList builds a new fragment instead
	 * of reusing the cached one.
	 */
	private boolean appsTabStale = false;
	private boolean tempsTabStale = false;

	private boolean inSuperuserMode = false;
	/**
	 * Set before tabs are rebuilt so the automatic selection of the first tab added does not load
	 * content twice.
	 */
	private boolean skipFirstTabSelect = false;
    /**
     * Starts null; the SuperApkAdapter constructor makes it an empty list, and AppSearchTask
     * results are appended to it.
     */
    private List<ListingItem> loadedApps; // List of apps that have been loaded

	private LinearLayout superAllView;
	private LinearLayout superNormalView;
	private MenuItem superuserItem;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity restores the mode and tab here, and onResume rebuilds the tabs from
        // them; a fresh start uses tab 0 in normal mode.
        if(savedInstanceState != null) {
 	         latestTab = savedInstanceState.getInt("mLatestTab", 0);
 	         inSuperuserMode = savedInstanceState.getBoolean("mInSuperuserMode", false);
 	    }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(this.getString(R.string.mab_general_play_store_publish));
        
        // The superuser layout holds the list, count and email button that setupSuperuserTabs
        // looks up, so the layout must match the mode before onResume runs.
        if(inSuperuserMode)
        	setContentView(R.layout.mab_activity_apk_pre_superuser);
        else
        	setContentView(R.layout.mab_activity_apk_pre);

        myPubAppsLayout = (LinearLayout)findViewById(R.id.ll_my_pub_apps);
    }


    /**
     * Save state
     */
    @Override
	protected void onSaveInstanceState (Bundle outState) {
    	outState.putBoolean("mInSuperuserMode", inSuperuserMode);

		// Superuser tabs store their status tag (for example -3), while normal tabs store the
		// plain position; onResume feeds each back to the matching setup method.
		if(inSuperuserMode)
			outState.putInt("mLatestTab", (int)getSupportActionBar().getSelectedTab().getTag());
		else
			outState.putInt("mLatestTab", getSupportActionBar().getSelectedNavigationIndex());

    	super.onSaveInstanceState(outState);
	}

    /**
	 * Configure ActionBar tabs
	 */
	private void setupTabs(int tabIndex) {

		// Swallow calls to onTabSelected
		skipFirstTabSelect = true;

		// Mode 2 is the action bar's tab navigation mode; all old tabs are removed so a repeated
		// onResume does not add duplicates.
		getSupportActionBar().setNavigationMode(2);
		getSupportActionBar().removeAllTabs();

		androidx.appcompat.app.ActionBar.Tab tab;
		androidx.appcompat.app.ActionBar.TabListener myTabListener = new androidx.appcompat.app.ActionBar.TabListener() {
			@Override
			public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
				int tabIndexSelected = (Integer)tab.getTag();
				// The first tab added becomes selected, which fires this listener with tag 0 while
				// tabs are still being built; that one call is swallowed and the flag cleared.
				if(skipFirstTabSelect && tabIndexSelected == 0) {
					skipFirstTabSelect = false;
				} else {
					onDetached(tabIndexSelected);
					latestTab = tabIndexSelected; // Record current tab
				}
			}
			@Override
			public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
				int tabIndexSelected = (Integer)tab.getTag();

				// Reselecting the current tab reloads it, so setSelectedNavigationItem(0) after
				// the swallowed first call still shows the apps fragment.
				onDetached(tabIndexSelected);

				latestTab = tabIndexSelected; // Record current tab
			}

			@Override
			public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
			}
		};

		tab = getSupportActionBar().newTab();
		tab.setText(this.getTabTitle(0))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(0));
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(this.getTabTitle(1))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(1));
		getSupportActionBar().addTab(tab);

		// Set active tab
		getSupportActionBar().setSelectedNavigationItem(tabIndex);

	}

    /**
     * Get main label for each tab
     */
    private String getTabTitle(int tabId) {
    	switch(tabId) {
    	case 0:
    		return this.getString(R.string.mab_apk_sel_tab_apps);
    	case 1:
    		return this.getString(R.string.mab_apk_sel_tab_temps);
    	default:
    		// Only tabs 0 and 1 are built, so any other id gets an empty title.
    		return "";
    	}
    }

    /**
	 * Inflate menu
	 * {@link #onOptionsItemSelected(MenuItem)}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.mab_cancel_w_help_menu, menu);

		superuserItem = menu.findItem(R.id.superuser);

		// The superuser toggle is made visible only when AppUtils.isSuperuser accepts the stored
		// account name.
		String accountName = ((DriveUtils.AccountStore) null).loadAccountName();
		if(AppUtils.isSuperuser(accountName)) {
			superuserItem.setVisible(true);
		}

		return true;
	}

    /**
	 * Handle user selecting item from options menu. ActionBar action buttons are returned also.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    // Home and cancel close the activity and consume the event; help and the superuser toggle
	    // fall through to the superclass after acting.
	    if (id == android.R.id.home || id == R.id.menu_mab_cancel) {
	    	finish();
	        return true;
	    } else if (id == R.id.menu_context_help) {
	    	// resolveDialogAction(false) returns 73 in this class, so the help dialog always gets
	    	// that action.
	    	this.showDialog(6, resolveDialogAction(false), false, false);
	    } else if (id == R.id.superuser) {
	    	// Toggles between the normal and the superuser layout.
	    	onComplete();
	    }
	    return super.onOptionsItemSelected(item);
	}


	/**
	 * {@link #onSaveInstanceState(Bundle)}
	 */
	@Override
    protected void onResume() {
		super.onResume();

		// The stale flags must be set before the tabs are rebuilt, because the tab listeners call
		// onDetached or showTabAndLoadList, which read them.
		AppContextProvider.getInstance().setMabexOpen(false);
		AppContextProvider.getInstance().setFinishOnBackPressed(false);

		// Flag tabs as stale so they get redrawn
		appsTabStale = true;
		tempsTabStale = true;

		if(inSuperuserMode)
			setupSuperuserTabs(latestTab); // Restore last tab in use
		else
			setupTabs(latestTab); // Restore last tab in use

		// A dirty list session is reset here, and the refresh-on-return request is dropped with
		// it.
		if(ListSession.getInstance().isDirty()) {
			ListSession.getInstance().setDirty(false);
			AppContextProvider.getInstance().setRefreshOnReturn(false);
		}
    }



    /**
	 * Replaces the content of the publisher apps layout with the fragment for the given tab
	 * @param tabId
	 */
    void onDetached(int tabId) {

		// Tab 0 builds its MiniAppFragment with first argument 2 and tab 1 with 1; a cached
		// fragment is reused unless onResume marked it stale.
		if (tabId == 0) {

			if(appsFragment == null || appsTabStale) {
				appsFragment = new MiniAppFragment(2, false, this.isLightTheme(), true);
				appsTabStale = false;
			}

	        // commitAllowingStateLoss lets the swap go through even when a tab event arrives after
	        // state has been saved.
	        this.getSupportFragmentManager().beginTransaction()
	        .replace(R.id.ll_my_pub_apps, appsFragment)
	        .commitAllowingStateLoss();
		} else if (tabId == 1) {
			if(tempsFragment == null || tempsTabStale) {
				tempsFragment = new MiniAppFragment(1, false, this.isLightTheme(), true);
				tempsTabStale = false;
			}

	        this.getSupportFragmentManager().beginTransaction()
	        .replace(R.id.ll_my_pub_apps, tempsFragment)
	        .commitAllowingStateLoss();
		}
    }

    
    /**
     * Super user tab titles have status of the apk request or number to identify the tab
     * {@link #getTabTitle(int)}
     */
	private void setupSuperuserTabs(int tabIndex) {

		// Swallow calls to onTabSelected
		skipFirstTabSelect = true;

		Button superEmailBtn = (Button)findViewById(R.id.btn_apk_super_email);
		// Emails every requester now shown in the superuser list; see emailOwners.
		superEmailBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailOwners();
		    }
		});

		superListView = (ListView)findViewById(R.id.lv_apk_super);

		superAllView = (LinearLayout)findViewById(R.id.ll_apk_super_all_view);
		superNormalView = (LinearLayout)findViewById(R.id.ll_apk_super_normal_view);
		// The superuser layout starts with the all-requests view shown and the normal view hidden;
		// onComplete reads superNormalView's visibility to decide which way to toggle.
		superNormalView.setVisibility(View.GONE);
		superAllView.setVisibility(View.VISIBLE);

		getSupportActionBar().setNavigationMode(2);
		getSupportActionBar().removeAllTabs();

		androidx.appcompat.app.ActionBar.Tab tab;
		androidx.appcompat.app.ActionBar.TabListener myTabListener = new androidx.appcompat.app.ActionBar.TabListener() {
			@Override
			public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
				int tabId = (Integer)tab.getTag();
				// Here the first tab added carries tag -1, so that is the automatic selection to
				// swallow.
				if(skipFirstTabSelect && tabId == -1) {
					skipFirstTabSelect = false;
				} else {
					showTabAndLoadList(tabId);
					latestTab = tabId; // Record latest tab
				}
			}

			@Override
			public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
				int tabId = (Integer)tab.getTag();
				showTabAndLoadList(tabId);
				latestTab = tabId; // Record latest tab
			}

			@Override
			public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab,
					androidx.fragment.app.FragmentTransaction ft) {
			}
		};

		// Tags are request statuses in the order -1, 0, -2, -3, -4, so a tag is not its position;
		// toTabIndex maps one to the other.
		tab = getSupportActionBar().newTab();
		tab.setText(ApkRecord.statusLabel(this, -1))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(-1));
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(ApkRecord.statusLabel(this, 0))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(0));
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(ApkRecord.statusLabel(this, -2))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(-2));
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(ApkRecord.statusLabel(this, -3))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(-3));
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(ApkRecord.statusLabel(this, -4))
		.setTabListener(myTabListener)
		.setTag(Integer.valueOf(-4));
		getSupportActionBar().addTab(tab);

		// Set active tab
		getSupportActionBar().setSelectedNavigationItem(this.toTabIndex(tabIndex));

	}

	/**
	 * Toggles between the superuser view and the normal view
	 */
	private void onComplete() {
		// superNormalView is null until superuser tabs have been built once, so the first press
		// always enters superuser mode.
		boolean isShowing = ((superNormalView == null || superNormalView.getVisibility() == View.VISIBLE) ? true : false);
		if(isShowing) {

			inSuperuserMode = true;
			setContentView(R.layout.mab_activity_apk_pre_superuser);
			// Superuser mode always opens on the -1 status tab.
			setupSuperuserTabs(-1);
		} else {
			inSuperuserMode = false;
			setContentView(R.layout.mab_activity_apk_pre);
			superNormalView.setVisibility(View.VISIBLE);
			superAllView.setVisibility(View.GONE);
			// Returning to normal mode resets to tab 0, and onResume rebuilds the normal tabs for
			// the new layout.
			latestTab = 0;
			onResume(); // Reload tabs
		}

	}




	/**
	 * Loads the apk requests for the given status in the background and shows them in the list
	 */
	private void loadSuperList(final int activityType) {
		new AsyncTask () {

			private List<ApkRecord> records;

			@Override
			protected Object doInBackground(Object[] urlParams) {

				return loadRecords (urlParams);
			}

			@Override
			protected void onPostExecute(Object result) {

				showRecords ((Boolean)result);
			}

			protected Boolean loadRecords (Object... urlParams) {
				// activityType is the status tag of the chosen tab, passed straight to the server
				// call.
				String recordsString = CatalistApi.listApks(activityType);

				boolean validFail = true;
				// A reply of four or more characters starting with fail marks failure; anything
				// else is parsed. Example: fail-x gives false, while [] (two characters) skips the
				// check and is parsed as a list.
				if(recordsString.length() > 3) {
					if(recordsString.substring(0, 4).equals("fail"))
						validFail = false;
				}

				if(validFail) {
					records = ApkRecord.parseList(recordsString);
				}
				// True means records was parsed and can be shown.
				return new Boolean(validFail);
			}

			protected void showRecords (Boolean success) {
		        super.onPostExecute(success);

				if(success) {
		            // A new adapter is built for each load, replacing the previous tab's rows.
		            SuperApkAdapter superAdapter = new SuperApkAdapter(MabActivityAPKSelect.this, R.layout.mab_apk_super_listitem, records);
		            superListView.setAdapter(superAdapter);

		            TextView numBox = (TextView)findViewById(R.id.tv_apk_super_num);
		            if(numBox != null) {
		            	// Example: three parsed records show 3 items.
		            	numBox.setText(records.size() + " items");
		            } else {
		            	DialogUtils.showLongToast(MabActivityAPKSelect.this, "Textview is null!!");
		            }

		  		} else {
		            DialogUtils.showLongToast(MabActivityAPKSelect.this, "fail");
		  		}
		    }

		}.execute();
	}


	/**
	 * Loads the superuser list for the tab and shows the fragment for it
	 */
	void showTabAndLoadList(int tabId) {

		int activityType = tabId;
		loadSuperList(activityType);

		if (tabId == 0) {
			if(appsFragment == null || appsTabStale) {
				appsFragment = new MiniAppFragment(2, false, this.isLightTheme(), true);
				appsTabStale = false;
			}

	        this.getSupportFragmentManager().beginTransaction()
	        .replace(R.id.ll_my_pub_apps, appsFragment)
	        .commitAllowingStateLoss();
		} else if (tabId == 1) {
			if(tempsFragment == null || tempsTabStale) {
				tempsFragment = new MiniAppFragment(1, false, this.isLightTheme(), true);
				tempsTabStale = false;
			}

	        this.getSupportFragmentManager().beginTransaction()
	        .replace(R.id.ll_my_pub_apps, tempsFragment)
	        .commitAllowingStateLoss();
		}
	}

	/**
	 * Requests an apk for an app chosen in the apps or templates tab: a request is started
	 * (status -4) for the app's uuid and this account, and the reply says whether it was taken.
	 */
	void requestApk(final String uuid, final String title) {
		String account = DriveUtils.AccountStore.loadAccountName();
		// The request is built with id -1 and status -4, and a missing account name is sent as an
		// empty string.
		final ApkRecord request = new ApkRecord(-1L, uuid, account == null ? "" : account, 0, 0, "", "", "", "", 0, -4,
				0, 0, "", "", "", 0, 0, "", 0, "", "");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return CatalistApi.updateApk(uuid, 0, request, title, "publisher@mail.example");
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty reply is read as failure; any other reply shows the title with the
				// label for status -4.
				DialogUtils.showLongToast(MabActivityAPKSelect.this, result.equals("") ? getString(R.string.mab_general_error_msg)
						: title + ": " + ApkRecord.statusLabel(MabActivityAPKSelect.this, -4));
			}
		}.execute();
	}

	/**
	 * Returns the loaded app with the given key, or null
	 * @param uuid
	 * @return
	 */
	private ListingItem findLoadedApp(String uuid) {
		// Linear scan by uuid; returns null when nothing has been looked up yet or no entry
		// matches.
		if(loadedApps != null) {
			for (ListingItem loadedApp : loadedApps) {
				if(loadedApp.getUuid().equals(uuid)) {
					return loadedApp;
				}
			}
		}

		return null;
	}

	/**
	 * Emails the owners (or contacts) of all listed apk requests by BCC
	 */
	void emailOwners() {

		List<String> emails = new ArrayList<String>();
		List<String> bcc = new ArrayList<String>();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    // Set type to "email"
	    emailIntent.setType("message/rfc822");
	    emails.add("publisher@mail.example");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, (String[]) emails.toArray(new String[emails.size()]));

	    // The recipient list comes from the adapter's rows, so nothing is sent before a status
	    // list has loaded.
	    if(superListView.getAdapter() == null)
	    	return;
	    List<ApkRecord> interested = ((SuperApkAdapter)superListView.getAdapter()).items;

	    // Each record gives its client email, or failing that its owner email; a record with
	    // neither stops the loop with an error dialog.
	    for (ApkRecord record : interested) {
	    	String email = record.getClientEmail();
	    	if(!email.equals("")) {
	    		bcc.add(email);
	    	} else {
	    		email = record.getOwnerEmail();
	    		if(!email.equals("")) {
	    			bcc.add(email);
	    		} else {
	    			DialogUtils.showErrorDialog(this, "Missing email");
	    			break;
	    		}
	    	}
		}

	    // The mail goes out only when every record gave one address. Example: with three records
	    // where the second has no email, the loop stops with one address, 1 is not 3, and nothing
	    // is sent.
	    if(interested.size() == bcc.size()) {
	    	emailIntent.putExtra(Intent.EXTRA_BCC, (String[]) bcc.toArray(new String[bcc.size()]));
	    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mab_apk_users_eml_subj));
		    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mab_apk_users_eml_121120_1));

		    // The chooser is started only when some installed app can handle the send intent, and
		    // a failure to start it is just logged.
		    if(DialogUtils.isIntentHandled(this, emailIntent)) {
		    	try {
					startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.mab_apk_users_eml_subj)), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
	    }
	}

	/**
	 * Map a superuser tab status to its position in the action bar
	 */
	private int toTabIndex(int tabId) {
		// Inverse of the tag order used in setupSuperuserTabs: -1 gives 0, 0 gives 1, -2 gives 2,
		// -3 gives 3, -4 gives 4; unknown values fall back to the first tab.
		switch(tabId) {
		case -4:
			return 4;
		case -3:
			return 3;
		case -2:
			return 2;
		case -1:
			return 0;
		case 0:
			return 1;
		default:
			return 0;
		}
	}


	/**
	 * Lists the apk requests loaded in superuser mode
	 */
	private class SuperApkAdapter extends ArrayAdapter<ApkRecord> {
        private Context context;
        private int itemLayoutId;
        private List<ApkRecord> items;
        private String[] targetLabels;
        private String[] reasonLabels;
        private String[] businessLabels;

        private Resources resources;

        public SuperApkAdapter(Context context, int layoutResourceId, List<ApkRecord> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.items = items;
            this.itemLayoutId = layoutResourceId;
            resources = context.getResources();
            // The label arrays are indexed directly by each record's target, reason and business
            // category, so those values must lie inside the arrays.
            targetLabels = ApkRecord.targetLabels(context);
            reasonLabels = ApkRecord.reasonLabels(context);
            businessLabels = OptionTable.getLabels(context, OptionTable.TYPE_URL);

            // Make sure list of loaded apps is not null
            if(loadedApps == null)
            	loadedApps = new ArrayList<ListingItem>();

        }

        // Specialise to current list view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// Rows are recycled, so every field below is set again for each position to keep old
        	// values from showing.
        	if (convertView == null) {
        	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    int rid = itemLayoutId;
        	    convertView = vi.inflate(rid, null);
        	}

        	// Update the row contents
        	ApkRecord thisApkRecord = items.get(position);

        	// MONETISE
        	CheckBox check = ((CheckBox)convertView.findViewById(R.id.cb_super_apk_mon));
        	check.setChecked(thisApkRecord.isMonetised());

        	check = ((CheckBox)convertView.findViewById(R.id.cb_super_apk_mon_ads));
        	check.setChecked(thisApkRecord.hasMerchantType());

        	check = ((CheckBox)convertView.findViewById(R.id.cb_super_apk_ads_banner));
        	check.setChecked(thisApkRecord.isMerchantTypeOneOrTwo());

        	check = ((CheckBox)convertView.findViewById(R.id.cb_super_apk_ads_inter));
        	check.setChecked(thisApkRecord.isMerchantTypeOneOrThree());

        	check = ((CheckBox)convertView.findViewById(R.id.cb_super_apk_mon_pw));
        	check.setChecked(thisApkRecord.isPaywallEnabled());

        	TextView field = ((TextView)convertView.findViewById(R.id.tv_super_apk_tgt));
        	field.setText(targetLabels[thisApkRecord.getTarget()]);

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_tgt_oth));
        	field.setText(thisApkRecord.getOtherTarget());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_bus));
        	field.setText(businessLabels[thisApkRecord.getBusinessCategory()]);

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_rsn));
        	field.setText(reasonLabels[thisApkRecord.getReason()]);

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_rsn_oth));
        	field.setText(thisApkRecord.getOtherReason());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_app_id));
        	field.setText(thisApkRecord.getAdmobId());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_ban_id));
        	field.setText(thisApkRecord.getBannerId());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_inter_id));
        	field.setText(thisApkRecord.getInterstitialId());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_status));
        	// Shows the raw status number and its label, for example -2 followed by the label for
        	// -2.
        	field.setText(thisApkRecord.getStatus() + "-" + ApkRecord.statusLabel(context, thisApkRecord.getStatus()));

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_uuid));
        	field.setText(thisApkRecord.getUuid());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_owner_eml));
        	field.setText(thisApkRecord.getOwnerEmail());

        	field = ((TextView)convertView.findViewById(R.id.tv_super_apk_contact_eml));
        	field.setText(thisApkRecord.getClientEmail());

        	// Get buttons and attach click events
            Button btnCopy = (Button)convertView.findViewById(R.id.btn_super_apk_copy);
            Button btnGi = (Button)convertView.findViewById(R.id.btn_super_apk_get_info);

            // Add identifiers
            Bundle bundle = new Bundle();
            bundle.putString("O_EML", thisApkRecord.getOwnerEmail());
            bundle.putString("C_EML", thisApkRecord.getClientEmail());
            bundle.putString("UUID", thisApkRecord.getUuid());
            btnCopy.setTag(bundle);
            btnGi.setTag(bundle);


            btnCopy.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Bundle bundle = (Bundle)v.getTag();
    		    	String oEml = bundle.getString("O_EML", "");
    		    	String cEml = bundle.getString("C_EML", "");
    		    	String uuid = bundle.getString("UUID", "");

					// Prefer the owner email, else use contact record's email
					if(!oEml.equals("")) {
						// The owner email wins; the contact email is used only when there is no
						// owner email.
						cEml = oEml;
					}

					// Only a 36-character uuid is copied, with the chosen email appended straight
					// after it; an empty email still copies the uuid but shows a warning.
					if(uuid.length() == 36) {
						AppUtils.copyToClipboard(uuid + cEml);
						if(cEml.equals("")) {
							DialogUtils.showLongToast(MabActivityAPKSelect.this, "uuid only available (bug in db updates)");
						} else if(oEml.equals("")) {
							DialogUtils.showLongToast(MabActivityAPKSelect.this, "Using contact email as no owner");
						}
					} else {
						DialogUtils.showLongToast(MabActivityAPKSelect.this, "Incomplete data");
					}
			    }
    		});

            // Once AppSearchTask has found the app, the button shows its title and share type
            // instead of offering a lookup.
            ListingItem loadedApp = findLoadedApp(thisApkRecord.getUuid());

            if(loadedApp != null) {
            	btnGi.setText(loadedApp.getTitle() + " (" + AppUtils.getShareTypeLabel(context, loadedApp.getState()) + ")");
            } else {
            	btnGi.setText("GET INFO.");
            	btnGi.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = (Bundle)v.getTag();
				    	String oEml = bundle.getString("O_EML", "");
				    	String cEml = bundle.getString("C_EML", "");
				    	String uuid = bundle.getString("UUID", "");

						if(oEml.equals("")) {
							oEml = cEml;
						}

						// The button itself is passed as the result view, and the task later
						// writes the lookup count and title onto it.
						new MabActivityAPKSelect.AppSearchTask().execute(uuid, v);
				    }
				});
            }

        	return convertView;
        }
	}


	/**
	 * Looks up an app by uuid, falling back to the live and dev servers when nothing is found
	 */
	public class AppSearchTask extends AsyncTask {

		/**
		 * Stays empty when the first lookup finds no records, which makes tempAndLiveChecks return
		 * false.
		 */
		String responseBody = "";
		private int apiCount = 0;

		TextView resultView;
		ListingItem foundApp;
		/**
		 * Number of records from getAppInfo; this count, not the listings count, is shown in the
		 * result text.
		 */
		int listCount = 0;

		@Override
		protected Object doInBackground(Object[] urlParams) {
			return tempAndLiveChecks (urlParams);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult ((Boolean)result);
		}


		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }


		/**
		 * Being an inner class, each task is bound to the activity whose loadedApps it updates.
		 */
		private AppSearchTask () { } // Private to force instantiation from instance

		protected Boolean tempAndLiveChecks (Object... params) {

			if(!isCancelled()) {
				try {
					String uuid = (String)params[0];
					resultView = (TextView)params[1];
					String response = CatalistApi.getAppInfo(uuid);
					try {
						JSONArray driveFeedJson = new JSONArray(response);
						listCount = driveFeedJson.length();
						if(listCount >= 1) {
							// The email is taken from the last record returned, and
							// AppUtils.encodeEmail is applied before it is URL-encoded.
							JSONObject driveRecord = driveFeedJson.getJSONObject(driveFeedJson.length() - 1);
							String validEmail = driveRecord.getString("email");
							validEmail = AppUtils.encodeEmail(validEmail);

							String urlString = ServerUrls.getBaseUrl() + "all_mabex_json.php?sortBy=" + URLEncoder.encode(String.valueOf(3), "UTF-8") +
									"&privateFilter=" + URLEncoder.encode(validEmail, "UTF-8") +
									"&searchFilter=" + URLEncoder.encode(uuid, "UTF-8");
							responseBody = CatalistApi.postForText(urlString);

							JSONArray listingsJson = new JSONArray(responseBody);
							apiCount = listingsJson.length();

							// When the private search finds nothing, the live listings are
							// searched by uuid without the email filter, and then the dev listings
							// if that is empty too.
							if(apiCount == 0) {
								urlString = ServerUrls.getListingsBaseUrl() + "live/all_mabex_json.php?sortBy=" + URLEncoder.encode(String.valueOf(3), "UTF-8") +
										"&searchFilter=" + URLEncoder.encode(uuid, "UTF-8");
								responseBody = CatalistApi.postForText(urlString);

								listingsJson = new JSONArray(responseBody);
								apiCount = listingsJson.length();

								if(apiCount == 0) {
									urlString = ServerUrls.getListingsBaseUrl() + "dev/all_mabex_json.php?sortBy=" + URLEncoder.encode(String.valueOf(3), "UTF-8") +
											"&searchFilter=" + URLEncoder.encode(uuid, "UTF-8");
									responseBody = CatalistApi.postForText(urlString);

									listingsJson = new JSONArray(responseBody);
									apiCount = listingsJson.length();
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {
				return false;
			}

			// Reached after any lookup; an empty body means the first lookup found no records, so
			// there is nothing to parse.
			if(responseBody.equals("")) {
				return false;
			}

			try {
				JSONArray driveFeedJson = new JSONArray(responseBody);
				apiCount = driveFeedJson.length();

				// foundApp ends as the last record that parses; a record that fails to parse is
				// skipped and logged.
				for(int i=0; i < driveFeedJson.length(); ++i) {
					JSONObject driveRecord;
					try {
						driveRecord = driveFeedJson.getJSONObject(i);
					    foundApp = ListingItem.fromJson(driveRecord);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}


			return true;
		}


		protected void showResult (Boolean result) {

			if(!isCancelled()) {
				// Example: two app-info records and a found app titled Shop give 2 found - Shop
				// followed by its share type label in brackets.
				String foundInfo = (foundApp == null) ? "NULL FOUND" : foundApp.getTitle() + " (" + AppUtils.getShareTypeLabel(MabActivityAPKSelect.this, foundApp.getState()) + ")";
				resultView.setText(listCount + " found - " + foundInfo);
				if(foundApp != null) {
					// loadedApps was made non-null by the adapter that started this task; an app
					// already present is not added twice.
					if(!loadedApps.contains(foundApp)) // Add app if not in array list
						loadedApps.add(foundApp);
				}
				super.onPostExecute(result);
			}

		}
	}


	@Override
	public boolean isDriveEnabled() {
		return false;
	}

	@Override
	boolean shouldShowStartupDialogs() { return true; }
    @Override
    boolean isBannerEnabled() { return true; }
	/**
	 * The same action code is returned whatever the flag, and the help dialog passes it on.
	 */
	@Override
	int resolveDialogAction(boolean dialogType) { return 73;  }
}
