/*
 * Fragment that shows one screen as a layout with up to nine position containers, each filled with
 * a module fragment chosen through the list database. onCreateView inflates the layout named by
 * the screen's subtitle and binds the position views. It then runs updateLayoutState(false) to
 * read the collapsed weight and gutter margin, loads modules into the visible positions with
 * refreshPositions, and runs updateLayoutState(true). The gutter expander animates the middle
 * group between zero and the collapsed weight. The screen content's bitmap background is recycled
 * on stop and destroy and rebuilt on restart. Constructor values survive re-creation through the
 * saved state, and takeAggregatorFragment lets a pager reuse an instance by its aggregator id.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class ScreenAggregatorFragment extends Fragment implements View.OnClickListener, ListDataCallback {

    protected ViewGroup rootView;
    private LinearLayout mainContent;
    private LinearLayout screenContent;
    private LinearLayout positionLayout1;
    private LinearLayout positionLayout2;
    private LinearLayout positionLayout3;
    private LinearLayout positionLayout4;
    private LinearLayout positionLayout5;
    private LinearLayout positionLayout6;
    private LinearLayout positionLayout7;
    private LinearLayout positionLayout8;
    private LinearLayout positionLayout9;
    private LinearLayout viewGroup1;
    private LinearLayout expandableGroup;
    private LinearLayout viewGroup3;
    private ImageButton gutterExpander;

    /**
     * Module id for positions 1 to 9, stored at index position minus one; -1 until loadScreenInto
     * finds a module there.
     */
    private long[] screenIdsByPosition = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Used on all four sides of each visible position. It is set in the first updateLayoutState
     * pass, which runs before refreshPositions reads it.
     */
    private int gutterMargin = 0;

    /**
     * Holds the layout helper's indent level after each updateLayoutState pass.
     */
    private int savedLayoutState = -1;
    private int layoutResId;

    /**
     * Taken from the layout helper in the first pass; it is the open weight the expander animation
     * grows to or shrinks from.
     */
    private float collapsedWeight;

    /**
     * Key that takeAggregatorFragment matches on; -1 until setAggregatorId is called.
     */
    protected long aggregatorId = -1;

    public List<MabScreen> screens;
    protected int screenIndex;
    private MabScreen parentScreen;
    private int transitionType;
    private boolean autoLoad;
    private boolean backgroundRecycled;

    /**
     * Used when the system re-creates the fragment; onCreate then restores the fields from saved
     * state.
     */
    public ScreenAggregatorFragment() {
    }

    /**
     * The retain argument becomes autoLoad, which onCreate passes to setRetainInstance.
     */
    public ScreenAggregatorFragment(int index, List<MabScreen> screens, MabScreen parent, int transition, boolean retain) {
        this.screens = screens;
        this.screenIndex = index;
        this.parentScreen = parent;
        this.transitionType = transition;
        this.autoLoad = retain;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No view is built without a container, or when the screen's layout resolves to -1.
        if (container == null) {
            return null;
        }

        // Stored in the field because buildLayoutHelper passes it to the layout helper.
        layoutResId = getLayoutResId(screenIndex);

        if (layoutResId != -1) {
            rootView = (ViewGroup) inflater.inflate(layoutResId, container, false);
        } else {
            return null;
        }

        mainContent = (LinearLayout) rootView.findViewById(R.id.ll_ma_main_content);
        // Tapping the main content opens this screen on its own through launchFullScreen.
        mainContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchFullScreen();
            }
        });

        screenContent = (LinearLayout) rootView.findViewById(R.id.ll_ma_screen_content);

        positionLayout1 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_1);
        positionLayout2 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_2);
        positionLayout3 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_3);
        positionLayout4 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_4);
        positionLayout5 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_5);
        positionLayout6 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_6);
        positionLayout7 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_7);
        positionLayout8 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_8);
        positionLayout9 = (LinearLayout) rootView.findViewById(R.id.ll_ma_position_9);

        this.viewGroup1 = (LinearLayout) rootView.findViewById(R.id.ll_ma_view_group_1);
        expandableGroup = (LinearLayout) rootView.findViewById(R.id.ll_ma_view_group_2);
        viewGroup3 = (LinearLayout) rootView.findViewById(R.id.ll_ma_view_group_3);

        gutterExpander = (ImageButton) rootView.findViewById(R.id.ib_ma_gutter_expander);

        // The expander is optional; layouts without it have no toggle.
        if (gutterExpander != null) {
            gutterExpander.setOnClickListener(this);
        }

        // The order matters: the first pass records the weight and margin, positions are then
        // loaded using that margin, and the second pass applies the properties.
        updateLayoutState(false);
        refreshPositions(true, screenIndex);
        updateLayoutState(true);

        return rootView;
    }

    /**
     * Reopens the current screen with fade animations. The parent screen id is -2 when there is no
     * parent, and the ICSTR extra comes from the host activity's intent.
     */
    private void launchFullScreen() {
        AppUtils.launchScreen(getActivity(), getResponsePath(), getActivityTag(),
                (int) getMabId(), this.getStartScreenId(), (int) screens.get(screenIndex).getScreenId(),
                screens.get(screenIndex).getSubtitle(), 0, -1, true, R.anim.fade_in, R.anim.fade_out, 0,
                -1, parentScreen == null ? -2 : parentScreen.getScreenId(), null, false, getActivity()
                        .getIntent().getStringExtra("EX_ICSTR"), false, false, false, false, -1, false, false, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system rebuilds with the no-argument constructor takes back the
        // constructor's values from its saved state.
        if (screens == null && savedInstanceState != null) {
            screens = savedInstanceState.getParcelableArrayList("SAF_SCREENS");
            screenIndex = savedInstanceState.getInt("SAF_INDEX");
            parentScreen = savedInstanceState.getParcelable("SAF_PARENT");
            transitionType = savedInstanceState.getInt("SAF_TRANSITION");
            autoLoad = savedInstanceState.getBoolean("SAF_RETAIN");
            aggregatorId = savedInstanceState.getLong("SAF_AGG_ID", -1);
        }
        // Runs for both new and re-created instances, so the retain flag comes from the
        // constructor or from saved state.
        setRetainInstance(autoLoad);
    }

    /**
     * Returns null for an index outside 1 to 9, or when the inflated layout has no view for that
     * position.
     */
    private LinearLayout getPositionLayout(int index) {

        switch (index) {
        case 1:
            return positionLayout1;
        case 2:
            return positionLayout2;
        case 3:
            return positionLayout3;
        case 4:
            return positionLayout4;
        case 5:
            return positionLayout5;
        case 6:
            return positionLayout6;
        case 7:
            return positionLayout7;
        case 8:
            return positionLayout8;
        case 9:
            return positionLayout9;
        }

        return null;
    }

    /**
     * The screen's subtitle is used as a layout resource name, looked up by name and passed
     * through resolveLayoutId; onCreateView treats -1 as no layout.
     */
    int getLayoutResId(Integer i) {

        String layoutResName = screens.get(i).getSubtitle();
        int layoutResId = DialogUtils.getResourceId(getActivity(), layoutResName, "layout");
        layoutResId = AppUtils.resolveLayoutId(layoutResId);

        return layoutResId;
    }

    /**
     * Hides the soft keyboard first. Then for each position from 1 to 9 that exists and is
     * visible, it sets the gutter margin and loads its module. The screenIndex parameter shadows
     * the field.
     */
    public void refreshPositions(boolean initialLoad, int screenIndex) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);

        for (int i = 1; i <= 9; i++) {
            if (getPositionLayout(i) != null && getPositionLayout(i).getVisibility() == View.VISIBLE) {

                ViewGroup.LayoutParams params = getPositionLayout(i).getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).setMargins(gutterMargin, gutterMargin, gutterMargin, gutterMargin);
                }

                int screenId = getPositionViewId(i);

                loadScreenInto(screenIndex, i, screenId, initialLoad);
            }
        }
    }

    /**
     * Looks up the module at this screen and position; -1 leaves the position empty. The module
     * id, as a string, is the child fragment's tag. With force set, as on the initial load, a
     * fragment is always added; otherwise one is added only when no fragment has that tag. The
     * database is closed on every return path.
     */
    private void loadScreenInto(int screenIndex, int i, int screenId, boolean force) {
        ListDatabase dataSource = new ListDatabase(getActivity());
        long mabScreenId = this.screens.get(screenIndex).getScreenId();

        AppUtils.openDatabase(dataSource, null, null);
        long mabModuleId = dataSource.getModuleIdAt((int) mabScreenId, i);

        if (mabModuleId != -1) {

            screenIdsByPosition[i - 1] = mabModuleId;
            String key = ((Long) mabModuleId).toString();

            if (force || getChildFragmentManager().findFragmentByTag(key) == null) {

                int mabModuleType = dataSource.getModuleType(mabModuleId);

                // An aggregator module is not nested; a text message is put in the position
                // instead and the method returns early.
                if (AppUtils.isAggregatorModule(mabModuleType)) {
                    TextView p = new TextView(getActivity());
                    p.setText("Sorry - screen aggregator modules can't be loaded inside other screen aggregators.");
                    ViewGroup parent = (ViewGroup) rootView.findViewById(screenId);
                    parent.addView(p);
                    dataSource.closeDatabase();
                    return;
                }

                Bundle arguments = new Bundle();
                arguments.putInt("ARG_M_T", mabModuleType);
                arguments.putLong("ARG_M_ID", mabModuleId);
                arguments.putLong("ARG_A_ID", getMabId());
                arguments.putLong("ARG_S_ID", mabScreenId);
                arguments.putBoolean("ARG_I_S_M", false);
                arguments.putBoolean("ARG_I_I_O_O_M", false);
                arguments.putInt("ARG_T_T", transitionType);
                arguments.putLong("ARG_N_S_I_ID", -1);
                arguments.putBoolean("ARG_M_I_E_S", true);
                arguments.putBoolean("ARG_S_I_V", false);
                // The module type picks the fragment class, and the bundle carries the module, app
                // and screen ids plus the transition type.
                Fragment f = AppUtils.createModuleFragment(mabModuleType, false, false);
                f.setArguments(arguments);
                Fragment cached = getChildFragmentManager().findFragmentByTag(key);
                // An existing fragment with the same tag is hidden before the new one is added
                // under that tag.
                if (cached != null) {
                    getChildFragmentManager().beginTransaction().hide(cached).commit();
                }
                // Add and show are committed as separate transactions that run in order on the
                // child fragment manager.
                getChildFragmentManager().beginTransaction().add(screenId, f, key).commit();
                getChildFragmentManager().beginTransaction().show(f).commit();
            }
        }

        dataSource.closeDatabase();
    }

    private String getResponsePath() {
        return getActivity().getIntent().getStringExtra("EX_ICRESPTH");
    }

    /**
     * Casts the host to MabActivity, so this fragment must be hosted by one.
     */
    private String getActivityTag() {
        return ((MabActivity) getActivity()).maName;
    }

    private int getStartScreenId() {
        return getActivity().getIntent().getIntExtra("STARTSCREENID", -1);
    }

    private long getMabId() {
        return getActivity().getIntent().getLongExtra("EX_MAID", -1);
    }

    /**
     * Does nothing before the view exists, when screenContent is null. Each pass opens and closes
     * its own database. Only the false pass records the weight and margin; both passes record the
     * indent level.
     */
    private void updateLayoutState(boolean applyValue) {
        if (screenContent != null) {
            ListDatabase dataSource = new ListDatabase(getActivity());
            AppUtils.openDatabase(dataSource, null, null);

            ExpandableRow layoutHelper = buildLayoutHelper(dataSource);

            if (layoutHelper != null) {
                layoutHelper.applyProperties(applyValue);
                this.savedLayoutState = layoutHelper.getIndentLevel();

                if (!applyValue) {
                    collapsedWeight = layoutHelper.getWeight();
                    gutterMargin = layoutHelper.getLevel();
                }
            }

            dataSource.closeDatabase();
        }

    }

    /**
     * The bitmap background of screenContent is recycled before the helper receives it, so an old
     * bitmap is not left behind when the helper sets a new background. The transition type is
     * passed as the font size.
     */
    private ExpandableRow buildLayoutHelper(ListDatabase dataSource) {

        ExpandableRow layoutHelper = null;

        if (dataSource != null) {
            layoutHelper = new ExpandableRow();
            layoutHelper.setScreenId(layoutResId);
            layoutHelper.setChecked(((MabDriveRootSherlockActivity) getActivity()).isLightTheme());
            layoutHelper.setTitleRow(viewGroup1);
            layoutHelper.setSectionRow(expandableGroup);
            layoutHelper.setSubsectionRow(viewGroup3);

            layoutHelper.setFirstRow(positionLayout1);
            layoutHelper.setSecondRow(positionLayout2);
            layoutHelper.setThirdRow(positionLayout3);
            layoutHelper.setFourthRow(positionLayout4);
            layoutHelper.setFifthRow(positionLayout5);
            layoutHelper.setSixthRow(positionLayout6);
            layoutHelper.setSeventhRow(positionLayout7);
            layoutHelper.setEighthRow(positionLayout8);
            layoutHelper.setNinthRow(positionLayout9);
            recycleBackground(screenContent);
            layoutHelper.setDetailRow(screenContent);

            layoutHelper.setItemId(getMabId());
            layoutHelper.setDataSource(dataSource);
            layoutHelper.setRowId(screens.get(screenIndex).getScreenId());
            layoutHelper.setWide(false);
            layoutHelper.setCompact(true);
            layoutHelper.setFontSize(transitionType);
            layoutHelper.setExpandButton(gutterExpander);
        }

        return layoutHelper;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because putParcelableArrayList needs one; this also requires
        // MabScreen to be Parcelable.
        outState.putParcelableArrayList("SAF_SCREENS", new ArrayList<MabScreen>(screens));
        outState.putInt("SAF_INDEX", screenIndex);
        outState.putParcelable("SAF_PARENT", parentScreen);
        outState.putInt("SAF_TRANSITION", transitionType);
        outState.putBoolean("SAF_RETAIN", autoLoad);
        outState.putLong("SAF_AGG_ID", aggregatorId);
    }

    public long getAggregatorId() {
        return aggregatorId;
    }

    public void setAggregatorId(long aggregatorId) {
        this.aggregatorId = aggregatorId;
    }

    /**
     * Removes the first ScreenAggregatorFragment whose aggregator id matches and returns it.
     * executePendingTransactions completes the removal first, so the caller can add the same
     * instance again. Returns null when none matches.
     */
    protected static ScreenAggregatorFragment takeAggregatorFragment(FragmentManager fragmentManager, long aggregatorId) {
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof ScreenAggregatorFragment) {
                    ScreenAggregatorFragment f = (ScreenAggregatorFragment) fragment;
                    long fragmentAggregatorId = f.getAggregatorId();
                    if (fragmentAggregatorId == aggregatorId) {
                        fragmentManager.beginTransaction().remove(fragment).commit();
                        fragmentManager.executePendingTransactions();
                        return f;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

        case android.R.id.home:
            break;

        case R.id.ib_ma_gutter_expander:
            if (expandableGroup == null) {
                return;
            }
            LinearLayout.LayoutParams viewGroup2Layout = (LinearLayout.LayoutParams) expandableGroup.getLayoutParams();
            // A non-zero weight means the group is open. For example, with collapsedWeight 0.5 an
            // open group animates from 0.5 to 0 over 500 ms, and a closed one from 0 to 0.5.
            boolean drawerOpen = viewGroup2Layout.weight != 0;

            TypedArray a;
            if (drawerOpen) {
                a = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.Clst_list_collapse_icon });
            } else {
                a = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.Clst_list_expand_icon });
            }
            // A theme without the attribute yields 0.
            int resId = a.getResourceId(0, 0);
            a.recycle();
            gutterExpander.setImageDrawable(getResources().getDrawable(resId));

            Animation a2;
            if (drawerOpen) {
                a2 = new WeightAnimation(collapsedWeight, 0.0F, expandableGroup);
            } else {
                a2 = new WeightAnimation(0.0F, collapsedWeight, expandableGroup);
            }
            a2.setDuration(500);
            expandableGroup.startAnimation(a2);

            break;
        }
    }

    /**
     * List data callbacks are not supported here and only show a toast.
     */
    @Override
    public void onDataLoaded(int pageNumber, int lastPage, int totalCount, int position, Bundle b) {
        DialogUtils.showShortToast(getActivity(), "Sorry - gallery load is not currently available in screen aggregators or magazine modules.");
    }

    /**
     * Acts only on BitmapDrawable backgrounds. It logs the bitmap's hash, recycles the bitmap and
     * clears the background, so later calls find nothing and return at once.
     */
    private void recycleBackground(ViewGroup v) {

        if (v != null) {
            Drawable d = v.getBackground();
            if (d != null && d instanceof BitmapDrawable) {

                BitmapDrawable bd = (BitmapDrawable) d;

                AuditLog.logItem(8, 0, "(7)" + Integer.toHexString(bd.getBitmap().hashCode()), false);

                bd.getBitmap().recycle();

                AppUtils.setBackground(v, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recycleBackground(screenContent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recycleBackground(screenContent);
    }

    @Override
    public void onStop() {
        super.onStop();
        recycleBackground(screenContent);
        // The flag tells onStart to rebuild the layout state, which sets the background again
        // after the recycle.
        backgroundRecycled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (backgroundRecycled) {
            backgroundRecycled = false;
            updateLayoutState(true);
        }
    }

    @Override
    public void onItemAdded(int list, int position, String key, String val) {
        showGalleryUnavailable();
    }

    @Override
    public void onItemChanged(int list, int position, String key, String oldVal, String newVal) {
        showGalleryUnavailable();
    }

    @Override
    public void onListRefreshed(int list, int page, String pageToken, int totalCount, List<ListItem> items,
            ModuleListFragment.SortableEntry currentOrderEntry, boolean clearFirst) {
        showGalleryUnavailable();
    }

    private void showGalleryUnavailable() {
        DialogUtils.showShortToast(getActivity(), "Sorry - gallery load is not currently available in screen aggregators or magazine modules.");
    }

    /**
     * Maps positions 1 to 9 to their view ids in the same order as getPositionLayout; any other
     * index gives 0.
     */
    private int getPositionViewId(int i) {

        switch (i) {

        case 1:
            return R.id.ll_ma_position_1;
        case 2:
            return R.id.ll_ma_position_2;
        case 3:
            return R.id.ll_ma_position_3;
        case 4:
            return R.id.ll_ma_position_4;
        case 5:
            return R.id.ll_ma_position_5;
        case 6:
            return R.id.ll_ma_position_6;
        case 7:
            return R.id.ll_ma_position_7;
        case 8:
            return R.id.ll_ma_position_8;
        case 9:
            return R.id.ll_ma_position_9;
        }

        return 0;
    }

}
