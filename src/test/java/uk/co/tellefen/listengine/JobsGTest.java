package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 29, 30, 32, 33, 39 and 40: catalogue, publishing, APK requests, backup, purchases, support, admin tools. */
@RunWith(RobolectricTestRunner.class)
public class JobsGTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ListDatabase open() {
		ListDatabase db = new ListDatabase(app());
		AppUtils.openDatabase(db, null, null);
		return db;
	}

	/** A mini app made with New (MabActivityNewMiniApp); the intent that opens it. */
	private static Intent newApp(String title) {
		return JobsBRunAppTest.newApp(title);
	}

	private static int appCount() {
		ListDatabase db = open();
		Cursor c = db.getAllMiniApps();
		int n = c.getCount();
		c.close();
		db.closeDatabase();
		return n;
	}

	private static void clickPositive() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The text of the last toast that the app showed (DialogUtils shows it in a view of its own). */
	private static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null) {
			return toast == null ? "" : ShadowToast.getTextOfLatestToast();
		}
		return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
	}

	/** The backup screen, opened from the main screen's menu. */
	private static MMBackupRestore backupScreen() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity main = AppStart.show(AppStart.launcherIntent(app()));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup_restore));
		return Robolectric.buildActivity(MMBackupRestore.class, JobsBRunAppTest.nextOf(main, MMBackupRestore.class)).setup().get();
	}

	// Job 32: a backup copies the database file out; a restore copies it back over later changes.
	@Test
	public void backupThenRestoreBringsBackTheDatabase() throws Exception {
		MMBackupRestore screen = backupScreen();
		newApp("Kept");
		newApp("Kept too");
		screen.findViewById(R.id.btn_backup).performClick();
		ShadowLooper.idleMainLooper();
		File backup = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.mabui_file_directory)
				+ "/" + app().getString(R.string.app_backup_directory_manual) + "/listEngineDb");
		assertTrue(backup.getPath(), backup.length() > 0);

		newApp("Added after the backup");
		assertEquals(3, appCount());
		screen.findViewById(R.id.btn_restore_manual).performClick();
		clickPositive();
		assertEquals(2, appCount());
	}

	// Job 32: a restore with no backup on the device fails and loses nothing.
	@Test
	public void restoreWithoutABackupLosesNothing() throws Exception {
		MMBackupRestore screen = backupScreen();
		newApp("Kept");
		newApp("Kept too");
		screen.findViewById(R.id.btn_restore_manual).performClick();
		clickPositive();
		assertTrue(latestToast(), latestToast().startsWith(app().getString(R.string.restore_unsuccessful_message)));
		assertEquals(2, appCount());
	}

	// Jobs 29 and 4: an app published from its own menu goes to the server stand-in, shows in the catalogue
	// opened from the main screen of another user, with the server's install count, and installs from there
	// through the server's download.
	@Test
	public void publishedAppShowsInTheCatalogueAndInstalls() throws Exception {
		Process server = startStandIn();
		try {
			String uuid = publishedByTheOwner("Club news");
			// the other user's device holds none of the owner's apps
			app().deleteDatabase("listEngineDb");
			MabActivityInstallMabex catalogue = catalogueOfAnotherUser();
			GridView grid = (GridView) catalogue.findViewById(R.id.gv_download_list);
			View shown = grid.getAdapter().getView(0, null, grid);
			assertEquals("Club news", ((TextView) shown.findViewById(R.id.tv_download_title)).getText().toString());
			assertEquals("0 installs ...", ((TextView) shown.findViewById(R.id.tv_dload_num_installs)).getText().toString());
			// the Private filter lists only the apps shared with this user (none), the Public one the app again
			catalogue.findViewById(R.id.rb_dload_type_private).performClick();
			assertEquals(0, listed(grid, 0));
			catalogue.findViewById(R.id.rb_dload_type_public).performClick();
			assertEquals(1, listed(grid, 1));
			shown = grid.getAdapter().getView(0, null, grid);
			install(catalogue, shown, null);
			for (int i = 0; i < 200 && grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_already_installed).getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("Club news", app().getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel());
			// listed again with the installed apps, the app shows the install that the member's device reported
			catalogue.findViewById(R.id.rb_dload_show_all).performClick();
			String installs = "";
			for (int i = 0; i < 200 && !installs.equals("1 installs ..."); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				installs = ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_dload_num_installs)).getText().toString();
			}
			assertEquals("1 installs ...", installs);
			ListDatabase db = new ListDatabase(app());
			AppUtils.openDatabase(db, AppUtils.mabexFileName(app(), uuid), true);
			Cursor apps = db.getAllMiniApps();
			assertTrue(apps.moveToFirst());
			assertEquals("Club news", db.getPropertyText(apps.getLong(apps.getColumnIndex("_id")), null, 4, 1));
			apps.close();
			db.closeDatabase();
			// the main screen lists it, and it opens as itself
			MabActivity opened = JobsFAccountTest.openedFromTheMainScreen();
			opened.onOptionsItemSelected(new RoboMenuItem(R.id.menu_display_app_info));
			ShadowLooper.idleMainLooper();
			ConfirmDialogBase info = (ConfirmDialogBase) opened.getSupportFragmentManager().findFragmentByTag("UUID");
			assertTrue(info.getMessage2(), info.getMessage2().startsWith("uuid=" + uuid));
			// Back leaves it; Delete mini apps lists the installed app and deletes it from its file
			opened.onBackPressed();
			ListView delete = JobsATest.deleteScreen(Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(app())).setup().get());
			assertEquals("Club news", delete.getAdapter().getItem(0));
			JobsATest.deleteApp(delete, 0);
			assertEquals(0, delete.getAdapter().getCount());
		} finally {
			server.destroy();
		}
	}

	/** The folder of the stores of the stand-ins last started. */
	private static File standIns;

	/** Both stand-ins of stubs/server (server.py, drive.py) on free ports of this machine, with stores of their own; the app's settings
	 * point at them, and the owner's and a member's Google accounts are on the device. Destroying the answer stops both. */
	static Process startStandIn() throws Exception {
		standIns = Files.createTempDirectory("standins").toFile();
		Process drive = standIn(ServerUrls.DRIVE_KEY, "/", "drive.py", "--port", "PORT", "--data", standIns + "/drive");
		Process server = standIn(ServerUrls.SETTING_KEY, "/app_live/", "server.py", "PORT", standIns + "/server.db");
		for (String user : new String[] {"owner@example.com", "member@example.com"}) {
			shadowOf(AccountManager.get(app())).addAccount(new Account(user, "com.google"));
		}
		return new Process() {
			public OutputStream getOutputStream() { return server.getOutputStream(); }
			public InputStream getInputStream() { return server.getInputStream(); }
			public InputStream getErrorStream() { return server.getErrorStream(); }
			public int waitFor() throws InterruptedException { drive.waitFor(); return server.waitFor(); }
			public int exitValue() { return server.exitValue(); }
			public void destroy() { server.destroy(); drive.destroy(); }
		};
	}

	/** python3 stubs/server/<command> with a free port put in for "PORT", once it answers; the setting points at it. */
	private static Process standIn(String setting, String path, String... command) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> line = new ArrayList<>(Arrays.asList("python3", "stubs/server/" + command[0]));
		for (int i = 1; i < command.length; i++) {
			line.add(command[i].equals("PORT") ? "" + port : command[i]);
		}
		Process standIn = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(setting, "http://localhost:" + port + path).commit();
		return standIn;
	}

	/** The launcher's main screen once the first run has gone through setup, the terms and the registration of the owner's Google
	 * account (the one the device's Google services use); the stand-ins started. */
	static ActivityController<MabActivityMainScreen> firstRun() throws Exception {
		AppPrefs.getInstance().setRestartRequired(true);
		ActivityController<MabActivityMainScreen> controller = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(app())).setup();
		MabActivityMainScreen main = controller.get();
		ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
		MabActivitySetup wizard = Robolectric.buildActivity(MabActivitySetup.class, setup.intent).setup().get();
		((ViewGroup) ((ViewGroup) wizard.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		main.termsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.btn_ma_complete_install).performClick();
		ShadowLooper.idleMainLooper();
		DriveRegistrationDialog registration = (DriveRegistrationDialog) main.getSupportFragmentManager().findFragmentByTag(AppUtils.getRegistrationTag());
		registration.getContentView().findViewById(R.id.btn_mab_inst_proj_select_account).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
		for (int i = 0; i < 200 && registration.getContentView().findViewById(R.id.pb_mab_inst_proj_waiting).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		((AlertDialog) registration.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(AppUtils.isInstallComplete(app(), false));
		return controller;
	}

	/** Publishes the app from its menu with the first share type, confirmed; the publish screen once it has finished. */
	static MabActivityPublish publish(MabActivity app) throws Exception {
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_share_miniapp));
		MabActivityPublish publish = Robolectric.buildActivity(MabActivityPublish.class, JobsBRunAppTest.nextOf(app, MabActivityPublish.class)).setup().get();
		ListView list = findList(publish);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		DialogFragment confirm = (DialogFragment) publish.getSupportFragmentManager().findFragmentByTag("PUB_CONF");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && !publish.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return publish;
	}

	private static ListView findList(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Jobs 29 and 3: "Go to studio" from the menu of a published app makes it a template: the main screen opens on the studio page,
	// which lists it; a tap there opens QuickStart, which lists the template, and a pick makes a new app from it with no Drive error.
	@Test
	public void toStudioMakesATemplateThatQuickStartCopies() throws Exception {
		Process server = startStandIn();
		try {
			firstRun().pause().stop();
			Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Draft"));
			MabActivity first = JobsBRunAppTest.run(intent);
			first.onOptionsItemSelected(JobsBRunAppTest.shownItem(first, R.id.menu_enable_google_drive));
			ActivityController<MabActivity> owner = Robolectric.buildActivity(MabActivity.class, intent).setup();
			MabActivity app = owner.get();
			publish(app);
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
			app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_to_studio));
			owner.pause().stop();
			MabActivityToStudio screen = Robolectric.buildActivity(MabActivityToStudio.class, JobsBRunAppTest.nextOf(app, MabActivityToStudio.class)).setup().get();
			clickPositive();
			ActivityController<MabActivityMainScreen> list = Robolectric.buildActivity(MabActivityMainScreen.class, JobsBRunAppTest.nextOf(screen, MabActivityMainScreen.class)).setup();
			ShadowLooper.idleMainLooper();
			ViewPager pages = (ViewPager) list.get().findViewById(R.id.vp_miniapp_selector);
			assertEquals(1, pages.getCurrentItem());
			ListView studio = (ListView) pages.getChildAt(0).findViewById(R.id.lv_mab_mini_apps);
			assertEquals("Draft", studio.getAdapter().getItem(0));
			shadowOf(studio).performItemClick(0);
			list.pause().newIntent(JobsBRunAppTest.nextOf(list.get(), MabActivityMainScreen.class)).resume();
			MabActivityQuickStart quickStart = Robolectric.buildActivity(MabActivityQuickStart.class, JobsBRunAppTest.nextOf(list.get(), MabActivityQuickStart.class)).setup().get();
			GridView grid = (GridView) quickStart.findViewById(R.id.gv_download_list);
			for (int i = 0; i < 200 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			View shown = grid.getAdapter().getView(0, null, grid);
			assertEquals("Draft", ((TextView) shown.findViewById(R.id.tv_download_title)).getText().toString());
			install(quickStart, shown, null);
			// once downloaded, the first row makes a new app from the template, named and given an icon in the new app screen
			String createNew = app().getString(R.string.mab_general_create_new_mini_app);
			for (int i = 0; i < 200 && !((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_download_title)).getText().toString().startsWith(createNew); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult create = shadowOf(quickStart).getNextStartedActivityForResult();
			MabActivityNewMiniApp details = Robolectric.buildActivity(MabActivityNewMiniApp.class, create.intent).setup().get();
			((EditText) details.findViewById(R.id.et_new_ma_title)).setText("Choir");
			details.findViewById(R.id.btn_select_icon).performClick();
			ShadowLooper.idleMainLooper();
			AlertDialog icons = (AlertDialog) ((IconPickerDialog) details.getSupportFragmentManager().findFragmentByTag("DrawablePickerDialog")).getDialog();
			shadowOf((GridView) icons.findViewById(R.id.gv_drawables)).performItemClick(0);
			icons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			shadowOf(details).clickMenuItem(R.id.menu_save);
			shadowOf(quickStart).receiveResult(create.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
			for (int i = 0; i < 200 && !latestToast().endsWith(app().getString(R.string.mab_new_ma_created_3)); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(latestToast(), latestToast().contains("Choir"));
			assertNull(quickStart.getSupportFragmentManager().findFragmentByTag("EXT_ERR"));
			// the copy is listed under the template's uuid, with its own uuid as its contact
			SQLiteDatabase store = SQLiteDatabase.openDatabase(standIns + "/server.db", null, SQLiteDatabase.OPEN_READONLY);
			Cursor listings = store.rawQuery("select uuid, json from listing where title in (?, ?) order by title", new String[] {"Choir", "Draft"});
			assertTrue(listings.moveToFirst());
			String listedUnder = listings.getString(0), contact = new JSONObject(listings.getString(1)).getString("ME");
			assertTrue(listings.moveToNext());
			String template = listings.getString(0);
			listings.close();
			store.close();
			assertEquals(template, listedUnder);
			assertTrue(contact, !contact.equals("") && !contact.equals(template));
		} finally {
			server.destroy();
		}
	}

	// Job 33: the main screen's Upgrade lists the store's products; a purchase ends unpaid, and one the test puts in the store still fails the signature check.
	@Test
	public void purchasesStayUnpaidWithoutAValidSignature() throws Exception {
		MabActivityMainScreen main = JobsATest.firstRun(null).get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mab_upgrade));
		Intent upgrade = JobsBRunAppTest.nextOf(main, MabActivityIAB.class);
		MabActivityIAB screen = Robolectric.buildActivity(MabActivityIAB.class, upgrade).setup().get();
		ShadowLooper.idleMainLooper();
		TextView message = (TextView) screen.findViewById(R.id.tv_mab_iab_no_ads_personal_message);
		assertTrue(message.getText().toString(), message.getText().toString().contains("mab_iab_prod_id_no_ads_personal"));
		screen.findViewById(R.id.btn_mab_iab_no_ads_personal_purchase).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(latestToast(), latestToast().startsWith("Billing not"));
		String pitch = app().getResources().getStringArray(R.array.mab_iab_product_bought_msgs)[0];
		assertFalse(pitch.equals(message.getText().toString()));
		assertFalse(AppContextProvider.getInstance().isPurchased("mab_iab_prod_id_no_ads_personal"));

		BillingClient.setPurchased("mab_iab_prod_id_no_ads_personal", "{\"productId\":\"mab_iab_prod_id_no_ads_personal\"}", "c2lnbmVk");
		try {
			AppContextProvider.getInstance().getBillingDataSource();
			ShadowLooper.idleMainLooper();
			assertFalse(AppContextProvider.getInstance().isPurchased("mab_iab_prod_id_no_ads_personal"));
		} finally {
			BillingClient store = new BillingClient(app(), null);
			for (Purchase purchase : store.queryPurchases()) {
				store.consume(purchase.getPurchaseToken());
			}
		}
	}

	// Job 40: the listed superuser's main menu shows "Superuser", whose list opens each tool; the test screen logs items that the audit screen lists and clears.
	@Test
	public void superuserToolsAndAuditLog() throws Exception {
		DriveUtils.init();
		DriveUtils.AccountStore.saveAccountName("admin@example.com");
		android.app.Activity main = AppStart.show(AppStart.launcherIntent(app()));
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		MenuItem superuser = menu.findItem(R.id.menu_superuser_user_1);
		assertTrue(superuser.isVisible());
		main.onOptionsItemSelected(superuser);
		MabActivitySuperuser tools = Robolectric.buildActivity(MabActivitySuperuser.class, JobsBRunAppTest.nextOf(main, MabActivitySuperuser.class)).setup().get();
		ListView list = findList(tools);
		list.performItemClick(null, 2, 2);
		assertEquals(MabActivityAudit.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());

		MabActivityTest test = Robolectric.buildActivity(MabActivityTest.class).setup().get();
		((LinearLayout) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		MabActivityAudit audit = Robolectric.buildActivity(MabActivityAudit.class).setup().get();
		LinearLayout layout = (LinearLayout) ((ViewGroup) audit.findViewById(android.R.id.content)).getChildAt(0);
		ListView items = (ListView) layout.getChildAt(1);
		assertTrue(items.getAdapter().getCount() > 0);
		layout.getChildAt(2).performClick();
		assertEquals(0, ((ListView) layout.getChildAt(1)).getAdapter().getCount());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("fcm_enabled", false).commit();
		MabActivityFCMCheck check = Robolectric.buildActivity(MabActivityFCMCheck.class).setup().get();
		TextView report = (TextView) ((ViewGroup) check.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(report.getText().toString().startsWith(app().getString(R.string.mab_fcm_disabled)));
	}

	/** The number of apps the catalogue lists once it shows the count expected, or after a few seconds. */
	private static int listed(GridView grid, int expected) throws InterruptedException {
		for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() != expected); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	// Job 39: the main menu's bug report opens an e-mail to support with the menu title as subject.
	@Test
	public void bugReportOpensASupportEmail() throws Exception {
		MabActivityMainScreen screen = JobsATest.firstRun(null).get();
		MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.menu_bug_rep);
		screen.onOptionsItemSelected(item);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals(AppUtils.SUPPORT_EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(item.getTitle().toString(), email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	// Job 39: a crash on a screen is reported to the app's server with the screen's name, then handed on.
	@Test
	public void crashIsReportedToTheServerAndHandedOn() throws Exception {
		Process server = startStandIn();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			AppStart.show(AppStart.launcherIntent(app()));
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// the server stand-in keeps the report in its store
			SQLiteDatabase store = SQLiteDatabase.openDatabase(standIns + "/server.db", null, SQLiteDatabase.OPEN_READONLY);
			Cursor reports = store.rawQuery("select report from report", null);
			assertTrue(reports.moveToLast());
			String report = reports.getString(0);
			reports.close();
			store.close();
			assertTrue(report, report.contains("MabActivityMainScreen") && report.contains("boom"));
			assertEquals(crash, handedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			server.destroy();
		}
	}

	// Job 30: the APK request screen lists the user's own apps on the device (not the studio's) to pick from.
	@Test
	public void apkRequestListsTheUsersApps() throws Exception {
		Process server = startStandIn();
		try {
			firstRun().pause().stop();
			MabActivity studioApp = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(newApp("Studio draft")));
			newApp("Bakery");
			studioApp.onOptionsItemSelected(JobsBRunAppTest.shownItem(studioApp, R.id.menu_to_studio));
			MabActivityToStudio toStudio = Robolectric.buildActivity(MabActivityToStudio.class, JobsBRunAppTest.nextOf(studioApp, MabActivityToStudio.class)).setup().get();
			clickPositive();
			Activity main = Robolectric.buildActivity(MabActivityMainScreen.class, JobsBRunAppTest.nextOf(toStudio, MabActivityMainScreen.class)).setup().get();
			ShadowLooper.idleMainLooper();
			main.findViewById(R.id.ll_mab_apk).performClick();
			MabActivityAPKSelect screen = Robolectric.buildActivity(MabActivityAPKSelect.class, JobsBRunAppTest.nextOf(main, MabActivityAPKSelect.class)).setup().get();
			ShadowLooper.idleMainLooper();
			ListView apps = (ListView) screen.findViewById(R.id.lv_mab_mini_apps);
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < apps.getAdapter().getCount(); i++) {
				titles.add((String) apps.getAdapter().getItem(i));
			}
			assertTrue(titles.toString(), titles.contains("Bakery") && !titles.contains("Studio draft"));
		} finally {
			server.destroy();
		}
	}

	// Job 4: an install whose download brings nothing (the stand-ins gone once the install was confirmed)
	// reports failure and leaves no app file behind.
	@Test
	public void installThatDownloadsNothingReportsFailure() throws Exception {
		Process server = startStandIn();
		try {
			String uuid = publishedByTheOwner("Club news");
			MabActivityInstallMabex catalogue = catalogueOfAnotherUser();
			GridView grid = (GridView) catalogue.findViewById(R.id.gv_download_list);
			View shown = grid.getAdapter().getView(0, null, grid);
			install(catalogue, shown, server);
			for (int i = 0; i < 200 && !latestToast().startsWith("Install failed"); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(latestToast(), latestToast().startsWith("Install failed"));
			assertFalse(new File(AppUtils.getDatabaseFolder(app()), AppUtils.mabexFileName(app(), uuid)).exists());
		} finally {
			server.destroy();
		}
	}

	/** An app made and published from its own menu by its owner; its uuid. */
	static String publishedByTheOwner(String title) throws Exception {
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp(title))).setup();
		MabActivity owner = screen.get();
		MabActivityPublish publish = publish(owner);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		ListDatabase db = open();
		String uuid = db.getMiniAppUuid(owner.getIntent().getLongExtra("EX_MAID", -1));
		db.closeDatabase();
		// the owner leaves the app
		screen.pause().stop();
		return uuid;
	}

	/** The catalogue, opened from the main screen of another device, which holds the member's Google account and not the owner's,
	 * after the member's first run registered it there; once it lists the server's apps. */
	static MabActivityInstallMabex catalogueOfAnotherUser() throws Exception {
		AccountManager.get(app()).removeAccountExplicitly(new Account("owner@example.com", "com.google"));
		// The contacts and accounts permissions granted when asked.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		MabActivityMainScreen main = JobsATest.firstRun("member@example.com").get();
		main.findViewById(R.id.ll_mab_download).performClick();
		MabActivityInstallMabex catalogue = Robolectric.buildActivity(MabActivityInstallMabex.class, JobsBRunAppTest.nextOf(main, MabActivityInstallMabex.class)).setup().get();
		GridView grid = (GridView) catalogue.findViewById(R.id.gv_download_list);
		for (int i = 0; i < 200 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return catalogue;
	}

	/** Taps the card and confirms the install once the catalogue asks, the stand-ins given stopped just before. */
	static void install(MabActivityInstallMabex catalogue, View card, Process stopped) throws Exception {
		((GridView) catalogue.findViewById(R.id.gv_download_list)).performItemClick(card, 0, 0);
		for (int i = 0; i < 200 && catalogue.getSupportFragmentManager().findFragmentByTag("CONF_INST") == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		DialogFragment install = (DialogFragment) catalogue.getSupportFragmentManager().findFragmentByTag("CONF_INST");
		if (stopped != null) {
			stopped.destroy();
			stopped.waitFor();
		}
		((AlertDialog) install.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
