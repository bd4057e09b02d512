package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Module types: a fragment page adds a page screen from its add button and shows it. */
@RunWith(RobolectricTestRunner.class)
public class JobsHModuleTypesTest {

	@Test
	public void fragmentPageAddsAPageScreenFromItsAddButtonAndShowsIt() throws Exception {
		MabActivity app = JobsBAddModuleTest.designWithModule("Magazine");
		long pages = JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, 56);
		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		Fragment magazine = app.getSupportFragmentManager().findFragmentByTag(String.valueOf(pages));
		View add = magazine.getView().findViewById(R.id.btn_ma_mod_agg_floating_add);
		assertTrue(add.isShown());
		add.performClick();
		ShadowLooper.idleMainLooper();
		NewAggregatedScreenDialog page = (NewAggregatedScreenDialog) app.getSupportFragmentManager().findFragmentByTag("NEW_AGG_SCREEN");
		((EditText) page.getDialog().findViewById(R.id.et_virtual_screen_title)).setText("Cover");
		((AlertDialog) page.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JobsCListsTest.settle();
		JobsEMediaModulesTest.shown(app, ScreenAggregatorFragment.class);
		assertEquals("Cover", ((ModuleListFragment) magazine).screens.get(0).getTitle());
	}

	/** A user page (62) in a slot that wraps its height takes the wrap layout, whose Edit button opens the user's page. */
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
		JobsDTableTest.run(screen);
		screen.pause().stop();
		MabActivity app = JobsBRunAppTest.run(new Intent(intent).putExtra("EX_LNAME", "mab_activity_wrap1_match2"));
		assertTrue(JobsDTableTest.<UserCategoryItem>module(app).findView(R.id.btn_edit_user_page).isShown());
	}
}
