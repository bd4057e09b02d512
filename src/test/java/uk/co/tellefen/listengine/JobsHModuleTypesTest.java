package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.catalistapp.mab.R;

/** Module types: a list module is picked in the Lists tab of the module picker, placed, and shows; a fragment page shows its page screens. */
@RunWith(RobolectricTestRunner.class)
public class JobsHModuleTypesTest {

	@Test
	public void placesAListModuleThroughThePickerAndShowsIt() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Shop");
		MabActivity app = JobsBRunAppTest.design(Robolectric.buildActivity(MabActivity.class, intent).setup());
		Intent placed = JobsBAddModuleTest.placeModule(app, R.id.ll_ma_position_2, 0, 0);
		assertTrue(AppUtils.isListModuleType(placed.getIntExtra("EX_SELNTYPE", -1)));

		assertEquals(2, JobsBRunAppTest.modulesShownOutsideDesignMode(app));
		Fragment list = app.getSupportFragmentManager().findFragmentByTag(
				String.valueOf(placed.getLongExtra("SELECTEDMODULEROWID", -1L)));
		assertTrue(list instanceof ModuleListFragment && list.getView().isShown());
	}

	@Test
	public void fragmentPageShowsTheModulesOfItsPageScreen() throws Exception {
		MabActivity app = JobsBAddModuleTest.designWithModule("Magazine");
		long pages = JobsEMediaModulesTest.placeModuleOfType(app, R.id.ll_ma_position_2, 56);
		// A page: a screen linked to the module (as ModuleListFragment.onDialogResult links one), a button in its slot 1.
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		long page = db.insertScreen(app.lastPurchaseId, "mab_activity_fixed_50_50", "Cover", true);
		db.placeModule(Integer.valueOf((int) page), 56, -1, pages, app.lastPurchaseId, false);
		db.placeModule(Integer.valueOf((int) page), 20, 1, null, app.lastPurchaseId, false);
		db.closeDatabase();
		JobsBRunAppTest.modulesShownOutsideDesignMode(app);
		Fragment button = JobsEMediaModulesTest.shown(app, ScreenAggregatorFragment.class).getChildFragmentManager().getFragments().get(0);
		assertTrue(button instanceof FluidButtonModuleFragment && button.getView().isShown());
	}
}
