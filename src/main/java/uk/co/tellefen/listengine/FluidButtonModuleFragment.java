/*
 * Supplies the fluid button layout when fluid layout mode is on, and 0 otherwise.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class FluidButtonModuleFragment
		  extends ButtonModuleFragment
{
	@Override
	int getLayoutId()
	{
		if(AppContextProvider.useFluidLayout)
		{
			return R.layout.mab_module_ui_button_fluid_r;
		}else
		{
			return 0;
		}
	}
}
