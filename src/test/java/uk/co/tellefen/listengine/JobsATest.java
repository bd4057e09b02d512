/*
 * Runs the first-start, new-app, import, help and colour journeys in Robolectric, and keeps the
 * helpers that other job tests reuse. firstRun takes a launcher start through setup and the terms,
 * and register links a Google account through the registration dialog. newApp makes an app with
 * New, and createApp does both, optionally copying the device's list database to a file that later
 * serves as an imported app. The account check is answered by a local Python Drive server on a
 * free port, whose address goes into the default preferences under ServerUrls.DRIVE_KEY. Each
 * server process is destroyed by the code that started it.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 3, 5, 37 and 38: first run, my apps, a new app, import, help, personalising. */
@RunWith(RobolectricTestRunner.class)
public class JobsATest {
	/**
	 * Fetched again before each test, since Robolectric gives every test a fresh application.
	 */
	private Application app;

	@Before
	public void grantStorage() {
		app = RuntimeEnvironment.getApplication();
		// Both permissions are granted up front, so the screens find them already held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		// A new process: the main screen builds its pages on its first resume.
		AppPrefs.getInstance().setRestartRequired(true);
	}

	/**
	 * Job 1: the first start runs setup, then the terms, then the Google account registration, on a
	 * device with two Google accounts: a pick of the account that the device's Google services don't
	 * use is refused, and the same dialog then registers the right one.
	 */
	@Test
	public void firstRunGoesThroughSetupTermsAndAccountRegistration() throws Exception {
		// Two Google accounts are on the device; only the owner account is expected to pass the
		// check and end up registered.
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("member@example.com", "com.google"));
		// Kept in the drive field so that stopDrive ends the process after the test. Its address,
		// now in the preferences, serves the registration below.
		drive = startDrive();
		MabActivityMainScreen main = firstRun(null).get();
		assertTrue(AppUtils.isSetupDone(app));
		assertTrue(DialogUtils.wasHelpShown(5, 65));

		main.findViewById(R.id.btn_ma_complete_install).performClick();
		idle();
		// The Setup click shows the registration dialog fragment, found under the tag AppUtils
		// gives.
		DriveRegistrationDialog registration = (DriveRegistrationDialog) main.getSupportFragmentManager().findFragmentByTag(AppUtils.getRegistrationTag());
		registration.getContentView().findViewById(R.id.btn_mab_inst_proj_select_account).performClick();
		// Each click on the select-account button starts one picker intent; it is taken here and
		// answered by pickAccount.
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google", picker.getStringArrayExtra("allowableAccountTypes")[0]);

		// OK is fetched once and read after each pick, since the same dialog handles both picks.
		Button ok = ((AlertDialog) registration.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		pickAccount(main, registration, picker, "member@example.com");
		assertFalse(ok.isEnabled());
		// A second pick needs a new click, which starts a new picker intent; the second answer
		// goes to that one.
		registration.getContentView().findViewById(R.id.btn_mab_inst_proj_select_account).performClick();
		pickAccount(main, registration, shadowOf(main).getNextStartedActivity(), "owner@example.com");
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
		// After OK the install counts as complete, and the registered name is what the account
		// store loads.
		assertTrue(AppUtils.isInstallComplete(app, false));
		assertEquals("owner@example.com", DriveUtils.AccountStore.loadAccountName());
	}

	/** Job 2: the delete screen removes the app that the user confirms. */
	@Test
	public void deleteScreenRemovesTheConfirmedApp() throws Exception {
		ActivityController<MabActivityMainScreen> main = firstRun("owner@example.com");
		newApp(main, "Old app");
		ListView list = deleteScreen(main.get());
		assertEquals("Old app", list.getAdapter().getItem(0));
		deleteApp(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		// countApps(null) counts in the device's own database, so the removal reached storage and
		// not only the list on screen.
		assertEquals(0, countApps(null));
	}

	/** The list of the Delete mini apps screen, opened from the menu of the main screen's apps page. */
	static ListView deleteScreen(MabActivityMainScreen main) {
		// Opening the apps page first is what puts the Delete item in the options menu being
		// clicked.
		main.findViewById(R.id.ll_mab_apps).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		MabActivityDelete delete = Robolectric.buildActivity(MabActivityDelete.class,
				JobsBRunAppTest.nextOf(main, MabActivityDelete.class)).setup().get();
		// The Delete screen's list is taken as the first child of its content view.
		return (ListView) ((ViewGroup) delete.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Taps the app at the position of the Delete mini apps list and confirms. */
	static void deleteApp(ListView list, int position) {
		// The tap opens a confirmation dialog, and its positive button carries out the delete.
		shadowOf(list).performItemClick(position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Jobs 3 and 37: after the intro slides that New shows on first use, a blank app with a title, description and chosen icon is created and opened. */
	@Test
	public void newMiniAppCreatesABlankAppAndOpensItInDesignMode() throws Exception {
		MabActivityMainScreen main = firstRun("owner@example.com").get();
		int before = countApps(null);
		main.findViewById(R.id.ll_mab_new).performClick();
		MabActivityNewMiniApp screen = Robolectric.buildActivity(MabActivityNewMiniApp.class,
				JobsBRunAppTest.nextOf(main, MabActivityNewMiniApp.class)).setup().get();
		// On first use, New starts the intro slides for a result.
		ShadowActivity.IntentForResult intro = shadowOf(screen).getNextStartedActivityForResult();
		ActivityController<MabActivityAppIntro> slides = Robolectric.buildActivity(MabActivityAppIntro.class, intro.intent).setup();
		assertNotNull(slides.get().getSupportFragmentManager().findFragmentByTag("SSHOW"));
		// Back on the slides, then RESULT_CANCELED handed to New with no data: what a back press
		// returns.
		slides.get().onBackPressed();
		slides.pause().stop().destroy();
		shadowOf(screen).receiveResult(intro.intent, Activity.RESULT_CANCELED, null);
		idle();
		((EditText) screen.findViewById(R.id.et_new_ma_title)).setText("Book club");
		((EditText) screen.findViewById(R.id.et_new_ma_desc)).setText("Books we read");

		screen.findViewById(R.id.btn_select_icon).performClick();
		idle();
		// idle has let the dialog fragment show, so it can be found by its tag.
		IconPickerDialog picker = (IconPickerDialog) screen.getSupportFragmentManager().findFragmentByTag("DrawablePickerDialog");
		AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
		GridView icons = (GridView) pickerDialog.findViewById(R.id.gv_drawables);
		shadowOf(icons).performItemClick(0);
		// The chosen icon's name is read from the dialog before OK, to be compared with what the
		// app stored.
		String iconName = ((TextView) pickerDialog.findViewById(R.id.tv_ma_selected_drawable)).getText().toString();
		pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		shadowOf(screen).clickMenuItem(R.id.menu_save);
		idle();
		// Saving asks for the app's start; the positive button takes the blank start.
		AlertDialog startDestination = (AlertDialog) ShadowDialog.getLatestDialog();
		startDestination.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(before + 1, countApps(null));
		ListDatabase db = new ListDatabase(app);
		AppUtils.openDatabase(db, null, null);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		// Skips over other activities the screen started until the one for MabActivity, whose
		// extras carry the new app's id.
		while (opened != null && !MabActivity.class.getName().equals(opened.getComponent().getClassName())) {
			opened = shadowOf(screen).getNextStartedActivity();
		}
		long appId = opened.getLongExtra("EX_MAID", -1);
		// The title, description and icon name are read back from the list database under property
		// ids 4, 8 and 50 for this app id.
		assertEquals("Book club", db.getPropertyText(appId, null, 4, 1));
		assertEquals("Books we read", db.getPropertyText(appId, null, 8, 1));
		assertEquals(iconName, db.getPropertyText(appId, null, 50, 1));
		db.closeDatabase();
		// The new app is opened with EX_STRTDMODE set, and the New screen finishes itself.
		assertTrue(opened.getBooleanExtra("EX_STRTDMODE", false));
		assertTrue(screen.isFinishing());
	}

	/** Job 5: a shared app file is copied in, gets its home-screen shortcut and opens as itself through the main screen. */
	@Test
	public void importCopiesASharedAppFileAndOpensIt() throws Exception {
		// The file lies in the app's external files folder, under a name AppUtils.mabexFileName
		// builds, like any shared app file.
		File shared = new File(app.getExternalFilesDir(null), AppUtils.mabexFileName(app, "shared"));
		shared.getParentFile().mkdirs();
		// createApp makes the app through the screens, then copies the device's list database to
		// the shared file.
		long appId = createApp(shared, "Shared app");
		ListDatabase file = new ListDatabase(app);
		AppUtils.openDatabase(file, shared.getPath(), null);
		// The uuid is read from the file itself, to check at the end that the imported app keeps
		// it.
		String uuid = file.getMiniAppUuid(appId);
		file.closeDatabase();
		// The file comes from another device: this one's own database does not hold the app.
		app.deleteDatabase("listEngineDb");
		// A file that leaves the app is protected.
		TempFileObfuscator.obfuscateFile(shared);

		// The import starts as a VIEW of the file's uri, the way another app would hand the file
		// over.
		MabActivityImport importer = Robolectric.buildActivity(MabActivityImport.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared), app, MabActivityImport.class)).setup().get();
		// The import copies the file, under the same name, into the database folder.
		File copy = new File(AppUtils.getDatabaseFolder(app), shared.getName());
		assertTrue(copy.exists());
		Intent toMain = shadowOf(importer).getNextStartedActivity();
		assertEquals(MabActivityMainScreen.class.getName(), toMain.getComponent().getClassName());
		assertTrue(importer.isFinishing());

		// The main screen started by the import opens the app at once, with the app's id.
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, toMain).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MabActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(appId, opened.getLongExtra("EX_MAID", -1));
		// Exactly one shortcut is pinned, and its EXT_SC_MA_NM extra is the copy's file uri.
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, shortcuts.size());
		assertEquals(Uri.fromFile(copy).toString(), shortcuts.get(0).getIntent().getStringExtra("EXT_SC_MA_NM"));

		// Running the app and asking for its info shows a message that begins with the uuid read
		// from the shared file.
		MabActivity running = JobsBRunAppTest.run(opened);
		running.onOptionsItemSelected(new RoboMenuItem(R.id.menu_display_app_info));
		idle();
		ConfirmDialogBase info = (ConfirmDialogBase) running.getSupportFragmentManager().findFragmentByTag("UUID");
		assertTrue(info.getMessage2(), info.getMessage2().startsWith("uuid=" + uuid));
	}

	/** Job 5: an app shortcut reopens the installed app through the main screen. */
	@Test
	public void appShortcutReopensTheInstalledApp() throws Exception {
		File installed = new File(AppUtils.getDatabaseFolder(app), AppUtils.mabexFileName(app, "club"));
		long appId = createApp(installed, "Club app");

		// Carries the same extras the pinned shortcut was checked for above.
		Intent shortcut = new Intent(app, MabActivityImport.class)
				.putExtra("EXT_SC_MA", true).putExtra("EXT_SC_MA_NM", Uri.fromFile(installed).toString());
		MabActivityImport importer = Robolectric.buildActivity(MabActivityImport.class, shortcut).setup().get();
		Intent toMain = shadowOf(importer).getNextStartedActivity();
		assertEquals(MabActivityMainScreen.class.getName(), toMain.getComponent().getClassName());

		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, toMain).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MabActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(appId, opened.getLongExtra("EX_MAID", -1));
	}

	/** Job 5: an import before the first run goes through setup to the main screen, then imports. */
	@Test
	public void importBeforeFirstRunEndsInTheMainScreen() throws Exception {
		File shared = new File(app.getExternalFilesDir(null), AppUtils.mabexFileName(app, "early"));
		shared.getParentFile().mkdirs();
		createApp(shared, "Early app");
		TempFileObfuscator.obfuscateFile(shared);
		// The file comes to a device that has not had its first run.
		app.deleteDatabase("listEngineDb");
		// Clearing the default preferences also removes DRIVE_KEY, so register below starts a
		// fresh Drive server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();

		// The controller is kept so the importer can be resumed once setup and registration are
		// done.
		ActivityController<MabActivityImport> importer = Robolectric.buildActivity(MabActivityImport.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared), app, MabActivityImport.class)).setup();
		for (int page = 0; page < 2; page++) {
			// the privacy page, then the terms
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		// After the two dialogs, the importer starts the setup wizard.
		Intent toSetup = shadowOf(importer.get()).getNextStartedActivity();
		MabActivitySetup wizard = Robolectric.buildActivity(MabActivitySetup.class, toSetup).setup().get();
		findButton(wizard.findViewById(android.R.id.content), app.getString(R.string.mab_general_start)).performClick();
		Intent toMain = shadowOf(wizard).getNextStartedActivity();
		assertEquals(MabActivityMainScreen.class.getName(), toMain.getComponent().getClassName());

		register(Robolectric.buildActivity(MabActivityMainScreen.class, toMain).setup().get(), "owner@example.com");
		assertTrue(AppUtils.isInstallComplete(app, true));
		// Pausing and resuming lets the importer go on now that the install is complete. It copies
		// the file and starts the next screen with EX_IMP set.
		importer.pause().resume();
		assertTrue(new File(AppUtils.getDatabaseFolder(app), shared.getName()).exists());
		assertTrue(shadowOf(importer.get()).getNextStartedActivity().getBooleanExtra("EX_IMP", false));
	}

	/** Job 3: a title already used by another app is refused and nothing is created. */
	@Test
	public void newMiniAppRefusesATitleAlreadyInUse() throws Exception {
		// createApp(null) makes the app in the device's database only, with no copy.
		createApp(null, "Book club");
		int before = countApps(null);
		// The New screen is built straight from an intent, without the main screen in front of it.
		MabActivityNewMiniApp screen = Robolectric.buildActivity(MabActivityNewMiniApp.class,
				new Intent(app, MabActivityNewMiniApp.class)).setup().get();
		((EditText) screen.findViewById(R.id.et_new_ma_title)).setText("Book club");
		// The icon is set by calling onIconSelected rather than through the picker dialog, so only
		// the title differs from a save that succeeds.
		screen.onIconSelected(R.drawable.app_logo, "app_logo", 50);
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.mab_new_mini_app_name_in_use_error_title), shadowOf(error).getTitle().toString());
		assertEquals(before, countApps(null));
		// The screen stays open, so another title can be typed.
		assertFalse(screen.isFinishing());
	}

	/** Job 37: the main menu opens the intro slides, and shows the terms. */
	@Test
	public void menuOpensTheIntroSlidesAndTheTerms() throws Exception {
		MabActivityMainScreen main = firstRun(null).get();
		shadowOf(main).clickMenuItem(R.id.menu_tut_slide_intro);
		Intent intro = shadowOf(main).getNextStartedActivity();
		assertEquals(MabActivityAppIntro.class.getName(), intro.getComponent().getClassName());
		MabActivityAppIntro slides = Robolectric.buildActivity(MabActivityAppIntro.class, intro).setup().get();
		Fragment slideshow = slides.getSupportFragmentManager().findFragmentByTag("SSHOW");
		assertNotNull(slideshow);
		assertTrue(slideshow.isAdded());
		StringBuilder shown = new StringBuilder();
		// JobsDArticleTest.collect gathers the texts of the window's views into shown.
		JobsDArticleTest.collect(slides.getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.mab_intro2_1)));
		// The slideshow shows a page counter "1/n", where n is the number of intro items GuideItem
		// builds.
		assertTrue(shown.toString(), shown.toString().contains("1/" + GuideItem.buildIntroItems().size()));

		shadowOf(main).clickMenuItem(R.id.menu_terms_and_privacy);
		assertTrue(main.termsDialog.isShowing());
	}

	/** Job 38: the colours screen saves the main screen's start colour. */
	@Test
	public void colorsScreenSavesTheChosenColour() {
		// The extra Activity 0 picks the colours stored under ColorsMainStart, as the assertion
		// below reads them.
		ClstColors colors = Robolectric.buildActivity(ClstColors.class,
				new Intent(app, ClstColors.class).putExtra("Activity", 0)).setup().get();
		((SeekBar) colors.findViewById(R.id.sb_red)).setProgress(100);
		((SeekBar) colors.findViewById(R.id.sb_green)).setProgress(0);
		((SeekBar) colors.findViewById(R.id.sb_blue)).setProgress(0);
		shadowOf(colors).clickMenuItem(R.id.menu_save);
		int saved = PreferenceManager.getDefaultSharedPreferences(app).getInt("ColorsMainStart", 0);
		// Red 100 is 0x64, the red byte of the expected value, with green and blue 0. The test
		// sets no alpha; 0xE0 is the top byte it expects.
		assertEquals(0xE0640000, saved);
		// readStoredColor must read back the same value that was stored.
		assertEquals(saved, ClstColors.readStoredColor(app, 0, false, false));
		assertTrue(colors.isFinishing());
	}

	/** Job 38: the palette dialog hands on the chosen palette entry; the picker takes a typed colour. */
	@Test
	public void paletteAndPickerHandOnTheChosenColour() {
		// Only a host for the dialogs: the main screen is set up from the launcher intent, and its
		// first-run screens are not followed.
		MabActivityMainScreen main = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(app)).setup().get();
		final String[] chosen = new String[1];
		ColorPaletteDialog palette = new ColorPaletteDialog();
		Bundle args = new Bundle();
		// The property type given in the arguments must reach the listener unchanged, as the "/7"
		// of the check shows.
		args.putInt("PROPERTYTYPE", 7);
		palette.setArguments(args);
		palette.setListener(new ColorPaletteDialog.ColorSelectListener() {
			@Override
			public void onColorSelected(String selectedColor, int propertyType) {
				chosen[0] = selectedColor + "/" + propertyType;
			}
		});
		palette.show(main.getSupportFragmentManager(), "PALETTE");
		idle();
		AlertDialog paletteDialog = (AlertDialog) palette.getDialog();
		// The listener is expected to receive entry 2 as ColorPickerDialog.generateId(2).
		shadowOf((GridView) paletteDialog.findViewById(R.id.gv_color_palette_entries)).performItemClick(2);
		paletteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ColorPickerDialog.generateId(2) + "/7", chosen[0]);

		final int[] picked = new int[1];
		// Starts from opaque black; the listener records each colour change.
		ColorPickerDialog picker = new ColorPickerDialog(main, 0xFF000000, new MabColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				picked[0] = color;
			}
		});
		picker.show();
		picker.findViewById(R.id.ib_color_panel_manual_entry).performClick();
		((EditText) picker.findViewById(R.id.et_manual_entry)).setText("3366CC");
		picker.findViewById(R.id.ib_color_panel_save_manual_entry).performClick();
		// The typed "3366CC" has no alpha byte, and the colour handed on is opaque: 0xFF3366CC.
		assertEquals(0xFF3366CC, picked[0]);
		assertEquals(0xFF3366CC, picker.getColor());
	}

	// ---- helpers ----

	/**
	 * Job 1 from the launcher: setup, the terms and, given an account (put on the device), its registration through
	 * the main screen's Setup button; the main screen.
	 */
	static ActivityController<MabActivityMainScreen> firstRun(String account) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set again here because the helper is called from other classes, outside this class's
		// @Before.
		AppPrefs.getInstance().setRestartRequired(true);
		ActivityController<MabActivityMainScreen> controller = Robolectric.buildActivity(MabActivityMainScreen.class, AppStart.launcherIntent(app)).setup();
		MabActivityMainScreen main = controller.get();
		// On a first run the main screen starts the setup wizard for a result.
		ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MabActivitySetup.class.getName(), setup.intent.getComponent().getClassName());
		// The main screen is paused and stopped while the wizard is in front, as when another
		// activity covers it.
		controller.pause().stop();
		MabActivitySetup wizard = Robolectric.buildActivity(MabActivitySetup.class, setup.intent).setup().get();
		// The wizard's Start button is found by its text within the content view.
		findButton(wizard.findViewById(android.R.id.content), app.getString(R.string.mab_general_start)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		// Restart, then the result, then resume: the order in which the system returns a result to
		// an activity.
		controller.restart();
		shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		// The terms dialog shows after the wizard's result, and its positive button accepts them.
		assertTrue(main.termsDialog.isShowing());
		main.termsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		if (account != null) {
			register(main, account);
		}
		// Drains the intents the first run started, so a caller sees only the activities started
		// after firstRun returns.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens of the first run, followed above
		}
		return controller;
	}

	/** Registers the account (put on the device) with the main screen's Setup button, checked by the Drive stand-in set, else one of its own. */
	static void register(MabActivityMainScreen main, String account) throws Exception {
		// The account is put on the device first, so the name the picker hands back belongs to an
		// existing account.
		shadowOf(AccountManager.get(main)).addAccount(new Account(account, "com.google"));
		// With an address already saved under DRIVE_KEY, no server is started and the saved one is
		// used. Otherwise a server is started for this call alone and destroyed in the finally
		// block.
		Process drive = PreferenceManager.getDefaultSharedPreferences(main).contains(ServerUrls.DRIVE_KEY) ? null : startDrive();
		try {
			main.findViewById(R.id.btn_ma_complete_install).performClick();
			idle();
			DriveRegistrationDialog registration = (DriveRegistrationDialog) main.getSupportFragmentManager().findFragmentByTag(AppUtils.getRegistrationTag());
			registration.getContentView().findViewById(R.id.btn_mab_inst_proj_select_account).performClick();
			// pickAccount waits for the account check to end before OK is pressed.
			pickAccount(main, registration, shadowOf(main).getNextStartedActivity(), account);
			((AlertDialog) registration.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		} finally {
			if (drive != null) {
				drive.destroy();
			}
		}
	}

	/** Makes an app with New on the main screen (its title, the first icon, a blank start) and comes back; the app's id. */
	static long newApp(ActivityController<MabActivityMainScreen> controller, String title) {
		MabActivityMainScreen main = controller.get();
		main.findViewById(R.id.ll_mab_new).performClick();
		// The main screen is paused and stopped while the creator runs, then restarted and resumed
		// before returning.
		controller.pause().stop();
		MabActivityNewMiniApp creator = Robolectric.buildActivity(MabActivityNewMiniApp.class,
				JobsBRunAppTest.nextOf(main, MabActivityNewMiniApp.class)).setup().get();
		((EditText) creator.findViewById(R.id.et_new_ma_title)).setText(title);
		creator.findViewById(R.id.btn_select_icon).performClick();
		idle();
		AlertDialog picker = (AlertDialog) ((IconPickerDialog) creator.getSupportFragmentManager().findFragmentByTag("DrawablePickerDialog")).getDialog();
		// Always the first icon of the picker.
		shadowOf((GridView) picker.findViewById(R.id.gv_drawables)).performItemClick(0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(creator).clickMenuItem(R.id.menu_save);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The id comes from the MabActivity intent that the creator started after the save.
		long appId = JobsBRunAppTest.nextOf(creator, MabActivity.class).getLongExtra("EX_MAID", -1);
		controller.restart().resume();
		idle();
		return appId;
	}

	/** An app made with New after the first run; with a file, the device's list database is then copied to that file. */
	private long createApp(File copyTo, String title) throws Exception {
		ActivityController<MabActivityMainScreen> main = firstRun("owner@example.com");
		long appId = newApp(main, title);
		// The main screen is destroyed before the copy is made.
		main.pause().stop().destroy();
		if (copyTo != null) {
			// Copies the device's listEngineDb over any file already at the target.
			Files.copy(app.getDatabasePath("listEngineDb").toPath(), copyTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return appId;
	}

	private int countApps(String path) {
		ListDatabase db = new ListDatabase(app);
		// A null path opens the device's own list database; a path opens that file instead.
		AppUtils.openDatabase(db, path, null);
		Cursor c = db.getAllMiniApps();
		int count = c.getCount();
		// The cursor is closed before the database it came from.
		c.close();
		db.closeDatabase();
		return count;
	}

	/**
	 * Searches depth first and returns the first Button whose text equals the given one exactly,
	 * or null when none does.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the account back from the picker to the registration dialog and waits until its check has ended. */
	private static void pickAccount(MabActivityMainScreen main, DriveRegistrationDialog registration, Intent picker, String account) throws Exception {
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		View waiting = registration.getContentView().findViewById(R.id.pb_mab_inst_proj_waiting);
		// Waits up to 200 rounds of 50 ms, about 10 seconds, and stops as soon as the progress bar
		// is hidden. If it stays visible, the method returns anyway and the caller's assertions
		// see that state.
		for (int i = 0; i < 200 && waiting.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** The Drive stand-in that a test started, stopped after it. */
	private Process drive;

	@After
	public void stopDrive() {
		// Null when the test started no server of its own.
		if (drive != null) {
			drive.destroy();
		}
	}

	/** The Drive stand-in (stubs/server/drive.py) on a free port of this machine, with a store of its own; the app's setting points at it. */
	private static Process startDrive() throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The socket is closed at once so that the
		// server can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Needs python3 on the path and the script at the given path relative to the working
		// directory. Each start gets a new temporary data folder, and its output is discarded.
		Process drive = new ProcessBuilder("python3", "stubs/server/drive.py", "--port", String.valueOf(port),
				"--data", Files.createTempDirectory("drive").toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Probes up to 100 times, 50 ms apart, about 5 seconds, and stops at the first connection
		// that succeeds. If none succeeds, it carries on regardless.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		// commit writes at once, so the address is in place before the app next reads DRIVE_KEY.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(ServerUrls.DRIVE_KEY, "http://localhost:" + port + "/").commit();
		return drive;
	}
}
