/*
 * Checks that the main screen's sync keeps each Google account's apps apart on a local server.
 * synced() resets the device and runs a first run for one account. It optionally makes an app,
 * starts the sync from the menu and waits until the sync ends or shows the choice dialog. The test
 * syncs one app per account, then syncs each account again on a fresh device, takes the secondary
 * choice and waits for that account's app to be listed.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 31 with Drive off: the main screen's "Sync" keeps the device's apps on the server, each account's copy apart. */
@RunWith(RobolectricTestRunner.class)
public class JobsFServerCopiesTest {

	/** A fresh device (no apps, no settings but the stand-ins' addresses) that holds only the account's Google account, through its
	 * first run, which registers that account; given a title, an app made there with New. Its main screen, once the sync started from
	 * its menu has ended or asks which copy to keep; its app list. */
	private static ListView synced(String account, String title) throws Exception {
		Application device = RuntimeEnvironment.getApplication();
		device.deleteDatabase("listEngineDb");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(device);
		// The two server addresses are read before clear() and written back afterwards, so the
		// device keeps using the same servers.
		String drive = settings.getString(ServerUrls.DRIVE_KEY, null), server = settings.getString(ServerUrls.SETTING_KEY, null);
		settings.edit().clear().putString(ServerUrls.DRIVE_KEY, drive).putString(ServerUrls.SETTING_KEY, server).commit();
		// With every com.google account removed, the only one left is the one firstRun registers,
		// so the sync runs under that account.
		for (Account held : AccountManager.get(device).getAccountsByType("com.google")) {
			AccountManager.get(device).removeAccountExplicitly(held);
		}
		ActivityController<MabActivityMainScreen> controller = JobsATest.firstRun(account);
		if (title != null) {
			JobsATest.newApp(controller, title);
		}
		MabActivityMainScreen main = controller.get();
		// Reset so that getLatestDialog below sees only dialogs this sync opens.
		ShadowDialog.reset();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync_data));
		ShadowLooper.idleMainLooper();
		// At most 300 polls of 50 ms, about 15 s, ending once the SYNCTAG fragment is gone or the
		// latest dialog holds the secondary choice button.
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
			synced("owner@example.com", "Club");
			synced("singer@example.com", "Choir");

			for (String[] account : new String[][] {{"owner@example.com", "Club"}, {"singer@example.com", "Choir"}}) {
				ListView apps = synced(account[0], null);
				// The fresh device has no apps, so the sync shows the choice dialog; its secondary
				// button takes the server's copy.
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
