/*
 * Vertical button module: calls AppContextProvider.getInstance, then returns the large vertical
 * button layout when largeLayout is set, and 0 otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class ButtonVerticalModule extends ButtonModuleFragment {

    @Override
    int getLayoutId() {
        AppContextProvider.getInstance();
        if (AppContextProvider.largeLayout) {
            return R.layout.mab_module_ui_button_vert_r;
        }
        return 0;
    }

}
