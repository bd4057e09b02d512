package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.catalistapp.mab.R;
import java.util.List;

public class MabActivity extends MabBaseActivity implements
		View.OnClickListener,
		RenameScreenDialog.RenameListener,
		SyncStatusDialog.SyncStatusListener,
		ListMarkerDialog.ListMarker,
		ListDataDialog.ListDataCallback,
		ConfirmDialog.ConfirmListener,
		UserRecordDialog.OnUserCompleteListener,
		PasswordDialogListener,
		CompletionListener,
		SelectionListener,
		ItemSelectionListener,
		ValueDialog.ValueListener,
		ValueDialog.ValueSetListener
{

	public static boolean enabled = true;
	public long lastId;
	public long fragmentId;
	protected boolean editable2 = false;
	private boolean designMode = false;
	private String cachedLayoutKey = "";
	private String labelText;
	private DrawerLayout drawerLayout;
	private LinearLayout drawerPanel;
	private LinearLayout drawerListContainer;
	private LinearLayout drawerSettingsContainer;
	private LinearLayout contentLayout;
	private LinearLayout bottomLayout;
	private LinearLayout footerLayout;
	protected int screenId;
	private AlertDialog actionDialog;
	private AlertDialog alertDialog2;
	long[] selectedIds = {};
	private MenuItem menuItem;
	private ScreenLoadParams pendingScreenLaunch;
	private boolean simulateConnFailure = false;
	private boolean dualPaneMode = false;

	static class DrawerItem {
		String title = "";
		String subtitle = "";
		int count = 0;
		private boolean primary = false;
		private boolean secondary = false;
		String key = null;
		int id;
		String extra;
		int position;

		public DrawerItem(int id, String title, String subtitle, int count, boolean primary, boolean secondary,
				String key, String extra, int position) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.count = count;
			this.primary = primary;
			this.secondary = secondary;
			this.key = key;
			this.extra = extra;
			this.position = position;
		}

		public boolean isPrimary() {
			return primary;
		}
	}

	/**
	 * Page fragment that inflates one of the MAB layouts, whose resource id is passed as an argument.
	 */
	public static class LayoutFragment extends Fragment {
		public static final MabActivity.LayoutFragment newInstance(int layoutId) {
			MabActivity.LayoutFragment fragment = new MabActivity.LayoutFragment();
			Bundle bundle = new Bundle(1);
			bundle.putInt("EXTRA_LAYOUT_ID", layoutId);
			fragment.g(bundle);
			return fragment;
		}

		int getLayoutId() {
			return n().getInt("EXTRA_LAYOUT_ID");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return MabActivity.inflateLayout((MabActivity) s(), getLayoutId(), inflater, container);
		}
	}

	class LayoutPagerAdapter extends androidx.fragment.app.k {
		private List<Fragment> fragments;

		public LayoutPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public Fragment a(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence c(int position) {
			return MabActivity.this.getResources().getStringArray(R.array.mab_layout_names)[position];
		}

		@Override
		public int b() {
			return fragments.size();
		}
	}

	public interface ScreenListener {
		void onBegin();

		void onBeginItem(long id);

		void onRefresh();

		void onEndItem(long id);

		void onEnd();
	}

	static View inflateLayout(MabActivity activity, int layoutRes, LayoutInflater inflater, ViewGroup parent) {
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
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutId, null);
		}
		convertView.setClickable(false);
		convertView.setFocusable(false);
		convertView.setFocusableInTouchMode(false);
		TextView mabexUuidView = (TextView) convertView.findViewById(R.id.tv_ma_drawer_item_mabex_uuid);
		boolean isGroupItem;
		boolean isSubGroup;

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
		BitmapDrawable iconDrawable =
				item.extra != null ? AppUtils.loadIconDrawable((Context) this, item.extra) : null;

		if (iconDrawable != null && iconDrawable.getBitmap() != null && !iconDrawable.getBitmap().isRecycled()) {
			iconView.setImageDrawable(iconDrawable);
		} else if (item.count != 0) {
			iconView.setImageDrawable(getResources().getDrawable(item.count));
		} else {
			iconView.setImageDrawable(null);
		}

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
			alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText titleEditText = (EditText) dialogView.findViewById(R.id.et_ma_new_screen_title);
					String screenTitle = titleEditText.getText().toString();
					ListDatabase db = new ListDatabase(MabActivity.this);
					AppUtils.openDatabase(db, null, null);
					if (db.screenTitleExists(screenTitle, mabId)) {
						actionDialog = ListEngineUtils.showMessageDialog(
								getResources().getString(R.string.mab_new_screen_name_dialog_nameinuse_errmsg),
								MabActivity.this, true, null, false);
						db.closeDatabase();
					} else if (screenTitle.equals("")) {
						actionDialog = ListEngineUtils.showMessageDialog(
								getResources().getString(R.string.mab_new_name_noname_errmsg),
								MabActivity.this, true, null, false);
						db.closeDatabase();
					} else {
						InputMethodManager imm =
								(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
						int newScreenId = (int) ((!cloneScreen)
								? db.insertScreen(mabId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, screenTitle, false)
								: db.duplicateScreen(screenId, (int) mabId, screenTitle));
						if (newScreenId != -1) {
							if (createSubscreen) {
								db.linkMenuScreen(Long.valueOf(newScreenId), screenId, true);
							}
							db.saveProperty((long) newScreenId, 51, Boolean.valueOf(!createSubscreen), 2);
						}
						db.closeDatabase();
						if (!cloneScreen) {
							AppUtils.launchScreen(MabActivity.this, getIntent().getStringExtra("EX_ICRESPTH"),
									maName, mabId, getSessionId(), newScreenId,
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
			ScreenDeleteDialog dialog = new ScreenDeleteDialog(mabId, maName);
			dialog.c(true);
			dialog.a(l(), AppUtils.defaultDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the screen list dialog.
	 */
	private void showScreenListDialog() {
		try {
			ScreenListFragment dialog = new ScreenListFragment(mabId, maName);
			dialog.c(true);
			dialog.a(l(), AppUtils.defaultDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the menu-item list dialog for the current screen.
	 */
	private void showMenuItemListDialog() {
		try {
			MenuItemListFragment dialog = new MenuItemListFragment(mabId, maName, cachedLayoutKey, screenId, false);
			dialog.c(true);
			dialog.a(l(), AppUtils.menuItemDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the rename dialog for the current screen.
	 */
	private void showRenameScreenDialog() {
		try {
			RenameScreenDialog dialog = new RenameScreenDialog(mabId, screenId);
			dialog.c(true);
			dialog.a(l(), AppUtils.renameDialogTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the navigation drawer is currently open.
	 */
	private boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.j(drawerPanel);
	}

	@Override
	public void onBackPressed() {
		if (checkUnsavedChanges(true)) {
			return;
		}
		// Close the drawer if it is open before navigating back
		if (isDrawerOpen()) {
			drawerLayout.i(drawerPanel);
		} else {
			if (enabled &&
					AppContextProvider.getInstance().hasConsumedSku(buildCacheKey(screenId))) {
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
		return AppContextProvider.getInstance().getCurrentUserId() + id;
	}

	/**
	 * Removes the consumed/pending SKU entries for the current screen, starts the
	 * main launch screen when requested, and finishes.
	 */
	private void finishWithCleanup() {
		if (enabled) {
			if (AppContextProvider.getInstance().hasConsumedSku(buildCacheKey(screenId))) {
				AppContextProvider.getInstance().removeLastConsumedSku();
			}
			if (AppContextProvider.getInstance().hasPendingSku(buildCacheKey(screenId))) {
				AppContextProvider.getInstance().removeLastPendingSku();
			}
			if (AppContextProvider.launchMainScreen) {
				startActivity(new Intent(this, MabActivityMainScreen.class));
			}
		}
		finish();
	}

	void startScreen(int screenMode, boolean modifiedFlag, boolean pendingFlag, boolean finishAfter, String iconPath, int iconIndex) {
		RefreshableFragment fragment;
		int userType = AppContextProvider.getInstance().getUserType();

		if (AppUtils.isEnabled("7") && ListEngineUtils.isConnected(this)) {
			Intent intent = new Intent(this, MabActivityProjectIntercept.class);
			intent.putExtra("", getIntent().getBooleanExtra("", false));
			getIntent().putExtra("", false);
			intent.putExtra("EX_MAID", mabId);
			intent.putExtra("EX_MABXTYP", userType);
			intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
			intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
			intent.putExtra("", screenMode);
			intent.putExtra("EX_MANAME", maName);
			intent.putExtra("EX_JOIN", modifiedFlag);
			intent.putExtra("EX_LEAVE", pendingFlag);
			intent.putExtra("", dualPaneMode);
			intent.putExtra("", finishAfter);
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

			List<Fragment> fragments = l().d();
			if (fragments != null) {
				for (Fragment f : fragments) {
					if (f instanceof RefreshableFragment &&
							(fragment = (RefreshableFragment) f).isActive()) {
						fragment.setStopped(true);
					}
				}
			}

			startActivityForResult(intent, 8);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void onDrawerItemClick(ExpandableListView parent, View view, int groupPosition, long id, boolean animate) {
		TextView displayTextView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_display_text);
		TextView screenIdView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_screen_id);
		TextView layoutNameView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_layout_name);
		TextView mabexUuidView = (TextView) view.findViewById(R.id.tv_ma_drawer_item_mabex_uuid);
		if (displayTextView != null) {
			boolean isSubGroup = true;
			if (!checkUnsavedChanges(false)) {
				if (mabexUuidView.getText().toString() != "") {
					if (mabexUuidView.getText().toString().equals("MABEXS")) {
						if (parent.isGroupExpanded(groupPosition)) {
							parent.collapseGroup(groupPosition);
						} else {
							parent.expandGroup(groupPosition, true);
						}
						isSubGroup = false;
					} else {
						openFile(mabexUuidView.getText().toString());
					}
				} else {
					openScreen(Integer.valueOf(screenIdView.getText().toString()), layoutNameView.getText().toString(), animate);
				}

				if (isSubGroup && drawerLayout != null) {
					drawerLayout.b();
				}
			}
		}
	}

	private void openScreen(int newScreenId, String layoutName, boolean animate) {
		if (newScreenId == screenId) {
			return;
		}

		boolean isParentScreen = newScreenId == getSessionId();
		if (hasPlaybackFragment()) {
			dispatchPlaybackCommand(3, -1L);
		}

		pendingScreenLaunch = new ScreenLoadParams(this, getIntent().getStringExtra("EX_ICRESPTH"),
				maName, mabId, getSessionId(), newScreenId, layoutName, Intent.FLAG_ACTIVITY_CLEAR_TOP,
				-1, false,
				isParentScreen ? R.anim.slide_in_left_slots : R.anim.fade_in,
				isParentScreen ? R.anim.slide_out_right_slots : R.anim.fade_out,
				0, -1L, -1L, null, false, getIntent().getStringExtra("EX_ICSTR"),
				false, false,
				false, false, animate);

		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_first_half);
		fadeOut.setDuration(500);
		drawerListContainer.startAnimation(fadeOut);
	}

	private void openFile(String lutUuid) {
		String relativePath = AppUtils.resolveRelativePath((Context) this, lutUuid);
		Uri fileUri = Uri.parse("file://" + AppUtils.getStorageDir((Context) this) + relativePath);
		ListSession.getInstance().setDirty(true);
		startScreen(3, false, false, false, fileUri.toString(), 1);
		finishWithCleanup();
	}

}
