package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.List;

public class MabActivity extends MabBaseActivity implements View.OnClickListener,
        RenameScreenDialog.RenameListener,
        ProjectSyncFragment.SyncStatusListener,ChangeUserNameDialog.Listener, BaseConfirmDialog.ConfirmListener,
        UserRecordDialog.OnUserCompleteListener,ChangePasswordDialog.PasswordDialogListener,
        CompletionListener,SelectionListener, ListMarker,ListDataCallback, BaseModuleFragment.SelectionListener,
        BaseModuleFragment.ValueListener {

    static class DrawerItem{

        String title = "";
        String subtitle = "";
        
        private boolean expanded = false;
        private boolean enabled = false;
        
        String key = null;
        int count = 0;
        int id;
        int index;
        String extra;

        public DrawerItem(int id, String title, String subtitle, int count,
		        boolean expanded, boolean enabled, String key, String extra,
		        int index) {
	        this.id = id;
	        this.title = title;
	        this.subtitle = subtitle;
	        this.count = count;
	        this.expanded = expanded;
	        this.enabled = enabled;
	        this.key = key;
	        this.extra = extra;
	        this.index = index;
        }

        /**
         * Returns the expanded flag. The name does not match the field it reads.
         */
        public boolean isHidden() {
        	return expanded;
        }
        
    }

    /**
     * Inflates the layout whose resource id is stored in its arguments, through the owning
     * MabActivity. It only works when attached to a MabActivity, because of the cast.
     */
    public static class LayoutFragment extends Fragment {


        public static final LayoutFragment newInstance(int layoutId) {

            LayoutFragment f = new LayoutFragment();
            Bundle args = new Bundle(1);
            args.putInt("EXTRA_LAYOUT_ID", layoutId);
            f.g(args);
            return f;
        }

        int getLayoutId() {
        	return n().getInt("EXTRA_LAYOUT_ID");
        }

	    @Override
	    public View onCreateView(LayoutInflater inflater,
	            ViewGroup container, Bundle savedInstanceState) {

			return inflateLayout(((MabActivity) s()),getLayoutId(), inflater, container);
	    }

	}

	/**
	 * Pages come from the given fragment list. Titles are taken from mab_layout_names by the same
	 * position, so that array needs at least as many entries as there are fragments.
	 */
	class LayoutPagerAdapter extends androidx.fragment.app.k {
		private List<Fragment> fragments;

		public LayoutPagerAdapter(androidx.fragment.app.g fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().
					getStringArray(R.array.mab_layout_names)[position];
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}

	public static class PrivateToPublicDialog extends ConfirmDialogFragment {
		@Override
		boolean onConfirm(ListDatabase db) {
			// When the fragment is not attached to a MabActivity, nothing happens but the dialog
			// still reports success.
			if (s() != null && s() instanceof MabActivity) {
				((MabActivity) s()).startAccountFlow(4, false, false, true, null, 1);
			}
			return true;
		}

		@Override
		String getTitleText() {
			return a(R.string.menu_private_to_public);
		}

		@Override
		String getMessageText() {
			return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
		}
	}

	public interface OnDoneListener {
		void onDone();
	}

	public interface ProgressListener {
		void onStarted();

		void onItemStarted(long id);

		void onAborted();

		void onItemCompleted(long id);

		void onCompleted();
	}

    public static boolean enabled = true;
    private int startScreenId;
    private int navModuleType;
    private ScreenDesigner screenDesigner;
    private List<Fragment> layoutFragments;
	private TextView titleView;
	private TextView subtitleView;
	private TextView hintView;
	private AlertDialog alertDialog2;
	private AlertDialog actionDialog;
    private LinearLayout mainContentLayout;
    private LinearLayout screenContentLayout;
    private LinearLayout standalonePanel;
    private LinearLayout positionLayout1;
    private LinearLayout positionLayout2;
    private LinearLayout positionLayout3;
    private LinearLayout positionLayout4;
    private LinearLayout positionLayout5;
    private LinearLayout positionLayout6;
    private LinearLayout positionLayout7;
    private LinearLayout positionLayout8;
    private LinearLayout positionLayout9;
    private LinearLayout viewGroupLayout1;
    private LinearLayout viewGroupLayout2;
    private LinearLayout viewGroupLayout3;
    private TabPageIndicator tabPageIndicator;
    private Bundle inheritedProperties;
	private ImageButton gutterExpanderButton;
	private ImageButton gutterWrapExpanderButton;
    private float mDensity;
    private MenuItem menuItem1;
    private MenuItem menuItem2;
    private MenuItem menuItem3;
    private MenuItem menuItem4;
    private MenuItem menuItem5;
    private MenuItem menuItem6;
    private MenuItem menuItem7;
    private MenuItem menuItem8;
    private MenuItem menuItem9;
    private MenuItem menuItem10;
    private MenuItem menuItem11;
    private MenuItem menuItem12;
    private MenuItem menuItem13;
    private MenuItem menuItem14;
    private MenuItem menuItem15;
    private MenuItem menuItem16;
    private MenuItem menuItem17;
    private MenuItem menuItem18;
    private MenuItem menuItem19;
    private MenuItem menuItem20;
    private MenuItem menuItem21;
    private MenuItem menuItem22;
    private MenuItem menuItem23;
    private MenuItem menuItem24;
    private MenuItem menuItem25;
    private MenuItem menuItem26;
    private ViewPager viewPager;
    private String layoutName;
    private String originalLayoutName;
    private int layoutResId;
    private MenuItem menuItem27;
    private MenuItem menuItem28;
    private MenuItem menuItem29;
    private MenuItem menuItem30;
    private MenuItem menuItem31;
    private MenuItem menuItem32;
    private MenuItem menuItem33;
    private MenuItem menuItem34;
    private MenuItem menuItem35;
    private MenuItem menuItem36;
    private MenuItem menuItem37;
    private MenuItem menuItem38;
    private MenuItem menuItem39;
    private MenuItem menuItem40;
    private MenuItem menuItem41;
    private MenuItem menuItem42;
    private MenuItem menuItem43;
    private MenuItem menuItem44;
    private MenuItem menuItem45;
    private MenuItem menuItem46;
    private MenuItem menuItem47;
    private MenuItem menuItem48;
	private List<MabScreen> screens;
    private ScreenOptions screenOptions;
	private Button installButton, newScreenButton;
	private Menu optionsMenu;
    private MenuItem menuItem49;
    private MenuItem menuItem50;
    private MenuItem menuItem51;
    private MenuItem menuItem52;
    private MenuItem menuItem53;
    private MenuItem menuItem54;
    private MenuItem menuItem55;
    private MenuItem menuItem56;
    private MenuItem menuItem57;
    private MenuItem menuItem58;
    private MenuItem menuItem59;
    private MenuItem menuItem60;
    private MenuItem menuItem61;
    private MenuItem menuItem62;
    private MenuItem menuItem63;
    private MenuItem menuItem64;
    private MenuItem menuItem65;
    private MenuItem menuItem66;
    private MenuItem menuItem67;
	private LayoutPagerAdapter layoutPagerAdapter;
	private DrawerLayout drawerLayout;
	private ExpandableListView drawerList;
	private LinearLayout drawerPanel;
	private LinearLayout userInfoPanel;
	private androidx.appcompat.app.b drawerToggle;
	private GridView layoutGrid;
    private LayoutPickerAdapter layoutAdapter;
	private Button layoutGroupInfoButton;
    boolean isOneOfMany;
	public long lastId;
    public long viewSetBaseId;
    public long filterItemId;
    protected int currentScreenId;
	private boolean busy = false;
    protected boolean screenHasExposedProperties = false;
	private int currentPage = 0;
	private boolean designMode = false;
	private int defaultTab = 1;
	private boolean hasViewSetBase = false;
	private boolean isUserLevel = false;
	private int ownerId = -1;
	protected boolean layoutSelectMode = false;
	protected boolean inDesignMode = false;
	protected boolean editable = false;
	private String cachedLayoutKey = "";
	private int activeModuleId = -1;
	private boolean started = false;
	private long[] loadedModuleIds = new long[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	private int[] loadedModuleTypes = new int[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	long[] categoryLoaderModuleIds = new long[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	private boolean[] moduleLoadersDone = new boolean[] {false,false,false,false,false,false,false,false,false};
	boolean[] positionHidersLoaded = new boolean[] {false,false,false,false,false,false,false,false,false};
	private int loadedCount = 0;
	private int pendingLoadCount = 0;
	private boolean isLoading = false;
	private int moduleMargin = 0;
	private int accessLevel = -1;
	private int expectedLoadCount = 0;
	private boolean simulateConnFailure = false;
	private String expandableListTag = "";
	private String topLayoutTag = "";
	private String bottomLayoutTag = "";
	private boolean hideModuleUpdateMenu = false;
	private boolean dualPaneMode = false;
	private boolean pendingPrompt = false;
	private boolean migrationStarted = false;
	private String sharedResId = null;
	private boolean attemptedUserDataSync = false;
	boolean refreshEnabled = true;
	private int currLayoutSelectResId = 0;
	int positionIndex = 0;
	private int menuOffset = 0;
	private int overlayCounter = 0;

	/**
	 * Closing any panel resets the overlay counter.
	 */
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		overlayCounter = 0;
		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AuthManager.initialize();
		started = true;
		// an account e-mail without a loaded user means the session cannot be used
		boolean userMissing = AuthManager.Session.getEmail() != null
				&& AppContextProvider.getInstance().getCurrentUser() == null;
		super.onCreate(savedInstanceState);
		currentScreenId = getIntent().getIntExtra("EX_SID", -1);
		isRootScreen = currentScreenId == -1;
		// A dirty session ends this activity at once, before any layout is inflated. This is the
		// same state that showLoadError sets.
		if (ListSession.getInstance().isDirty()) {
			AppState.getInstance().setLoading(true);
			finishWithCleanup();
			return;
		}
		if (ListEngineUtils.isConnected(this) && !ListEngineUtils.checkLevel(5, 65)) {
			promptUpgrade();
		}
		if (userMissing) {
			finishWithCleanup();
			return;
		}
		if (!AppUtils.validateInstall((Context) this, true)) {
			finishWithCleanup();
			return;
		}
		if (savedInstanceState != null) {
			currLayoutSelectResId = savedInstanceState.getInt("mCurrLayoutSelectResId", 0);
			attemptedUserDataSync = savedInstanceState.getBoolean("mAttemptedUserDataSync");
			hideModuleUpdateMenu = savedInstanceState.getBoolean("mHideModuleUpdateMenu");
			screenHasExposedProperties = savedInstanceState.getBoolean("mScreenHasExposedProperties");
			// The restored arrays replace the nine-slot defaults. Their lengths come from whatever
			// was saved, and they are null if a key is missing.
			moduleLoadersDone = savedInstanceState.getBooleanArray("mModuleLoadersDoneByPositionZeroBased");
			categoryLoaderModuleIds = savedInstanceState.getLongArray("mCategoryLoaderModuleIdsByPositionZeroBased");
			loadedModuleIds = savedInstanceState.getLongArray("mLoadedModuleIdsByPositionZeroBased");
			loadedModuleTypes = savedInstanceState.getIntArray("mLoadedModuleTypesByPositionZeroBased");
			positionHidersLoaded = savedInstanceState.getBooleanArray("mPositionHidersLoadedByPositionZeroBased");
			syncCompleted = savedInstanceState.getBoolean("mSyncCompleted");
			syncStarted = savedInstanceState.getBoolean("mSyncStarted");
			requiredOrientation = savedInstanceState.getInt("mRequiredOrientation");
			layoutName = savedInstanceState.getString("LAYOUTNAME");
			originalLayoutName = savedInstanceState.getString("ORIGINALLAYOUTNAME");
			moduleMargin = savedInstanceState.getInt("mModuleMargin");
			setStartScreenId(savedInstanceState.getInt("mStartScreenId"));
		} else {
			if (enabled && !isRootScreen) {
				AppContextProvider.getInstance().setCurrentScreen(findScreen(currentScreenId));
			}
			layoutName = getIntent().getStringExtra("EX_LNAME");
			originalLayoutName = layoutName;
			setStartScreenId(getIntent().getIntExtra("EX_SSID", -1));
			if (editable && isSignedInUser() && AppContextProvider.getInstance().isUserLoggedIn()
					&& getIntent().getExtras().getBoolean("EX_LOG_REQ", false)) {
				requestLogin(true);
			}
		}
		navModuleType = getIntent().getIntExtra("EX_NSMODTYPE", 0);
		// The cast to int truncates the long extra before it is widened back into the long field,
		// so ids above the int range do not survive. -1 still means "none".
		lastId = (int) getIntent().getLongExtra("EX_NSITEMID", -1L);
		filterItemId = getIntent().getLongExtra("EX_FILTITEMID", -1L);
		activeModuleId = getIntent().getIntExtra("EX_NSMODID", -1);
		inheritedProperties = getIntent().getBundleExtra("EX_INHPROPS");
		isOneOfMany = getIntent().getBooleanExtra("EX_IISONEOFMANY", false);
		isUserLevel = getIntent().getBooleanExtra("EX_ISUSRLVL", false);
		// Truncated to int like lastId. The -1 default is what makes hasViewSetBase false.
		viewSetBaseId = (int) getIntent().getLongExtra("EX_VSBASEID", -1L);
		hasViewSetBase = viewSetBaseId != -1L;
		if (savedInstanceState != null) {
			inDesignMode = savedInstanceState.getBoolean("INDESIGNMODE");
		} else {
			inDesignMode = getIntent().getBooleanExtra("EX_STRTDMODE", false);
		}
		if (editable) {
			AuthManager.initialize();
			if (isSignedInUser()) {
				if (ListEngineUtils.isConnected(this) && AuthManager.Session.getEmail() != null) {
					if (!AppContextProvider.getInstance().isUserLoggedIn() && AppUtils.isFeatureEnabled("1")) {
						boolean migrate = getIntent().getBooleanExtra("EX_MIG", false);
						// The migrate flag is cleared on the intent, so a recreated activity does
						// not start the migration flow a second time.
						if (migrate) {
							getIntent().putExtra("EX_MIG", false);
						}
						// Returns before any content view is set. The account flow takes over this
						// screen, and account type 5 is chosen only when migrating.
						startAccountFlow(2, false, false, false, null, migrate ? 5 : 1);
						migrationStarted = true;
						return;
					}
				} else if (getLoginState() != 2) {
					try {
						UserRecordDialog dialog = new UserRecordDialog();
						Bundle args = new Bundle();
						args.putLong("MAID", miniAppId);
						dialog.g(args);
						dialog.setListener((UserRecordDialog.OnUserCompleteListener) this);
						dialog.a(l(), AppUtils.getFragmentTag());
					} catch (Exception e) {
						// ignored
					}
					// Returns even if showing the dialog threw an exception, so the screen stays
					// without content until the user-record listener runs.
					return;
				}
			}
		}
		// Resource id 0 means no layout by that name exists, which is treated as a load error that
		// finishes the activity.
		layoutResId = ListEngineUtils.getResourceId(this, layoutName, "layout");
		if (layoutResId == 0) {
			showLoadError();
			return;
		}
		try {
			setContentView(layoutResId);
		} catch (Exception e) {
			e.printStackTrace();
			showLoadError();
			return;
		}
		if (AppUtils.isSelectorLayout(layoutName)) {
			layoutSelectMode = true;
		}
		if (layoutSelectMode) {
			titleView = (TextView) findViewById(R.id.tv_ma_select_layout_message);
		}
		setupToolbar();
		drawerPanel = (LinearLayout) findViewById(R.id.ll_left_drawer);
		userInfoPanel = (LinearLayout) findViewById(R.id.ll_user_info_panel);
		mainContentLayout = (LinearLayout) findViewById(R.id.ll_ma_main_content);
		screenContentLayout = (LinearLayout) findViewById(R.id.ll_ma_screen_content);
		positionLayout1 = (LinearLayout) findViewById(R.id.ll_ma_position_1);
		positionLayout2 = (LinearLayout) findViewById(R.id.ll_ma_position_2);
		positionLayout3 = (LinearLayout) findViewById(R.id.ll_ma_position_3);
		positionLayout4 = (LinearLayout) findViewById(R.id.ll_ma_position_4);
		positionLayout5 = (LinearLayout) findViewById(R.id.ll_ma_position_5);
		positionLayout6 = (LinearLayout) findViewById(R.id.ll_ma_position_6);
		positionLayout7 = (LinearLayout) findViewById(R.id.ll_ma_position_7);
		positionLayout8 = (LinearLayout) findViewById(R.id.ll_ma_position_8);
		positionLayout9 = (LinearLayout) findViewById(R.id.ll_ma_position_9);
		viewGroupLayout1 = (LinearLayout) findViewById(R.id.ll_ma_view_group_1);
		viewGroupLayout2 = (LinearLayout) findViewById(R.id.ll_ma_view_group_2);
		viewGroupLayout3 = (LinearLayout) findViewById(R.id.ll_ma_view_group_3);
		gutterExpanderButton = (ImageButton) findViewById(R.id.ib_ma_gutter_expander);
		gutterWrapExpanderButton = (ImageButton) findViewById(R.id.ib_ma_gutter_wrap_expander);
		subtitleView = (TextView) findViewById(R.id.tv_user_email);
		hintView = (TextView) findViewById(R.id.tv_user_info);
		initViews();
		if (subtitleView != null) {
			if (AuthManager.Session.getEmail() != null) {
				subtitleView.setText(AuthManager.Session.getEmail());
				MabUser user = AppContextProvider.getInstance().getCurrentUser();
				if (user != null) {
					// hintView is assumed to be present whenever subtitleView is, since only
					// subtitleView is null-checked.
					hintView.setText(user.toString());
					accessLevel = user.getAccessLevel();
				}
			} else {
				subtitleView.setVisibility(View.GONE);
				hintView.setVisibility(View.GONE);
			}
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		standalonePanel = (LinearLayout) findViewById(R.id.ll_standalone_panel);
		installButton = (Button) findViewById(R.id.btn_install);
		if (installButton != null) {
			installButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MabActivity.this, MabActivityInstallMabex.class);
					intent.putExtra("EX_MAID", MabActivity.this.miniAppId);
					MabActivity.this.startActivity(intent);
				}
			});
		}
		newScreenButton = (Button) findViewById(R.id.btn_new_screen);
		if (newScreenButton != null) {
			newScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MabActivity.this.createScreen(false, true);
				}
			});
		}
		if (standalonePanel != null) {
			standalonePanel.setVisibility(View.VISIBLE);
			// newScreenButton is used without a null check here, so a layout that has the
			// standalone panel must also contain btn_new_screen.
			if (MabUser.hasAccess(accessLevel, 0)) {
				newScreenButton.setVisibility(View.VISIBLE);
			}
		}
		if (gutterExpanderButton != null) {
			gutterExpanderButton.setOnClickListener(this);
		}
		if (gutterWrapExpanderButton != null) {
			gutterWrapExpanderButton.setOnClickListener(this);
		}
		ListDatabase db = new ListDatabase(this);
		AppUtils.prepareDatabase(db, null, null);
		cachedLayoutKey = db.getScreenLayoutKey(Integer.valueOf(currentScreenId));
		if (AppContextProvider.getInstance().isSignedIn()) {
			sharedResId = db.getSharedResId(miniAppId);
		}
		if (applyScreenSettings(db)) {
			setupModules(false, db);
			loadScreens(db);
			countExpectedLoads(db);
			// On a fresh start every module is loaded. After recreation only layout types 8, 9 and
			// 11 reload, and the other layouts rely on restored state.
			if (savedInstanceState == null) {
				loadModules(false);
				if (layoutSelectMode) {
					showLayoutMessage(cachedLayoutKey);
				}
			} else {
				int layoutType = AppUtils.getLayoutType(layoutResId, false);
				if (layoutType == 8 || layoutType == 9 || layoutType == 11) {
					loadModules(true);
				}
				if (layoutSelectMode && layoutAdapter != null) {
					layoutAdapter.notifyDataSetChanged();
				}
			}
		} else {
			// orientation is being changed, the screen is rebuilt afterwards
			postponeLoad();
		}
		if (savedInstanceState == null && editable) {
			AppUtils.recordLaunch(this, miniAppId);
		}
		// The pending-refresh flag is cleared before openScreen is called, so the refresh runs
		// once.
		if (AppContextProvider.getInstance().isRefreshPending()) {
			AppContextProvider.getInstance().setRefreshPending(false);
			openScreen(0, 0L);
		}
		if (inDesignMode || layoutSelectMode) {
			// The highlight extra is consumed so that highlights appear once and not again after
			// recreation.
			if (getIntent().getBooleanExtra("EX_HL", false)) {
				getIntent().putExtra("EX_HL", false);
				setDesignMode(true, false);
				showHighlights();
			} else {
				setDesignMode(true, false);
			}
		}
		if (editable && pendingPrompt) {
			showPendingPrompt(false);
		}
		if (AppUtils.isStandaloneBuild(this) && !AppContextProvider.getInstance().isSignedIn()
				&& db.getSharedResId(miniAppId) != null && db.getMiniAppType(miniAppId) == 1
				&& !new MiniAppInfo(db, miniAppId).isInstalled()) {
			showInstallPrompt();
		}
		if (getIntent().getBooleanExtra("EX_APK", false)) {
			showInstallPrompt();
		}
		// The database stays open until this point because the install checks above still query
		// it.
		db.close();
		if (savedInstanceState == null && editable) {
			onFirstStart();
		}
	}

	/**
	 * Marks the session dirty and the app state as loading before finishing. Later onCreate calls
	 * see the dirty flag and exit early.
	 */
	private void showLoadError(){

		ListEngineUtils.showShortToast(this, "Sorry - there was an error loading the screen...");

		ListSession.getInstance().setDirty(true);
		AppState.getInstance().setLoading(true);

		finishWithCleanup();
	}

	protected void showLayoutMessage(String layoutMessage) {
		titleView = ((TextView)findViewById(R.id.tv_ma_select_layout_message));
		if(titleView!=null){
			// Only an empty title gets the message, so text that is already set, such as a
			// selected-layout caption, is kept.
			if(titleView.getText().toString().equals("")){
				String message = getResources().getString(R.string.mab_select_layout_message_1);
				titleView.setText(message + " " + layoutMessage);
			}
			}
	}

	/**
	 * called when the layout picker is used to select a layout
	 * @param layoutId
	 */
	protected void onLayoutSelected(int layoutId) {
		titleView = ((TextView)findViewById(R.id.tv_ma_select_layout_message));
		// Ids of 0 or less update only the stored selection and leave the caption unchanged. The
		// default layout is shown as "no layout".
		if((titleView!=null)&&(layoutId>0)){
			titleView.setText(getString(R.string.mab_layout_selected_caption)+" "+(layoutId==R.layout.mab_activity_default?
					getString(R.string.mab_gen_no_layout):AppUtils.getLayoutName((Context) this,layoutId)));
		}
		currLayoutSelectResId = layoutId;
	}

	/**
	 * Expected loads equal the number of rows the module query returns for the current screen, so
	 * a screen with no modules expects zero loads.
	 */
	private void countExpectedLoads(ListDatabase db) {
		Cursor c = db.getScreenModules(currentScreenId, true, false);
		
		expectedLoadCount = c.getCount();
		
		c.close();
		
	}

	/**
	 * True only in enforcement mode 2 with a signed-in account.
	 */
	private boolean isSignedInUser(){
		return (AppUtils.enforcementMode == 2
				&& AppContextProvider.getInstance().isSignedIn());
	}

	/**
	 * apply screens settings to mab screen
	 * @return true if screen 'ready to display'
	 */
	private boolean applyScreenSettings(ListDatabase db) {


		// Without the main content view nothing is applied, but the method still returns true so
		// loading goes ahead.
		if (mainContentLayout != null){
			//Set screen orientation setting
			requiredOrientation = getScreenOrientation(db);
			final int oTypePortrait = AppUtils.getNaturalOrientation(this);


			// A value of -1 means the screen has no orientation setting, so the rotation logic is
			// skipped entirely.
			if (requiredOrientation != -1) {
	   			 final int rotation = getWindowManager().getDefaultDisplay().getRotation();

				// upside-down rotations need the reverse orientation
      		      switch (oTypePortrait) {
                     case Configuration.ORIENTATION_PORTRAIT:
                    	 switch (rotation) {
    					case Surface.ROTATION_180:
    						if(requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
    							requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    						}
    						break;
    	                 case Surface.ROTATION_270:
    	                	if(requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
    	    						requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    	    					}
    	                	break;
                    	 }
                    	 break;
                     case Configuration.ORIENTATION_LANDSCAPE:
                    	 switch (rotation) {
                    	 case Surface.ROTATION_180:
                    		 if(requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
     							requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
     						}
                    		 break;
                    	 case Surface.ROTATION_270:
                    		 if(requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
     							requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
     						}
                    		break;
                    	 }
                    	 break;
                     }


				//check only if we are changing it!
				if (getRequestedOrientation() != requiredOrientation) {
					setRequestedOrientation(requiredOrientation);
					int o2 = getResources().getConfiguration().orientation;


					// Returns false when the requested orientation differs from the current
					// configuration, because setRequestedOrientation then makes the system
					// recreate the activity and building modules now would be wasted. Example:
					// current configuration portrait and required landscape or reverse landscape
					// returns false, and onCreate calls postponeLoad instead of setupModules.
					if (o2 == Configuration.ORIENTATION_PORTRAIT && (requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							|| requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
							|| o2 == Configuration.ORIENTATION_LANDSCAPE && (requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							|| requiredOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
						return false;
					}
				}
			}

			//Get property values
			int[] codes = AppUtils.getScreenPropertyCodes();
			final int LEN = codes.length;

			for(int i =0; i < LEN; i++){
				int itemId = codes[i];
				switch(AppUtils.getFieldType(AppUtils.getPropertyType(itemId))){

		    		case 0 : {
						String v = db.getPropertyText(miniAppId,null, itemId,1);
						applyProperty(itemId, v);
						break;
		    		}
		    		case 1 : {
						int n = db.getPropertyInteger(miniAppId,null, itemId,1);
						applyProperty(itemId, n);
						break;
		    		}
		    		case 2 : {
						boolean b = db.getPropertyBoolean(miniAppId,null, itemId,1);
						applyProperty(itemId, b);
						break;
		    		}
		    		default:
		    			break;
	    		}
			}

			dualPaneMode = false;
		}
		return true;
	}

}
