/*
 * Gives every module fragment one lifecycle in which subclasses fill in template methods. The
 * arguments fix which module, app, screen and item it serves, and the database supplies its stored
 * properties. The host steers it through flags such as stopped, deleting and refreshNeeded.
 * Modules reach each other only through refreshItems, which reloads a resumed module at once and
 * leaves a flag that the others act on in onResume. Returning false from initFragment or 0 from
 * getLayoutId leaves the fragment without a view: prepared stays false and onPrepare never runs,
 * while restoreDisplayState and runPendingAction still do.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the module fragments. It reads the module arguments, inflates getLayoutId() and drives
 * the hooks: initFragment, bindViews, bindListeners and the stored module properties (onResult,
 * onFlagResult, onNumberResult) when the view is made; restoreDisplayState and runPendingAction
 * once the activity exists; saveState and the onHost* calls with the fragment's
 * own lifecycle. A module can be shown in a screen slot or, as a DialogFragment, on its own.
 */
public abstract class BaseFragment extends DialogFragment implements ConfirmDialogBase.ConfirmListener {

	/**
	 * Argument keys of the module's Bundle; readArguments keeps a field's default when its key is
	 * missing.
	 */
	static final String ARG_MODULE_TYPE = "ARG_M_T";
	static final String ARG_MODULE_ID = "ARG_M_ID";
	static final String ARG_APP_ID = "ARG_A_ID";
	static final String ARG_SCREEN_ID = "ARG_S_ID";
	static final String ARG_ITEM_ID = "ARG_F_I_ID";
	static final String ARG_ZOMBIE_MODULE = "ARG_I_S_M";
	static final String ARG_EDITOR_MODE = "ARG_I_I_O_O_M";
	static final String ARG_THEME = "ARG_T_T";
	static final String ARG_NEXT_SCREEN_ITEM_ID = "ARG_N_S_I_ID";
	static final String ARG_SCREEN_ITEM_VISIBLE = "ARG_S_I_V";
	static final String ARG_READ_ONLY = "ARG_NO_U_EDIT";
	static final String ARG_INITIAL_STATE = "ARG_I_P";
	static final String ARG_WRAP_HEIGHT = "ARG_W_H";

	/** The view inflated from getLayoutId(); null for a module without a layout. */
	protected View rootView;
	/** The host activity while attached. */
	protected Context appContext;
	/**
	 * -99999 marks that no module type was given; initFragment refuses a fragment that has
	 * arguments but still holds it.
	 */
	protected int moduleType = -99999;
	/**
	 * -1 means no stored module: loadSettings then reads nothing and canDelete returns false.
	 */
	protected long moduleId = -1;
	protected long miniAppId = -1;
	protected long screenId = -1;
	/** The list item that holds this module's content. */
	protected long itemId = -1;
	/** The item being edited: itemId, -2 for an item not saved yet. */
	protected long currentItemId = -1;
	protected long parentId = -1;
	/** Theme override of the host (ListEngineConfig.MODE_FIRST is the light theme). */
	protected int themeIndex = 0;
	/** The module is shown on its own, outside a screen of its app (module previews). */
	protected boolean zombieModule = false;
	protected boolean editorModeFlag = false;
	protected long nextScreenItemId = -1;
	protected boolean screenItemVisible = false;
	protected boolean readOnly = false;
	/** The module wraps its height to its content: its slot wraps (ARG_WRAP_HEIGHT). */
	boolean wrapEnabled = false;
	protected int tabPosition = 0;
	protected int selectedModuleId = -1;
	protected boolean settingsLocked = false;
	/** The module is locked against changes. */
	protected boolean lockedFlag = false;
	/** Who is told of new items: 1 nobody, 2 the screen's users, 3 the app's users. */
	protected int notifyMode = 1;
	/** The current user's role in the mini app (-1 without a user). */
	protected int userId = -1;
	protected boolean detached = false;
	protected boolean destroyed = false;
	protected List<ListItem> listItems = new ArrayList<ListItem>();
	protected LinearLayout foregroundColorLayout;

	private Bundle initialState;
	/**
	 * Cleared in onStart and set from outside through setStopped; isActive reads it.
	 */
	private boolean stopped = false;
	private boolean deleting = false;
	/**
	 * Set by refreshItems or setRefreshRequired; onResume then calls refreshContent, which clears
	 * it.
	 */
	private boolean refreshNeeded = false;
	/** prepareContent() accepted the view that onCreateView made. */
	private boolean prepared = false;
	/**
	 * Told in onStart that the module is visible and in onDismiss that its dialog is done.
	 */
	private VisibilityListener visibilityListener;

	//
	// Fragment lifecycle
	//
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		appContext = context;
		// Reset so that a fragment attached again after onDetach is no longer reported as
		// detached.
		detached = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
		MabUser user = AppContextProvider.getInstance().getCurrentUser();
		// With no user, userId stays -1, so isOwner (role 0) is false.
		userId = user == null ? -1 : user.getEffectiveRole();
		// Whether the instance is retained is fixed at creation by the subclass's isRetained.
		setRetainInstance(isRetained());
	}

	void readArguments() {
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		moduleType = args.getInt(ARG_MODULE_TYPE, moduleType);
		moduleId = args.getLong(ARG_MODULE_ID, moduleId);
		miniAppId = args.getLong(ARG_APP_ID, miniAppId);
		screenId = args.getLong(ARG_SCREEN_ID, screenId);
		itemId = args.getLong(ARG_ITEM_ID, itemId);
		// Editing starts on the module's own item.
		currentItemId = itemId;
		zombieModule = args.getBoolean(ARG_ZOMBIE_MODULE, false);
		editorModeFlag = args.getBoolean(ARG_EDITOR_MODE, false);
		themeIndex = args.getInt(ARG_THEME, themeIndex);
		nextScreenItemId = args.getLong(ARG_NEXT_SCREEN_ITEM_ID, -1);
		screenItemVisible = args.getBoolean(ARG_SCREEN_ITEM_VISIBLE, false);
		readOnly = args.getBoolean(ARG_READ_ONLY, false);
		wrapEnabled = args.getBoolean(ARG_WRAP_HEIGHT, false);
		// Kept for onActivityCreated, which uses it when there is no saved instance state.
		initialState = args.getBundle(ARG_INITIAL_STATE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (isTitleHidden()) {
			// A window feature has to be requested before the dialog gets its content, so it is
			// done as the dialog is built.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// A module that takes no input closes on a touch outside it.
		dialog.setCanceledOnTouchOutside(!isInteractive());
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initFragment runs first, because bindViews may use what it sets up.
		if (!initFragment()) {
			// A null view still lets onActivityCreated run, with prepared left false.
			return null;
		}
		int layoutId = getLayoutId();
		if (layoutId == 0) {
			return null;
		}
		// Its return value is not used here.
		loadIcons();
		onPrepareView();
		rootView = inflater.inflate(layoutId, container, false);
		// The content is prepared before the views are bound and before any state is restored or
		// loaded, since both use what it sets up (a list module's view mode, a browser's URL).
		prepared = prepareContent();
		bindViews();
		bindListeners();
		// The stored properties arrive once the views exist, before any state is restored.
		loadSettings();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A module re-created by its screen gets the state that the screen kept for it; a fresh
		// start gets null.
		Bundle state = savedInstanceState != null ? savedInstanceState : initialState;
		// Called even when onCreateView returned null, so an override must allow rootView and the
		// bound views to be null.
		restoreDisplayState(state);
		if (prepared) {
			// By default prepared is true only when a layout was inflated.
			onPrepare();
		}
		// Runs after state is restored, so it sees the restored state.
		runPendingAction();
	}

	@Override
	public void onStart() {
		super.onStart();
		// super.onStart shows the dialog, so the full-screen size is applied to the window that is
		// showing. Only a module shown as a dialog is resized.
		if (getShowsDialog() && isFullScreen() && getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		stopped = false;
		onHostStart();
		if (visibilityListener != null) {
			visibilityListener.onVisible();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onHostResume();
		// A refresh asked for while the module was not resumed happens here, after onHostResume.
		if (refreshNeeded) {
			refreshContent();
		}
	}

	@Override
	public void onPause() {
		// Leaving the module keeps what the user entered, as closing it does (isScrollable and
		// onReset) and as hasUnsavedChanges and saveItem imply.
		if (!isSaveDisabled()) {
			// The order is fixed: a scrollable module is reset first, and only then does
			// hasUnsavedChanges decide whether saveItem runs. isSaveDisabled skips both steps.
			if (isScrollable()) {
				onReset();
			}
			if (hasUnsavedChanges()) {
				saveItem();
			}
		}
		onHostPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		onHostStop();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Subclass state goes into the Bundle that onActivityCreated later hands to
		// restoreDisplayState.
		saveState(outState);
	}

	@Override
	public void onDestroyView() {
		// releaseViews runs while rootView is still set, so an override can still reach views
		// through findView.
		releaseViews();
		if (getDialog() != null && getRetainInstance()) {
			// For a retained fragment the dialog's dismiss message is cleared, so destroying the
			// view does not reach onDismiss and the fragment is kept.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onDestroy() {
		// destroyed is set before onDestroyCleanup, so the cleanup and any late callback see it.
		destroyed = true;
		onDestroyCleanup();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		detached = true;
		// onHostDetached runs before appContext is cleared, so it can still use the context.
		onHostDetached();
		appContext = null;
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			onHide();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		buildContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The module gets the item first; the fragment's default handling runs only when the
		// module returns false.
		return onMenuItemSelected(item) || super.onContextItemSelected(item);
	}

	/** A confirm dialog that this module opened was accepted. */
	@Override
	public void onPositive(String tag, int requestCode, long id) {
		onDialogResult(tag, requestCode, id);
	}

	@Override
	public void onNegative(String tag, int requestCode, long id) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The module's own hook runs before the listener is told that the module is complete.
		onDismiss();
		if (visibilityListener != null) {
			visibilityListener.onComplete();
		}
	}

	/**
	 * Hands each stored property of this module to the hook for its kind: a text value to
	 * onResult, a boolean to onFlagResult, an integer to onNumberResult. Each row holds one value,
	 * in the column of its kind.
	 */
	void loadSettings() {
		// With no module id or no activity there is no database to read, so no property hook is
		// called.
		if (moduleId == -1 || getActivity() == null) {
			return;
		}
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		Cursor c = db.getModuleProperties((int) moduleId);
		try {
			int typeCol = c.getColumnIndex("mapp_module_property_type");
			int textCol = c.getColumnIndex("mapp_module_property_text");
			int boolCol = c.getColumnIndex("mapp_module_property_boolean");
			int intCol = c.getColumnIndex("mapp_module_property_integer");
			while (c.moveToNext()) {
				int property = c.getInt(typeCol);
				// The columns are tried in the order text, boolean, integer, so a row with more
				// than one filled goes only to the first hook, and a row with none is skipped.
				// Example: a row of type 5 with null text and boolean 1 calls onFlagResult(5,
				// true).
				if (!c.isNull(textCol)) {
					onResult(property, c.getString(textCol));
				} else if (!c.isNull(boolCol)) {
					onFlagResult(property, c.getInt(boolCol) == 1);
				} else if (!c.isNull(intCol)) {
					onNumberResult(property, c.getInt(intCol));
				}
			}
		} finally {
			// Closing the cursor, loadProperties and closing the database happen in finally, in
			// that order. The database is therefore open for loadProperties and is closed even
			// when a hook throws.
			c.close();
			loadProperties(db);
			db.closeDatabase();
		}
	}

	/** Reads the properties that the module takes from other modules, after its own. */
	void loadProperties(ListDatabase db) {
	}

	//
	// Views
	//
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		// rootView is preferred, and getView is used when it is null. When neither gives a view,
		// null is returned instead of throwing.
		View v = rootView != null ? rootView : getView();
		// The cast is unchecked, so asking for the wrong view type fails with ClassCastException
		// where the result is assigned.
		return v == null ? null : (T) v.findViewById(id);
	}

	boolean isLightTheme() {
		// When the host is that activity its theme decides; themeIndex counts only elsewhere.
		if (getActivity() instanceof MabDriveRootSherlockActivity) {
			return ((MabDriveRootSherlockActivity) getActivity()).isLightTheme();
		}
		return themeIndex == ListEngineConfig.MODE_FIRST;
	}

	boolean isZombieModule() {
		return zombieModule;
	}

	/** True when the current user owns the mini app (role 0). */
	boolean isOwner() {
		return userId == 0;
	}

	/**
	 * The first module of the module group groupIndex in this mini app, on screen scope (-1 for
	 * any screen); -1 when there is none.
	 */
	long findModuleIdForGroup(int groupIndex, ListDatabase db, long scope) {
		int[] types = AppUtils.getModuleTypeIdsForGroup(groupIndex);
		Cursor c = db.queryMiniAppScreens(Integer.valueOf((int) miniAppId));
		try {
			while (c.moveToNext()) {
				// Scope -1 takes every screen. Example: with types {4, 7} and scope 12, the first
				// row of screen 12 whose module type is 4 or 7 gives its module id.
				if (scope != -1 && c.getLong(c.getColumnIndex("mapp_screen_id")) != scope) {
					continue;
				}
				int type = c.getInt(c.getColumnIndex("mapp_module_type"));
				for (int t : types) {
					if (t == type) {
						return c.getLong(c.getColumnIndex("mapp_module_id"));
					}
				}
			}
		} finally {
			c.close();
		}
		return -1;
	}

	//
	// Template methods
	//
	/** Checks that the module can be shown; false leaves the fragment without a view. */
	boolean initFragment() {
		// Fails only when arguments exist but carry no module type; a fragment made without
		// arguments is allowed.
		return moduleType != -99999 || getArguments() == null;
	}

	int getLayoutId() {
		return 0;
	}

	void bindViews() {
	}

	void bindListeners() {
	}

	/** Restores a saved state; the modules that keep one call it, never with null. */
	void restoreState(Bundle savedInstanceState) {
	}

	/** The activity exists: state is the saved (or screen-kept) state, or null on a fresh start. */
	void restoreDisplayState(Bundle state) {
	}

	void saveState(Bundle outState) {
	}

	boolean prepareContent() {
		// By default content counts as prepared exactly when a layout was inflated.
		return rootView != null;
	}

	void onPrepare() {
	}

	void runPendingAction() {
	}

	void onHostStart() {
	}

	void onHostStop() {
	}

	void onHostPause() {
	}

	void onHostResume() {
	}

	/** The fragment is being detached from its activity, which getActivity() still returns. */
	void onHostDetached() {
	}

	void releaseViews() {
	}

	/** The module's dialog was closed. */
	void onDismiss() {
	}

	/** The module was hidden. */
	void onHide() {
	}

	/** Runs before the module's view is made. */
	void onPrepareView() {
	}

	/** Loads the icons the module's views show; true when it loaded any. */
	boolean loadIcons() {
		return false;
	}

	void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/** A context menu item was chosen; true when the module handled it. */
	boolean onMenuItemSelected(MenuItem item) {
		return false;
	}

	/** The image sources of an attachment: gallery, camera, Drive and the image library (item ids 0 to 3). */
	void createAttachMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.mab_add_button_text_image));
		// Each item's group is the module id narrowed to int, and its item id is the
		// attachmentType that onAttachMenuItem passes on.
		menu.add((int) moduleId, 0, 0, getString(R.string.general_gallery));
		menu.add((int) moduleId, 1, 1, getString(R.string.general_camera));
		menu.add((int) moduleId, 2, 0, getString(R.string.mab_gen_google_drive));
		menu.add((int) moduleId, 3, 1, getString(R.string.mab_image_library));
	}

	/**
	 * Opens the attachment picker on image source attachmentType (an item of createAttachMenu);
	 * the picked image comes back to onActivityResult with request 1002 and this module's item as
	 * ROWID.
	 */
	void onAttachMenuItem(String currentUri, int attachmentType, boolean multiUser) {
		Intent intent = new Intent(getActivity(), MabActivityAttachments.class);
		intent.putExtra("EX_MU", multiUser);
		intent.putExtra("EXAT", attachmentType);
		intent.putExtra("EXTRAATTACHTYPE", 1);
		// The item id is narrowed to int for this extra.
		intent.putExtra("ROWID", (int) itemId);
		intent.putExtra("MINIAPPID", miniAppId);
		intent.putExtra("EX_LT_THM_OVRIDE", isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
		intent.putExtra("SAVEONEXIT", false);
		intent.putExtra("IMAGEURI", currentUri);
		intent.putExtra("ITEMTITLE", getString(R.string.mab_general_select_image));
		startActivityForResult(intent, 1002);
		// getActivity() is used without a null check, so this needs the fragment to be attached.
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/** A confirm dialog that this module opened with requestId was accepted. */
	void onDialogResult(String tag, int requestId, long targetId) {
	}

	void onDestroyCleanup() {
	}

	/** A text property or result for this module. */
	void onResult(int requestId, String resultValue) {
	}

	/** A boolean property or result for this module. */
	void onFlagResult(int requestId, boolean resultValue) {
	}

	/** An integer property or result for this module. */
	void onNumberResult(int requestId, int resultValue) {
	}

	boolean isTitleHidden() {
		return true;
	}

	boolean isInteractive() {
		return true;
	}

	boolean isFullScreen() {
		return false;
	}

	boolean isRetained() {
		return false;
	}

	boolean isSelectable() {
		return false;
	}

	boolean allowsRefresh() {
		return true;
	}

	boolean isInputEmpty() {
		return false;
	}

	boolean hasUnsavedChanges() {
		return false;
	}

	/** Saving the module's content, on leaving it too, is switched off. */
	boolean isSaveDisabled() {
		return false;
	}

	/** A module with unsaved changes refuses to close. */
	boolean canClose() {
		return !hasUnsavedChanges();
	}

	void clearFields() {
	}

	boolean isCloseable() {
		return canClose();
	}

	boolean isScrollable() {
		return false;
	}

	void onReset() {
		// The default reset clears the fields; onPause runs it for scrollable modules before
		// deciding whether to save.
		clearFields();
	}

	boolean allowsRestore() {
		return false;
	}

	void bookmarkCurrentPage() {
	}

	/** Writes what the module holds for list item id. */
	void saveDetails(ListDatabase db, long id) {
	}

	void loadDocument(String groupId, String category, String title) {
	}

	/** The language that the module reads its text aloud in. */
	void setTtsLocale(Locale locale) {
	}

	void onPageDestroyed() {
	}

	void changeItem(String itemName, String amount, String takeEffect) {
	}

	void refreshList(String filterText, List<ListItem> items, ModuleListFragment.SortableEntry entries, int listUpdateItemId, boolean reset) {
	}

	void addItem(String itemName, String parentName) {
	}

	/** Saves what the module shows. */
	void saveItem() {
	}

	/** The user left a purchase unsaved. */
	void onDiscardPurchase() {
	}

	void onDataChanged() {
	}

	void onEmptyHook() {
	}

	//
	// How the host shows the module
	//
	boolean supportsBackNavigation() {
		return false;
	}

	boolean usesBackButton() {
		return true;
	}

	boolean showsActionBar() {
		return true;
	}

	boolean shouldShowTitle() {
		return true;
	}

	boolean isSearchEnabled() {
		return false;
	}

	void onSearchStarted() {
	}

	void onSearchCleared() {
	}

	boolean isTrackingEnabled() {
		return false;
	}

	boolean isPagingEnabled() {
		return false;
	}

	boolean isChatEnabled() {
		return false;
	}

	boolean isFullscreenAllowed() {
		return false;
	}

	void onBrowserHidden() {
	}

	/** Goes back a level inside the module (see supportsBackNavigation). */
	void navigateBack() {
	}

	//
	// The module's toolbar
	//
	/** Opens the current page or item of the module for editing. */
	public void editCurrentPage() {
	}

	/** Shows the toolbar buttons that the module's state allows. */
	public void refreshToolbar() {
	}

	/** Shows the options of the module. */
	protected void showModuleOptions() {
	}

	/** The add button floats over the content instead of sitting on the toolbar. */
	public boolean hasFloatingAddButton() {
		return false;
	}

	/** The media list of the module changed. */
	void notifyMediaChanged() {
	}

	//
	// Calls from the host
	//
	public boolean isBlocking() {
		// A hidden module stays added but no longer counts as blocking.
		return isAdded() && !isHidden();
	}

	public boolean isActive() {
		// stopped is cleared in onStart or set through setStopped.
		return isAdded() && !stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Only an editable module that holds input can be deleted. */
	public boolean canDelete() {
		// Example: a deleting flag set by the host, an editable module, some input and a stored
		// module give true; missing any one of these gives false.
		return deleting && !readOnly && !isInputEmpty() && moduleId != -1;
	}

	/** Deletes this module; db may be null, and is then opened here. */
	public void deleteItems(Bundle args, ListDatabase db) {
		// Only a database opened here is closed here; one passed in stays open for the caller.
		boolean opened = false;
		if (db == null) {
			db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			opened = true;
		}
		db.deleteModule(moduleId);
		if (opened) {
			db.closeDatabase();
		}
		// Reset, so canDelete is false until the host sets deleting again.
		deleting = false;
	}

	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public void setRefreshRequired(boolean refreshRequired) {
		refreshNeeded = refreshRequired;
	}

	/** Reloads the module's state and properties, when it allows refresh. */
	public void refreshContent() {
		// The flag is cleared before the check, so a module that disallows refresh also drops the
		// pending request.
		refreshNeeded = false;
		if (allowsRefresh()) {
			refreshList();
		}
	}

	/** Reloads the module's state and properties. */
	void refreshList() {
		if (getActivity() == null) {
			return;
		}
		// Properties load first, then restoreDisplayState(null) redraws as on a fresh start.
		loadSettings();
		restoreDisplayState(null);
	}

	public void setVisibilityListener(VisibilityListener listener) {
		visibilityListener = listener;
	}

	/**
	 * Refreshes every module of the activity but source: a resumed one at once, the others when
	 * they resume.
	 */
	public static void refreshItems(FragmentActivity activity, BaseFragment source) {
		if (activity == null) {
			return;
		}
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Only top-level BaseFragments of the activity's fragment manager other than source
			// are touched.
			if (f instanceof BaseFragment && f != source) {
				BaseFragment frag = (BaseFragment) f;
				if (frag.isResumed()) {
					frag.refreshContent();
				} else {
					// That module refreshes itself in its next onResume.
					frag.refreshNeeded = true;
				}
			}
		}
	}

	//
	// PDF pages
	//
	/** The page of the PDF at pdfPath that was shown last, 0 for a PDF not opened before. */
	int resolvePath(String pdfPath) {
		// A PDF with no stored page opens at page 0.
		MabPdfPageNumber page = AppPrefs.getInstance().getSettingsStore().findPageNumber(pdfPath);
		return page == null ? 0 : page.getPageNumber();
	}

	/** Keeps the page that a PDF view turned to, so the PDF opens there again (MabPdfView.PageChangeListener). */
	public void onPageChanged(int pageIndex, long id, String pdfPath) {
		MabPdfPageNumber page = AppPrefs.getInstance().getSettingsStore().findPageNumber(pdfPath);
		// A stored record is changed in place, and a PDF seen for the first time gets a new
		// record. Example: turning to page 4 of a new PDF adds (4, path), and turning to 5 then
		// updates it.
		if (page != null) {
			page.setPageNumber(pageIndex);
		} else {
			AppPrefs.getInstance().getSettingsStore().addPageNumber(new MabPdfPageNumber(pageIndex, pdfPath));
		}
	}

	//
	// Audio tracks
	//
	/**
	 * The URI string of a track reference: a reference that has a scheme stays as it is, a file
	 * path becomes a file URI (or stays a path when asFilePath is set).
	 */
	public static String resolveTrackPath(String reference, boolean asFilePath) {
		if (reference == null) {
			// null gives an empty string rather than a URI.
			return "";
		}
		if (reference.contains("://")) {
			return reference;
		}
		return asFilePath ? reference : Uri.fromFile(new File(reference)).toString();
	}

	public static boolean referenceMatchesUri(String reference, Uri uri) {
		// A file path therefore matches the file URI it resolves to, and a null on either side
		// gives false.
		return uri != null && reference != null && resolveTrackPath(reference, false).equals(uri.toString());
	}

	public static String getArtistName(ListItem item) {
		String author = item.getAuthor();
		// A missing author shows as an empty string.
		return author == null ? "" : author;
	}

	/** Runs an action given as ContactAction JSON (a URL, phone number or email address). */
	void performAction(String action) {
		if (getActivity() == null) {
			return;
		}
		try {
			ContactAction contact = ContactAction.fromJson(new JSONObject(action));
			// The action's type is passed back in as read from the JSON.
			ContactAction.performAction(contact, contact.getType(), "", getActivity());
		} catch (JSONException e) {
			// Only malformed JSON is caught; it shows a short toast instead of running anything.
			DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_feature_unavailable_message));
		}
	}
}
