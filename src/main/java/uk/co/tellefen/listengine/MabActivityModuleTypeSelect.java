/*
 * Lets the user pick a module to place at one screen position, then returns the choice to the
 * caller as an activity result. onCreate reads the request from intent extras, and selectType
 * picks the tab source for setupTabs: fixed module groups from resources (values 1 and 3) or one
 * tab per mini-app read from the database (value 2). Selecting a tab rebuilds the content, which
 * is the grid while useGridMode keeps its initial true. Preview fragments report through
 * onAttached and onDetached, which record the chosen id, type and tab. The select menu item turns
 * that record into a database write in saveSelection, and onSaveInstanceState keeps the record
 * across recreation.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MabActivityModuleTypeSelect extends MabBaseActivity implements ModuleGroupFragment.OnModuleGroupSelectedListener, AttachmentListener {

	/**
	 * Mini-app id from the intent, passed on to placeModule when a module is placed.
	 */
	private long moduleAppId;

	/**
	 * screenId and position say where the module goes and are passed to placeModule; position is
	 * also shown in the heading and returned in the result. resourceId feeds
	 * AppUtils.getLayoutType when a module is confirmed.
	 */
	private int screenId, position, selectType, resourceId;

	private boolean wrapModules;

	private MenuItem selectMenuItem;

	private GridView moduleGrid;

	private LinearLayout containerLayout, previewLayout;

	private TextView headingView;

	private ViewPager viewPager;

	private ModulePagerAdapter pagerAdapter;

	private ModuleGridAdapter moduleAdapter;

	private Button groupButton;

	/**
	 * Parallel lists: appIds and appTitles are indexed by tab, and moduleIds, moduleTypes and
	 * screenTitles by grid or page position. The second group is rebuilt whenever a mode-2 tab is
	 * populated.
	 */
	private ArrayList<Integer> appIds, moduleIds, moduleTypes;
	private ArrayList<String> screenTitles, appTitles;

	private int pendingClickIndex;

	/**
	 * Page last shown by the pager; it tells AppUtils.styleTabs which tab to draw as selected.
	 */
	private int currentPage = 0;

	private TabPageIndicator tabIndicator = null;

	/**
	 * savedRowId keeps the row id that placeModule returns. oldModuleId is the module that
	 * setModuleType retypes when selectType is 3.
	 */
	private long savedRowId = -1, oldModuleId = -1;
	private boolean keepExisting = false;

	private boolean useGridMode = true;

	/**
	 * Selection record, with -1 meaning none. selectedModId is the id from onDetached (a module
	 * type in group modes, a module row id in mode 2). selectedModType is its resolved type,
	 * selectionTabIndex is the tab it was made on, and selectedTab is the tab that restoreTab
	 * returns to.
	 */
	private int selectedModId = -1, selectedModType=-1, selectedTab = 0, selectionTabIndex=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These extras are read before super.onCreate so that selectType already holds the
		// requested mode if the base class calls an overridden method during its own onCreate. A
		// missing EX_SELNTYPE defaults to group mode 1.
		wrapModules = getIntent().getBooleanExtra("EX_WRAP_MODS",
				false);

		selectType = getIntent().getIntExtra("EX_SELNTYPE",
				1);
		super.onCreate(savedInstanceState);

		moduleAppId = getIntent().getLongExtra("EX_MAID", -1);

		screenId = getIntent().getIntExtra("EX_SID", -1);

		position = getIntent().getIntExtra("EX_POSN", -1);

		resourceId = getIntent().getIntExtra("EX_LRESID", 0);

		oldModuleId = getIntent().getLongExtra("EX_OLDMODID", -1);
		keepExisting = getIntent().getBooleanExtra("",
				false);

		actionBar.setTitle(getIntent().getStringExtra("EX_MANAME"));
		actionBar.setDisplayHomeAsUpEnabled(false);

		setContentView(R.layout.mab_activity_select_module);

		containerLayout = (LinearLayout) findViewById(R.id.ll_ma_mod_select_container);
		previewLayout = (LinearLayout) findViewById(R.id.ll_module_preview);
		viewPager = (ViewPager) findViewById(R.id.vp_module_selector);
		tabIndicator = (TabPageIndicator) findViewById(R.id.tab_page_indicator);
		moduleGrid = (GridView) findViewById(R.id.gv_modules);

		// Grid mode hides both the pager and its tab indicator, so only the grid takes up the
		// screen.
		if (useGridMode) {
			viewPager.setVisibility(View.GONE);
			tabIndicator.setVisibility(View.GONE);
			moduleGrid.setVisibility(View.VISIBLE);
		} else {
			moduleGrid.setVisibility(View.GONE);
		}

		groupButton = (Button) findViewById(R.id.btn_module_group_text);

		// The group help button exists only in the group modes; in mode 2 the tabs are mini-apps
		// and it is hidden.
		if (selectType == 1
				|| selectType == 3) {

			groupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (actionBar != null) {
						int selIndex = actionBar.getSelectedNavigationIndex();
						// getSelectedNavigationIndex is -1 when no tab is selected, and the name
						// and help lookups below need a real group index.
						if (selIndex > -1) {
							String messageText = AppUtils.getModuleGroupHelpText(
									MabActivityModuleTypeSelect.this,
									selIndex);
							ConfirmDialogBase mmd = new ConfirmDialogBase(
									getResources().getStringArray(
											R.array.mab_module_group_names)[selIndex],
									messageText, null, 0, 0, false);
							mmd.showNegative = false;
							mmd.fromWizard = true;
							mmd.show(MabActivityModuleTypeSelect.this.getSupportFragmentManager().beginTransaction(),
									"");
						}
					}
				}
		});

		} else {
			groupButton.setVisibility(View.GONE);
		}

		headingView = (TextView) findViewById(R.id.tv_module_select_heading);
		// The heading ends with the target position, for example the select message followed by "
		// 3" for position 3; updateHeading later replaces it once something is chosen.
		headingView.setText(getString(R.string.mab_select_module_message) + " " + String.valueOf(position));

		// After recreation the saved selection is restored and the group picker is not shown
		// again; on a fresh start the group modes open it right away.
		if (savedInstanceState!=null)
		{
			selectedTab = savedInstanceState.getInt("SELECTEDTABINDEX");
			selectedModId = savedInstanceState.getInt("mSelectedModIdentifier",-1);
			selectionTabIndex = savedInstanceState.getInt("mSelectionTabIndex",-1);
			selectedModType = savedInstanceState.getInt("mSelectedModType",-1);
			
		} else if (selectType == 1
				 || selectType == 3) {
			showGroupSelect();
		}

		// Selecting the starting tab inside setupTabs fires onTabSelected, which fills the grid or
		// pager for that tab.
		setupTabs(selectedTab);
	}

	/**
	 * Builds one fragment per entry of the current tab and binds the indicator to page 0. After
	 * that, each page change records currentPage and restyles the tabs.
	 */
	private void setupPager() {

		pagerAdapter = new ModulePagerAdapter(getSupportFragmentManager(), buildFragments());

		viewPager.setAdapter(pagerAdapter);

		// Bind the title indicator to the adapter
		tabIndicator.setViewPager(viewPager, 0);

		loadIndicatorColors();

		AppUtils.styleTabs(tabIndicator, currentPage,
				pageIndicatorSelectedColor, pageIndicatorUnselectedColor);

		tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				super.onPageSelected(position);
				currentPage = position;

				AppUtils.styleTabs(tabIndicator,
						currentPage, pageIndicatorSelectedColor, pageIndicatorUnselectedColor);

			}
		});

	}

	/**
	 * Fills the action bar with tabs and selects startIndex. The shared listener rebuilds the
	 * content on each selection and ignores unselect and reselect.
	 */
	private void setupTabs(int startIndex) {

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

				if (useGridMode) {
					populateModuleGrid();
				} else {
					setupPager();
				}

			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}
		};

		if (selectType == 1
				|| selectType == 3) {

			ArrayList<Integer> moduleListPosns = new ArrayList<Integer>();

			for (int i = 0; i < ModuleTypes.listPositions.length; i++) {
				moduleListPosns.add(ModuleTypes.listPositions[i]);
			}

			ActionBar.Tab tab;

			for (int i = 0; i < getResources().getStringArray(
					R.array.mab_module_group_names).length; i++) {
				// The tag stores the group index, and onModuleGroupSelected matches it to find the
				// tab for a group picked in the dialog.
				tab = actionBar

				.newTab()
						.setText(getResources().getStringArray(
								R.array.mab_module_group_names)[i])
						.setTabListener(tabListener).setTag(i);
				actionBar.addTab(tab);
			}

		} else if (selectType == 2) {

			appIds = new ArrayList<Integer>();
			appTitles = new ArrayList<String>();
			
			long lastMAppId = -1;

			ListDatabase lDB = new ListDatabase(this);

			AppUtils.openDatabase(lDB, null, null);

			Cursor c = lDB.getMiniAppDetails(true, -1);

			c.moveToFirst();

			// Only a change from the previous mapp_id starts a new tab, so the cursor is expected
			// to be ordered by app. For ids 4,4,7 this gives tabs for 4 and 7, but 4,7,4 would
			// give three tabs. appIds and appTitles stay aligned with the tab index.
			while (!c.isAfterLast()) {

				long mApId = c.getLong(c.getColumnIndex("mapp_id"));

				if (mApId != lastMAppId)						
				{
					appIds.add((int) mApId);

					String tt = c
							.getString(c.getColumnIndex("mmi_title"));

					appTitles.add(tt);

					ActionBar.Tab tab = actionBar

					.newTab()
							.setText(tt)
							.setTabListener(tabListener);

					actionBar.addTab(tab);
					
					lastMAppId = mApId;
					
				}

				c.moveToNext();
			}

			c.close();
			
			lDB.closeDatabase();
		}

		if (actionBar.getTabCount() > 0) {
			// Selecting the tab fires the listener and populates the content. The restored label
			// and heading work below runs afterwards, so it is not overwritten by that population.
			actionBar.selectTab(actionBar.getTabAt(startIndex));
		}
		
		// Restore ActionBar Labels
		
		if (selectionTabIndex!=-1)
		{
			updateTabLabels(selectionTabIndex);
			if (selectedModType!=-1)
			{
				updateHeading(selectedModType);
			}
			
		}
		
	}

	/**
	 * Computes the ids, types, titles and descriptions for the selected tab and gives them to the
	 * grid adapter. When no tab is selected, tab 0 is used.
	 */
	protected void populateModuleGrid() {

		String[] moduleTypeLabels = getResources().getStringArray(
				R.array.mab_module_names);

		String[] moduleTypeDescriptions = getResources().getStringArray(
				R.array.mab_module_descriptions);

		Integer selectedItem = -1;

		int tabPosn = 0;

		int[] filteredModuleTypeIds = null;

		int[] gridModuleTypes = null;

		String[] gridTitles = null, gridDescriptions = null;

		if (actionBar != null) {
			tabPosn = actionBar.getSelectedNavigationIndex() >= 0 ? actionBar.getSelectedNavigationIndex() : 0;
		}

		if (selectType == 1
				|| selectType == 3) {

			// In the group modes a group's type ids are filtered by availability. For example,
			// group ids {2,5,9} with 5 unavailable become {2,9}, and titles and descriptions come
			// from the name arrays indexed by type id. In these modes the ids and the types are
			// the same array.
			filteredModuleTypeIds = AppUtils.getModuleTypeIdsForGroup(tabPosn);
			ArrayList<Integer> ftm = new ArrayList<Integer>();

			for (int i = 0; i < filteredModuleTypeIds.length; i++) {

				if (AppUtils.isModuleAvailable(filteredModuleTypeIds[i])) {
					ftm.add(filteredModuleTypeIds[i]);
				}
			}

			filteredModuleTypeIds = new int[ftm.size()];

			for (int i = 0; i < ftm.size(); i++) {
				filteredModuleTypeIds[i] = (int) ftm.get(i);
			}

			gridTitles = new String[filteredModuleTypeIds.length];
			gridDescriptions = new String[filteredModuleTypeIds.length];

			for (int m = 0; m < gridTitles.length; m++) {
				gridTitles[m] = moduleTypeLabels[filteredModuleTypeIds[m]];
				gridDescriptions[m] = moduleTypeDescriptions[filteredModuleTypeIds[m]];
			}

			gridModuleTypes = filteredModuleTypeIds;

		} else if (selectType == 2) {

			String first = getString(R.string.mab_general_module_type_caption);

			ListDatabase lDB = new ListDatabase(this);

			AppUtils.openDatabase(lDB, null, null);

			// In mode 2, selectedItem holds the app id of the selected tab; the adapter receives
			// it as selectedMod.
			selectedItem = appIds.get(tabPosn);

			Cursor c = lDB.queryMiniAppScreens(selectedItem);

			screenTitles = new ArrayList<String>();
			moduleIds = new ArrayList<Integer>();
			moduleTypes = new ArrayList<Integer>();

			ArrayList<String> listEntries = new ArrayList<String>();

			c.moveToFirst();

			while (!c.isAfterLast()) {

				Integer mpos = c.getInt(c.getColumnIndex("mapp_modscreen_module_position"));

				// Rows with a negative module position are skipped. moduleIds, moduleTypes,
				// screenTitles and listEntries therefore always gain an entry together and stay
				// index-aligned with the grid.
				if (mpos.intValue()>=0)
				{	
					
				// The title is the screen title followed by the position caption and number in
				// brackets, so screens holding the same module type can be told apart.
				String sTitle = c
						.getString(c
								.getColumnIndex("mapp_screen_title"))
						+ " ("
						+ getResources()
								.getString(R.string.mab_general_position)
						+ mpos.toString() + ")";

				screenTitles.add(sTitle);

				int m_t = c.getInt(c
						.getColumnIndex("mapp_module_type"));
				int m_id = c.getInt(c
						.getColumnIndex("mapp_module_id"));

				moduleIds.add(m_id);
				moduleTypes.add(m_t);

				listEntries.add(first + " "+ moduleTypeLabels[m_t] + AppUtils.LINE_BREAK
						+ AppUtils.LINE_BREAK + moduleTypeDescriptions[m_t]);
				}

				c.moveToNext();

			}

			c.close();
			
			lDB.closeDatabase();

			filteredModuleTypeIds = new int[moduleIds.size()];
			gridTitles = new String[screenTitles.size()];
			gridDescriptions = new String[listEntries.size()];
			gridModuleTypes = new int[moduleTypes.size()];
			
			for (int m = 0; m < filteredModuleTypeIds.length; m++) {
				filteredModuleTypeIds[m] = moduleIds.get(m);
				gridTitles[m] = screenTitles.get(m);
				gridDescriptions[m] = listEntries.get(m);
				gridModuleTypes[m] = moduleTypes.get(m);
			}

		}

		// The adapter is created once. Later tab changes swap its arrays in place, and the
		// restored selectedModId is applied only when it is created. Calling setAdapter again
		// makes the grid redraw with the new arrays.
		if (moduleAdapter == null) {

			moduleAdapter = new ModuleGridAdapter(MabActivityModuleTypeSelect.this,

			gridTitles, gridDescriptions, filteredModuleTypeIds,
					selectType == 2, gridModuleTypes, selectedItem);
		
			if (selectedModId!=-1)
			{
				moduleAdapter.selectedId = selectedModId;
			}
			

		} else {
			moduleAdapter.ids = filteredModuleTypeIds;
			moduleAdapter.headings = gridTitles;
			moduleAdapter.descriptions = gridDescriptions;
			moduleAdapter.modTypes = gridModuleTypes;
			moduleAdapter.selectedMod = selectedItem;
		}

		moduleGrid.setAdapter(moduleAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	/**
	 * Only set values are written; onCreate reads each key with a -1 default (0 for the tab), so
	 * absent keys restore as "nothing selected".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (actionBar!=null)
		{	
		outState.putInt("SELECTEDTABINDEX", actionBar.getSelectedNavigationIndex());
		}
		if (selectedModId!=-1)	
		{
			outState.putInt("mSelectedModIdentifier",selectedModId);
		}
		if (selectionTabIndex!=-1)	
		{
			outState.putInt("mSelectionTabIndex",selectionTabIndex);
		}
		if (selectedModType!=-1)	
		{
			outState.putInt("mSelectedModType",selectedModType);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {

		int elem = v.getId();

		switch (elem) {

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.mab_mod_select_menu, menu);

		this.selectMenuItem = menu.findItem(R.id.menu_select_module);

		MenuItem groupsDialogMenuItem = menu
				.findItem(R.id.menu_popup_group_selector);

		// The group picker menu entry is made visible only in the group modes.
		if (selectType == 1
				|| selectType == 3) {

			groupsDialogMenuItem.setVisible(true);

		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;

		case R.id.menu_popup_group_selector:

			showGroupSelect();
			break;

		case R.id.menu_cancel_select_module:

			// Cancel first closes an open preview and stays on the screen; only a second cancel
			// leaves without a result.
			if (previewLayout.getVisibility() == View.VISIBLE) {

				hidePreview();

			} else {
				finish();
			}

			break;

		case R.id.menu_select_module:

			boolean moduleValid = false;

			// While a preview is open, select only closes it and returns to the recorded tab; the
			// user must press select again to commit.
			if (previewLayout.getVisibility() == View.VISIBLE) {
				hidePreview();
				restoreTab();
			} else {
				// proceed

				// get Selected Module type
				int selectedModuleType = -99999;
				// Placeholder type, replaced on every path that sets moduleValid.
				Long selModId = null;

				// moduleTypes stays null in mode 2 until a tab has been populated, so there is
				// nothing to resolve yet.
				if (selectType == 2
						&& moduleTypes == null) {

					DialogUtils.showShortToast(MabActivityModuleTypeSelect.this,
							"No modules to select");

				} else {
					ListDatabase lDB = new ListDatabase(this);
					AppUtils.openDatabase(lDB, null, null);
					
					if (useGridMode) {
						int selectedId = moduleAdapter.selectedId;

						// The adapter's selectedId is -1 until a module is chosen. In group modes
						// the id is the module type itself; in mode 2 it is the module row id, and
						// its type comes from selectedModType recorded by onDetached.
						if (selectedId == -1) {
							DialogUtils.showShortToast(MabActivityModuleTypeSelect.this,
									getString(R.string.mab_general_no_module_selected));
						} else {
							moduleValid = true;
							if (selectType == 1
									|| selectType == 3) {
								selectedModuleType = selectedId;
								
							} else if (selectType == 2) {
								selectedModuleType = selectedModType;
								selModId = (long) selectedId;
							}
						}

					} else {

						if (selectType == 1
								|| selectType == 3) {
							// In pager mode the current page index is mapped through the group's
							// type array, or in mode 2 through the index-aligned moduleTypes and
							// moduleIds lists.
							selectedModuleType = moduleTypeAt(viewPager
									.getCurrentItem());

						} else if (selectType == 2) {
							selectedModuleType = getModuleTypeForIndex(viewPager
									.getCurrentItem());

							selModId = (long) moduleIds.get(viewPager
									.getCurrentItem());
						}

						moduleValid = true;

					}

					if (moduleValid) {

						int mTypeCaption = AppUtils.getLayoutType(resourceId, false);

						// A non-null form class means a form is shown instead of saving now.
						// Otherwise a backup warning, if one is produced, needs confirming before
						// the save, and with neither the save happens at once.
						String formClass = AppUtils.getFormClass(this, selectedModuleType,
								mTypeCaption);

						String backupText = null;

						if (formClass == null) {
							try {
								Uri.parse(this.getResources()
										.getResourceName(resourceId))
										.getLastPathSegment();
							} catch (Exception re) {

							}
							
							boolean TESTCONTEXT = ("".equals("")
									|| "".equals(ListEngineConfig.currentListFile));
									
							// the backup warning only applies outside the test context
							boolean CONTEXT = !TESTCONTEXT;

							if (CONTEXT) {
								backupText = AppUtils.getBackupWarning(this, selectedModuleType,
										mTypeCaption);
							}
						}

						// Final copies so the confirm listener, which runs later, can use the
						// chosen type and id.
						final int moduleTypeArg = selectedModuleType;
						final Long rowIdArg = selModId;

						if (formClass != null) {
							AppUtils.showFormClass(
									getSupportFragmentManager(), this, formClass);

						} else if (backupText != null) {

							AppUtils.showConfirmDialog(this,
									new ConfirmDialogBase.ConfirmListener() {

										@Override
										public void onPositive(
												String instanceName, int position,
												long targetId) {

											// The listener opens its own database because the
											// outer lDB is closed at the end of this branch,
											// before the user answers the dialog.
											ListDatabase lDB = new ListDatabase(
													MabActivityModuleTypeSelect.this);

											AppUtils.openDatabase(lDB,
													null, null);

											saveSelection(lDB, moduleTypeArg,
													rowIdArg);

											lDB.closeDatabase();

										}

										@Override
										public void onNegative(
												String instanceName, int position,
												long targetId) {

										}

									}, backupText);

						} else {
							saveSelection(lDB, selectedModuleType, selModId);
						}
					}

					// Closes the database opened above on every path, including the one where
					// nothing was selected.
					lDB.closeDatabase();
				}

			}

			break;
		}

		// The select, cancel and group cases use break rather than return, so they also reach the
		// base class handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Mode 3 changes the type of the existing module oldModuleId and returns no row id. The other
	 * modes place a module, which is null in group modes and an existing module id in mode 2, and
	 * return the new row id. EX_SELNTYPE in the result carries the chosen module type, not the
	 * request mode.
	 */
	private void saveSelection(ListDatabase lDB, int modType, Long modId) {
		Intent activityResultData = new Intent();
		activityResultData.putExtra("EX_POSN", position);
		activityResultData.putExtra("EX_SELNTYPE", modType);
		
		if (selectType == 3)
		{
			lDB.setModuleType(oldModuleId, modType);
		}
		else
		{
			savedRowId = lDB.placeModule(screenId, modType,
				position, modId, moduleAppId, keepExisting);
			activityResultData.putExtra("SELECTEDMODULEROWID", savedRowId);
			}
		
		setResult(Activity.RESULT_OK, activityResultData);

		finish();
	}

	/**
	 * The group the user picks arrives through onModuleGroupSelected.
	 */
	private void showGroupSelect() {

		ModuleGroupFragment gsd = new ModuleGroupFragment();
		gsd.show(getSupportFragmentManager().beginTransaction(),
				"GROUP_SELECT");

	}

	/**
	 * Indexes the full, unfiltered type array of the selected group.
	 */
	private int moduleTypeAt(int position) {

		return AppUtils.getModuleTypeIdsForGroup(actionBar
				.getSelectedNavigationIndex())[position];
	}

	private int getModuleTypeForIndex(int index) {
		int i = -1;
		if (useGridMode) {
			i = moduleTypes.get(index);
		} else {
			i = moduleTypes.get(index);
		}

		return i;
	}

	/**
	 * In group modes this makes one preview fragment per available type, with module id -1 and app
	 * id 0. In mode 2 it makes one per screen row, carrying that row's module id and the tab's app
	 * id. It refills screenTitles, moduleIds and moduleTypes, which selection and page titles
	 * index by page.
	 */
	private List<Fragment> buildFragments() {

		List<Fragment> fList = new ArrayList<Fragment>();

		if (selectType == 1
				|| selectType == 3) {			
			int[] mLabs = AppUtils.getModuleTypeIdsForGroup(
					actionBar.getSelectedTab().getPosition());

			boolean includeModule;

			for (int m = 0; m < mLabs.length; m++) {

				includeModule = AppUtils.isModuleAvailable(mLabs[m]);

				if (includeModule) {
					Bundle modArgs = new Bundle();
					modArgs.putInt("ARG_M_T", mLabs[m]);
					modArgs.putBoolean("ARG_I_S_M", true);
					modArgs.putLong("ARG_M_ID", -1);
					modArgs.putLong("ARG_A_ID", 0L);
					Fragment bf = AppUtils.createModuleFragment(
							mLabs[m], true, false);
					bf.setArguments(modArgs);
					fList.add(bf);
				}

			}

		} else if (selectType == 2) {

			ListDatabase lDB = new ListDatabase(this);

			AppUtils.openDatabase(lDB, null, null);

			Integer appId = appIds.get(actionBar.getSelectedNavigationIndex());

			Cursor c = lDB.queryMiniAppScreens(appId);

			screenTitles = new ArrayList<String>();
			moduleIds = new ArrayList<Integer>();
			moduleTypes = new ArrayList<Integer>();

			c.moveToFirst();

			while (!c.isAfterLast()) {

				Bundle modArgs = new Bundle();

				Integer mpos = c.getInt(c.getColumnIndex("mapp_modscreen_module_position"));


				String s_title = c.getString(c
								.getColumnIndex("mapp_screen_title"))
								+ " ("
								+ getResources().getString(R.string.mab_general_position)
								+ mpos.toString() + ")";

								
				screenTitles.add(s_title);

				int m_t = c.getInt(c
						.getColumnIndex("mapp_module_type"));
				int m_id = c.getInt(c
						.getColumnIndex("mapp_module_id"));

				moduleIds.add(m_id);
				moduleTypes.add(m_t);

				modArgs.putInt("ARG_M_T", m_t);
				modArgs.putLong("ARG_M_ID", m_id);

				modArgs.putBoolean("ARG_I_S_M", true);
				modArgs.putLong("ARG_A_ID", appId.intValue());

				Fragment bf =  AppUtils.createModuleFragment(
						m_t, true, false);

				bf.setArguments(modArgs);
				fList.add(bf);

				c.moveToNext();

			}

			c.close();
			lDB.closeDatabase();

		}

		return fList;
	}

	/**
	 * Holds a fixed fragment list, so a tab change needs a new adapter from setupPager. Page
	 * titles come from module names or from screen titles, depending on the mode.
	 */
	class ModulePagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		public ModulePagerAdapter(FragmentManager fm, List<Fragment> fragments) {

			super(fm);
			this.fragments = fragments;

		}

		@Override
		public Fragment getItem(int i) {

			Fragment f = this.fragments.get(i);
			f.getArguments();
			return f;

		}

		@Override
		public CharSequence getPageTitle(int position) {

			String title = "";

			if (selectType == 1
					|| selectType == 3) {

				title = getResources().getStringArray(R.array.mab_module_names)[moduleTypeAt(position)];
			} else if (selectType == 2) {
				title = screenTitles.get(position);
			}

			return title;

		}

		@Override
		public int getCount() {

			return this.fragments.size();
		}

	}

	/**
	 * Returns one dialog action code for the group modes and another for mode 2; the base class
	 * decides what the code means.
	 */
	@Override
	int resolveDialogAction(boolean detailPage) {
		if (selectType == 1
				|| selectType == 3) {
			return 55;
		} else {
			return 61;
		}
	}

	@Override
	public void onModuleGroupSelected(LabelledIndex e) {

		boolean mounted = false;

		// isDestroyed exists only from API 17, so older versions check only isFinishing. The
		// dialog's result is ignored if the activity is going away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mounted = (!MabActivityModuleTypeSelect.this.isDestroyed() && !this
					.isFinishing() && actionBar != null);
		} else {
			mounted = (!this.isFinishing() && actionBar != null);
		}

		if (mounted) {

			int labIndex = 0;

			int shouldSelect = e.getIndex();

			// Finds the tab whose tag equals the picked group index; if none matches, the first
			// tab is selected.
			for (int i = 0; i < actionBar.getNavigationItemCount(); i++) {
				int menuI = (int) actionBar.getTabAt(i).getTag();

				if (menuI == shouldSelect) {
					labIndex = i;
					break;
				}
			}

			actionBar.selectTab(actionBar.getTabAt(labIndex));

		}

	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * Shows the fragment in the preview container under the tag PREV_MOD, which hidePreview uses
	 * to find and remove it.
	 */
	@Override
	public void onAttached(BaseFragment fragment, int position) {

		previewLayout.setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_module_preview,
				fragment,"PREV_MOD").commit();
		pendingClickIndex = position;

	}

	private void hidePreview() {

		previewLayout.setVisibility(View.GONE);

		Fragment previewFragment = getSupportFragmentManager().findFragmentByTag("PREV_MOD");

		if (previewFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(previewFragment).commit();
		}

	}

	/**
	 * Records the chosen module and the tab it was chosen on. In mode 2 the argument is a module
	 * row id, so the type is looked up in moduleTypes at the adapter's selected position.
	 * selectedTab lets restoreTab return here after the preview closes.
	 */
	@Override
	public void onDetached(int selectedModuleType) {
	
		selectionTabIndex = actionBar.getSelectedNavigationIndex();
		selectedModId = selectedModuleType;
		
		if (selectType == 1
				|| selectType == 3) {
			selectedModType = selectedModuleType;
		} else if (selectType == 2) {
			selectedModType = getModuleTypeForIndex(moduleAdapter.selectedPosition);
		} else
		{
			selectedModType = -1;
		}

		updateHeading(selectedModType);
		updateTabLabels(actionBar.getSelectedNavigationIndex());
		
		selectedTab = actionBar.getSelectedNavigationIndex();
		
	}
	
	/**
	 * The type is used as an index into the module name array, so it must be a valid type id.
	 */
	private void updateHeading(int selectedModuleType)
	{
		if (headingView!=null)
		{	
		String selectedText = getString(R.string.mab_general_selected_caption) + " "
				+ getResources().getStringArray(R.array.mab_module_names)[selectedModuleType];
		headingView.setText(selectedText);		
		}

	}
	
	/**
	 * Resets every tab's text to its base name: a group name in the group modes, or a mini-app
	 * title in mode 2, indexed by tab position.
	 */
	private void updateTabLabels(int selectedTab)
	{
		// update Tab labels.
		
		String tabTitle;
		
		for (int t = 0; t < actionBar.getNavigationItemCount(); t++) {

			tabTitle = "";

			if (selectType == 1
					|| selectType == 3) {
				tabTitle = getResources().getStringArray(
						R.array.mab_module_group_names)[t];

			} else if (selectType == 2) {

				tabTitle = appTitles.get(t);
			}

			if (t == selectedTab) {

				tabTitle = "" + tabTitle;
			} 

			actionBar.getTabAt(t).setText(tabTitle);

		}
		
	}

	/**
	 * A different tab fires onTabSelected and repopulates the content, but the tab that is already
	 * selected only reaches onTabReselected, which does nothing.
	 */
	private void restoreTab()
	{
		actionBar.setSelectedNavigationItem(selectedTab);
	}
	
}
