/*
 * Tests list configurations from start to finish: creating one and adding fields, opening a
 * field's editor, deleting, renaming one that a list module uses, previewing, and picking one for
 * a list module through its properties. The helpers create a configuration, open it by touching
 * its row, pick one for the module in slot 1, and add a field or a row; other job tests reuse
 * them. Results are checked by opening ListDatabase through AppUtils and reading it directly, and
 * each cursor and database is closed afterwards. Activities are chained by taking the intent the
 * previous one started from its shadow.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: define a list configuration, from the configurations screen to its fields. */
@RunWith(RobolectricTestRunner.class)
public class JobsCConfigTest {

	@Test
	public void addConfigurationSavesItAndOpensItsFields() throws InterruptedException {
		Activity screen = Robolectric.buildActivity(ConfigurationsScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigurationsScreen.class).putExtra("EX_MAID", 7L))
				.setup().get();
		ShadowLooper.idleMainLooper();
		// clickMenuItem reports whether the item was handled, so a missing Add item fails here.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_add_cfg));
		Intent toTitle = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditConfigTitle.class.getName(), toTitle.getComponent().getClassName());

		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, toTitle).setup().get();
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText("Books");
		// Go to fields saves the title and finishes the editor; the database query below confirms
		// the save.
		edit.findViewById(R.id.btn_edit_config_title_gotofields).performClick();
		assertTrue(edit.isFinishing());

		// The stored row's _id must match the CONFIGID extra that the fields screen is opened
		// with.
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(edit), null, null);
		Cursor cursor = db.queryConfigurationByTitle("Books");
		assertTrue(cursor.moveToFirst());
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		cursor.close();
		db.closeDatabase();
		Intent toFields = shadowOf(edit).getNextStartedActivity();
		assertEquals(ConfigFieldsScreen.class.getName(), toFields.getComponent().getClassName());
		assertEquals(id, toFields.getIntExtra("CONFIGID", -1));

		// The new list type has no fields; its fields screen adds one, and lists it.
		AppCompatActivity fieldsScreen = Robolectric.buildActivity(ConfigFieldsScreen.class, toFields).setup().get();
		ShadowLooper.idleMainLooper();
		ConfigFieldsDialogFragment fields = (ConfigFieldsDialogFragment) fieldsScreen.getSupportFragmentManager().findFragmentByTag("CFG_FIELDS");
		JobsCListsTest.loaded(fields.fieldList);
		// A new type starts with no fields, so Author becomes item 0.
		assertEquals(0, fields.fieldList.getAdapter().getCount());
		fields.dialogView.findViewById(R.id.btn_cfg_fields_new_field).performClick();
		addField(fieldsScreen, "Author");
		assertEquals("Author", ((ConfigField) fields.fieldList.getAdapter().getItem(0)).getCaption());
	}

	/** Fills the caption of the shown new field dialog and saves the field. */
	static void addField(FragmentActivity host, String caption) {
		// Pending transactions are run so the NEWFIELD fragment can be found; the idle after the
		// positive click lets the save and the list refresh run.
		host.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((ConfigFieldDialog) host.getSupportFragmentManager().findFragmentByTag("NEWFIELD")).getDialog();
		((EditText) dialog.findViewById(R.id.et_new_config_item_caption)).setText(caption);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
	@Test
	public void fieldsScreenListsTheFieldsAndOpensOneInTheEditor() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		// The default configuration holds exactly one field, the default title field, so position
		// 0 is that field.
		int config = db.getDefaultConfigurationId();
		db.closeDatabase();
		AppCompatActivity screen = Robolectric.buildActivity(ConfigFieldsScreen.class,
				new Intent(context, ConfigFieldsScreen.class).putExtra("CONFIGID", config)).setup().get();
		ShadowLooper.idleMainLooper();
		ConfigFieldsDialogFragment fields = (ConfigFieldsDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CFG_FIELDS");
		JobsCListsTest.loaded(fields.fieldList);
		assertEquals(1, fields.fieldList.getAdapter().getCount());
		// onItemClick is called directly on position 0; it starts EditConfigFields with the
		// caption and CONFIGID.
		fields.onItemClick(fields.fieldList, null, 0, 0);
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditConfigFields.class.getName(), editor.getComponent().getClassName());
		assertEquals(context.getString(R.string.default_config_field_title_caption), editor.getStringExtra("FIELDCAPTION"));
		assertEquals(config, editor.getIntExtra("CONFIGID", -1));
	}
	@Test
	public void deleteConfigurationRemovesItOnceConfirmed() throws InterruptedException {
		newConfiguration("Old");
		Activity edit = openConfiguration("Old");
		edit.findViewById(R.id.btn_edit_config_title_delete).performClick();
		Intent toDelete = shadowOf(edit).getNextStartedActivity();
		assertEquals(DeleteConfig.class.getName(), toDelete.getComponent().getClassName());

		// Setting up DeleteConfig shows its confirmation dialog, and the positive button confirms
		// the delete.
		Robolectric.buildActivity(DeleteConfig.class, toDelete).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(edit), null, null);
		Cursor cursor = db.queryConfigurationByTitle("Old");
		// After the delete, a lookup by title finds no row.
		assertFalse(cursor.moveToFirst());
		cursor.close();
		db.closeDatabase();
	}
	@Test
	public void renamingAConfigurationInUseKeepsItsLists() throws InterruptedException {
		MabActivity app = JobsDTableTest.place(JobsBRunAppTest.newApp("Library"), 5).get();
		newConfiguration("Books");
		// Books becomes the configuration of the module in slot 1 before it is renamed.
		long books = pickConfiguration(app, "Books");
		Activity edit = openConfiguration("Books");
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText("Novels");
		edit.findViewById(R.id.btn_edit_config_title_save).performClick();
		assertTrue(edit.isFinishing());
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		// The same id now has the new title, and the module's list item still points to that id,
		// so renaming keeps the id.
		assertEquals("Novels", db.getConfigurationTitle((int) books));
		assertEquals(books, db.getItemConfigId(db.getModuleListItemId(JobsBAddModuleTest.moduleAt(app))));
		db.closeDatabase();
	}

	/** Opens the list type of the title with a tap on its row of the configurations screen; its editor. */
	static Activity openConfiguration(String title) throws InterruptedException {
		Activity screen = Robolectric.buildActivity(ConfigurationsScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigurationsScreen.class)).setup().get();
		ListView list = JobsCListsTest.loaded((ListView) screen.findViewById(R.id.lv_configs_screen));
		int position = rowOf(list, title);
		// setSelection scrolls the row into view, and its child index is its position minus the
		// first visible one.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A real down and up touch, 50 ms apart at x 10 and 10 px below the row's top, lets the
		// ListView detect the click itself instead of going through performItemClick.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
		return Robolectric.buildActivity(EditConfigTitle.class, JobsBRunAppTest.nextOf(screen, EditConfigTitle.class)).setup().get();
	}

	/** The position of the configurations screen's row that shows the title. */
	static int rowOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter and its title text compared; -1 means
			// no row shows the title.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.tl_config_row_title)).getText().toString())) return i;
		}
		return -1;
	}
	@Test
	public void previewShowsTheKeyFieldsOfTheChosenConfiguration() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// The selector opens with ITEMROWID -1 and the list title Shopping; Preview starts
		// PreviewConfig.
		Activity select = Robolectric.buildActivity(SelectConfigForList.class, new Intent(context, SelectConfigForList.class)
				.putExtra("ITEMROWID", -1).putExtra("LISTTITLE", "Shopping")).setup().get();
		select.findViewById(R.id.btn_select_config_screen_preview).performClick();
		Intent toPreview = shadowOf(select).getNextStartedActivity();
		assertEquals(PreviewConfig.class.getName(), toPreview.getComponent().getClassName());

		Activity preview = Robolectric.buildActivity(PreviewConfig.class, toPreview).setup().get();
		ListView list = preview.findViewById(R.id.lv_prev_cfg_screen);
		JobsCListsTest.loaded(list);
		// The preview lists key fields by caption in angle brackets, starting with the default
		// title field.
		assertEquals("<" + context.getString(R.string.default_config_field_title_caption) + ">",
				((ListItem) list.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void listModuleTakesTheConfigurationPickedForIt() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Harbour");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 5);
		MabActivity app = screen.get();
		long picked = pickConfiguration(app, "Manual list");

		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		// The module in slot 1 is looked up under the screen's EX_SID, and its list item must
		// carry the picked id.
		long moduleId = db.getModuleIdAt(app.getIntent().getIntExtra("EX_SID", -1), 1);
		assertEquals(picked, db.getItemConfigId(db.getModuleListItemId(moduleId)));
		db.closeDatabase();
	}

	@Test
	public void fieldAddedFromAListModulesPropertiesIsSaved() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Library");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 5);
		MabActivity app = screen.get();
		newConfiguration("Books");
		long books = pickConfiguration(app, "Books");
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		// The properties dialog's new field button opens the NEWFIELD dialog on the app itself,
		// and addField completes it there.
		properties.getView().findViewById(R.id.btn_ma_mod_data_new_field).performClick();
		addField(app, "Pages");

		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		// The new type's first field in the database must be Pages.
		Cursor fields = db.queryConfigFields((int) books, false);
		assertTrue(fields.moveToFirst());
		assertEquals("Pages", fields.getString(fields.getColumnIndex("mmcfg_fld_caption")));
		fields.close();
		db.closeDatabase();
	}

	/** Adds a list type of the title through the configurations screen. */
	static void newConfiguration(String title) {
		// Unlike Go to fields, Save only stores the title and opens no fields screen.
		newConfigurationTitled(title).findViewById(R.id.btn_edit_config_title_save).performClick();
	}

	/** The title screen that Add on the configurations screen opens, with the title typed in. */
	static Activity newConfigurationTitled(String title) {
		Activity screen = Robolectric.buildActivity(ConfigurationsScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigurationsScreen.class)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.menu_add_cfg);
		// The title editor is the very next activity Add starts, so it is taken without nextOf.
		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText(title);
		return edit;
	}

	/** Picks the configuration of the given title for the list module in slot 1, through its properties; its id. */
	static long pickConfiguration(MabActivity app, String title) throws InterruptedException {
		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		PropertiesDialog properties = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) properties = (PropertiesDialog) f;
		}
		// Change configuration starts ConfigurationsScreen, and its intent is kept so the result
		// can be matched to it.
		properties.getView().findViewById(R.id.btn_ma_mod_data_change_cfg).performClick();
		Intent toConfigs = JobsBRunAppTest.nextOf(app, ConfigurationsScreen.class);
		Activity configs = Robolectric.buildActivity(ConfigurationsScreen.class, toConfigs).setup().get();
		ListView list = configs.findViewById(R.id.lv_configs_screen);
		JobsCListsTest.loaded(list);
		int manual = rowOf(list, title);
		// The row is tapped with its adapter id, which is what the screen hands back as its
		// choice.
		list.performItemClick(null, manual, list.getAdapter().getItemId(manual));
		// The configurations screen's result is handed to the app by hand with receiveResult,
		// paired with the intent that started that screen.
		shadowOf(app).receiveResult(toConfigs, shadowOf(configs).getResultCode(), shadowOf(configs).getResultIntent());
		ShadowLooper.idleMainLooper();
		// Returns the row's adapter id, which the tests compare with configuration ids stored in
		// the database.
		return list.getAdapter().getItemId(manual);
	}

	/**
	 * A list of a type with a number field, given a home screen shortcut, opens from it with that
	 * type's fields, and its add panel refuses a number field that holds no number.
	 */
	@Test
	public void listShortcutOpensItsOwnTypeWhoseNumberFieldTakesNumbersOnly() throws InterruptedException {
		Activity select = JobsCChartTest.listOfANewType("Trips", "Route", "Cycling");
		// Ticking the home screen box asks for a confirmation that confirm accepts, and saving
		// then sends the shortcut as a broadcast.
		select.findViewById(R.id.cb_sel_cfg_miniapp_yesno).performClick();
		JobsCListsTest.confirm();
		select.findViewById(R.id.btn_select_config_save).performClick();
		// The first broadcast's EXTRA_SHORTCUT_INTENT opens BaseListActivity, which goes on to
		// ListConfigActivity for Cycling.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		Activity launched = Robolectric.buildActivity(BaseListActivity.class,
				(Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().get();
		ListConfigActivity cycling = Robolectric.buildActivity(ListConfigActivity.class,
				JobsBRunAppTest.nextOf(launched, ListConfigActivity.class)).setup().get();
		shadowOf(cycling).clickMenuItem(R.id.menu_add_item);
		ViewGroup inputs = cycling.findViewById(R.id.ll_list_config_new_item_fields);
		// Only one field input shows, and its hint names it as the Miles field.
		assertEquals(1, inputs.getChildCount());
		EditText miles = (EditText) inputs.getChildAt(0);
		assertEquals("Miles", miles.getHint().toString());

		// A lone dot is no number, so the row is refused with the no constant error and the list
		// stays empty; 12.5 is then accepted and gives one row.
		miles.setText(".");
		addRow(cycling, "Monday");
		assertEquals(cycling.getString(R.string.config_field_noconstant_error),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(0, JobsCListsTest.rows(cycling).getAdapter().getCount());
		miles.setText("12.5");
		addRow(cycling, "Monday");
		assertEquals(1, JobsCListsTest.rows(cycling).getAdapter().getCount());
	}

	/** Adds a row of the title with the fields entered on the list screen's add panel. */
	static void addRow(ListConfigActivity list, String title) {
		((EditText) list.findViewById(R.id.et_list_config_new_item)).setText(title);
		// Idling after the click lets the add, or its error dialog, finish before the caller
		// checks rows or dialogs.
		list.findViewById(R.id.btn_list_config_add_item).performClick();
		ShadowLooper.idleMainLooper();
	}
}
