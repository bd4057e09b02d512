/*
 * Tests the chart paths: a number field of a new list type drawn as a bar chart, a poll module's
 * results, and a list module's vote and like charts. listOfANewType builds a type with a Miles
 * number field and a list of that type through the data, configurations and fields screens, and
 * returns the type picker. Each test then moves from activity to activity, building the next one
 * from the intent taken by JobsBRunAppTest.nextOf. Charts are checked through the text of the
 * chart container's first child; in the bar chart test that child is the very view ListSession
 * holds.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: chart a list's numbers, from the list screen's fields to the chart screen; a poll's votes chart. */
@RunWith(RobolectricTestRunner.class)
public class JobsCChartTest {

	@Test
	public void barChartOfANumberFieldOpensTheChartScreen() throws InterruptedException {
		// A list of a type with a number field, filled with numbers on the list screen.
		Activity select = listOfANewType("Runs", "Day", "Week");
		// Saving the type choice starts ListConfigActivity for the Week list.
		select.findViewById(R.id.btn_select_config_save).performClick();
		ListConfigActivity week = Robolectric.buildActivity(ListConfigActivity.class, JobsBRunAppTest.nextOf(select, ListConfigActivity.class)).setup().get();
		// Each pair is a day title and its Miles value; rows are added in this order, which gives
		// the x values 1, 2 and 3 in the expected series.
		String[][] days = {{"Mon", "3"}, {"Tue", "4"}, {"Wed", "5"}};
		for (String[] day : days) {
			// The add panel's first field input takes the number and the title box takes the day,
			// and each row is saved with the add button.
			shadowOf(week).clickMenuItem(R.id.menu_add_item);
			((EditText) ((ViewGroup) week.findViewById(R.id.ll_list_config_new_item_fields)).getChildAt(0)).setText(day[1]);
			((EditText) week.findViewById(R.id.et_list_config_new_item)).setText(day[0]);
			week.findViewById(R.id.btn_list_config_add_item).performClick();
		}

		shadowOf(week).clickMenuItem(R.id.menu_chart);
		Activity specs = Robolectric.buildActivity(SelectGraphSpecs.class, JobsBRunAppTest.nextOf(week, SelectGraphSpecs.class)).setup().get();
		ShadowLooper.idleMainLooper();
		// New specs save no shortcut, so the box is not offered.
		assertEquals(View.GONE, specs.findViewById(R.id.cb_chart_shortcut_yesno).getVisibility());
		// Bar is chosen by its index in ChartBuilder's own type list, not by a fixed position.
		Spinner type = specs.findViewById(R.id.sp_graph_types);
		type.setSelection(ChartBuilder.getGraphTypes().indexOf(ChartBuilder.graphTypeBar));
		ShadowLooper.idleMainLooper();
		Spinner y = specs.findViewById(R.id.sp_y_axis1);
		// Position 1 of the first y axis must be the Miles field; if it is not, the message shows
		// the title found there.
		assertTrue(((ListItem) y.getItemAtPosition(1)).getTitle(), ((ListItem) y.getItemAtPosition(1)).getTitle().startsWith("Miles"));
		y.setSelection(1);
		ShadowLooper.idleMainLooper();
		specs.findViewById(R.id.btn_select_graph_type_ok).performClick();

		// OK starts ClstGraphActivity directly, so the next started intent is read without nextOf.
		Intent chart = shadowOf(specs).getNextStartedActivity();
		assertEquals(ClstGraphActivity.class.getName(), chart.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ClstGraphActivity.class, chart).setup().get();
		ViewGroup container = screen.findViewById(R.id.ll_graph_container);
		// The container holds the same object that the ListSession instance keeps, so the chart
		// view reaches this screen through the session.
		assertSame(ListSession.getInstance().getChartView(), container.getChildAt(0));
		String shown = ((TextView) container.getChildAt(0)).getText().toString();
		// The points pair day order with miles: Mon 3, Tue 4 and Wed 5 become (1.0, 3.0), (2.0,
		// 4.0) and (3.0, 5.0).
		assertTrue(shown, shown.contains("Miles: (1.0, 3.0) (2.0, 4.0) (3.0, 5.0)"));
	}

	@Test
	public void pollVotesAreStoredAndCharted() {
		Intent intent = JobsBRunAppTest.newApp("Ferry");
		// Module type 88 is placed in slot 1, and its properties dialog is found as the last
		// PropertiesDialog among the fragments.
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 88);
		MabActivity app = screen.get();
		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		PropertiesDialog properties = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) properties = (PropertiesDialog) f;
		}
		// One option per line, so three lines give three radio buttons at indices 0 to 2.
		optionsField(properties.getView()).setText("Early boat\nNoon boat\nLate boat");
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();

		// Votes go to index 1 twice and then to index 2, Late boat; if only one vote per user is
		// kept, Late boat holds the only vote.
		PollModule poll = JobsDTableTest.module(JobsDTableTest.run(screen));
		// The user votes twice, then changes the vote: one vote per user.
		for (int option : new int[] {1, 1, 2}) {
			((RadioGroup) poll.findView(R.id.rg_mab_item_edit_options)).getChildAt(option).performClick();
			ShadowLooper.idleMainLooper();
		}
		Button results = (Button) poll.findView(R.id.btn_mod_special);
		assertEquals(app.getString(R.string.mab_poll_results_button_caption), results.getText().toString());
		results.performClick();
		String shown = ((TextView) ((ViewGroup) poll.findView(R.id.ll_mab_item_edit_chart)).getChildAt(0)).getText().toString();
		// One vote out of one gives Late boat 100.0% and a count of 1.0.
		assertTrue(shown, shown.contains("Late boat (100.0%): 1.0"));
	}

	/**
	 * From the main screen's data button (its first run sets up the lists' database), a list type of a
	 * text and a number field ("Miles") made through the configurations screen, and a list picking it
	 * on the list screen; returns the type picker with the type selected.
	 */
	static Activity listOfANewType(String type, String text, String list) throws InterruptedException {
		// openData is run first, and the list row is added to its screen once the type exists.
		ListConfigActivity top = JobsCListsTest.openData();
		Activity edit = JobsCConfigTest.newConfigurationTitled(type);
		edit.findViewById(R.id.btn_edit_config_title_gotofields).performClick();
		AppCompatActivity fieldsScreen = Robolectric.buildActivity(ConfigFieldsScreen.class,
				JobsBRunAppTest.nextOf(edit, ConfigFieldsScreen.class)).setup().get();
		ShadowLooper.idleMainLooper();
		ConfigFieldsDialogFragment fields = (ConfigFieldsDialogFragment) fieldsScreen.getSupportFragmentManager().findFragmentByTag("CFG_FIELDS");
		// Waits until the field list has loaded, so new fields are not added while it is still
		// loading.
		JobsCListsTest.loaded(fields.fieldList);
		// The text field is added first and Miles second, so Miles is the second field of the
		// type.
		for (String caption : new String[] {text, "Miles"}) {
			fields.dialogView.findViewById(R.id.btn_cfg_fields_new_field).performClick();
			// Pending transactions are run so the NEWFIELD dialog exists before its type spinner
			// is read.
			fieldsScreen.getSupportFragmentManager().executePendingTransactions();
			if (caption.equals("Miles")) {
				Spinner kind = ((ConfigFieldDialog) fieldsScreen.getSupportFragmentManager().findFragmentByTag("NEWFIELD")).fieldTypeSpinner;
				for (int i = 0; i < kind.getCount(); i++) {
					// Selects the entry named like field type 6. The loop does not stop at a
					// match, so the last match wins, and with none the spinner keeps its default.
					if (ListDatabase.getFieldTypeName(6).equals(kind.getItemAtPosition(i))) kind.setSelection(i);
				}
			}
			JobsCConfigTest.addField(fieldsScreen, caption);
		}

		// A list of that type, picked on the list screen.
		JobsCListsTest.addItem(top, list);
		ListView rows = JobsCListsTest.rows(top);
		// The row tap passes a null view and the row's position; rowOf finds that position by its
		// title.
		rows.performItemClick(null, JobsCListsTest.rowOf(rows, list), 0);
		Activity select = Robolectric.buildActivity(SelectConfigForList.class, JobsBRunAppTest.nextOf(top, SelectConfigForList.class)).setup().get();
		Spinner types = select.findViewById(R.id.sp_configs);
		for (int i = 0; i < types.getCount(); i++) {
			// The type is picked by title; if no entry matches, the spinner's first choice stays.
			if (type.equals(((ConfigItem) types.getItemAtPosition(i)).title)) types.setSelection(i);
		}
		return select;
	}

	/** A list module with Likes (217) on shows its voting bar and charts its items' votes, and their votes and likes (a(List, int) counts them). */
	@Test
	public void listVotesAndLikesAreCharted() throws InterruptedException {
		// Module type 5 in a new app, Quiz, gets its Likes box ticked through the properties
		// dialog before the app is run.
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Quiz"), 5);
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(screen.get());
		// performClick, not setChecked, so the box's click handling runs as it does for a user.
		JobsBAddModuleTest.propertyView(properties.getView(), CheckBox.class, 0, 217).performClick();
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		MabActivity app = JobsDTableTest.run(screen);
		// settle lets the module's list load before the voting bar is checked.
		JobsCListsTest.settle();
		assertEquals(View.VISIBLE, JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.ll_ma_module_voting).getVisibility());
		for (String title : new String[] {"Cats", "Dogs"}) {
			JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.btn_ma_mod_agg_floating_add).performClick();
			JobsCListsTest.enterText(app, title);
		}
		JobsCListsTest.settle();
		// The pie button starts ClstGraphActivity; both item titles must appear as slices.
		JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.btn_ma_module_votes_pie).performClick();
		Activity pie = Robolectric.buildActivity(ClstGraphActivity.class, JobsBRunAppTest.nextOf(app, ClstGraphActivity.class)).setup().get();
		String slices = ((TextView) ((ViewGroup) pie.findViewById(R.id.ll_graph_container)).getChildAt(0)).getText().toString();
		assertTrue(slices, slices.contains("Cats") && slices.contains("Dogs"));
		JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.btn_ma_module_votes_likes_chart).performClick();
		Activity chart = Robolectric.buildActivity(ClstGraphActivity.class, JobsBRunAppTest.nextOf(app, ClstGraphActivity.class)).setup().get();
		String shown = ((TextView) ((ViewGroup) chart.findViewById(R.id.ll_graph_container)).getChildAt(0)).getText().toString();
		// Nobody voted or liked, so both series give 0.0 for items 1 and 2.
		assertTrue(shown, shown.contains("Votes: (1.0, 0.0) (2.0, 0.0)") && shown.contains("Likes: (1.0, 0.0) (2.0, 0.0)"));
	}

	/** The text field of the poll's options (property 134) in the properties dialog. */
	private static EditText optionsField(View view) {
		// Depth-first search: a match is an EditText whose tag is a Bundle with PROPERTYTYPE 134.
		// The first match in child order wins, and null comes back if there is none.
		if (view instanceof EditText && view.getTag() instanceof Bundle && ((Bundle) view.getTag()).getInt("PROPERTYTYPE") == 134) {
			return (EditText) view;
		}
		// The ViewGroup check is part of the loop condition, so a leaf that does not match ends at
		// once with null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = optionsField(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
