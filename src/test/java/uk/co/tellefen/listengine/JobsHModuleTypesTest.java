package uk.co.tellefen.listengine;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Module types: a user page in a slot that wraps its height. */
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
}
