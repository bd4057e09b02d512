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
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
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
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_add_cfg));
		Intent toTitle = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditConfigTitle.class.getName(), toTitle.getComponent().getClassName());

		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, toTitle).setup().get();
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText("Books");
		edit.findViewById(R.id.btn_edit_config_title_gotofields).performClick();
		assertTrue(edit.isFinishing());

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
		assertEquals(0, fields.fieldList.getAdapter().getCount());
		fields.dialogView.findViewById(R.id.btn_cfg_fields_new_field).performClick();
		addField(fieldsScreen, "Author");
		assertEquals("Author", ((ConfigField) fields.fieldList.getAdapter().getItem(0)).getCaption());
	}

	/** Fills the caption of the shown new field dialog and saves the field. */
	static void addField(FragmentActivity host, String caption) {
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
		int config = db.getDefaultConfigurationId();
		db.closeDatabase();
		AppCompatActivity screen = Robolectric.buildActivity(ConfigFieldsScreen.class,
				new Intent(context, ConfigFieldsScreen.class).putExtra("CONFIGID", config)).setup().get();
		ShadowLooper.idleMainLooper();
		ConfigFieldsDialogFragment fields = (ConfigFieldsDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CFG_FIELDS");
		JobsCListsTest.loaded(fields.fieldList);
		assertEquals(1, fields.fieldList.getAdapter().getCount());
		fields.onItemClick(fields.fieldList, null, 0, 0);
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditConfigFields.class.getName(), editor.getComponent().getClassName());
		assertEquals(context.getString(R.string.default_config_field_title_caption), editor.getStringExtra("FIELDCAPTION"));
		assertEquals(config, editor.getIntExtra("CONFIGID", -1));
	}
	@Test
	public void deleteConfigurationRemovesItOnceConfirmed() {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		int config = (int) db.insertListConfiguration("Old", 1, false, 0, false, "");
		db.closeDatabase();
		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, new Intent(context, EditConfigTitle.class)
				.putExtra("ROWID", config).putExtra("TITLE", "Old")).setup().get();
		edit.findViewById(R.id.btn_edit_config_title_delete).performClick();
		Intent toDelete = shadowOf(edit).getNextStartedActivity();
		assertEquals(DeleteConfig.class.getName(), toDelete.getComponent().getClassName());

		Robolectric.buildActivity(DeleteConfig.class, toDelete).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		Cursor cursor = db.queryListConfiguration(config);
		assertFalse(cursor.moveToFirst());
		cursor.close();
		db.closeDatabase();
	}
	@Test
	public void renamingAConfigurationInUseKeepsItsLists() {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		int config = (int) db.insertListConfiguration("Books", 1, false, 0, false, "");
		int list = (int) db.insertItem(context, "Library", 0, "", "", "", "", "", ListConstants.defaultParentId, "", 1);
		db.setItemListConfig(list, config);
		db.closeDatabase();
		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, new Intent(context, EditConfigTitle.class)
				.putExtra("ROWID", config).putExtra("TITLE", "Books")).setup().get();
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText("Novels");
		edit.findViewById(R.id.btn_edit_config_title_save).performClick();
		assertTrue(edit.isFinishing());
		db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		assertEquals("Novels", db.getConfigurationTitle(config));
		assertEquals(config, db.getItemConfigId(list));
		db.closeDatabase();
	}
	@Test
	public void newFieldDialogAddsTheFieldToTheConfiguration() {
		Context context = RuntimeEnvironment.getApplication();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		int config = (int) db.insertListConfiguration("Books", 1, false, 0, false, "");
		db.closeDatabase();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DataConfigLauncher.openNewField(host, 7, config, 3, 0);
		host.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_new_config_item_caption)).setText("Author");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		db = AppUtils.openDatabase(new ListDatabase(context), null, null);
		Cursor fields = db.queryConfigFields(config, false);
		assertTrue(fields.moveToFirst());
		assertEquals("Author", fields.getString(fields.getColumnIndex("mmcfg_fld_caption")));
		fields.close();
		db.closeDatabase();
	}
	@Test
	public void previewShowsTheKeyFieldsOfTheChosenConfiguration() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		Activity select = Robolectric.buildActivity(SelectConfigForList.class, new Intent(context, SelectConfigForList.class)
				.putExtra("ITEMROWID", -1).putExtra("LISTTITLE", "Shopping")).setup().get();
		select.findViewById(R.id.btn_select_config_screen_preview).performClick();
		Intent toPreview = shadowOf(select).getNextStartedActivity();
		assertEquals(PreviewConfig.class.getName(), toPreview.getComponent().getClassName());

		Activity preview = Robolectric.buildActivity(PreviewConfig.class, toPreview).setup().get();
		ListView list = preview.findViewById(R.id.lv_prev_cfg_screen);
		JobsCListsTest.loaded(list);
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
		properties.getView().findViewById(R.id.btn_ma_mod_data_new_field).performClick();
		addField(app, "Pages");

		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		Cursor fields = db.queryConfigFields((int) books, false);
		assertTrue(fields.moveToFirst());
		assertEquals("Pages", fields.getString(fields.getColumnIndex("mmcfg_fld_caption")));
		fields.close();
		db.closeDatabase();
	}

	/** Adds a list type of the title through the configurations screen. */
	static void newConfiguration(String title) {
		Activity screen = Robolectric.buildActivity(ConfigurationsScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigurationsScreen.class)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.menu_add_cfg);
		Activity edit = Robolectric.buildActivity(EditConfigTitle.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.et_edit_config_title)).setText(title);
		edit.findViewById(R.id.btn_edit_config_title_save).performClick();
	}

	/** Picks the configuration of the given title for the list module in slot 1, through its properties; its id. */
	static long pickConfiguration(MabActivity app, String title) throws InterruptedException {
		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		PropertiesDialog properties = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) properties = (PropertiesDialog) f;
		}
		properties.getView().findViewById(R.id.btn_ma_mod_data_change_cfg).performClick();
		Intent toConfigs = JobsBRunAppTest.nextOf(app, ConfigurationsScreen.class);
		Activity configs = Robolectric.buildActivity(ConfigurationsScreen.class, toConfigs).setup().get();
		ListView list = configs.findViewById(R.id.lv_configs_screen);
		JobsCListsTest.loaded(list);
		int manual = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.tl_config_row_title)).getText().toString())) manual = i;
		}
		list.performItemClick(null, manual, list.getAdapter().getItemId(manual));
		shadowOf(app).receiveResult(toConfigs, shadowOf(configs).getResultCode(), shadowOf(configs).getResultIntent());
		ShadowLooper.idleMainLooper();
		return list.getAdapter().getItemId(manual);
	}
}
