package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.List;

import org.json.JSONException;

import com.catalistapp.mab.R;

/**
 * The activity for MAB screens.
 * 
 * Loads the screen layout and the module fragments for its positions, and
 * handles communication between the user interface components and the modules.
 */
public class MabActivity extends MabBaseActivity implements View.OnClickListener, RenameScreenDialog.RenameListener,
ProjectSyncFragment.SyncListener, ChangeUserNameDialog.Listener, BaseConfirmDialog.ConfirmListener,
ChangePasswordDialog.PasswordDialogListener, ScreenOptionsDialog.Listener, CompletionListener, ListDataCallback, ListMarker,
SlotListener, BaseModuleFragment.SelectionListener, BaseModuleFragment.ValueListener {   

	public static boolean enabled = true;
	
	private LinearLayout actionLayout;
	private LinearLayout drawerListContainer;
	
	private LinearLayout drawerSettingsContainer;
	private LinearLayout panelLayout;
	private LinearLayout headerLayout;
	private LinearLayout headerLayout2;
	private LinearLayout footerLayout;
	private LinearLayout footerLayout2;
	private LinearLayout footerLayout3;
	private LinearLayout contentLayout2;
	private LinearLayout bottomLayout;
	private LinearLayout bottomLayout2;
	private LinearLayout slot3Layout;
	private LinearLayout slot4Layout;
	
	private Bundle savedState;
	private ImageButton fabButton;
	
	private String layoutName;
	
	private MenuItem menuItem;
	private MenuItem menuToolsA;
	
	private DrawerLayout drawerLayout;
	
	private int currentScreenPos;
	private boolean loadInBackground = false;
	
	protected boolean designMode2 = false;
	
	private int moduleId;
	private int activeModuleIndex;
	private int activeModuleId = -1;
	
	boolean changed;
	private boolean layoutChanged = false;
	protected boolean editable2 = false;
	
	/** Module ids loaded at each position. */
	private long[] moduleIds = {};
	
	/** Has the fragment at a position already been loaded? */
	private boolean[] pageLoaded = {false, false, false, false, false, false, false, false, false};
	
	/** Flag indicating that a hide position option has been set at a slot position */
	boolean[] positionFlags = {false, false, false, false, false, false, false, false, false};
	
	private int[] layoutSelectionIndices = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
	
	long[] selectedIds = {};
	
	private String currentTitle;
	
	private int pendingLoadCount = 0;
	private boolean isLoading = false;
	
	int pendingCount = 0;
	
	public long lastId;
	public long backScreenId;
	public long fragmentId;
	
	protected int screenId;
	private boolean busy = false;

	/** Number of position loads expected before the screen is completed **/
	private int expectedLoadCount = 0;

	/**
	 * Holds the details of a drawer item.
	 */
	static class DrawerItem {
		int id;
		String title = "";
		String subtitle = "";
		int count = 0;
		private boolean expanded = false;
		private boolean enabled = false;
		String key = null;
		String extra;
		int index;
		
		/**
		 * Constructor, accepting parameters used to populate the drawer item.
		 * 
		 * @param id - the id
		 * @param title - the title for display
		 * @param subtitle - subtitle for display
		 * @param count - count value for display
		 * @param expanded - is the item hidden
		 * @param enabled - is the item enabled
		 * @param key - the key field
		 * @param extra - the extra field
		 * @param index - the index
		 */
		public DrawerItem(final int id, final String title, final String subtitle, final int count, final boolean expanded, final boolean enabled, final String key, final String extra, final int index) {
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
		 * Is this a hidden panel?
		 * @return - true if it is, false otherwise.
		 */
		public boolean isHidden() {
			return expanded;
		}
	}
	
	/**
	 * Fragment that inflates one of the screen layouts, given by its layout id.
	 */
	public static class LayoutFragment extends Fragment {
		public static final LayoutFragment newInstance(int layout) {
			final LayoutFragment f = new LayoutFragment();
			
			final Bundle args = new Bundle(1);
			args.putInt("EXTRA_LAYOUT_ID", layout);
			f.setArguments(args);
			
			return f;
		}
		
		int getLayoutId() {
			return getArguments().getInt("EXTRA_LAYOUT_ID");
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			
			return MabActivity.inflateLayout((MabActivity) getActivity(), getLayoutId(), inflater, container);
		}
	}
	
	/**
	 * Pager adapter over the layout fragments, titled from the layout names array.
	 */
	class LayoutPagerAdapter extends androidx.fragment.app.k {
		private List<Fragment> fragments;
		
		public LayoutPagerAdapter(final FragmentManager fm, final List<Fragment> fragments) {
			super(fm);
			
			this.fragments = fragments;
		}
		
		@Override
		public Fragment getItem(final int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getStringArray(R.array.mab_layout_names)[position];
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	/**
	 * Menu action used to convert a private screen to a public screen.
	 * Delegates the processing to the parent activity.
	 */
	public static class PrivateToPublicOption extends BaseMenuAction {
		
		@Override
		boolean saveInput(final ListDatabase db) {
			if(getActivity() != null && getActivity() instanceof MabActivity) {
				((MabActivity) getActivity()).applyScreenOption(4, false, false, true, null, 1);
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
	
	public interface SimpleCallback {
		void onConfirm();
	}	
	
	public interface NavigationListener {
		void onStart();
		
		void onSelect(long id);
		
		void onCancel();
		
		void onRemove(long id);
		
		void onFinish();
	}
	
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

			setSlot(firstChildId - 1, moduleId, moduleType);

			tag = Long.valueOf(moduleId).toString();

			final ViewGroup.LayoutParams p = getSlotLayout(firstChildId).getLayoutParams();
			final boolean wrapHeight = p.height == ViewGroup.LayoutParams.WRAP_CONTENT;
			final boolean wrapWidth = p.width == ViewGroup.LayoutParams.WRAP_CONTENT;

			if(wrapHeight || (!wrapHeight && loadCachedLayout) || getSupportFragmentManager().findFragmentByTag(tag) == null) {
				// Create the fragment..
				if(moduleType != -99999) {
					if(AppUtils.isSelectableType(moduleType)) {
						selectedIds[firstChildId - 1] = moduleId;
					}

					final Bundle b = new Bundle();
					b.putLong("ARG_F_I_ID", fragmentId);
					b.putInt("ARG_M_T", moduleType);
					b.putLong("ARG_M_ID", moduleId);
					b.putLong("ARG_A_ID", lastPurchaseId);
					b.putLong("ARG_S_ID", screenId);
					b.putBoolean("ARG_I_S_M", false);
					b.putBoolean("ARG_I_I_O_O_M", changed);
					b.putInt("ARG_T_T", displayMode);
					b.putLong("ARG_N_S_I_ID", lastId);
					b.putLong("ARG_B_S_ID", backScreenId);
					b.putBoolean("ARG_S_I_V", busy);
					b.putBoolean("ARG_H_K", highlight);
					b.putBoolean("ARG_NO_U_EDIT", readOnly);
					b.putBoolean("ARG_W_H", wrapHeight);
					b.putBoolean("ARG_W_W", wrapWidth);

					if(moduleId == -2 || moduleId == -3) {
						b.putBundle("ARG_I_P", savedState);
					}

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
			showEmptyPosition(firstChildId, layoutId);
			tag = "";
		}

		if(!success) {
			ListEngineUtils.showLongToast(AppContextProvider.getAppContext(), "Sorry - error loading module type " + moduleType);
		} else {
			if(moduleId != -1) {
				showModulePosition(firstChildId, layoutId);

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
				showEmptyPosition(firstChildId, layoutId);
			}
		}
		
		db.closeDatabase();
		
		// Report the position as loaded..
		onSlotChanged(firstChildId, moduleType, elementId == -1);
	}
	
	LinearLayout getSlotLayout(int layoutId) {
		LinearLayout layout;
		
		switch(layoutId) {
		case 1:
			layout = drawerSettingsContainer;
			break;
		case 2:
			layout = footerLayout;
			break;
		case 3:
			layout = slot3Layout;
			break;
		case 4:
			layout = slot4Layout;
			break;
		case 5:
			layout = panelLayout;
			break;
		case 6:
			layout = headerLayout;
			break;
		case 7:
			layout = footerLayout2;
			break;
		case 8:
			layout = headerLayout2;
			break;
		case 9:
			layout = contentLayout2;
			break;
		default:
			layout = null;
		}
		
		return layout;
	}
	
	@Override
	public void onPostSetup(final Bundle savedInstanceState) {
		super.onPostSetup(savedInstanceState);
		
		ListEngineUtils.isDriveEnabled(this);
	}
	
	@Override
	public void onRenamed() {
		final ListDatabase db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		
		refreshScreen(db);
		db.closeDatabase();
		
		if(busy) {
			MabLogger.log(buildTitle());
		}
	}
	
	@Override
	public void onLayoutSelected(int layout, String name) {
		// User has chosen a layout option. Open the screen with it
		
		if(!handlePendingChanges(false)) {
			AppUtils.openScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), layout, name, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false,  false, false, false, -1L, false, false, false, false);

			if(drawerLayout != null) {
				drawerLayout.b();
			}
		}
	}
	
	@Override
	public void onSelected(ModuleRecord module, boolean openLauncher, ContactAction ca, String string1, long fId, String extra1, String extra2) {	
		if(openLauncher) { // Open the module, otherwise just expand it in place.
			final ListDatabase db = new ListDatabase(this);
			AppUtils.openDatabase(db, null, null);
			
			final int moduleStyle = db.getModuleType(module.getModuleType());
			final int ext = db.getModuleListItemId(module.getModuleType());
			db.closeDatabase();
			
			if(!AppUtils.isStandaloneType(moduleStyle)) {
				AppUtils.openScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), -1, FxConfigNames.PANEL_NO_BANNER, 0, module.getModuleType(), false, R.anim.push_down_in, R.anim.push_up_out, moduleStyle, ext, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, fId, false, false, false, false);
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
			showModulePosition(module.getScreenId(), positionViewId(module.getScreenId()));
			
			// Remove the previous fragment first
			long previousId = moduleIds[module.getScreenId() - 1];
			
			if(previousId != -1) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(String.valueOf(previousId));
				
				if(f != null) {
					getSupportFragmentManager().beginTransaction().remove(f).commit();
				}
			}
			
			pageLoaded[module.getScreenId() - 1] = true;
			loadModuleSafely(this, module.getScreenId(), positionViewId(module.getScreenId()), true, module.getModuleType(), false, false);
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
		BaseFragment f3 = getModuleFragment(requestCode, column);
		
		if(f3 != null) {
			f3.changeItem(itemName, amount, takeEffect);
		}
	}
	
	@Override
	public void onListRefreshed(int requestCode, int column, String filterText, int listUpdateItemId, List<ListItem2> items, ModuleListFragment.SortableEntry entries, boolean reset) {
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
		
		if(getSlotLayout(column) == null) {
			return fragment;
		}
		
		long id = moduleIds[column - 1];
		
		if(id != -1) {
			fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
			
			if(fragment == null) {
				ListEngineUtils.showShortToast(this, "Target module not found.");
			} else if(requestCode != -99999 && fragment.menuHidden1 != requestCode) {
				ListEngineUtils.showShortToast(this, getString(R.string.target_module_err_msg));
				fragment = null;
			}
		}
		
		return fragment;
	}
	
	@Override
	public void onDataLoaded(int selectedStyle, int colId, int moduleId, int column, Bundle ustate) {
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
				getSupportFragmentManager().beginTransaction().b(f);
			}
		}
		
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
		if(getSlotLayout(firstChildId) != null) {
			if(loadInBackground) {
				new ModuleLoadTask(host, firstChildId, layoutId, loadCachedLayout, elementId, highlight, readOnly).execute();
			} else {
				loadModule(host, firstChildId, layoutId, loadCachedLayout, elementId, highlight, readOnly);
			}
		} else {
			ListEngineUtils.showShortToast(this, "Layout position " + firstChildId + " not available on this screen");
		}
	}
	
	/**
	 * On panel screens, hides the parent of a position when none of its children are visible.
	 * @param firstChildId - the position.
	 */
	private void updateParentVisibility(int firstChildId) {		
		if(AppUtils.isPanelScreen(currentScreenPos)) {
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
		if(selectedStyle == -99999) {
			return;
		}
		
		if(isLayoutSelect) {
			pendingLoadCount++;
		}
		
		if(isLayoutSelect && pendingLoadCount == expectedLoadCount && !isLoading) {
			final FragmentManager sfm = getSupportFragmentManager();
			if(sfm != null) {
				sfm.b();
			}
			
			resetPositions();
			
			final ListDatabase db = new ListDatabase(this);		
			AppUtils.openDatabase(db, null, null);

			loadScreen(true, db);
			db.closeDatabase();

			refreshPendingState();
			
			closeModuleFragments(false);
			
			if(AppContextProvider.getInstance().isDesignEnabled() && editable2 ) {
				if(!AppContextProvider.getInstance().versionChecked) {
					checkAppVersion(true);
				}
			}
		}
		
		updateSlotVisibility(firstChildId, selectedStyle);
		updateParentVisibility(firstChildId);
	}
	
	/**
	 * Refreshes the special layout handling if any position needs it.
	 */
	private void refreshPendingState() {
		for(int i = 0; i < layoutSelectionIndices.length; i++) {
			if(AppUtils.isSpecialLayout(layoutSelectionIndices[i])) {
				refreshSpecialLayout();
				break;
			}
		}
	}
	
	private ExpandableRow buildModuleState(ListDatabase db) {
		ExpandableRow state = null;
		
		if(db != null) {
			state = new ExpandableRow();
			
			state.setScreenType(currentScreenPos);
			state.setScreenStyle(getScreenStyle());
			state.setActionLayout(actionLayout);
			state.setFooterLayout(footerLayout3);
			state.setLowerLayout(bottomLayout2);
			state.setSlot1Layout(drawerSettingsContainer);
			state.setSlot2Layout(footerLayout);
			state.setSlot3Layout(slot3Layout);
			state.setSlot4Layout(slot4Layout);
			state.setSlot5Layout(panelLayout);
			state.setSlot6Layout(headerLayout);
			state.setSlot7Layout(footerLayout2);
			state.setSlot8Layout(headerLayout2);
			state.setSlot9Layout(contentLayout2);
			prepareLayout(bottomLayout);
			state.setBottomLayout(bottomLayout);
			state.setPurchaseId(lastPurchaseId);
			state.setDatabase(db);
			state.setScreenId((long) screenId);
			state.setBusy(busy);
			state.setPreview(false);
			state.setDisplayMode(displayMode);
			
			state.setFabButton(fabButton);
		}
		
		return state;
	}
	
	public int getSessionId() {
		return moduleId;
	}

	public void setSessionId(int moduleId) {
		this.moduleId = moduleId;
		editable2 = moduleId != -1 && screenId == moduleId;
		getIntent().putExtra("EX_SSID", moduleId);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus) {
			updateDisplayMetrics();
		}
	}
	
	void updateDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if(drawerListContainer != null) {
			ListEngineUtils.storeDisplayMetrics(this, metrics, drawerListContainer.getHeight(), drawerListContainer.getWidth(), true);	
		}
	}
	
	private String getPositionLabel(int position) {
		return getResources().getString(R.string.mab_general_position) + " " + position + ":" + getResources().getString(R.string.mab_general_no_module_selected);
	}
	
	@Override
	public void onSyncComplete(String string1, int string2, String string3) {
		AppContextProvider.getInstance().setRefreshPending(true);
		
		final FragmentManager fm = getSupportFragmentManager();
		final ProjectSyncFragment df = findSyncFragment(fm);

		if(df != null && df.B()) {
			fm.beginTransaction().remove(df).commit();
		}
	    
		AppContextProvider.getInstance().setScreenList((List) null);
		
		ListEngineUtils.toggleMasterListService(AppContextProvider.getAppContext(), true, 2);
		
		actionBarHidden = true;
		actionBarShown = false;
		
		updateSyncSuggest();
		
		if(string1.equals(DriveHelper.STATUS_FAILURE) || string2 == 4) {
			if(!hasAdFreeAccess()) {
				ListSession.getInstance().setDirty(true);
				AppContextProvider.getInstance().setSessionActive(false);
				
				finishWithCleanup();
			} else {
				ListEngineUtils.showShortToast(this, string1);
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
		m.hideSoftInputFromWindow(drawerListContainer.getWindowToken(), 0);
	}
	
	private void openSyncTarget(final boolean finishNow) {
		ListDatabase db = new ListDatabase(this);
		
		AppUtils.openDatabase(db, null, null);
		
		layoutName = db.getScreenLayout(screenId);
		String sessionLayoutName = db.getScreenLayout(getSessionId());
		
		db.closeDatabase();
		
		if(layoutName.equals("")) {
			// If the layout is unknown open the session screen
			AppUtils.openScreen(this, getIntent().getStringExtra("EX_ICRESPTH"), maName, lastPurchaseId, getSessionId(), getSessionId(), sessionLayoutName, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1, false, R.anim.fade_in, R.anim.fade_out, 0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1L, false, false, false, false);
			finishWithCleanup();
		} else {								
			reloadScreen(false, finishNow);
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
	protected void i() {
		super.i();
		isLoading = false;
	}
	
	@Override
	public void onComplete() {
		AppContextProvider.getInstance().setSessionActive(false);
		finish();
	}

	protected boolean editable = false;

}
