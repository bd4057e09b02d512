package uk.co.tellefen.listengine;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.catalistapp.mab.R;
import java.util.List;

public class MabActivity
    extends MabBaseActivity
    implements View.OnClickListener,
               ItemSelectionHost.OnDrawerItemListener,
               ProjectSyncFragment.OnLayoutChangeListener,
               ModuleLoadHost.OnModuleSelectListener,
               MessageDialogFragment.ConfirmDialogListener,
               ScreenChooserDialog.OnDialogResultListener,
               PermissionHost.OnFilterListener,
               ScreenEventListener,
               DialogResultListener,
               ListMarker,
               ListDataCallback,
               ExpandableHost.OnSyncListener,
               ExpandableHost.OnSyncCompleteListener {

    protected int screenId;
    private int currentScreenPos;
    private int activeModuleId = -1;  // module id used when in execute mode

    private String currentTitle;
    private boolean designMode = false;

    private MenuItem menuItem;
    private boolean eulaShowing = false;

    protected boolean editable2 = false;
    public long fragmentId;
    public long lastId;

    long[]      selectedIds = { };
    int         pendingCount= 0;
    private long[] moduleIds = {};

    public static boolean enabled = true;
    boolean  changed;

    public static class LayoutFragment extends Fragment
    {
        public static final LayoutFragment newInstance(int layoutId)
        {
            LayoutFragment f = new LayoutFragment();
            Bundle bundle = new Bundle(1);
            bundle.putInt("EXTRA_LAYOUT_ID", layoutId);
            f.g(bundle);
            return f;
        }

        int getLayoutId()
        {
            return n().getInt("EXTRA_LAYOUT_ID");
        }

        @Override
        public View a(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            return inflateLayout((MabActivity)s(),
                                 getLayoutId(), inflater, container);
        }
    }

    class LayoutPagerAdapter extends androidx.fragment.app.k
    {
        private List<Fragment> fragments;

        public LayoutPagerAdapter(androidx.fragment.app.g fm, List<Fragment> fl)
        {
            super(fm);
            fragments = fl;
        }

        @Override
        public Fragment a(int position)
        {
            return fragments.get(position);
        }

        @Override
        public CharSequence c(int position)
        {
            return getResources().getStringArray(R.array.mab_layout_names)[position];
        }

        @Override
        public int b()
        {
            return fragments.size();
        }
    }

    public static class PrivateToPublicOption extends ConfirmDialogBase
    {
        @Override
        boolean saveInput(ListDatabase listDb)
        {
            if(s() != null)
            {
                if(s() instanceof MabActivity)
                {
                    ((MabActivity)s()).startScreen(4, false, false, true, null, 1);
                }
            }
            return true;
        }

        @Override
        String getDialogTitle()
        {
            return a(R.string.menu_private_to_public);
        }

        @Override String getMessage2() {
            return "IMPORTANT: BEFORE YOU BEGIN A CHANGE FROM A PRIVATE TO A PUBLIC APP YOU MUST INFORM " +
                    "ALL OF YOUR USERS, GIVING THEM REASONABLE OPPORTUNITY TO CANCEL THEIR MEMBERSHIP. " +
                    "TO DO THIS GO TO USER MANAGEMENT AND SELECT 'NOTIFY ALL'";
        }
    }

    public interface SimpleListener
    {
        void onEvent();
    }

    public interface ItemEventListener
    {
        void onStart();

        void onItemAdded(long itemId);

        void onRefresh();

        void onItemRemoved(long itemId);

        void onCancel();
    }

    public void bindPositionLayout(final LinearLayout posnLayout, boolean inDesignMode, ListDatabase listDb)
    {
        long moduleId;

        applyPositionStyle(this, posnLayout, inDesignMode);

        final String tag = (String)posnLayout.getTag();
        final int posnTag = Integer.valueOf(tag);
        LinearLayout posnContainer = null;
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

                if(inExecuteMode) {
                    moduleId = activeModuleId;
                }
                else {
                    moduleId = listDb.getModuleIdAt(screenId, posnTag);
                }
                int moduleIndex = listDb.getModuleType(moduleId);
                String moduleTitle = listDb.getPropertyText(moduleId, moduleIndex, 4, 0);

                if (moduleIndex == 78)
                {
                    posnLayout.setVisibility(View.VISIBLE);
                    if (AppUtils.hasParentLayout(currentScreenPos))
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

                if (moduleIndex != -99999)
                {
                    if (btnProps != null)
                    {
                        btnProps.setText(getString(R.string.mab_set_module_properties_caption) + " " +
                                         (moduleTitle.equals("") ? getString(R.string.mab_general_unset_title) :
                                                  "(" + AppUtils.truncate(moduleTitle, 10) + ")"));

                        // Remove a leftover dialog fragment for this module
                        Fragment fragment = l().a(
                                AppUtils.moduleFragmentTag(moduleId));

                        boolean executeMode = (fragment != null &&
                                fragment instanceof androidx.fragment.app.b && !((androidx.fragment.app.b) fragment).e());
                        if (executeMode)
                        {
                            l().a().a(fragment).c();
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
                                    ModulePropertiesDialog dlg = new ModulePropertiesDialog(0);
                                    dlg.setMiniAppId(masterAccountId);
                                    dlg.setScreenId(screenId);
                                    dlg.setModuleId(moduleIdCopy);
                                    dlg.setModuleIndex(moduleIndex2);
                                    dlg.c(true);
                                    dlg.a(l(), AppUtils.moduleFragmentTag(moduleIdCopy));
                                }
                                catch(Exception e) {
                                }
                            }
                        });
                    }

                    String moduleTypeText = getResources().getStringArray(R.array.mab_module_names)[moduleIndex];
                    posnText.setText(getResources().getString(R.string.mab_general_position) + " " +
                            posnTag + " " + getResources().getString(R.string.mab_general_module) + ": " + moduleTypeText);

                    if (btnProps == null)
                    {
                        if(llPropsDest != null)
                        {
                            llPropsDest.removeAllViews();

                            androidx.fragment.app.l ft = l().a();
                            ModulePropertiesDialog moduleFragment = ModulePropertiesDialog.newInstance(0);
                            moduleFragment.setMiniAppId(masterAccountId);
                            moduleFragment.setModuleId(moduleId);
                            moduleFragment.setModuleIndex(moduleIndex);
                            moduleFragment.setScreenId(screenId);
                            moduleFragment.c(false);
                            ft.b(moduleContainer, moduleFragment, AppUtils.moduleFragmentTag(moduleId));
                            ft.c();
                        }
                    }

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

                if(inExecuteMode) {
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

                if(inExecuteMode) {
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
                if(inExecuteMode) {
                    btnClearExecute.setVisibility(View.GONE);
                    btnClearExecute.setOnClickListener(null);
                    btnClear.setVisibility(View.GONE);
                    btnClear.setOnClickListener(null);
                }
                else {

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

                            posnTextView.setText(getPositionLabel(posnTag));

                            androidx.fragment.app.g fm = l();
                            Fragment fragment = fm.a(AppUtils.moduleFragmentTag(moduleIds[posnTag - 1]));
                            if(fragment != null) {
                                androidx.fragment.app.l ft = fm.a();
                                ft.a(fragment).c();
                            }

                            int res;
                            ListDatabase listDb = new ListDatabase(MabActivity.this);
                            AppUtils.openDatabase(listDb, null, null);

                            listDb.deleteModScreenAt(moduleIds[posnTag - 1], screenId, posnTag);

                            // Delete the module from the database if no screen uses it any more
                            if(!listDb.hasModScreens(moduleIds[posnTag - 1])) {
                                long listItemId = listDb.getModuleListItemId(moduleIds[posnTag - 1]);
                                res = listDb.deleteModule(moduleIds[posnTag - 1]) == 1 ? 1 : 0;

                                ListEngineUtils.showShortToast(MabActivity.this, "Module " +
                                        moduleIds[posnTag - 1] + (res == 0 ? " deletion failed" : " deleted..."));

                                if(res != 0) {
                                    // This module can be removed from the db. Any child items that have no modules remaining must also be removed
                                    Cursor cursor = listDb.queryTodoChildConnections((int)listItemId);
                                    cursor.moveToFirst();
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
                                ListEngineUtils.showShortToast(MabActivity.this, "Module " +
                                        moduleIds[posnTag - 1] + " retained...");
                            }

                            Fragment fragment2 = fm.a(String.valueOf(moduleIds[posnTag - 1]));
                            if(fragment2 != null) {
                                fm.a().a(fragment2).c();
                            }

                            setSlot(posnTag - 1, (long)-1, -1);

                            listDb.closeDatabase();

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

                if(inExecuteMode) {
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
        }
    }

    private void startModuleTypeSelect(int posnTag, int type, final long moduleIdCopy)
    {
        Intent intent = new Intent(this, MabActivityModuleTypeSelect.class);
        intent.putExtra("EX_MAID", masterAccountId);
        intent.putExtra("", screenId);
        intent.putExtra("EX_ICRESPTH", this.getIntent().getStringExtra("EX_ICRESPTH"));
        intent.putExtra("EX_ICSTR", this.getIntent().getStringExtra("EX_ICSTR"));
        intent.putExtra("EX_POSN", posnTag);
        intent.putExtra("EX_MANAME", maName);
        intent.putExtra("", currentScreenPos);
        intent.putExtra("EX_SELNTYPE", type);
        intent.putExtra("EX_WRAP_MODS", getSlotLayout(posnTag).getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT);
        if(type == 3) {
            intent.putExtra("EX_OLDMODID", moduleIdCopy);
        }

        intent.putExtra("", eulaShowing);

        startActivityForResult(intent, 11);

    }
}
