/*
 * Fills a fixed-size table of module classes once, in a static initializer that runs when the
 * class is first used. Callers look up a class by indexing moduleViewClasses with the type number.
 * An index outside 0 to 127 throws ArrayIndexOutOfBoundsException rather than returning null. When
 * a slot is assigned twice, the later line wins, which matters for the ModuleTypes.CHAT slot,
 * whose number comes from another class.
 */
package uk.co.tellefen.listengine;

/**
 * The class that shows each module type, indexed by type (0 to 127, as R.array.mab_module_names;
 * the highest type number the code names is 123). Where the code ties a number to a class, that
 * number shows it; every other concrete module class takes a number the code uses for nothing
 * else. Every other type is null, and AppUtils shows it as an empty module.
 * <p>
 * Numbers the code names without tying them to a class, so left null:
 * 40 (PropertiesDialog: the module with a content panel preview), 42 (PropertiesDialog: a
 * sectioned module, SectionedModuleFragment, of which the tree holds no subclass), 69
 * (ModuleListFragment: left out of the position clash when a screen's modules are loaded), 78
 * (MabActivity: its slot is hidden outside design mode), 80 (ModuleListFragment: page changes of a
 * pager of items) and 108 (the target that MemberAdGridItem hands a member ad).
 * ScreenAggregatorFragment gets no type: it is made only with the screens it shows, by
 * FragmentPage and ScreenPagerAdapter.
 */
public class ModuleLayoutTable {

    /**
     * final fixes only the array reference. Any code can still overwrite a slot, and every later
     * lookup sees the change.
     */
    public static final Class<?>[] moduleViewClasses = new Class<?>[128];

    static {
        // A short alias for the array; every assignment below writes straight into
        // moduleViewClasses.
        Class<?>[] t = moduleViewClasses;
        // MabActivityMapAdvertisers.onCreate shows a MapFragment with the argument ARG_M_T 2.
        t[2] = MapFragment.class;
        // Buttons: BaseModuleFragment.initFragment gives 20, 112 and 113 screen links (styleKind 1),
        // 25 item views (2), 27 actions (3); ButtonActionsModule.resolveStyleKind puts the icon by
        // orientation for 20, 25 and 27 (the fluid layout), on top for 112 and at the left for 113.
        t[20] = FluidButtonModuleFragment.class;
        // One class serves several type numbers here and below, so it must read its own type
        // number to choose its layout; the table alone does not tell those types apart.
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
        // Lists: rows and grids of list items, the table and the to-do calendar.
        t[1] = TitleLeftRowItem.class;
        // This run fills 1 and 3 to 19, each with its own class, because 2 is already taken above.
        t[3] = ImageRowEntry.class;
        t[4] = AudioRowItem.class;
        t[5] = EditCommentRowItem.class;
        t[6] = ScreenListFragment2.class;
        t[7] = PlainGridItem.class;
        t[8] = PlainGridCellItem.class;
        t[9] = ImageGridItem.class;
        t[10] = ImagePlusTextGridItem.class;
        t[11] = ImageAttachmentItem.class;
        t[12] = NewsGridItem.class;
        t[13] = MemberAdGridItem.class;
        t[14] = AudioImageGridItem.class;
        t[15] = ListEngineTableFragment.class;
        t[16] = TodoCalendarDialog.class;
        // Media. SlideshowFragment and GridListFragment hand 57 and 123 to MabActivityZombieModule
        // as their module type (getRequestCode); ImageFileItem.getTypeCode and ImageAttachmentItem
        // send a picked image to a module of type 86.
        t[57] = SlideshowFragment.class;
        t[123] = GridListFragment.class;
        t[86] = ImageFileItem.class;
        // The rest of the media run covers 17 to 52. It skips 20, 22, 23, 25 to 27 and 43 to 46,
        // which are set above, and 40 and 42, which stay null.
        t[17] = ImagePagerItem.class;
        t[18] = ImageRowItem.class;
        t[19] = ImageFileRowItem.class;
        t[21] = AlbumGridFragment.class;
        t[24] = AlbumGridRowFragment.class;
        t[28] = SimpleListFragment.class;
        t[29] = SimpleListRowFragment.class;
        t[30] = SimpleGridFragment.class;
        t[31] = SimpleGridRowFragment.class;
        t[32] = AutoTextPagerItem.class;
        t[33] = NormTextPagerItem.class;
        t[34] = GridCellItem.class;
        t[35] = PdfItem.class;
        t[36] = PdfTitleItem.class;
        t[37] = AudioAlbumListFragment.class;
        t[38] = AudioGridListFragment.class;
        t[39] = AudioPlayerFragment.class;
        t[41] = AttachImageFragment.class;
        t[47] = AttachImagePlainFragment.class;
        t[48] = AttachImageBasicFragment.class;
        t[49] = AdUnitPurchaseFragment.class;
        t[50] = PdfPageFragment.class;
        t[51] = VideoPlayerFragment.class;
        t[52] = YoutubeModule.class;
        // Documents.
        t[53] = ArticlePage.class;
        // Documents fill 53 to 66. 63 keeps the placeholder set above, and 58 is not set in this
        // run.
        t[54] = CategoryPage.class;
        t[55] = CategoryPageFragment.class;
        t[56] = FragmentPage.class;
        t[59] = WrappedCategoryPageFragment.class;
        t[60] = CategoryGridItem.class;
        t[61] = CategoryGridItemWide.class;
        t[62] = UserCategoryItem.class;
        t[64] = MemoPadFragment.class;
        t[65] = PdfViewFragment.class;
        t[66] = PdfPagerModule.class;
        // Web.
        t[67] = WebBrowserFragment.class;
        // Web types fill 67 to 82, except 69, 78 and 80, which stay null as the class comment
        // lists.
        t[68] = WebPageModule.class;
        t[70] = AccountGatedModule.class;
        t[71] = FacebookFragment.class;
        t[72] = TwitterLinkDialog.class;
        t[73] = BrowserFragment2.class;
        t[74] = RssFeedFragment.class;
        t[75] = GoogleNewsSearchFragment.class;
        t[76] = RegionalNewsFragment.class;
        t[77] = WebPage.class;
        t[79] = UrlListWebPage.class;
        t[81] = PdfPage.class;
        t[82] = LocalPdfPage.class;
        // Tools.
        t[84] = BasicStopwatchFragment.class;
        // Tools fill 84 to 90 around 86, which is set with the media types.
        t[85] = CheckpointStopwatchFragment.class;
        t[87] = TimerFragment.class;
        t[88] = PollModule.class;
        t[89] = MapImagePage.class;
        t[90] = DrawingFragment.class;
        // People: MabProjectVersionNotifsService looks for the chat modules by ModuleTypes.CHAT.
        t[ModuleTypes.CHAT] = GroupMessageFragment.class;
        // This line and the lines for 93 and 95 run after the CHAT line, so any of them would
        // replace that slot if the constant held the same number.
        t[91] = LegacyAdFragment.class;
        t[93] = AdvertiserUserListFragment.class;
        // After this last line, slots 0, 58, 83, 96 to 102, 106 to 111, 114 to 122 and 124 to 127
        // stay null, unless ModuleTypes.CHAT names one of them.
        t[95] = NotificationsFragment.class;
    }
}
