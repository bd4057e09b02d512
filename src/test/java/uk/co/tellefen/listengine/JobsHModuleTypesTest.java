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

/** Module types: a list module is picked in the Lists tab of the module picker, placed, and shows. */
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
}
