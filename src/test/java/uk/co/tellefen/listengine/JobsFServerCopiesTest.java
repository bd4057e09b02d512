package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 31 with Drive off: the main screen's "Sync" keeps the device's apps on the server, each account's copy apart. */
@RunWith(RobolectricTestRunner.class)
public class JobsFServerCopiesTest {

	/** The launcher's main screen signed in as the account, once the sync started from its menu has ended or asks which copy to keep; its app list. */
	private static ListView synced(String account) throws Exception {
		Application device = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(device).edit().putBoolean("initial_load", true).commit();
		DriveUtils.AccountStore.saveAccountName(account);
		AppUtils.setSetupDone(device, true);
		ShadowDialog.reset();
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(device)).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync_data));
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 300 && main.getSupportFragmentManager().findFragmentByTag("SYNCTAG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_mab_rest_datecheck_secondary) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return main.findViewById(R.id.lv_mab_mini_apps);
	}

	/** Two accounts sync their apps; each, on a fresh device, chooses the server's copy and gets its own apps back. */
	@Test
	public void eachAccountGetsItsOwnCopyBack() throws Exception {
		Process server = JobsGTest.startStandIn();
		try {
			Application device = RuntimeEnvironment.getApplication();
			JobsBRunAppTest.newApp("Club");
			synced("owner@example.com");
			device.deleteDatabase("listEngineDb");
			JobsBRunAppTest.newApp("Choir");
			synced("singer@example.com");

			for (String[] account : new String[][] {{"owner@example.com", "Club"}, {"singer@example.com", "Choir"}}) {
				device.deleteDatabase("listEngineDb");
				ListView apps = synced(account[0]);
				ShadowDialog.getLatestDialog().findViewById(R.id.btn_mab_rest_datecheck_secondary).performClick();
				for (int i = 0; i < 300 && (apps.getAdapter() == null || apps.getAdapter().getCount() == 0); i++) {
					Thread.sleep(50);
					ShadowLooper.idleMainLooper();
				}
				assertEquals(account[1], apps.getAdapter().getItem(0));
			}
		} finally {
			server.destroy();
		}
	}
}
