/*
 * Hosts several MMBrowser pages as tabs, one per ListItem read from AppPrefs, each running as a
 * child activity inside a TabHost. onCreate applies the stored theme, loads the tab items, sets up
 * the LocalActivityManager and builds the tabs through populateTabs, then restores the selected
 * tab after a recreation. The lifecycle callbacks forward pause, resume, stop and destroy to the
 * child activities. onTabChanged hands the matching ListItem to the selected MMBrowser.
 * onSaveInstanceState stores the selected index that onCreate reads back.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/** MMBrowserTabbed shows several browser tabs */
@TargetApi(11)
public class MMBrowserTabbed extends androidx.appcompat.app.AppCompatActivity implements TabHost.OnTabChangeListener 
{
	/**
	 * Shared helper for tidying the tab widgets, opening the notepad and showing the context help
	 * dialog.
	 */
	DialogUtils helper = new DialogUtils();

	public TabHost tabHost;
	LocalActivityManager localActivityManager;
	/**
	 * Id of the previously selected tab; it stays null until onTabChanged first runs.
	 */
	private String currentTabId;
	private boolean lightTheme;

	Menu menu;
	MenuItem attachItem;

	/**
	 * Index of the selected tab, or -1 before any tab change; saved under "CURRENTTAB" when the
	 * state is saved.
	 */
	int currentTabIndex = -1;

	HorizontalScrollView tabScrollView;

	/**
	 * Replaced in onCreate; populateTabs adds tabs in list order, so tab index i matches
	 * tabs.get(i).
	 */
	public List<ListItem> tabs = new ArrayList<ListItem>();
	private LinearLayout tabsContainer;
	
	/**
	 * When set by the "GOOGLESTORM" extra, each tab searches for its item's title instead of
	 * opening the item's website.
	 */
	boolean googleSearch = false;
	private AlertDialog contextHelpDialog;
	
	@Override protected void onCreate( final Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

		lightTheme = prefs.getBoolean( "LightTheme", false );

		// The theme must be set before setContentView so the layout inflates with it.
		if( lightTheme ) setTheme( R.style.clst_light_theme );
		else setTheme( R.style.clst_dark_theme );

		setContentView( R.layout.activity_browser_tabbed );

		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable( lightTheme ? getResources().getDrawable( R.drawable.clst_actionbar_bg_light_theme ) : getResources().getDrawable( R.drawable.clst_actionbar_bg ) );

		tabsContainer = ( LinearLayout ) findViewById( R.id.tabs_container );
		updateTabsBackground();

		// Must be loaded before populateTabs, which builds one tab per item.
		tabs = AppPrefs.getInstance().getTabItems();

		tabHost = (TabHost) findViewById( R.id.browser_tabhost );
		tabHost.setOnTabChangedListener( this );

		// The false argument lets all the tab activities stay alive together, and dispatchCreate
		// must run before tabHost.setup uses the manager.
		localActivityManager = new LocalActivityManager( this, false );
		localActivityManager.dispatchCreate( savedInstanceState );

		tabHost.setup( localActivityManager );

		actionBar.setTitle( getResources().getString( R.string.title_activity_browser ) );

		googleSearch = getIntent().getBooleanExtra( "GOOGLESTORM", false );

		populateTabs();

		if( savedInstanceState != null ) 
		{
			tabHost.setCurrentTab( savedInstanceState.getInt( "CURRENTTAB" ) );
			tabScrollView = ( HorizontalScrollView ) findViewById( R.id.horizontalScrollView1 );
			// Posting defers the scroll until layout has run, so the tab view's screen position is
			// valid.
			tabScrollView.post(new Runnable() 
			{
				public void run() 
				{
					final int currentTab = tabHost.getCurrentTab();
					final View tabView = tabHost.getTabWidget().getChildTabViewAt( currentTab );
					final int location[] = new int[2];
					tabView.getLocationOnScreen( location );
					tabScrollView.scrollTo( location[ 0 ], 0 );
				}
			});
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void populateTabs() 
	{
		final String delimiter = getResources().getString( R.string.list_item_title_delimiter );
		for( ListItem item : tabs )
		{
			// The item id becomes the tab id, which onTabChanged receives and uses to look up that
			// tab's child activity.
			final TabHost.TabSpec spec = tabHost.newTabSpec( new Integer( item.getId() ).toString() );

			spec.setIndicator( item.getTitle() );

			final Intent browserIntent = new Intent( this, MMBrowser.class );

			if( googleSearch )
			{
				// For example, the title "red apple" becomes "red+apple", which is appended to the
				// google_search string.
				String search = item.getTitle().replace( delimiter, "+" );
				search = search.replace( " ", "+" );

				browserIntent.putExtra( "WEBSITE", getResources().getString( R.string.google_search ) + search );
			}
			else 
			{
				// Falls back to the description when the item has no website.
				final String url = item.getWebsite() != null ? item.getWebsite() : item.getDescription();

				browserIntent.putExtra( "WEBSITE", url );
			}

			// Each child opens with attaching turned off and in tabbed mode.
			browserIntent.putExtra( "ALLOWATTACH", false );

			browserIntent.putExtra( "TABBEDMODE", true );

			spec.setContent( browserIntent );
			tabHost.addTab( spec );
		}
        
        helper.tidyTabs(tabHost);
	}

	@Override protected void onPause() 
	{
		super.onPause();


		// Exceptions from the child activities are ignored, so a failing tab cannot break this
		// activity's lifecycle.
		try { localActivityManager.dispatchPause( isFinishing() ); }
		catch ( Exception e ) {}
	}

	@Override protected void onResume() 
	{
		super.onResume();
		
		try { localActivityManager.dispatchResume(); }
		catch ( Exception e ) {}
	}

	@Override protected void onStop() 
	{
		super.onStop();

		try { localActivityManager.dispatchStop(); }
		catch( Exception e ) {}
	}

	public void onTabChanged(String tabId) 
	{
		tabHost.getCurrentView();

		MMBrowser activity = null;

		if(currentTabId != null)
			activity = (MMBrowser) localActivityManager.getActivity(currentTabId);

		// The index is updated before it is used on the next line, which relies on tab order
		// matching list order.
		currentTabIndex = tabHost.getCurrentTab();

		MMBrowser newactivity = (MMBrowser) localActivityManager.getActivity(tabId);
		newactivity.setListener( tabs.get( currentTabIndex ) );

		currentTabId = tabId;
	}
	
	@Override public boolean onCreateOptionsMenu( Menu menu ) 
	{
		getMenuInflater().inflate( R.menu.browser_screen_menu, menu );
		this.menu = menu;
    	
		attachItem = this.menu.findItem( R.id.menu_attach );
		// Hidden to match the ALLOWATTACH false passed to every tab.
		attachItem.setVisible( false );

		return true;
	}

	@Override public boolean onOptionsItemSelected( MenuItem item ) 
	{
		final int id = item.getItemId();

		if( id == R.id.menu_preferences )
		{
			final Intent intent = new Intent( this, MMPreferences.class );
			startActivity( intent );

			overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
		}
		else if( id == R.id.menu_cancel )
		{
			setResult( RESULT_CANCELED, null );
			finish();
			// Only cancel returns directly; every other branch falls through to the superclass.
			return true;
		}
		else if( id == R.id.menu_notepad )
		{
			helper.openNotepad( this );
		}
		else if( id == R.id.menu_context_help )
		{
			// The 2 and 16 are the same category and subcategory that the full help screen below
			// is opened with.
			contextHelpDialog = helper.showHelpDialog( 2, 16, this, null, null, null, null,  
	                false, null, null, false, false );
		}
		else if( id == R.id.menu_help )
		{
			final Intent helpintent = new Intent( this, ClstHelpActivity.class );
			helpintent.putExtra( "CATEGORY", 2 );
			helpintent.putExtra( "SUBCATEGORY", 16 );
			startActivity( helpintent );
			overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
		}

		return super.onOptionsItemSelected( item );
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	

	@Override protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Read back by onCreate to reselect the tab after the activity is recreated.
		outState.putInt( "CURRENTTAB", currentTabIndex );
	}
	
	private void updateTabsBackground() 
	{
		// Left-to-right gradient between the two stored colours in slot 4, chosen for the current
		// theme.
		tabsContainer.setBackgroundDrawable( ClstColors.createGradient( ClstColors.readStoredColor( this, 4, false, lightTheme ), 
				ClstColors.readStoredColor( this, 4, true, lightTheme ), true, GradientDrawable.Orientation.LEFT_RIGHT ) );
	}

	@Override protected void onDestroy() 
	{
		// The dialog is dismissed before the activity goes, so it does not outlive its window.
		if( contextHelpDialog != null ) contextHelpDialog.dismiss();
		
		super.onDestroy();

		// Child activities are destroyed after this one, then the manager reference is dropped.
		localActivityManager.dispatchDestroy( isFinishing() );
		localActivityManager = null;
	}
}
