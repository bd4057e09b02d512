/*
 * Runs one screen of a mini app, built from a numbered layout of up to nine position slots.
 * onCreate reads the screen id, layout name and mode flags from the intent or the saved bundle,
 * inflates the layout and applies app properties from ListDatabase. It then builds the navigation
 * drawer and loads a module fragment into each visible slot, either directly through loadModule or
 * off the main thread through ModuleLoadTask. Each slot's module id and type are kept in the
 * nine-entry arrays moduleIds and layoutSelectionIndices, and onSlotChanged counts finished loads
 * against expectedLoadCount before completing the screen. Design mode shows editing controls in
 * every slot through bindPositionLayout, the layout picker restarts the activity through
 * restartWithLayout, and updateMenuItems sets the options menu from role, mode and drawer state.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NavUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MabActivity extends MabBaseActivity implements View.OnClickListener,
        RenameScreenDialog.RenameListener,
        ProjectSyncFragment.SyncStatusListener,ChangeUserNameDialog.Listener, ConfirmDialogBase.ConfirmListener,
        UserRecordDialog.OnUserCompleteListener,ChangePasswordDialog.PasswordDialogListener,
        CompletionListener,SelectionListener, ListMarker,ListDataCallback, BaseModuleFragment.SelectionListener,
        BaseModuleFragment.ValueListener {

    /**
     * One row of the navigation drawer: a screen header, a sub-screen child, the shared-apps
     * header or a shared app. bindDrawerItem shows each field in the row and onDrawerItemClick
     * reads them back from the views. A null key opens the screen in id, the key "MABEXS" marks
     * the shared-apps header, and any other key is a shared app uuid that openFile opens. count
     * holds a drawable resource id, which serves as the icon when extra names no loadable bitmap.
     */
    static class DrawerItem{

        String title = "";
        String subtitle = "";
        
        /**
         * Returned by isHidden. ScreenListLoadTask sets it to true for sub-screen children and
         * shared apps, and to false for header rows.
         */
        private boolean expanded = false;
        private boolean enabled = false;
        
        String key = null;
        int count = 0;
        int id;
        /**
         * For a sub-screen child this is the parent screen id, which readScreens stores in the
         * MabScreen timestamp. Headers and shared apps get -1. The child click listener compares
         * it with screenId.
         */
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
         * True for child and shared-app rows. The child click listener combines it with index ==
         * screenId to decide whether a child belongs to the screen that is open now.
         */
        public boolean isHidden() {
        	return expanded;
        }
        
    }

    /**
     * A pager page that previews one layout resource. The layout id travels in the argument
     * bundle, so the fragment manager can recreate the page on its own without a constructor
     * argument.
     */
    public static class LayoutFragment extends Fragment {


        /**
         * The bundle is sized for the single EXTRA_LAYOUT_ID entry that getLayoutId reads back.
         */
        public static final LayoutFragment newInstance(int layoutId) {

            LayoutFragment f = new LayoutFragment();
            Bundle args = new Bundle(1);
            args.putInt("EXTRA_LAYOUT_ID", layoutId);
            f.setArguments(args);
            return f;
        }

        int getLayoutId() {
        	return getArguments().getInt("EXTRA_LAYOUT_ID");
        }

	    @Override
	    public View onCreateView(LayoutInflater inflater,
	            ViewGroup container, Bundle savedInstanceState) {

			// inflateLayout needs the hosting MabActivity to bind and mark the positions. This
			// page therefore works only inside MabActivity, and any other host fails the cast.
			return inflateLayout(((MabActivity) getActivity()),getLayoutId(), inflater, container);
	    }

	}

	/**
	 * Feeds the layout-selector ViewPager from a fixed list of LayoutFragment pages.
	 * buildLayoutFragments builds that list with one page per PANEL_ACTIVITY_LAYOUTS entry, so a
	 * pager position is also an index into that array.
	 */
	class LayoutPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragments;

		public LayoutPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are read from mab_layout_names by the same position. That array needs at
			// least as many entries as the fragment list, or the lookup throws for the later
			// pages.
			return getResources().
					getStringArray(R.array.mab_layout_names)[position];
		}

		@Override
		public int getCount() {
			return this.fragments.size();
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

    /**
     * Static switch shared by every instance. When true, onCreate records this screen as the
     * current one, and both finishWithCleanup and onBackPressed drop the consumed and pending
     * entries keyed to this screen.
     */
    public static boolean enabled = true;
    private int startScreenId;
    private int navModuleType;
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
	private ActionBarDrawerToggle drawerToggle;
	private GridView layoutGrid;
    private LayoutPickerAdapter layoutAdapter;
	private Button layoutGroupInfoButton;
    /**
     * Taken from EX_IISONEOFMANY. It is passed to every module as ARG_I_I_O_O_M and is one of the
     * conditions for the move and delete one-of-many menu items.
     */
    boolean isOneOfMany;
	/**
	 * Starts from EX_NSITEMID and is replaced by onDataLoaded. Modules receive it as ARG_N_S_I_ID.
	 */
	public long lastId;
    /**
     * Passed to modules as ARG_B_S_ID. Any value other than -1 makes the screen busy, and
     * getDismissSuffix keys busy screens by this id.
     */
    public long viewSetBaseId;
    /**
     * When not -1, every module receives this as ARG_F_I_ID in place of its own list item id, so
     * all slots show data for one item.
     */
    public long filterItemId;
    protected int currentScreenId;
	/**
	 * A busy screen locks the drawer, shows "app - screen" as its title, hides the home icon, and
	 * passes ARG_S_I_V true to its modules.
	 */
	private boolean busy = false;
    protected boolean screenHasExposedProperties = false;
	/**
	 * Selected page of the layout-selector pager. The tab indicator is restyled from it on every
	 * page change.
	 */
	private int currentPage = 0;
	private boolean designMode = false;
	/**
	 * Set by setupDrawer to the number of screens with properties in this app.
	 */
	private int defaultTab = 1;
	private boolean hasViewSetBase = false;
	/**
	 * Taken from EX_ISUSRLVL. In design mode it hides the new-subscreen and manage-subscreens
	 * items.
	 */
	private boolean isUserLevel = false;
	/**
	 * Indent level read from the module state row. canEdit compares it with the current user's
	 * remote id.
	 */
	private int ownerId = -1;
	/**
	 * True when the layout is a selector layout. The screen then shows the selection message,
	 * marks itself published and starts in design mode.
	 */
	protected boolean layoutSelectMode = false;
	/**
	 * Requested start in design mode, read from saved state or from EX_STRTDMODE. The end of
	 * onCreate acts on it.
	 */
	protected boolean inDesignMode = false;
	/**
	 * First restored from mScreenHasExposedProperties, then replaced by the module state's enabled
	 * flag in applyModuleInfo. It gates the sign-in checks, launch recording, the user folder
	 * check, the welcome prompt and canEdit.
	 */
	protected boolean editable = false;
	/**
	 * The screen title from the database, or the new-item or edit-item caption on item screens. It
	 * feeds the action bar title, the layout-select message, the menu-item list dialog and
	 * getLogSuffix.
	 */
	private String cachedLayoutKey = "";
	/**
	 * Taken from EX_NSMODID. When it is not -1 on a screen with no screen id, the screen shows
	 * only this module. loadModule, ModuleLoadTask and bindPositionLayout then use it instead of
	 * the module stored for each position.
	 */
	private int activeModuleId = -1;
	private boolean started = false;
	private long[] loadedModuleIds = new long[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	private int[] loadedModuleTypes = new int[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	long[] categoryLoaderModuleIds = new long[] {-1,-1,-1,-1,-1,-1,-1,-1,-1};
	private boolean[] moduleLoadersDone = new boolean[] {false,false,false,false,false,false,false,false,false};
	boolean[] positionHidersLoaded = new boolean[] {false,false,false,false,false,false,false,false,false};
	private int loadedCount = 0;
	/**
	 * Position loads reported so far by onSlotChanged. loadModuleViews resets it to zero before a
	 * full load so it can reach expectedLoadCount again.
	 */
	private int pendingLoadCount = 0;
	/**
	 * Cleared in onResumeFragments. While true, onSlotChanged does not run its completion step and
	 * the design menu items do nothing.
	 */
	private boolean isLoading = false;
	/**
	 * Margin in pixels applied to all four sides of each visible slot. It is saved and restored
	 * across recreation.
	 */
	private int moduleMargin = 0;
	/**
	 * Effective role of the current user, or -1 when there is none. Every role check in the menus
	 * and in user management passes it to MabUser.isAllowedTransition, and the view-as menu items
	 * overwrite it.
	 */
	private int accessLevel = -1;
	/**
	 * Number of modules the database lists for this screen. When pendingLoadCount reaches it,
	 * onSlotChanged finishes the screen.
	 */
	private int expectedLoadCount = 0;
	/**
	 * One-shot flag. startScreen passes it to the intercept as SIMULATE_CONN_FAILURE and clears it
	 * at once.
	 */
	private boolean simulateConnFailure = false;
	/**
	 * Image reference for the drawer list and the overflow menu backgrounds. An empty value means
	 * no image, and onCreateView then falls back to backgroundColor.
	 */
	private String expandableListTag = "";
	/**
	 * Image reference from text property 45, which loadTopBackground draws into mainContentLayout.
	 */
	private String topLayoutTag = "";
	/**
	 * Image reference taken from the module state title, which loadBottomBackground draws into
	 * screenContentLayout.
	 */
	private String bottomLayoutTag = "";
	private boolean hideModuleUpdateMenu = false;
	/**
	 * Cleared by applyScreenSettings and forwarded to the intercept activity by startScreen.
	 */
	private boolean dualPaneMode = false;
	/**
	 * When set together with editable, the end of onCreate shows the welcome dialog.
	 */
	private boolean pendingPrompt = false;
	private boolean migrationStarted = false;
	/**
	 * Shared database resource id of this app, read only for signed-in users. When it is non-null,
	 * the drawer task also lists shared apps found on the device.
	 */
	private String sharedResId = null;
	private boolean attemptedUserDataSync = false;
	boolean refreshEnabled = true;
	private int currLayoutSelectResId = 0;
	/**
	 * Passed as the request code to onPositive when setDesignMode switches design mode on.
	 * onPositive only acts on 11 and 12, so the default 0 triggers nothing.
	 */
	int positionIndex = 0;
	/**
	 * Number of menu items shown in the action bar rather than in the overflow, computed once the
	 * menu is built. onCreateView styles an overflow row only once overlayCounter reaches this
	 * value.
	 */
	private int menuOffset = 0;
	/**
	 * Overflow rows inflated since the menu panel last closed. onPanelClosed resets it.
	 */
	private int overlayCounter = 0;
	/**
	 * True when no EX_SID extra arrived, so screenId is -1. Together with activeModuleId this
	 * marks an item screen.
	 */
	private boolean isRootScreen;
	/**
	 * Label from the module state. getBannerMessage returns it outside design mode and item
	 * screens.
	 */
	private String bannerMessage;
	/**
	 * checkUnsavedChanges clears this when asked to and no new record is unsaved.
	 */
	private boolean saveRequested;
	/** The screen closes once a module has saved (a notification resend). */
	boolean finishAfterSave = false;
	/**
	 * Forwarded to ChangePasswordDialog in its argument bundle.
	 */
	private String currentPassword;

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		// Resets the overflow row counter, so the next opening of the menu counts its rows from
		// zero against menuOffset.
		overlayCounter = 0;
		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DriveUtils.init();
		// Set before super.onCreate so that the first onResume after creation skips the sync-due
		// restart, the deleted-screen check, the drawer rebuild and the module reload, all of
		// which onCreate has just done. onResume clears it at its end.
		restoring = true;
		// an account e-mail without a loaded user means the session cannot be used
		boolean userMissing = DriveUtils.AccountStore.loadAccountName() != null
				&& AppContextProvider.getInstance().getCurrentUser() == null;
		super.onCreate(savedInstanceState);
		// -1 when the intent names no screen. Together with a module id this is the item screen
		// case handled below.
		screenId = getIntent().getIntExtra("EX_SID", -1);
		isRootScreen = screenId == -1;
		// A dirty session means the data behind the screen has changed. The screen closes with the
		// loading flag set instead of being built from stale data.
		if (ListSession.getInstance().isDirty()) {
			AppPrefs.getInstance().setLoading(true);
			finishWithCleanup();
			return;
		}
		// The terms are shown only when a network is available and only while DialogUtils reports
		// help item 5, 65 as not yet shown.
		if (DialogUtils.isNetworkAvailable(this) && !DialogUtils.wasHelpShown(5, 65)) {
			showTerms();
		}
		// The check was taken before super.onCreate, but the screen is only closed here, after the
		// terms prompt.
		if (userMissing) {
			finishWithCleanup();
			return;
		}
		// A failed install check closes the screen before any view or database work.
		if (!AppUtils.validateInstall((Context) this, true)) {
			finishWithCleanup();
			return;
		}
		// Reads back exactly the keys that onSaveInstanceState writes. Each key is paired with one
		// field here and one field there, for example mSyncStarted with actionBarShown and
		// mStartScreenId with the session id. Renaming a key in one place breaks the restore.
		if (savedInstanceState != null) {
			forcedLayoutId = savedInstanceState.getInt("mCurrLayoutSelectResId", 0);
			attemptedUserSync = savedInstanceState.getBoolean("mAttemptedUserDataSync");
			hasUnsavedData = savedInstanceState.getBoolean("mHideModuleUpdateMenu");
			editable = savedInstanceState.getBoolean("mScreenHasExposedProperties");
			pageLoaded = savedInstanceState.getBooleanArray("mModuleLoadersDoneByPositionZeroBased");
			selectedIds = savedInstanceState.getLongArray("mCategoryLoaderModuleIdsByPositionZeroBased");
			moduleIds = savedInstanceState.getLongArray("mLoadedModuleIdsByPositionZeroBased");
			layoutSelectionIndices = savedInstanceState.getIntArray("mLoadedModuleTypesByPositionZeroBased");
			positionFlags = savedInstanceState.getBooleanArray("mPositionHidersLoadedByPositionZeroBased");
			actionBarHidden = savedInstanceState.getBoolean("mSyncCompleted");
			actionBarShown = savedInstanceState.getBoolean("mSyncStarted");
			requestCode = savedInstanceState.getInt("mRequiredOrientation");
			layoutName = savedInstanceState.getString("LAYOUTNAME");
			currentTitle = savedInstanceState.getString("ORIGINALLAYOUTNAME");
			moduleMargin = savedInstanceState.getInt("mModuleMargin");
			// Also sets editable2 and writes EX_SSID back into the intent, so a later restart
			// keeps the same session screen.
			setSessionId(savedInstanceState.getInt("mStartScreenId"));
		} else {
			// Records the user-qualified key of this screen, so other code can tell which screen
			// is current.
			if (enabled && !isRootScreen) {
				AppContextProvider.getInstance().setCurrentScreen(buildCacheKey(screenId));
			}
			layoutName = getIntent().getStringExtra("EX_LNAME");
			currentTitle = layoutName;
			setSessionId(getIntent().getIntExtra("EX_SSID", -1));
			// EX_LOG_REQ asks for the log-in dialog at launch. The dialog opens only for an
			// editable screen with a signed-in, logged-in user. onRegistrationComplete clears the
			// extra.
			if (editable && isSignedInUser() && AppContextProvider.getInstance().isUserLoggedIn()
					&& getIntent().getExtras().getBoolean("EX_LOG_REQ", false)) {
				showChangePasswordDialog(true);
			}
		}
		// activeModuleIndex is the module type used for the unsaved module ids -2 and -3, and it
		// also chooses the dismiss suffix on item screens.
		activeModuleIndex = getIntent().getIntExtra("EX_NSMODTYPE", 0);
		// The long extra is narrowed to int before it is widened back, so only its low 32 bits
		// survive. The default -1 stays -1.
		lastId = (int) getIntent().getLongExtra("EX_NSITEMID", -1L);
		filterItemId = getIntent().getLongExtra("EX_FILTITEMID", -1L);
		activeModuleId = getIntent().getIntExtra("EX_NSMODID", -1);
		// a screen of no screen that shows one module: the item screen (new item -2, or an item to edit)
		audioFocusRequested = isRootScreen && activeModuleId != -1;
		// Properties handed to a new or unsaved module as ARG_I_P. onDataLoaded can replace them
		// later.
		savedState = getIntent().getBundleExtra("EX_INHPROPS");
		isOneOfMany = getIntent().getBooleanExtra("EX_IISONEOFMANY", false);
		isUserLevel = getIntent().getBooleanExtra("EX_ISUSRLVL", false);
		// Truncated to int like lastId. The -1 default is what makes busy false.
		viewSetBaseId = (int) getIntent().getLongExtra("EX_VSBASEID", -1L);
		busy = viewSetBaseId != -1L;
		if (savedInstanceState != null) {
			inDesignMode = savedInstanceState.getBoolean("INDESIGNMODE");
		} else {
			inDesignMode = getIntent().getBooleanExtra("EX_STRTDMODE", false);
		}
		// Sign-in checks for editable screens of signed-in users. With a network and a stored
		// account but no log-in, the user is handed to the sign-in flow (mode 2) and building
		// stops. Without a network or account, the user record dialog opens unless the permission
		// status is 2.
		if (editable) {
			DriveUtils.init();
			if (isSignedInUser()) {
				if (DialogUtils.isNetworkAvailable(this) && DriveUtils.AccountStore.loadAccountName() != null) {
					if (!AppContextProvider.getInstance().isUserLoggedIn() && AppUtils.isFeatureEnabled("1")) {
						// The migration flag is consumed once, so a later recreation does not
						// repeat it. It changes the last startScreen argument from 1 to 5.
						boolean migrate = getIntent().getBooleanExtra("EX_MIG", false);
						if (migrate) {
							getIntent().putExtra("EX_MIG", false);
						}
						startScreen(2, false, false, false, null, migrate ? 5 : 1);
						// Marks the hand-off. Nothing below runs, so the layout is never inflated
						// in this case.
						migrationStarted = true;
						return;
					}
				} else if (getPermissionStatus() != 2) {
					try {
						UserRecordDialog dialog = new UserRecordDialog();
						Bundle args = new Bundle();
						args.putLong("MAID", lastPurchaseId);
						dialog.setArguments(args);
						// The screen stays unbuilt behind the dialog. Errors while showing the
						// dialog are swallowed, and the return runs either way.
						dialog.setCallback((UserRecordDialog.OnUserCompleteListener) this);
						dialog.show(getSupportFragmentManager(), AppUtils.getDialogTag());
					} catch (Exception e) {
						// ignored
					}
					return;
				}
			}
		}
		// Resolves the layout name to a resource id. 0 means no such layout, and showLoadError
		// closes the screen.
		layoutResId = DialogUtils.getResourceId(this, layoutName, "layout");
		if (layoutResId == 0) {
			showLoadError();
			return;
		}
		// Inflation failures also go to showLoadError, so a broken layout closes the screen with
		// the session marked dirty.
		try {
			setContentView(layoutResId);
		} catch (Exception e) {
			e.printStackTrace();
			showLoadError();
			return;
		}
		// Selector layouts enter layout-pick mode and set isPublished. setDesignMode relies on
		// isPublished to show the layout picker instead of the slot controls.
		if (AppUtils.isSelectorLayout(layoutName)) {
			layoutSelectMode = true;
			isPublished = true;
		}
		if (layoutSelectMode) {
			titleView = (TextView) findViewById(R.id.tv_ma_select_layout_message);
		}
		// Runs before the view lookups because the title and home settings depend only on the
		// flags set above.
		refreshActionBar();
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
		initPanelLayout();
		// When an account name is stored, the drawer header shows it and the current user, and the
		// access level becomes that user's effective role. Without an account both lines are
		// hidden and accessLevel stays -1.
		if (subtitleView != null) {
			if (DriveUtils.AccountStore.loadAccountName() != null) {
				subtitleView.setText(DriveUtils.AccountStore.loadAccountName());
				MabUser user = AppContextProvider.getInstance().getCurrentUser();
				if (user != null) {
					hintView.setText(user.toString());
					accessLevel = user.getEffectiveRole();
				}
			} else {
				subtitleView.setVisibility(View.GONE);
				hintView.setVisibility(View.GONE);
			}
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		standalonePanel = (LinearLayout) findViewById(R.id.ll_standalone_panel);
		// The install, new-screen, gutter and panel views exist only in some layouts, so each is
		// null-checked before it is wired.
		installButton = (Button) findViewById(R.id.btn_install);
		if (installButton != null) {
			installButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MabActivity.this, MabActivityInstallMabex.class);
					intent.putExtra("EX_MAID", MabActivity.this.lastPurchaseId);
					MabActivity.this.startActivity(intent);
				}
			});
		}
		newScreenButton = (Button) findViewById(R.id.btn_new_screen);
		if (newScreenButton != null) {
			newScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MabActivity.this.showNewScreenDialog(false, true);
				}
			});
		}
		if (standalonePanel != null) {
			standalonePanel.setVisibility(View.VISIBLE);
			// The new-screen button appears only for roles allowed transition 0, the same check
			// used for owner actions in updateMenuItems.
			if (MabUser.isAllowedTransition(accessLevel, 0)) {
				newScreenButton.setVisibility(View.VISIBLE);
			}
		}
		if (gutterExpanderButton != null) {
			gutterExpanderButton.setOnClickListener(this);
		}
		if (gutterWrapExpanderButton != null) {
			gutterWrapExpanderButton.setOnClickListener(this);
		}
		// One connection serves all the setup below and is closed at the end of onCreate. Every
		// early return happens before it is opened.
		ListDatabase db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		// The screen title becomes the key used for the title and the layout-select message.
		cachedLayoutKey = db.getScreenTitle(Integer.valueOf(screenId));
		// Only signed-in users look up the shared resource id, so sharedResId stays null for
		// everyone else and the drawer shows no shared apps.
		if (AppContextProvider.getInstance().isSignedIn()) {
			sharedResId = db.getSharedDbResId(lastPurchaseId);
		}
		// applyScreenSettings returns false when it has just asked for a different orientation.
		// The system will then recreate the activity, so modules are not built here and the next
		// onResume is skipped.
		if (applyScreenSettings(db)) {
			applyModuleInfo(false, db);
			setupDrawer(db);
			countExpectedLoads(db);
			// On a fresh start every slot loads. After recreation only layout types 8, 9 and 11
			// reload; the others keep the fragments the fragment manager restored.
			if (savedInstanceState == null) {
				loadModuleViews(false);
				if (layoutSelectMode) {
					showLayoutMessage(cachedLayoutKey);
				}
			} else {
				int layoutType = AppUtils.getLayoutType(layoutResId, false);
				if (layoutType == 8 || layoutType == 9 || layoutType == 11) {
					loadModuleViews(true);
				}
				if (layoutSelectMode && layoutAdapter != null) {
					layoutAdapter.notifyDataSetChanged();
				}
			}
		} else {
			// orientation is being changed, the screen is rebuilt afterwards
			skipNextResume = true;
		}
		// Launch recording and the user folder check below run only on a fresh creation of an
		// editable screen, not after recreation.
		if (savedInstanceState == null && editable) {
			AppUtils.recordLaunch(this, lastPurchaseId);
		}
		// onSyncStatus sets this flag. It is consumed here by opening the first notifications tab
		// once.
		if (AppContextProvider.getInstance().isRefreshPending()) {
			AppContextProvider.getInstance().setRefreshPending(false);
			openNotificationsTab(0, 0L);
		}
		// EX_HL is cleared before use, so a recreation does not show the position highlights
		// again.
		if (inDesignMode || layoutSelectMode) {
			if (getIntent().getBooleanExtra("EX_HL", false)) {
				getIntent().putExtra("EX_HL", false);
				setDesignMode(true, false);
				showHighlights();
			} else {
				setDesignMode(true, false);
			}
		}
		// The welcome dialog is requested without forcing, so onDismissRequested still applies its
		// preference and design-mode checks.
		if (editable && pendingPrompt) {
			onDismissRequested(false);
		}
		// A standalone build whose shared app has share type 1 and is not installed goes straight
		// to publishing when the user is not signed in.
		if (AppUtils.isStandaloneBuild(this) && !AppContextProvider.getInstance().isSignedIn()
				&& db.getSharedDbResId(lastPurchaseId) != null && db.getMiniAppShareType(lastPurchaseId) == 1
				&& !new ListingItem(db, lastPurchaseId).isInstalled()) {
			openPublish();
		}
		// EX_APK forces the publish screen. openPublish clears the extra so it fires only once.
		if (getIntent().getBooleanExtra("EX_APK", false)) {
			openPublish();
		}
		db.closeDatabase();
		if (savedInstanceState == null && editable) {
			checkUserFolders();
		}
	}

	private void showLoadError(){

		DialogUtils.showShortToast(this, "Sorry - there was an error loading the screen...");

		// These are the same two flags that onCreate and onResume set when they find a dirty
		// session.
		ListSession.getInstance().setDirty(true);
		AppPrefs.getInstance().setLoading(true);

		finishWithCleanup();
	}

	protected void showLayoutMessage(String layoutMessage) {
		titleView = ((TextView)findViewById(R.id.tv_ma_select_layout_message));
		if(titleView!=null){
			// Writes the prefix and layout key only while the view is empty, so a caption already
			// written by onLayoutSelected is not overwritten.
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
		// The caption names the chosen layout, or shows the no-layout text for the default layout.
		// forcedLayoutId keeps the choice across recreation as mCurrLayoutSelectResId and
		// overrides the stored layout when a picker tab is selected.
		if((titleView!=null)&&(layoutId>0)){
			titleView.setText(getString(R.string.mab_layout_selected_caption)+" "+(layoutId==R.layout.mab_activity_default?
					getString(R.string.mab_gen_no_layout):AppUtils.getLayoutName((Context) this,layoutId)));
		}
		forcedLayoutId = layoutId;
	}

	private void countExpectedLoads(ListDatabase db) {
		// Counts the screen's module rows. onSlotChanged waits for this many loads, and only loads
		// with no explicit element id and a real module type count towards it.
		Cursor c = db.queryModulesOfScreen(screenId, true, false);
		
		expectedLoadCount = c.getCount();
		
		c.close();
		
	}

	/**
	 * Marks each position of the screen with its number in its highlight colour.
	 */
	private void showHighlights() {
		for (int i = 1; i <= 9; i++) {
			// Positions that the current layout lacks are skipped, so layouts with fewer than nine
			// slots work.
			LinearLayout layout = (LinearLayout) findViewById(positionViewId(i));
			if (layout != null) {
				addPositionHeader(this, layout, i);
			}
		}
	}

	private boolean isSignedInUser(){
		// Sign-in rules apply only in enforcement mode 2 and only with a signed-in context.
		return (AppUtils.enforcementMode == 2
				&& AppContextProvider.getInstance().isSignedIn());
	}

	/**
	 * apply screens settings to mab screen
	 * @return true if screen 'ready to display'
	 */
	private boolean applyScreenSettings(ListDatabase db) {


		// Every step needs the main content view. Layouts without it skip straight to returning
		// true.
		if (mainContentLayout != null){
			//Set screen orientation setting
			requestCode = computeSize(db);
			// Whether the device is naturally portrait or landscape decides how a rotation maps to
			// the reverse orientations below.
			final int oTypePortrait = AppUtils.getNaturalOrientation(this);


			// requestCode holds the required orientation, read by computeSize from the app's
			// property 80. -1 leaves the orientation alone.
			if (requestCode != -1) {
	   			 final int rotation = getWindowManager().getDefaultDisplay().getRotation();

				// upside-down rotations need the reverse orientation
      		      switch (oTypePortrait) {
                     // On a naturally portrait device rotated 180, a portrait request becomes
                     // reverse portrait; rotated 270, a landscape request becomes reverse
                     // landscape. Other rotations and requests pass through unchanged.
                     case Configuration.ORIENTATION_PORTRAIT:
                    	 switch (rotation) {
    					case Surface.ROTATION_180:
    						if(requestCode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
    							requestCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    						}
    						break;
    	                 case Surface.ROTATION_270:
    	                	if(requestCode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
    	    						requestCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    	    					}
    	                	break;
                    	 }
                    	 break;
                     // On a naturally landscape device the pairs swap: rotation 180 reverses a
                     // landscape request and rotation 270 reverses a portrait request.
                     case Configuration.ORIENTATION_LANDSCAPE:
                    	 switch (rotation) {
                    	 case Surface.ROTATION_180:
                    		 if(requestCode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
     							requestCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
     						}
                    		 break;
                    	 case Surface.ROTATION_270:
                    		 if(requestCode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
     							requestCode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
     						}
                    		break;
                    	 }
                    	 break;
                     }


				//check only if we are changing it!
				if (getRequestedOrientation() != requestCode) {
					setRequestedOrientation(requestCode);
					// The configuration still in effect, because the requested orientation only
					// applies once the system acts on it.
					int o2 = getResources().getConfiguration().orientation;


					// Returns false when the requested orientation differs from the current
					// configuration, because setRequestedOrientation then makes the system
					// recreate the activity and building modules now would be wasted. Example:
					// current configuration portrait and required landscape or reverse landscape
					// returns false, and onCreate skips the next resume instead of applying the modules.
					if (o2 == Configuration.ORIENTATION_PORTRAIT && (requestCode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							|| requestCode == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
							|| o2 == Configuration.ORIENTATION_LANDSCAPE && (requestCode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							|| requestCode == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
						return false;
					}
				}
			}

			//Get property values
			int[] codes = AppUtils.getAppPropertyTypes();
			final int LEN = codes.length;

			for(int i =0; i < LEN; i++){
				int itemId = codes[i];
				switch(AppUtils.getFieldType(AppUtils.getPropertyType(itemId))){

		    		case 0 : {
						String v = db.getPropertyText(lastPurchaseId,null, itemId,1);
						applyTextProperty(itemId, v);
						break;
		    		}
		    		case 1 : {
						int n = db.getPropertyInteger(lastPurchaseId,null, itemId,1);
						resetSlot(itemId, n);
						break;
		    		}
		    		case 2 : {
						boolean b = db.getPropertyBoolean(lastPurchaseId,null, itemId,1);
						setFlag(itemId, b);
						break;
		    		}
		    		default:
		    			break;
	    		}
			}

			// Cleared each time the settings are applied, before startScreen forwards it.
			dualPaneMode = false;
		}
		// Also reached when the main content view is missing, so those layouts always continue to
		// build.
		return true;
	}


	public static boolean drawerEnabled = true;

	private int moduleId;

	private LinearLayout drawerListContainer;

	private String currentTitle;

	private float density;

	private Bundle savedState;

	private ScreenLoadParams pendingScreenLaunch;

	private MenuItem menuItem;

	private LinearLayout contentLayout2;

	private LinearLayout footerLayout;

	private LinearLayout headerLayout2;

	private LinearLayout bottomLayout;

	private boolean loadInBackground = false;

	protected int screenId;

	protected boolean isPublished = false;

	protected boolean designMode2 = false;

	protected boolean editable2 = false;

	private boolean restoring = false;

	private long[] moduleIds = { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L };

	private int[] layoutSelectionIndices = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	long[] selectedIds = { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L };

	private boolean[] pageLoaded = { false, false, false, false, false, false, false, false, false };

	boolean[] positionFlags = { false, false, false, false, false, false, false, false, false };

	int visibleModuleCount = 0;

	private boolean skipNextResume = false;

	private String pendingSku = null;

	private boolean attemptedUserSync = false;

	private int forcedLayoutId = 0;

	int pageIndex = 0;

	public static class PrivateToPublicOption extends ConfirmDialogBase {

		@Override
		boolean saveInput(ListDatabase db) {
			if (getActivity() != null && getActivity() instanceof MabActivity) {
				((MabActivity) getActivity()).startScreen(4, false, false, true, null, 1);
			}
			return true;
		}

		@Override
		String getDialogTitle() {
			return getString(R.string.menu_private_to_public);
		}

		@Override
		String getMessage2() {
			return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
		}

	}

	private boolean hasUnsavedData = false;

	private boolean hasCustomBackground = false;

	private void applyModuleInfo(boolean modifyingControl, ListDatabase db) {
		// Builds the module state over the current slot views and applies it. With
		// modifyingControl true (configuration changes and the completion step in onSlotChanged)
		// only ownerId and bottomLayoutTag are refreshed. Density, margins, editable and
		// bannerMessage are taken only on the first pass from onCreate.
		if (screenContentLayout != null) {
			ExpandableRow info = buildModuleState(db);
			if (info != null) {
				info.applyProperties(modifyingControl);
				ownerId = info.getIndentLevel();
				bottomLayoutTag = info.getTitle();
				if (!modifyingControl) {
					density = info.getWeight();
					applyModuleMargins(info);
					editable = info.isEnabled();
					bannerMessage = info.getLabel();
				}
			}
		}
	}

	private List<MabScreen> readScreens(ListDatabase db) {
		// Collects the app's menu-screen links as MabScreen records and skips rows whose menu
		// screen id is 0. MabScreen fields are reused: type holds the sequence number, timestamp
		// holds the parent screen id and selected holds whether the current user may open the
		// screen.
		List< MabScreen> list = new ArrayList< MabScreen>();
		Cursor scrcur = db.queryMenuScreenJoins(Integer.valueOf((int) lastPurchaseId));
		scrcur.moveToFirst();
		while (!scrcur.isAfterLast()) {
			if (scrcur.getLong(scrcur
					.getColumnIndex("mapp_menuscreen_id")) != 0L) {
				MabScreen scr = new MabScreen();
				scr.setParentId(lastPurchaseId);
				scr.setSubtitle(scrcur.getString(scrcur
						.getColumnIndex("mapp_screen_layout_screen")));
				scr.setScreenId((long) scrcur.getInt(scrcur
						.getColumnIndex("_id")));
				scr.setType(scrcur.getInt(scrcur
						.getColumnIndex("mapp_screen_seqnum")));
				scr.setTitle(scrcur.getString(scrcur
						.getColumnIndex("mapp_screen_title")));
				scr.setVisible(true);
				scr.setTimestamp(scrcur.getLong(scrcur
						.getColumnIndex("mapp_menuscreen_parent_screen_id")));
				boolean isPrivate = (scrcur.getInt(scrcur
						.getColumnIndex("mapp_screen_property_boolean")) == 1) ? true
						: false;
				// The role check for private screens reads the current user, so a user must be
				// loaded. onCreate and onResume finish the screen before this point when there is
				// none.
				boolean canAccess = true;
				// private screens are only open to users whose role allows it
				if (isPrivate && !MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(),
						0)) {
					canAccess = false;
				}
				scr.setSelected(canAccess);
				list.add(scr);
			}
			scrcur.moveToNext();
		}
		scrcur.close();
		return list;
	}

	private void setFlag(int propertyType, boolean value) {
		// Copies boolean app properties into static fields on AppContextProvider, one field per
		// property code. Other codes are ignored, so resetting a flag needs the property to be
		// stored.
		switch (propertyType) {
		case 248:
			AppContextProvider.purchaseFlag = value;
			break;

		case 249:
			AppContextProvider.consumeProdMessage = value;
			break;

		case 265:
			AppContextProvider.billingReady = value;
		}
	}

	private void applyTextProperty(int propertyType, String value) {
		// Routes each text property to the view or field it drives. Codes not listed are ignored.
		switch (propertyType) {
		case 1:
			AppUtils.applyBackground(mainContentLayout, lastPurchaseId, value, displayMode);
			break;

		// The value is a drawable resource name looked up in this package. An empty value keeps
		// the current background.
		case 7:
			if (!value.equals("")) {
				AppUtils.setDrawableBackground(this, getResources()
						.getIdentifier(value, "drawable", getPackageName()),
						mainContentLayout,
						null);
			}
			break;
		// An empty name keeps the previous app name and title.
		case 4:
			if (!value.equals("")) {
				maName = value;
				if (actionBar != null) {
					actionBar.setTitle(buildTitle());
				}
			}
			break;
		// Stores the image reference and loads it at once; onConfigurationChanged and onRestart
		// load it again later.
		case 45:
			topLayoutTag = value;
			loadTopBackground();
			break;
		// Only records whether any value is set.
		case 177:
			hasCustomBackground = !value.equals("");
			break;
		// The resolved colour repaints the action bar, the drawer list and the main content
		// through updateActionBarBackground.
		case 194:
			backgroundColor = AppUtils.resolveColor(this, lastPurchaseId, value,
					AppUtils.themeVariant(displayMode));
			updateActionBarBackground();
			break;
		case 266:
			expandableListTag = value;
			break;
		}
	}

	@Override
	protected void onResume() {
		// Re-checks the screen on every resume. It finishes when there is no user, the session is
		// dirty, this screen is the last pending sku or the screen has been deleted. Otherwise it
		// rebuilds the drawer, reloads modules outside design mode, hides slots flagged as hidden
		// again and offers a pending purchase.
		super.onResume();
		if (AppContextProvider.getInstance().getCurrentUser() == null) {
			finishWithCleanup();
			return;
		}
		// Set by onCreate when an orientation change is pending. The activity is about to be
		// recreated, so nothing is loaded.
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}
		// A due background sync restarts the whole screen through onAudioPrepared rather than
		// refreshing it in place.
		if (!restoring && AppContextProvider.getInstance().isBackgroundSyncDue()) {
			DialogUtils.showShortToast(this, getString(R.string.mab_bg_sync_msg));
			AppContextProvider.getInstance().setBackgroundSyncDue(false);
			onAudioPrepared();
		} else {
			if (ListSession.getInstance().isDirty()) {
				AppPrefs.getInstance().setLoading(true);
				finishWithCleanup();
				return;
			}
			// When this screen's user-qualified key is the last pending sku, the screen closes
			// with the loading flag set.
			if (drawerEnabled) {
				String screenTitle = buildCacheKey(screenId);
				if (AppContextProvider.getInstance().isLastPendingSku(screenTitle)) {
					AppPrefs.getInstance().setLoading(true);
					finishWithCleanup();
					return;
				}
			}
			refreshActionBar();
			if (!restoring) {
				ListDatabase db = new ListDatabase(this);
				AppUtils.openDatabase(db, null, null);
				// Item screens are not stored screens, so only normal screens are checked for
				// deletion. A missing screen drops its consumed and pending keys and closes.
				if (!audioFocusRequested
						&& db.getScreen(Integer.valueOf(screenId)) == null) {
					// this screen no longer exists
					db.closeDatabase();
					if (AppContextProvider.getInstance().isLastConsumedSku(
							buildCacheKey(screenId))) {
						AppContextProvider.getInstance().removeLastConsumedSku();
					}
					if (AppContextProvider.getInstance().isLastPendingSku(
							buildCacheKey(screenId))) {
						AppContextProvider.getInstance().removeLastPendingSku();
					}
					finishWithCleanup();
					return;
				}
				setupDrawer(db);
				db.closeDatabase();
			}
			resetState();
			loadListBackground();
			// restartWithLayout sets EX_RCR when it recreates. It forces one module reload even
			// while restoring, and is cleared so later resumes do not repeat it.
			if (!restoring || getIntent().getBooleanExtra("EX_RCR", false)) {
				getIntent().putExtra("EX_RCR", false);
				if (!designMode2) {
					loadModuleViews(false);
				}
			}
			// Slots flagged in positionFlags are passed type 78 again, which updateSlotVisibility
			// treats as the hiding type. This keeps them hidden across resumes.
			if (!designMode2) {
				for (int position = 1; position <= 9; position++) {
					if (positionFlags[position - 1]) {
						updateSlotVisibility(position, 78);
					}
				}
			}
			// A bought pendingSku is handled once per activity. attemptedUserSync prevents a
			// repeat, the purchase mark is cleared, and the app is published and reopened in full
			// design mode.
			if (AppContextProvider.getInstance().hasPendingPurchases()) {
				if (!canShowActionBar() && !attemptedUserSync) {
					if (AppContextProvider.getInstance().isPurchased(pendingSku)) {
						attemptedUserSync = true;
						AppContextProvider.getInstance().markPurchase(pendingSku, false);
						publishAndOpen(1, true);
					}
				}
			}
		}
		// Cleared only here, so every later resume runs the full checks.
		restoring = false;
		if (AppContextProvider.billingReady) {
			onBillingReady();
		}
	}

	@Override
	void onBillingReady() {
		super.onBillingReady();
		// Shows one information dialog per active product state, and only while no dialog tagged
		// BDSPND is attached. The two known product ids choose message codes 30 and 31; any other
		// product shows message code 0.
		if (AppContextProvider.getInstance().getBillingDataSource() != null
				&& getSupportFragmentManager().findFragmentByTag(
						"BDSPND") == null
				&& AppContextProvider.getInstance().getActiveSkuStates().size() > 0) {
			for (PurchaseProduct purchaseItem : AppContextProvider.getInstance().getActiveSkuStates()) {
				try {

					Bundle bundle = new Bundle();
					bundle.putString("PID",
							purchaseItem.productId);
					bundle.putString("UUID",
							purchaseItem.ownerId);
					MiniAppInfoDialog purchaseDlg = null;
					int mssg = 0;
					if (purchaseItem.productId
							.equals("mab_iab_prod_id_mbr_ad_1_mth"))
						mssg = 30;
					else if (purchaseItem.productId
							.equals("mab_iab_prod_id_entry_fee_1"))
						mssg = 31;
					// The positive action opens the file named by the returned query, but only
					// while purchases are still pending and the query is not the current user's
					// own id.
					purchaseDlg = new MiniAppInfoDialog("", "",
							new ConfirmDialogBase.ConfirmListener() {

								@Override
								public void onPositive(String query, int actionId, long mabId) {
									if (AppContextProvider
											.getInstance()
											.hasPendingPurchases()) {
										if (!AppContextProvider
												.getInstance()
												.getCurrentUserId()
												.equals(query)) {
											openFile( query);
										}
									}
								}

								@Override
								public void onNegative(String query,  int actionId, long exportOptions) {
								}

							}, mssg, lastPurchaseId, false);
					purchaseDlg.setArguments(bundle);

					purchaseDlg.show(getSupportFragmentManager().beginTransaction(),
							"BDSPND");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void refreshActionBar() {
		if (actionBar != null) {
			actionBar.setTitle(buildTitle());
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Home acts as navigation only on unpublished, non-busy, non-item screens. Busy and
			// item screens also hide the home icon.
			actionBar.setHomeButtonEnabled(!isPublished && !busy && !audioFocusRequested);
			actionBar.setDisplayShowHomeEnabled(!busy && !audioFocusRequested);
		}
	}

	private void loadDrawerScreens() {
		// The screen list loads off the main thread. ScreenListLoadTask installs the adapter and
		// the click listeners when it finishes.
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		new ScreenListLoadTask().execute(new Void[0]);
	}

	private void updateLayoutKey() {
		// On item screens the title key becomes the new-item caption for module id -2 and the edit
		// caption for any other module.
		if (audioFocusRequested) {
			if (activeModuleId == -2) {
				cachedLayoutKey = getResources().getString(
						R.string.mab_general_new_item_screen_title);
			} else {
				cachedLayoutKey = getResources().getString(
						R.string.mab_general_edit_item_screen_title);
			}
		}
	}

	protected void setupDrawer(ListDatabase txDb) {
		// Item and busy screens get a locked, closed drawer and an item caption. Normal screens
		// read the screen list, unlock the drawer and install a new toggle. onCreate, every
		// onResume and onRenamed call this, so each call replaces the toggle and starts a new
		// ScreenListLoadTask.
		if (audioFocusRequested || busy) {
			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			updateLayoutKey();

		} else {
			ListDatabase db = txDb;
			Cursor cp = db.queryScreensWithProperties(Integer.valueOf( (int)lastPurchaseId), true);
			screens = readScreens(db);
			defaultTab = cp.getCount();
			cp.close();
			if (drawerLayout != null)
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			if (drawerLayout != null) {
				loadDrawerScreens();
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
						R.string.mab_drawer_open, R.string.mab_drawer_close) {
					/** Called when the drawer has settled in a completely closed state. */
					@Override
					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						// A drawer click only stores the next screen in pendingScreenLaunch and
						// fades the content out. The launch happens here, once the drawer has
						// fully closed.
						if (pendingScreenLaunch != null) {
							if (drawerEnabled) {
								String path = buildCacheKey(pendingScreenLaunch.screenId);
								// If this is not the session screen, the target has no back
								// option, and its key is already among the consumed skus, this
								// screen closes and marks the target as current instead of
								// launching it.
								if (!editable2
										&& !pendingScreenLaunch.enableBack
										&& AppContextProvider.getInstance().containsConsumedSku(path)) {
									finishWithCleanup();
									AppContextProvider.getInstance().setCurrentScreen(path);
								} else {
									ScreenLoadParams.launchFragment(pendingScreenLaunch);
									invalidateOptionsMenu();
								}
							} else {
								// Without drawer tracking, a non-session screen with no back
								// option finishes right after launching the next one.
								ScreenLoadParams.launchFragment(pendingScreenLaunch);
								if (!editable2 && !pendingScreenLaunch.enableBack) {
									finish();
								} else invalidateOptionsMenu();
							}
							// Cleared after every launch, so a later plain close of the drawer
							// only refreshes the menu.
							pendingScreenLaunch = null;
						} else {
							invalidateOptionsMenu();
						}
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
						invalidateOptionsMenu(); // creates call to
						// onPrepareOptionsMenu()
					}
				};
				drawerToggle.syncState();
				drawerLayout.setDrawerListener(drawerToggle);
			} else {
				updateLayoutKey();
			}
		}
	}

	public void loadModuleViews(boolean layoutChanged) {
		// Returns early when the base class's canShowActionBar check is true, without hiding the
		// keyboard or loading anything.
		if (canShowActionBar())
			return;
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(findViewById(android.R.id.content)
						.getWindowToken(), 0);
		// Published picker screens only take the module id and type arrays from the intent extras
		// EX_LMI and EX_LMT, when present, and load no fragments.
		if (isPublished) {
			if (getIntent().getLongArrayExtra("EX_LMI") != null) {
				moduleIds = getIntent()
						.getLongArrayExtra("EX_LMI");
			}
			if (getIntent().getIntArrayExtra("EX_LMT") != null) {
				layoutSelectionIndices = getIntent().getIntArrayExtra(
						"EX_LMT");
			}
		} else {
			// Both counters restart, so onSlotChanged measures this pass against
			// expectedLoadCount. Each visible slot that starts a load is counted in
			// visibleModuleCount.
			visibleModuleCount = 0;
			pendingLoadCount = 0;
			for (int position = 1; position <= 9; position++) {
				if (loadSlot(position, layoutChanged)) {
					visibleModuleCount++;
				}
			}
		}
	}

	private void applyModuleMargins(ExpandableRow info) {
		// The state's level becomes one margin used on every side of each visible slot. Slots
		// whose params are not LinearLayout params keep their margins.
		moduleMargin = info.getLevel();
		for (int i = 1; i <= 9; i++) {
			if (getSlotLayout(i) != null
					&& getSlotLayout(i).getVisibility() == View.VISIBLE) {
				ViewGroup.LayoutParams lp = getSlotLayout(i).getLayoutParams();
				if (lp instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) lp).setMargins(moduleMargin, moduleMargin, moduleMargin, moduleMargin);
				}
			}
		}
	}

	public boolean loadSlot(final int needle,
			final boolean readyToEdit) {
		// Only a visible slot loads and returns true. Hidden or missing slots return false and are
		// not counted. readyToEdit is passed on as loadCachedLayout, which forces a new fragment.
		if (getSlotLayout(needle) != null
				&& getSlotLayout(needle).getVisibility() == View.VISIBLE) {
			int viewId = positionViewId(needle);
			loadModuleSafely(this, needle, viewId, readyToEdit, -1L,
					 audioFocusRequested, false);
			return true;
		} else {
			return false;
		}
	}

	private void removePositionLabel(final int needle,
			final int section) {
		// Removes the placeholder that addPositionLabel put in the slot container with the given
		// view id, if one is there.
		ViewGroup button = (ViewGroup) findViewById(section);
		if (button != null) {
			TextView txt_position = (TextView) button
					.findViewById(R.id.tv_ma_position_name);
			if (txt_position != null) {
				txt_position.setVisibility(View.GONE);
				button.removeView(txt_position);
			}
		}
	}

	private void addPositionLabel(final int needle,
			final int section) {
		String newLine = System.getProperty("line.separator").toString();
		ViewGroup button = (ViewGroup) findViewById(section);
		// The lookup for an existing tv_ma_position_name keeps the placeholder to one per slot.
		// Its text is "Position n - " with the no-module caption and a help line, for example
		// "Position 3 - ..." for slot 3.
		if (button != null && button.findViewById(R.id.tv_ma_position_name) == null) {
			TextView txt_position = (TextView) LayoutInflater.from(this).inflate(
					R.layout.mab_position_name, null);
			txt_position.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Set the text for this position number
			txt_position
					.setText(getResources().getString(
							R.string.mab_general_position)
							+ " "
							+ needle
							+ " - "
							+ getResources().getString(
									R.string.mab_general_no_module_selected)
							+ newLine
							+ getResources()
									.getString(
											R.string.mab_general_no_module_selected_message));
			txt_position.setGravity(Gravity.CENTER);
			button.addView(txt_position);
			txt_position.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		AppContextProvider.getInstance().getCurrentUser();
		super.onPause();
		// In design mode the slot backgrounds are refreshed before leaving the screen.
		if (designMode2) {
			applyPositionBackgrounds();
		}
		// Receivers and listeners registered for the visible screen are removed on every pause.
		unregisterPurchaseReceiver();
		AppUtils.unregisterListeners(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The nine-entry slot arrays are zero-based, so
		// position n is stored at index n - 1.
		savedInstanceState.putInt("mCurrLayoutSelectResId", forcedLayoutId);
		savedInstanceState.putBoolean("mAttemptedUserDataSync",
				attemptedUserSync);
		savedInstanceState.putBoolean("mHideModuleUpdateMenu",
				hasUnsavedData);
		savedInstanceState.putBoolean("mHideModuleUpdateMenu",
				hasUnsavedData);
		savedInstanceState.putBoolean("mScreenHasExposedProperties", editable);
		savedInstanceState.putInt("mModuleMargin", moduleMargin);

		savedInstanceState.putString("LAYOUTNAME", layoutName);
		savedInstanceState.putString("ORIGINALLAYOUTNAME", currentTitle);
		// Saved from designMode2, the live design flag, and restored into inDesignMode, which
		// onCreate turns back into design mode.
		savedInstanceState.putBoolean("INDESIGNMODE", designMode2);

		savedInstanceState.putBoolean("mSyncCompleted", actionBarHidden);
		savedInstanceState.putBoolean("mSyncStarted", actionBarShown);
		// moduleId holds the session screen id returned by getSessionId, restored through
		// setSessionId.
		savedInstanceState.putInt("mStartScreenId", moduleId);
		savedInstanceState.putInt("mRequiredOrientation", requestCode);

		savedInstanceState.putBooleanArray(
				"mModuleLoadersDoneByPositionZeroBased", pageLoaded);

		savedInstanceState.putLongArray(
				"mCategoryLoaderModuleIdsByPositionZeroBased",
				selectedIds);

		savedInstanceState.putLongArray(
				"mLoadedModuleIdsByPositionZeroBased", moduleIds);

		savedInstanceState.putIntArray(
				"mLoadedModuleTypesByPositionZeroBased",
				layoutSelectionIndices);
		savedInstanceState.putBooleanArray(
				"mPositionHidersLoadedByPositionZeroBased",
				positionFlags);
		super.onSaveInstanceState(savedInstanceState);
	}
    
    private TabPageIndicator titleIndicator;

    private LinearLayout footerLayout3;

    private ImageButton fabButton;

    private ImageButton fabButton2;

    boolean changed;

    long[] pendingModuleIds = {-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};

    boolean[] modulesLoaded = {false, false, false, false, false, false, false, false, false};

    private MenuItem designModeItem;

    private MenuItem enterLayoutSelectItem;

    private MenuItem leaveDesignModeItem;

    private MenuItem deleteMembershipItem;

    private MenuItem menuLogAdd;

    private MenuItem menuLogEdit;

    private MenuItem menuLogView;

    private MenuItem menuLogExport;

    private MenuItem logAddItem;

    private MenuItem logEditItem;

    private MenuItem logViewItem;

    private MenuItem menuAdminOnly;

    private MenuItem menuOwnerAction;

    private MenuItem menuPublish;

    private MenuItem menuPrivate;

    private MenuItem mabexDoneItem;

    private MenuItem menuExportLog;

    private MenuItem menuOwnerOnly;

	private MenuItem menuDelete;

	private MenuItem menuArchive;

	private MenuItem menuRefresh;

	private MenuItem masterToolsItem;

	private MenuItem joinUserGroupsItem;

    private MenuItem joinAsMemberItem;

    private MenuItem closeNoscreenItem;

    private MenuItem changeShareTypeItem;

    private MenuItem menuHidden1;

	private MenuItem menuDesignInfo2;

	private MenuItem menuDesignOn;

	private MenuItem menuDesignOff;

	private MenuItem menuDesignProperties;

	private MenuItem menuSetupA;

	private MenuItem menuSetupB;

	private MenuItem menuSetupC;

	private MenuItem deleteScreenItem;

	private MenuItem menuSetupG;

	private MenuItem manageScreensItem;

	private MenuItem manageSubscreensItem;

	private MenuItem menuImport;

	private MenuItem menuLinkAdd;

	private MenuItem menuToolsA;

	private MenuItem menuToolsB;

	private MenuItem menuToolsC;

	private MenuItem menuPosition;

	private MenuItem menuExport;

	private MenuItem menuRename;

	private MenuItem mabSearchItem;

	private MenuItem menuPrint;

	private MenuItem menuDebugA;

	private MenuItem menuDebugB;

	private MenuItem menuAbout;

	private MenuItem menuOpen;

	private MenuItem menuOpenAlt;

	private MenuItem menuCreateAlt;

	private MenuItem upgradeItem;

	private MenuItem editAppItem;

	private MenuItem cancelSelectLayoutItem;

	private MenuItem createMabexItem;

	private MenuItem enableGoogleDriveItem;

	private MenuItem menuHelp;

	private MenuItem hiLevelItem;

	private MenuItem displayAppInfoItem;

	private int activeModuleIndex;

	private ViewPager pager;

	private LinearLayout drawerSettingsContainer;

	@Override
	public void onClick(View v) {
		// Handles the two gutter buttons. Each collapses or expands viewGroupLayout2 by animating
		// its layout weight over 500 ms, and switches the theme's collapse or expand icon before
		// the animation starts.
		switch (v.getId()) {
			case android.R.id.home:
				break;
			case R.id.ib_ma_gutter_wrap_expander: {
				if (this.viewGroupLayout2 != null) {
					LinearLayout viewToScroll = this.viewGroupLayout2;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToScroll.getLayoutParams();

					// A non-zero weight means the gutter is open, so this click collapses it.
					boolean collapsing = params.weight != 0;
					float laseWeight = params.weight;

					// The TypedArray is recycled right after reading the icon id, as the theme API
					// requires.
					TypedArray ta = collapsing ?
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon}) :
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_expand_icon});
					int iconRes = ta.getResourceId(0, 0);
					ta.recycle();
					this.gutterWrapExpanderButton.setImageDrawable(getResources().getDrawable(iconRes));

					WeightAnimation wa;
					// Collapse animates from the current weight to 0. Expand animates from 0 to a
					// weight of 0.01. Both call applyFinalHeight on the animation when it starts.
					if (collapsing) {
						wa = new WeightAnimation(laseWeight, 0, viewToScroll);
						wa.setShouldApply(true);
						wa.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								((WeightAnimation)animation).applyFinalHeight();
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});

					} else {
						wa = new WeightAnimation(0, (float) 0.01, viewToScroll);
						wa.setShouldApply(true);
						wa.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								((WeightAnimation)animation).applyFinalHeight();
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								// Once the gutter has expanded, the module in position 2 (index 1
								// of moduleIds) is redrawn. A text pager item restores its display
								// state and a button module refreshes. Any other fragment is left
								// alone.
								String tag = (Long.valueOf(MabActivity.this.moduleIds[1]).toString());
								Fragment modulePanel = getSupportFragmentManager().findFragmentByTag(tag);
								if (modulePanel instanceof AutoTextPagerItem)
									((AutoTextPagerItem) modulePanel).restoreDisplayState(null);
								else {
									if (modulePanel instanceof ButtonActionsModule)
										((ButtonActionsModule) modulePanel).refreshContent();
								}
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
					}
					wa.setDuration(500);
					viewToScroll.startAnimation(wa);
				}
				break;
			}
			case R.id.ib_ma_gutter_expander:		// side list
				// Unlike the wrap expander, this one updates gutterExpanderButton and animates between 0 and
				// the density field rather than between the current weight and 0.
				if (this.viewGroupLayout2 != null) {
					LinearLayout viewToScroll = this.viewGroupLayout2;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToScroll.getLayoutParams();

					boolean collapsing = params.weight != 0;
					TypedArray ta = collapsing ?
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon}) :
							getTheme().obtainStyledAttributes(new int[] {R.attr.Clst_list_expand_icon});
					int iconRes = ta.getResourceId(0, 0);
					ta.recycle();
					this.gutterExpanderButton.setImageDrawable(getResources().getDrawable(iconRes));

					WeightAnimation wa;
					if (collapsing) {
						// density is the module state weight read in applyModuleInfo. Collapse
						// animates from it to 0; expand animates back to it and then redraws the
						// module in position 2.
						wa = new WeightAnimation(this.density, 0f, viewToScroll);
					} else {
						wa = new WeightAnimation(0f, this.density, viewToScroll);
						wa.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								String tag = (Long.valueOf(MabActivity.this.moduleIds[1]).toString());
								Fragment modulePanel = getSupportFragmentManager().findFragmentByTag(tag);
								if (modulePanel instanceof AutoTextPagerItem)
									((AutoTextPagerItem) modulePanel).restoreDisplayState(null);
								else {
									if (modulePanel instanceof ButtonActionsModule)
										((ButtonActionsModule) modulePanel).refreshContent();
								}
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
					}
					wa.setDuration(500);
					viewToScroll.startAnimation(wa);
				}
				break;
		}
	}

    private String buildTitle() {
        String title;
        // Busy and item screens show "app - screen". The session screen and an open drawer show
        // the app name. Other screens show the screen key. Design mode appends its suffix. For
        // example, app "Shop" and key "Cart" on a normal screen give "Cart", and "Shop - Cart"
        // when busy.
        if (busy || audioFocusRequested) {
            title = maName + " - " + cachedLayoutKey;
        }
        else if (editable2 || isDrawerOpen()) {
            title = maName;
        }
        else {
            title = cachedLayoutKey;
        }
        if (designMode2) {
            title += " " + getResources().getString(R.string.mab_title_design_mode_suffix);
        }
        return title;
    }

	private void updateMenuItems() {

		// Owners are roles allowed transition 0 and members roles allowed transition 1. haveData
		// means a busy or item screen.
		boolean userIsMember = (MabUser.isAllowedTransition(this.accessLevel, 1));
		boolean userIsOwner = (MabUser.isAllowedTransition(this.accessLevel,
				0));
		boolean haveData = busy || audioFocusRequested;
		boolean isMaster = AppContextProvider.getInstance().isMaster();
		boolean haveDrawer = isDrawerOpen();

		// Works only after onCreateOptionsMenu has filled the item fields. designModeItem is the
		// field tested for that, so any newly added item must be found there too.
		if (this.designModeItem != null) {
			this.menuAdminOnly.setVisible(isMaster &&
					DialogUtils.isDriveEnabled(this) &&
					!busy && !audioFocusRequested &&
					!this.isPublished &&
					!this.designMode2 &&
					!haveDrawer);
			// Discard applies only to busy and item screens outside design mode. Close
			// additionally needs no unsaved data and a member role.
			this.discardChangesItem.setVisible(haveData && !this.designMode2 && !haveDrawer);
			this.closeNoscreenItem.setVisible(!hasUnsavedData && haveData && !this.designMode2 && userIsMember);
			// the pieces' changed flag is isOneOfMany here (both are passed on as ARG_I_I_O_O_M)
			this.logMenuItem.setVisible(!hasUnsavedData && haveData && !this.designMode2 && this.isOneOfMany && userIsMember);
			this.menuItem.setVisible(!hasUnsavedData && haveData && !this.designMode2 && this.isOneOfMany && userIsOwner);
			boolean designVisible = this.designMode2 && !isPublished && ! haveDrawer;
			this.leaveDesignModeItem.setVisible(designVisible);
			boolean designSetup = designVisible && ! haveData;
			this.menuPublishLast.setVisible(designVisible);
			this.menuSetupA.setVisible(designSetup);
			this.menuSetupB.setVisible(designSetup);
			this.deleteScreenItem.setVisible(designSetup);
			this.manageScreensItem.setVisible(designSetup);
			this.menuSetupC.setVisible(! this.isUserLevel && designSetup);
			this.manageSubscreensItem.setVisible(! this.isUserLevel && designSetup);
			this.menuDesignProperties.setVisible(! audioFocusRequested && designVisible);
			if (designVisible) {
				this.editAppItem.setVisible(! audioFocusRequested && ! this.isPublished && ! haveDrawer);
			}
			else {
				this.editAppItem.setVisible(canEdit(userIsOwner) && ! audioFocusRequested && ! this.isPublished && ! haveDrawer);
			}
			this.hiLevelItem.setVisible(! audioFocusRequested && designVisible);
			this.enterLayoutSelectItem.setVisible(! audioFocusRequested && designVisible);
			// Java groups this as busy, or (not an item screen and design visible), so busy
			// screens always offer the rename item.
			this.menuSetupG.setVisible(busy || ! audioFocusRequested && designVisible);
			this.menuLinkAdd.setVisible(! audioFocusRequested && this.designMode2 && isPublished && ! haveDrawer);
			this.cancelSelectLayoutItem.setVisible(! audioFocusRequested &&
					this.designMode2 &&
					! AppUtils.isEmpty(this.currentTitle) &&
					isPublished &&
					! haveDrawer);
			this.menuOpen.setVisible(isMaster && !haveData && !this.designMode2 && !this.isPublished && !haveDrawer);
			this.menuOpenAlt.setVisible(userIsOwner && ! isMaster && !haveData && !this.designMode2 && !this.isPublished && !haveDrawer);
			// Item screens still offer design mode when their module type index is 0. Everywhere
			// else design mode needs an owner, run mode and a closed drawer.
			this.designModeItem.setVisible((! audioFocusRequested || (this.activeModuleIndex == 0)) && !this.designMode2 && ! haveDrawer && userIsOwner);
			this.mabSearchItem.setVisible(! this.designMode2 && ! haveData && ! haveDrawer && ! this.isPublished);
			// Shared conditions for the main-screen items: not busy or item, drawer closed, not
			// published. Owner-only items also need userIsOwner.
			boolean dialog_showable = ! haveData && ! haveDrawer && ! this.isPublished;
			boolean create_on_alt = dialog_showable && userIsOwner;
			this.menuCreateAlt.setVisible(dialog_showable);
			this.menuOwnerAction.setVisible(create_on_alt);
			this.menuAbout.setVisible( ! haveDrawer);
			MabUser owner = AppContextProvider.getInstance().getCurrentUser();
			this.menuOwnerOnly.setVisible(create_on_alt && (isMaster) && userIsOwner);
			// View as member for the owner; Make public for a private app (3), Make private for a public one (2)
			this.menuDesignOff.setVisible(owner != null && owner.getEffectiveRole() == 0 && create_on_alt && isMaster);
			this.menuPrivate.setVisible(create_on_alt && (AppContextProvider.getInstance().getUserType() == 3));
			this.menuPublish.setVisible(create_on_alt && (AppContextProvider.getInstance().getUserType() == 2));
			this.createMabexItem.setVisible(dialog_showable && isMabexAvailable() && ! DialogUtils.isDriveEnabled(this));
			this.enableGoogleDriveItem.setVisible(dialog_showable && isMabexAvailable() && DialogUtils.isDriveEnabled(this));
			this.displayAppInfoItem.setVisible(dialog_showable);
			this.menuRefresh.setVisible(create_on_alt);
			if (owner != null) {
				// a user viewing the app in another role has View as administrator, the way back
				this.menuDesignOn.setVisible(owner.getStatus() != -1);
				// menuOwnerAction is forced visible here, even when create_on_alt hid it above.
				if (owner.getStatus() != -1) {
					this.menuOwnerAction.setVisible(true);
				}
			}
			this.menuArchive.setVisible(create_on_alt);
			this.menuPosition.setVisible(dialog_showable);
			this.menuRename.setVisible(dialog_showable);
			this.menuPrint.setVisible(dialog_showable);
			this.mabExportItem.setVisible(dialog_showable);
			this.mabImportItem.setVisible(dialog_showable);
			// Run-mode main-screen conditions shared by the upgrade and mabex-done items.
			boolean show_bh = ! haveData && ! this.designMode2 && ! haveDrawer;
			this.mabUpgradeItem.setVisible(show_bh && ! isMaster);
			this.mabexDoneItem.setVisible(show_bh && isMaster && ! isMabexAvailable());
			this.menuDelete.setVisible(! haveData && ! haveDrawer && userIsOwner && ! this.isPublished);
			this.masterToolsItem.setVisible(isMaster && ! haveData && ! haveDrawer && ! this.designMode2);
			// Log items need a master context, a user type that supports logs, run mode on the
			// main screen and a member role.
			boolean show_log_items = isMaster && AppUtils.supportsLogs(AppContextProvider.getInstance().getUserType()) && ! haveData && ! this.designMode2 && ! haveDrawer && userIsMember;
			// The user-options item also needs the launch to have asked for a log-in through
			// EX_LOG_REQ.
			this.menuExportLog.setVisible(getIntent().getExtras().getBoolean("EX_LOG_REQ", false) && show_log_items);
			this.menuLogExport.setVisible(show_log_items);
			this.logViewItem.setVisible(show_log_items);
			this.logAddItem.setVisible(show_log_items);
			this.logEditItem.setVisible(show_log_items);
			this.joinAsMemberItem.setVisible(show_log_items);
			// The share-type and membership items depend only on transitions 4 and 3 and a closed
			// drawer.
			this.changeShareTypeItem.setVisible( ! haveDrawer && MabUser.isAllowedTransition(this.accessLevel, 4));
			this.deleteMembershipItem.setVisible( ! haveDrawer && MabUser.isAllowedTransition(this.accessLevel, 3));
			// Close has its rule above (hideMenuItems hides it with the two one-of-many items); the
			// item always hidden here is the superusers' All users
			this.legalItem.setVisible(false);
			this.menuHidden1.setVisible(false);
			this.menuToolsA.setVisible( ! this.designMode2 && ! haveDrawer && ! this.isPublished);
			this.menuToolsB.setVisible( ! haveDrawer);
			this.menuToolsC.setVisible( ! this.designMode2 && ! haveDrawer);
			// Help and the two debug items are only switched on in this method, so otherwise their
			// visibility comes from the menu resource.
			if (AppUtils.isHelpAvailable(null)) {
				this.menuHelp.setVisible(true);
			}
			if (AppUtils.isDevMode(this)) {
				menuDebugA.setVisible(true);
				menuDebugB.setVisible(true);
			}
		}
	}

	/** Apps can go to and come from Drive once a Google account is registered on the device. */
	private boolean isMabexAvailable() {
		return !AppUtils.isEmpty(DriveUtils.AccountStore.loadAccountName());
	}

	private boolean canEdit(boolean userIsOwner) {
		// Needs a loaded user. An editable screen can be edited by the user whose remote id equals
		// ownerId, or by any owner-level role.
		return (this.editable && (this.ownerId == (AppContextProvider.getInstance().getCurrentUser().getRemoteId()) || userIsOwner));
	}

	private void refreshMenu() {
		// Title and home settings first, then item visibility.
		refreshActionBar();
		updateMenuItems();
	}

	public static void applyPositionStyle(Context context, ViewGroup layout, boolean background) {
		if (layout != null) {
			// The layout's tag must hold its position number as text; Integer.valueOf throws for
			// any other tag. With background on, the slot gets 2 px padding and its theme's design
			// background for that position. With background off, padding and background are
			// cleared. Tags outside 1 to 9 keep the padding but get no background.
			String tag = (String) layout.getTag();
			int len = Integer.valueOf(tag);
			TypedArray ta = null;
			if (background) {
				layout.setPadding(2, 2, 2, 2);
				switch (len) {
					case 1:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_1_bg});
						break;
					case 2:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_2_bg});
						break;
					case 3:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_3_bg});
						break;
					case 4:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_4_bg});
						break;
					case 5:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_5_bg});
						break;
					case 6:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_6_bg});
						break;
					case 7:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_7_bg});
						break;
					case 8:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_8_bg});
						break;
					case 9:
						ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.Mab_design_position_9_bg});
						break;
				}
				if (ta != null) {
					if (layout != null) {
						int resourceId = ta.getResourceId(0, 0);
						ta.recycle();
						AppUtils.setBackground(layout, context.getResources().getDrawable(resourceId));
					}
				}
			} else {
				layout.setPadding(0, 0, 0, 0);
				AppUtils.setBackground(layout, null);
			}
		}
	}

	void setDesignMode(boolean x, boolean doScreen) {
		// Switches design mode on or off. It refreshes the menu, refreshes module content when
		// doScreen asks and the screen is normal, and lets the base class show its dialog. It then
		// either builds the layout picker (published screens) or binds every slot's design
		// controls.
		this.designMode2 = x;
		refreshMenu();
		supportInvalidateOptionsMenu();
		if (!(audioFocusRequested || busy)) {
			if (doScreen) {
				refreshModuleFragments();
			}
		}
		maybeShowDialog(false, false);

		if (this.isPublished) {
			setupLayoutSelector();
		}
		else {
			// One connection is shared by all nine bindPositionLayout calls.
			ListDatabase database = new ListDatabase(this);
			AppUtils.openDatabase(database, null, null);
			for (int i = 1; i <= 9; i++) {
				LinearLayout layout = (LinearLayout) findViewById(positionViewId(i));
				if (layout != null) {
					bindPositionLayout(layout, x, database);
				}
			}
			database.closeDatabase();
		}
		// Leaving design mode reloads every slot and hides the picker views. Entering it calls
		// onPositive with positionIndex.
		if (! x) {
			loadModuleViews(true);
			if (this.layoutGrid != null)
				this.layoutGrid.setVisibility(View.GONE);
			if (this.pager != null)
				this.pager.setVisibility(View.GONE);
			if (this.tabIndicator != null)
				this.tabIndicator.setVisibility(View.GONE);
		}
		else {
			onPositive(null, positionIndex, -1L);
		}
	}

	private void applyPositionBackgrounds() {
		// Refreshes the look of each visible slot through AppUtils with mode 0. It runs when
		// design mode ends, when the screen pauses in design mode, before the layout picker opens
		// and when all slots have loaded.
		ListDatabase database = new ListDatabase(this);
		AppUtils.openDatabase(database, null, null);
		for (int i = 1; i <= 9; i++) {
			LinearLayout layout = (LinearLayout) findViewById(positionViewId(i));
			if (layout != null && layout.getVisibility() == View.VISIBLE) {
				AppUtils.refreshPositionLayout(layout, database, 0);
			}
		}
		database.closeDatabase();
	}

    private int currentScreenPos;

    private boolean eulaShowing = false;

    public long fragmentId;

    int         pendingCount= 0;

    /** The size and margins that each slot had before design mode stretched it, given back when design mode ends. */
    private final Map<View, LinearLayout.LayoutParams> designSlotParams = new HashMap<View, LinearLayout.LayoutParams>();

    public void bindPositionLayout(final LinearLayout posnLayout, boolean inDesignMode, ListDatabase listDb)
    {
        long moduleId;

        // Shows or hides one slot's design panel and wires its buttons. The style is applied
        // before anything else, so the slot is marked even when it has no design panel. Outside
        // design mode the database is never read, which is why inflateLayout can pass null.
        applyPositionStyle(this, posnLayout, inDesignMode);

        final String tag = (String)posnLayout.getTag();
        final int posnTag = Integer.valueOf(tag);
        LinearLayout posnContainer = null;
        // Each position has its own design panel id. A tag outside 1 to 9 leaves posnContainer
        // null and nothing else happens.
        if(posnTag == 1) {
            posnContainer = (LinearLayout) posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_1);
        }
        else if(posnTag == 2) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_2);
        }
        else if(posnTag == 3) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_3);
        }
        else if(posnTag == 4) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_4);
        }
        else if(posnTag == 5) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_5);
        }
        else if(posnTag == 6) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_6);
        }
        else if(posnTag == 7) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_7);
        }
        else if(posnTag == 8) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_8);
        }
        else if(posnTag == 9) {
            posnContainer = (LinearLayout)posnLayout.findViewById(R.id.ll_ma_activity_design_mode_posn_9);
        }

        if(posnContainer != null) {
            posnContainer.setVisibility(inDesignMode ? View.VISIBLE : View.GONE);
            if(inDesignMode) {
                ViewGroup.LayoutParams params = posnLayout.getLayoutParams();
                if(params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)params;
                    // Only the first design pass stores the params, so repeated binds do not
                    // replace the original size with the stretched one.
                    if(!designSlotParams.containsKey(posnLayout)) {
                        designSlotParams.put(posnLayout, new LinearLayout.LayoutParams(params2));
                    }
                    // Margins are cleared and wrap-content sizes become weight 1. For example, a
                    // wrap-content height becomes height 0 with weight 1, so even an empty slot
                    // takes a share of its parent and stays visible for editing.
                    params2.setMargins(0, 0, 0, 0);
                    if(params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        params.height = 0;
                        params2.weight = 1.0f;
                    }
                    if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        params.width = 0;
                        params2.weight = 1.0f;
                    }
                }

                TextView posnText = (TextView)posnContainer.findViewById(R.id.tv_ma_activity_design_selected_module);

                // Item screens show their active module in the slot rather than the module stored
                // for the position.
                if(audioFocusRequested) {
                    moduleId = activeModuleId;
                }
                else {
                    moduleId = listDb.getModuleIdAt(screenId, posnTag);
                }
                int moduleIndex = listDb.getModuleType(moduleId);
                String moduleTitle = listDb.getPropertyText(moduleId, moduleIndex, 4, 0);

                // Slots holding type 78 may have been hidden in run mode. Design mode shows them
                // again, and also their parent when the layout has a parent level.
                if (moduleIndex == 78)
                {
                    posnLayout.setVisibility(View.VISIBLE);
                    if (AppUtils.hasParentLayout(layoutResId))
                    {
                        ViewGroup parent = (ViewGroup)posnLayout.getParent();
                        if (parent != null) parent.setVisibility(View.VISIBLE);
                    }
                }

                Button btnProps = (Button) posnContainer.findViewById(R.id.btn_ma_edit_properties);

                ImageButton imgInfo = (ImageButton) posnContainer.findViewById(R.id.ib_ma_module_info);

                Button btnAddModule = (Button) posnContainer.findViewById(R.id.btn_ma_add_new_module);
                Button btnExisting = (Button) posnContainer.findViewById(R.id.btn_ma_select_existing_module);
                Button btnClear = (Button)posnContainer.findViewById(R.id.btn_ma_clear_module);
                Button btnClearExecute = (Button)posnContainer.findViewById(R.id.btn_ma_clear_module_execute);
                Button btnChange = (Button) posnContainer.findViewById(R.id.btn_ma_change_module_type);
                final int moduleIndex2 = moduleIndex;
                LinearLayout llPropsDest = null;

                int moduleContainer = designPropertiesViewId(posnTag);
                llPropsDest = (LinearLayout) posnContainer.findViewById(moduleContainer);

                // -99999 is the no-module type. Any other type gets module controls; the empty
                // case gets add and pick buttons.
                if (moduleIndex != -99999)
                {
                    if (btnProps != null)
                    {
                        btnProps.setText(getString(R.string.mab_set_module_properties_caption) + " " +
                                         (moduleTitle.equals("") ? getString(R.string.mab_general_unset_title) :
                                                  "(" + AppUtils.truncate(moduleTitle, 10) + ")"));

                        // Remove a leftover dialog fragment for this module
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                                AppUtils.getModuleFragmentTag(moduleId));

                        // A fragment under this module's tag that is not shown as a dialog is an
                        // inline properties fragment from an earlier bind. It is removed before
                        // the dialog button is wired.
                        boolean executeMode = (fragment != null &&
                                fragment instanceof DialogFragment && !((DialogFragment) fragment).getShowsDialog());
                        if (executeMode)
                        {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }

                        imgInfo.setVisibility(View.VISIBLE);
                        imgInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                showModuleInfo(MabActivity.this, moduleIndex2);
                            }
                        });

                        btnProps.setVisibility(View.VISIBLE);

                        final long moduleIdCopy = moduleId;
                        btnProps.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                try {
                                    // Properties open as a dialog under the module tag, the same
                                    // tag the check above looks for. Errors while showing it are
                                    // ignored.
                                    PropertiesDialog dlg = new PropertiesDialog(0);
                                    dlg.setMiniAppId(lastPurchaseId);
                                    dlg.setScreenId(screenId);
                                    dlg.setModuleId(moduleIdCopy);
                                    dlg.setItemId(moduleIndex2);
                                    dlg.setShowsDialog(true);
                                    dlg.show(getSupportFragmentManager(), AppUtils.getModuleFragmentTag(moduleIdCopy));
                                }
                                catch(Exception e) {
                                }
                            }
                        });
                    }

                    // The module type is used as an index into mab_module_names, so every type
                    // reaching this line must lie within that array.
                    String moduleTypeText = getResources().getStringArray(R.array.mab_module_names)[moduleIndex];
                    posnText.setText(getResources().getString(R.string.mab_general_position) + " " +
                            posnTag + " " + getResources().getString(R.string.mab_general_module) + ": " + moduleTypeText);

                    // Layouts without a properties button host the properties inline, in the
                    // position's design container, under the module tag.
                    if (btnProps == null)
                    {
                        if(llPropsDest != null)
                        {
                            llPropsDest.removeAllViews();

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            PropertiesDialog moduleFragment = PropertiesDialog.newInstance(0);
                            moduleFragment.setMiniAppId(lastPurchaseId);
                            moduleFragment.setModuleId(moduleId);
                            moduleFragment.setItemId(moduleIndex);
                            moduleFragment.setScreenId(screenId);
                            moduleFragment.setShowsDialog(false);
                            ft.replace(moduleContainer, moduleFragment, AppUtils.getModuleFragmentTag(moduleId));
                            ft.commit();
                        }
                    }

                    // Filled slot: clear and change are visible, the clear confirmation is hidden
                    // until clear is pressed, and add and pick are hidden.
                    btnClear.setVisibility(View.VISIBLE);
                    btnClearExecute.setVisibility(View.GONE);
                    btnClearExecute.setOnClickListener(null);
                    btnChange.setVisibility(View.VISIBLE);
                    btnAddModule.setVisibility(View.GONE);
                    btnAddModule.setOnClickListener(null);
                    btnExisting.setVisibility(View.GONE);
                    btnExisting.setOnClickListener(null);
                }
                else
                {
                    posnText.setText(getPositionLabel(posnTag));
                    btnClear.setVisibility(View.GONE);
                    btnClear.setOnClickListener(null);
                    btnClearExecute.setVisibility(View.GONE);
                    btnClearExecute.setOnClickListener(null);
                    btnChange.setVisibility(View.GONE);
                    btnChange.setOnClickListener(null);
                    // Show add module button in design mode
                    btnAddModule.setVisibility(View.VISIBLE);
                    btnExisting.setVisibility(View.VISIBLE);
                    if(imgInfo != null) {
                        imgInfo.setVisibility(View.GONE);
                    }
                    if(btnProps != null) {
                        btnProps.setVisibility(View.GONE);
                    }
                }

                // Item screens cannot change their module, so add, change, clear and pick are all
                // hidden and unwired here.
                if(audioFocusRequested) {
                    btnAddModule.setVisibility(View.GONE);
                    btnAddModule.setOnClickListener(null);
                }
                else {
                    // Add Module
                    btnAddModule.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startModuleTypeSelect(posnTag, 1, -1);
                        }
                    });
                }

                if(audioFocusRequested) {
                    btnChange.setVisibility(View.GONE);
                    btnChange.setOnClickListener(null);
                }
                else {
                    final long moduleIdCopy = moduleId;
                    btnChange.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startModuleTypeSelect(posnTag, 3, moduleIdCopy);
                        }
                    });
                }

                // Clear the module from this position
                if(audioFocusRequested) {
                    btnClearExecute.setVisibility(View.GONE);
                    btnClearExecute.setOnClickListener(null);
                    btnClear.setVisibility(View.GONE);
                    btnClear.setOnClickListener(null);
                }
                else {

                    // Clearing takes two presses: the first reveals the execute button and hides
                    // itself.
                    btnClear.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnClearExecute.setVisibility(View.VISIBLE);
                            btnClear.setVisibility(View.GONE);
                        }
                    });

                    final TextView posnTextView = posnText;
                    final LinearLayout posnContainerCopy = posnContainer;

                    btnClearExecute.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The clear works on the module id stored for this position by
                            // loadModule or setSlot. Every step below reads moduleIds before
                            // setSlot resets the entry to -1.
                            posnTextView.setText(getPositionLabel(posnTag));

                            FragmentManager fm = getSupportFragmentManager();
                            // The module's fragment is removed under the module tag first. The
                            // bare id tag, which loadModule uses, is removed further down.
                            Fragment fragment = fm.findFragmentByTag(AppUtils.getModuleFragmentTag(moduleIds[posnTag - 1]));
                            if(fragment != null) {
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(fragment).commit();
                            }

                            int res;
                            ListDatabase listDb = new ListDatabase(MabActivity.this);
                            AppUtils.openDatabase(listDb, null, null);

                            // The module is unlinked from this screen position first. It is
                            // deleted only when no screen uses it any more, together with its list
                            // item and any child items that no module refers to.
                            listDb.deleteModScreenAt(moduleIds[posnTag - 1], screenId, posnTag);

                            // Delete the module from the database if no screen uses it any more
                            if(!listDb.hasModScreens(moduleIds[posnTag - 1])) {
                                long listItemId = listDb.getModuleListItemId(moduleIds[posnTag - 1]);
                                // deleteModule returning 1 counts as success. Any other return
                                // leaves the list items in place.
                                res = listDb.deleteModule(moduleIds[posnTag - 1]) == 1 ? 1 : 0;

                                DialogUtils.showShortToast(MabActivity.this, "Module " +
                                        moduleIds[posnTag - 1] + (res == 0 ? " deletion failed" : " deleted..."));

                                if(res != 0) {
                                    // This module can be removed from the db. Any child items that have no modules remaining must also be removed
                                    Cursor cursor = listDb.queryTodoChildConnections((int)listItemId);
                                    cursor.moveToFirst();
                                    // Each child item of the module's list item is deleted when no
                                    // module refers to it. An SQL error on one child is logged and
                                    // the loop moves on.
                                    while(!cursor.isAfterLast()) {
                                        try {
                                            long childId = cursor.getInt(cursor.getColumnIndex("mmi_child_id"));
                                            if(listDb.findModuleIdByListItem(childId) == 0) {
                                                listDb.deleteListItem(childId);
                                            }
                                        }
                                        catch(SQLException ex) {
                                            Log.e("MabActivity", "SQL error - " + ex.toString());
                                        }
                                        cursor.moveToNext();
                                    }
                                    cursor.close();
                                    listDb.deleteListItem(listItemId);
                                }
                            }
                            else {
                                DialogUtils.showShortToast(MabActivity.this, "Module " +
                                        moduleIds[posnTag - 1] + " retained...");
                            }

                            Fragment fragment2 = fm.findFragmentByTag(String.valueOf(moduleIds[posnTag - 1]));
                            if(fragment2 != null) {
                                fm.beginTransaction().remove(fragment2).commit();
                            }

                            // The position becomes empty: id -1 and type -1.
                            setSlot(posnTag - 1, (long)-1, -1);

                            listDb.closeDatabase();

                            // The container's buttons are reset to the empty-slot state that the
                            // no-module branch above sets up.
                            Button btnProps2 = (Button) posnContainerCopy.findViewById(R.id.btn_ma_edit_properties);
                            if (btnProps2 != null)
                            {
                                btnProps2.setOnClickListener(null);
                                btnProps2.setVisibility(View.GONE);
                            }

                            ImageButton btnInfo = (ImageButton) posnContainerCopy.findViewById(R.id.ib_ma_module_info);
                            if (btnInfo != null)
                            {
                                btnInfo.setOnClickListener(null);
                                btnInfo.setVisibility(View.GONE);
                            }

                            Button btnClear = (Button)posnContainerCopy.findViewById(R.id.btn_ma_clear_module);
                            Button btnClearExecute = (Button)posnContainerCopy.findViewById(R.id.btn_ma_clear_module_execute);
                            Button btnChange = (Button) posnContainerCopy.findViewById(R.id.btn_ma_change_module_type);
                            Button btnAddModule = (Button)posnContainerCopy.findViewById(R.id.btn_ma_add_new_module);
                            Button btnExisting = (Button)posnContainerCopy.findViewById(R.id.btn_ma_select_existing_module);

                            btnClearExecute.setVisibility(View.GONE);
                            btnClearExecute.setOnClickListener(null);
                            btnClear.setVisibility(View.GONE);
                            btnClear.setOnClickListener(null);
                            btnChange.setVisibility(View.GONE);
                            btnChange.setOnClickListener(null);
                            btnAddModule.setVisibility(View.VISIBLE);
                            btnExisting.setVisibility(View.VISIBLE);

                        }
                    });
                }

                // The pick button opens the type picker in selection mode 2.
                if(audioFocusRequested) {
                    btnExisting.setVisibility(View.GONE);
                    btnExisting.setOnClickListener(null);
                }
                else {
                    // Select an existing module
                    btnExisting.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startModuleTypeSelect(posnTag, 2, -1);
                        }
                    });
                }
            }
            else if(designSlotParams.containsKey(posnLayout)) {
                // out of design mode the slot wraps its module again, as its layout gives it
                posnLayout.setLayoutParams(designSlotParams.remove(posnLayout));
            }
        }
    }

    private void startModuleTypeSelect(int posnTag, int type, final long moduleIdCopy)
    {
        // Opens the module type picker for one position with request code 11. onActivityResult
        // then stores the chosen module in that slot and rebinds design mode. Selection type 1
        // adds, 2 picks an existing module and 3 changes the type.
        Intent intent = new Intent(this, MabActivityModuleTypeSelect.class);
        intent.putExtra("EX_MAID", lastPurchaseId);
        intent.putExtra("EX_SID", screenId);
        intent.putExtra("EX_ICRESPTH", this.getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", this.getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_POSN", posnTag);
        intent.putExtra("EX_MANAME", maName);
        intent.putExtra("EX_LRESID", layoutResId);
        intent.putExtra("EX_SELNTYPE", type);
        // Tells the picker whether the slot wraps its content, read from the slot's params as they
        // are now.
        intent.putExtra("EX_WRAP_MODS", getSlotLayout(posnTag).getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT);
        // A type change also carries the id of the module being replaced.
        if(type == 3) {
            intent.putExtra("EX_OLDMODID", moduleIdCopy);
        }

        intent.putExtra("", eulaShowing);

        startActivityForResult(intent, 11);

    }

    private List<Fragment> fragments;

    private TabPageIndicator tabIndicator;

    private ImageButton leftButton;

    private ImageButton rightButton;

    private MenuItem disableGoogleDriveItem;

    private MenuItem mabExportItem;

    private MenuItem mabImportItem;

    public long timestamp;

    private MenuItem studioDoneItem;

    private MenuItem deauthoriseItem;

    private MenuItem superuserCleanItem;

    private MenuItem logMenuItem;

    private MenuItem menuPublishLast;

    private boolean layoutSelectionActive = false;

    private MenuItem discardChangesItem;

    private MenuItem superuserMsgItem;

    private MenuItem contextHelpItem;

    private MenuItem menuLogExportLast;

    boolean useDefaultLayout = true;

    private MenuItem mabUpgradeItem;

    private MenuItem termsAndPrivacyItem;

    private MenuItem licensesItem;

    private MenuItem legalItem;

    private void setupLayoutSelector() {
        // Builds the layout picker. Default mode uses action bar tabs, one per layout group, and
        // each tab fills a GridView through one shared LayoutPickerAdapter. Otherwise a ViewPager
        // shows LayoutFragment previews under a tab indicator.
        layoutGroupInfoButton = (Button) findViewById(R.id.btn_layout_group_info);
        layoutGroupInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBar != null) {
                    // The group info button explains layout groups. The first tab lists every
                    // group's description, and other tabs show only their own description.
                    int groupCount = actionBar.getTabCount();
                    int selectedId = actionBar.getSelectedTab().getPosition();
                    StringBuilder b = new StringBuilder();
                    // On the first tab, each later group gets its upper-case name as a heading;
                    // entry 0 gets no heading.
                    if (selectedId == 0) {
                        for (int i = 0; i < groupCount; i++) {
                            b.append((i == 0 ? "" : AppUtils.LINE_BREAK + AppUtils.getGroupName(MabActivity.this, i).toUpperCase() + ":" + AppUtils.LINE_BREAK))
                                    .append(AppUtils.getGroupDescription((Context) MabActivity.this, i))
                                    .append(AppUtils.LINE_BREAK).append(AppUtils.LINE_BREAK);
                        }
                    } else {
                        b.append(AppUtils.getGroupDescription((Context) MabActivity.this, selectedId));
                    }
                    try {
                        ConfirmDialogBase frag = new ConfirmDialogBase(AppUtils.getGroupName(MabActivity.this, selectedId), b.toString(), null,
                                0, 0L, false);
                        frag.showNegative = false;
                        frag.infoOnly = true;
                        frag.show(MabActivity.this.getSupportFragmentManager().beginTransaction(), "LGRP_DESC");
                    } catch (Exception ex) {
                        // the dialog is simply not shown
                    }
                }
            }
        });

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // This branch reads actionBar without a null check, so default mode needs an action bar.
        if (useDefaultLayout) {
            // Navigation mode 2 is the action bar's tab navigation mode.
            actionBar.setNavigationMode(2);
            ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // One group can hold several layout arrays, so all of their ids are gathered
                    // into one list first.
                    int tabId = tab.getPosition();
                    int[] groupLayoutIds = ListEngineConfig.LAYOUT_GROUPS[tabId];

                    // a layout group can consist of more than one array
                    ArrayList<Integer> layoutIds = new ArrayList<Integer>();
                    for (int i = 0; i < groupLayoutIds.length; i++) {
                        for (Integer layoutId : AppUtils.getLayoutIds(groupLayoutIds[i])) {
                            layoutIds.add(layoutId);
                        }
                    }

                    // names and ids are parallel arrays, so the grid shows names[i] for ids[i].
                    String[] names = new String[layoutIds.size()];
                    int[] ids = new int[layoutIds.size()];
                    for (int i = 0; i < layoutIds.size(); i++) {
                        names[i] = AppUtils.getLayoutName((Context) MabActivity.this, layoutIds.get(i));
                        ids[i] = layoutIds.get(i);
                    }

                    layoutGrid = (GridView) findViewById(R.id.gv_layouts);
                    int currentLayout;

                    Intent intent = getIntent();
                    // The index arrives as an intent extra and selects an entry of
                    // ListEngineConfig.PANEL_ACTIVITY_LAYOUTS; -1 means no layout group was requested.
                    int layoutGroupIndex = intent.getIntExtra("EX_LSEL_IDX", -1);
                    // An index passed by the layout-select menu item wins once and is then wiped.
                    // Later tab changes fall back to the adapter's current pick or the stored
                    // layout.
                    if (layoutGroupIndex > -1) {
                        currentLayout = ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[layoutGroupIndex];
                        getIntent().putExtra("EX_LSEL_IDX", -1); // wipe
                    } else {
                        if (layoutAdapter == null) {
                            // no adapter yet, so read the stored layout
                            currentLayout = DialogUtils.getResourceId(MabActivity.this, layoutName, "layout");
                        } else {
                            // keep the layout the adapter currently holds
                            currentLayout = layoutAdapter.selectedLayout;
                        }
                        // forcedLayoutId, the user's last pick restored across recreation,
                        // overrides both sources.
                        if (forcedLayoutId != 0) {
                            currentLayout = forcedLayoutId;
                        }
                    }
                    // The adapter is reused across tabs, so its selectedLayout carries over. Only
                    // its names and ids change.
                    if (layoutAdapter == null){
                        layoutAdapter = new LayoutPickerAdapter(MabActivity.this, 0, names, ids, currentLayout);
                    } else {
                        // reuse the adapter with this group's layouts
                        layoutAdapter.layoutIds = ids;
                        layoutAdapter.names = names;
                        layoutAdapter.selectedLayout = currentLayout;
                    }
                    layoutGrid.setAdapter(layoutAdapter);
                    layoutGrid.setVisibility(View.VISIBLE);

                    // Updates the caption and forcedLayoutId for the layout now selected.
                    onLayoutSelected(currentLayout);

                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
            };
            // One tab per entry of ListEngineConfig.LAYOUT_GROUPS; the tab position doubles as the group
            // index read back in the listener.
            for (int i = 0; i < ListEngineConfig.LAYOUT_GROUPS.length; i++) {
                actionBar.addTab(actionBar.newTab().setText(AppUtils.getGroupName(this, i))
                        .setTabListener(mTabListener));
            }
        } else {
            // create pager and fragments, one fragment per layout group
            fragments = buildLayoutFragments();
            // Pager mode: each page previews one PANEL_ACTIVITY_LAYOUTS entry, so the page
            // position is also the layout index that publishLayout and reloadLayout read.
            layoutPagerAdapter = new LayoutPagerAdapter(getSupportFragmentManager(), fragments);
            pager = (ViewPager) findViewById(R.id.vp_layout_selector);
            pager.setAdapter(layoutPagerAdapter);
            pager.setVisibility(View.VISIBLE);
            tabIndicator = (TabPageIndicator) findViewById(R.id.tab_page_indicator_select_layout);
            tabIndicator.setViewPager(pager);
            tabIndicator.setVisibility(View.VISIBLE);

            // The selected and unselected colours are loaded before the tabs are styled.
            loadIndicatorColors();
            AppUtils.styleTabs(tabIndicator, currentPage, this.pageIndicatorSelectedColor, pageIndicatorUnselectedColor);
            tabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    currentPage = position;
                    AppUtils.styleTabs(tabIndicator, currentPage, pageIndicatorSelectedColor, pageIndicatorUnselectedColor);
                }
            });

            // open the requested layout group, if one was passed
            int page = getIntent().getIntExtra("EX_LSEL_IDX", -1);
            if (page > -1) {
                pager.setCurrentItem(page, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and binds each item field, so updateMenuItems can run. The order of
        // calls matters: refreshMenu needs the fields, and menuOffset is measured only after
        // visibility is set.
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mab_activity_menu, menu);
        this.menuDebugA = menu.findItem(R.id.menu_superuser_test);
        this.menuDebugB = menu.findItem(R.id.menu_superuser_debug);
        this.superuserCleanItem = menu.findItem(R.id.menu_superuser_clean);
        this.menuHelp = menu.findItem(R.id.menu_report_content);
        this.superuserMsgItem = menu.findItem(R.id.menu_superuser_msg);
        // the rule shown to every user: "Legal"; the superusers' "All users" stays hidden in an app
        this.menuAbout = menu.findItem(R.id.menu_legal);
        this.contextHelpItem = menu.findItem(R.id.menu_context_help);
        this.deauthoriseItem = menu.findItem(R.id.menu_deauthorise);
        // Fields are matched to the items that their rules in updateMenuItems describe: the rule for
        // Drive off offers "Turn Google Drive on", the one for Drive on "Turn Google Drive off", and
        // "Create a new mini app" (its handler checks its purchase) keeps no rule.
        this.disableGoogleDriveItem = menu.findItem(R.id.menu_create_new_mabex);
        this.enableGoogleDriveItem = menu.findItem(R.id.menu_disable_google_drive);
        this.menuPosition = menu.findItem(R.id.menu_settings);
        this.mabExportItem = menu.findItem(R.id.menu_tut_mode_on);
        this.mabImportItem = menu.findItem(R.id.menu_tut_mode_off);
        this.menuPrint = menu.findItem(R.id.menu_tut_mode_restart);
        this.menuRefresh = menu.findItem(R.id.menu_tut_mode);
        this.createMabexItem = menu.findItem(R.id.menu_enable_google_drive);
        this.menuHidden1 = menu.findItem(R.id.menu_uninstall_current_mabex);
        this.discardChangesItem = menu.findItem(R.id.menu_discard_unsaved_changes);
        this.menuAdminOnly = menu.findItem(R.id.menu_sync_mabex);
        this.menuItem = menu.findItem(R.id.menu_delete_one_of_many);
        this.logMenuItem = menu.findItem(R.id.menu_move_one_of_many);
        this.closeNoscreenItem = menu.findItem(R.id.menu_close_noscreen_mode);
        // run mode's rule for the owner opens design mode: "Design screen"
        this.designModeItem = menu.findItem(R.id.menu_design_scrn);
        this.enterLayoutSelectItem = menu.findItem(R.id.menu_enter_layout_select_mode);
        this.hiLevelItem = menu.findItem(R.id.menu_hi_level);
        this.leaveDesignModeItem = menu.findItem(R.id.menu_leave_design_mode);
        this.menuOpen = menu.findItem(R.id.menu_share_miniapp);
        this.menuOpenAlt = menu.findItem(R.id.menu_publish_miniapp);
        this.menuLinkAdd = menu.findItem(R.id.menu_select_layout);
        this.cancelSelectLayoutItem = menu.findItem(R.id.menu_cancel_select_layout);
        this.menuSetupA = menu.findItem(R.id.menu_new_screen);
        this.menuSetupB = menu.findItem(R.id.menu_new_screen_2);
        this.menuSetupC = menu.findItem(R.id.menu_new_subscreen);
        this.deleteScreenItem = menu.findItem(R.id.menu_delete_screen);
        this.menuSetupG = menu.findItem(R.id.menu_rename_screen);
        this.manageScreensItem = menu.findItem(R.id.menu_manage_screens);
        this.manageSubscreensItem = menu.findItem(R.id.menu_manage_subscreens);
        this.menuToolsB = menu.findItem(R.id.menu_screen_properties);
        this.menuToolsA = menu.findItem(R.id.menu_miniapp_properties);
        this.menuDelete = menu.findItem(R.id.menu_user_management);
        this.menuLogAdd = menu.findItem(R.id.menu_bug_rep);
        this.menuLogEdit = menu.findItem(R.id.menu_feat_req);
        this.joinUserGroupsItem = menu.findItem(R.id.menu_join_user_groups);
        this.menuLogView = menu.findItem(R.id.menu_ask_help);
        this.menuLogExport = menu.findItem(R.id.menu_user_pwd_change);
        this.studioDoneItem = menu.findItem(R.id.menu_studio_done);
        this.mabexDoneItem = menu.findItem(R.id.menu_mabex_done);
        this.displayAppInfoItem = menu.findItem(R.id.menu_display_app_info);
        this.menuDesignOff = menu.findItem(R.id.menu_view_as_member);
        this.menuDesignOn = menu.findItem(R.id.menu_view_as_admin);
        this.menuArchive = menu.findItem(R.id.menu_view_as_guest);
        this.joinAsMemberItem = menu.findItem(R.id.menu_join_as_member);
        this.deleteMembershipItem = menu.findItem(R.id.menu_delete_membership);
        this.changeShareTypeItem = menu.findItem(R.id.menu_change_share_type);
        this.menuPrivate = menu.findItem(R.id.menu_private_to_public);
        this.menuPublish = menu.findItem(R.id.menu_public_to_private);
        this.menuOwnerOnly = menu.findItem(R.id.menu_to_studio);
        this.menuExportLog = menu.findItem(R.id.menu_user_options);
        this.menuLogExportLast = menu.findItem(R.id.menu_user_logout);
        this.menuPublishLast = menu.findItem(R.id.menu_screens);
        this.menuCreateAlt = menu.findItem(R.id.menu_system);
        this.menuOwnerAction = menu.findItem(R.id.menu_view);
        this.legalItem = menu.findItem(R.id.menu_superuser_user_mgmnt);
        this.licensesItem = menu.findItem(R.id.menu_licenses);
        this.termsAndPrivacyItem = menu.findItem(R.id.menu_terms_and_privacy);
        this.mabSearchItem = menu.findItem(R.id.menu_mab_search);
        this.mabUpgradeItem = menu.findItem(R.id.menu_mab_upgrade);
        // The remaining items, matched to the menu's ids by the visibility rules in updateMenuItems.
        this.menuDesignProperties = menu.findItem(R.id.menu_design_mode);
        this.editAppItem = menu.findItem(R.id.menu_design_app);
        this.menuRename = menu.findItem(R.id.menu_welcome_popup);
        this.masterToolsItem = menu.findItem(R.id.menu_fcm_check);
        this.menuToolsC = menu.findItem(R.id.menu_eula);
        // the account items, with the log-in items' rule
        this.logAddItem = menu.findItem(R.id.menu_user_notifs);
        this.logEditItem = menu.findItem(R.id.menu_user_groups);
        this.logViewItem = menu.findItem(R.id.menu_user_name_change);

        refreshMenu();

        // The base-class dialog check runs once with its second argument false and once with it
        // true.
        maybeShowDialog(false, false);
        maybeShowDialog(false, true);

        androidx.appcompat.view.menu.MenuBuilder m = (androidx.appcompat.view.menu.MenuBuilder) menu;
        // Casts the menu to the appcompat MenuBuilder. Visible items minus overflow items leaves
        // the number shown in the action bar, which onCreateView uses to skip those rows.
        this.menuOffset = m.getVisibleItems().size() - m.getNonActionItems().size();


        return true;
    }

    private void showDebugInfo(String message) {
        new ConfirmDialogBase("DEBUG " + maName, "current screen=" + screenId + AppUtils.LINE_BREAK + message, null, 0, 0L, false)
                .show(getSupportFragmentManager().beginTransaction(), "DEBUG");
    }

    private void openHiLevelView() {
        // Passes the app id, screen id, icon extras, app name and start screen on to the
        // high-level view.
        Intent intent = new Intent(this, MabActivityHiLevel.class);
        intent.putExtra("EX_MAID", lastPurchaseId);
        intent.putExtra("EX_SID", screenId);
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_MANAME", maName);
        intent.putExtra("EX_SSID", getIntent().getIntExtra("EX_SSID", -1));
        startActivity(intent);
    }

    private int selectedPage;

    private int previousPage;

    private AlertDialog screenDialog;

    private LinearLayout headerLayout;

    private LinearLayout bodyLayout;

    private LinearLayout menuLayout;

    private ImageButton actionButton;

    private float dragOffset;

    private String screenTitle;

    private MenuItem activeMenuItem;

    public long startTime;

    public long endTime;

    private boolean menuReady = false;

    private int tabPosition = 1;

    boolean[] selectedFlags = {false, false, false, false, false, false, false, false, false};

    private boolean restarting = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The drawer toggle gets the first look, so the home button opens and closes the drawer
        // when one is installed. Every other branch falls through to the base class at the end.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Up marks the session dirty, navigates to the parent and starts the intercept in mode 3.
        if (id == android.R.id.home) {
            // Navigate up to the parent activity
            ListSession.getInstance().setDirty(true);
            NavUtils.navigateUpFromSameTask(this);
            startScreen(3, false, false, false, null, 1);
            return true;
        } else if (id == R.id.menu_dat_rem) {
            AppUtils.sendSupportEmail(this, item.getTitle(), getString(R.string.mab_dat_rem_req) + "" + DriveUtils.AccountStore.loadAccountName());
        } else if (id == R.id.menu_bug_rep || id == R.id.menu_feat_req || id == R.id.menu_ask_help) {
            AppUtils.sendSupportEmail(this, item.getTitle(), getString(R.string.mab_gen_full_dets));
        } else if (id == R.id.menu_superuser_msg) {
            openNotifications();
        } else if (id == R.id.menu_superuser_user_mgmnt) {
            openUserManagement();
        } else if (id == R.id.menu_superuser_clean) {
            // Report rows whose updated version is older than their created version

             String report = "";

             ListDatabase listDb = new ListDatabase(this);
             AppUtils.openDatabase(listDb, null, false);

             String[] tableNames = new String[] {
                 "listItem",
                 "listConnection",
                 "listConfiguration",
                 "listConfigFields",
                 "listItemFields",
                 "listConfigFieldImports",
                 "listChartSelections",
                 "mabChartSelections",
                 "miniApp",
                 "miniAppScreen",
                 "miniAppModule",
                 "miniAppModScreen",
                 "miniAppMenuScreen",
                 "miniAppModuleProperty",
                 "miniAppProperty",
                 "miniAppScreenProperty",
                 "miniAppUser",
                 "miniAppUserGroup",
                 "miniAppGroupUser",
                 "miniAppUserNotif",
             };

             // For each listed table, rows whose updated version is below their created version
             // are listed in the report. The collected ids are not used further.
             for (int j = 0, jl = tableNames.length; j < jl; j++) {
                 Cursor tblRs = listDb.getRowsCreatedAfterVersion(tableNames[j], -1L);

                 ArrayList<Integer> deleteItems = new ArrayList<>();

                 tblRs.moveToFirst();
                 while (!tblRs.isAfterLast()) {
                     int cVer = tblRs.getInt(tblRs.getColumnIndex("created_version"));
                     int uVer = tblRs.getInt(tblRs.getColumnIndex("updated_version"));
                     int screenId = tblRs.getInt(tblRs.getColumnIndex("_id"));

                     if (tableNames[j].equals("miniAppScreen") && (screenId == 19 || screenId == 26)) {
                         DialogUtils.showShortToast(this, "" + screenId + "; uver = " + uVer + "; cver = " + cVer);
                     }

                     if (uVer < cVer) {
                         deleteItems.add(screenId);
                         report += "" + tableNames[j] + ": " + screenId + "; created:" + cVer + "; updated:" + uVer + AppUtils.LINE_BREAK;
                     }

                     tblRs.moveToNext();
                 }

                 for (Integer deleteId : deleteItems) {
                 }

                 tblRs.close();
             }

             listDb.closeDatabase();

             showDebugInfo(report);
        } else if (id == R.id.menu_superuser_test || id == R.id.menu_superuser_debug) {
            // No action for these items
        } else if (id == R.id.menu_terms_and_privacy) {
            showTerms();
        } else if (id == R.id.menu_fcm_check) {
            startActivity(new Intent(this, MabActivityFCMCheck.class));
        } else if (id == R.id.menu_eula) {
            showEula();
        } else if (id == R.id.menu_licenses) {
            // Licenses
            primaryDialog = DialogUtils.showHelpDialog(5, 13, this, null, null, null, null, false, null, null, false, false);
        } else if (id == R.id.menu_report_content) {
            openReportsOrNotifications();
        } else if (id == R.id.menu_context_help) {
            showDialog(7, 0, true, false);
        } else if (id == R.id.menu_enable_google_drive) {
            // Enabling Drive clears an empty stored account name, restarts from the entry point
            // with onboarding reset and closes this screen.
            DialogUtils.setDriveEnabled(this, true);
            if (DriveUtils.AccountStore.loadAccountName().equals("")) {
                DriveUtils.AccountStore.saveAccountName(null);
            }

            startActivity(new Intent(this, MabActivityEntryPoint.class));
            AppContextProvider.getInstance().setOnboardingDone(false);
            finishWithCleanup();
        } else if (id == R.id.menu_deauthorise) {
            // Set the authorised flag to false
            SharedPreferences authPrefs = getSharedPreferences(
                    MabActivityProjectIntercept.authPrefKey(AppContextProvider.getInstance().getCurrentUserId()), Context.MODE_PRIVATE);
            // The authorised flag lives in preferences named for the current user id.
            authPrefs.edit().putBoolean("authorised", false).commit();
        } else if (id == R.id.menu_disable_google_drive) {
            DialogUtils.setDriveEnabled(this, false);
            invalidateOptionsMenu();
        } else if (id == R.id.menu_yt_vids) {
            AppUtils.openVideoTutorials(this);
        } else if (id == R.id.menu_tut_slide_intro) {
            AppUtils.launchAppIntro(this, isLightTheme());
        } else if (id == R.id.menu_tut_slide_content) {
            AppUtils.launchContentIntro(this, isLightTheme());
        } else if (id == R.id.menu_tut_mode_on) {
            setFirstRunDone(true);
        } else if (id == R.id.menu_tut_mode_off) {
            setFirstRunDone(false);
        } else if (id == R.id.menu_tut_mode_restart) {
            resetDismissedState();
        } else if (id == R.id.menu_sync_mabex) {
            publishAndOpen(1, false);
        } else if (id == R.id.menu_create_new_mabex) {
            if (AppUtils.isFeatureUnlocked("6")) {
                startScreen(3, false, false, false, null, 2);
            }
        } else if (id == R.id.menu_uninstall_current_mabex) {
            ConfirmDialogBase confirmDialog;
            try {
                confirmDialog = new ConfirmDialogBase(getResources().getString(R.string.mab_general_uninstall) + " " + maName,
                        getResources().getString(R.string.mab_uninstall_salone_proj),
                        this, 11, 0L, false);
                confirmDialog.show(getSupportFragmentManager().beginTransaction(), "CONFIRM_UNINSTALL");
            } catch (Exception ex) {
            }
        } else if (id == R.id.menu_discard_unsaved_changes) {
            // Discard applies only to busy and item screens: state is reset, playback command 3 is
            // sent and the screen closes.
            if (audioFocusRequested || busy) {
                resetState();
                dispatchPlaybackCommand(3, -1L);
                finishWithCleanup();
            }
        } else if (id == R.id.menu_move_one_of_many) {
            if (audioFocusRequested) {
                // The first attached fragment is taken as the item module and cast to
                // BaseFragment. If it is a ScrollListener, its scroll starts.
                List<Fragment> frags = getSupportFragmentManager().getFragments();

                if (frags != null) {
                    BaseFragment theFragment = (BaseFragment) frags.get(0);

                    if (theFragment != null) {
                        if (theFragment instanceof ScrollListener) {
                            ((ScrollListener) theFragment).onScrollStart();
                        }
                    }
                }
            }
        } else if (id == R.id.menu_delete_one_of_many) {
            if (audioFocusRequested) {
                List<Fragment> frags = getSupportFragmentManager().getFragments();

                if (frags != null) {
                    final BaseFragment theFragment = (BaseFragment) frags.get(0);

                    if (theFragment != null) {
                        try {
                            // Are you sure?
                            alertDialog2 = buildDeleteConfirmDialog().show();
                            // Setting the button's own listener replaces the default one, so the
                            // dialog stays open until the code dismisses it or the screen closes.
                            // setDeleting(true) comes first, then canDelete decides; a refusal
                            // dismisses the dialog and clears the flag.
                            alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    theFragment.setDeleting(true);
                                    if (theFragment.canDelete()) {
                                        theFragment.deleteItems((Bundle) null, (ListDatabase) null);
                                        finishWithCleanup();
                                    } else {
                                        alertDialog2.dismiss();
                                        theFragment.setDeleting(false);
                                    }
                                }
                            });
                        } catch (Exception ex) {}

                    }
                }
            } else if (busy) {
                // On a busy screen the whole screen row is deleted. Only if that succeeds is each
                // BaseFragment marked as deleting, and the screen then closes.
                try {
                    // Are you sure?
                    alertDialog2 = buildDeleteConfirmDialog().show();
                    alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ListDatabase listDb = new ListDatabase(MabActivity.this);
                            AppUtils.openDatabase(listDb, null, null);

                            if (listDb.deleteScreen((long) screenId)) {
                                List<Fragment> frags = MabActivity.this.getSupportFragmentManager().getFragments();
                                if (frags != null) {
                                    for (Fragment frag : frags) {
                                        if (frag instanceof BaseFragment) {
                                            BaseFragment bFrag = ((BaseFragment) frag);

                                            bFrag.setDeleting(true);
                                            bFrag.canDelete();
                                        }
                                    }
                                }

                                finishWithCleanup();
                            }

                            listDb.closeDatabase();
                        }
                    });
                } catch (Exception ex) {
                }
            }
        } else if (id == R.id.menu_close_noscreen_mode) {

            if (audioFocusRequested) {

                // The item module closes only when it is blocking and closeable; it resets first
                // if it is scrollable. A null first fragment also closes the screen.
                BaseFragment theFragment = (BaseFragment) getSupportFragmentManager().getFragments().get(0);

                if (theFragment != null) {
                    if (theFragment.isBlocking()) {
                        if (theFragment.isCloseable()) {

                            if (theFragment.isScrollable()) {
                                theFragment.onReset();
                            }

                            dispatchPlaybackCommand(3, -1L);

                            finishWithCleanup();
                        }
                    }
                } else {
                    finishWithCleanup();
                }

                hideKeyboard();
            } else if (busy) {

                // User has requested to close

                boolean canClose = true;

                // Every blocking fragment must be closeable. A single one that is not keeps the
                // busy screen open.
                List<Fragment> frags = getSupportFragmentManager().getFragments();

                if (frags != null) {
                    for (Fragment frag : frags) {
                        if (frag instanceof BaseFragment) {
                            BaseFragment bFrag = ((BaseFragment) frag);
                            if (bFrag.isBlocking()) {
                                if (bFrag.isCloseable()) {
                                    if (bFrag.isScrollable()) {
                                        bFrag.onReset();
                                    }
                                } else {
                                    canClose = false;
                                }
                            }
                        }
                    }
                }

                if (canClose) {
                    hideKeyboard();
                    dispatchPlaybackCommand(3, -1L);
                    finishWithCleanup();
                }
            }
        } else if (id == R.id.menu_delete_screen) {
            showScreenDeleteDialog();
        } else if ((id == R.id.menu_new_screen) || (id == R.id.menu_new_screen_2)) {
            showNewScreenDialog(false, false);
        } else if (id == R.id.menu_new_subscreen) {
            showNewScreenDialog(true, false);
        } else if (id == R.id.menu_rename_screen) {
            showRenameScreenDialog();
        } else if (id == R.id.menu_manage_screens) {
            showScreenListDialog();
        } else if (id == R.id.menu_manage_subscreens) {
            showMenuItemListDialog();
        } else if (id == R.id.menu_screen_properties) {
            AppUtils.showScreenProperties(lastPurchaseId, screenId, layoutResId, getSupportFragmentManager(), true, !designMode2);
        } else if (id == R.id.menu_miniapp_properties) {
            showNewLayoutDialog();
        } else if (id == R.id.menu_user_management) {
            openUserManagement();
        } else if (id == R.id.menu_user_notifs) {
            openNotificationsTab(0, 0L);
        } else if (id == R.id.menu_user_groups) {
            openNotificationsTab(1, 0L);
        } else if (id == R.id.menu_join_user_groups) {
            openNotificationsTab(2, 0L);
        } else if (id == R.id.menu_user_name_change) {
            showUsernameChange();
        } else if (id == R.id.menu_user_pwd_change) {
            showChangePasswordDialog(false);
        } else if (id == R.id.menu_hi_level) {
            openHiLevelView();
        } else if (id == R.id.menu_enter_layout_select_mode) {
            // Layout select restarts this intent in the default layout with design mode on. It
            // passes the index of the current layout within PANEL_ACTIVITY_LAYOUTS, so the picker
            // opens on it.
            applyPositionBackgrounds();

            ListSession.getInstance().extendTimeout();

            Intent intent = getIntent();
            // Flags are cleared so reusing the launch intent does not repeat its original flags.
            intent.setFlags(0);

            intent.putExtra("EX_LNAME", ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME);
            intent.setClass(this, AppUtils.activityClassFor(ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, false));
            intent.putExtra("EX_STRTDMODE", true);

            ListDatabase listDb = new ListDatabase(this);
            AppUtils.openDatabase(listDb, null, null);

            // The stored layout name is compared with each panel layout's resource entry name.
            layoutName = listDb.getScreenLayout(Integer.valueOf(screenId));

            // Index of the current screen's layout, or 0 if not found
            int prefix = 0;

            for (int k = 0; k < ListEngineConfig.PANEL_ACTIVITY_LAYOUTS.length; k++) {
                if (getResources().getResourceEntryName(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[k]).equals(layoutName)) {
                    prefix = k;
                    break;
                }
            }

            if (prefix > -1) {
                intent.putExtra("EX_LSEL_IDX", prefix);
            }

            intent.putExtra("", moduleIds);
            intent.putExtra("", layoutSelectionIndices);

            startActivity(intent);
            finishWithCleanup();

            listDb.closeDatabase();
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, MabActivityDriveSettings.class);
            intent.putExtra("EX_FROM_MAIN", false);
            startActivity(intent);
        } else if (id == R.id.menu_public_to_private) {
            startScreen(4, false, false, true, null, 1);
        } else if (id == R.id.menu_to_studio) {
            Intent intent = new Intent(this, MabActivityToStudio.class);
            intent.putExtra("EX_MAID", lastPurchaseId);
            intent.putExtra("EX_MANAME", maName);
            startActivity(intent);
        } else if (id == R.id.menu_private_to_public) {
            try {
                PrivateToPublicOption confirmDialog = new PrivateToPublicOption();
                confirmDialog.show(getSupportFragmentManager().beginTransaction(), "PRITOPUB");
            } catch (Exception ex) {
            }
        } else if (id == R.id.menu_user_logout) {
            showChangePasswordDialog(true);
        } else if (id == R.id.menu_join_as_member) {
            startScreen(2, true, false, false, null, 1);
        } else if (id == R.id.menu_delete_membership) {
            startScreen(3, false, true, false, null, 1);
        } else if (id == R.id.menu_view_as_admin) {
            // The view-as items change the user's status and access level, then restart the screen
            // so the menus and modules follow the new role. For example, View as member sets
            // status 2 and access level 2; View as admin sets status -1 and takes the effective
            // role again.
            AppContextProvider.getInstance().getCurrentUser().setStatus(-1);
            accessLevel = AppContextProvider.getInstance().getCurrentUser().getEffectiveRole();
            onAudioPrepared();
        } else if (id == R.id.menu_view_as_member) {
            AppContextProvider.getInstance().getCurrentUser().setStatus(2);
            accessLevel = 2;
            onAudioPrepared();
        } else if (id == R.id.menu_welcome_popup) {
            onDismissRequested(true);
        } else if (id == R.id.menu_view_as_guest) {
            AppContextProvider.getInstance().getCurrentUser().setStatus(3);
            accessLevel = 3;
            onAudioPrepared();
        } else if (id == R.id.menu_display_app_info) {
            ListDatabase listDb = new ListDatabase(this);
            AppUtils.openDatabase(listDb, null, null);

            ConfirmDialogBase infoDialog = new ConfirmDialogBase();
            infoDialog.setTitle(getString(R.string.menu_display_app_info));

            String onScreen = getScreenTitle();

            try {
                // Builds the uuid, shared resource id, template, app version and host app lines.
                // Any error while building or showing the dialog is ignored.
                infoDialog.setMessage(("uuid=" + listDb.getMiniAppUuid(lastPurchaseId))
                        + (AppUtils.isEmpty((String) null)?AppUtils.LINE_BREAK + "resId=":"")
                        + (AppUtils.isEmpty((String) null)?listDb.getSharedDbResId(lastPurchaseId):"")
                        + AppUtils.LINE_BREAK + "template=" + listDb.getPropertyText(lastPurchaseId, null, 198, 1)
                        + AppUtils.LINE_BREAK + "App version=" + listDb.getSharedDbLastSyncVersion(lastPurchaseId)

                        + (onScreen == null?"":AppUtils.LINE_BREAK + "Running on " + getString(R.string.app_name) + ""
                        + onScreen));
                infoDialog.show(getSupportFragmentManager(), "UUID");
            } catch (Exception ex) {
            }

            listDb.closeDatabase();
        } else if (id == R.id.menu_studio_done || id == R.id.menu_mabex_done) {
            startQuickPublish();
        } else if ((id == R.id.menu_share_miniapp) || (id == R.id.menu_publish_miniapp)) {
            openPublish();
        } else if (id == R.id.menu_design_scrn) {
            // Design mode needs every new record saved, a screen that is not finishing and no load
            // in progress.
            if (!checkUnsavedChanges(false)) {
                if (!isFinishing() && !isLoading) {
                    setDesignMode(true, true);
                }
            }
        } else if (id == R.id.menu_design_app) {

            if (!checkUnsavedChanges(false)) {
                if (!isFinishing() && !isLoading) {
                    // Opening the app design view closes this screen unless it is the session
                    // screen. Busy screens get a not-available toast instead.
                    if (!busy) {
                        openHiLevelView();

                        if (!this.editable2) {
                            finishWithCleanup();
                        }
                    } else {
                        DialogUtils.showShortToast(this, getString(R.string.general_action_not_available));
                    }
                }
            }


        } else if (id == R.id.menu_design_mode) {
            // No action for this item
        } else if (id == R.id.menu_mab_upgrade) {
            Intent intent = new Intent(this, MabActivityIAB.class);
            intent.putExtra("EX_MAID", lastPurchaseId);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("", true);
            startActivity(intent);
        } else if (id == R.id.menu_mab_search) {
            Intent intent = new Intent(this, MabActivitySearch.class);
            intent.putExtra("EX_MAID", lastPurchaseId);
            // the app's name and start screen, for the screen that a found item opens
            intent.putExtra("EX_MANAME", maName);
            intent.putExtra("EX_SSID", getSessionId());
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("", true);
            startActivity(intent);
        } else if (id == R.id.menu_leave_design_mode) {
            applyPositionBackgrounds();

            designMode2 = false;

            // EX_ENDDMODE makes leaving design mode close the screen instead of returning to run
            // mode.
            if (getIntent().getBooleanExtra("EX_ENDDMODE", false)) {
                finishWithCleanup();
            } else {
                setDesignMode(false, false);
            }

        } else if ((id == R.id.menu_select_layout) || (id == R.id.menu_cancel_select_layout)) {
            boolean hasLayout = true;

            if (id == R.id.menu_select_layout) {

                getSupportFragmentManager();

                // Before a picked layout is applied, each filled slot's module type is checked
                // against the new layout type. A form class shows an info dialog; otherwise a
                // fallback warning asks to go ahead, and a positive answer publishes and reloads.
                // Either case stops the loop and defers the switch. Modules with neither are
                // passed over.
                for (int k = 0; k < moduleIds.length; k++) {

                    long moduleId = moduleIds[k];

                    if (moduleId > 0L) {

                        int theType;

                        ListDatabase listDb = new ListDatabase(this);
                        AppUtils.openDatabase(listDb, null, null);

                        theType = listDb.getModuleType(moduleId);

                        listDb.closeDatabase();

                        if (theType != -99999) {

                            int layoutId;

                            // Default mode reads the grid adapter's pick; pager mode reads the
                            // current page.
                            if (useDefaultLayout) {
                                layoutId = AppUtils.getLayoutType(layoutAdapter.selectedLayout, false);
                            } else {
                                layoutId = AppUtils.getLayoutType(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[pager.getCurrentItem()], false);
                            }

                            String txp = AppUtils.getFormClass(this, theType, layoutId);

                            if (txp != null) {
                                // Info dialog
                                AppUtils.showFormClass(getSupportFragmentManager(), this, txp);
                            } else {
                                // Ask do you want to use fallback?
                                txp = AppUtils.getBackupWarning(this, theType, layoutId);

                                if (txp == null) {
                                    continue;
                                }

                                AppUtils.showConfirmDialog(this,
                                        new ConfirmDialogBase.ConfirmListener() {
                                            @Override
                                            public void onPositive(String arg, int requestCode, long recordId) {

                                                if (publishLayout()) {
                                                    reloadLayout();
                                                }
                                            }

                                            @Override
                                            public void onNegative(String arg, int requestCode, long recordId) {}

                                        }, txp);
                            }

                            hasLayout = false;
                            break;
                        }
                    }
                }

                // With no blocking module the pick is saved at once. An unavailable layout makes
                // publishLayout return false, which stops the reload.
                if (hasLayout) {
                    hasLayout = publishLayout();
                }
            } else {
                // Cancelled: the screen opens again with the layout it keeps, not the picker's
                ListDatabase listDb = new ListDatabase(this);
                AppUtils.openDatabase(listDb, null, null);
                layoutName = listDb.getScreenLayout(Integer.valueOf(screenId));
                listDb.closeDatabase();
            }

            if (hasLayout) {
                reloadLayout();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void reloadLayout()
    {
        // Applies the picked layout: inflates it, removes the fragments of slots the new layout
        // lacks, runs those removals, then recreates the activity through restartWithLayout.
        DialogUtils.showShortToast(this, getString(R.string.mab_gen_setting_layout));

        // Leaving picker mode, so the next setDesignMode binds the slots instead of building the
        // picker.
        this.isPublished = false;

        // Enable/setup this layout for both single or panel (swipe views) layouts
        int newLayoutId = 0;
        if (useDefaultLayout == true)
        {
            newLayoutId = layoutAdapter.selectedLayout;
            // Navigation mode 0 turns off the action bar tabs added by setupLayoutSelector.
            getSupportActionBar().setNavigationMode(0);
        }
        else
        {
            newLayoutId = ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[pager.getCurrentItem()];
        }

        setContentView(newLayoutId);

        // Flag to sanity check fragments actually removed even if found
        boolean removed = false;

        // Remove module fragments whose position no longer exists in the new layout
        for (int i = 1; i <= 9; i++)
        {
            // A missing design container for a position means the new layout has no such slot, so
            // its module fragments would have no place to go.
            int viewId = designPropertiesViewId(i);
            View view = this.findViewById(viewId);
            if (view == null)
            {
                long pureModuleId = this.moduleIds[i - 1];

                // Both the module-tag form and the bare id tag are looked up and removed.
                if (pureModuleId > 0)
                {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(AppUtils.getModuleFragmentTag(this.moduleIds[i - 1]));
                    if (fragment != null)
                    {
                        final FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
                        fts.remove(fragment).commit();
                        removed = true;
                    }

                    String moduleIdWithPrefix = Long.valueOf(pureModuleId).toString();
                    fragment = getSupportFragmentManager().findFragmentByTag(moduleIdWithPrefix);
                    if (fragment != null)
                    {
                        final FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
                        fts.remove(fragment).commit();
                        removed = true;
                    }
                }
            }
        }

        // Pending removals are run before recreation so that no leftover fragment is saved with
        // the old slot ids.
        if (removed == true)
        {
            getSupportFragmentManager().executePendingTransactions();
        }

        restartWithLayout(true, true);
    }

    private boolean publishLayout()
    {
        // Saves the picked layout name for this screen. It returns false only when the
        // default-mode pick is a layout marked unavailable, after a long toast. An empty grid or
        // no pick returns true without saving anything.
        boolean baseSuccess = true;

        ListDatabase db;

        // Enable/setup this layout for both single or panel (swipe views) layouts
        if (useDefaultLayout == true)
        {
            if (layoutGrid.getAdapter() != null)
            {
                int selectedLayoutId = ((LayoutPickerAdapter) layoutGrid.getAdapter()).selectedLayout;

                if (selectedLayoutId > 0)
                {
                    layoutName = getResources().getResourceEntryName(selectedLayoutId);

                    if (AppUtils.isUnavailableLayout(layoutName))
                    {
                        DialogUtils.showLongToast(MabActivity.this, getString(R.string.mab_gen_no_layout_msg));
                        baseSuccess = false;
                    }
                    else
                    {
                        // The cache is enabled before the layout is saved.
                        AppPrefs.getInstance().setCacheEnabled(true);
                        db = new ListDatabase(MabActivity.this);
                        AppUtils.openDatabase(db, null, null);
                        db.setScreenLayout(screenId, layoutName);
                        db.closeDatabase();
                    }
                }
            }
        }
        else
        {
            // Pager mode always saves the current page's layout and also updates currentTitle to
            // that name.
            AppPrefs.getInstance().setCacheEnabled(true);
            db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabase(db, null, null);
            layoutName = getResources().getResourceEntryName(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[pager.getCurrentItem()]);
            currentTitle = layoutName;
            db.setScreenLayout(screenId, layoutName);
            db.closeDatabase();
        }

        return baseSuccess;
    }

    private void openNotifications()
    {
        Intent intent = new Intent(MabActivity.this, MabActivityGeneralNotifications.class);
        intent.putExtra("", 3);
        intent.putExtra("EX_MAID", lastPurchaseId);
        intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        MabActivity.this.startActivity(intent);
    }

	private void showTerms()
	{
		// Help item 5, 65 is the same pair onCreate checks before showing the terms at launch.
		primaryDialog = DialogUtils.showHelpDialog(5, 65, MabActivity.this, null, null, null,
				getString(R.string.mab_general_terms_heading), true, MabActivity.this, null, false, false);
	}

	private void showEula() 
	{
		primaryDialog = DialogUtils.showHelpDialog(5, 68, MabActivity.this, null, null, null,
				getString(R.string.help_item_eula_title), false, MabActivity.this, null, false, false);
	}

    // Opens either reports or notifications depending on the user's role
    private void openReportsOrNotifications()
    {
        int effectiveRole = AppContextProvider.getInstance().getCurrentUser().getEffectiveRole();
        Intent intent;

        // Owners get content reports, roles allowed transition 3 get notifications, and everyone
        // else gets a members-only toast.
        if (MabUser.isAllowedTransition(effectiveRole, 0))
        {
            intent = new Intent(MabActivity.this, MabActivityContentReports.class);
        }
        else if (MabUser.isAllowedTransition(effectiveRole, 3))
        {
            intent = new Intent(MabActivity.this, MabActivityGeneralNotifications.class);
            intent.putExtra("", 1);
        }
        else
        {
            intent = null;
        }

        if (intent != null)
        {
            intent.putExtra("EX_MAID", lastPurchaseId);
            intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            MabActivity.this.startActivity(intent);
        }
        else
        {
            DialogUtils.showLongToast(this, getResources().getString(R.string.mab_general_member_access_only_message));
        }
    }

    void openPublish()
    {
        // Starts publishing with request code 10. onActivityResult answers a success by starting
        // the intercept in mode 4.
        Intent intent = new Intent(this, MabActivityPublish.class);
        intent.putExtra("EX_MAID", lastPurchaseId);
        intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_APK", getIntent().getBooleanExtra("EX_APK", false));

        // An EX_APK launch also marks the session dirty and closes this screen. The extra is then
        // cleared so it fires once.
        if (getIntent().getBooleanExtra("EX_APK", false) == true)
        {
            ListSession.getInstance().setDirty(true);
            finishWithCleanup();
        }

        getIntent().putExtra("EX_APK", false);

        MabActivity.this.startActivityForResult(intent, 10);
    }

    void publishAndOpen(int screenId, boolean fullDesignMode)
    {
        // && stops at the first failing check, so allFragmentsSaved, which saves modified records,
        // runs only when Drive is on, the screen is writable and no new record is unsaved.
        if (DialogUtils.isDriveEnabled(this) && (!isReadOnlyMode() == true) && (checkUnsavedChanges(false) == false)
                && (allFragmentsSaved() == true))
        {
            AppContextProvider.getInstance().setAutoSyncEnabled(false);
            // Auto sync is switched off, then the intercept starts in mode 5 for full design mode
            // or mode 4 otherwise. The first argument of this method reaches startScreen as its
            // last argument.
            this.startScreen((fullDesignMode == true) ? 5 : 4, false, false, false, null, screenId);
        }
    }

    private void startQuickPublish()
    {
        // Marks the session dirty, starts the intercept in mode 3 and closes, unless a new record
        // is unsaved.
        if (checkUnsavedChanges(false) == false)
        {
            ListSession.getInstance().setDirty(true);
            startScreen(3, false, false, false, null, 1);
            finishWithCleanup();
        }
    }

    private void showNewLayoutDialog()
    {
        try
        {
            // App properties dialog. ARGRECREATEACTIVITYONSAVE is passed as true and list mode is
            // on outside design mode. Errors while showing it are ignored.
            PropertiesDialog fragment = new PropertiesDialog(1);

            Bundle args = new Bundle();
            args.putBoolean("ARGRECREATEACTIVITYONSAVE", true);

            fragment.setArguments(args);
            fragment.setShowsDialog(true);
            fragment.setMiniAppId(lastPurchaseId);
            fragment.setListMode(designMode2 == false);
            fragment.show(getSupportFragmentManager(), AppUtils.getAppFragmentTag());
        }
        catch (Exception e2)
        {
            // The dialog could not be shown; ignored
        }
    }

    void openUserManagement()
    {
        // Superusers and owners may open user management; everyone else gets an admin-only toast.
        boolean allowOpen = AppUtils.isSuperuser((String) null);

        if (allowOpen == false)
        {
            allowOpen = MabUser.isAllowedTransition(accessLevel, 0);
        }

        if (allowOpen == true)
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabase(db, null, null);

            String message = "";
            boolean postPublishOverride = false;

            // Offline, only superusers get a notice. Online, the hint depends on whether the app
            // has a shared resource id, and an app that has one also sends EX_UMAO true.
            if (!AppUtils.isOnline())
            {
                if (AppUtils.isSuperuser((String) null))
                {
                    message = "SUPER USER ACCESS";
                }
            }
            else if (db.getSharedDbResId(lastPurchaseId) == null)
            {
                message = getString(R.string.mab_user_mgmnt_hint_pre_publish);
            }
            else
            {
                message = getString(R.string.mab_user_mgmnt_hint_post_publish);
                postPublishOverride = true;
            }

            db.closeDatabase();

            if (!message.equals(""))
            {
                DialogUtils.showLongToast(this, message);
            }

            Intent intent = new Intent(MabActivity.this, MabActivityUserManagement.class);
            intent.putExtra("EX_MAID", lastPurchaseId);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("EX_UMAO", postPublishOverride);
            MabActivity.this.startActivity(intent);
        }
        else
        {
            DialogUtils.showShortToast(this, getString(R.string.mab_general_admin_access_only_message));
        }
    }

	private void showUsernameChange()
    {
        try
        {
            ChangeUserNameDialog fragment = new ChangeUserNameDialog();

            Bundle args = new Bundle();
            // Passes the current user's remote id and name and the app id; a loaded user is
            // required.
            args.putLong("USID", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
            args.putString("USNM", AppContextProvider.getInstance().getCurrentUser().getDisplayName());
            args.putLong("MAID", lastPurchaseId);
            fragment.setArguments(args);
            fragment.setListener(this);
            fragment.show(getSupportFragmentManager(), "UNAME_CHG");
        }
        catch (Exception e)
        {
            // The dialog could not be shown; ignored
        }
    }

    private void showChangePasswordDialog(boolean hasCredentials)
    {
        try
        {
            // The dialog reports back to this activity, which is set as its listener.
            // hasCredentials is sent as LI.
            ChangePasswordDialog fragment = new ChangePasswordDialog();
            Bundle args = new Bundle();
            args.putLong("USID", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
            args.putLong("MAID", lastPurchaseId);
            args.putBoolean("LI", hasCredentials);
            args.putBoolean("", hasCredentials);
            args.putString("", currentPassword);
            args.putString("MN", AppContextProvider.getInstance().getCurrentUser().getDisplayName());

            fragment.setArguments(args);
            fragment.setListener(this);
            fragment.show(getSupportFragmentManager(), "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	private AlertDialog.Builder buildDeleteConfirmDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.mab_delete_item_dialog_title));
		// The positive listener is null so callers can attach their own after show, which keeps
		// the dialog open when a delete is refused.
		alert.setPositiveButton(getResources().getString(R.string.general_ok), null);
		alert.setNegativeButton(getResources().getString(R.string.general_cancel), null);
		alert.setMessage(getResources().getString(R.string.alert_are_you_sure));

		return alert;
	}

    private void refreshModuleFragments()
    {
        // Outside design mode, every ModuleFragment is marked as needing a refresh and refreshed
        // at once.
        if (!designMode2)
        {
            List<Fragment> attached = getSupportFragmentManager().getFragments();
            if (attached != null)
            {
                for (Fragment fragment : attached)
                {
                    if (fragment instanceof ModuleFragment)
                    {
                        ModuleFragment module = (ModuleFragment) fragment;
                        module.setRefreshRequired(true);
                        module.refreshContent();
                    }
                }
            }
        }
    }

    // Returns true (and reports it) if a module holds a modified record that has never been saved
    protected boolean checkUnsavedChanges(boolean clearSaveRequest)
    {
        // A record counts as unsaved only while its id is still a new-record id and it has been
        // modified. In design mode nothing is checked and the result is false. The save request is
        // cleared only when nothing is unsaved and the caller asks.
        boolean unsaved = false;

        if (!designMode2)
        {
            List<Fragment> attached = getSupportFragmentManager().getFragments();
            if (attached != null)
            {
                for (Fragment fragment : attached)
                {
                    if (fragment instanceof ModuleFragment)
                    {
                        ModuleFragment module = (ModuleFragment) fragment;
                        if (AppUtils.isNewRecordId(module.recordId) && module.isModified())
                        {
                            unsaved = true;
                            break;
                        }
                    }
                }

                if (unsaved)
                {
                    DialogUtils.showConfirmDialog(getResources().getString(R.string.mab_module_unsaved_data_error), this, true,
                            null, false);
                }
            }
        }

        if (!unsaved && clearSaveRequest && saveRequested)
        {
            saveRequested = false;
        }

        return unsaved;
    }

    // Returns false if a modified existing record is invalid, otherwise saves the modified records
    private boolean allFragmentsSaved()
    {
        // Two passes over the module fragments. The first stops at any modified, invalid existing
        // record. Only when there is none does the second save modified existing records that have
        // auto save on and no save running. New records are skipped in both passes.
        boolean invalidFound = false;

        if (!designMode2)
        {
            List<Fragment> attached = getSupportFragmentManager().getFragments();
            if (attached != null)
            {
                for (Fragment fragment : attached)
                {
                    if (fragment instanceof ModuleFragment)
                    {
                        ModuleFragment module = (ModuleFragment) fragment;
                        if (!AppUtils.isNewRecordId(module.recordId) && module.isModified() && !module.isValid())
                        {
                            invalidFound = true;
                            break;
                        }
                    }
                }

                if (!invalidFound)
                {
                    for (Fragment fragment : attached)
                    {
                        if (fragment instanceof ModuleFragment)
                        {
                            ModuleFragment module = (ModuleFragment) fragment;
                            if (module.isAutoSaveEnabled() && !AppUtils.isNewRecordId(module.recordId)
                                    && module.isModified() && !module.saveInProgress)
                            {
                                module.saveChanges();
                            }
                        }
                    }
                }
            }
        }

        return !invalidFound;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null)
        {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The drawer toggle needs the new configuration to redraw its icon.
        super.onConfigurationChanged(newConfig);

        // Pass any config changes to the drawer toggle
        if (drawerToggle != null)
        {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        // Reloads the top and drawer list backgrounds, then applies the module state again with
        // modifyingControl true, which keeps margins and density. Database errors are ignored.
        loadTopBackground();

        loadListBackground();

        try {
            ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());

            AppUtils.openDatabase(db, null, null);

            applyModuleInfo(true, db);

            db.closeDatabase();
        } catch (Exception e) {
            // Failure to refresh is ignored
        }
    }

    protected void restartWithLayout(boolean forceReload, boolean create) 
	{
		// Restarts the screen with layoutName. With create, fragments are removed and the activity
		// is recreated. Without it, a fresh activity with new icon, name and start-screen extras
		// replaces this one.
		Intent intent = getIntent();
		intent.setFlags(0);

        // The activity class depends on whether the active module type, or any module type stored
        // for this screen, needs the cache override. The database scan runs only when the active
        // type does not.
        boolean useCacheOverride = AppUtils.requiresCacheOverride(this.activeModuleIndex);

        if (useCacheOverride == false)
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabase(db, null, null);

            Cursor modulesCursor = db.queryModulesOfScreen(screenId, true, true);
            modulesCursor.moveToFirst();

            while (!modulesCursor.isAfterLast())
            {
                long previousType = modulesCursor.getLong(modulesCursor.getColumnIndex("mapp_module_type"));

                if (AppUtils.requiresCacheOverride((int)previousType) == true)
                {
                    useCacheOverride = true;
                    break;
                }

                modulesCursor.moveToNext();
            }

            modulesCursor.close();
            db.closeDatabase();
        }

        Class activityClass = AppUtils.activityClassFor(layoutName, useCacheOverride);
		intent.setClass(this, activityClass);
		intent.putExtra("EX_LNAME", layoutName);
		intent.putExtra("EX_STRTDMODE", forceReload);

        // EX_RCR makes the next onResume reload modules even though restoring is still true.
        if (create == true)
        {
            intent.putExtra("EX_RCR", true);

            FragmentTransaction fts = getSupportFragmentManager().beginTransaction();

            // Remove all attached fragments before recreating
            List<Fragment> remaining = getSupportFragmentManager().getFragments();
            if (remaining != null)
            {
                for (int i = 0; i < remaining.size(); i++)
                {
                    Fragment next = remaining.get(i);
                    fts.remove(next);
                }

                // commitNow removes every fragment before recreate, so the recreated activity does
                // not restore them.
                fts.commitNow();
            }

            this.recreate();
        }
        else
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabase(db, null, null);
            AppSummary summary = new AppSummary(db, lastPurchaseId);

            intent.putExtra("EX_ICRESPTH", DialogUtils.drawableUriFor(summary.getVersion()));
            intent.putExtra("EX_ICSTR", summary.getOwner());
            intent.putExtra("EX_MANAME", summary.getTitle());

            int startScreenId;

            Cursor cursor = db.getMiniAppDetails(false, lastPurchaseId);

            // -1 when the app has no details row; EX_SSID then keeps its old value.
            if (cursor.moveToFirst() == true)
            {
                startScreenId = (int) cursor.getLong(cursor.getColumnIndex("mapp_screen_id"));
            }
            else
            {
                startScreenId = -1;
            }

            cursor.close();

            if (startScreenId != -1)
            {
                intent.putExtra("EX_SSID", startScreenId);
            }

            db.closeDatabase();

            // This screen finishes before the new activity starts.
            finishWithCleanup();

            startActivity(intent);
        }
	}

	private List<Fragment> buildLayoutFragments() 
	{
	    // One preview page per PANEL_ACTIVITY_LAYOUTS entry, in the same order the pager position
	    // indexes.
	    List<Fragment> result = new ArrayList<Fragment>();
	
	    for (int i = 0; i < ListEngineConfig.PANEL_ACTIVITY_LAYOUTS.length; i++)
	    {
	    	result.add(LayoutFragment.newInstance(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[i]));
	    }
	
	    return result;
	}

    private static void addPositionHeader(MabActivity owner, LinearLayout forActiveFragment, int position) {
        // Overlays a black panel showing "Position n" in that position's highlight colour.
        // Positions outside 1 to 9 get the bare caption in colour 0. The position's background
        // style is applied first.
        String positionText = owner.getResources().getString(R.string.mab_general_position);

        int highlightColour = 0;

        if (position == 1) {
            positionText += " 1";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_1_highlight_color);
        } else if (position == 2) {
            positionText += " 2";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_2_highlight_color);
        } else if (position == 3) {
            positionText += " 3";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_3_highlight_color);
        } else if (position == 4) {
            positionText += " 4";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_4_highlight_color);
        } else if (position == 5) {
            positionText += " 5";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_5_highlight_color);
        } else if (position == 6) {
            positionText += " 6";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_6_highlight_color);
        } else if (position == 7) {
            positionText += " 7";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_7_highlight_color);
        } else if (position == 8) {
            positionText += " 8";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_8_highlight_color);
        } else if (position == 9) {
            positionText += " 9";
            highlightColour = owner.getResources().getColor(R.color.mab_design_position_9_highlight_color);
        }

        applyPositionStyle(owner, forActiveFragment, true);

        LinearLayout surface = new LinearLayout(owner);

        surface.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        surface.setGravity(Gravity.CENTER);
        surface.setOrientation(LinearLayout.VERTICAL);
        surface.setBackgroundColor(owner.getResources().getColor(android.R.color.black));

        TextView positionLabel = (TextView) LayoutInflater.from(owner).inflate(R.layout.mab_position_name, null);
        positionLabel.setText(positionText);
        positionLabel.setGravity(Gravity.CENTER);
        positionLabel.setTextColor(highlightColour);

        surface.addView(positionLabel);

        forActiveFragment.addView(surface);
    }

	private String labelText;

	private LinearLayout contentLayout;

	static View inflateLayout(MabActivity activity, int layoutRes, LayoutInflater inflater, ViewGroup parent) {
		// Inflates a layout preview without attaching it, then marks every position found in it.
		// bindPositionLayout runs with design mode off, so it needs no database, and a header
		// panel is added to each position.
		View rootView = inflater.inflate(layoutRes, parent, false);

		LinearLayout position1 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_1);
		LinearLayout position2 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_2);
		LinearLayout position3 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_3);
		LinearLayout position4 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_4);
		LinearLayout position5 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_5);
		LinearLayout position6 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_6);
		LinearLayout position7 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_7);
		LinearLayout position8 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_8);
		LinearLayout position9 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_9);

		if (position1 != null) {
			activity.bindPositionLayout(position1, false, null);
			addPositionHeader(activity, position1, 1);
		}

		if (position2 != null) {
			activity.bindPositionLayout(position2, false, null);
			addPositionHeader(activity, position2, 2);
		}

		if (position3 != null) {
			activity.bindPositionLayout(position3, false, null);
			addPositionHeader(activity, position3, 3);
		}

		if (position4 != null) {
			activity.bindPositionLayout(position4, false, null);
			addPositionHeader(activity, position4, 4);
		}

		if (position5 != null) {
			activity.bindPositionLayout(position5, false, null);
			addPositionHeader(activity, position5, 5);
		}

		if (position6 != null) {
			activity.bindPositionLayout(position6, false, null);
			addPositionHeader(activity, position6, 6);
		}

		if (position7 != null) {
			activity.bindPositionLayout(position7, false, null);
			addPositionHeader(activity, position7, 7);
		}

		if (position8 != null) {
			activity.bindPositionLayout(position8, false, null);
			addPositionHeader(activity, position8, 8);
		}

		if (position9 != null) {
			activity.bindPositionLayout(position9, false, null);
			addPositionHeader(activity, position9, 9);
		}

		TextView header = new TextView(activity);
		header.setText(activity.getResources().getResourceName(layoutRes));
		return rootView;
	}

	private View bindDrawerItem(int itemLayoutId, LayoutInflater inflater, DrawerItem item, int position,
			View convertView, ViewGroup parent, int highlightColor) {
		// A recycled row is reused; a new one is inflated without a parent.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutId, null);
		}
		// The row is not clickable or focusable itself, so the expandable list's own click
		// listeners receive the taps.
		convertView.setClickable(false);
		convertView.setFocusable(false);
		convertView.setFocusableInTouchMode(false);
		TextView mabexUuidView = (TextView) convertView.findViewById(R.id.tv_ma_drawer_item_mabex_uuid);
		boolean isGroupItem;
		boolean isSubGroup;

		// A null key means a screen row. "MABEXS" marks the shared-apps header and any other key
		// is a shared app. Both kinds with a key skip the highlight.
		if (item.key != null) {
			mabexUuidView.setText(item.key);
			isGroupItem = !item.key.equals("MABEXS");
			isSubGroup = item.key.equals("MABEXS");
		} else {
			mabexUuidView.setText("");
			isGroupItem = false;
			isSubGroup = false;
		}

		TextView displayTextView = (TextView) convertView.findViewById(R.id.tv_ma_drawer_item_display_text);
		displayTextView.setText(item.title);
		displayTextView.setFocusable(false);

		TextView screenIdView = (TextView) convertView.findViewById(R.id.tv_ma_drawer_item_screen_id);
		screenIdView.setText(Integer.toString(item.id));

		TextView layoutNameView = (TextView) convertView.findViewById(R.id.tv_ma_drawer_item_layout_name);
		layoutNameView.setText(item.subtitle);

		ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_ma_drawer_item_icon);
		// The icon is the bitmap named by extra when it loads and is not recycled, else the
		// drawable id in count, else no icon.
		BitmapDrawable iconDrawable =
				item.extra != null ? AppUtils.loadIconDrawable((Context) this, item.extra) : null;

		if (iconDrawable != null && iconDrawable.getBitmap() != null && !iconDrawable.getBitmap().isRecycled()) {
			iconView.setImageDrawable(iconDrawable);
		} else if (item.count != 0) {
			iconView.setImageDrawable(getResources().getDrawable(item.count));
		} else {
			iconView.setImageDrawable(null);
		}

		// Only a screen row whose id is the current screen is highlighted, in the theme's selected
		// colour.
		if (isGroupItem || isSubGroup || item.id != screenId) {
			convertView.setBackgroundResource(0);
		} else {
			convertView.setBackgroundColor(getResources().getColor(highlightColor));
		}

		return convertView;
	}

	/**
	 * Shows a dialog allowing the user to name a new screen or subscreen
	 * before it is created.
	 *
	 * @param createSubscreen true to create a subscreen, false to create a top-level screen
	 * @param cloneScreen true to create the new screen as a copy of the current one
	 */
	void showNewScreenDialog(boolean createSubscreen, boolean cloneScreen) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout dialogLayout = (LinearLayout) findViewById(R.id.ll_ma_dialog_container);
		View dialogView = inflater.inflate(R.layout.mab_new_screen_title_dialog, dialogLayout);

		TextView cloneCheckbox = (TextView) dialogView.findViewById(R.id.tv_clone_screen);
		// The clone hint shows only when the new screen will copy the current one.
		cloneCheckbox.setVisibility(cloneScreen ? View.VISIBLE : View.GONE);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setTitle(
				createSubscreen
						? getResources().getString(R.string.mab_new_subscreen_name_dialog_title)
						: getResources().getString(R.string.mab_new_screen_name_dialog_title));
		dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), null);
		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), null);

		try {
			alertDialog2 = dialogBuilder.show();
			// The OK listener replaces the default one, so the dialog stays open on a taken or
			// empty title and shows an error over it.
			alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText titleEditText = (EditText) dialogView.findViewById(R.id.et_ma_new_screen_title);
					String screenTitle = titleEditText.getText().toString();
					ListDatabase db = new ListDatabase(MabActivity.this);
					AppUtils.openDatabase(db, null, null);
					// A taken title is checked before an empty one; each error closes the database
					// and keeps the dialog open.
					if (db.screenTitleExists(screenTitle, lastPurchaseId)) {
						actionDialog = DialogUtils.showConfirmDialog(
								getResources().getString(R.string.mab_new_screen_name_dialog_nameinuse_errmsg),
								MabActivity.this, true, null, false);
						db.closeDatabase();
					} else if (screenTitle.equals("")) {
						actionDialog = DialogUtils.showConfirmDialog(
								getResources().getString(R.string.mab_new_name_noname_errmsg),
								MabActivity.this, true, null, false);
						db.closeDatabase();
					} else {
						InputMethodManager imm =
								(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
						// A clone copies the current screen; otherwise a new screen uses the
						// default layout. -1 means creation failed, and nothing is linked or
						// saved.
						int newScreenId = (int) ((!cloneScreen)
								? db.insertScreen(lastPurchaseId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, screenTitle, false)
								: db.duplicateScreen(screenId, (int) lastPurchaseId, screenTitle));
						if (newScreenId != -1) {
							if (createSubscreen) {
								db.linkMenuScreen(Long.valueOf(newScreenId), screenId, true);
							}
							// Property 51 is saved as true for top-level screens and false for
							// subscreens.
							db.saveProperty((long) newScreenId, 51, Boolean.valueOf(!createSubscreen), 2);
						}
						db.closeDatabase();
						// A new screen opens straight away; a clone only refreshes the drawer
						// list.
						if (!cloneScreen) {
							AppUtils.launchScreen(MabActivity.this, getIntent().getStringExtra("EX_ICRESPTH"),
									maName, lastPurchaseId, getSessionId(), newScreenId,
									ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, 0, -1, false, R.anim.fade_in, R.anim.fade_out,
									0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"),
									false, false, false, false, -1L, false, false, false, false);
						} else {
							new ScreenListLoadTask().execute(new Void[0]);
						}
						try {
							alertDialog2.dismiss();
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the screen delete dialog.
	 */
	private void showScreenDeleteDialog() {
		try {
			ScreenDeleteDialog dialog = new ScreenDeleteDialog(lastPurchaseId, maName);
			dialog.setShowsDialog(true);
			dialog.show(getSupportFragmentManager(), AppUtils.getDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the screen list dialog.
	 */
	private void showScreenListDialog() {
		try {
			ScreenListFragment dialog = new ScreenListFragment(lastPurchaseId, maName);
			dialog.setShowsDialog(true);
			dialog.show(getSupportFragmentManager(), AppUtils.getDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the menu-item list dialog for the current screen.
	 */
	private void showMenuItemListDialog() {
		try {
			MenuItemListFragment dialog = new MenuItemListFragment(lastPurchaseId, maName, cachedLayoutKey, screenId, false);
			dialog.setShowsDialog(true);
			dialog.show(getSupportFragmentManager(), AppUtils.getMenuItemListTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the rename dialog for the current screen.
	 */
	private void showRenameScreenDialog() {
		try {
			RenameScreenDialog dialog = new RenameScreenDialog(lastPurchaseId, screenId);
			dialog.setShowsDialog(true);
			dialog.show(getSupportFragmentManager(), AppUtils.getRenameDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the navigation drawer is currently open.
	 */
	private boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerPanel);
	}

	@Override
	public void onBackPressed() {
		// Back is blocked while a new record is unsaved, since checkUnsavedChanges has already
		// shown its warning.
		if (checkUnsavedChanges(true)) {
			return;
		}
		// Close the drawer if it is open before navigating back
		if (isDrawerOpen()) {
			drawerLayout.closeDrawer(drawerPanel);
		} else {
			// Leaving drops this screen's consumed sku entry. The session screen also marks the
			// session dirty and starts the intercept in mode 3. The slide or push animation
			// depends on whether this is the session screen.
			if (enabled &&
					AppContextProvider.getInstance().isLastConsumedSku(buildCacheKey(screenId))) {
				AppContextProvider.getInstance().removeLastConsumedSku();
			}
			super.onBackPressed();
			if (editable2) {
				ListSession.getInstance().setDirty(true);
				startScreen(3, false, false, false, null, 1);
			}
			overridePendingTransition(
					editable2 ? R.anim.push_down_in : R.anim.slide_in_left_slots,
					editable2 ? R.anim.push_down_out : R.anim.slide_out_right_slots);
		}
	}

	private String buildCacheKey(long id) {
		// User id and screen id joined as text. For example, user "u7" and screen 12 give "u712".
		return AppContextProvider.getInstance().getCurrentUserId() + id;
	}

	/**
	 * Removes the consumed/pending SKU entries for the current screen, starts the
	 * main launch screen when requested, and finishes.
	 */
	private void finishWithCleanup() {
		if (enabled) {
			if (AppContextProvider.getInstance().isLastConsumedSku(buildCacheKey(screenId))) {
				AppContextProvider.getInstance().removeLastConsumedSku();
			}
			if (AppContextProvider.getInstance().isLastPendingSku(buildCacheKey(screenId))) {
				AppContextProvider.getInstance().removeLastPendingSku();
			}
			// launchMainScreen is a static flag. While it is set, every cleanup finish also starts
			// the main screen.
			if (AppContextProvider.launchMainScreen) {
				startActivity(new Intent(this, MabActivityMainScreen.class));
			}
		}
		finish();
	}

	void startScreen(int screenMode, boolean modifiedFlag, boolean pendingFlag, boolean finishAfter, String iconPath, int iconIndex) {
		BaseFragment fragment;
		// Hands off to the project intercept with request code 8, but only when feature 7 is
		// enabled and a network is available; otherwise nothing happens. Active BaseFragments are
		// stopped first. onActivityResult handles code 8 by reloading the login state and
		// reopening the screen.
		int userType = AppContextProvider.getInstance().getUserType();

		if (AppUtils.isFeatureEnabled("7") && DialogUtils.isNetworkAvailable(this)) {
			Intent intent = new Intent(this, MabActivityProjectIntercept.class);
			intent.putExtra("", getIntent().getBooleanExtra("", false));
			getIntent().putExtra("", false);
			intent.putExtra("EX_MAID", lastPurchaseId);
			intent.putExtra("EX_MABXTYP", userType);
			intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
			intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
			intent.putExtra("EX_MODE", screenMode);
			intent.putExtra("EX_MANAME", maName);
			intent.putExtra("EX_JOIN", modifiedFlag);
			intent.putExtra("EX_LEAVE", pendingFlag);
			intent.putExtra("", dualPaneMode);
			// true only for Make public / Make private: the intercept switches the share type
			intent.putExtra("EX_CHGSHRT", finishAfter);
			intent.putExtra("", iconIndex);
			intent.putExtra("", getIntent().getBooleanExtra("", false));
			getIntent().putExtra("", false);

			if (iconPath != null) {
				intent.putExtra("", true);
				intent.putExtra("", iconPath);
			}

			if (simulateConnFailure) {
				intent.putExtra("SIMULATE_CONN_FAILURE", true);
				simulateConnFailure = false;
			}

			// Each active BaseFragment is marked stopped before the intercept covers the screen.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment f : fragments) {
					if (f instanceof BaseFragment &&
							(fragment = (BaseFragment) f).isActive()) {
						fragment.setStopped(true);
					}
				}
			}

			startActivityForResult(intent, 8);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void onDrawerItemClick(ExpandableListView parent, View view, int groupPosition, long id, boolean animate) {
		// Reads the hidden text fields of the clicked row. Nothing happens while a new record is
		// unsaved.
		TextView displayTextView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_display_text);
		TextView screenIdView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_screen_id);
		TextView layoutNameView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_layout_name);
		TextView mabexUuidView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_mabex_uuid);
		if (displayTextView != null) {
			boolean isSubGroup = true;
			if (!checkUnsavedChanges(false)) {
				// A uuid opens that shared app, "MABEXS" toggles its group, and an empty uuid
				// opens the screen id.
				if (!mabexUuidView.getText().toString().equals("")) {
					if (mabexUuidView.getText().toString().equals("MABEXS")) {
						if (parent.isGroupExpanded(groupPosition)) {
							parent.collapseGroup(groupPosition);
						} else {
							parent.expandGroup(groupPosition, true);
						}
						// Toggling the shared group keeps the drawer open; every other click
						// closes it.
						isSubGroup = false;
					} else {
						openFile(mabexUuidView.getText().toString());
					}
				} else {
					openScreen(Integer.valueOf(screenIdView.getText().toString()), layoutNameView.getText().toString(), animate);
				}

				if (isSubGroup && drawerLayout != null) {
					drawerLayout.closeDrawers();
				}
			}
		}
	}

	private void openScreen(int newScreenId, String layoutName, boolean animate) {
		// Reopening the current screen is ignored.
		if (newScreenId == screenId) {
			return;
		}

		// Going to the session screen slides; other screens fade.
		boolean isParentScreen = newScreenId == getSessionId();
		// Running playback is stopped with command 3 before the screen changes.
		if (hasPlaybackFragment()) {
			dispatchPlaybackCommand(3, -1L);
		}

		// The launch is only queued. onDrawerClosed runs it once the drawer has closed, while the
		// content fades out here.
		pendingScreenLaunch = new ScreenLoadParams(this, getIntent().getStringExtra("EX_ICRESPTH"),
				maName, lastPurchaseId, getSessionId(), newScreenId, layoutName, Intent.FLAG_ACTIVITY_CLEAR_TOP,
				-1, false,
				isParentScreen ? R.anim.slide_in_left_slots : R.anim.fade_in,
				isParentScreen ? R.anim.slide_out_right_slots : R.anim.fade_out,
				0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"),
				false, false,
				false, false, animate);

		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_first_half);
		fadeOut.setDuration(500);
		mainContentLayout.startAnimation(fadeOut);
	}

	private void openFile(String lutUuid) {
		// Builds a file URI for the shared app's file in the database folder. The intercept opens
		// it in mode 3 and this screen closes.
		String relativePath = AppUtils.mabexFileName((Context) this, lutUuid);
		Uri fileUri = Uri.parse("file://" + AppUtils.getDatabaseFolder((Context) this) + relativePath);
		ListSession.getInstance().setDirty(true);
		startScreen(3, false, false, false, fileUri.toString(), 1);
		finishWithCleanup();
	}
	
	private LinearLayout actionLayout;

	private LinearLayout panelLayout;

	private LinearLayout footerLayout2;

	private LinearLayout bottomLayout2;

	private LinearLayout slot3Layout;

	private LinearLayout slot4Layout;

	private boolean layoutChanged = false;

	public long backScreenId;
	
	/**
	 * Load a module fragment
	 * 
	 * @param data the listener the load was requested for
	 * @param firstChildId the screen position to load
	 * @param layoutId id of the layout to load into
	 * @param loadCachedLayout recreate the fragment even where one with the same tag is already attached
	 * @param elementId the module id, or -1 to look it up
	 * @param highlight use the active module rather than the module stored for the position
	 * @param readOnly disallow editing in the module
	 */
	public void loadModule(final ListMarker data, final int firstChildId, final int layoutId, final boolean loadCachedLayout, final long elementId, final boolean highlight, final boolean readOnly) {
		// Picks the module id in order: an explicit element id, else the active module when
		// highlighting, else the module stored for the position. Ids -2 and -3 stand for an
		// unsaved module and use activeModuleIndex as their type.
		final ListDatabase db = new ListDatabase(this);

		AppUtils.openDatabase(db, null, null);

		long moduleId;
		if(elementId != -1) {
			moduleId = elementId;
		} else if(highlight) {
			moduleId = activeModuleId;
		} else {
			moduleId = db.getModuleIdAt(screenId, firstChildId);
		}

		Fragment fragment = null;
		int moduleType = -99999;
		String tag = "";
		boolean success = true;

		if(moduleId != -1) {
			if(moduleId == -2 || moduleId == -3) {
				moduleType = activeModuleIndex;
			} else {
				moduleType = db.getModuleType(moduleId);
			}

			// setSlot records the id and type before any fragment work, so other callbacks see the
			// module even if creating it fails.
			setSlot(firstChildId - 1, moduleId, moduleType);

			tag = Long.valueOf(moduleId).toString();

			// loadModuleSafely has already checked that this slot exists.
			final ViewGroup.LayoutParams p = getSlotLayout(firstChildId).getLayoutParams();
			final boolean wrapHeight = p.height == ViewGroup.LayoutParams.WRAP_CONTENT;
			final boolean wrapWidth = p.width == ViewGroup.LayoutParams.WRAP_CONTENT;

			// This simplifies to: the slot wraps its height, or a reload is forced, or no fragment
			// has this tag. When none holds, the existing fragment is kept and only the
			// placeholder is removed.
			if(wrapHeight || (!wrapHeight && loadCachedLayout) || getSupportFragmentManager().findFragmentByTag(tag) == null) {
				// Create the fragment..
				if(moduleType != -99999) {
					if(AppUtils.isListModuleType(moduleType)) {
						// List-type modules are remembered per position in selectedIds.
						selectedIds[firstChildId - 1] = moduleId;
					}

					final Bundle b = new Bundle();
					// These keys match the ones ModuleLoadTask sends, so both load paths create
					// the same fragment.
					b.putLong("ARG_F_I_ID", filterItemId != -1L ? filterItemId : db.getModuleListItemId(moduleId));
					b.putInt("ARG_M_T", moduleType);
					b.putLong("ARG_M_ID", moduleId);
					b.putLong("ARG_A_ID", lastPurchaseId);
					b.putLong("ARG_S_ID", screenId);
					b.putBoolean("ARG_I_S_M", false);
					b.putBoolean("ARG_I_I_O_O_M", isOneOfMany);
					b.putInt("ARG_T_T", displayMode);
					b.putLong("ARG_N_S_I_ID", lastId);
					b.putLong("ARG_B_S_ID", viewSetBaseId);
					b.putBoolean("ARG_S_I_V", busy);
					b.putBoolean("ARG_H_K", highlight);
					b.putBoolean("ARG_NO_U_EDIT", readOnly);
					b.putBoolean("ARG_W_H", wrapHeight);
					b.putBoolean("ARG_W_W", wrapWidth);

					if(moduleId == -2 || moduleId == -3) {
						b.putBundle("ARG_I_P", savedState);
					}

					// A null fragment for a known type is reported as a load error, the same as
					// the no-module type.
					fragment = AppUtils.createModuleFragment(moduleType, true, false);

					if(fragment != null) {
						fragment.setArguments(b);
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			}
		} else {
			moduleType = -99999; // none - not an error
			addPositionLabel(firstChildId, layoutId);
			tag = "";
		}

		// Errors are shown as a toast with the module type. The position is still reported below,
		// so the load count does not stall.
		if(!success) {
			DialogUtils.showLongToast(AppContextProvider.getAppContext(), "Sorry - error loading module type " + moduleType);
		} else {
			if(moduleId != -1) {
				removePositionLabel(firstChildId, layoutId);

				if(fragment != null && !isFinishing()) {
					if(moduleType == 63) {
						// This module type is not reloaded once its position has been loaded
						if(!pageLoaded[firstChildId - 1]) {
							try {
								final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out_slow);
								transaction.replace(layoutId, fragment, tag).commit();
							} catch(IllegalStateException e) {
								Log.e("MabActivity", "Fragment transaction error - probably called after save instance state");
							}
						}
					} else {
						// Use replace, as this reloads the fragment.
						try {
							final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out_slow);
							transaction.replace(layoutId, fragment, tag).commit();
						} catch(IllegalStateException e) {
							Log.e("MabActivity", "Fragment transaction error - probably called after save instance state");
						}
					}
				}
			} else { // No module selected?
				addPositionLabel(firstChildId, layoutId);
			}
		}
		
		// The connection is closed before the report, because onSlotChanged may open its own.
		db.closeDatabase();
		
		// Report the position as loaded..
		onSlotChanged(firstChildId, moduleType, elementId == -1);
	}
	
	LinearLayout getSlotLayout(int layoutId) {
		LinearLayout layout;
		
		// Maps positions 1 to 9 to their view fields. Other numbers, and positions the layout
		// lacks, give null.
		switch(layoutId) {
		case 1:
			layout = positionLayout1;
			break;
		case 2:
			layout = positionLayout2;
			break;
		case 3:
			layout = positionLayout3;
			break;
		case 4:
			layout = positionLayout4;
			break;
		case 5:
			layout = positionLayout5;
			break;
		case 6:
			layout = positionLayout6;
			break;
		case 7:
			layout = positionLayout7;
			break;
		case 8:
			layout = positionLayout8;
			break;
		case 9:
			layout = positionLayout9;
			break;
		default:
			layout = null;
		}
		
		return layout;
	}
	
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		DialogUtils.isDriveEnabled(this);
	}
	
	@Override
	public void onRenamed() {
		// After a rename the drawer is rebuilt. Busy screens also refresh their action bar title.
		final ListDatabase db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		
		setupDrawer(db);
		db.closeDatabase();
		
		if(busy) {
			getSupportActionBar().setTitle(buildTitle());
		}
	}
	
	@Override
	public void onValue(int layout, String name) {
		// User has chosen a layout option. Open the screen with it
		
		if(!checkUnsavedChanges(false)) {
			// layout is passed to launchScreen where a screen id goes, and name where a layout
			// name goes. The drawer closes afterwards.
			AppUtils.launchScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), layout, name, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false,  false, false, false, -1L, false, false, false, false);

			if(drawerLayout != null) {
				drawerLayout.closeDrawers();
			}
		}
	}
	
	@Override
	public void onSelected(ModuleRecord module, boolean openLauncher, ContactAction ca, String string1, long fId, String extra1, String extra2) {	
		// With openLauncher, module.getModuleType() is used as a module id. Non-standalone types
		// open an item screen in the no-banner layout; standalone types show as a dialog fragment
		// tagged with that id. Without openLauncher, the module replaces the one in the position
		// given by module.getScreenId().
		if(openLauncher) { // Open the module, otherwise just expand it in place.
			final ListDatabase db = new ListDatabase(this);
			AppUtils.openDatabase(db, null, null);
			
			final int moduleStyle = db.getModuleType(module.getModuleType());
			final int ext = db.getModuleListItemId(module.getModuleType());
			db.closeDatabase();
			
			if(!AppUtils.isStandaloneType(moduleStyle)) {
				AppUtils.launchScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), -1, ListEngineConfig.PANEL_NO_BANNER_LAYOUT_NAME, 0, module.getModuleType(), false, R.anim.push_down_in, R.anim.push_up_out, moduleStyle, ext, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, fId, false, false, false, false);
			} else if(moduleStyle != -99999) {
				// Show the module as a dialog over the current screen
					
				Bundle args = new Bundle();
				args.putInt("ARG_M_T", moduleStyle);
				args.putLong("ARG_M_ID", module.getModuleType());
				args.putLong("ARG_A_ID", lastPurchaseId);
				args.putLong("ARG_S_ID", screenId);
				args.putBoolean("ARG_I_S_M", false);
				args.putBoolean("ARG_I_I_O_O_M", false);
				args.putInt("ARG_T_T", displayMode);
				args.putLong("ARG_N_S_I_ID", lastId);
				args.putLong("ARG_F_I_ID", fId);
									
				if(ca != null) {
					try {
						args.putString("ARG_AD", ContactAction.toJson(ca).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(string1 != null) {
					args.putString("", string1);
				}
				
				if(extra1 != null) {
					args.putString("ARG_T_S", extra1);
				}
				
				if(extra2 != null) {
					args.putString("ARG_T_O", extra2);
				}
				
				args.putBoolean("ARG_S_I_V", busy);
					
				// The dialog path builds its fragment with dialog mode on; a null fragment shows
				// nothing.
				final DialogFragment df = AppUtils.createModuleFragment(moduleStyle, true, true);
				
				if(df != null) {
					df.setArguments(args);
					
					try {
						df.show(getSupportFragmentManager(), Long.valueOf(module.getModuleType()).toString());
					} catch(IllegalStateException exception) {
						exception.printStackTrace();
					}
				}
			}
		} else {
			// Merely expand the module view
			removePositionLabel(module.getScreenId(), positionViewId(module.getScreenId()));
			
			// Remove the previous fragment first
			long previousId = moduleIds[module.getScreenId() - 1];
			
			// The old fragment in the position is removed under its bare id tag before the new one
			// loads.
			if(previousId != -1) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(String.valueOf(previousId));
				
				if(f != null) {
					getSupportFragmentManager().beginTransaction().remove(f).commit();
				}
			}
			
			pageLoaded[module.getScreenId() - 1] = true;
			loadModuleSafely(this, module.getScreenId(), positionViewId(module.getScreenId()), true, module.getModuleType(), false, false);
			// Panel layout handling is refreshed if any position needs it.
			refreshPendingState();
		}
	}
	
	private void updateSlotVisibility(int position, int layout) {
		// Checks layout element hide or show instructions..
		if(designMode2 || layout != 78){
			positionFlags[position - 1] = false;
			
			if(getSlotLayout(position) != null && getSlotLayout(position).getVisibility() == View.GONE) {
				getSlotLayout(position).setVisibility(View.VISIBLE);
			}
		} else {
			positionFlags[position - 1] = true;
			
			if(getSlotLayout(position) != null && getSlotLayout(position).getVisibility() == View.VISIBLE) {
				getSlotLayout(position).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onItemChanged(int requestCode, int column, String itemName, String amount, String takeEffect) {
		// Forwards to the module in the given position, but only when its type matches or the
		// request accepts any type.
		BaseFragment f3 = getModuleFragment(requestCode, column);
		
		if(f3 != null) {
			f3.changeItem(itemName, amount, takeEffect);
		}
	}
	
	@Override
	public void onListRefreshed(int requestCode, int column, String filterText, int listUpdateItemId, List<ListItem> items, ModuleListFragment.SortableEntry entries, boolean reset) {
		BaseFragment f3 = getModuleFragment(requestCode, column);
		
		if(f3 != null) {
			f3.refreshList(filterText, items, entries, listUpdateItemId, reset);
		}
	}
	
	@Override
	public void onItemAdded(int requestCode, int column, String itemName, String parentName) {
		BaseFragment f3 = getModuleFragment(requestCode, column);
		
		if(f3 != null) {
			f3.addItem(itemName, parentName);
		}
	}
	
	/**
	 * Used to obtain the module fragment for a value changed or list refreshed event.
	 * 
	 * @param requestCode - the expected module type, or -99999 for any
	 * @param column - the screen position
	 * @return the fragment, or null if not known
	 */
	private BaseFragment getModuleFragment(int requestCode, int column) {
		BaseFragment fragment = null;
		
		// Positions the layout lacks give null without a toast.
		if(getSlotLayout(column) == null) {
			return fragment;
		}
		
		// moduleIds is zero-based, so position 3 reads index 2. -1 means nothing is loaded there
		// and null is returned without a toast.
		long id = moduleIds[column - 1];
		
		if(id != -1) {
			fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
			
			if(fragment == null) {
				DialogUtils.showShortToast(this, "Target module not found.");
			} else if(requestCode != -99999 && fragment.moduleType != requestCode) {
				// A module of the wrong type is refused with a toast and null.
				DialogUtils.showShortToast(this, getString(R.string.target_module_err_msg));
				fragment = null;
			}
		}
		
		return fragment;
	}
	
	@Override
	public void onDataLoaded(int selectedStyle, int colId, int moduleId, int column, Bundle ustate) {
		// A module asks for another to appear in its position. Slot visibility follows the new
		// style, savedState is replaced when a bundle arrives, and the position then reloads colId
		// as the active module with type selectedStyle.
		updateSlotVisibility(column, selectedStyle);
		
		if(getSlotLayout(column) == null) {
			return;
		}
		
		if(ustate != null) {
			savedState = ustate;
		}
		
		long previousId = moduleIds[column - 1];
		
		if(previousId != -1) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(String.valueOf(previousId));
					
			if(f != null) {
				getSupportFragmentManager().beginTransaction().hide(f);
			}
		}
		
		// The requested type and item become the active module type and item id, which loadModule
		// uses for ids -2 and -3.
		activeModuleIndex = selectedStyle;
		lastId = moduleId;

		pageLoaded[column - 1] = true;
		loadModuleSafely(this, column, positionViewId(column), true, colId, true, false);
	}
	
	/**
	 * Call the module loading method using an async task if required.
	 * 
	 * @param host the listener the load is requested for
	 * @param firstChildId the screen position
	 * @param layoutId
	 * @param loadCachedLayout
	 * @param elementId
	 * @param highlight
	 */
	private void loadModuleSafely(final ListMarker host, final int firstChildId, final int layoutId, final boolean loadCachedLayout, final long elementId, final boolean highlight, final boolean readOnly) {
		// Background loading is used only when loadInBackground is set. Both paths end in
		// onSlotChanged.
		if(getSlotLayout(firstChildId) != null) {
			if(loadInBackground) {
				new ModuleLoadTask(host, firstChildId, layoutId, loadCachedLayout, elementId, highlight, readOnly).execute();
			} else {
				loadModule(host, firstChildId, layoutId, loadCachedLayout, elementId, highlight, readOnly);
			}
		} else {
			DialogUtils.showShortToast(this, "Layout position " + firstChildId + " not available on this screen");
		}
	}
	
	/**
	 * On panel screens, hides the parent of a position when none of its children are visible.
	 * @param firstChildId - the position.
	 */
	private void updateParentVisibility(int firstChildId) {		
		// Only panel screens hide empty parents. Only LinearLayout and FrameLayout children are
		// checked for visibility.
		if(AppUtils.isPanelScreen(layoutResId)) {
			ViewGroup parent = (ViewGroup) getSlotLayout(firstChildId).getParent();
			
			if(parent != null) {
				boolean empty = true;
				
				for(int i = 0; i < parent.getChildCount(); i++) {
					if(parent.getChildAt(i) instanceof LinearLayout) {
						if(((LinearLayout) parent.getChildAt(i)).getVisibility() == View.VISIBLE) {
							empty = false;
							break;
						}
					} else if(parent.getChildAt(i) instanceof FrameLayout) {
						if(((FrameLayout) parent.getChildAt(i)).getVisibility() == View.VISIBLE) {
							empty = false;
							break;
						}
					}
				}
				
				if(empty) {
					parent.setVisibility(View.GONE);
				} else {
					parent.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Called once a position has been loaded; when all expected positions are loaded, completes the screen.
	 * 
	 * @param firstChildId the position
	 * @param selectedStyle the module type loaded
	 * @param isLayoutSelect count this load towards the expected loads
	 */
	public void onSlotChanged(final int firstChildId, final int selectedStyle, final boolean isLayoutSelect) {
		// Empty positions return before counting, so expectedLoadCount must count only positions
		// that hold a module.
		if(selectedStyle == -99999) {
			return;
		}
		
		if(isLayoutSelect) {
			pendingLoadCount++;
		}
		
		// The completion step runs when the count reaches the expected number and no load is in
		// progress. Pending fragment transactions run first, then backgrounds and the module state
		// refresh, toggled modules close, and a master session screen checks the app version once.
		if(isLayoutSelect && pendingLoadCount == expectedLoadCount && !isLoading) {
			final FragmentManager sfm = getSupportFragmentManager();
			if(sfm != null) {
				sfm.executePendingTransactions();
			}
			
			applyPositionBackgrounds();
			
			final ListDatabase db = new ListDatabase(this);		
			AppUtils.openDatabase(db, null, null);

			applyModuleInfo(true, db);
			db.closeDatabase();

			refreshPendingState();
			
			closeModuleFragments(false);
			
			if(AppContextProvider.getInstance().isMaster() && editable2 ) {
				if(!AppContextProvider.getInstance().versionChecked) {
					checkAppVersion(true);
				}
			}
		}
		
		// Every report with a module, counted or not, updates the slot and its parent's
		// visibility.
		updateSlotVisibility(firstChildId, selectedStyle);
		updateParentVisibility(firstChildId);
	}
	
	/**
	 * Refreshes the special layout handling if any position needs it.
	 */
	private void refreshPendingState() {
		// Any position whose type needs special layout handling triggers one panel refresh.
		for(int i = 0; i < layoutSelectionIndices.length; i++) {
			if(AppUtils.isSpecialLayout(layoutSelectionIndices[i])) {
				initPanelLayout();
				break;
			}
		}
	}
	
	private ExpandableRow buildModuleState(ListDatabase db) {
		ExpandableRow state = null;
		
		if(db != null) {
			// Wraps the slot views, gutter button, database and display settings in one
			// ExpandableRow, or returns null without a database. The screen content's old bitmap
			// background is recycled before the row takes that view.
			state = new ExpandableRow();
			
			state.setScreenId(layoutResId);
			state.setScreenStyle(AppUtils.getLayoutType(layoutResId, false));
			state.setTitleRow(viewGroupLayout1);
			state.setSectionRow(viewGroupLayout2);
			state.setSubsectionRow(viewGroupLayout3);
			state.setFirstRow(positionLayout1);
			state.setSecondRow(positionLayout2);
			state.setThirdRow(positionLayout3);
			state.setFourthRow(positionLayout4);
			state.setFifthRow(positionLayout5);
			state.setSixthRow(positionLayout6);
			state.setSeventhRow(positionLayout7);
			state.setEighthRow(positionLayout8);
			state.setNinthRow(positionLayout9);
			recycleBackground(screenContentLayout);
			state.setDetailRow(screenContentLayout);
			state.setItemId(lastPurchaseId);
			state.setDataSource(db);
			state.setRowId((long) screenId);
			state.setWide(busy);
			state.setCompact(false);
			state.setFontSize(displayMode);
			
			state.setExpandButton(gutterExpanderButton);
		}
		
		return state;
	}
	
	public int getSessionId() {
		return moduleId;
	}

	public void setSessionId(int moduleId) {
		this.moduleId = moduleId;
		// editable2 marks the session screen: true when the session id is set and equals this
		// screen's id. The id is also written back into the intent so a restart keeps it.
		editable2 = moduleId != -1 && screenId == moduleId;
		getIntent().putExtra("EX_SSID", moduleId);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Metrics are stored each time the window gains focus, so they follow the content size
		// after layout.
		if(hasFocus) {
			updateDisplayMetrics();
		}
	}
	
	void updateDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if(mainContentLayout != null) {
			DialogUtils.storeDisplayMetrics(this, metrics, mainContentLayout.getHeight(), mainContentLayout.getWidth(), true);	
		}
	}
	
	private String getPositionLabel(int position) {
		// For example, "Position 4:" followed by the no-module caption.
		return getResources().getString(R.string.mab_general_position) + " " + position + ":" + getResources().getString(R.string.mab_general_no_module_selected);
	}
	
	@Override
	public void onSyncStatus(String string1, int string2, String string3) {
		// After a sync the sync fragment is removed if resumed, billing items are cleared, the
		// master list service is restarted and the action bar flags flip.
		AppContextProvider.getInstance().setRefreshPending(true);
		
		final FragmentManager fm = getSupportFragmentManager();
		final ProjectSyncFragment df = findSyncFragment(fm);

		if(df != null && df.isResumed()) {
			fm.beginTransaction().remove(df).commit();
		}
	    
		AppContextProvider.getInstance().setBillingItems(null);
		
		DialogUtils.toggleMasterListService(AppContextProvider.getAppContext(), true, 2);
		
		// These two flags are saved as mSyncCompleted and mSyncStarted.
		actionBarHidden = true;
		actionBarShown = false;
		
		refreshMenu();
		
		// A failure status or code 4 closes the screen unless shouldHideAds is true, in which case
		// the status is only shown as a toast. Success reopens the screen through openSyncTarget.
		if(string1.equals(DriveHelper.STATUS_FAILURE) || string2 == 4) {
			if(!shouldHideAds()) {
				ListSession.getInstance().setDirty(true);
				AppContextProvider.getInstance().setMabexOpen(false);
				
				finishWithCleanup();
			} else {
				DialogUtils.showShortToast(this, string1);
			}
		} else {
			openSyncTarget(false);
		}
	}
	
	/**
	 * Find a sync fragment.
	 * 
	 * @param fm - the supplied fragment manager
	 * @return - the sync fragment, or null if not known.
	 */
	private ProjectSyncFragment findSyncFragment(final FragmentManager fm) {
		return (ProjectSyncFragment) fm.findFragmentByTag("SYNCTAG");
	}
		
	protected void hideKeyboard() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs mainContentLayout, so this is only safe after onCreate has found it.
		m.hideSoftInputFromWindow(mainContentLayout.getWindowToken(), 0);
	}
	
	private void openSyncTarget(final boolean finishNow) {
		ListDatabase db = new ListDatabase(this);
		
		AppUtils.openDatabase(db, null, null);
		
		// layoutName is replaced by the layout stored for this screen. An empty name opens the
		// session screen's layout instead.
		layoutName = db.getScreenLayout(screenId);
		String sessionLayoutName = db.getScreenLayout(getSessionId());
		
		db.closeDatabase();
		
		if(layoutName.equals("")) {
			// If the layout is unknown open the session screen
			AppUtils.launchScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), getSessionId(), sessionLayoutName, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1L, false, false, false, false);
			finishWithCleanup();
		} else {								
			// With finishNow false, restartWithLayout starts a new activity rather than recreating
			// this one.
			restartWithLayout(false, finishNow);
		}
	}
	
	private int countModuleFragments() {
		final List<Fragment> fragments = getSupportFragmentManager().getFragments();
		
		int count = 0;
		
		if(fragments != null) {
			for(final Fragment f : fragments) {
				if(f instanceof ToggleListener) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	private void closeModuleFragments(final boolean hideAll) {
		// Toggles the toggled ones, or all but the first
		
		if(countModuleFragments() > 1) {
			final List<Fragment> fragments2 = getSupportFragmentManager().getFragments();
			
			if(fragments2 != null) {
				// The index counts every attached fragment, not only the toggles. With hideAll
				// false, each toggle after the first fragment in the list is toggled; with hideAll
				// true, only those already toggled are. Nothing happens unless at least two
				// toggles exist.
				int i = 0;
				for(final Fragment f : fragments2) {
					i++;
					
					if(f != null) {
						if(f instanceof ToggleListener) {
							if(((hideAll && ((ToggleListener) f).isToggled()) || (!hideAll && i > 1))) {
								((ToggleListener) f).onToggle();
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Loads end once fragments resume, which lets onSlotChanged run its completion step again.
		isLoading = false;
	}
	
	@Override
	public void onComplete() {
		// Marks the app as closed and finishes without the cleanup used elsewhere.
		AppContextProvider.getInstance().setMabexOpen(false);
		finish();
	}

    private ColorPickerDialog contentHelper;

    private boolean isStopped = false;

    boolean refreshPending;

    boolean autoRefresh = true;

    private LinearLayout topLayout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        long selectedModuleId;
        super.onActivityResult(requestCode, resultCode, data);
        // Results by request code: 3 goes to the active fragment on OK, 15 restarts the screen, 11
        // stores the picked module and rebinds design mode, 10 starts the intercept in mode 4 on
        // OK, and 8 reloads the login state after the intercept.
        if (requestCode == 3 && resultCode == -1) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(AppUtils.getActiveFragmentTag());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 15) {
            onAudioPrepared();
        } else if (requestCode == 11) {
            if (resultCode == -1) {
                // For example, EX_POSN 2 with module 40 sets moduleIds[1] to 40 and its type from
                // EX_SELNTYPE. A missing id or position leaves the slot as it was.
                selectedModuleId = data.getLongExtra("SELECTEDMODULEROWID", -1);
                int contentType = data.getIntExtra("EX_SELNTYPE", -1);
                int slot = data.getIntExtra("EX_POSN", -1);
                if (!(selectedModuleId == -1 || slot == -1)) {
                    setSlot(slot - 1, selectedModuleId, contentType);
                }
                if (designMode2) {
                    setDesignMode(true, false);
                }
            }
        } else if (requestCode == 10 && resultCode == -1) {
            startScreen(4, false, false, false, null, 1);
        } else if (requestCode == 8) {
            // Whatever the result, the sync flags flip, a restart is required and the screen
            // reopens. Only an OK result first reloads the login state and checks the user.
            actionBarShown = true;
            actionBarHidden = false;
            AppPrefs.getInstance().setRestartRequired(true);
            if (resultCode == -1) {
                ListDatabase db = new ListDatabase(this);
                AppUtils.openDatabase(db, null, null);
                if (AppContextProvider.legacyAccount) {
                    AppContextProvider.getInstance().setLoginStateNoId(
                            db.getMiniAppUuid(lastPurchaseId),
                            db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(),
                                    lastPurchaseId, true),
                            db.getMiniAppShareType(lastPurchaseId),
                            db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                } else {
                    if (AppContextProvider.legacyAccount) {
                        AppContextProvider.getInstance().setLoginStateNoId(
                                db.getMiniAppUuid(lastPurchaseId),
                                db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(),
                                        lastPurchaseId, true),
                                db.getMiniAppShareType(lastPurchaseId),
                                db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                    } else {
                        AppContextProvider.getInstance().setLoginState(
                                db.getMiniAppUuid(lastPurchaseId),
                                db.getSharedDbLastSyncVersion(lastPurchaseId),
                                db.findUserByEmail(DriveUtils.AccountStore.loadAccountName(),
                                        lastPurchaseId, true),
                                db.getMiniAppShareType(lastPurchaseId),
                                db.getPropertyBoolean(lastPurchaseId, null, 199, 1));
                    }
                }
                db.closeDatabase();
                // Users not allowed transition 2 are told they are banned and the screen closes.
                if (!MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 2)) {
                    DialogUtils.showShortToast(this, getResources().getString(R.string.mab_general_banned_user_message));
                    ListSession.getInstance().setDirty(true);
                    finishWithCleanup();
                } else {
                    if (data != null) {
                        String extra = data.getStringExtra("EX_MABXSR");
                        if (extra != null) {
                            // A failed file upload cancels a pending APK publish.
                            if (extra.equals("Upload local files failed")) {
                                getIntent().putExtra("EX_APK", false);
                            }
                        }
                    }
                    openSyncTarget(false);
                }
            } else {
                openSyncTarget(false);
            }
        }
    }

    private int computeSize(ListDatabase db) {
        // Maps the stored value of property 80 to an orientation constant through
        // ListEngineConfig.
        return ListEngineConfig.getOptionValue(80, db.getPropertyIntValue(lastPurchaseId, null, 80, 1));
    }

    @Override
    public void onNameChanged(final String name, final long id) {
        // The drawer's user line is refreshed, then the app is published again.
        AppContextProvider.getInstance().getCurrentUser().setDisplayName(name);
        // the drawer's user line shows the new name, as onCreate writes it
        hintView.setText(AppContextProvider.getInstance().getCurrentUser().toString());
        publishAndOpen(1, false);
    }

    @Override
    public void onPasswordChanged() {
        publishAndOpen(1, false);
    }

    @Override
    public void onRegistrationReset() {
        startQuickPublish();
    }

    @Override
    public void onRegistrationComplete() {
        // Clears the log-in request so updateMenuItems hides the user-options item.
        getIntent().putExtra("EX_LOG_REQ", false);
    }

    @Override
    void onAudioPrepared() {
        // Restarts with the current design flag, recreating the activity.
        restartWithLayout(designMode2, true);
    }

    void hideMenuItems() {
        // Records unsaved data, which keeps the close and one-of-many items hidden the next time
        // updateMenuItems runs, and hides them now if the menu exists.
        hasUnsavedData = true;
        if (closeNoscreenItem != null) {
            closeNoscreenItem.setVisible(false);
        }
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        if (logMenuItem != null) {
            logMenuItem.setVisible(false);
        }
    }

    public interface ItemListener {
        void onCancel();

        void onItemSelected(long id);

        void onCancelled2();

        void onItemRemoved(long id);

        void onCancel2();
    }

    @Override
    public void onPositive(String tag, int requestCode, final long selectedModuleId) {
        // Code 11 comes from the uninstall confirm: the app is relabelled and the stored
        // standalone app file opens. Code 12 comes from the sync suggestion and publishes. Other
        // codes do nothing.
        if (requestCode == 11) {
            String appTitle = AppUtils.buildAppLabel(this, AppContextProvider.getInstance().getCurrentUserId());
            AppUtils.setAppLabel(this, appTitle);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            openFile(prefs.getString("standalone_uuid", ""));
        } else if (requestCode == 12) {
            publishAndOpen(3, false);
            return;
        }
    }

    void handleNotification(Intent intent, final String action, long ref) {
        // Each dialog shows at most once at a time, by tag: NOTIFSDLG for notifications and sync
        // suggestions, BUILDDLG for a new build.
        if (getSupportFragmentManager().findFragmentByTag("NOTIFSDLG") == null) {
            if (action.equals(actionNotifsFound) || action.equals(actionSyncSuggest)) {
                String msg = "";
                Bundle args = new Bundle();
                if (action.equals(actionNotifsFound)) {
                    msg = getString(R.string.mab_notif_waiting_message_1);
                } else if (action.equals(actionSyncSuggest)) {
                    msg = getString(R.string.mab_sync_suggest_message_1);
                }
                int code;
                // The dialog code decides the positive action. Without Drive it is 0, on item or
                // design screens 13, and otherwise 12, which onPositive answers by publishing.
                // CNCL false is passed in the first two cases.
                if (!DialogUtils.isDriveEnabled(this)) {
                    msg += " " + getString(R.string.mab_sync_suggest_message_no_drive);
                    code = 0;
                    args.putBoolean("CNCL", false);
                } else if (audioFocusRequested || designMode2) {
                    msg += " " + getString(R.string.mab_sync_suggest_message_3);
                    code = 13;
                    args.putBoolean("CNCL", false);
                } else {
                    if (AppContextProvider.preloadEnabled) {
                        MabPreloadService.startPreloadService();
                    }
                    msg += " " + getString(R.string.mab_sync_suggest_message_2);
                    code = 12;
                }
                try {
                    ConfirmDialogBase dlg = new ConfirmDialogBase(getString(R.string.mab_general_notifs), msg, this, code, lastPurchaseId, false);
                    dlg.setArguments(args);
                    dlg.show(getSupportFragmentManager().beginTransaction(), "NOTIFSDLG");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(actionToFore)) {
                checkAppVersion(false);
            }
        }
        if (getSupportFragmentManager().findFragmentByTag("BUILDDLG") == null) {
            if (action.equals(actionNewBuildSuggest)) {
                try {
                    String msg = MabActivityMainScreen.buildNewBuildMessage(this);
                    Bundle args = new Bundle();
                    ConfirmDialogBase dlg = new ConfirmDialogBase(getString(R.string.mab_general_notifs), msg, this, 19, lastPurchaseId, false);
                    dlg.setArguments(args);
                    dlg.show(getSupportFragmentManager().beginTransaction(), "BUILDDLG");
                    MabProjectVersionNotifsService.showUpdateNotification(AppUtils.isStandaloneBuild(this) ? AppContextProvider.getInstance().getCurrentUserId() : "mabui", msg, getString(R.string.app_name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marking the version as checked stops onSlotChanged and checkAppVersion from
                // asking again.
                AppContextProvider.getInstance().versionChecked = true;
            }
        }
        if (action.equals(actionChatNotif)) {
            MabFCMData data = (MabFCMData) intent.getSerializableExtra("EXTR_FB_DATA");
            if (data != null) {
                data.getGroupId();

                // Forward the message to every module fragment currently placed in a slot
                for (int i = 0; i < 9; i++) {
                    // Chat data goes to every module placed in a set slot that listens for it,
                    // looked up under its bare id tag.
                    if (AppUtils.isSlotSet(layoutSelectionIndices[i])) {
                        long moduleId = moduleIds[i];
                        Fragment fragCheck = getSupportFragmentManager().findFragmentByTag(String.valueOf(moduleId));
                        if (fragCheck instanceof MabFCMData.DataListener) {
                            ((MabFCMData.DataListener) fragCheck).onData(data);
                        }
                    }
                }
            }
        }
        // A high-level action restarts the screen with a new activity.
        if (action.equals(actionHiLevel)) {
            DialogUtils.showShortToast(this, getResources().getString(R.string.mab_general_resetting_screen));
            restartWithLayout(designMode2, false);
        }
    }

    private void checkAppVersion(final boolean silent) {
        // Runs off the main thread. Unless the version has been checked, it compares the installed
        // version name as a number with the newest build record. A standalone build owned by this
        // user on a linked device instead stores or updates its own build record.
        if (AppUtils.isOnline()) {
            AsyncTask task = new AsyncTask<Void, Void, Integer>() {

                private boolean updateAvailable = false;

                @Override
                protected Integer doInBackground(Void... arg0) {
                    if (!isCancelled()) {
                        ListDatabase db = new ListDatabase(getApplicationContext());
                        AppUtils.openDatabase(db, null, null);
                        String checkedVersionString;
                        JSONObject result;
                        if (!AppContextProvider.getInstance().versionChecked) {
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            String version;
                            try {
                                version = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                version = "none";
                            }
                            float floatVersion = Float.valueOf(version);
                            if (AppUtils.isStandaloneBuild(MabActivity.this)) {
                                String ownerEmail = "";
                                String refId = "";
                                result = null;
                                ApkRecord match = null;
                                try {
                                    String jsonResult = db.getPropertyText(lastPurchaseId, null, 250, 1);
                                    result = new JSONObject(jsonResult);

                                    match = ApkRecord.fromJson(result);

                                    if (match != null) {
                                        ownerEmail = match.getOwnerEmail();
                                        refId = match.getUuid();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Without a stored build record, the reference id is the template
                                // property in connection mode 2, else the current user id.
                                if (match == null) {
                                    if (AppUtils.getConnectionMode(getApplicationContext()) == 2) {
                                        refId = db.getPropertyText(lastPurchaseId, null, 198, 1);
                                    } else {
                                        refId = AppContextProvider.getInstance().getCurrentUserId();
                                    }
                                }
                                if (AppContextProvider.getInstance().getCurrentUser().getName().equals(ownerEmail) && (AppUtils.isLinkedDevice(getApplicationContext()))) {
                                    if (match == null) {
                                        checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk(refId));
                                        db.saveProperty(lastPurchaseId, 250, checkedVersionString, 1);
                                    } else {
                                        String apkId = CatalistApi.updateApkVersion(refId, version);
                                        if (!apkId.equals("")) {
                                            AppUtils.setBuildCheckPending(getApplicationContext(), false);
                                        }
                                    }
                                } else {
                                    if (!version.equals("none")) {
                                        try {
                                            checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk(refId));
                                            match = ApkRecord.fromJson(new JSONObject(checkedVersionString));
                                            if ((match != null) && (Float.valueOf(match.getMabVersion()) > floatVersion)) {
                                                updateAvailable = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (AppUtils.isLinkedDevice(getApplicationContext())) {
                                    AppUtils.setBuildCheckPending(getApplicationContext(), false);
                                } else {
                                    if (!version.equals("none")) {
                                        try {
                                            checkedVersionString = ApkRecord.parseFirstJson(CatalistApi.getApk("mabui"));
                                            ApkRecord match = ApkRecord.fromJson(new JSONObject(checkedVersionString));
                                            if ((match != null) && (Float.valueOf(match.getMabVersion()) > floatVersion)) {
                                                updateAvailable = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // Unless silent, the listing version on the server is compared with the
                        // last synced version.
                        if (!silent) {
                            String dbid = db.getSharedDbResId(lastPurchaseId);
                            long v1 = db.getSharedDbLastSyncVersion(lastPurchaseId);
                            db.closeDatabase();
                            long v2 = CatalistApi.getListingVersion(dbid);
                            // Returns 1 when either version is unknown, 3 when the server is
                            // newer, and 2 otherwise or when cancelled.
                            if (v2 == -1 || v1 == -1) return 1;
                            if (v2 > v1) {
                                return 3;
                            }
                        }
                    }
                    return 2;
                }

                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // 1 only shows a toast in dev mode, 3 suggests a sync, and a newer build
                    // suggests an update. When there is no update the version counts as checked.
                    if (result.equals(1)) {
                        if (AppUtils.isDevMode(AppContextProvider.getAppContext())) {
                            DialogUtils.showShortToast(AppContextProvider.getAppContext(), "Dev mode message - error in silent version check");
                        }
                    }

                    if (result.equals(3)) {
                        handleNotification(null, MabBaseActivity.actionSyncSuggest, -1);
                    }
                    if (updateAvailable) {
                        handleNotification(null, MabBaseActivity.actionNewBuildSuggest, -1);
                    } else {
                        AppContextProvider.getInstance().versionChecked = true;
                    }
                    untrackAsyncTask(this);
                }
            };
            trackAsyncTask(task.execute(new Void[0]));
        }
    }

    private void checkUserFolders() {
        // Reports the account and device to the server's folder check. The folders-checked flag is
        // true only for a "success" reply. URL encoding needs a stored account name.
        if (AppUtils.isOnline()) {
            AsyncTask task = new AsyncTask<Void, Void, Boolean>() {

                private String folderResponse = "";

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    if (!isCancelled()) {
                        try {
                            String account = DriveUtils.AccountStore.loadAccountName();
                            String deviceString = "SDK:" + Build.VERSION.SDK_INT + " " + Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL + " (" + Build.ID + ")";
                            folderResponse = CatalistApi.postForText(ServerUrls.getBaseUrl() + "mab_check_user_folders.php?email="
                                    + URLEncoder.encode(account, "UTF-8")
                                    + "&deviceId=" + URLEncoder.encode(AppContextProvider.getDeviceIdOrCreate(), "UTF-8")
                                    + "&deviceString=" + URLEncoder.encode(deviceString, "UTF-8"));
                            if (!folderResponse.equals("success")) {
                                AppUtils.setFoldersChecked(AppContextProvider.getAppContext(), false);
                                return false;
                            }
                            AppUtils.setFoldersChecked(AppContextProvider.getAppContext(), true);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            return false;
                        }
                    }
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    untrackAsyncTask(this);
                }
            };
            trackAsyncTask(task.execute(new Void[0]));
        }
    }

    @Override
    void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        String action = intent.getAction();
        handleNotification(intent, action, -1);
    }

    @Override
    void updateActionBarBackground() {
        super.updateActionBarBackground();
        // A set colour paints the drawer and the content. Colour 0 gives the drawer the theme
        // background and leaves the content as it is.
        if (backgroundColor != 0) {
            if (drawerList != null) {
                AppUtils.setBackground(drawerList, new ColorDrawable(backgroundColor));
            }
            if (mainContentLayout != null) {
                AppUtils.setBackground(mainContentLayout, new ColorDrawable(backgroundColor));
            }
        } else if (drawerList != null) {
            AppUtils.setBackground(drawerList, themeBackgroundDrawable(isLightTheme()));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Backgrounds freed in onStop are loaded again, except when the session is dirty.
        if (!ListSession.getInstance().isDirty()) {
            loadTopBackground();
            loadBottomBackground();
        }
        measureMemoryUsage();
    }

    // Frees the bitmap behind a layout's background before it is replaced or the screen goes away
    private void recycleBackground(ViewGroup group) {
        if (group != null) {
            Drawable background = group.getBackground();
            if (background != null && background instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) background;
                // Only a live bitmap is recycled, and the background is then cleared.
                if (drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
                    AuditLog.logItemIfEnabled(8, 0, "(1)" + Integer.toHexString(drawable.getBitmap().hashCode()), false);
                    drawable.getBitmap().recycle();
                    AppUtils.setBackground(group, null);
                }
            }
        }
        measureMemoryUsage();
    }

    private void recycleBackgrounds() {
        recycleBackground(mainContentLayout);
        recycleBackground(screenContentLayout);
        measureMemoryUsage();
    }

    @Override
    protected void onDestroy() {
        // Cancels tracked tasks, dismisses the dialogs this activity still holds and frees
        // background bitmaps. Dismiss errors are ignored.
        super.onDestroy();
        cancelAllTasks();
        if (contentHelper != null) {
            try {
                contentHelper.dismiss();
            } catch (Exception e1) {}
        }
        if (alertDialog2 != null) {
            try {
                alertDialog2.dismiss();
            } catch (Exception e1) {}
        }
        if (actionDialog != null) {
            try {
                actionDialog.dismiss();
            } catch (Exception e1) {}
        }
        recycleBackgrounds();
    }

    @Override
    protected void onStop() {
        // A finishing screen stops playback with command 3. Tasks are cancelled and bitmaps freed
        // on every stop, and onRestart loads them again.
        isStopped = true;
        super.onStop();
        if (isFinishing()) {
            dispatchPlaybackCommand(3, -1L);
        }
        cancelAllTasks();
        recycleBackgrounds();
    }

    private void loadTopBackground() {
        // The old bitmap is recycled before the new image loads into the same view.
        recycleBackground(mainContentLayout);
        AppUtils.loadImage(this, mainContentLayout, topLayoutTag, -1, null, null, null, null, false, null, false, -1, true, null, false);
        measureMemoryUsage();
    }

    private void loadListBackground() {
        // Skipped when there is no drawer list or no image reference.
        if (drawerList != null && expandableListTag != null && !expandableListTag.equals("")) {
            AppUtils.loadImage(this, drawerList, expandableListTag, -1, null, null, null, null, false, null, false, -1, true, buildOverlayFilter(), true);
        }
    }

    private void loadBottomBackground() {
        recycleBackground(screenContentLayout);
        AppUtils.loadImage(this, screenContentLayout, bottomLayoutTag, -1, null, null, null, null, false, null, false, -1, true, null, false);
        measureMemoryUsage();
    }

    // Memory figures in MB, only computed in dev mode
    private void measureMemoryUsage() {
        if (AppUtils.isDevMode(this)) {
            Runtime runtime = Runtime.getRuntime();
            long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long maxMb = runtime.maxMemory() / 1048576L;
        }
    }

    public interface SimpleCallback {
        void onConfirm();
    }

   private MenuItem leadingMenuItem;

   @Override
   int[] getDefaultIds() {
      // For configuring actions 44, 45, 58 and 59, collects AppUtils.getLayoutIds for every filled
      // slot's type, keeping only the first copy of each id in order. Action 48 takes
      // buildCodeList. Every other action returns an empty array.
      int action = resolveDialogAction(false);
      boolean configuring = action == 44 || action == 45 || action == 58 || action == 59;
      int[] ids = new int[] {};
      if (configuring) {
         for (int i = 0; i < moduleIds.length; i++) {
            long id = moduleIds[i];
            int layoutId = layoutSelectionIndices[i];
            if (id != -1 && layoutId != -99999) {
               ids = ArrayUtils.concat(ids, AppUtils.getLayoutIds(layoutId));
            }
         }
         // For example, slots giving {3, 5} and {5, 7} end as {3, 5, 7}.
         ArrayList<Integer> idList = new ArrayList<Integer>(); // strip out duplicates
         for (int i = 0; i < ids.length; i++) {
            if (!idList.contains(ids[i])) {
               idList.add(ids[i]);
            }
         }
         ids = new int[idList.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = idList.get(i);
         }
      } else if (action == 48) {
         ArrayList<Integer> codeSet = buildCodeList();
         ids = new int[codeSet.size()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = codeSet.get(i);
         }
      }
      return ids;
   }

   private void addIfVisible(MenuItem item, ArrayList<MenuItem> list) {
      if (item != null && item.isVisible()) {
         list.add(item);
      }
   }

   @Override
   int[] collectSelectedIds(ArrayList<String> ids) {
      // Collects the visible menu items in a fixed order. It appends each title to ids and returns
      // their action codes from toCode at the same positions.
      ArrayList<MenuItem> items = new ArrayList<>();
      addIfVisible(leadingMenuItem, items);
      addIfVisible(mabexDoneItem, items);
      addIfVisible(menuAdminOnly, items);
      addIfVisible(menuOpen, items);
      addIfVisible(menuOpenAlt, items);
      addIfVisible(discardChangesItem, items);
      addIfVisible(closeNoscreenItem, items);
      addIfVisible(menuItem, items);
      addIfVisible(logMenuItem, items);
      addIfVisible(designModeItem, items);
      addIfVisible(leaveDesignModeItem, items);
      addIfVisible(mabUpgradeItem, items);
      addIfVisible(contextHelpItem, items);
      addIfVisible(mabSearchItem, items);
      addIfVisible(hiLevelItem, items);
      addIfVisible(enterLayoutSelectItem, items);
      addIfVisible(cancelSelectLayoutItem, items);
      addIfVisible(menuLinkAdd, items);
      addIfVisible(menuSetupB, items);
      addIfVisible(menuToolsA, items);
      addIfVisible(menuToolsB, items);
      addIfVisible(menuSetupG, items);
      addIfVisible(menuPublishLast, items);
      addIfVisible(menuSetupA, items);
      addIfVisible(manageScreensItem, items);
      addIfVisible(menuSetupC, items);
      addIfVisible(manageSubscreensItem, items);
      addIfVisible(deleteScreenItem, items);
      addIfVisible(menuLogAdd, items);
      addIfVisible(menuRefresh, items);
      addIfVisible(menuLogView, items);
      addIfVisible(menuLogExport, items);
      addIfVisible(menuLogEdit, items);
      addIfVisible(joinUserGroupsItem, items);
      addIfVisible(joinAsMemberItem, items);
      addIfVisible(deleteMembershipItem, items);
      addIfVisible(menuHidden1, items);
      addIfVisible(createMabexItem, items);
      addIfVisible(menuExportLog, items);
      addIfVisible(deauthoriseItem, items);
      addIfVisible(menuDelete, items);
      addIfVisible(menuOwnerAction, items);
      addIfVisible(menuPrivate, items);
      addIfVisible(menuPublish, items);
      addIfVisible(menuArchive, items);
      addIfVisible(menuCreateAlt, items);
      addIfVisible(changeShareTypeItem, items);
      addIfVisible(menuDesignOn, items);
      addIfVisible(menuDesignOff, items);
      addIfVisible(menuOwnerOnly, items);
      addIfVisible(menuPosition, items);
      addIfVisible(enableGoogleDriveItem, items);
      addIfVisible(disableGoogleDriveItem, items);
      addIfVisible(displayAppInfoItem, items);
      addIfVisible(legalItem, items);
      addIfVisible(licensesItem, items);
      addIfVisible(termsAndPrivacyItem, items);
      addIfVisible(menuRename, items);
      addIfVisible(menuPrint, items);
      addIfVisible(mabExportItem, items);
      addIfVisible(mabImportItem, items);
      addIfVisible(menuHelp, items);

      int[] codes = new int[items.size()];
      for (int i = 0; i < codes.length; i++) {
         codes[i] = toCode(items.get(i));
         ids.add(items.get(i).getTitle().toString());
      }
      return codes;
   }

   private ArrayList<Integer> buildCodeList() {
      ArrayList<Integer> codeList = new ArrayList<>();
      resolveDialogAction(false);
      return codeList;
   }

   private int toCode(MenuItem item) {
      // Maps a menu item id to its action code. Ids not listed give 0.
      int action = 51;
      int i = item.getItemId();
      if (i == R.id.menu_leave_design_mode) {
         action = 13;
      } else if (i == R.id.menu_studio_done) {
         action = 36;
      } else if (i == R.id.menu_share_miniapp) {
         action = 49;
      } else if (i == R.id.menu_publish_miniapp) {
         action = 89;
      } else if (i == R.id.menu_design_mode) {
         action = 35;
      } else if (i == R.id.menu_context_help) {
         action = 8;
      } else if (i == R.id.menu_user_management) {
         action = 54;
      } else if (i == R.id.menu_legal) {
         action = 93;
      } else if (i == R.id.menu_licenses) {
         action = 59;
      } else if (i == R.id.menu_terms_and_privacy) {
         action = 60;
      } else if (i == R.id.menu_system) {
         action = 15;
      } else if (i == R.id.menu_view) {
         action = 123;
      } else if (i == R.id.menu_settings) {
         action = 68;
      } else if (i == R.id.menu_display_app_info) {
         action = 31;
      } else if (i == R.id.menu_view_as_member) {
         action = 90;
      } else if (i == R.id.menu_view_as_guest) {
         action = 91;
      } else if (i == R.id.menu_tut_mode) {
         action = 64;
      } else if (i == R.id.menu_tut_mode_off) {
         action = 66;
      } else if (i == R.id.menu_tut_mode_on) {
         action = 65;
      } else if (i == R.id.menu_tut_mode_restart) {
         action = 22;
      } else if (i == R.id.menu_mab_search) {
         action = 16;
      } else if (i == R.id.menu_mab_upgrade) {
         action = 14;
      } else if (i == R.id.menu_enter_layout_select_mode) {
         action = 39;
      } else if (i == R.id.menu_hi_level) {
         action = 105;
      } else if (i == R.id.menu_miniapp_properties) {
         action = 50;
      } else if (i == R.id.menu_screens) {
         action = 17;
      } else if (i == R.id.menu_new_screen) {
         action = 41;
      } else if (i == R.id.menu_new_screen_2) {
         action = 100;
      } else if (i == R.id.menu_manage_screens) {
         action = 44;
      } else if (i == R.id.menu_new_subscreen) {
         action = 42;
      } else if (i == R.id.menu_manage_subscreens) {
         action = 45;
      } else if (i == R.id.menu_screen_properties) {
         action = 51;
      } else if (i == R.id.menu_rename_screen) {
         action = 46;
      } else if (i == R.id.menu_delete_screen) {
         action = 43;
      } else if (i == R.id.menu_user_options) {
         action = 27;
      } else if (i == R.id.menu_user_name_change) {
         action = 34;
      } else if (i == R.id.menu_user_pwd_change) {
         action = 33;
      } else if (i == R.id.menu_user_groups) {
         action = 56;
      } else if (i == R.id.menu_join_user_groups) {
         action = 32;
      } else if (i == R.id.menu_user_notifs) {
         action = 55;
      } else if (i == R.id.menu_change_share_type) {
         action = 28;
      } else if (i == R.id.menu_private_to_public) {
         action = 26;
      } else if (i == R.id.menu_public_to_private) {
         action = 25;
      } else if (i == R.id.menu_to_studio) {
         action = 122;
      } else if (i == R.id.menu_mabex_done) {
         action = 37;
      } else if (i == R.id.menu_sync_mabex) {
         action = 53;
      } else if (i == R.id.menu_discard_unsaved_changes) {
         action = 52;
      } else if (i == R.id.menu_close_noscreen_mode) {
         action = 47;
      } else if (i == R.id.menu_delete_one_of_many) {
         action = 48;
      } else if (i == R.id.menu_move_one_of_many) {
         action = 92;
      } else if (i == R.id.menu_cancel_select_layout) {
         action = 40;
      } else if (i == R.id.menu_select_layout) {
         action = 38;
      } else if (i == R.id.menu_report_content) {
         action = 86;
      } else if (i == R.id.menu_disable_google_drive) {
         action = 87;
      } else if (i == R.id.menu_enable_google_drive) {
         action = 88;
      } else {
         action = 0;
      }
      return action;
   }

   @Override
   String getDismissSuffix(final int action) {
      String suffix = "";
      // Design mode gives no suffix. Signed-in users then get their user id appended, so
      // dismissals are kept per user.
      if (!designMode2) {
         switch (action) {
            // Busy screens are keyed by viewSetBaseId with prefix "v", others by screenId with
            // prefix "s"; e.g. screen 12 not busy gives "s12".
            case 44: case 58: case 64: suffix += busy ? "v" + viewSetBaseId : "s" + screenId;
               break;
            // Item actions use the module type index; for example, type 3 gives "n3".
            case 45: case 59: suffix += "n" + activeModuleIndex;
               break;
         }
         if (!suffix.equals("") && AppContextProvider.getInstance().isSignedIn()) {
            suffix += AppContextProvider.getInstance().getCurrentUserId();
         }
      }
      return suffix;
   }

   @Override
   int resolveDialogAction(boolean overlay) {
      // Chooses the dialog action by priority: open drawer, design mode, item screen, then busy or
      // normal screen. Owners, those allowed transition 0, get their own codes.
      boolean unlockStudio = MabUser.isAllowedTransition(accessLevel, 0);
      if (isDrawerOpen()) {
         return overlay ? -1
           : unlockStudio ? 63
           : 56;
      }
      if (designMode2) {
         return overlay ? -1
           : isPublished ? 48
           : 46;
      }
      if (audioFocusRequested) {
         return overlay ? -1
           : unlockStudio ?  59
           : 45;
      }
      // With overlay only the normal-screen case gives 64; every earlier case gives -1. For
      // example, a busy screen for an owner without overlay gives 59.
      return overlay ? 64
        : busy ? unlockStudio ? 59 : 45
        : unlockStudio ? 58 : 44;
   }

   private void setSlot (int slot, long id, int selectionIndex) {
      // slot is zero-based: position n is slot n - 1.
      moduleIds[slot] = id;
      layoutSelectionIndices[slot] = selectionIndex;
   }

   @Override
   String getLogSuffix() {
      return "MabActivity:" + cachedLayoutKey;
   }

   @Override
   String getBannerMessage() {
      // null hides the banner in design mode and on item screens.
      return !designMode2 && !audioFocusRequested ? bannerMessage : null;
   }

   @Override
   String getPrimaryProductId() {
      // Gives the action bar title while the drawer is closed and design mode is off; otherwise
      // null.
      return !isDrawerOpen() && !designMode2 ? getSupportActionBar().getTitle().toString() : null;
   }

   @Override
   public void onRangeSelected(int startOffset, int endOffset) {
      // Marks the session dirty and loading, then closes, the same way a dirty session does in
      // onCreate.
      ListSession.getInstance().setDirty(true);
      AppPrefs.getInstance().setLoading(true);
      finishWithCleanup();
   }

   @Override
   public void onRangeDeselected(int startOffset, int endOffset) {
      maybeShowDialog(false, false);
      maybeShowDialog(false, true);
   }

   String welcomePrefsName() {
      // One preference file per user, so each user dismisses the welcome dialog separately.
      return AppContextProvider.getInstance().getCurrentUserId() + "_welcome_done";
   }

   @Override
   void onDismissRequested(boolean show) {
      // Reads as show, or (startup dialogs allowed and design mode off). Title and text come from
      // properties 176 and 177.
      if (show || shouldShowStartupDialogs() && !designMode2) {
         boolean welcomeDone = getSharedPreferences(welcomePrefsName(), Context.MODE_PRIVATE).getBoolean("done", false);
         // Without show, the dialog appears only until the user picks the stop-displaying button,
         // which stores "done" as true in preferences named per user by welcomePrefsName().
         if (show || !welcomeDone) {
            ListDatabase db = new ListDatabase(this);
            AppUtils.openDatabase(db, null, null);
            String title = db.getPropertyText(lastPurchaseId, null, 176, 1);
            String text = db.getPropertyText(lastPurchaseId, null, 177, 1);
            // A forced show with text resets the done flag, so the welcome returns on later
            // launches.
            if (show && (text != null && !text.equals(""))) {
               getSharedPreferences(welcomePrefsName(), Context.MODE_PRIVATE).edit().putBoolean("done", false).commit();
            }
            // Without forcing, empty text shows nothing.
            if (show || (text != null && !text.equals(""))) {
               AlertDialog.Builder builder = new AlertDialog.Builder(this, isLightTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
               builder.setMessage(text);

               if (title != null && !title.equals("")) {
                  builder.setTitle(title);
               }
               builder.setCancelable(true);
               builder.setPositiveButton(getString(R.string.general_close), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
               });
               builder.setNegativeButton(getString(R.string.intro_screen_stop_displaying), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     getSharedPreferences(welcomePrefsName(), Context.MODE_PRIVATE).edit().putBoolean("done", true).commit();
                  }
               });
               alertDialog = builder.create();
               try {
                  alertDialog.show();
               } catch (Exception e) {
               }
            }
            db.closeDatabase();
         }
      }
   }

   void addPlaylistMenuItem(String title, int groupId, final List<ListItem> items, int itemId) {
      // Adds a menu entry that opens media preparation for the items in playlist slideshow mode.
      // Item id 1 prefixes the download caption.
      if (optionsMenu != null) {
         // add the item only once
         boolean exists = false;
         // The group id and item id pair identifies an existing entry, so repeated calls add it
         // only once.
         for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem item = optionsMenu.getItem(i);
            if (item.getGroupId() == groupId && item.getItemId() == itemId) {
               exists = true;
               break;
            }
         }
         if (!exists) {
            String prefix = itemId == 1 ? getString(R.string.mab_download_cache_media) + " " : "";
            optionsMenu.add(groupId, itemId, 0, prefix + title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem clickedItem) {
                  if (items != null) {
                     ListSession.getInstance().setDisplayItems(items);
                     Intent intent = new Intent(MabActivity.this, MabActivityPrepareMedia.class);
                     intent.putExtra("SLIDESHOWMODE", true);
                     intent.putExtra("PLAYLISTMODE", true);
                     intent.putExtra("ISLIGHTTHEME", isLightTheme());
                     ListSession.getInstance().setDisplayItems(items);
                     startActivity(intent);
                  }
                  return true;
               }
            });
         }
      }
   }

   @Override
   void onSyncBroadcast(Intent intent) {
      // EXTRA_ITEM_ID arrives as text and is parsed to a long; a missing value gives -1.
      super.onSyncBroadcast(intent);
      handleNotification(null, intent.getAction(),
        intent.getStringExtra(MabAudioNotifsReceiver.EXTRA_ITEM_ID) == null ? -1L
        : Long.valueOf(intent.getStringExtra(MabAudioNotifsReceiver.EXTRA_ITEM_ID)).longValue());
   }

   @Override
   public void onCompleted() {
      // Closes only modules that are toggled.
      closeModuleFragments(true);
   }

   @Override
   protected void onStart () {
      super.onStart();
      // Only the session screen marks the app as open.
      if (editable2) {
         AppContextProvider.getInstance().setMabexOpen(true);
         if (drawerEnabled) {
         }
      }
   }

   public static void showModuleInfo (FragmentActivity activity, int position) {
      try {
         ConfirmDialogBase confirmDialog = new ConfirmDialogBase();
         confirmDialog.setCancelable(true);
         // position is an index into both the names and descriptions arrays.
         confirmDialog.setTitle(activity.getResources().getStringArray(R.array.mab_module_names)[position]);
         confirmDialog.setMessage(activity.getResources().getStringArray(R.array.mab_module_descriptions)[position]);
         confirmDialog.setShowNegativeButton(false);
         confirmDialog.show(activity.getSupportFragmentManager(), "MODINF");
      } catch (Exception e) {
      }
   }

   @Override
   void onAdLayoutReady () {
      // Refreshes every BaseFragment that reports it needs a refresh.
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
         if (fragment instanceof BaseFragment && ((BaseFragment)fragment).isRefreshNeeded()) {
            ((BaseFragment)fragment).refreshContent();
         }
      }
   }

   @Override
   public View onCreateView(View parent, String name, Context context, AttributeSet attributeSet) {
      // Styles overflow menu rows as they inflate. Rows past the first menuOffset get the drawer
      // image, or the solid background colour when no image is set. overlayCounter counts every
      // row and is reset when the panel closes.
      if (name.equals("androidx.appcompat.view.menu.ListMenuItemView")) {
         if (parent.getParent() instanceof FrameLayout) {
            if (expandableListTag != null && !expandableListTag.equals("")) {
               overlayCounter++;
               if (overlayCounter >= menuOffset) {
                  AppUtils.loadImage(MabActivity.this, (FrameLayout)parent.getParent(), expandableListTag, 400, null, null, null, null, false, null, false, -1, false, buildOverlayFilter(), false);
               }
            } else if (backgroundColor != 0) {
               ((View)parent.getParent()).setBackgroundColor(backgroundColor);
            }
         }
      }
      return super.onCreateView(parent, name, context, attributeSet);
   }

   private PorterDuffColorFilter buildOverlayFilter () {
      // Light themes lighten with the light semi-transparent colour; dark themes darken with the
      // standard one.
      return new PorterDuffColorFilter(getResources().getColor(isLightTheme() ? R.color.mab_std_semi_trans_bg_light_theme : R.color.mab_std_semi_trans_bg), isLightTheme() ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.DARKEN);
   }

    private int activeModuleType;

	private void initPanelLayout()
	{
		
	}

	private void resetState() {
		
	}

	private int designPropertiesViewId(int inPosn) {
		// Maps a position to its design properties container id. Any other number gives 0, which
		// findViewById treats as missing.
		int viewId = 0;
		if (inPosn == 1) {
			viewId = R.id.ll_ma_design_properties_posn_1;
		} else if (inPosn == 2) {
			viewId = R.id.ll_ma_design_properties_posn_2;
		} else if (inPosn == 3) {
			viewId = R.id.ll_ma_design_properties_posn_3;
		} else if (inPosn == 4) {
			viewId = R.id.ll_ma_design_properties_posn_4;
		} else if (inPosn == 5) {
			viewId = R.id.ll_ma_design_properties_posn_5;
		} else if (inPosn == 6) {
			viewId = R.id.ll_ma_design_properties_posn_6;
		} else if (inPosn == 7) {
			viewId = R.id.ll_ma_design_properties_posn_7;
		} else if (inPosn == 8) {
			viewId = R.id.ll_ma_design_properties_posn_8;
		} else if (inPosn == 9) {
			viewId = R.id.ll_ma_design_properties_posn_9;
		}
		return viewId;
	}

	private void resetSlot(int inPosn, int inFirst) 
	{
		
	}

	private int positionViewId(int inPosn) 
	{
		// Maps a position to its slot view id. Any other number gives 0.
		int viewId = 0;
		switch (inPosn) {
		case 1:
			viewId = R.id.ll_ma_position_1;
			break;
		case 2:
			viewId = R.id.ll_ma_position_2;
			break;
		case 3:
			viewId = R.id.ll_ma_position_3;
			break;
		case 4:
			viewId = R.id.ll_ma_position_4;
			break;
		case 5:
			viewId = R.id.ll_ma_position_5;
			break;
		case 6:
			viewId = R.id.ll_ma_position_6;
			break;
		case 7:
			viewId = R.id.ll_ma_position_7;
			break;
		case 8:
			viewId = R.id.ll_ma_position_8;
			break;
		case 9:
			viewId = R.id.ll_ma_position_9;
			break;
		}
		return viewId;
	}

	private class ScreenListLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Builds the drawer groups off the main thread: one header per visible screen with its
		 * sub-screen children, plus an optional shared-apps group. items and groups are parallel
		 * lists, and onPostExecute hands both to a DrawerListAdapter.
		 */
		private ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
		private ArrayList<ArrayList<DrawerItem>> groups = new ArrayList<ArrayList<DrawerItem>>();

		public ScreenListLoadTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			trackAsyncTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = true;
			if (!isCancelled()) {
				// A failure loading shared apps ends the task with false, and the old adapter
				// stays.
				try {
					loadSharedMaps();						
				} catch (Exception e) {
					return false;
				}
			    ListDatabase dbHelper = new ListDatabase(MabActivity.this);
			    AppUtils.openDatabase(dbHelper, null, null);
			    Cursor cursor = dbHelper.queryScreensWithProperties(Integer.valueOf((int) MabActivity.this.lastPurchaseId), false);
			    // An empty screen list reports failure, and the old adapter stays.
			    if (cursor.moveToFirst()) {
			    	for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
			    		Integer isPublicApp = cursor.getInt(cursor.getColumnIndex("mapp_screen_property_boolean"));
			    		boolean accessAllowed = true;
			    		// Screens whose property 168 is set are hidden from users below owner
			    		// level.
			    		if (dbHelper.getPropertyBoolean(cursor.getInt(cursor.getColumnIndex("_id")), null, 168, 2) &&
			    				!MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0)) accessAllowed = false; 
			    		// Screens are listed in design mode, or when access is allowed and the screen property is set
			    		if (designMode2 || (accessAllowed && (isPublicApp.equals(null) || isPublicApp.equals(new Integer(1))))) {
			    			if (!isCancelled()) {
					    		String imgFile = dbHelper.getScreenTextProperty(cursor.getInt(cursor.getColumnIndex("_id")));					    		
					    		int imgId = getResources().getIdentifier(imgFile, "drawable", getPackageName());
					    		ArrayList<DrawerItem> children = new ArrayList<DrawerItem>();
					    		if (screens != null) {
					    			Iterator<MabScreen> it = screens.iterator();
					    			while (it.hasNext()) {
					    				MabScreen screen = it.next();
					    				if (designMode2 || screen.isVisible()) {
						    				// Children are matched to this header by the parent
						    				// screen id that readScreens stored in the timestamp
						    				// field.
						    				if (screen.getTimestamp() == cursor.getInt(cursor.getColumnIndex("_id"))) {
						    		    		String childImgFile = dbHelper.getScreenTextProperty(Integer.valueOf((int) screen.getScreenId()));
						    		    		int childImgId = getResources().getIdentifier(childImgFile, "drawable", getPackageName());
						    					children.add(new DrawerItem((int) screen.getScreenId(),  
						    							screen.getTitle(), screen.getSubtitle(), 
						    							childImgId, true, true, null, 
						    						null, (int) screen.getTimestamp()));				    		    				
						    				}
					    				}
					    			}
					    		}
					    		// A header and its children are added together, so items and
					    		// groups stay index-aligned.
					    		items.add(new DrawerItem(cursor.getInt(cursor.getColumnIndex("_id")), 
					    				cursor.getString(cursor.getColumnIndex("mapp_screen_title")),
			    						cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen")), imgId,
					    						false, false, null, null, -1));
					    		groups.add(children);
			    			}
			    		} 
			    	} 
			    } else success = false;
				cursor.close();
				dbHelper.closeDatabase();					
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (!isCancelled()) {
				if (success) {
					// A new adapter replaces the old one on each load.
					DrawerListAdapter listAdapter = new DrawerListAdapter(items, groups);
					drawerList.setAdapter(listAdapter);					
					listAdapter.notifyDataSetChanged();
					drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							onDrawerItemClick(parent, v, groupPosition, id, false);
							return true;
						}
					});
					drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition,  long id) {
							// Searches the adapter's flat items for the clicked id. The child
							// animates only when it belongs to the current screen and the current
							// screen is not itself a child row.
							int count = parent.getAdapter().getCount();
							boolean published = false;
							for(int pos = 0; pos < count; pos++)
								{
									DrawerItem item = (DrawerItem) parent.getAdapter().getItem(pos);
									if (item.id == id) {
										 published = item.isHidden() && item.index == screenId;
										 break;
									}
								}
							onDrawerItemClick(parent, v, groupPosition, id, (!hasOptionsMenu && published));
							return true;
						}
					});
					if (actionBar != null ) actionBar.setTitle(buildTitle());
					hasOptionsMenu = false;
					// Finds the group that holds the current screen as a child and expands it.
					// hasOptionsMenu records whether such a group was found.
					int idx = 0;
					Iterator<ArrayList<DrawerItem>> it = groups.iterator();
					while (it.hasNext()) {
						Iterator<DrawerItem> itt = it.next().iterator();
						while (itt.hasNext()) {
							DrawerItem theItem = itt.next();
							if (theItem.key == null && theItem.id == screenId) {
						    	hasOptionsMenu = true;
						    	break;
							}
						}
						if (hasOptionsMenu) break;
						idx++;
					}
					if (hasOptionsMenu) drawerList.expandGroup(idx);
				}
			}
			untrackAsyncTask(this);
		}

		void loadSharedMaps() {
			// For apps with a shared resource id, opens each extracted database file in the
			// database folder and keeps those with a shareable share type. It adds one row per app
			// whose uuid is not the current user id, under a header keyed "MABEXS". The kept
			// databases and cursors are closed after use.
			if (sharedResId != null) {
		       String baseDir =  AppUtils.getDatabaseFolder((Context) MabActivity.this);
				ArrayList<String> files = AppUtils.listFiles(baseDir, "", 
						MabActivity.this.getResources().getString(R.string.mab_extracted_database_file_extension), false, false);
				ArrayList<QueryResult> optionList = new ArrayList<QueryResult>();
				Iterator<String> it = files.iterator();
		    	while (it.hasNext()) {
		    		String fileFull = it.next();
				    ListDatabase dbHelper = new ListDatabase(MabActivity.this);
				    AppUtils.openDatabase(dbHelper, fileFull, true);
				    Cursor cursor = dbHelper.getMiniAppDetails(true, -1);
				    if (cursor.moveToFirst()) {
				    	if (AppUtils.isShareableType(cursor.getInt(cursor.getColumnIndex("mapp_share_type")))) {
				    		optionList.add(new QueryResult(dbHelper, cursor, fileFull));
				    	} //if shareable type	    	   
				    }
				} // for all database defs in the directory
		    	ArrayList<DrawerItem> grandChildren = new ArrayList<DrawerItem>();
		    	Iterator<QueryResult> itt = optionList.iterator();  
		    	while (itt.hasNext()) {
		    		QueryResult item = itt.next();
		    		long myAppId = item.getCursor().getLong(item.getCursor().getColumnIndex("mapp_screen_mapp_id"));
		            String theUuid = item.database.getMiniAppUuid(myAppId);
		    		// The cursor is moved back to its first row before its values are read.
		    		if (item.getCursor().moveToFirst() && !theUuid.equals(AppContextProvider.getInstance().getCurrentUserId())) {
			    		String imgFile = item.database.getPropertyText(myAppId, null, 50, 1);
			    		int imgId = getResources().getIdentifier(imgFile, "drawable", getPackageName());
			    		String heading = item.database.getPropertyText(myAppId, null, 4, 1);
			    		String role = item.database.getPropertyText(myAppId, null, 192, 1);
	               		grandChildren.add(new DrawerItem(item.getCursor().getInt(item.getCursor().getColumnIndex("mapp_screen_id")), 
	    					heading, item.getCursor().getString(item.getCursor().getColumnIndex("mapp_screen_layout_screen")), 
	    					imgId, true, true, theUuid, role, -1));
		    		}
		    		item.getDatabase().closeDatabase();
		    		item.getCursor().close();	    		
		    	}
		    	// The shared header is added only when it has at least one app.
		    	if (grandChildren.size() > 0) {
		    		items.add(new DrawerItem(0,getResources().getString(R.string.mab_switch_shared), null, 0, false, false, "MABEXS", null, -1));
		    		groups.add(grandChildren);
		    	}
			}
		}
	} //end of ScreenListLoadTask

	private class ModuleLoadTask extends AsyncTask<Void, Void, Boolean> {
		int screenPosition;
		int position;
		long requestedId = -1;
		long mapId = -1;
		int moduleType = -99999;
		String mapIdText = "";
		Fragment fragment;
		private boolean noUserEdit;

		boolean fromCurrent;
		ListDatabase dbHelper;
		boolean forceLoad;

		public ModuleLoadTask(ListMarker parent, int inSlot, int inPosn,
				boolean inForce, long reqModuleId, boolean inCurrent,
				boolean inUserInputActive) {
			// Background counterpart of loadModule, sending the same argument bundle. The fragment
			// is built off the main thread and placed in onPostExecute. onSlotChanged runs after
			// success, failure and cancellation, so the load count always advances.
			super();
			if (!isCancelled()) {
				screenPosition = inSlot;
				position = inPosn;
				requestedId = reqModuleId;
				fromCurrent = inCurrent;
			    this.noUserEdit =inUserInputActive;
			    dbHelper = new ListDatabase(MabActivity.this);
			    forceLoad =inForce;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The connection opens on the main thread before the work starts, and is closed in
			// onPostExecute or onCancelled.
			AppUtils.openDatabase(dbHelper, null, null);
			trackAsyncTask(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
		    if (!isCancelled()) {
				boolean failed = false;
				if (requestedId != -1)
					mapId = requestedId;
				else if (fromCurrent)
					mapId = activeModuleId;
				else
					mapId = dbHelper
							.getModuleIdAt(screenId, screenPosition);
				if (mapId != -1) {
					// -2 and -3 mark a module that is not yet saved
					if (mapId == -2L
							|| mapId == -3L)
						moduleType = activeModuleIndex;
					else
						moduleType = dbHelper
								.getModuleType(mapId);
					// The slot is recorded before the fragment is built, as in loadModule.
					setSlot(screenPosition - 1, mapId, moduleType);
					mapIdText = ((Long) mapId).toString();
					boolean wrapHeightSaved = false;
					// Slots that wrap their height always get a new fragment.
					wrapHeightSaved = (getSlotLayout(screenPosition).getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT);
					if (wrapHeightSaved)
						forceLoad = true;
					if (forceLoad || getSupportFragmentManager().findFragmentByTag(mapIdText) == null) {
						if (moduleType != -99999) {
							if (AppUtils.isListModuleType(moduleType)) selectedIds[screenPosition - 1] = mapId;
							Bundle args = new Bundle();
							args.putLong("ARG_F_I_ID",
									filterItemId != -1L ? filterItemId : dbHelper.getModuleListItemId(mapId));
							args.putInt("ARG_M_T",
									moduleType);
							args.putLong("ARG_M_ID", mapId);
							args.putLong("ARG_A_ID", lastPurchaseId);
							args.putLong("ARG_S_ID", screenId);
							args.putBoolean("ARG_I_S_M",
									false);
							args.putBoolean("ARG_I_I_O_O_M",
									isOneOfMany);
							args.putInt("ARG_T_T",
									displayMode);
							args.putLong("ARG_N_S_I_ID", lastId);
							args.putLong("ARG_B_S_ID", viewSetBaseId);
							args.putBoolean("ARG_S_I_V", busy);
							args.putBoolean("ARG_H_K",
									fromCurrent);
							args.putBoolean("ARG_NO_U_EDIT",
									noUserEdit);
							args.putBoolean("ARG_W_H",
									wrapHeightSaved);
							if (mapId == -2L || mapId == -3L) 
								args.putBundle("ARG_I_P", savedState);

							fragment = AppUtils
									.createModuleFragment(
											moduleType, true, false);
							if (fragment == null)
								failed = true;
							else {
								fragment.setArguments(args);

							}
						} else
							failed = true;
					}
				}
				return !failed;
		    } else return false;
		}

		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {	
				super.onPostExecute(result);
				if (!result)
					DialogUtils
							.showLongToast(
									AppContextProvider.getAppContext(),
									"Sorry - error loading module type "
											+ moduleType);
				else {
					if (mapId != -1) {
						removePositionLabel(screenPosition, position);
						if (fragment != null && !MabActivity.this.isFinishing()) { 
							try {
                               // Type 63 is placed only while its position is not yet marked as
                               // loaded; every other type replaces its slot.
                               if (moduleType != 63 || !pageLoaded[screenPosition - 1]) {
								FragmentTransaction trans = getSupportFragmentManager()
										.beginTransaction();
								trans.setCustomAnimations(R.anim.fade_in_slow,
										R.anim.fade_out_slow);
								trans.replace(position,
										fragment, mapIdText)
										.commit();
                               }
							} catch (IllegalStateException e) {
             					Log.e("MabActivity",
									"Fragment trasaction error - probably called after save instance state");
								
							}
						}
					} else
						addPositionLabel(screenPosition, position);
				}
				if (dbHelper != null)
					dbHelper.closeDatabase();
			}
			untrackAsyncTask(this);
			// Reported only for loads without an explicit module id, matching loadModule.
			onSlotChanged(screenPosition, moduleType, requestedId == -1);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dbHelper != null)
				dbHelper.closeDatabase();
			
			untrackAsyncTask(this);
			onSlotChanged(screenPosition, moduleType, requestedId == -1);
		}

	} //end of ModuleLoadTask

	public class DrawerListAdapter extends BaseExpandableListAdapter {

		private ArrayList<DrawerItem> headerItems;
		private ArrayList<ArrayList<DrawerItem>> childGroups;
		private LayoutInflater inflater;
		int collapseIconId = 0;
		int expandIconId = 0;
		int selectedColorId = 0;
		private ArrayList<DrawerItem> sharedItems;
		
		public DrawerListAdapter(ArrayList<DrawerItem> items,
				ArrayList<ArrayList<DrawerItem>> groups) {
			super();
			this.headerItems = items;
			this.childGroups = groups;
			// Reads the collapse icon, expand icon and selected row colour from the theme in one
			// call, then recycles the array.
			TypedArray a = getTheme()
					.obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon, R.attr.Clst_list_expand_icon, R.attr.Mab_nav_panel_selected_color});
					collapseIconId = a.getResourceId(0,0);
					expandIconId = a.getResourceId(1, 0);
					selectedColorId = a.getResourceId(2, 0);
					a.recycle();
			inflater = (LayoutInflater) MabActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return childGroups.get(groupPosition).get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childGroups.get(groupPosition).get(childPosition).id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			sharedItems = childGroups.get(groupPosition);
			DrawerItem item = sharedItems.get(childPosition);
			return bindDrawerItem(R.layout.mab_drawer_list_item, inflater, item, groupPosition, convertView, parent, selectedColorId);

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Gives 0 for a header with no matching child list.
			return groupPosition < childGroups.size() ? childGroups.get(groupPosition).size(): 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return headerItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return headerItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return headerItems.get(groupPosition).id;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded,
					View view, final ViewGroup parent) {
					final DrawerItem item = (DrawerItem) headerItems.get(groupPosition);

					view = bindDrawerItem(R.layout.mab_drawer_expandable_list_item, inflater, item, groupPosition, view, parent, selectedColorId);

					ImageView arrow = (ImageView) view.findViewById(R.id.left_menu_list_header_arrow);
					arrow.setFocusable(false);
					// The arrow shows only for groups with children and toggles the group itself,
					// because row clicks go to onDrawerItemClick.
					if (getChildrenCount(groupPosition) > 0)	{
							arrow.setVisibility(View.VISIBLE);
							if (isExpanded){
								arrow.setImageResource(collapseIconId);
							}else{
								arrow.setImageResource(expandIconId);
							}
							arrow.setOnClickListener(new View.OnClickListener() {							
								@Override
								public void onClick(View v) {
									if (isExpanded) {
										((ExpandableListView) parent).collapseGroup(groupPosition);
									} else {
										((ExpandableListView) parent).expandGroup(groupPosition, true);
									}	
								}
							});


					} else arrow.setVisibility(View.GONE);
					return view;
				}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

@Override
boolean isBannerEnabled() {
	return true;
}

@Override
public void onNegative(String tag, int type, long symbolicRecordId) {
	
}

@Override
public void onSelectionChanged() {
	
}

@Override
public void onPointerCaptureChanged(boolean hasCapture) {
	
}
}
