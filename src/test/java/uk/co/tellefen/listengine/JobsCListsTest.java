/*
 * Robolectric tests that drive the app's list screens as a user would, by clicking views and menu
 * items, then read adapters, started intents, broadcasts and the list database to check the
 * result. Static helpers are shared with other test classes: openData walks from the main screen
 * to the top-level lists, addItem, enterText and tapRow make edits, and rowOf, titles and
 * shownTitle read rows back. List loads run as AsyncTask work and post their results to the main
 * looper, so every step that depends on them idles the looper or calls settle or loaded before
 * reading views. Each started intent is taken with nextOf and passed to a fresh buildActivity, so
 * every screen is a separate activity the test builds itself.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.catalistapp.mab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Jobs 9 (items of a list module), 11 (hierarchical lists) and 12 (photo list from the gallery). */
@RunWith(RobolectricTestRunner.class)
public class JobsCListsTest {

	/** The device's gallery: two images. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, selection and sort order and always returns the same two rows;
		 * MatrixCursor.addRow throws unless the projection has exactly two columns, so the caller
		 * must ask for two, the first receiving 11 and 12 and the second the paths.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {11, "/sdcard/DCIM/IMG_1.jpg"});
			cursor.addRow(new Object[] {12, "/sdcard/DCIM/IMG_2.jpg"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Main screen → "Data" → the splash → the top-level lists. */
	static ListConfigActivity openData() {
		// Robolectric does not launch started activities by itself, so each screen is built from
		// the intent the previous one started.
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class,
				AppStart.launcherIntent(RuntimeEnvironment.getApplication())).setup().get();
		main.findViewById(R.id.btn_ma_database).performClick();
		MontroseSplash splash = Robolectric.buildActivity(MontroseSplash.class, JobsBRunAppTest.nextOf(main, MontroseSplash.class)).setup().get();
		// Runs main-looper work posted up to two seconds ahead, so the splash has started the
		// lists screen before nextOf reads its intent.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return Robolectric.buildActivity(ListConfigActivity.class, JobsBRunAppTest.nextOf(splash, ListConfigActivity.class)).setup().get();
	}

	/**
	 * Uses the same add-item menu action, new-item field and add button a user would; callers read
	 * the rows afterwards.
	 */
	static void addItem(ListConfigActivity lists, String title) {
		shadowOf(lists).clickMenuItem(R.id.menu_add_item);
		((EditText) lists.findViewById(R.id.et_list_config_new_item)).setText(title);
		lists.findViewById(R.id.btn_list_config_add_item).performClick();
	}

	static ListView rows(Activity lists) {
		return lists.findViewById(R.id.lv_list_config);
	}

	/**
	 * Scans the adapter from the top and returns the first row whose shown title equals the text,
	 * or -1 when none does; a null row title never matches, while a null argument would throw.
	 */
	static int rowOf(ListView rows, String title) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (title.equals(shownTitle((ListItem) rows.getAdapter().getItem(i)))) return i;
		}
		return -1;
	}

	@Test
	public void sublistIsMadeFilledAndMoved() throws InterruptedException {
		ListConfigActivity top = openData();
		// An empty title is tried first; the count below covers every row the adapter holds after
		// the three adds.
		addItem(top, "");
		addItem(top, "Garden");
		addItem(top, "Home");
		ListView list = rows(top);
		assertEquals(4, list.getAdapter().getCount());
		// Clicking the Garden row starts the configuration picker, which is built next from the
		// intent it started.
		list.performItemClick(null, rowOf(list, "Garden"), 0);
		Activity select = Robolectric.buildActivity(SelectConfigForList.class, JobsBRunAppTest.nextOf(top, SelectConfigForList.class)).setup().get();
		// The new list gets a home screen shortcut, which opens it.
		select.findViewById(R.id.cb_sel_cfg_miniapp_yesno).performClick();
		// The tick raises a dialog, and confirm answers the latest one with its positive button.
		confirm();
		select.findViewById(R.id.btn_select_config_save).performClick();
		Intent toGarden = JobsBRunAppTest.nextOf(select, ListConfigActivity.class);
		// The shortcut is the first broadcast the application sent in this test.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Activity launched = Robolectric.buildActivity(BaseListActivity.class,
				(Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().get();
		// The shortcut's activity must forward to the same list; the defaults -2 and -1 differ, so
		// a missing ROWID on either side fails instead of matching.
		assertEquals(toGarden.getIntExtra("ROWID", -2), JobsBRunAppTest.nextOf(launched, ListConfigActivity.class).getIntExtra("ROWID", -1));
		ListConfigActivity garden = Robolectric.buildActivity(ListConfigActivity.class, toGarden).setup().get();
		addItem(garden, "Rose");
		// A new list starts empty, so the first added item is row 0.
		assertEquals("Rose", ((ListItem) rows(garden).getAdapter().getItem(0)).getTitle());

		shadowOf(garden).clickMenuItem(R.id.menu_move_list);
		SelectList move = Robolectric.buildActivity(SelectList.class, JobsBRunAppTest.nextOf(garden, SelectList.class)).setup().get();
		ListView tree = move.findViewById(R.id.lv_treeview_all);
		// The move picker fills its tree in the background, so its adapter is awaited before it is
		// searched.
		loaded(tree);
		// Stays -1 if no Quick list row exists; if there are several, the last one is kept.
		int quick = -1;
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			if ("Quick list".equals(((TreeItem) tree.getAdapter().getItem(i)).getTitle())) quick = i;
		}
		// The listener is called directly, so the selection does not depend on a row view.
		move.onItemClick(tree, null, quick, 0);
		move.findViewById(R.id.btn_select_list_save).performClick();
		// Saving finishes the picker; the new parent is then checked directly in the database.
		assertTrue(move.isFinishing());
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(move), null, null);
		// The moved list's parent must be the id of the Quick list row that was chosen.
		assertEquals(((TreeItem) tree.getAdapter().getItem(quick)).getId(), db.findParentItemId(toGarden.getIntExtra("ROWID", -1)));
		db.closeDatabase();

		// A new list in a chosen place: the list's New list action, the place, its title and type.
		shadowOf(top).clickMenuItem(R.id.menu_new_list);
		// The New list action on the top screen opens the same place picker.
		SelectList place = Robolectric.buildActivity(SelectList.class, JobsBRunAppTest.nextOf(top, SelectList.class)).setup().get();
		tree = loaded((ListView) place.findViewById(R.id.lv_treeview_all));
		int home = -1;
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			if ("Home".equals(((TreeItem) tree.getAdapter().getItem(i)).getTitle())) home = i;
		}
		place.onItemClick(tree, null, home, 0);
		place.findViewById(R.id.btn_select_list_save).performClick();
		// Saving the place starts the engine activity, which asks for the title in a dialog.
		Activity named = Robolectric.buildActivity(ListEngineActivity.class, JobsBRunAppTest.nextOf(place, ListEngineActivity.class)).setup().get();
		AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title field is found by walking the dialog's views with editText.
		editText(titleDialog.getWindow().getDecorView()).setText("Shed");
		titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, so the configuration picker's intent exists when
		// nextOf reads it.
		ShadowLooper.idleMainLooper();
		Intent toType = JobsBRunAppTest.nextOf(named, SelectConfigForList.class);
		Activity type = Robolectric.buildActivity(SelectConfigForList.class, toType).setup().get();
		// Saves with the picker's default selection.
		type.findViewById(R.id.btn_select_config_save).performClick();
		// Robolectric does not pass results between separately built activities, so the picker's
		// result code and intent are delivered to the engine by hand; only after that does the
		// engine start the new list.
		shadowOf(named).receiveResult(toType, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
		Intent toShed = JobsBRunAppTest.nextOf(named, ListConfigActivity.class);
		assertEquals("Shed", toShed.getStringExtra("TITLE"));
		db = AppUtils.openDatabase(new ListDatabase(move), null, null);
		// The new list's parent must be the Home row picked in the tree.
		assertEquals(((TreeItem) tree.getAdapter().getItem(home)).getId(), db.findParentItemId(toShed.getIntExtra("ROWID", -1)));
		db.closeDatabase();
	}

	/** The first text field in the view. */
	static EditText editText(View view) {
		// Searches depth-first in child order, checking the view itself first and then each
		// child's subtree; returns null when the tree holds no EditText, and the loop test stops
		// at once for a view that is not a ViewGroup.
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Says yes to the latest dialog. */
	static void confirm() {
		// Idling first lets a dialog whose show was posted appear before it is looked up; idling
		// afterwards runs what the click posted.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void photoListHoldsTheChosenPictures() {
		// Registers Gallery under the media authority, so queries the selector makes there are
		// answered by it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		ListConfigActivity top = openData();
		shadowOf(top).clickMenuItem(R.id.menu_photo_list);
		ClstImageListSelector selector = Robolectric.buildActivity(ClstImageListSelector.class,
				JobsBRunAppTest.nextOf(top, ClstImageListSelector.class)).setup().get();
		// Runs the selector's posted loading so that its grid has an adapter.
		ShadowLooper.idleMainLooper();
		((EditText) selector.findViewById(R.id.et_title_for_quick_list)).setText("Holiday");
		GridView grid = selector.findViewById(R.id.PhoneImageGrid);
		// getView with no view to reuse builds a fresh row, and clicking its checkbox marks that
		// picture; there is one click for each of the two rows Gallery returns.
		for (int i = 0; i < 2; i++) {
			((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemCheckBox)).performClick();
		}
		shadowOf(selector).clickMenuItem(R.id.menu_save);

		// Saving starts the list screen with the number of chosen pictures; -1 marks an absent
		// extra.
		Intent toList = JobsBRunAppTest.nextOf(selector, ListConstants.class);
		assertEquals(2, toList.getIntExtra("NUMCHILDREN", -1));
		Activity list = Robolectric.buildActivity(ListConstants.class, toList).setup().get();
		assertEquals(2, rows(list).getAdapter().getCount());
	}

	/** Waits for the list module's load task: at least half a second, and until no AsyncTask runs (at most 5 s). */
	static void settle() throws InterruptedException {
		// The cast is needed because getActiveCount belongs to ThreadPoolExecutor, not to
		// Executor.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Each pass lasts 25 ms: the first 20 passes (0.5 s) always run, the loop then stops at
		// the first check that finds no active task, and it never runs more than 200 passes (5 s).
		// A task that ends after 1.2 s ends the wait at about pass 48.
		for (int wait = 0; wait < 200 && (wait < 20 || tasks.getActiveCount() > 0); wait++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// A last idle runs what a finishing task posted after the loop's final check.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the view's load task to hand it its adapter; the view. */
	static <T extends AdapterView<?>> T loaded(T view) throws InterruptedException {
		// Polls every 25 ms for at most 200 rounds (5 s), running posted work each time; the view
		// is returned even if its adapter is still null, and callers then read that null adapter.
		for (int wait = 0; wait < 200 && view.getAdapter() == null; wait++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		return view;
	}

	/** Types the text into the module's item text dialog (found by its tag, as other dialogs may show) and saves it. */
	static void enterText(MabActivity app, String text) throws InterruptedException {
		// The add or edit click shows the dialog through a fragment transaction, which only
		// completes once the looper runs.
		ShadowLooper.idleMainLooper();
		FormattedTextDialog textDialog = (FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT");
		assertNotNull("the item text dialog is not shown", textDialog);
		AlertDialog dialog = (AlertDialog) textDialog.getDialog();
		((EditText) dialog.findViewById(R.id.mfet_text_capture)).setText(text);
		// Saving starts background work, so settle waits for it before any rows are read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps the button of the row that shows the title. */
	static void tapRow(ListView rows, String title, int button) {
		// Builds a fresh row view for the matching position and clicks the button in it, so the
		// click goes through the adapter's listeners rather than a row already on screen.
		rows.getAdapter().getView(rowOf(rows, title), null, rows).findViewById(button).performClick();
	}

	static String[] titles(ListView rows) {
		// Returns the titles in adapter order, read the same way rowOf reads them, so assertions
		// compare the order shown.
		String[] titles = new String[rows.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = shownTitle((ListItem) rows.getAdapter().getItem(i));
		return titles;
	}

	/** The title as a row shows it. */
	static String shownTitle(ListItem item) {
		// Every row title these tests read passes through here, so rowOf and titles always agree.
		return item.getTitle();
	}

	@Test
	public void listModuleItemsAreAddedEditedOrderedRepliedToAndDeleted() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Crew");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 5);
		JobsCConfigTest.pickConfiguration(screen.get(), "Manual list");
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(screen.get());
		((CheckBox) JobsBAddModuleTest.propertyView(properties.getView(), CheckBox.class, 0, 241)).setChecked(true);
		// OK applies the ticked property, and idling lets the dialog close before the app is run.
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		MabActivity app = JobsDTableTest.run(screen);
		EditCommentRowItem list = JobsDTableTest.module(app);
		// Each add opens the item text dialog, which enterText fills and saves, waiting for the
		// save before the next add.
		for (String title : new String[] {"Oars", "Ropes"}) {
			list.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			enterText(app, title);
		}
		ListView rows = list.findView(R.id.lv_ma_mod_aggregator);
		tapRow(rows, "Oars", R.id.ib_edit_item);
		ShadowLooper.idleMainLooper();
		// Editing reopens the same ITEM_TEXT dialog, prefilled with the row's title; trim allows
		// for whitespace around it.
		AlertDialog edit = (AlertDialog) ((FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT")).getDialog();
		assertEquals("Oars", ((EditText) edit.findViewById(R.id.mfet_text_capture)).getText().toString().trim());
		enterText(app, "Paddles");
		// The edited row keeps its place.
		assertArrayEquals(new String[] {"Paddles", "Ropes"}, titles(rows));

		list.findView(R.id.btn_ma_mod_agg_reorder).performClick();
		ShadowLooper.idleMainLooper();
		ItemOrderingDialog ordering = (ItemOrderingDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_ORDERING");
		// Moves the second row to the top of the drag list before the dialog's OK saves the order.
		ordering.dragList.moveItem(1, 0);
		((AlertDialog) ordering.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The module and its list are looked up again after the save, so the rows read are the
		// ones shown now.
		list = JobsDTableTest.module(app);
		rows = list.findView(R.id.lv_ma_mod_aggregator);
		assertArrayEquals(new String[] {"Ropes", "Paddles"}, titles(rows));

		// The reply button opens a REPLY fragment in the module's child fragment manager, not in
		// the activity's.
		tapRow(rows, "Ropes", R.id.tbl_row_mmitem_add_reply_button);
		ShadowLooper.idleMainLooper();
		View reply = list.getChildFragmentManager().findFragmentByTag("REPLY").getView();
		((EditText) reply.findViewById(R.id.et_if_text)).setText("Coiled");
		reply.findViewById(R.id.ib_if_save).performClick();
		settle();
		// The same row's sublist button shows its replies, and settle waits for them to load.
		tapRow(rows, "Ropes", R.id.tbl_row_mmitem_sublist_button);
		settle();
		ReplyListDialog replies = (ReplyListDialog) list.getChildFragmentManager().findFragmentByTag("REPLIES");
		ListView replyRows = replies.getView().findViewById(R.id.lv_ma_mod_aggregator);
		assertArrayEquals(new String[] {"Coiled"}, titles(replyRows));

		replies.getView().findViewById(R.id.ib_if_cancel).performClick();
		tapRow(rows, "Paddles", R.id.ib_mab_row_delete);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ((ConfirmDialogBase) app.getSupportFragmentManager().findFragmentByTag("")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete is confirmed through the activity's confirm dialog, and the remaining rows
		// are read from the module fetched anew.
		settle();
		assertArrayEquals(new String[] {"Ropes"}, titles(JobsDTableTest.<EditCommentRowItem>module(app).findView(R.id.lv_ma_mod_aggregator)));
	}

	@Test
	public void listModuleKeepsItsOwnOrderAndReplyLabelAndOpensAnItem() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Rowing");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 5);
		JobsCConfigTest.pickConfiguration(screen.get(), "Manual list");
		// Uses the module's own properties fragment, found by its fragment tag, instead of
		// moduleProperties.
		View properties = screen.get().getSupportFragmentManager().findFragmentByTag(
				AppUtils.getModuleFragmentTag(JobsBAddModuleTest.moduleAt(screen.get()))).getView();
		// Picks the Title A to Z option of radio property 172.
		option(properties, 172, "Title A to Z").performClick();
		// Clicking toggles the checkbox, where the other test sets it with setChecked.
		JobsBAddModuleTest.propertyView(properties, CheckBox.class, 0, 241).performClick();
		// The reply label field sits in the same row as its caption, so the caption's parent is
		// searched for it.
		JobsBAddModuleTest.textField((View) captioned(properties, "Reply label").getParent(), 244).setText("Answer");
		properties.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		MabActivity app = JobsDTableTest.run(screen);
		EditCommentRowItem list = JobsDTableTest.module(app);
		for (String title : new String[] {"Oars", "Ropes"}) {
			list.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			enterText(app, title);
		}
		// an item written in bold has a plain title, sorted by it and shown across its row (the buttons below it)
		list.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog text = (AlertDialog) ((FormattedTextDialog) app.getSupportFragmentManager().findFragmentByTag("ITEM_TEXT")).getDialog();
		((EditText) text.findViewById(R.id.mfet_text_capture)).setText(Html.fromHtml("<b>Cleats</b>"));
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		list = JobsDTableTest.module(app);
		ListView rows = list.findView(R.id.lv_ma_mod_aggregator);
		// Title A to Z puts Cleats first even though it was added last.
		assertArrayEquals(new String[] {"Cleats", "Oars", "Ropes"}, titles(rows));
		View row = rows.getAdapter().getView(0, null, rows);
		// Rows returned by getView are not laid out, so the row is measured at the list's width
		// and its natural height, then laid out, before any widths are read.
		row.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		TextView rowTitle = row.findViewById(R.id.tl_row_title);
		// The shown title carries the row number.
		assertEquals("1: Cleats", rowTitle.getText().toString());
		assertEquals("the text shows twice", View.GONE, row.findViewById(R.id.tl_row_notes).getVisibility());
		// Uses integer arithmetic: for a 1080-pixel row the title must be wider than 972 pixels.
		assertTrue(rowTitle.getWidth() + " of " + row.getWidth(), rowTitle.getWidth() > row.getWidth() * 9 / 10);
		// The reply button shows the label set in the properties.
		assertEquals("Answer", ((Button) row.findViewById(R.id.tbl_row_mmitem_add_reply_button)).getText().toString());

		// Drains every start recorded so far, so nextOf below sees only the one the item click
		// makes.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens started so far
		}
		// Clicks Oars, the second row, passing its view and adapter id as a real click would.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
		Intent item = JobsBRunAppTest.nextOf(app, MabActivity.class);
		// The item's id reaches the opened screen as EX_NSITEMID; -1 stands for none.
		assertEquals(rows.getAdapter().getItemId(1), item.getLongExtra("EX_NSITEMID", -1L));
		MabActivity opened = JobsBRunAppTest.run(item);
		// The item opens its edit screen, not the layout picker, whose grid would otherwise be
		// found.
		assertNull("the item opened the layout picker", opened.findViewById(R.id.gv_layouts));
		String title = String.valueOf(opened.getSupportActionBar().getTitle());
		assertTrue(title, title.endsWith(opened.getString(R.string.mab_general_edit_item_screen_title)));
	}

	@Test
	public void listModuleOrderIsTheOneItsPropertiesTickAndManualKeepsTheEnteredOrder() throws InterruptedException {
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Chores"), 5);
		// No configuration is picked here, so the properties show the module's defaults.
		View properties = JobsBAddModuleTest.moduleProperties(screen.get()).getView();
		// Manual is the order ticked by default.
		assertTrue(((RadioButton) option(properties, 172, "Manual")).isChecked());
		properties.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		MabActivity app = JobsDTableTest.run(screen);
		for (String title : new String[] {"Sweep", "Dust"}) {
			JobsDTableTest.<EditCommentRowItem>module(app).findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			enterText(app, title);
		}
		// Alphabetical order would put Dust first; Manual keeps the order of entry.
		assertArrayEquals(new String[] {"Sweep", "Dust"}, titles(JobsDTableTest.<EditCommentRowItem>module(app).findView(R.id.lv_ma_mod_aggregator)));
	}

	/** The option of the radio property with the given label. */
	static View option(View view, int property, String label) {
		// A match needs all four conditions: a RadioButton, its exact label text, a Bundle tag,
		// and that Bundle's PROPERTYTYPE equal to the property asked for.
		if (view instanceof RadioButton && label.equals(((RadioButton) view).getText().toString()) && view.getTag() instanceof Bundle
				&& ((Bundle) view.getTag()).getInt("PROPERTYTYPE") == property) {
			return view;
		}
		// Otherwise searches the children depth-first in order and returns the first match, or
		// null.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = option(((ViewGroup) view).getChildAt(i), property, label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The caption of a property row that reads the text. */
	static View captioned(View view, String caption) {
		// Matches by the caption id and exact text; the cast assumes a view with that id is a
		// TextView.
		if (view.getId() == R.id.tv_ma_module_property_caption && caption.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// Children are searched depth-first; returns null if no caption reads the text.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = captioned(((ViewGroup) view).getChildAt(i), caption);
				if (found != null) return found;
			}
		}
		return null;
	}
}
