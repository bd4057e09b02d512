/*
 * Horizontal button module that returns the large horizontal button layout when largeLayout is
 * set, and 0 otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ButtonHorizontalModule extends ButtonModuleFragment {

    @Override
    int getLayoutId() {
        if (AppContextProvider.largeLayout) {
            return R.layout.mab_module_ui_button_horiz_r;
        }
        return 0;
    }

}
