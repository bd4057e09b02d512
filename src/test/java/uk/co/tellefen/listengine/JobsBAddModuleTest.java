/*
 * Robolectric tests drive the designer activity through its own views, menus and dialogs, then
 * check what it saved by opening a fresh ListDatabase. placeModuleOfType moves a module pick
 * across two activities: the slot's add button starts the picker, the test builds the picker from
 * the intent that was started, chooses the group and the module, and passes the picker's result
 * back to the designer by hand. The view-walking helpers find property controls by the Bundle tag,
 * keyed "PROPERTYTYPE", that each row carries, because the dialog does not give its fields one id
 * per property. Each database check opens its own ListDatabase and closes it afterwards.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 8: add a module to a slot of a screen in design mode. */
@RunWith(RobolectricTestRunner.class)
public class JobsBAddModuleTest {

	@Test
	public void addsAModuleToTheSlotOfTheScreen() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Team");
		// With -1 as the default, a missing "EX_SID" extra gives -1, and the lookup against slot 1
		// below then fails.
		int screenId = intent.getIntExtra("EX_SID", -1);
		MabActivity app = JobsBRunAppTest.fiftyFifty(Robolectric.buildActivity(MabActivity.class, intent).setup()).get();

		// The first slot view stands for slot 1 in the database, and the assertion on
		// getModuleIdAt(screenId, 1) depends on that match.
		long moduleId = placeModuleOfType(app, R.id.ll_ma_position_1, 20);
		assertNotEquals(-1L, moduleId);
		// A separate ListDatabase reads what the activity committed, so the check does not go
		// through the activity's own objects.
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertEquals(moduleId, db.getModuleIdAt(screenId, 1));
		assertEquals(20, db.getModuleType(moduleId));
		db.closeDatabase();
	}

	/** Places the module type in a slot through the module picker, from its group's tab; returns the module's id. */
	static long placeModuleOfType(MabActivity app, int slot, int type) {
		// The search runs inside the slot view, because each slot has its own add button with the
		// same id; a search of the whole window would return the first one.
		app.findViewById(slot).findViewById(R.id.btn_ma_add_new_module).performClick();
		// The same started intent builds the picker and is later passed to receiveResult as the
		// request, so the result is delivered against that request.
		Intent select = JobsBRunAppTest.nextOf(app, MabActivityModuleTypeSelect.class);
		MabActivityModuleTypeSelect picker = Robolectric.buildActivity(MabActivityModuleTypeSelect.class, select).setup().get();
		// Idling lets posted work run, so the group dialog fragment has been added before it is
		// looked up by its "GROUP_SELECT" tag.
		ShadowLooper.idleMainLooper();
		ModuleGroupFragment groups = (ModuleGroupFragment) picker.getSupportFragmentManager().findFragmentByTag("GROUP_SELECT");
		((Spinner) groups.getDialog().findViewById(R.id.sp_mab_module_groups)).setSelection(AppUtils.moduleGroupOf(type));
		// Idling after setSelection lets the spinner's selection callback run and fill the module
		// grid for that group.
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) picker.findViewById(R.id.gv_modules);
		ModuleGridAdapter modules = (ModuleGridAdapter) grid.getAdapter();
		// Items are clicked in order until selectedId equals the type, and clicking stops there so
		// no later click changes the choice; for a type at index 3, items 0 to 3 are clicked. If
		// nothing matches, the loop ends at getCount and the assertion fails.
		for (int i = 0; i < modules.getCount() && modules.selectedId != type; i++) {
			modules.getView(i, null, grid).performClick();
		}
		assertEquals(type, modules.selectedId);
		// Choosing the select item ends the pick, and the result code must be RESULT_OK before the
		// result is passed on.
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_module));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The two activities were built separately, so the designer gets the picker's result
		// intent through receiveResult, not by normal delivery.
		shadowOf(app).receiveResult(select, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The module id comes from the "SELECTEDMODULEROWID" extra of the picker's result, or -1
		// if it is absent; callers assert against -1.
		return shadowOf(picker).getResultIntent().getLongExtra("SELECTEDMODULEROWID", -1L);
	}

	@Test
	public void renamesTheAppInItsPropertiesDialog() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Band");
		long appId = intent.getLongExtra("EX_MAID", -1L);
		MabActivity app = JobsBRunAppTest.run(intent);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_miniapp_properties));
		ShadowLooper.idleMainLooper();
		PropertiesDialog dialog = null;
		// The dialog is found by type among all fragments; if there are several, the last one
		// wins, and if there is none the null dialog fails at getView.
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) {
				dialog = (PropertiesDialog) f;
			}
		}
		// The app title is the field tagged with property 4, found by tag because the field has no
		// id of its own.
		textField(dialog.getView(), 4).setText("Band Mk2");
		dialog.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();

		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		// The saved title is read back as property 4 under the app id, the property the edited
		// field was tagged with.
		assertEquals("Band Mk2", db.getPropertyText(appId, null, 4, 1));
		db.closeDatabase();
	}

	@Test
	public void runsTheAppAfterTheButtonModulesPropertiesAreSaved() throws Exception {
		MabActivity app = designWithModule("Crew");
		View view = moduleProperties(app).getView();
		// The screen link button is offered its own settings, each captioned in words
		assertNull(propertyView(view, View.class, 0, 172));
		assertNull(propertyView(view, View.class, 0, 81));
		// Captions are indexed by property number, so for every offered property the caption must
		// not end in " " plus its number; property 52 captioned "... 52" would fail.
		String[] captions = app.getResources().getStringArray(R.array.mab_property_captions_fluid);
		for (int property : properties(view, new ArrayList<Integer>())) {
			assertFalse(captions[property], captions[property].endsWith(" " + property));
		}
		// The text field starts empty for a new module.
		assertEquals("", textField(view, 4).getText().toString());
		textField(view, 4).setText("Go");
		// For each colour property, the colour dialog opened from that row's button gets a manual
		// ARGB value, saves it, then confirms: 52 gets FF112233 and 53 gets FF445566.
		for (int property : new int[] {52, 53}) {
			EditText colour = (EditText) propertyView(view, EditText.class, 0, property);
			((View) colour.getParent()).findViewById(R.id.btn_ma_module_color_picker).performClick();
			// The dialog opened by the click just before is the latest one.
			AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) picker.findViewById(R.id.et_manual_entry)).setText(property == 52 ? "FF112233" : "FF445566");
			// The manual entry is saved before the positive button, so the typed value is the one
			// confirmed.
			picker.findViewById(R.id.ib_color_panel_save_manual_entry).performClick();
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The screen link row is property 54, and its picker button is matched by id as well as by
		// tag.
		propertyView(view, View.class, R.id.btn_ma_module_screen_picker, 54).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog screens = (AlertDialog) ((ScreenPickerDialog) app.getSupportFragmentManager().findFragmentByTag("ScreenPickerDialog")).getDialog();
		ListView list = JobsCListsTest.loaded((ListView) screens.findViewById(R.id.lv_screens));
		// Position 0 is picked, and the final assertion expects it to be the screen the app is
		// showing.
		list.performItemClick(null, 0, 0L);
		screens.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		view.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		// Exactly one module is expected once design mode is left.
		assertEquals(1, JobsBRunAppTest.modulesShownOutsideDesignMode(app));

		Button button = (Button) app.findViewById(R.id.btn_ma_ui_button);
		assertEquals("Go", button.getText().toString());
		// The background is a container of drawables: child 0 carries property 53's FF445566 and
		// child 1 carries property 52's FF112233.
		Drawable[] states = ((DrawableContainer.DrawableContainerState) button.getBackground().getConstantState()).getChildren();
		assertEquals(0xFF445566, ((GradientDrawable) states[0]).getColor().getDefaultColor());
		assertEquals(0xFF112233, ((GradientDrawable) states[1]).getColor().getDefaultColor());
		// Intents already started are drained, so the next one read after the click is the one the
		// button started.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens started so far
		}
		button.performClick();
		// The button opens the screen picked at position 0, which is the app's own screen.
		assertEquals(app.screenId, JobsBRunAppTest.nextOf(app, MabActivity.class).getIntExtra("EX_SID", -1));
	}

	/** The properties that the dialog offers. */
	static List<Integer> properties(View view, List<Integer> found) {
		// Bundle.getInt gives 0 when the key is missing, so a Bundle tag without "PROPERTYTYPE"
		// adds 0. Duplicate properties across rows are added once.
		if (view.getTag() instanceof Bundle && !found.contains(((Bundle) view.getTag()).getInt("PROPERTYTYPE"))) {
			found.add(((Bundle) view.getTag()).getInt("PROPERTYTYPE"));
		}
		// Depth-first walk: a parent's property comes before its children's. The given list is
		// filled and returned, so callers pass a new one.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				properties(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** A new app in design mode with a module that the picker placed in slot 1 of its screen. */
	static MabActivity designWithModule(String title) {
		return JobsBRunAppTest.design(Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.newApp(title)).setup());
	}

	/** The first three slots of a layout. */
	static final int[] SLOTS = {R.id.ll_ma_position_1, R.id.ll_ma_position_2, R.id.ll_ma_position_3};

	/** Taps the properties button of the module in slot 1 and returns its dialog. */
	static PropertiesDialog moduleProperties(MabActivity app) {
		// Slot 1 is the slot designWithModule's module sits in.
		return moduleProperties(app, 1);
	}

	/** Taps the properties button of the module in the slot (1 to 3) and returns its dialog. */
	static PropertiesDialog moduleProperties(MabActivity app, int slot) {
		// Slots count from 1, so SLOTS[slot - 1]; a slot outside 1 to 3 throws
		// ArrayIndexOutOfBoundsException.
		app.findViewById(SLOTS[slot - 1]).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog's tag is built from the module id stored for that slot, so the slot must
		// already hold a saved module.
		return (PropertiesDialog) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getModuleFragmentTag(moduleAt(app, slot)));
	}

	static long moduleAt(MabActivity app) {
		return moduleAt(app, 1);
	}

	static long moduleAt(MabActivity app, int slot) {
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		// Returns the id the database holds for the slot on the activity's current screen.
		long moduleId = db.getModuleIdAt(app.screenId, slot);
		db.closeDatabase();
		return moduleId;
	}

	/** The view of the kind (and id, unless 0) in the row of a property. */
	static View propertyView(View view, Class<?> kind, int id, int property) {
		// An id of 0 matches any id. The first match wins in depth-first order, with a parent
		// checked before its children, and null means no match.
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
		// Same search as propertyView limited to EditText with no id check, and the first match
		// wins.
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
