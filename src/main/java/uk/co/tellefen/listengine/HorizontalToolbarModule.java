/*
 * Toolbar module that returns the horizontal toolbar layout when styled layouts are on, and 0
 * otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class HorizontalToolbarModule extends ToolbarModule {

	@Override
	int getLayoutId() {
		
		if( AppContextProvider.useStyledLayouts ) {
			return R.layout.mab_module_ui_toolbar_horiz_r;
		}
		
		return 0;
	}
}
