package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.catalistapp.mab.R;
import java.util.ArrayList;
import java.util.List;

public class MabActivity extends MabBaseActivity implements View.OnClickListener, ItemSelectionHost.OnDrawerItemListener,
        ProjectSyncFragment.OnLayoutChangeListener, ModuleSelectHost.OnModuleSelectListener, MessageDialogFragment.ConfirmDialogListener,
        ScreenChooserDialog.OnDialogResultListener, PermissionHost.OnFilterListener, ScreenEventListener, DialogResultListener, ModuleData, ModuleChangeListener, ExpandableHost.OnSyncListener, ExpandableHost.OnSyncCompleteListener {

    public static boolean enabled = true;

    private int selectedPage;
    private int previousPage;
    private ScreenController screenController;
    private List<Fragment> fragments;
    private TextView titleView;
    private TextView subtitleView;
    private AlertDialog alertDialog2;
    private AlertDialog screenDialog;
    private LinearLayout headerLayout;
    private LinearLayout bodyLayout;
    private LinearLayout footerLayout;
    private LinearLayout menuLayout;
    private Bundle savedState;
    private ImageButton actionButton;
    private float dragOffset;
    private ViewPager pager;
    private String layoutName;
    private String screenTitle;
    private int currentScreenPos;
    private MenuItem activeMenuItem;
    private ActionBarDrawerToggle drawerToggle;
    private ScreenListAdapter layoutAdapter;
    boolean started;
    public long startTime;
    public long endTime;
    protected int screenId;
    private boolean menuReady = false;
    private int tabPosition = 1;
    private boolean busy = false;
    private boolean eulaShowing = false;
    private int ownerId = -1;
    protected boolean designMode2 = false;
    protected boolean editable2 = false;
    private long[] moduleIds = {};
    private int[] layoutSelectionIndices = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    long[] selectedIds = {};
    boolean[] selectedFlags = {false, false, false, false, false, false, false, false, false};
    private boolean isLoading = false;
    private int accessLevel = -1;
    private boolean restarting = false;
    boolean useDefaultLayout = true;

    public static class LayoutFragment extends Fragment {

        public static final LayoutFragment newInstance(int layoutId) {
            LayoutFragment myFragment = new LayoutFragment();

            Bundle args = new Bundle(1);
            args.putInt("EXTRA_LAYOUT_ID", layoutId);
            myFragment.setArguments(args);

            return myFragment;
        }

        int getLayoutId() {
            return getArguments().getInt("EXTRA_LAYOUT_ID");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View myLayout = inflateLayout((MabActivity)getActivity(), getLayoutId(), inflater, container);
            return myLayout;
        }
    }
    
    class LayoutPagerAdapter extends androidx.fragment.app.k {

        private List<Fragment> fragments;

        public LayoutPagerAdapter(FragmentManager fm, List<Fragment> fgmnts) {
            super(fm);
            fragments = fgmnts;
        }

        @Override
        public Fragment a(int position) {
            return fragments.get(position);
        }
        
        @Override
        public CharSequence c(int position) {
             return getResources().getStringArray(R.array.mab_layout_names)[position];
        }

        @Override
        public int b() {
            return fragments.size();
        }

    }

    public static class PrivateToPublicOption extends ThemeDialogFragment {

        @Override
        boolean onConfirm(ListDatabase listDb) {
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
        String getDialogMessage() {
            return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface ModuleSelectionListener {
        void onCancelled();

        void onSelected(long moduleId);

        void onCleared();

        void onDeselected(long moduleId);

        void onFinished();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == android.R.id.home) {
            // Navigate up to the parent activity
            ListSession.getInstance().setDirty(true);
            NavUtils.navigateUpFromSameTask(this);
            startScreen(3, false, false, false, null, 1);
            return true;
        } else if (id == R.id.menu_dat_rem) {
            MabUtils.showInfoDialog(this, item.getTitle(), getString(R.string.mab_dat_rem_req) + "" + ((AccountPickerHelper.Account2) null).getAccountName());
        } else if (id == R.id.menu_bug_rep || id == R.id.menu_feat_req || id == R.id.menu_ask_help) {
            MabUtils.showInfoDialog(this, item.getTitle(), getString(R.string.mab_gen_full_dets));
        } else if (id == R.id.menu_superuser_msg) {
            openNotifications();
        } else if (id == R.id.menu_superuser_user_mgmnt) {
            openUserManagement();
        } else if (id == R.id.menu_superuser_clean) {
            // Report rows whose updated version is older than their created version

             String report = "";

             ListDatabase listDb = new ListDatabase(this);
             MabUtils.openListDatabase(listDb, null, false);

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

             for (int j = 0, jl = tableNames.length; j < jl; j++) {
                 Cursor tblRs = listDb.getRowsCreatedAfterVersion(tableNames[j], -1L);

                 ArrayList<Integer> deleteItems = new ArrayList<>();

                 tblRs.moveToFirst();
                 while (!tblRs.isAfterLast()) {
                     int cVer = tblRs.getInt(tblRs.getColumnIndex("created_version"));
                     int uVer = tblRs.getInt(tblRs.getColumnIndex("updated_version"));
                     int screenId = tblRs.getInt(tblRs.getColumnIndex(""));

                     if (tableNames[j].equals("miniAppScreen") && (screenId == 19 || screenId == 26)) {
                         UiHelper.showShortToast(this, "" + screenId + "; uver = " + uVer + "; cver = " + cVer);
                     }

                     if (uVer < cVer) {
                         deleteItems.add(screenId);
                         report += "" + tableNames[j] + ": " + screenId + "; created:" + cVer + "; updated:" + uVer + MabUtils.lineBreak;
                     }

                     tblRs.moveToNext();
                 }

                 for (Integer deleteId : deleteItems) {
                 }

                 tblRs.close();
             }

             listDb.closeDatabase();

             showDebugMessage(report);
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
            helpDialog = UiHelper.showHelpDialog(5, 13, this, null, null, null, null, false, null, null, false, false);
        } else if (id == R.id.menu_report_content) {
            openReportsOrNotifications();
        } else if (id == R.id.menu_context_help) {
            openHelpScreen(7, 0, true, false);
        } else if (id == R.id.menu_enable_google_drive) {
            UiHelper.setDriveEnabled(this, true);
            if (((AccountPickerHelper.Account2) null).getAccountName().equals("")) {
                ((AccountPickerHelper.Account2) null).setAccountName(null);
            }

            startActivity(new Intent(this, MabActivityEntryPoint.class));
            AppContextProvider.getInstance().setOnboardingDone(false);
            finishWithCleanup();
        } else if (id == R.id.menu_deauthorise) {
            // Set the authorised flag to false
            SharedPreferences authPrefs = getSharedPreferences(
                    MabActivityProjectIntercept.authPrefKey(AppContextProvider.getInstance().getCurrentUserId()), Context.MODE_PRIVATE);
            authPrefs.edit().putBoolean("authorised", false).commit();
        } else if (id == R.id.menu_disable_google_drive) {
            UiHelper.setDriveEnabled(this, false);
            invalidateOptionsMenu();
        } else if (id == R.id.menu_yt_vids) {
            MabUtils.openYoutubeVideos(this);
        } else if (id == R.id.menu_tut_slide_intro) {
            MabUtils.showIntroSlide(this, isLightTheme());
        } else if (id == R.id.menu_tut_slide_content) {
            MabUtils.showContentSlide(this, isLightTheme());
        } else if (id == R.id.menu_tut_mode_on) {
            setTutorialMode(true);
        } else if (id == R.id.menu_tut_mode_off) {
            setTutorialMode(false);
        } else if (id == R.id.menu_tut_mode_restart) {
            restartTutorial();
        } else if (id == R.id.menu_sync_mabex) {
            publishAndOpen(1, false);
        } else if (id == R.id.menu_create_new_mabex) {
            if (MabUtils.isFeatureUnlocked("6")) {
                startScreen(3, false, false, false, null, 2);
            }
        } else if (id == R.id.menu_uninstall_current_mabex) {
            MessageDialogFragment confirmDialog;
            try {
                confirmDialog = new MessageDialogFragment(getResources().getString(R.string.mab_general_uninstall) + " " + maName,
                        getResources().getString(R.string.mab_uninstall_salone_proj),
                        this, 11, 0L, false);
                confirmDialog.show(getSupportFragmentManager().beginTransaction(), "CONFIRM_UNINSTALL");
            } catch (Exception ex) {
            }
        } else if (id == R.id.menu_discard_unsaved_changes) {
            if (audioFocusRequested || busy) {
                resetLayoutFragments();
                resetModuleState(3, -1L);
                finishWithCleanup();
            }
        } else if (id == R.id.menu_move_one_of_many) {
            if (audioFocusRequested) {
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
                try {
                    // Are you sure?
                    alertDialog2 = buildDeleteConfirmDialog().show();
                    alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ListDatabase listDb = new ListDatabase(MabActivity.this);
                            MabUtils.openListDatabase(listDb, null, null);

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

                BaseFragment theFragment = (BaseFragment) getSupportFragmentManager().getFragments().get(0);

                if (theFragment != null) {
                    if (theFragment.isBlocking()) {
                        if (theFragment.isCloseable()) {

                            if (theFragment.isScrollable()) {
                                theFragment.onReset();
                            }

                            resetModuleState(3, -1L);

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
                    resetModuleState(3, -1L);
                    finishWithCleanup();
                }
            }
        } else if (id == R.id.menu_delete_screen) {
            showDeleteScreenDialog();
        } else if ((id == R.id.menu_new_screen) || (id == R.id.menu_new_screen_2)) {
            showNewScreenDialog(false, false);
        } else if (id == R.id.menu_new_subscreen) {
            showNewScreenDialog(true, false);
        } else if (id == R.id.menu_rename_screen) {
            showRenameScreenDialog();
        } else if (id == R.id.menu_manage_screens) {
            showManageScreensDialog();
        } else if (id == R.id.menu_manage_subscreens) {
            showManageSubscreensDialog();
        } else if (id == R.id.menu_screen_properties) {
            MabUtils.showScreenProperties(appId, screenId, currentScreenPos, getSupportFragmentManager(), true, !designMode2);
        } else if (id == R.id.menu_miniapp_properties) {
            showNewLayoutDialog();
        } else if (id == R.id.menu_user_management) {
            openUserManagement();
        } else if (id == R.id.menu_user_notifs) {
            openUserPanel(0, 0L);
        } else if (id == R.id.menu_user_groups) {
            openUserPanel(1, 0L);
        } else if (id == R.id.menu_join_user_groups) {
            openUserPanel(2, 0L);
        } else if (id == R.id.menu_user_name_change) {
            showUsernameChange();
        } else if (id == R.id.menu_user_pwd_change) {
            showChangePasswordDialog(false);
        } else if (id == R.id.menu_hi_level) {
            openHiLevel();
        } else if (id == R.id.menu_enter_layout_select_mode) {
            applyPositionBackgrounds();

            ListSession.getInstance().extendTimeout();

            Intent intent = getIntent();
            intent.setFlags(0);

            intent.putExtra("EX_LNAME", ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME);
            intent.setClass(this, MabUtils.activityClassFor(ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, false));
            intent.putExtra("EX_STRTDMODE", true);

            ListDatabase listDb = new ListDatabase(this);
            MabUtils.openListDatabase(listDb, null, null);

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
            intent.putExtra("EX_MAID", appId);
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
            AppContextProvider.getInstance().getCurrentUser().setAccessLevel(-1);
            accessLevel = AppContextProvider.getInstance().getCurrentUser().getAccessLevel();
            onAudioPrepared();
        } else if (id == R.id.menu_view_as_member) {
            AppContextProvider.getInstance().getCurrentUser().setAccessLevel(2);
            accessLevel = 2;
            onAudioPrepared();
        } else if (id == R.id.menu_welcome_popup) {
            onDismissRequested(true);
        } else if (id == R.id.menu_view_as_guest) {
            AppContextProvider.getInstance().getCurrentUser().setAccessLevel(3);
            accessLevel = 3;
            onAudioPrepared();
        } else if (id == R.id.menu_display_app_info) {
            ListDatabase listDb = new ListDatabase(this);
            MabUtils.openListDatabase(listDb, null, null);

            MessageDialogFragment infoDialog = new MessageDialogFragment();
            infoDialog.setTitle(getString(R.string.menu_display_app_info));

            String onScreen = getScreenTitle();

            try {
                infoDialog.setMessage(("uuid=" + listDb.getMiniAppUuid(appId))
                        + (MabUtils.hasResourceId((String) null)?MabUtils.lineBreak + "resId=":"")
                        + (MabUtils.hasResourceId((String) null)?listDb.getSharedDbResId(appId):"")
                        + MabUtils.lineBreak + "template=" + listDb.getPropertyText(appId, null, 198, 1)
                        + MabUtils.lineBreak + "App version=" + listDb.getSharedDbLastSyncVersion(appId)

                        + (onScreen == null?"":MabUtils.lineBreak + "Running on " + getString(R.string.app_name) + ""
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
            if (!checkUnsavedChanges(false)) {
                if (!isFinishing() && !isLoading) {
                    setDesignMode(true, true);
                }
            }
        } else if (id == R.id.menu_design_app) {

            if (!checkUnsavedChanges(false)) {
                if (!isFinishing() && !isLoading) {
                    if (!busy) {
                        openHiLevel();

                        if (!this.editable2) {
                            finishWithCleanup();
                        }
                    } else {
                        UiHelper.showShortToast(this, getString(R.string.general_action_not_available));
                    }
                }
            }


        } else if (id == R.id.menu_design_mode) {
            // No action for this item
        } else if (id == R.id.menu_mab_upgrade) {
            Intent intent = new Intent(this, MabActivityIAB.class);
            intent.putExtra("EX_MAID", appId);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("", true);
            startActivity(intent);
        } else if (id == R.id.menu_mab_search) {
            Intent intent = new Intent(this, MabActivitySearch.class);
            intent.putExtra("EX_MAID", appId);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("", true);
            startActivity(intent);
        } else if (id == R.id.menu_leave_design_mode) {
            applyPositionBackgrounds();

            designMode2 = false;

            if (getIntent().getBooleanExtra("EX_ENDDMODE", false)) {
                finishWithCleanup();
            } else {
                leaveDesignMode(false, false);
            }

        } else if ((id == R.id.menu_select_layout) || (id == R.id.menu_cancel_select_layout)) {
            boolean hasLayout = true;

            if (id == R.id.menu_select_layout) {

                getSupportFragmentManager();

                for (int k = 0; k < moduleIds.length; k++) {

                    long moduleId = moduleIds[k];

                    if (moduleId > 0L) {

                        int theType;

                        ListDatabase listDb = new ListDatabase(this);
                        MabUtils.openListDatabase(listDb, null, null);

                        theType = listDb.getModuleType(moduleId);

                        listDb.closeDatabase();

                        if (theType != -99999) {

                            int layoutId;

                            if (useDefaultLayout) {
                                layoutId = MabUtils.layoutCodeFor(layoutAdapter.selectedLayout, false);
                            } else {
                                layoutId = MabUtils.layoutCodeFor(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[pager.getCurrentItem()], false);
                            }

                            String txp = MabUtils.describeModule(this, theType, layoutId);

                            if (txp != null) {
                                // Info dialog
                                MabUtils.showLayoutDialog(getSupportFragmentManager(), this, txp);
                            } else {
                                // Ask do you want to use fallback?
                                txp = MabUtils.getModuleFallback(this, theType, layoutId);

                                if (txp == null) {
                                    continue;
                                }

                                MabUtils.showConfirmDialog(this,
                                        new MessageDialogFragment.ConfirmDialogListener() {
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

                if (hasLayout) {
                    hasLayout = publishLayout();
                }
            }

            if (hasLayout) {
                reloadLayout();
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
