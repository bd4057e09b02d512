package uk.co.tellefen.listengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Module types: a list module is picked in the Lists tab of the module picker, placed, and shows. */
@RunWith(RobolectricTestRunner.class)
public class JobsHModuleTypesTest {

	@Test
	public void placesAListModuleThroughThePickerAndShowsIt() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Shop");
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		db.setScreenLayout(intent.getIntExtra("EX_SID", -1), "mab_activity_fixed_50_50");
		db.closeDatabase();
		intent.putExtra("EX_LNAME", "mab_activity_fixed_50_50").putExtra("EX_STRTDMODE", true);
		MabActivity app = JobsBRunAppTest.run(intent);

		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_add_new_module).performClick();
		Intent select = JobsBRunAppTest.nextOf(app, MabActivityModuleTypeSelect.class);
		MabActivityModuleTypeSelect picker = Robolectric.buildActivity(MabActivityModuleTypeSelect.class, select).setup().get();
		ShadowLooper.idleMainLooper();
		ModuleGroupFragment groups = (ModuleGroupFragment) picker.getSupportFragmentManager().findFragmentByTag("GROUP_SELECT");
		((Spinner) groups.getDialog().findViewById(R.id.sp_mab_module_groups)).setSelection(0);
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) picker.findViewById(R.id.gv_modules);
		ModuleGridAdapter modules = (ModuleGridAdapter) grid.getAdapter();
		modules.getView(0, null, grid).performClick();
		assertTrue(AppUtils.isListModuleType(modules.selectedId));
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_module));
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf(app).receiveResult(select, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();

		MabActivity shown = JobsBRunAppTest.run(intent);
		Fragment module = shown.getSupportFragmentManager().findFragmentByTag(
				String.valueOf(result.getLongExtra("SELECTEDMODULEROWID", -1L)));
		assertTrue(module instanceof ModuleListFragment);
		View slot = shown.findViewById(R.id.ll_ma_position_1);
		View view = module.getView();
		assertNotNull(view);
		while (view != null && view != slot) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		assertTrue("the list does not show in its slot", view == slot && module.getView().isShown());
	}
}
