package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		ModuleListFragment pages = JobsDTableTest.module(app);
		if (type == 17 || type == 123) {
			// No screen gives a page's item an image (a tap on a page opens nothing unless the module targets a slot, the item screen shows
			// the list's own type, an Attach image module saves onto its own item), so it is given with the call AttachmentFragment makes.
			JobsFSyncTest.Pictures.picture = new File(app.getFilesDir(), "Boats.png");
			try (FileOutputStream out = new FileOutputStream(JobsFSyncTest.Pictures.picture)) {
				Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			Robolectric.setupContentProvider(JobsFSyncTest.Pictures.class, "pictures.example");
			ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
			db.updateListItemImage(pages.items.get(0).getId(), "content://pictures.example/images/Boats.png");
			db.closeDatabase();
		}
		app = JobsDTableTest.reopen(intent);
		JobsCListsTest.settle();
		return JobsDTableTest.module(app);
	}

	/** The page that shows the module's item at the position. */
	private static View page(ModuleListFragment pages, int position) {
		return pages.pager.findViewWithTag(Integer.valueOf(pages.items.get(position).getId()));
	}

	/** Text pages (32, 33) show each typed item on its own page after reopen; image pages (17) and the collection pages (123) show an item's
	 * image, and a page without one no progress bar; the collection pages show the titles too. */
	@Test
	public void pagerModulesShowTheirItemsOnTheirPages() throws InterruptedException {
		for (int type : new int[] {32, 33}) {
			ModuleListFragment pages = pagesOf(type, "Dune", "Emma");
			assertEquals(2, pages.pager.getAdapter().getCount());
			for (int i = 0; i < 2; i++) {
				assertEquals(new String[] {"Dune", "Emma"}[i], ((TextView) page(pages, i).findViewById(R.id.tv_mab_module_pager_title)).getText().toString());
			}
		}
		for (int type : new int[] {17, 123}) {
			ModuleListFragment pages = pagesOf(type, "Boats", "Quay");
			ImageView image = page(pages, 0).findViewById(R.id.iv_ma_presenter_image);
			assertTrue(String.valueOf(image.getDrawable()), image.getDrawable() instanceof BitmapDrawable);
			assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
			assertEquals(View.GONE, page(pages, 0).findViewById(R.id.pb_ma_presenter_image).getVisibility());
			assertEquals(View.GONE, page(pages, 1).findViewById(R.id.pb_ma_presenter_image).getVisibility());
			assertNull(((ImageView) page(pages, 1).findViewById(R.id.iv_ma_presenter_image)).getDrawable());
			if (type == 123) {
				assertEquals("Quay", ((TextView) page(pages, 1).findViewById(R.id.tv_mab_module_pager_title)).getText().toString());
			}
		}
	}
}
