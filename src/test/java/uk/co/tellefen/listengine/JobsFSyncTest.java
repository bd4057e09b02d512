package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;
import com.google.firebase.messaging.RemoteMessage;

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
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError(command[0] + " did not start");
	}

	/** Sync mini app from the app's menu; the app's screen that the sync opens again. */
	private static MabActivity sync(MabActivity app) throws Exception {
		DialogUtils.setDriveEnabled(app, true);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_sync_mabex));
		return synced(app);
	}

	/** Runs the sync the app started to its end; the app's screen that it opens again. */
	private static MabActivity synced(MabActivity app) throws Exception {
		return syncedScreen(app).get();
	}

	/** Runs the sync the app started to its end; the controller of the app's screen that it opens again. */
	private static ActivityController<MabActivity> syncedScreen(MabActivity app) throws Exception {
		Intent syncIntent = JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);
		ActivityController<MabActivityProjectIntercept> sync = Robolectric.buildActivity(MabActivityProjectIntercept.class, syncIntent).setup();
		for (int i = 0; i < 300 && !sync.get().isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		shadowOf(app).receiveResult(syncIntent, shadowOf(sync.get()).getResultCode(), shadowOf(sync.get()).getResultIntent());
		return JobsBRunAppTest.runScreen(JobsBRunAppTest.nextOf(app, MabActivity.class));
	}

	private File data;

	/** Both stand-ins on free ports, the app pointed at them, the owner's Google account on the device. */
	@Before
	public void startStandIns() throws Exception {
		data = Files.createTempDirectory("sync").toFile();
		System.setProperty(ServerUrls.DRIVE_KEY, "http://localhost:" + standIn("drive.py", "--port", "PORT", "--data", data + "/drive") + "/");
		System.setProperty(ServerUrls.SETTING_KEY, "http://localhost:" + standIn("server.py", "PORT", data + "/server.db") + "/app_live/");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@example.com", "com.google"));
	}

	@After
	public void stopStandIns() {
		System.clearProperty(ServerUrls.DRIVE_KEY);
		System.clearProperty(ServerUrls.SETTING_KEY);
		for (Process standIn : standIns) {
			standIn.destroy();
		}
	}

	/** The apps that each database file in the Drive stand-in's store holds, by their screen titles. */
	private List<List<String>> appsInDrive() {
		List<List<String>> found = new ArrayList<>();
		for (File stored : new File(data, "drive/files").listFiles()) {
			File plain = TempFileObfuscator.restoreToTemp(stored);
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(plain.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
				Cursor apps = db.rawQuery("SELECT _id FROM miniApp", null);
				while (apps.moveToNext()) {
					List<String> titles = new ArrayList<>();
					Cursor screens = db.rawQuery("SELECT mapp_screen_title FROM miniAppScreen WHERE mapp_screen_mapp_id=?", new String[] {apps.getString(0)});
					while (screens.moveToNext()) {
						titles.add(screens.getString(0));
					}
					screens.close();
					found.add(titles);
				}
				apps.close();
			} catch (SQLiteException notADatabase) {
				// a picture or another file of the app's
			}
			plain.delete();
		}
		return found;
	}

	/** A published app goes to Drive; an edit goes there with the app's sync, in a file that holds that app alone (the device's other app, never
	 * published, stays in its database, its own sync too); another device that holds the app's older copy gets it back with its sync; Delete
	 * mini apps deletes it. */
	@Test
	public void syncUploadsTheEditAndAnotherDeviceGetsItBack() throws Exception {
		JobsATest.firstRun("owner@example.com").pause().stop();
		// an app never published has no Drive copy to sync with: it stays in the device's database, which the main Sync and the backup send
		MabActivity choir = sync(JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Choir"))));
		ListDatabase device = AppUtils.openDatabase(new ListDatabase(choir), "", null);
		Cursor deviceApps = device.getAllMiniApps();
		assertEquals(1, deviceApps.getCount());
		deviceApps.close();
		device.closeDatabase();
		Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"));
		MabActivity app = JobsBRunAppTest.run(intent);
		DialogUtils.setDriveEnabled(app, true);
		MabActivityPublish publish = JobsGTest.publish(app);
		shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		app = synced(app);
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		File appFile = new File(AppUtils.getProjectPath(app, db.getMiniAppUuid(app.getIntent().getLongExtra("EX_MAID", -1))));
		db.closeDatabase();
		File otherDevice = new File(data, "other");
		AppUtils.copyFile(appFile, otherDevice);

		renameScreen(app, "Agenda");
		sync(app);
		assertEquals(Arrays.asList(Arrays.asList("Agenda")), appsInDrive());

		AppUtils.copyFile(otherDevice, appFile);
		app = sync(JobsBRunAppTest.run(intent));
		assertEquals(Arrays.asList("Agenda"), JobsBRunAppTest.drawerTitles(app));
		// Back leaves the app, and the main screen lists each app once
		app.onBackPressed();
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(app)).setup().get();
		ShadowLooper.idleMainLooper();
		ListView apps = main.findViewById(R.id.lv_mab_mini_apps);
		assertEquals(Arrays.asList("Choir", "Club"), Arrays.asList(apps.getAdapter().getItem(0), apps.getAdapter().getItem(1)));
		assertEquals(2, apps.getAdapter().getCount());
		// Delete mini apps lists both, and deletes the published one from the file that holds it
		ListView delete = JobsATest.deleteScreen(main);
		assertEquals(Arrays.asList("Choir", "Club"), Arrays.asList(delete.getAdapter().getItem(0), delete.getAdapter().getItem(1)));
		JobsATest.deleteApp(delete, 1);
		assertEquals(Arrays.asList("Choir"), Arrays.asList(delete.getAdapter().getItem(0)));
		assertEquals(1, delete.getAdapter().getCount());
	}

	/** Job 31 in the background: an edit to a published app, once the user has left it for the main screen, goes to Drive with the sync
	 * that an update push starts, and the app keeps the date of its last sync. */
	@Test
	public void pushAfterLeavingAnEditedAppSyncsItInTheBackground() throws Exception {
		JobsATest.firstRun("owner@example.com").pause().stop();
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		DialogUtils.setDriveEnabled(app, true);
		MabActivityPublish publish = JobsGTest.publish(app);
		shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		ActivityController<MabActivity> screen = syncedScreen(app);
		app = screen.get();
		long appId = app.getIntent().getLongExtra("EX_MAID", -1);
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		String uuid = db.getMiniAppUuid(appId);
		db.closeDatabase();
		db = AppUtils.openDatabase(new ListDatabase(app), AppUtils.mabexFileName(app, uuid), true);
		String published = db.getSharedDbLastSync(appId);
		db.closeDatabase();
		assertTrue(published, published.length() > 0);
		renameScreen(app, "Agenda");
		app.onBackPressed();
		screen.pause().stop().destroy();
		mainScreenSynced();

		Bundle payload = new Bundle();
		payload.putString("uuid", uuid);
		payload.putString("appId", String.valueOf(appId));
		payload.putString("type", String.valueOf(MabFCMData.TYPE_FOREGROUND));
		payload.putString("ugId", "0");
		Robolectric.buildService(MabFCMService.class).create().get().onMessageReceived(new RemoteMessage(payload));
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!MabProjectVersionNotifsService.class.getName().equals(started.getComponent().getClassName()));
		MabProjectVersionNotifsService service = Robolectric.buildService(MabProjectVersionNotifsService.class, started).create().get();
		Intent push = started;
		Thread worker = new Thread(() -> service.onHandleIntent(push));
		worker.start();
		for (int i = 0; i < 300 && worker.isAlive(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList(Arrays.asList("Agenda")), appsInDrive());
		db = AppUtils.openDatabase(new ListDatabase(app), AppUtils.mabexFileName(app, uuid), true);
		assertEquals(published, db.getSharedDbLastSync(appId));
		db.closeDatabase();
	}

	/** Renames the app's screen in design mode, then leaves design mode. */
	private static void renameScreen(MabActivity app, String title) {
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_rename_screen));
		ShadowLooper.idleMainLooper();
		AlertDialog rename = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag(AppUtils.getRenameDialogTag())).getDialog();
		((EditText) rename.findViewById(R.id.et_ma_rename_screen_title)).setText(title);
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
	}

	/** With Drive off, the sync after Publish runs through the server and can't reach the app's Drive copy: the app stays in the device's
	 * database, which the main Sync and the backup send, and a later edit is kept there. */
	@Test
	public void publishedAppWithDriveOffStaysInTheDeviceDatabase() throws Exception {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Garden club")));
		MabActivityPublish publish = JobsGTest.publish(app);
		shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		app = synced(app);
		renameScreen(app, "Seed beds");
		try (SQLiteDatabase device = SQLiteDatabase.openDatabase(app.getDatabasePath("listEngineDb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor screens = device.rawQuery("SELECT mapp_screen_title FROM miniAppScreen", null)) {
			assertTrue("the app left the device's database", screens.moveToFirst());
			assertEquals("Seed beds", screens.getString(0));
		}
	}

	/** The launcher's main screen, with Drive on, once the sync that it starts has come to its end or asks which copy to keep. */
	private static MabActivityMainScreen mainScreenSynced() throws Exception {
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(RuntimeEnvironment.getApplication())).setup().get();
		for (int i = 0; i < 300 && main.getSupportFragmentManager().findFragmentByTag("SYNCTAG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_mab_rest_datecheck_secondary) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return main;
	}

	/** Job 31 from the launcher: the main screen's sync sends the device's apps to Drive, and a fresh device (no database of its
	 * own) gets them back when its user chooses to replace the local copy. */
	@Test
	public void freshDeviceGetsTheAppsBackFromDrive() throws Exception {
		JobsATest.firstRun("owner@example.com").pause().stop();
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_enable_google_drive));
		Application device = RuntimeEnvironment.getApplication();
		assertNull(mainScreenSynced().getSupportFragmentManager().findFragmentByTag("SYNCTAG"));

		device.deleteDatabase("listEngineDb");
		// a new process: the main screen builds its pages on its first resume
		AppPrefs.getInstance().setRestartRequired(true);
		MabActivityMainScreen fresh = mainScreenSynced();
		Button replaceLocal = ShadowDialog.getLatestDialog().findViewById(R.id.btn_mab_rest_datecheck_secondary);
		assertEquals(DriveHelper.STATUS_DOWN, replaceLocal.getTag());
		replaceLocal.performClick();
		ListView apps = fresh.findViewById(R.id.lv_mab_mini_apps);
		for (int i = 0; i < 300 && (apps.getAdapter() == null || apps.getAdapter().getCount() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Club", apps.getAdapter().getItem(0));
	}

	/** The device's pictures, as the document picker hands them out: each names its file on the device. */
	public static class Pictures extends JobsEAudioTest.ReadOnlyDocuments {
		static File picture;

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor found = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? picture.getName()
						: columns[i].equals(MediaStore.Images.Media.DATA) ? picture.getPath() : (Object) 0;
			}
			found.addRow(row);
			return found;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Jobs 16 and 29: a picture picked for a module, once the app is published (shared), goes to Drive with the sync that follows, shared with anyone
	 * who has the link, and the module's properties show it again from its plain Drive URL. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureGoesToDriveSharedAndShowsFromThere() throws Exception {
		Pictures.picture = new File(data, "Harbour.png");
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(Pictures.picture));
		Robolectric.setupContentProvider(Pictures.class, "pictures.example");
		MabActivity app = JobsBAddModuleTest.designWithModule("Club");
		DialogUtils.setDriveEnabled(app, true);
		JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_1, 5);
		PropertiesDialog properties = JobsBAddModuleTest.moduleProperties(app);
		JobsBAddModuleTest.propertyView(properties.getView(), Button.class, R.id.btn_ma_module_image_picker, 273).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, pick.intent).setup().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://pictures.example/images/Harbour.png")));
		shadowOf(app).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		properties.getView().findViewById(R.id.btn_props_dlg_ok).performClick();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		MabActivityPublish publish = JobsGTest.publish(app);
		shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());

		MabActivity reopened = synced(app);
		reopened.onOptionsItemSelected(new RoboMenuItem(R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		ImageView shown = (ImageView) JobsBAddModuleTest.propertyView(JobsBAddModuleTest.moduleProperties(reopened).getView(), ImageView.class, 0, 273);
		for (int i = 0; i < 100 && !(shown.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(shown.getDrawable() instanceof BitmapDrawable);
		assertEquals(4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		ListDatabase db = new ListDatabase(reopened);
		AppUtils.openDatabase(db, null, null);
		String picture = db.getPropertyText(JobsBAddModuleTest.moduleAt(reopened), null, 273, 0);
		db.closeDatabase();
		assertTrue(picture, DialogUtils.isDriveId(picture));
	}

	/** The share type of the app's listing on the server stand-in, read as the catalogue reads it. */
	private static int listedShareType(String uuid) throws Exception {
		JSONArray listings = new JSONArray(CatalistApi.postForText(ServerUrls.getBaseUrl() + "all_mabex_json.php"));
		for (int i = 0; i < listings.length(); i++) {
			if (uuid.equals(listings.getJSONObject(i).getString("MU"))) {
				return listings.getJSONObject(i).getInt("MS");
			}
		}
		throw new AssertionError("the app is not listed");
	}

	/** Jobs 31 and 29: the registered owner turns Drive on from the app's menu; the app, published public (type 2), is made
	 * private (3), and public again, confirmed, each time synced to Drive; the share type and the listing follow. */
	@Test
	public void ownerTurnsDriveOnAndMakesTheSharedAppPublicAndPrivateAgain() throws Exception {
		Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club"));
		MabActivity app = JobsBRunAppTest.run(intent);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_enable_google_drive));
		assertTrue(DialogUtils.isDriveEnabled(app));
		JobsBRunAppTest.nextOf(app, MabActivityEntryPoint.class);
		app = JobsBRunAppTest.run(intent);
		JobsBRunAppTest.shownItem(app, R.id.menu_disable_google_drive);
		MabActivityPublish publish = JobsGTest.publish(app);
		ListView types = (ListView) ((android.view.ViewGroup) publish.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Public", types.getAdapter().getItem(0));
		shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		app = synced(app);
		long appId = app.getIntent().getLongExtra("EX_MAID", -1);
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		String uuid = db.getMiniAppUuid(appId);
		db.closeDatabase();
		assertEquals(2, listedShareType(uuid));

		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_public_to_private));
		app = synced(app);
		db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		assertEquals(3, db.getMiniAppShareType(appId));
		db.closeDatabase();
		assertEquals(3, listedShareType(uuid));

		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_private_to_public));
		ShadowLooper.idleMainLooper();
		DialogFragment confirm = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("PRITOPUB");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		app = synced(app);
		db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		assertEquals(2, db.getMiniAppShareType(appId));
		db.closeDatabase();
		assertEquals(2, listedShareType(uuid));
	}
}
