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

	/** Sync mini app from the app's menu; the app's screen that the sync opens again. */
	private static MabActivity sync(MabActivity app) throws Exception {
		DialogUtils.setDriveEnabled(app, true);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_sync_mabex));
		Intent syncIntent = JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);
		ActivityController<MabActivityProjectIntercept> sync = Robolectric.buildActivity(MabActivityProjectIntercept.class, syncIntent).setup();
		for (int i = 0; i < 300 && !sync.get().isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		shadowOf(app).receiveResult(syncIntent, shadowOf(sync.get()).getResultCode(), shadowOf(sync.get()).getResultIntent());
		return JobsBRunAppTest.run(JobsBRunAppTest.nextOf(app, MabActivity.class));
	}

	/** A local edit goes to Drive with the app's sync; another device that holds the app's older copy gets it back with its sync. */
	@Test
	public void syncUploadsTheEditAndAnotherDeviceGetsItBack() throws Exception {
		File data = Files.createTempDirectory("sync").toFile();
		try {
			System.setProperty(ServerUrls.DRIVE_KEY, "http://localhost:" + standIn("drive.py", "--port", "PORT", "--data", data + "/drive") + "/");
			System.setProperty(ServerUrls.SETTING_KEY, "http://localhost:" + standIn("server.py", "PORT", data + "/server.db") + "/app_live/");
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@example.com", "com.google"));
			Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"));
			long appId = intent.getLongExtra("EX_MAID", -1);
			int screenId = intent.getIntExtra("EX_SID", -1);
			// The app goes to Drive with its screen called News; its resource id and version are recorded.
			ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
			AppUtils.openDatabase(db, null, null);
			db.setScreenTitle(screenId, "News");
			db.closeDatabase();
			File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("listEngineDb");
			DriveHelper drive = new DriveHelper(true);
			drive.initFromCallback(null, "owner@example.com");
			drive.checkService();
			RowIdHolder version = new RowIdHolder();
			String resId = drive.createFileWithProgress(null, "Club", "application/x-sqlite3", TempFileObfuscator.obfuscateToTemp(dbFile), version);
			CatalistApi.putListingVersion(resId, version.getRowId());
			AppUtils.openDatabase(db, null, null);
			db.setSharedDbResId(appId, resId, false);
			db.setSharedDbLastSyncVersion(appId, version.getRowId());
			db.closeDatabase();
			File otherDevice = new File(data, "other");
			AppUtils.copyFile(dbFile, otherDevice);

			// The app as it opens after a sync with nothing to send; then an edit made on it.
			MabActivity app = sync(JobsBRunAppTest.run(intent));
			AppUtils.openDatabase(db, null, null);
			db.setScreenTitle(screenId, "Agenda");
			db.closeDatabase();
			sync(app);

			AppUtils.copyFile(otherDevice, dbFile);
			assertEquals(Arrays.asList("Agenda"), JobsBRunAppTest.drawerTitles(sync(JobsBRunAppTest.run(intent))));
		} finally {
			System.clearProperty(ServerUrls.DRIVE_KEY);
			System.clearProperty(ServerUrls.SETTING_KEY);
			for (Process standIn : standIns) {
				standIn.destroy();
			}
		}
	}
}
