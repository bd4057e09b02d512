/*
 * Page of a category pager, where each position is a screen from the screens list. Each screen is
 * drawn as a title on its own colour, falling back to headerColor, together with its screen id,
 * general info and an indicator on the page at specialPage. Selecting an item opens
 * CategoryActionsDialog, but only for users allowed to edit that screen. The page layout and
 * aggregator layout are chosen from wrapEnabled, menuEnabled and grid mode. Progress callbacks
 * show status messages, and the finish callback refreshes the list.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.catalistapp.mab.R;

/**
 * Category pager page showing colored category titles.
 */
public class CategoryPageFragment extends FragmentPage implements ProgressListener {

    @Override
    boolean isHeaderHidden() {
        return false;
    }

    @Override
    int getLayoutId(Integer viewMode) {
        // With view mode fixed at 4, this depends only on wrapEnabled.
        if (isPlayableItemsMode()) {
            return R.layout.mab_module_category_page_wrap;
        } else {
            return R.layout.mab_module_category_page;
        }
    }

    /**
     * Update the header controls for the component
     */
    @Override
    void bindItemView(View view, Context context, int cursorPos) {
        TextView title = (TextView) view.findViewById(R.id.tv_category_title);
        // A title colour of 0 means none was set, so the title and the general-info view both use
        // headerColor instead.
        int titleColor = screens.get(cursorPos).getTitleColor();
        TextView vscreenIdText = (TextView) view.findViewById(R.id.tv_category_vscreen_id);
        vscreenIdText.setText(String.valueOf(screens.get(cursorPos).getScreenId()));
        View indicator = view.findViewById(R.id.v_indicator);
        // The indicator is visible only on the item whose position equals specialPage.
        indicator.setVisibility(cursorPos == specialPage ? View.VISIBLE : View.GONE);
        screens.get(cursorPos).setLevel(view.getId());
        title.setBackgroundColor(titleColor == 0 ? headerColor : titleColor);
        title.setText(screens.get(cursorPos).getTitle());

        TextView tvGenInfo = (TextView) view.findViewById(R.id.tv_mab_item_gen_info);
        // The general-info view exists only in some item layouts; the null check lets those
        // layouts share this method.
        if (tvGenInfo != null) {
            tvGenInfo.setBackgroundColor(titleColor == 0 ? headerColor : titleColor);
            tvGenInfo.setText(AppUtils.formatGenInfo(getResources(), screens.get(cursorPos).getGenInfo(), screens.get(cursorPos).getGenInfoType()));
        }
    }

    /**
     * Shows the category actions dialog when the current user may edit the screen.
     */
    @Override
    void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MabScreen category = screens.get(position);
        boolean showActions = false;

        // check user is owner of screen when not a super
        if (allowsOwnerEdit()) {
            if (category.getOwnerId() == AppContextProvider.getInstance().getCurrentUser().getId() ||
                    MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getRole(), 0)) {

                // is allowed
                showActions = true;
            }
        } else {
            if (MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getRole(), 0)) {

                // is allowed
                showActions = true;
            }
        }
        if (showActions) {
            CategoryActionsDialog dialog = new CategoryActionsDialog();
            Bundle args = new Bundle();
            // The dialog gets the item id, position, tab position, title and colour hex. "IC"
            // carries the colour hex.
            args.putLong("MAID", miniAppId);
            args.putBoolean("OK", true);
            args.putLong("IID", id);
            args.putInt("IP", position);
            args.putInt("TP", tabPosition);
            final String name = category.getTitle(),
                    imageLocation = category.getColorHex();
            args.putString("IT", name);
            args.putString("IC", imageLocation);
            dialog.setArguments(args);
            dialog.setListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), "LIST_ACT");
        }
    }

    @Override
    boolean isCategoryBarShown() {
        return true;
    }

    @Override
    int getPortraitColumns() {
        return 5;
    }

    @Override
    int getLandscapeColumns() {
        return 7;
    }

    @Override
    boolean hasPendingScreen() {
        return false;
    }

    @Override
    String getNewScreenTitle() {
        return getResources().getString(R.string.mab_new_cat_screen_dlg_title);
    }

    @Override boolean isLongPressEnabled() {
        return true;
    }

    @Override
    boolean isAnimated() {
        return true;
    }

    @Override
    public void onResult(int mode, String result) {
        super.onResult(mode, result);
        // Result 174 is parsed as a ModuleRecord, and its module type is kept. An empty result is
        // ignored.
        if (mode == 174 && !result.equals("")) {
            ModuleRecord rec = ModuleRecord.parse(result);
            moduleType = rec.getModuleType();
        }
    }

    @Override
    public void onFinished() {
        refreshList();
    }

    @Override
    public void onProgress(int statusId, long moduleId) {
        // The module id is narrowed to int for showStatus.
        showStatus(statusId, (int) moduleId, false, false);
    }

    @Override
    public void onError(int errorCode, long moduleId) {
        // On error the progress display is hidden first, and the error code is then shown through
        // the same status path.
        hideProgress();
        showStatus(errorCode, (int)moduleId, true, true);
    }

    @Override
    public int getCurrentContentType() {
        return 4;
    }

    @Override
    public int getViewMode() {
        // Because this is fixed at 4, the view-mode checks in getAggregateHeight pick the "_h"
        // layouts unless a subclass returns another mode.
        return 4;
    }

    @Override
    int getAggregateHeight() {
        // Wrap with menu gives the wrap_menu layouts, and wrap without menu gives wrap_height. No
        // wrap with menu gives the float_menu layouts, and no wrap without menu returns 0. Grid
        // mode chooses between the _h and _v variants only when the view mode is not 4.
        if (isPlayableItemsMode()) {
            if (AppContextProvider.getInstance().menuEnabled) {
                if (isGridMode()) {
                    if (getViewMode() == 4) {
                        return R.layout.mab_module_aggregator_wrap_menu_h;
                    } else {
                        return R.layout.mab_module_aggregator_wrap_menu_v;
                    }
                } else {
                    return R.layout.mab_module_aggregator_wrap_menu_h;
                }
            } else {
                return R.layout.mab_module_aggregator_wrap_height;
            }
        } else {
            if (AppContextProvider.getInstance().menuEnabled) {
                if (isGridMode()) {
                    if (getViewMode() == 4) {
                        return R.layout.mab_module_aggregator_float_menu_h;
                    } else {
                        return R.layout.mab_module_aggregator_float_menu_v;
                    }
                } else {
                    return R.layout.mab_module_aggregator_float_menu_h;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * True only when wrapEnabled is set and the view mode is 4, which this class always returns.
     */
    protected boolean isPlayableItemsMode() {
        return wrapEnabled && getViewMode() == 4;
    }
}
