package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/** Job 8: add a module to a slot of a screen in design mode. */
@RunWith(RobolectricTestRunner.class)
public class JobsBAddModuleTest {

	@Test
	public void addsAModuleToTheSlotOfTheScreen() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Team");
		int screenId = intent.getIntExtra("EX_SID", -1);
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		db.setScreenLayout(screenId, "mab_activity_fixed_50_50");
		db.closeDatabase();
		intent.putExtra("EX_LNAME", "mab_activity_fixed_50_50").putExtra("EX_STRTDMODE", true);
		MabActivity app = JobsBRunAppTest.run(intent);

		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_add_new_module).performClick();
		Intent select = JobsBRunAppTest.nextOf(app, MabActivityModuleTypeSelect.class);
		MabActivityModuleTypeSelect picker = Robolectric.buildActivity(MabActivityModuleTypeSelect.class, select).setup().get();
		ShadowLooper.idleMainLooper();
		ModuleGroupFragment groups = (ModuleGroupFragment) picker.getSupportFragmentManager().findFragmentByTag("GROUP_SELECT");
		((Spinner) groups.getDialog().findViewById(R.id.sp_mab_module_groups)).setSelection(4);
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) picker.findViewById(R.id.gv_modules);
		ModuleGridAdapter modules = (ModuleGridAdapter) grid.getAdapter();
		modules.getView(0, null, grid).performClick();
		int chosenType = modules.selectedId;
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_module));

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		long moduleId = result.getLongExtra("SELECTEDMODULEROWID", -1L);
		assertNotEquals(-1L, moduleId);
		db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertEquals(moduleId, db.getModuleIdAt(screenId, 1));
		assertEquals(chosenType, db.getModuleType(moduleId));
		db.closeDatabase();
	}

	@Test
	public void renamesTheAppInItsPropertiesDialog() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Band");
		long appId = intent.getLongExtra("EX_MAID", -1L);
		MabActivity app = JobsBRunAppTest.run(intent);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_miniapp_properties));
		ShadowLooper.idleMainLooper();
		PropertiesDialog dialog = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) {
				dialog = (PropertiesDialog) f;
			}
		}
		textField(dialog.getView(), 4).setText("Band Mk2");
		dialog.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertEquals("Band Mk2", db.getPropertyText(appId, null, 4, 1));
		db.closeDatabase();
	}

	/** A new app in design mode with a module of the type in slot 1 of its screen, as the module picker places it. */
	static MabActivity designWithModule(String title, int moduleType) {
		Intent intent = JobsBRunAppTest.newApp(title);
		int screenId = intent.getIntExtra("EX_SID", -1);
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		db.setScreenLayout(screenId, "mab_activity_fixed_50_50");
		db.placeModule(screenId, moduleType, 1, null, intent.getLongExtra("EX_MAID", -1), false);
		db.closeDatabase();
		return JobsBRunAppTest.run(intent.putExtra("EX_LNAME", "mab_activity_fixed_50_50").putExtra("EX_STRTDMODE", true));
	}

	/** Taps the properties button of the module in slot 1 and returns its dialog. */
	static PropertiesDialog moduleProperties(MabActivity app) {
		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		return (PropertiesDialog) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getModuleFragmentTag(moduleAt(app)));
	}

	static long moduleAt(MabActivity app) {
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		long moduleId = db.getModuleIdAt(app.screenId, 1);
		db.closeDatabase();
		return moduleId;
	}

	/** The view of the kind (and id, unless 0) in the row of a property. */
	static View propertyView(View view, Class<?> kind, int id, int property) {
		if (kind.isInstance(view) && (id == 0 || view.getId() == id) && view.getTag() instanceof Bundle
				&& ((Bundle) view.getTag()).getInt("PROPERTYTYPE") == property) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = propertyView(((ViewGroup) view).getChildAt(i), kind, id, property);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text field of a property (the dialog gives its fields ids of its own). */
	static EditText textField(View view, int property) {
		if (view instanceof EditText && view.getTag() instanceof Bundle
				&& ((Bundle) view.getTag()).getInt("PROPERTYTYPE") == property) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = textField(((ViewGroup) view).getChildAt(i), property);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
