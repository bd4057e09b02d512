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
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: chart a list's numbers, from the chart specs screen to the chart screen; a poll's votes chart. */
@RunWith(RobolectricTestRunner.class)
public class JobsCChartTest {

	@Test
	public void barChartOfANumberFieldOpensTheChartScreen() {
		List<ListItem> rows = new ArrayList<ListItem>();
		String[] days = {"Mon", "Tue", "Wed"};
		for (int i = 0; i < days.length; i++) {
			ListItem row = new ListItem(i + 1, days[i]);
			row.addEntry(new ConfigField(i + 1, 50, 9, String.valueOf(3 + i), 6, "Miles", false, 1, false));
			rows.add(row);
		}
		ListSession.getInstance().setDisplayItems(rows);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGraphSpecs.class)
				.putExtra("ITEMROWID", 77).putExtra("LISTTITLE", "Runs").putExtra("CANEDIT", true);
		Activity specs = Robolectric.buildActivity(SelectGraphSpecs.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		Spinner type = specs.findViewById(R.id.sp_graph_types);
		type.setSelection(ChartBuilder.getGraphTypes().indexOf(ChartBuilder.graphTypeBar));
		ShadowLooper.idleMainLooper();
		Spinner y = specs.findViewById(R.id.sp_y_axis1);
		assertEquals("Miles", ((ListItem) y.getItemAtPosition(1)).getTitle());
		y.setSelection(1);
		ShadowLooper.idleMainLooper();
		specs.findViewById(R.id.btn_select_graph_type_ok).performClick();

		Intent chart = shadowOf(specs).getNextStartedActivity();
		assertEquals(ClstGraphActivity.class.getName(), chart.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ClstGraphActivity.class, chart).setup().get();
		ViewGroup container = screen.findViewById(R.id.ll_graph_container);
		assertSame(ListSession.getInstance().getChartView(), container.getChildAt(0));
	}

	@Test
	public void pollVotesAreStoredAndCharted() {
		Intent intent = JobsBRunAppTest.newApp("Ferry");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 88);
		MabActivity app = screen.get();
		app.findViewById(R.id.ll_ma_position_1).findViewById(R.id.btn_ma_edit_properties).performClick();
		ShadowLooper.idleMainLooper();
		PropertiesDialog properties = null;
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			if (f instanceof PropertiesDialog) properties = (PropertiesDialog) f;
		}
		optionsField(properties.getView()).setText("Early boat\nNoon boat\nLate boat");
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();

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
		assertTrue(shown, shown.contains("Late boat (100.0%): 1.0"));
	}

	/** The text field of the poll's options (property 134) in the properties dialog. */
	private static EditText optionsField(View view) {
		if (view instanceof EditText && view.getTag() instanceof Bundle && ((Bundle) view.getTag()).getInt("PROPERTYTYPE") == 134) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = optionsField(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
