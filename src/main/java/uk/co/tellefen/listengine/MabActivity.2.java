package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.catalistapp.mab.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Host activity for a screen of up to nine module positions, with a navigation drawer listing the
 * app's screens and hooks for purchase and sync dialogs.
 */
public class MabActivity extends BaseActivity implements View.OnClickListener,
        ItemSelectionHost.OnDrawerItemListener, ProjectSyncFragment.OnLayoutChangeListener,
        ModuleLoadHost.OnModuleSelectListener, MessageDialogFragment.ConfirmDialogListener,
        ScreenChooserDialog.OnDialogResultListener, PermissionHost.OnFilterListener, ScreenEventListener,
        DialogResultListener, ModuleData, ModuleChangeListener, ExpandableHost.OnSyncListener,
        ExpandableHost.OnSyncCompleteListener {

	/**
	 * Static, so the value is shared by every instance and decides whether a screen change
	 * finishes this activity or launches the next one over it.
	 */
	public static boolean drawerEnabled = true;

	private int moduleId;

	private LinearLayout drawerListContainer;

	private List<MabScreen> screens;

	private String currentTitle;

	private float density;

	private String layoutName;

	/**
	 * Starts empty rather than null so the key can be used before updateLayoutKey has set it.
	 */
	private String cachedLayoutKey = "";

	private Bundle savedState;

	/**
	 * Set while the drawer is closing; onDrawerClosed consumes it and then clears it, so a launch
	 * happens at most once per close.
	 */
	private ScreenLaunch pendingScreenLaunch;

	private MenuItem menuItem;

	private LinearLayout contentLayout2;
	private LinearLayout footerLayout;
	private LinearLayout headerLayout2;
	private LinearLayout bottomLayout;

	private boolean loadInBackground = false;

	protected boolean editable = false;

	private boolean designMode = false;

	public long lastId;
	private int defaultTab = 1;

	protected int screenId;

	private boolean busy = false;

	private int ownerId = -1;

	protected boolean isPublished = false;

	protected boolean designMode2 = false;

	protected boolean editable2 = false;

	private int activeModuleId = -1;
	private boolean restoring = false;
	/**
	 * Per-position state arrays: index 0 holds position 1, through index 8 for position 9; -1 or
	 * false means nothing is loaded there. The loops over positions 1..9 index them with position
	 * - 1.
	 */
	private long[] moduleIds = { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L };
	private int[] layoutSelectionIndices = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	long[] selectedIds = { -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L };
	private boolean[] pageLoaded = { false, false, false, false, false, false, false, false, false };
	boolean[] positionFlags = { false, false, false, false, false, false, false, false, false };
	private int visibleModuleCount = 0;
	private int pendingLoadCount = 0;

	/**
	 * When true, the next onResume only clears the flag and returns, skipping the reload.
	 */
	private boolean skipNextResume = false;

	private String pendingSku = null;

	private boolean attemptedUserSync = false;

	private int forcedLayoutId = 0;

	int pageIndex = 0;

	static class DrawerItem {
		String title = "";

		String subtitle = "";

		int count = 0;

		int id;

		private boolean expanded = false;

		private boolean enabled = false;

		String key = null;

		String extra;

		int index;

		/**
		 * The selected argument is stored as expanded, and offline as enabled.
		 */
		public DrawerItem(int newId, String title, String subtitle, int count, boolean selected, boolean offline,
				String key, String extra, int index) {
			id = newId;
			this.title = title;
			this.subtitle = subtitle;
			this.count = count;
			expanded = selected;
			enabled = offline;
			this.key = key;
			this.extra = extra;
			this.index = index;
		}

		/**
		 * Returns the expanded field, which the constructor fills from the selected argument.
		 */
		public boolean isHidden() {
			return expanded;
		}

	}

	public static class LayoutFragment extends Fragment {

		/**
		 * The layout id goes into the arguments bundle, not a field, so it survives the fragment
		 * being recreated by the framework.
		 */
		public static final LayoutFragment newInstance(int resId) {
			LayoutFragment fragment = new LayoutFragment();
			Bundle layoutBundle = new Bundle(1);
			layoutBundle.putInt("EXTRA_LAYOUT_ID", resId);
			fragment.setArguments(layoutBundle);
			return fragment;
		}

		int getLayoutId() {
			return getArguments().getInt("EXTRA_LAYOUT_ID");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The cast assumes the fragment is only ever attached to a MabActivity.
			return MabActivity.inflateLayout((MabActivity) getActivity(), getLayoutId(), inflater, container);
		}
	}

	class LayoutPagerAdapter extends androidx.fragment.app.k {
		private List<Fragment> fragments;

		public LayoutPagerAdapter(androidx.fragment.app.g fm, List<Fragment> frags) {
			super(fm);
			fragments = frags;
		}

		@Override
		public Fragment a(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence c(int position) {
			// The string array must have at least as many entries as the fragment list, or a title
			// lookup for a later page throws ArrayIndexOutOfBoundsException.
			CharSequence[] layoutNames = MabActivity.this.getResources().getStringArray(R.array.mab_layout_names);
			return layoutNames[position];
		}

		@Override
		public int b() {
			return fragments.size();
		}
	}

	public static class PrivateToPublicOption extends ConfirmDialogBase {

		@Override
		boolean saveInput(ListDatabase db) {
			// The dialog may be detached or hosted elsewhere, in which case confirming does
			// nothing but still reports success.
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

	public static interface SimpleCallback {
		void onConfirm();

	}

	public interface ItemListCallbacks {
		void onRefresh();

		void onItemSelected(long id);

		void onReset();

		void onItemRemoved(long id);

		void onClose();
	}

	private ActionBarDrawerToggle drawerToggle;

	private String topLayoutTag = "";

	private String bottomLayoutTag = "";

	private DrawerLayout drawerLayout;

	private boolean hasUnsavedData = false;

	private String expandableListTag = "";

	private boolean hasCustomBackground = false;

	private int moduleMargin = 0;

	private void applyModuleInfo(boolean modifyingControl, ListDatabase db) {
		if (bottomLayout != null) {
			ModuleInfo info = buildModuleState(db);
			if (info != null) {
				info.applyProperties(modifyingControl);
				// Ownership and the bottom layout tag are refreshed on every call; the remaining
				// properties below only when no control is being modified.
				ownerId = info.getIndentLevel();
				bottomLayoutTag = info.getTitle();
				if (!modifyingControl) {
					density = info.getWeight();
					applyModuleMargins(info);
					editable = info.isEnabled();
					menuLabel = info.getLabel();
				}
			}
		}
	}

	/**
	 * Builds the drawer's screen list from the menu-screen join, one entry per row with a non-zero
	 * menu-screen id.
	 */
	private List<MabScreen> readScreens(ListDatabase db) {
		List< MabScreen> list = new ArrayList< MabScreen>();
		Cursor scrcur = db.queryMenuScreenJoins(Integer.valueOf((int) mabId));
		scrcur.moveToFirst();
		while (!scrcur.isAfterLast()) {
			// Rows with a zero menu-screen id are skipped.
			if (scrcur.getLong(scrcur
					.getColumnIndex("mapp_menuscreen_id")) != 0L) {
				MabScreen scr = new MabScreen();
				scr.setParentId(mabId);
				scr.setSubtitle(scrcur.getString(scrcur
						.getColumnIndex("mapp_screen_layout_screen")));
				scr.setScreenId((long) scrcur.getInt(scrcur
						.getColumnIndex("_id")));
				scr.setType(scrcur.getInt(scrcur
						.getColumnIndex("mapp_screen_seqnum")));
				scr.setTitle(scrcur.getString(scrcur
						.getColumnIndex("mapp_screen_title")));
				scr.setVisible(true);
				// The parent screen id column is stored through setTimestamp.
				scr.setTimestamp(scrcur.getLong(scrcur
						.getColumnIndex("mapp_menuscreen_parent_screen_id")));
				boolean isPrivate = (scrcur.getInt(scrcur
						.getColumnIndex("mapp_screen_property_boolean")) == 1) ? true
						: false;
				// Non-private screens are always accessible; a private one is accessible only if
				// the current user's effective role allows the transition.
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
		return list;
	}

	/**
	 * Property types other than 248, 249 and 265 are ignored. These write static flags, so the
	 * change is seen app-wide.
	 */
	private void setFlag(int propertyType, boolean value) {
		switch (propertyType) {
		case 248:
			AppContextProvider.purchaseFlag = value;
			break;

		case 249:
			AppContextProvider.consumeProdMessage = value;
			break;

		// Last case, so no break is needed.
		case 265:
			AppContextProvider.billingReady = value;
		}
	}

	private void applyTextProperty(int propertyType, String value) {
		switch (propertyType) {
		case 1:
			AppUtils.applyMabStyle(drawerListContainer, mabId, value, displayMode);
			break;

		case 7:
			// An empty value leaves the current background in place. A non-empty name with no
			// matching drawable resolves to resource id 0.
			if (!value.equals("")) {
				AppUtils.setDrawableBackground(this, getResources()
						.getIdentifier(value, "drawable", getPackageName()),
						drawerListContainer,
						null);
			}
			break;
		case 4:
			// An empty name keeps the existing title.
			if (!value.equals("")) {
				maName = value;
				if (actionBar != null) {
					actionBar.setTitle(buildTitle());
				}
			}
			break;
		case 45:
			topLayoutTag = value;
			refreshTopLayout();
			break;
		case 177:
			// Any non-empty value counts as a custom background.
			hasCustomBackground = !value.equals("");
			break;
		case 194:
			backgroundColor = AppUtils.loadBackgroundImage(this, mabId, value,
					AppUtils.toStyleCode(displayMode));
			updateActionBarBackground();
			break;
		case 266:
			expandableListTag = value;
			break;
		}
	}

	/**
	 * The order matters. A missing user, a pending skip, a due background sync, dirty state or a
	 * pending SKU each end the method early, before the drawer and modules are reloaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppContextProvider.getInstance().getCurrentUser() == null) {
			finishWithCleanup();
			return;
		}
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}
		// A due sync is handled in place of the normal refresh and is cleared, so it runs once. It
		// is not started while restoring from saved state.
		if (!restoring && AppContextProvider.getInstance().isBackgroundSyncDue()) {
			DialogUtils.showShortToast(this, getString(R.string.mab_bg_sync_msg));
			AppContextProvider.getInstance().setBackgroundSyncDue(false);
			onAudioPrepared();
		} else {
			if (AppState.getInstance().isDirty()) {
				AppPrefs.getInstance().setLoading(true);
				finishWithCleanup();
				return;
			}
			if (drawerEnabled) {
				String screenTitle = buildCacheKey(screenId);
				if (AppContextProvider.getInstance().isSkuPending(screenTitle)) {
					AppPrefs.getInstance().setLoading(true);
					finishWithCleanup();
					return;
				}
			}
			refreshActionBar();
			// While restoring, the database check and drawer rebuild are skipped; restoring is
			// cleared at the end so the next resume does them.
			if (!restoring) {
				ListDatabase db = new ListDatabase(this);
				AppUtils.prepareDatabase(db, null, null);
				if (!audioFocusRequested
						&& db.getScreen(Integer.valueOf(screenId)) == null) {
					// this screen no longer exists
					db.closeDatabase();
					if (AppContextProvider.getInstance().isSkuConsumed(
							buildCacheKey(screenId))) {
						AppContextProvider.getInstance().removeLastConsumedSku();
					}
					if (AppContextProvider.getInstance().isSkuPending(
							buildCacheKey(screenId))) {
						AppContextProvider.getInstance().removeLastPendingSku();
					}
					finishWithCleanup();
					return;
				}
				setupDrawer(db);
				db.closeDatabase();
			}
			restoreDrawerState();
			refreshExpandableList();
			// EX_RCR forces one module reload even during a restore. It is reset to false so later
			// resumes do not repeat it.
			if (!restoring || getIntent().getBooleanExtra("EX_RCR", false)) {
				getIntent().putExtra("EX_RCR", false);
				if (!designMode2) {
					loadModuleViews(false);
				}
			}
			if (!designMode2) {
				// Positions run 1..9 while positionFlags is indexed from zero.
				for (int position = 1; position <= 9; position++) {
					if (positionFlags[position - 1]) {
						updateSlotVisibility(position, 78);
					}
				}
			}
			if (AppContextProvider.getInstance().hasPendingPurchase()) {
				// attemptedUserSync limits this publish to one attempt per activity; it is also
				// saved in onSaveInstanceState.
				if (!canShowActionBar() && !attemptedUserSync) {
					if (AppContextProvider.getInstance().hasPurchase(pendingSku)) {
						attemptedUserSync = true;
						AppContextProvider.getInstance().markPurchase(pendingSku, false);
						publishAndOpen(1, true);
					}
				}
			}
		}
		// Reached on every path that does not return early, including the background-sync branch.
		restoring = false;
		if (AppContextProvider.needsPurchaseCheck) {
			checkPendingPurchases();
		}
	}

	@Override
	void checkPendingPurchases() {
		super.checkPendingPurchases();
		// The BDSPND tag check keeps a second round of purchase dialogs from opening while one is
		// already showing.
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
							purchaseItem.price);
					PurchaseDialog purchaseDlg = null;
					int mssg = 0;
					// Products other than these two keep message code 0.
					if (purchaseItem.productId
							.equals("mab_iab_prod_id_mbr_ad_1_mth"))
						mssg = 30;
					else if (purchaseItem.productId
							.equals("mab_iab_prod_id_entry_fee_1"))
						mssg = 31;
					purchaseDlg = new PurchaseDialog("", "",
							new MessageDialogFragment.ConfirmDialogListener() {

								@Override
								public void onPositive(String query, int actionId, long mabId) {
									if (AppContextProvider
											.getInstance()
											.hasPendingPurchase()) {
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

							}, mssg, mabId, false);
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
			actionBar.setDrawerIndicator(true);
			// Home is disabled while published, busy or audio focus is requested.
			actionBar.setHomeEnabled(!isPublished && !busy && !audioFocusRequested);
			actionBar.setIconEnabled(!busy && !audioFocusRequested);
		}
	}

	private void loadDrawerScreens() {
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		new ScreenListLoadTask().execute(new Void[0]);
	}

	private void updateLayoutKey() {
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

	/**
	 * In the busy or audio-focus state the drawer is locked closed and only the layout key is
	 * refreshed; otherwise the screen list is read and the drawer toggle rebuilt.
	 */
	protected void setupDrawer(ListDatabase txDb) {
		if (audioFocusRequested || busy) {
			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			updateLayoutKey();

		} else {
			ListDatabase db = txDb;
			Cursor cp = db.queryScreensWithProperties(Integer.valueOf( (int)mabId), true);
			screens = readScreens(db);
			// The default tab is taken from the number of screens with properties. The cursor is
			// closed right after.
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
						if (pendingScreenLaunch != null) {
							if (drawerEnabled) {
								String path = buildCacheKey(pendingScreenLaunch.screenId);
								// With drawer mode on, an available screen that needs no back
								// stack finishes this activity and hands over through the
								// current-screen path instead of launching a fragment.
								if (!editable2
										&& !pendingScreenLaunch.enableBack
										&& AppContextProvider.getInstance().isScreenAvailable(path)) {
									finishWithCleanup();
									AppContextProvider.getInstance().setCurrentScreen(path);
								} else {
									ScreenLaunch.launchFragment(pendingScreenLaunch);
									invalidateOptionsMenu();
								}
							} else {
								ScreenLaunch.launchFragment(pendingScreenLaunch);
								if (!editable2 && !pendingScreenLaunch.enableBack) {
									finish();
								} else invalidateOptionsMenu();
							}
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

	/**
	 * Does nothing while canShowActionBar is true. Published screens take module ids and types
	 * from the intent; others reload each visible position and count them.
	 */
	public void loadModuleViews(boolean layoutChanged) {
		if (canShowActionBar())
			return;
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(findViewById(android.R.id.content)
						.getWindowToken(), 0);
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
			// The counters restart at zero on every reload so the count covers only this pass.
			visibleModuleCount = 0;
			pendingLoadCount = 0;
			for (int position = 1; position <= 9; position++) {
				if (loadSlot(position, layoutChanged)) {
					visibleModuleCount++;
				}
			}
		}
	}

	private void applyModuleMargins(ModuleInfo info) {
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

	/**
	 * Returns true only when the position's layout exists and is visible; a module load is started
	 * only in that case.
	 */
	public boolean loadSlot(final int needle,
			final boolean readyToEdit) {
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
		// The platform line separator goes between the header and the message, so the label shows
		// on two lines.
		String newLine = System.getProperty("line.separator").toString();
		ViewGroup button = (ViewGroup) findViewById(section);
		// The null check on the label stops a second one being added on repeated calls.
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
		if (designMode2) {
			applyPositionBackgrounds();
		}
		unregisterPurchaseReceiver();
		AppUtils.unregisterListeners(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys below are the names the state is read back under, so renaming one loses that
		// value on restore.
		savedInstanceState.putInt("mCurrLayoutSelectResId", forcedLayoutId);
		savedInstanceState.putBoolean("mAttemptedUserDataSync",
				attemptedUserSync);
		savedInstanceState.putBoolean("mHideModuleUpdateMenu",
				hasUnsavedData);
		// Writes the same key and value as the line above.
		savedInstanceState.putBoolean("mHideModuleUpdateMenu",
				hasUnsavedData);
		savedInstanceState.putBoolean("mScreenHasExposedProperties", editable);
		savedInstanceState.putInt("mModuleMargin", moduleMargin);

		savedInstanceState.putString("LAYOUTNAME", layoutName);
		savedInstanceState.putString("ORIGINALLAYOUTNAME", currentTitle);
		savedInstanceState.putBoolean("INDESIGNMODE", designMode2);

		savedInstanceState.putBoolean("mSyncCompleted", actionBarHidden);
		savedInstanceState.putBoolean("mSyncStarted", actionBarShown);
		savedInstanceState.putInt("mStartScreenId", moduleId);
		savedInstanceState.putInt("mRequiredOrientation", requestCode);

		// Zero-based arrays: element i belongs to position i + 1.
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
}
