package uk.co.tellefen.listengine;

/**
 * The class that shows each module type, indexed by type (0 to 127, as R.array.mab_module_names).
 * The types placed here are the ones whose class the code shows: the buttons (20, 25 and 27
 * fill their slot, 112 has its icon on top, 113 on the left), the toolbars (22 and 26 fluid, 43
 * and 45 at the left, 44 and 46 at the top), the contact action toolbars (103 left, 104 top, 105
 * fluid) and the time zone clock (23). Every other type is null, and AppUtils shows it as an
 * empty module.
 */
public class ModuleLayoutTable {

    public static final Class<?>[] moduleViewClasses = {
            /*   0 */ null, null, null, null, null, null, null, null,
            /*   8 */ null, null, null, null, null, null, null, null,
            /*  16 */ null, null, null, null, FluidButtonModuleFragment.class, null, FluidToolbarModule.class, TimeZoneClockModule.class,
            /*  24 */ null, FluidButtonModuleFragment.class, FluidToolbarModule.class, FluidButtonModuleFragment.class, null, null, null, null,
            /*  32 */ null, null, null, null, null, null, null, null,
            /*  40 */ null, null, null, VerticalToolbarModule.class, HorizontalToolbarModule.class, VerticalToolbarModule.class, HorizontalToolbarModule.class, null,
            /*  48 */ null, null, null, null, null, null, null, null,
            /*  56 */ null, null, null, null, null, null, null, null,
            /*  64 */ null, null, null, null, null, null, null, null,
            /*  72 */ null, null, null, null, null, null, null, null,
            /*  80 */ null, null, null, null, null, null, null, null,
            /*  88 */ null, null, null, null, null, null, null, null,
            /*  96 */ null, null, null, null, null, null, null, ToolbarVerticalModule.class,
            /* 104 */ ToolbarHorizontalModule.class, ToolbarFluidModule.class, null, null, null, null, null, null,
            /* 112 */ ButtonHorizontalModule.class, ButtonVerticalModule.class, null, null, null, null, null, null,
            /* 120 */ null, null, null, null, null, null, null, null,
    };
}
