package uk.co.tellefen.listengine;

/**
 * Category page with the header hidden.
 */
public class WrappedCategoryPageFragment extends CategoryPageFragment {

    @Override
    boolean isHeaderHidden() {
        return true;
    }

    @Override
    boolean isCategoryBarShown() {
        return true;
    }

}
