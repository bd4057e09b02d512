package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 31: sync an app with Drive, from the app's own menu, against the stand-ins of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class JobsFSyncTest {

	private final List<Process> standIns = new ArrayList<>();

	/** Starts python3 stubs/server/<command> with a free port put in for "PORT"; returns the port once it answers. */
	private int standIn(String... command) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> line = new ArrayList<>(Arrays.asList("python3", "stubs/server/" + command[0]));
		for (int i = 1; i < command.length; i++) {
			line.add(command[i].equals("PORT") ? "" + port : command[i]);
		}
		standIns.add(new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return port;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError(command[0] + " did not start");
	}

	/** The app's copy on Drive is newer than this device's (its screen is called News there): the sync brings it back. */
	@Test
	public void syncBringsBackTheAppsCopyFromDrive() throws Exception {
		File data = Files.createTempDirectory("sync").toFile();
		try {
			System.setProperty(ServerUrls.DRIVE_KEY, "http://localhost:" + standIn("drive.py", "--port", "PORT", "--data", data + "/drive") + "/");
			System.setProperty(ServerUrls.SETTING_KEY, "http://localhost:" + standIn("server.py", "PORT", data + "/server.db") + "/app_live/");
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@example.com", "com.google"));
			Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"));
			long appId = intent.getLongExtra("EX_MAID", -1);
			// The app goes to Drive as publishing puts it there, with its screen called News; this device then calls it Main.
			ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
			AppUtils.openDatabase(db, null, null);
			int screenId = intent.getIntExtra("EX_SID", -1);
			db.setScreenTitle(screenId, "News");
			db.closeDatabase();
			DriveHelper drive = new DriveHelper(true);
			drive.initFromCallback(null, "owner@example.com");
			drive.checkService();
			RowIdHolder version = new RowIdHolder();
			String resId = drive.createFileWithProgress(null, "Club", "application/x-sqlite3",
					TempFileObfuscator.obfuscateToTemp(RuntimeEnvironment.getApplication().getDatabasePath("listEngineDb")), version);
			CatalistApi.putListingVersion(resId, version.getRowId());
			AppUtils.openDatabase(db, null, null);
			db.setSharedDbResId(appId, resId, false);
			db.setSharedDbLastSyncVersion(appId, 0);
			db.setScreenTitle(screenId, "Main");
			db.closeDatabase();

			MabActivity app = JobsBRunAppTest.run(intent);
			DialogUtils.setDriveEnabled(app, true);
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_sync_mabex));
			Intent syncIntent = JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);
			ActivityController<MabActivityProjectIntercept> sync = Robolectric.buildActivity(MabActivityProjectIntercept.class, syncIntent).setup();
			for (int i = 0; i < 300 && !sync.get().isFinishing(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			shadowOf(app).receiveResult(syncIntent, shadowOf(sync.get()).getResultCode(), shadowOf(sync.get()).getResultIntent());
			assertEquals(Arrays.asList("News"), JobsBRunAppTest.drawerTitles(JobsBRunAppTest.run(JobsBRunAppTest.nextOf(app, MabActivity.class))));
		} finally {
			System.clearProperty(ServerUrls.DRIVE_KEY);
			System.clearProperty(ServerUrls.SETTING_KEY);
			for (Process standIn : standIns) {
				standIn.destroy();
			}
		}
	}
}
