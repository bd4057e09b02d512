package uk.co.tellefen.listengine;

/**
 * The class that shows each module type, indexed by type (0 to 127, as R.array.mab_module_names;
 * the highest type number the code names is 123). A type is placed only where the code ties its
 * number to a class; every other type is null, and AppUtils shows it as an empty module.
 * <p>
 * Numbers the code names without tying them to a class, so left null:
 * 40 (PropertiesDialog: the module with a content panel preview), 42 (PropertiesDialog: a
 * sectioned module, SectionedModuleFragment, of which the tree holds no subclass), 57 and 123
 * (SlideshowFragment and GridListFragment return them from getRequestCode), 69 (ModuleListFragment:
 * left out of the position clash when a screen's modules are loaded), 78 (MabActivity: its slot is
 * hidden outside design mode), 80 (ModuleListFragment: page changes of a pager of items), 86 (the
 * target that ImageAttachmentItem and ImageFileItem.getTypeCode hand a picked image), 108 (the
 * target that MemberAdGridItem hands a member ad) and ModuleTypes.CHAT (58).
 */
public class ModuleLayoutTable {

    public static final Class<?>[] moduleViewClasses = new Class<?>[128];

    static {
        Class<?>[] t = moduleViewClasses;
        // MabActivityMapAdvertisers.onCreate shows a MapFragment with the argument ARG_M_T 2.
        t[2] = MapFragment.class;
        // Buttons: BaseModuleFragment.initFragment gives 20, 112 and 113 screen links (styleKind 1),
        // 25 item views (2), 27 actions (3); ButtonActionsModule.resolveStyleKind puts the icon by
        // orientation for 20, 25 and 27 (the fluid layout), on top for 112 and at the left for 113.
        t[20] = FluidButtonModuleFragment.class;
        t[25] = FluidButtonModuleFragment.class;
        t[27] = FluidButtonModuleFragment.class;
        // Toolbars: ToolbarModule.getButtonCount gives 22, 26 and 43 to 46 five buttons;
        // initFragment makes 22, 45 and 46 screen links and 26, 43 and 44 item views.
        // resolveStyleKind puts the icons by orientation for 22 and 26 (fluid), at the left for 43
        // and 45 and on top for 44 and 46. The fluid toolbar (layoutButtonMargins, orientation
        // mode 3) pairs icons at the left with a row of buttons and icons on top with a column.
        t[22] = FluidToolbarModule.class;
        t[26] = FluidToolbarModule.class;
        t[43] = HorizontalToolbarModule.class;
        t[45] = HorizontalToolbarModule.class;
        t[44] = VerticalToolbarModule.class;
        t[46] = VerticalToolbarModule.class;
        // TimeZoneClockModule: moduleType == 23 shows the time zone spinner and sets the zone.
        t[23] = TimeZoneClockModule.class;
        // The placeholder slot: ListDatabase.queryModulesOfScreen leaves 63 out as the input
        // module, ModuleListFragment fills its slot with another screen's modules and MabActivity
        // does not reload it over them; BlankModule shows nothing and its input is always empty.
        t[63] = BlankModule.class;
        // MabPdfView opens a tapped page as module 92, and PdfPagerModule's pages as module 94,
        // each as a dialog given loadDocument; SingleDocumentFragment (a PdfViewFragment) and
        // SingleDocumentPagerFragment (a PdfPagerModule) are the classes that load one document.
        t[92] = SingleDocumentFragment.class;
        t[94] = SingleDocumentPagerFragment.class;
        // Contact action toolbars: ToolbarModule.createTarget and getButtonCount (three contact
        // buttons) and initFragment (styleKind 4) name 103 to 105; icons at the left for 103, on
        // top for 104, by orientation for 105.
        t[103] = ToolbarHorizontalModule.class;
        t[104] = ToolbarVerticalModule.class;
        t[105] = ToolbarFluidModule.class;
        // A button whose icon is on top (112) stacks icon and text; at the left (113) it sets them
        // side by side.
        t[112] = ButtonVerticalModule.class;
        t[113] = ButtonHorizontalModule.class;
    }
}
