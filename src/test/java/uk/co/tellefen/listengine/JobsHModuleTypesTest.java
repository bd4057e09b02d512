package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.catalistapp.mab.R;

/** Module types: a user page in a slot that wraps its height; the pages of the pager modules; linked modules; contact toolbars. */
@RunWith(RobolectricTestRunner.class)
public class JobsHModuleTypesTest {

	/** A user page (62) in a slot that wraps its height takes the wrap layout, whose Edit button opens the user's page, as soon as design mode ends. */
	@Test
	public void userPageInAWrappingSlotShowsItsEditButton() {
		ActivityController<MabActivity> screen = laidOut(JobsBRunAppTest.newApp("Team"), R.layout.mab_activity_wrap1_match2);
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, 62);
		// right after "Leave design mode", on the same screen
		MabActivity app = JobsDTableTest.run(screen);
		assertTrue(JobsDTableTest.<UserCategoryItem>module(app).findView(R.id.btn_edit_user_page).isShown());
	}

	/** The new app of the intent, in design mode, its first screen given the layout in the layout picker. */
	private static ActivityController<MabActivity> laidOut(Intent intent, int layout) {
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, new Intent(intent)).setup();
		GridView grid = screen.get().findViewById(R.id.gv_layouts);
		int shown = 0;
		while (!Integer.valueOf(layout).equals(grid.getAdapter().getItem(shown))) {
			shown++;
		}
		((LayoutPickerAdapter) grid.getAdapter()).getView(shown, null, grid).findViewById(R.id.btn_layout_item).performClick();
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_layout));
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** A pager module of the type, placed on a new app's screen, with the items typed with its add button; the app reopened, once it is loaded. */
	private static ModuleListFragment pagesOf(int type, String... titles) throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Library");
		MabActivity app = JobsDTableTest.run(JobsDTableTest.place(intent, type));
		for (String title : titles) {
			JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			JobsCListsTest.enterText(app, title);
		}
		app = JobsDTableTest.reopen(intent);
		JobsCListsTest.settle();
		return JobsDTableTest.module(app);
	}

	/** The page that shows the module's item at the position. */
	private static View page(ModuleListFragment pages, int position) {
		return pages.pager.findViewWithTag(Integer.valueOf(pages.items.get(position).getId()));
	}

	/** Text pages (32, 33), image pages (17) and collection pages (123) show each typed item's title on its own page after reopen. */
	@Test
	public void pagerModulesShowTheirItemsOnTheirPages() throws InterruptedException {
		for (int type : new int[] {32, 33, 17, 123}) {
			ModuleListFragment pages = pagesOf(type, "Dune", "Emma");
			assertEquals(2, pages.pager.getAdapter().getCount());
			for (int i = 0; i < 2; i++) {
				assertEquals(new String[] {"Dune", "Emma"}[i], ((TextView) page(pages, i).findViewById(R.id.tv_mab_module_pager_title)).getText().toString());
			}
		}
	}

	/** The title and the width of the picture on each page that the pager shows, in page order. */
	private static List<String> shownPages(ModuleListFragment pages) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < pages.items.size(); i++) {
			View page = page(pages, i);
			ImageView image = page.findViewById(R.id.iv_ma_presenter_image);
			shown.add(((TextView) page.findViewById(R.id.tv_mab_module_pager_title)).getText() + " "
					+ (image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0));
		}
		return shown;
	}

	/** The Drive stand-in, its store holding the owner's folder "Harbour" with two pictures (put there as README says); Drive on, the
	 * account on the device. */
	private static Process harbourDrive() throws Exception {
		File data = Files.createTempDirectory("drive").toFile();
		for (String picture : new String[] {"Boats.png", "Quay.png"}) {
			try (FileOutputStream out = new FileOutputStream(new File(data, picture))) {
				Bitmap.createBitmap(picture.length(), 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		assertEquals(0, new ProcessBuilder("python3", "-c", "import sys, os; sys.dont_write_bytecode = True; sys.path.insert(0, 'stubs/server'); import drive;"
				+ " drive.open_store(sys.argv[1]); f = drive.insert({'title': 'Harbour', 'mimeType': drive.FOLDER}, sys.argv[2], None, '');"
				+ " [drive.insert({'title': n, 'mimeType': 'image/png', 'parents': [f]}, sys.argv[2], open(os.path.join(sys.argv[1], n), 'rb').read(), '')"
				+ " for n in ('Boats.png', 'Quay.png')]", data.getPath(), "owner@example.com").start().waitFor());
		Process drive = JobsDAttachTest.drive(data);
		Application device = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(device)).addAccount(new Account("owner@example.com", "com.google"));
		shadowOf(device).grantPermissions("android.permission.GET_ACCOUNTS");
		DialogUtils.setDriveEnabled(device, true);
		return drive;
	}

	/** In the module's properties, the Drive folder button opens the Drive picker, which chooses "Harbour" with "Choose this folder"
	 * and offers none of the folder's pictures. */
	private static void chooseHarbour(MabActivity app, View rows) throws InterruptedException {
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_pdf_picker, 191).performClick();
		Intent open = JobsBRunAppTest.nextOf(app, DrivePrototypes_FilePicker.class);
		DrivePrototypes_FilePicker picker = Robolectric.buildActivity(DrivePrototypes_FilePicker.class, open).setup().visible().get();
		JobsCListsTest.settle();
		ListView folders = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Harbour", folders.getAdapter().getItem(1));
		shadowOf(folders).performItemClick(1);
		JobsCListsTest.settle();
		assertEquals(1, folders.getAdapter().getCount());
		folders.getChildAt(0).performClick();
		shadowOf(app).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Job 86: with Drive on, a Drive image list whose "Drive folder" is chosen in the Drive picker (its properties) shows the folder's two
	 * pictures as pages with their names, also after reopen; a page picked in it shows as the page of the Drive image list in its Target slot. */
	@Test
	public void driveImageListShowsItsFolderAndHandsAPickedPageOn() throws Exception {
		Process drive = harbourDrive();
		try {
			Intent intent = JobsBRunAppTest.newApp("Harbour");
			ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 86);
			JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_2, 86);
			View rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
			chooseHarbour(screen.get(), rows);
			JobsBAddModuleTest.textField(rows, 82).setText("2");
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			MabActivity app = JobsDTableTest.run(screen);
			JobsCListsTest.settle();
			ModuleListFragment pages = JobsDTableTest.module(app);
			// the host's content resolver hands out a stream for a plain file path (a device's throws, and the app then opens the file), so
			// a picture shows once it is in the cache: in the target, and after reopen
			assertEquals(2, pages.pager.getAdapter().getCount());
			ModuleListFragment target = (ModuleListFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(JobsBAddModuleTest.moduleAt(app, 2)));
			for (int picked : new int[] {1, 0}) {
				page(pages, picked).performClick();
				JobsCListsTest.settle();
				assertEquals(Arrays.asList(new String[] {"Boats.png 9", "Quay.png 8"}[picked]), shownPages(target));
			}
			app = JobsDTableTest.reopen(intent);
			JobsCListsTest.settle();
			assertEquals(Arrays.asList("Boats.png 9", "Quay.png 8"), shownPages(JobsDTableTest.module(app)));
		} finally {
			System.clearProperty(ServerUrls.DRIVE_KEY);
			drive.destroy();
		}
	}

	/** A Target slot cleared and saved is blank, no target: the screen builds at Leave design mode and when the app opens again. */
	@Test
	public void clearedTargetSlotTargetsNothing() {
		Intent intent = JobsBRunAppTest.newApp("Quay");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 17);
		for (String slot : new String[] {"2", ""}) {
			View rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
			JobsBAddModuleTest.textField(rows, 82).setText(slot);
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(JobsDTableTest.<ModuleListFragment>module(JobsDTableTest.run(screen)).getView().isShown());
		assertTrue(JobsDTableTest.<ModuleListFragment>module(JobsDTableTest.reopen(intent)).getView().isShown());
	}

	/** The Module button of the Linked module row picks the module in the slot in the module picker; the row names the module's type. */
	private static void link(MabActivity app, View rows, int slot, String type) throws InterruptedException {
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_ma_module_module_picker, 81).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog picker = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("ModulePickerDialog")).getDialog();
		ListView modules = JobsCListsTest.loaded((ListView) picker.findViewById(R.id.lv_modules));
		int row = 0;
		while (((ListItem4) modules.getAdapter().getItem(row)).getLayoutPosition() != slot) {
			row++;
		}
		shadowOf(modules).performItemClick(row);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		String label = ((TextView) rows.findViewById(R.id.tv_ma_module_module_selected_name)).getText().toString();
		assertTrue(label, label.endsWith(": " + type + " (Position" + slot + ")"));
	}

	/** The list module that the slot (1 to 3) shows. */
	private static ModuleListFragment shownIn(MabActivity app, int slot) {
		View container = app.findViewById(JobsBAddModuleTest.SLOTS[slot - 1]);
		for (Fragment module : app.getSupportFragmentManager().getFragments()) {
			for (View view = module.getView(); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view == container && module instanceof ModuleListFragment) {
					return (ModuleListFragment) module;
				}
			}
		}
		return null;
	}

	private static List<String> titles(ModuleListFragment list) {
		List<String> titles = new ArrayList<>();
		for (ListItem item : list.items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	/** Job 25: an item view button whose Linked module, picked with its Module button, is a grid loads the grid into its Target slot in
	 * place of the list there, showing the grid's items; with "Opens on its own screen" it opens the grid, with its items, on a screen of
	 * its own. */
	@Test
	public void itemViewButtonLoadsItsLinkedModuleIntoItsTargetSlotOrOnItsOwnScreen() throws InterruptedException {
		ActivityController<MabActivity> screen = laidOut(JobsBRunAppTest.newApp("Harbour"), R.layout.mab_activity_3_panels_stack);
		for (int slot = 1; slot <= 3; slot++) {
			JobsBAddModuleTest.placeModuleOfType(screen.get(), JobsBAddModuleTest.SLOTS[slot - 1], slot == 2 ? 25 : 7);
		}
		View rows = JobsBAddModuleTest.moduleProperties(screen.get(), 2).getView();
		link(screen.get(), rows, 3, "Grid");
		JobsBAddModuleTest.textField(rows, 82).setText("1");
		rows.findViewById(R.id.btn_props_dlg_ok).performClick();
		MabActivity app = JobsDTableTest.run(screen);
		for (String title : new String[] {"Morning ferry", "Evening ferry", "Kayak", "Dinghy"}) {
			shownIn(app, title.endsWith("ferry") ? 1 : 3).findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			JobsCListsTest.enterText(app, title);
		}
		app.findViewById(R.id.ll_ma_position_2).findViewById(R.id.btn_ma_ui_button).performClick();
		JobsCListsTest.settle();
		assertEquals(Arrays.asList("Kayak", "Dinghy"), titles(shownIn(app, 1)));

		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		rows = JobsBAddModuleTest.moduleProperties(app, 2).getView();
		((CheckBox) JobsBAddModuleTest.propertyView(rows, CheckBox.class, 0, 181)).setChecked(true);
		rows.findViewById(R.id.btn_props_dlg_ok).performClick();
		JobsDTableTest.run(screen).findViewById(R.id.ll_ma_position_2).findViewById(R.id.btn_ma_ui_button).performClick();
		MabActivity own = JobsBRunAppTest.run(JobsBRunAppTest.nextOf(app, MabActivity.class));
		JobsCListsTest.settle();
		assertEquals(Arrays.asList("Kayak", "Dinghy"), titles(shownIn(own, 1)));
	}

	/** Leaves design mode, views the app as a member and taps the second picture of the image picker in slot 1; the screen. */
	private static MabActivity memberTapsAPicture(ActivityController<MabActivity> screen) throws InterruptedException {
		JobsDTableTest.run(screen);
		JobsCListsTest.settle();
		screen.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(screen.get(), R.id.menu_view_as_member));
		JobsCListsTest.settle();
		MabActivity app = screen.get();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens started so far
		}
		shadowOf((GridView) shownIn(app, 1).findView(R.id.gv_ma_mod_aggregator)).performItemClick(1);
		JobsCListsTest.settle();
		return app;
	}

	/** Job 11: an image picker listing a Drive folder, its Linked module the Drive image list in slot 2: a member's tap on a picture
	 * opens that list on a screen of its own; linked to a module of another type (itself), the tap says that it cannot open it. */
	@Test
	public void imagePickerOpensItsLinkedDriveImageListForAMember() throws Exception {
		Process drive = harbourDrive();
		try {
			ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Harbour"), 11);
			JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_2, 86);
			View rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
			chooseHarbour(screen.get(), rows);
			link(screen.get(), rows, 1, "Image picker");
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			memberTapsAPicture(screen);
			assertEquals("Cannot open: the image folder has not been set.",
					((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());

			screen.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(screen.get(), R.id.menu_view_as_admin));
			ShadowLooper.idleMainLooper();
			screen.get().onOptionsItemSelected(JobsBRunAppTest.shownItem(screen.get(), R.id.menu_design_scrn));
			ShadowLooper.idleMainLooper();
			rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
			link(screen.get(), rows, 2, "Image files");
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			Intent opened = JobsBRunAppTest.nextOf(memberTapsAPicture(screen), MabActivity.class);
			MabActivity own = JobsBRunAppTest.run(opened);
			JobsCListsTest.settle();
			assertTrue(shownIn(own, 1) instanceof ImageFileItem);
		} finally {
			System.clearProperty(ServerUrls.DRIVE_KEY);
			drive.destroy();
		}
	}

	/** A contact toolbar (103) shows the call and mail buttons for the phone and e-mail typed in its properties, and no web button without an address. */
	@Test
	public void contactToolbarShowsAButtonForEachContactGiven() {
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Bakery"), 103);
		View rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
		JobsBAddModuleTest.textField(rows, 203).setText("shop@bakery.example");
		JobsBAddModuleTest.textField(rows, 204).setText("01234567890");
		rows.findViewById(R.id.btn_props_dlg_ok).performClick();
		ToolbarModule toolbar = JobsDTableTest.module(JobsDTableTest.run(screen));
		assertTrue(toolbar.findView(R.id.btn_ma_ui_toolbar_bg_1).isShown());
		assertTrue(toolbar.findView(R.id.btn_ma_ui_toolbar_bg_2).isShown());
		assertFalse(toolbar.findView(R.id.btn_ma_ui_toolbar_bg_3).isShown());
	}
}
