/*
 * Toolbar module that returns the fluid toolbar layout when styled layouts are on, and 0
 * otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class FluidToolbarModule extends ToolbarModule {

	@Override
	int getLayoutId() {
		
		if( AppContextProvider.useStyledLayouts ) {
			return R.layout.mab_module_ui_toolbar_fluid_r;
		}
		
		return 0;
	}
}
