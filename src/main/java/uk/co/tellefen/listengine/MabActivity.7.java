package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;

import com.catalistapp.mab.R;

public class MabActivity extends MabBaseActivity implements android.view.View.OnClickListener,
                                                            RenameScreenDialog.RenameListener,
                                                            SyncStatusMonitor.SyncStatusListener,
                                                            ChangeUserNameDialog.Listener,
                                                            ModuleEventDispatcher.Listener,
                                                            UserRecordDialog.OnUserCompleteListener,
                                                            ChangePasswordDialog.PasswordDialogListener,
                                                            CompletionListener,
                                                            SelectionListener,
                                                            ListMarker,
                                                            ListDataCallback,
                                                            ModuleValueEditor.ItemSelectionListener,
                                                            ModuleValueEditor.ValueListener
{
    private int currentPage;

    private int activeModuleIndex;

    private DesignController designController;

    private List<Fragment> fragments;

	private TextView titleView;
	private TextView subtitleView;
	private TextView hintView;

    private AlertDialog alertDialog;

    private LinearLayout headerLayout2;
    private LinearLayout contentLayout2;
    private LinearLayout footerLayout;

    private float density;

    private ViewPager pager;

    private String layoutName;

    private String currentTitle;

    private MenuItem menuItem;

    private DrawerLayout drawerLayout;

	private androidx.appcompat.app.b drawerToggle;

	private GridView layoutGrid;

    private LayoutPickerAdapter layoutAdapter;

	boolean changed;

    public long lastId;

    protected int screenId;

    private boolean busy = false;

    private int defaultTab = 1;

	private boolean eulaShowing = false;

    private boolean designMode = false;

    private int ownerId = -1;

    protected boolean isPublished = false;

    protected boolean designMode2 = false;

	private long[] moduleIds = new long[] {};

    long[] selectedIds = new long[] {};

	private int accessLevel = -1;

    boolean useDefaultLayout = true;

	public static class LayoutFragment extends Fragment 
	{
	    public static final LayoutFragment newInstance(int layoutId)
	    {
	    	LayoutFragment fragment = new LayoutFragment();

	        Bundle bundle = new Bundle(1);
	        bundle.putInt("EXTRA_LAYOUT_ID", layoutId);
	        fragment.g(bundle);

	        return fragment;
	    }

	    int getLayoutId()
	    {
	        return n().getInt("EXTRA_LAYOUT_ID");
	    }

	    @Override
	    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
            return MabActivity.inflateLayout((MabActivity)s(), getLayoutId(), inflater, container);
	    }
	}

	class LayoutPagerAdapter extends androidx.fragment.app.k 
	{
	    private List<Fragment> fragments;
	
	    public LayoutPagerAdapter(androidx.fragment.app.g fm, List<Fragment> fragments) 
	    {
	        super(fm);
	        this.fragments = fragments;
	    }
	
	    @Override
	    public Fragment a(int position) 
	    {
	        return this.fragments.get(position);
	    }
	
	    @Override
	    public CharSequence c(int position) 
	    {
	    	return MabActivity.this.getResources().getStringArray(R.array.mab_layout_names)[position];
	    }
	
	    @Override
	    public int b() 
	    {
	        return this.fragments.size();
	    }
	}

    private void reloadLayout()
    {
        ListEngineUtils.showShortToast(this, getString(R.string.mab_gen_setting_layout));

        this.isPublished = false;

        // Enable/setup this layout for both single or panel (swipe views) layouts
        int newLayoutId = 0;
        if (useDefaultLayout == true)
        {
            newLayoutId = layoutAdapter.selectedLayout;
            L.d(0);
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
            int viewId = designPropertiesViewId(i);
            View view = this.findViewById(viewId);
            if (view == null)
            {
                long pureModuleId = this.moduleIds[i - 1];

                if (pureModuleId > 0)
                {
                    Fragment fragment = l().a(AppUtils.moduleFragmentTag(this.moduleIds[i - 1]));
                    if (fragment != null)
                    {
                        final androidx.fragment.app.l fts = l().a();
                        fts.a(fragment).c();
                        removed = true;
                    }

                    String moduleIdWithPrefix = Long.valueOf(pureModuleId).toString();
                    fragment = l().a(moduleIdWithPrefix);
                    if (fragment != null)
                    {
                        final androidx.fragment.app.l fts = l().a();
                        fts.a(fragment).c();
                        removed = true;
                    }
                }
            }
        }

        if (removed == true)
        {
            l().b();
        }

        restartWithLayout(true, true);
    }

    private boolean publishLayout()
    {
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
                        ListEngineUtils.showLongToast(MabActivity.this, getString(R.string.mab_gen_no_layout_msg));
                        baseSuccess = false;
                    }
                    else
                    {
                        AppState.getInstance().setCacheEnabled(true);
                        db = new ListDatabase(MabActivity.this);
                        AppUtils.openDatabaseCached(db, null, null);
                        db.setScreenLayout(screenId, layoutName);
                        db.closeDatabase();
                    }
                }
            }
        }
        else
        {
            AppState.getInstance().setCacheEnabled(true);
            db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabaseCached(db, null, null);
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
        intent.putExtra("EX_MAID", miniAppId);
        intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        MabActivity.this.startActivity(intent);
    }

	private void showTerms()
	{
		primaryDialog = ListEngineUtils.createDialog(5, 65, MabActivity.this, null, null, null,
				getString(R.string.mab_general_terms_heading), true, MabActivity.this, null, false, false);
	}

	private void showEula() 
	{
		primaryDialog = ListEngineUtils.createDialog(5, 68, MabActivity.this, null, null, null,
				getString(R.string.help_item_eula_title), false, MabActivity.this, null, false, false);
	}

    // Opens either reports or notifications depending on the user's role
    private void openReportsOrNotifications()
    {
        int effectiveRole = AppContextProvider.getInstance().getCurrentUser().getEffectiveRole();
        Intent intent;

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
            intent.putExtra("EX_MAID", miniAppId);
            intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            MabActivity.this.startActivity(intent);
        }
        else
        {
            ListEngineUtils.showLongToast(this, getResources().getString(R.string.mab_general_member_access_only_message));
        }
    }

    void openPublish()
    {
        Intent intent = new Intent(this, MabActivityPublish.class);
        intent.putExtra("EX_MAID", miniAppId);
        intent.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
        intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_APK", getIntent().getBooleanExtra("EX_APK", false));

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
        if (ListEngineUtils.isDriveEnabled(this) && (isWriteAllowed() == true) && (checkUnsavedChanges(false) == false)
                && (allFragmentsSaved() == true))
        {
            AppContextProvider.getInstance().setAutoSyncEnabled(false);
            this.startScreen((fullDesignMode == true) ? 5 : 4, false, false, false, null, screenId);
        }
    }

    private void startQuickPublish()
    {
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
            ModulePropertiesDialog fragment = new ModulePropertiesDialog(1);

            Bundle args = new Bundle();
            args.putBoolean("ARGRECREATEACTIVITYONSAVE", true);

            fragment.g(args);
            fragment.c(true);
            fragment.setMiniAppId(miniAppId);
            fragment.setCustomPropertyList(designMode2 == false);
            fragment.a(l(), AppUtils.newDialogTag());
        }
        catch (Exception e2)
        {
            // The dialog could not be shown; ignored
        }
    }

    void openUserManagement()
    {
        boolean allowOpen = AppUtils.isSuperUser((String) null);

        if (allowOpen == false)
        {
            allowOpen = MabUser.isAllowedTransition(accessLevel, 0);
        }

        if (allowOpen == true)
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabaseCached(db, null, null);

            String message = "";
            boolean postPublishOverride = false;

            if (AppContextProvider.getInstance().isAdminSession() == true)
            {
                if (AppUtils.isSuperUser((String) null))
                {
                    message = "SUPER USER ACCESS";
                }
            }
            else if (db.getSharedDbResId(miniAppId) == null)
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
                ListEngineUtils.showLongToast(this, message);
            }

            Intent intent = new Intent(MabActivity.this, MabActivityUserManagement.class);
            intent.putExtra("EX_MAID", miniAppId);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            intent.putExtra("EX_UMAO", postPublishOverride);
            MabActivity.this.startActivity(intent);
        }
        else
        {
            ListEngineUtils.showShortToast(this, getString(R.string.mab_general_admin_access_only_message));
        }
    }

	private void showUsernameChange()
    {
        try
        {
            ChangeUserNameDialog fragment = new ChangeUserNameDialog();

            Bundle args = new Bundle();
            args.putLong("USID", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
            args.putString("", AppContextProvider.getInstance().getCurrentUser().getDisplayName());
            args.putLong("MAID", miniAppId);
            fragment.g(args);
            fragment.setListener(this);
            fragment.a(l(), "UNAME_CHG");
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
            ChangePasswordDialog fragment = new ChangePasswordDialog();
            Bundle args = new Bundle();
            args.putLong("USID", AppContextProvider.getInstance().getCurrentUser().getRemoteId());
            args.putLong("MAID", miniAppId);
            args.putBoolean("", hasCredentials);
            args.putBoolean("", hasCredentials);
            args.putString("", currentPassword);

            fragment.g(args);
            fragment.setListener(this);
            fragment.a(l(), "");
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
		alert.setPositiveButton(getResources().getString(R.string.general_ok), null);
		alert.setNegativeButton(getResources().getString(R.string.general_cancel), null);
		alert.setMessage(getResources().getString(R.string.alert_are_you_sure));

		return alert;
	}

    private void refreshModuleFragments()
    {
        if (!designMode2)
        {
            List<Fragment> attached = l().d();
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
        boolean unsaved = false;

        if (!designMode2)
        {
            List<Fragment> attached = l().d();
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
                    ListEngineUtils.showMessage(getResources().getString(R.string.mab_module_unsaved_data_error), this, true,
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
        boolean invalidFound = false;

        if (!designMode2)
        {
            List<Fragment> attached = l().d();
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
            drawerToggle.a();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pass any config changes to the drawer toggle
        if (drawerToggle != null)
        {
            drawerToggle.a(newConfig);
        }

        refreshTopLayout();

        refreshExpandableList();

        try {
            ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());

            AppUtils.openDatabaseCached(db, null, null);

            applyScreenSettings(true, db);

            db.closeDatabase();
        } catch (Exception e) {
            // Failure to refresh is ignored
        }
    }

    protected void restartWithLayout(boolean forceReload, boolean create) 
	{
		Intent intent = getIntent();
		intent.setFlags(0);

        boolean useCacheOverride = AppUtils.requiresCacheOverride(this.activeModuleIndex);

        if (useCacheOverride == false)
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabaseCached(db, null, null);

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

        if (create == true)
        {
            intent.putExtra("", true);

            androidx.fragment.app.l fts = l().a();

            // Remove all attached fragments before recreating
            List<Fragment> remaining = l().d();
            if (remaining != null)
            {
                for (int i = 0; i < remaining.size(); i++)
                {
                    Fragment next = remaining.get(i);
                    fts.a(next);
                }

                fts.e();
            }

            this.recreate();
        }
        else
        {
            ListDatabase db = new ListDatabase(MabActivity.this);
            AppUtils.openDatabaseCached(db, null, null);
            AppSummary summary = new AppSummary(db, miniAppId);

            intent.putExtra("EX_ICRESPTH", ListEngineUtils.drawableUriFor(summary.getVersion()));
            intent.putExtra("EX_ICSTR", summary.getOwner());
            intent.putExtra("EX_MANAME", summary.getTitle());

            int startScreenId;

            Cursor cursor = db.getMiniAppDetails(false, miniAppId);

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

            finishWithCleanup();

            startActivity(intent);
        }
	}

	private List<Fragment> buildLayoutFragments() 
	{
	    List<Fragment> result = new ArrayList<Fragment>();
	
	    for (int i = 0; i < ListEngineConfig.PANEL_ACTIVITY_LAYOUTS.length; i++)
	    {
	    	result.add(LayoutFragment.newInstance(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[i]));
	    }
	
	    return result;
	}

    private static void addPositionHeader(MabActivity owner, LinearLayout forActiveFragment, int position) {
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
}
