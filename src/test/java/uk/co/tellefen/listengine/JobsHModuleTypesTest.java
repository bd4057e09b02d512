package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import com.catalistapp.mab.R;

/** Module types: a user page in a slot that wraps its height; the pages of the pager modules. */
@RunWith(RobolectricTestRunner.class)
public class JobsHModuleTypesTest {

	/** A user page (62) in a slot that wraps its height takes the wrap layout, whose Edit button opens the user's page, as soon as design mode ends. */
	@Test
	public void userPageInAWrappingSlotShowsItsEditButton() {
		Intent intent = JobsBRunAppTest.newApp("Team");
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, new Intent(intent)).setup();
		GridView grid = screen.get().findViewById(R.id.gv_layouts);
		int wrap = 0;
		while (!Integer.valueOf(R.layout.mab_activity_wrap1_match2).equals(grid.getAdapter().getItem(wrap))) {
			wrap++;
		}
		((LayoutPickerAdapter) grid.getAdapter()).getView(wrap, null, grid).findViewById(R.id.btn_layout_item).performClick();
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_layout));
		ShadowLooper.idleMainLooper();
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, 62);
		// right after "Leave design mode", on the same screen
		MabActivity app = JobsDTableTest.run(screen);
		assertTrue(JobsDTableTest.<UserCategoryItem>module(app).findView(R.id.btn_edit_user_page).isShown());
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

	/** Job 86: with Drive on, a Drive image list whose "Drive folder" is chosen in the Drive picker (its properties) shows the folder's two
	 * pictures as pages with their names, also after reopen; a page picked in it shows as the page of the Drive image list in its Target slot. */
	@Test
	public void driveImageListShowsItsFolderAndHandsAPickedPageOn() throws Exception {
		File data = Files.createTempDirectory("drive").toFile();
		for (String picture : new String[] {"Boats.png", "Quay.png"}) {
			try (FileOutputStream out = new FileOutputStream(new File(data, picture))) {
				Bitmap.createBitmap(picture.length(), 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// the owner's folder "Harbour" with the two pictures, put in the stand-in's store as README says
		assertEquals(0, new ProcessBuilder("python3", "-c", "import sys, os; sys.dont_write_bytecode = True; sys.path.insert(0, 'stubs/server'); import drive;"
				+ " drive.open_store(sys.argv[1]); f = drive.insert({'title': 'Harbour', 'mimeType': drive.FOLDER}, sys.argv[2], None, '');"
				+ " [drive.insert({'title': n, 'mimeType': 'image/png', 'parents': [f]}, sys.argv[2], open(os.path.join(sys.argv[1], n), 'rb').read(), '')"
				+ " for n in ('Boats.png', 'Quay.png')]", data.getPath(), "owner@example.com").start().waitFor());
		Process drive = JobsDAttachTest.drive(data);
		try {
			Application device = RuntimeEnvironment.getApplication();
			shadowOf(AccountManager.get(device)).addAccount(new Account("owner@example.com", "com.google"));
			shadowOf(device).grantPermissions("android.permission.GET_ACCOUNTS");
			DialogUtils.setDriveEnabled(device, true);
			Intent intent = JobsBRunAppTest.newApp("Harbour");
			ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 86);
			JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_2, 86);
			View rows = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
			JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_pdf_picker, 191).performClick();
			Intent open = JobsBRunAppTest.nextOf(screen.get(), DrivePrototypes_FilePicker.class);
			DrivePrototypes_FilePicker picker = Robolectric.buildActivity(DrivePrototypes_FilePicker.class, open).setup().visible().get();
			JobsCListsTest.settle();
			ListView folders = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("Harbour", folders.getAdapter().getItem(1));
			shadowOf(folders).performItemClick(1);
			JobsCListsTest.settle();
			// the folder's pictures are not offered; the button chooses the folder that is open
			assertEquals(1, folders.getAdapter().getCount());
			folders.getChildAt(0).performClick();
			shadowOf(screen.get()).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			JobsBAddModuleTest.textField(rows, 82).setText("2");
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			MabActivity app = JobsDTableTest.run(screen);
			JobsCListsTest.settle();
			ModuleListFragment pages = JobsDTableTest.module(app);
			// the host's content resolver hands out a stream for a plain file path (a device's throws, and the app then opens the file), so
			// a picture shows once it is in the cache: in the target, and after reopen
			assertEquals(2, pages.pager.getAdapter().getCount());
			ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
			ModuleListFragment target = (ModuleListFragment) app.getSupportFragmentManager().findFragmentByTag(String.valueOf(db.getModuleIdAt(app.screenId, 2)));
			db.closeDatabase();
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
}
