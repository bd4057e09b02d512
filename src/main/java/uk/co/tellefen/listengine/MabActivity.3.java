package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.List;

public class MabActivity extends BaseActivity
		implements
		View.OnClickListener,
		DrawerItems.OnDrawerItemListener,
		LayoutChooser.OnLayoutChangeListener,
		ModuleChooser.OnModuleSelectListener,
		ConfirmDialog.ConfirmDialogListener,
		ResultDialog.OnDialogResultListener,
		PermissionHost.OnFilterListener,
		PermissionResultHandler,
		ScreenEventListener,
		DialogResultListener,
		ScreenChangeListener,
		ExpandableHost.OnSyncListener,
		ExpandableHost.OnSyncCompleteListener
{
    
    private TabPageIndicator titleIndicator;
    private GridView layoutGrid;
    private LinearLayout footerLayout3;

    private ImageButton fabButton;
    private ImageButton fabButton2;

	private Bundle savedState;
    boolean changed;
    
    private boolean loadInBackground = false;

    public long lastId;
    protected int screenId;
    protected boolean editable = false;
	private boolean designMode = false;
    private boolean busy = false;
	private int ownerId = -1;
	protected boolean isPublished = false;
    protected boolean designMode2 = false;
    protected boolean editable2 = false;
    private float density;
    private String cachedLayoutKey = "";
    private long[] moduleIds = {-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};
    long[] pendingModuleIds = {-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};
    boolean[] modulesLoaded = {false, false, false, false, false, false, false, false, false};
    private int accessLevel = -1;
    private boolean hasUnsavedData = false;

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
	private String currentTitle;
	private ViewPager pager;
	private LinearLayout drawerSettingsContainer;

	public static class PrivateToPublicOption extends BaseMenuAction {
		@Override
		boolean saveInput(ListDatabase db) {
			if (s() != null && s() instanceof MabActivity) {
				((MabActivity)s()).startScreen(
						4,false,false,true,null,
						1);
			}
			return true;
		}
		@Override
		String getMessage2() {
			return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST " +
					"INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR " +
					"MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
		}
		@Override
		String getDialogTitle() {
			return a(R.string.menu_private_to_public);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.home:
				break;
			case R.id.ib_ma_gutter_wrap_expander: {
				if (this.footerLayout3 != null) {
					LinearLayout viewToScroll = this.footerLayout3;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToScroll.getLayoutParams();

					// A weight of exactly 0 means the footer is collapsed, so any nonzero weight
					// is treated as expanded and this click collapses it.
					boolean collapsing = params.weight != 0;
					float laseWeight = params.weight;

					TypedArray ta = collapsing ?
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon}) :
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_expand_icon});
					// The theme attribute gives a drawable resource id. The fallback of 0 is used
					// as it stands, so the attribute must be defined in every theme this activity
					// runs under.
					int iconRes = ta.getResourceId(0, 0);
					// The TypedArray is recycled before the drawable is loaded, because only the
					// id read above is still needed.
					ta.recycle();
					this.fabButton2.setImageDrawable(getResources().getDrawable(iconRes));

					WeightAnimation wa;
					if (collapsing) {
						// The collapse animates from the current weight down to 0, so it starts
						// from wherever the footer was rather than from a fixed value.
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
						// Expanding only goes to a weight of 0.01, which keeps the footer small
						// against its siblings' weights while still making it nonzero, so the next
						// click counts as a collapse.
						wa = new WeightAnimation(0, (float) 0.01, viewToScroll);
						wa.setShouldApply(true);
						wa.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								((WeightAnimation)animation).applyFinalHeight();
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								// The fragment is found by the string form of moduleIds[1]. While
								// that slot still holds -1 the lookup uses the tag "-1", and the
								// instanceof checks below skip any result that is not one of the
								// two module types.
								String tag = (Long.valueOf(MabActivity.this.moduleIds[1]).toString());
								Fragment modulePanel = l().a(tag);
								// The content is reloaded only after the expand finishes, so the
								// module draws at its new size; a collapse does no reload.
								if (modulePanel instanceof AutoTextPagerItem)
									((AutoTextPagerItem) modulePanel).reloadContent(null);
								else {
									if (modulePanel instanceof ButtonActionsModule)
										((ButtonActionsModule) modulePanel).refreshContent(1);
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
				// Unlike the wrap expander, this one updates fabButton and animates between 0 and
				// the density field rather than between the current weight and 0.
				if (this.footerLayout3 != null) {
					LinearLayout viewToScroll = this.footerLayout3;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewToScroll.getLayoutParams();

					boolean collapsing = params.weight != 0;
					TypedArray ta = collapsing ?
							getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon}) :
							getTheme().obtainStyledAttributes(new int[] {R.attr.Clst_list_expand_icon});
					int iconRes = ta.getResourceId(0, 0);
					ta.recycle();
					this.fabButton.setImageDrawable(getResources().getDrawable(iconRes));

					WeightAnimation wa;
					if (collapsing) {
						// Collapse starts from density, not from the current params.weight, so if
						// the weight was changed elsewhere it jumps to density before animating
						// down.
						wa = new WeightAnimation(this.density, 0f, viewToScroll);
					} else {
						// Expanding restores the weight to the density field, so density is used
						// here as a layout weight, not as a pixel scale. No setShouldApply call is
						// made on this path.
						wa = new WeightAnimation(0f, this.density, viewToScroll);
						wa.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								String tag = (Long.valueOf(MabActivity.this.moduleIds[1]).toString());
								Fragment modulePanel = l().a(tag);
								if (modulePanel instanceof AutoTextPagerItem)
									((AutoTextPagerItem) modulePanel).reloadContent(null);
								else {
									if (modulePanel instanceof ButtonActionsModule)
										((ButtonActionsModule) modulePanel).refreshContent(1);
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

    /**
     * The title has three forms. While busy or audio focus is requested it shows the app title and
     * the layout key; in editable2 mode or with the drawer open it shows the app title only;
     * otherwise it shows the layout key only. The design-mode suffix is added to any of them.
     */
    private String buildTitle() {
        String title;
        if (busy || audioFocusRequested) {
            title = appTitle + " - " + cachedLayoutKey;
        }
        else if (editable2 || isDrawerOpen()) {
            title = appTitle;
        }
        else {
            title = cachedLayoutKey;
        }
        if (designMode2) {
            title += " " + getResources().getString(R.string.mab_title_design_mode_suffix);
        }
        return title;
    }

	/**
	 * The menu item fields are all assigned together, and only designModeItem is checked before
	 * the others are used. It therefore guards the whole block, and this must run only after the
	 * menu is inflated.
	 */
	private void updateMenuItems() {

		// isAllowedTransition turns accessLevel into role checks. Level 1 gates member-only items
		// and level 0 gates owner-only items; while accessLevel is still -1 the result depends on
		// that method.
		boolean userIsMember = (MabUser.isAllowedTransition(this.accessLevel, 1));
		boolean userIsOwner = (MabUser.isAllowedTransition(this.accessLevel,
				0));
		// "Busy" and "audio focus requested" are treated as the same data-present state in the
		// visibility rules below.
		boolean haveData = busy || audioFocusRequested;
		boolean isMaster = AppContextProvider.getInstance().isMaster();
		boolean haveDrawer = isDrawerOpen();

		if (this.designModeItem != null) {
			this.menuAdminOnly.setVisible(isMaster &&
					DialogUtils.isDriveEnabled(this) &&
					!busy && !audioFocusRequested &&
					!this.isPublished &&
					!this.designMode2 &&
					!haveDrawer);
			this.menuDesignOff.setVisible(haveData && !this.designMode2 && !haveDrawer);
			this.menuLogAdd.setVisible(!hasUnsavedData && haveData && !this.designMode2 && userIsMember);
			this.menuLogEdit.setVisible(!hasUnsavedData && haveData && !this.designMode2 && this.changed && userIsMember);
			this.menuLogView.setVisible(!hasUnsavedData && haveData && !this.designMode2 && this.changed && userIsOwner);
			boolean designVisible = this.designMode2 && !isPublished && ! haveDrawer;
			this.leaveDesignModeItem.setVisible(designVisible);
			boolean designSetup = designVisible && ! haveData;
			this.menuDesignInfo2.setVisible(designVisible);
			this.menuSetupA.setVisible(designSetup);
			this.menuSetupB.setVisible(designSetup);
			this.deleteScreenItem.setVisible(designSetup);
			this.manageScreensItem.setVisible(designSetup);
			// limitedDesign hides these two setup items even when design setup would otherwise
			// allow them.
			this.menuSetupC.setVisible(! this.limitedDesign && designSetup);
			this.manageSubscreensItem.setVisible(! this.limitedDesign && designSetup);
			this.menuDesignProperties.setVisible(! audioFocusRequested && designVisible);
			if (designVisible) {
				this.editAppItem.setVisible(! audioFocusRequested && ! this.isPublished && ! haveDrawer);
			}
			else {
				this.editAppItem.setVisible(canEdit(userIsOwner) && ! audioFocusRequested && ! this.isPublished && ! haveDrawer);
			}
			this.hiLevelItem.setVisible(! audioFocusRequested && designVisible);
			this.enterLayoutSelectItem.setVisible(! audioFocusRequested && designVisible);
			// Because && binds tighter than ||, this reads busy || (!audioFocusRequested &&
			// designVisible), so busy alone makes the item visible.
			this.menuSetupG.setVisible(busy || ! audioFocusRequested && designVisible);
			this.menuLinkAdd.setVisible(! audioFocusRequested && this.designMode2 && isPublished && ! haveDrawer);
			this.cancelSelectLayoutItem.setVisible(! audioFocusRequested &&
					this.designMode2 &&
					! AppUtils.isEmpty(this.currentTitle) &&
					isPublished &&
					! haveDrawer);
			this.menuOpen.setVisible(isMaster && !haveData && !this.designMode2 && !this.isPublished && !haveDrawer);
			this.menuOpenAlt.setVisible(userIsOwner && ! isMaster && !haveData && !this.designMode2 && !this.isPublished && !haveDrawer);
			// In slot 0 the design toggle stays available even while audio focus is requested.
			this.designModeItem.setVisible((! audioFocusRequested || (this.activeModuleIndex == 0)) && !this.designMode2 && ! haveDrawer && userIsOwner);
			this.mabSearchItem.setVisible(! this.designMode2 && ! haveData && ! haveDrawer && ! this.isPublished);
			boolean dialog_showable = ! haveData && ! haveDrawer && ! this.isPublished;
			boolean create_on_alt = dialog_showable && userIsOwner;
			this.menuCreateAlt.setVisible(dialog_showable);
			this.menuOwnerAction.setVisible(create_on_alt);
			this.menuAbout.setVisible( ! haveDrawer);
			MabUser owner = AppContextProvider.getInstance().getCurrentUser();
			this.menuOwnerOnly.setVisible(create_on_alt && (isMaster) && userIsOwner);
			this.menuPublish.setVisible(owner != null && owner.getEffectiveRole() == 0 && create_on_alt && isMaster);
			this.menuPrivate.setVisible(create_on_alt && (AppContextProvider.getInstance().getUserType() == 3));
			this.menuDesignOn.setVisible(create_on_alt && (AppContextProvider.getInstance().getUserType() == 2));
			this.createMabexItem.setVisible(dialog_showable && isMabexAvailable() && ! DialogUtils.isDriveEnabled(this));
			this.enableGoogleDriveItem.setVisible(dialog_showable && isMabexAvailable() && DialogUtils.isDriveEnabled(this));
			this.displayAppInfoItem.setVisible(dialog_showable);
			this.menuRefresh.setVisible(create_on_alt);
			if (owner != null) {
				this.joinUserGroupsItem.setVisible(owner.getStatus() != -1);
				// A current user whose status is not -1 always gets menuOwnerAction, overriding
				// the create_on_alt value set above.
				if (owner.getStatus() != -1) {
					this.menuOwnerAction.setVisible(true);
				}
			}
			this.menuArchive.setVisible(create_on_alt);
			this.menuPosition.setVisible(dialog_showable);
			this.menuRename.setVisible(dialog_showable);
			this.menuPrint.setVisible(dialog_showable);
			this.menuExport.setVisible(dialog_showable);
			this.menuImport.setVisible(dialog_showable);
			boolean show_bh = ! haveData && ! this.designMode2 && ! haveDrawer;
			this.upgradeItem.setVisible(show_bh && ! isMaster);
			this.mabexDoneItem.setVisible(show_bh && isMaster && ! isMabexAvailable());
			this.menuDelete.setVisible(! haveData && ! haveDrawer && userIsOwner && ! this.isPublished);
			this.masterToolsItem.setVisible(isMaster && ! haveData && ! haveDrawer && ! this.designMode2);
			boolean show_log_items = isMaster && AppUtils.supportsLogs(AppContextProvider.getInstance().getUserType()) && ! haveData && ! this.designMode2 && ! haveDrawer && userIsMember;
			// getExtras() must not be null here, so this activity has to be started with extras.
			this.menuExportLog.setVisible(getIntent().getExtras().getBoolean("EX_LOG_REQ", false) && show_log_items);
			this.menuLogExport.setVisible(show_log_items);
			this.logViewItem.setVisible(show_log_items);
			this.logAddItem.setVisible(show_log_items);
			this.logEditItem.setVisible(show_log_items);
			this.joinAsMemberItem.setVisible(show_log_items);
			this.changeShareTypeItem.setVisible( ! haveDrawer && MabUser.isAllowedTransition(this.accessLevel, 4));
			this.deleteMembershipItem.setVisible( ! haveDrawer && MabUser.isAllowedTransition(this.accessLevel, 3));
			this.closeNoscreenItem.setVisible(false);
			this.menuHidden1.setVisible(false);
			this.menuToolsA.setVisible( ! this.designMode2 && ! haveDrawer && ! this.isPublished);
			this.menuToolsB.setVisible( ! haveDrawer);
			this.menuToolsC.setVisible( ! this.designMode2 && ! haveDrawer);
			// Help and debug items are only ever shown here, never hidden, so whatever state the
			// menu was inflated with stays when these checks are false.
			if (AppUtils.isHelpAvailable(null)) {
				this.menuHelp.setVisible(true);
			}
			if (AppUtils.isDebugEnabled(this)) {
				menuDebugA.setVisible(true);
				menuDebugB.setVisible(true);
			}
		}
	}
	private boolean canEdit(boolean userIsOwner) {
		// canEdit dereferences the current user without a null check, unlike the owner handling
		// above, so a user must be present whenever this path is reached.
		return (this.editable && (this.ownerId == (AppContextProvider.getInstance().getCurrentUser().getRemoteId()) || userIsOwner));
	}
	private void refreshMenu() {
		updateTitleBar();
		updateMenuItems();
	}

	/**
	 * The layout tag must be a numeric string from 1 to 9 naming the position. A null or
	 * non-numeric tag throws; any other number leaves ta null and only the padding changes.
	 */
	public static void applyPositionStyle(Context context, ViewGroup layout, boolean background) {
		if (layout != null) {
			String tag = (String) layout.getTag();
			int len = Integer.valueOf(tag);
			TypedArray ta = null;
			if (background) {
				// The 2-pixel padding frames the position so the design background shows around
				// its content. Passing false resets both padding and background.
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
						// The TypedArray is recycled once the id is read, and the drawable is then
						// loaded from that id.
						ta.recycle();
						AppUtils.setBackgroundCompat(layout, context.getResources().getDrawable(resourceId));
					}
				}
			} else {
				layout.setPadding(0, 0, 0, 0);
				AppUtils.setBackgroundCompat(layout, null);
			}
		}
	}

	/**
	 * The order matters: the menu and title are refreshed first, screens are reloaded only when no
	 * data state is active, and then every position is rebound.
	 */
	void setDesignMode(boolean x, boolean doScreen) {
		this.designMode2 = x;
		refreshMenu();
		z_();
		if (!(audioFocusRequested || busy)) {
			if (doScreen) {
				reloadScreens();
			}
		}
		refreshScreens(false, false);

		if (this.isPublished) {
			setupLayoutSelector();
		}
		else {
			// The database is opened once for all nine positions and closed after the loop, so
			// bindPositionLayout must not keep it.
			ListDatabase database = new ListDatabase(this);
			AppUtils.prepareDatabase(database, null, null);
			// Positions are numbered 1 to 9 to match the nine-slot module arrays and the position
			// background attributes.
			for (int i = 1; i <= 9; i++) {
				LinearLayout layout = (LinearLayout) findViewById(positionViewId(i));
				if (layout != null) {
					bindPositionLayout(layout, x, database);
				}
			}
			database.closeDatabase();
		}
		if (! x) {
			if (this.layoutGrid != null)
				this.layoutGrid.setVisibility(View.GONE);
			if (this.pager != null)
				this.pager.setVisibility(View.GONE);
			if (this.titleIndicator != null)
				this.titleIndicator.setVisibility(View.GONE);
		}
		else {
			// Entering design mode reuses the positive-dialog handler for the active position.
			// Leaving it hides the layout grid, pager and indicator instead.
			onPositive(null, activePosition, -1L);
		}
	}

	private void applyPositionBackgrounds() {
		ListDatabase database = new ListDatabase(this);
		AppUtils.prepareDatabase(database, null, null);
		for (int i = 1; i <= 9; i++) {
			LinearLayout layout = (LinearLayout) findViewById(positionViewId(i));
			// Only visible positions are refreshed, so hidden ones keep their old background until
			// shown and refreshed again.
			if (layout != null && layout.getVisibility() == View.VISIBLE) {
				AppUtils.refreshPositionLayout(layout, database, 0);
			}
		}
		database.closeDatabase();
	}

	public interface ItemListener {
		void onItemSelected(long id);
		void onCancel();
		void onItemRemoved(long id);
		void onRefresh();
		void onClose();
	}

	class LayoutPagerAdapter extends androidx.fragment.app.k {

		private List<Fragment> fragments;

		public LayoutPagerAdapter(androidx.fragment.app.g fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment a(int position) {
			return this.fragments.get(position);
		}

		@Override
		public CharSequence c(int position) {
			// Tab titles come from mab_layout_names by index, so that array must have at least as
			// many entries as there are fragments.
			return (MabActivity.this.getResources().getStringArray(R.array.mab_layout_names)[position]);
		}

		@Override
		public int b() {
			return this.fragments.size();
		}
	}
}
