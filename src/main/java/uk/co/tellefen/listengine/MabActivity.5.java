package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.List;

public class MabActivity extends BaseActivity implements View.OnClickListener, AppDialog.Listener, ListDialog.Listener,
        PickerDialog.Listener, MessageDialogFragment.Listener, EditDialog.Listener, FieldDialog.Listener, ScreenHost,
        LayoutHost, ItemHost, ViewHost, MemberDialog.Listener, MemberDialog.ResultListener {
    protected int screenId;
    private List<Fragment> fragments;
    private ViewPager pager;
    private TabPageIndicator tabIndicator;
    private ScreenPagerAdapter layoutPagerAdapter;

    private GridView layoutGrid;
    private LayoutGridAdapter layoutAdapter;
    private Button layoutGroupInfoButton;

    private Bundle savedState;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private MenuItem menuHelp;
    private MenuItem disableGoogleDriveItem;
    private Menu optionsMenu;
    private MenuItem menuOpen;
    private MenuItem menuOpenAlt;
    private MenuItem menuDelete;
    private MenuItem menuCreateAlt;
    private MenuItem menuPosition;
    private MenuItem menuSetupB;
    private MenuItem menuSetupA;
    private MenuItem menuSetupC;
    private MenuItem menuSetupG;
    private MenuItem mabExportItem;
    private MenuItem mabImportItem;
    private MenuItem menuLogView;
    public long timestamp;
    private MenuItem menuDebugA;
    private MenuItem menuLogEdit;
    private MenuItem menuLogAdd;
    private MenuItem menuDebugB;
    private MenuItem menuPrint;
    private MenuItem menuLogExport;
    private MenuItem studioDoneItem;
    private MenuItem menuRefresh;
    private MenuItem menuOwnerOnly;
    private MenuItem createMabexItem;
    private MenuItem mabexDoneItem;
    private MenuItem deauthoriseItem;
    private MenuItem menuPrivate;
    private MenuItem menuPublish;
    private MenuItem menuArchive;
    private MenuItem closeNoscreenItem;
    private MenuItem designModeItem;
    private MenuItem leaveDesignModeItem;
    private MenuItem cancelSelectLayoutItem;
    private MenuItem menuDesignOn;
    private MenuItem enableGoogleDriveItem;
    private MenuItem superuserCleanItem;
    private MenuItem menuAdminOnly;
    private MenuItem menuHidden1;
    private MenuItem menuItem;
    private MenuItem deleteScreenItem;
    private MenuItem manageScreensItem;
    private MenuItem manageSubscreensItem;
    private MenuItem displayAppInfoItem;
    private MenuItem logMenuItem;
    private MenuItem menuToolsB;
    private MenuItem menuToolsA;
    private MenuItem enterLayoutSelectItem;
    private int currentPage = 0;
    private boolean designMode = false;
    private int displayMode = 1;
    private MenuItem menuDesignOff;
    private MenuItem menuPublishLast;
    private MenuItem menuLinkAdd;
    private boolean layoutSelectionActive = false;
    private MenuItem discardChangesItem;
    private MenuItem superuserMsgItem;
    private MenuItem contextHelpItem;
    private MenuItem hiLevelItem;
    private MenuItem menuExportLog;

    /**
     * Nine slots, each -1 until an id is selected.
     */
    long[] selectedIds = {-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L};

    private MenuItem menuLogExportLast;
    private MenuItem joinAsMemberItem;
    private MenuItem joinUserGroupsItem;
    private MenuItem menuAbout;
    private String layoutName;
    private String currentTitle;
    private MenuItem changeShareTypeItem;
    private MenuItem deleteMembershipItem;
    private MenuItem menuOwnerAction;
    boolean useDefaultLayout = true;
    private AlertDialog alertDialog;
    private int forcedLayoutId = 0;
    private MenuItem mabSearchItem;
    private MenuItem mabUpgradeItem;
    private MenuItem termsAndPrivacyItem;
    private MenuItem licensesItem;
    private MenuItem legalItem;
    private int menuOffset = 0;

    private void setupLayoutSelector() {
        layoutGroupInfoButton = (Button) findViewById(R.id.btn_layout_group_info);
        layoutGroupInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBar != null) {
                    int groupCount = actionBar.h();
                    int selectedId = actionBar.g().a();
                    StringBuilder b = new StringBuilder();
                    // Group 0 shows the description of every group, each after the first headed by
                    // its upper-cased name; any other group shows only its own description.
                    if (selectedId == 0) {
                        for (int i = 0; i < groupCount; i++) {
                            b.append((i == 0 ? "" : AppUtils.SEPARATOR + AppUtils.getGroupName(MabActivity.this, i).toUpperCase() + ":" + AppUtils.SEPARATOR))
                                    .append(AppUtils.getGroupDescription((Context) MabActivity.this, i))
                                    .append(AppUtils.SEPARATOR).append(AppUtils.SEPARATOR);
                        }
                    } else {
                        b.append(AppUtils.getGroupDescription((Context) MabActivity.this, selectedId));
                    }
                    // Showing the dialog can fail, for example after the activity's state is
                    // saved; the exception is swallowed so the button press does nothing.
                    try {
                        MessageDialogFragment frag = new MessageDialogFragment(AppUtils.getGroupName(MabActivity.this, selectedId), b.toString(), null,
                                0, 0L, false);
                        frag.showNegative = false;
                        frag.infoOnly = true;
                        frag.a(MabActivity.this.l().a(), "LGRP_DESC");
                    } catch (Exception ex) {
                        // the dialog is simply not shown
                    }
                }
            }
        });

        if (actionBar != null) {
            actionBar.b(false);
            actionBar.c(false);
        }
        // Two selectors exist: action bar tabs feeding a single grid, or a ViewPager with one
        // fragment per layout group under a TabPageIndicator.
        if (useDefaultLayout) {
            // This dereferences actionBar without the null check used above, so this branch relies
            // on an action bar being present.
            actionBar.d(2);
            androidx.appcompat.app.a.d mTabListener = new androidx.appcompat.app.a.d() {

                @Override
                public void a(androidx.appcompat.app.a.c tab, androidx.fragment.app.l ft) {
                    int tabId = tab.a();
                    int[] groupLayoutIds = Layouts.LAYOUT_GROUPS[tabId];

                    // a layout group can consist of more than one array
                    ArrayList<Integer> layoutIds = new ArrayList<Integer>();
                    // Each entry of a group is expanded through AppUtils.getLayoutIds, so one
                    // group can list layouts from several source arrays, kept in order.
                    for (int i = 0; i < groupLayoutIds.length; i++) {
                        for (Integer layoutId : AppUtils.getLayoutIds(groupLayoutIds[i])) {
                            layoutIds.add(layoutId);
                        }
                    }

                    // names and ids are parallel arrays: names[i] is the display name of layout
                    // ids[i].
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
                    // Layouts.PANEL_ACTIVITY_LAYOUTS; -1 means no layout group was requested.
                    int layoutGroupIndex = intent.getIntExtra("EX_LSEL_IDX", -1);
                    if (layoutGroupIndex > -1) {
                        currentLayout = Layouts.PANEL_ACTIVITY_LAYOUTS[layoutGroupIndex];
                        // Resetting the extra to -1 makes the requested layout apply once; later
                        // tab selections fall back to the adapter's layout or the stored setting.
                        getIntent().putExtra("EX_LSEL_IDX", -1); // wipe
                    } else {
                        if (layoutAdapter == null) {
                            // no adapter yet, so read the stored layout
                            currentLayout = DialogUtils.readSetting(MabActivity.this, layoutName, "layout");
                        } else {
                            // keep the layout the adapter currently holds
                            currentLayout = layoutAdapter.selectedLayout;
                        }
                        // A non-zero forcedLayoutId overrides both the adapter's selection and the
                        // stored setting, but not a layout passed in through the intent.
                        if (forcedLayoutId != 0) {
                            currentLayout = forcedLayoutId;
                        }
                    }
                    // The adapter is created once and then refilled on each tab selection, so the
                    // selected layout survives switching between groups.
                    if (layoutAdapter == null){
                        layoutAdapter = new LayoutGridAdapter(MabActivity.this, 0, names, ids, currentLayout);
                    } else {
                        // reuse the adapter with this group's layouts
                        layoutAdapter.layoutIds = ids;
                        layoutAdapter.names = names;
                        layoutAdapter.selectedLayout = currentLayout;
                    }
                    layoutGrid.setAdapter(layoutAdapter);
                    layoutGrid.setVisibility(View.VISIBLE);

                    // Highlighting runs after setAdapter so the grid already holds this group's
                    // layouts.
                    highlightLayout(currentLayout);

                }

                @Override
                public void b(androidx.appcompat.app.a.c tab, androidx.fragment.app.l ft) { }

                @Override
                public void c(androidx.appcompat.app.a.c tab, androidx.fragment.app.l ft) { }
            };
            // One tab per entry of Layouts.LAYOUT_GROUPS; the tab position doubles as the group
            // index read back in the listener.
            for (int i = 0; i < Layouts.LAYOUT_GROUPS.length; i++) {
                actionBar.a(actionBar.e().a(AppUtils.getGroupName(this, i))
                        .a(mTabListener));
            }
        } else {
            // create pager and fragments, one fragment per layout group
            fragments = buildLayoutFragments();
            layoutPagerAdapter = new ScreenPagerAdapter(l(), fragments);
            pager = (ViewPager) findViewById(R.id.vp_layout_selector);
            pager.setAdapter(layoutPagerAdapter);
            pager.setVisibility(View.VISIBLE);
            tabIndicator = (TabPageIndicator) findViewById(R.id.tab_page_indicator_select_layout);
            tabIndicator.setViewPager(pager);
            tabIndicator.setVisibility(View.VISIBLE);

            updateViews();
            AppUtils.styleTabs(tabIndicator, currentPage, this.selectedTabColor, tabColor);
            // currentPage follows the pager so the selected tab can be restyled on every page
            // change.
            tabIndicator.setOnPageChangeListener(new ViewPager.i() {
                @Override
                public void a(int position) {
                    super.a(position);
                    currentPage = position;
                    AppUtils.styleTabs(tabIndicator, currentPage, selectedTabColor, tabColor);
                }
            });

            // open the requested layout group, if one was passed
            int page = getIntent().getIntExtra("EX_LSEL_IDX", -1);
            if (page > -1) {
                pager.setCurrentItem(page, true);
            }
        }
    }

    /**
     * Holds the layout id in its arguments so the fragment can be recreated by the framework and
     * still inflate the same layout.
     */
    public static class LayoutFragment extends Fragment {

        public static final LayoutFragment newInstance(int layoutId){
            LayoutFragment fragment = new LayoutFragment();
            // Capacity 1 matches the single layout id stored.
            Bundle bundle = new Bundle(1);
            bundle.putInt("EXTRA_LAYOUT_ID", layoutId);
            fragment.g(bundle);
            return fragment;
        }

        /**
         * @return layout id for this fragment
         */
        int getLayoutId(){
            return n().getInt("EXTRA_LAYOUT_ID");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The host activity is cast to MabActivity, so this fragment must only be attached to
            // that activity.
            return MabActivity.inflateLayout((MabActivity) s(), getLayoutId(), inflater, container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so the menu can be updated later outside this callback.
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mab_activity_menu, menu);
        this.menuDebugA = menu.findItem(R.id.menu_superuser_test);
        this.menuDebugB = menu.findItem(R.id.menu_superuser_debug);
        this.superuserCleanItem = menu.findItem(R.id.menu_superuser_clean);
        this.menuHelp = menu.findItem(R.id.menu_report_content);
        this.superuserMsgItem = menu.findItem(R.id.menu_superuser_msg);
        this.menuAbout = menu.findItem(R.id.menu_superuser_user_mgmnt);
        this.contextHelpItem = menu.findItem(R.id.menu_context_help);
        this.deauthoriseItem = menu.findItem(R.id.menu_deauthorise);
        this.disableGoogleDriveItem = menu.findItem(R.id.menu_disable_google_drive);
        this.enableGoogleDriveItem = menu.findItem(R.id.menu_enable_google_drive);
        this.menuPosition = menu.findItem(R.id.menu_settings);
        this.mabExportItem = menu.findItem(R.id.menu_tut_mode_on);
        this.mabImportItem = menu.findItem(R.id.menu_tut_mode_off);
        this.menuPrint = menu.findItem(R.id.menu_tut_mode_restart);
        this.menuRefresh = menu.findItem(R.id.menu_tut_mode);
        this.createMabexItem = menu.findItem(R.id.menu_create_new_mabex);
        this.menuHidden1 = menu.findItem(R.id.menu_uninstall_current_mabex);
        this.discardChangesItem = menu.findItem(R.id.menu_discard_unsaved_changes);
        this.menuAdminOnly = menu.findItem(R.id.menu_sync_mabex);
        this.menuItem = menu.findItem(R.id.menu_delete_one_of_many);
        this.logMenuItem = menu.findItem(R.id.menu_move_one_of_many);
        this.closeNoscreenItem = menu.findItem(R.id.menu_close_noscreen_mode);
        this.designModeItem = menu.findItem(R.id.menu_design_mode);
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
        this.menuLogAdd = menu.findItem(R.id.menu_user_notifs);
        this.menuLogEdit = menu.findItem(R.id.menu_user_groups);
        this.joinUserGroupsItem = menu.findItem(R.id.menu_join_user_groups);
        this.menuLogView = menu.findItem(R.id.menu_user_name_change);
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
        this.legalItem = menu.findItem(R.id.menu_legal);
        this.licensesItem = menu.findItem(R.id.menu_licenses);
        this.termsAndPrivacyItem = menu.findItem(R.id.menu_terms_and_privacy);
        this.mabSearchItem = menu.findItem(R.id.menu_mab_search);
        this.mabUpgradeItem = menu.findItem(R.id.menu_mab_upgrade);

        // Items are looked up first so refreshMenu and setMenuState can reach them through the
        // fields.
        refreshMenu();

        // Called for both values of the second flag so both menu groups begin in the same state.
        setMenuState(false, false);
        setMenuState(false, true);

        androidx.appcompat.view.menu.h m = (androidx.appcompat.view.menu.h) menu;
        // menuOffset is the difference between the sizes of the two item lists of the underlying
        // menu implementation; the cast requires the menu to be that implementation class.
        this.menuOffset = m.j().size() - m.l().size();


        return true;
    }

    private void showDebugInfo(String message) {
        new MessageDialogFragment("DEBUG " + miniAppName, "current screen=" + screenId + AppUtils.SEPARATOR + message, null, 0, 0L, false)
                .a(l().a(), "DEBUG");
    }

    /**
     * Passes the app and screen ids and forwards the extras this activity received, so the
     * high-level view opens the same app and screen.
     */
    private void openHiLevelView() {
        Intent intent = new Intent(this, MabActivityHiLevel.class);
        intent.putExtra("EX_MAID", miniAppId);
        intent.putExtra("EX_SID", screenId);
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_MANAME", miniAppName);
        // -1 is forwarded when this activity received no EX_SSID.
        intent.putExtra("EX_SSID", getIntent().getIntExtra("EX_SSID", -1));
        startActivity(intent);
    }

    public static class PrivateToPublicOption extends OptionDialog {

        @Override
        boolean saveInput(MiniApp i) {
            // The dialog can outlive or detach from its activity, so the host is checked before
            // the screen is started.
            if (s() != null && s() instanceof MabActivity) {
                ((MabActivity) s()).startScreen(4, false, false, true, null, 1);
            }
            // Returns true even when no MabActivity is attached and nothing was started.
            return true;
        }

        @Override
        String getDialogTitle() {
            return a(R.string.menu_private_to_public);
        }

        @Override
        String getMessage2() {
            return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
        }
    }

    public interface ItemListener {
        public void onCancel();
        public void onItemRemoved(long itemId);

        public void onCancel2();

        public void onItemSelected(long id);

        void onCancelled2();

    }

    public interface SimpleCallback {
        public void onConfirm();
    }

    /**
     * Serves the fixed list of layout fragments; page titles come from R.array.mab_layout_names by
     * position.
     */
    class ScreenPagerAdapter extends androidx.fragment.app.k {
        private List<Fragment> fragments;

        public ScreenPagerAdapter(androidx.fragment.app.g fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment a(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence c(int position) {
            // The names array needs at least as many entries as there are fragments, or a page
            // title lookup fails with an index error.
            return MabActivity.this.getResources().getStringArray(R.array.mab_layout_names) [position];
        }

        @Override
        public int b() {
            return fragments.size();
        }
    }

}
