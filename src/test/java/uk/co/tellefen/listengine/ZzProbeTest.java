package uk.co.tellefen.listengine;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import com.catalistapp.mab.R;

@RunWith(RobolectricTestRunner.class)
public class ZzProbeTest {
	static void dump(View v, String ind) {
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility() != View.VISIBLE ? " HIDDEN" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void probe() throws Exception {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_management));
		MabActivityUserManagement um = Robolectric.buildActivity(MabActivityUserManagement.class, JobsBRunAppTest.nextOf(app, MabActivityUserManagement.class)).setup().get();
		ShadowLooper.idleMainLooper();
		um.findViewById(R.id.btn_mab_ugroup_notify_all).performClick();
		Intent n = JobsBRunAppTest.nextOf(um, MabActivityGeneralNotifications.class);
		System.out.println("extras " + n.getExtras());
		MabActivityGeneralNotifications g = Robolectric.buildActivity(MabActivityGeneralNotifications.class, n).setup().get();
		ShadowLooper.idleMainLooper();
		((android.widget.EditText) g.findViewById(R.id.et_edit_list_items_notif_text)).setText("Rehearsal moved");
		((android.widget.EditText) g.findViewById(R.id.et_mab_item_title)).setText("Rehearsal");
		((android.widget.EditText) g.findViewById(R.id.et_mab_notifs_message)).setText("Now at 8");
		g.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_mab_accept));
		ShadowLooper.idleMainLooper();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " finishing " + g.isFinishing());
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_user_notifs));
		MabActivityNotifications notifs = Robolectric.buildActivity(MabActivityNotifications.class, JobsBRunAppTest.nextOf(app, MabActivityNotifications.class)).setup().get();
		ShadowLooper.idleMainLooper();
		android.widget.ListView list = (android.widget.ListView) notifs.findViewById(R.id.lv_mab_user_notifs);
		System.out.println("count " + list.getAdapter().getCount());
		if (list.getAdapter().getCount() > 0) dump(list.getAdapter().getView(0, null, list), "");
	}
}
