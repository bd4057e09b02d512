package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: chart a list's numbers, from the chart specs screen to the chart screen. */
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
}
