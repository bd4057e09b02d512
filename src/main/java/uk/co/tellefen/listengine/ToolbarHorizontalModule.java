/*
 * Horizontal contact-action toolbar module that returns the large horizontal toolbar layout when
 * largeLayout is set, and 0 otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ToolbarHorizontalModule extends ToolbarModule {

    @Override
    int getLayoutId() {
        if (AppContextProvider.largeLayout) {
            return R.layout.mab_module_ui_cont_act_toolbar_horiz_r;
        }
        return 0;
    }

}
