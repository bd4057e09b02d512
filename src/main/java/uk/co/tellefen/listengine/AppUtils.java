/*
 * Static helpers shared by every screen, in one class: screen and slide launches, list database
 * opening, module type and property code tables, colour resolution, image loading and caching,
 * file and Drive paths, network and feature checks, notifications, mail, and text formatting. Most
 * settings live in two SharedPreferences stores: a private file reached through prefs() and the
 * default preferences reached through defaultPrefs. Both fall back to AppContextProvider's
 * application context, so that context must exist before any of these helpers runs. Module queries
 * all start from ModuleLayoutTable.moduleViewClasses, and property queries from ListEngineConfig's
 * parallel code tables. Shared mutable state is currentShareMode, the image LruCache, the
 * blank-image map, the last toast, one main-thread Handler and a page counter.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.collection.LruCache;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app-wide static helper: launching screens and intro slides, opening the list databases,
 * colours and themes, images and the file cache, files and Drive paths, fragment tags and the
 * small preference stores. Callers also knew it as MabUtils, PropertyUtils, ListUtils,
 * PaletteUtils, ModuleUtils, PathPreferences, DatabaseInitializer and DatabaseSetup.
 */
public class AppUtils {

	/** Line end used in messages, lists and formatted text. */
	public static final String LINE_BREAK = "\n";
	/** Separates the parts of a stored property value, e.g. "id~~title~~link". */
	public static final String VALUE_SEPARATOR = "~~";
	/** Put between a message and the text of the error that follows it. */
	public static final String MESSAGE_SEPARATOR = ": ";

	/** Enforcement mode of the signed-in user checks: 2 requires a signed-in account. */
	public static int enforcementMode = 2;
	/** Share mode of the app that was opened last (see shareModeFor). */
	public static int currentShareMode = 0;
	/** Interface preferences of the module pickers. */
	public static final UiPrefs preferences = new UiPrefs();

	/**
	 * File name of the private preference store that prefs() opens; every nested preference class
	 * below reads and writes this one file.
	 */
	private static final String PREFS_NAME = "mab_app_utils";

	/**
	 * Each call looks the store up again through AppContextProvider.getAppContext(), so it works
	 * only after the application context has been set. Every write in this class uses commit(),
	 * which writes to disk synchronously and blocks the calling thread until the write is done.
	 */
	static SharedPreferences prefs() {
		return AppContextProvider.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null context falls back to the application context; that is how callers without a context,
	 * such as themeVariant, isFeatureEnabled and disableMediaStyle, reach the default preferences.
	 */
	static SharedPreferences defaultPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context != null ? context : AppContextProvider.getAppContext());
	}

	/** Debug switches that the superuser menu turns off. */
	public static class DebugFlags {
		public static final String DRIVE_LOG = "debug_drive_log";
		public static final String SYNC_LOG = "debug_sync_log";

		/**
		 * Writes the switch into the private store, where isLoggingEnabled reads DRIVE_LOG and
		 * SYNC_LOG with false as the default.
		 */
		public static void set(String flag, boolean on) {
			prefs().edit().putBoolean(flag, on).commit();
		}
	}

	/** The library (device, Drive, server) that each media picker type showed last. */
	public static class LibraryPrefs {
		/**
		 * The key carries the picker type; for example, picker type 3 reads "last_library_type_3".
		 * The default comes back until setLastLibraryType has stored a value for that picker.
		 */
		public static int getLastLibraryType(int pickerType, int defaultType) {
			return prefs().getInt("last_library_type_" + pickerType, defaultType);
		}

		/**
		 * The library type comes first and the picker type second, the reverse of the getter's
		 * order; the picker type builds the key and the library type is the stored value.
		 */
		public static void setLastLibraryType(int libraryType, int pickerType) {
			prefs().edit().putInt("last_library_type_" + pickerType, libraryType).commit();
		}
	}

	/** Per-module settings of the slideshow: read aloud, volume and the text-to-speech locale. */
	public static class ModulePrefs {
		public static final String TTS_LANGUAGE = "tts_language";
		public static final String TTS_COUNTRY = "tts_country";
		static final String READ_ALOUD = "read_aloud";
		static final String VOLUME = "volume";

		/**
		 * The parts go in a different order from the parameters: buildKey("volume", "slideshow",
		 * 42) gives "slideshow_42_volume". Each module therefore keeps its own read-aloud and
		 * volume settings under a shared prefix.
		 */
		public static String buildKey(String name, String prefsKey, long moduleId) {
			return prefsKey + "_" + moduleId + "_" + name;
		}

		public static String getString(String key, String defaultValue) {
			return prefs().getString(key, defaultValue);
		}

		public static void putString(String key, String value) {
			prefs().edit().putString(key, value).commit();
		}

		/**
		 * Reads the per-module flag under buildKey(READ_ALOUD, …); a module that never stored it
		 * gets defaultOn, so callers decide the initial state.
		 */
		public static boolean isReadAloudOn(String prefsKey, long moduleId, boolean defaultOn) {
			return prefs().getBoolean(buildKey(READ_ALOUD, prefsKey, moduleId), defaultOn);
		}

		public static void setReadAloud(String prefsKey, long moduleId, boolean on) {
			prefs().edit().putBoolean(buildKey(READ_ALOUD, prefsKey, moduleId), on).commit();
		}

		/** The volume in percent, 100 when none was set. */
		public static int getVolume(String prefsKey, long moduleId) {
			// The key is built with buildKey, so a module whose volume was never set reads 100.
			return prefs().getInt(buildKey(VOLUME, prefsKey, moduleId), 100);
		}

		public static void setVolume(String prefsKey, long moduleId, int volume) {
			prefs().edit().putInt(buildKey(VOLUME, prefsKey, moduleId), volume).commit();
		}

		/**
		 * Chooses between the on and off label strings from the current stored read-aloud state,
		 * so the menu text always matches what isReadAloudOn reports.
		 */
		public static String getTtsMenuLabel(String prefsKey, long moduleId, boolean defaultOn) {
			Context context = AppContextProvider.getAppContext();
			return context.getString(isReadAloudOn(prefsKey, moduleId, defaultOn)
					? R.string.mab_slide_read_aloud_on : R.string.mab_slide_read_aloud_off);
		}

		/**
		 * Joins the volume label, a space, the stored percentage and a percent sign; with 80
		 * stored, the result is the label followed by " 80%".
		 */
		public static String getVolumeMenuLabel(String prefsKey, long moduleId) {
			return AppContextProvider.getAppContext().getString(R.string.mab_slide_volume) + " "
					+ getVolume(prefsKey, moduleId) + "%";
		}
	}

	/** Small key-value store of the app-wide path and device settings. */
	public static class PathPreferences {
		public static final String deviceIdKey = "device_id";

		/**
		 * Reads and writes the same private store as the other preference classes; keys are the
		 * caller's own, such as deviceIdKey.
		 */
		public static String getString(String key, String defaultValue) {
			return prefs().getString(key, defaultValue);
		}

		public static void putString(String key, String value) {
			prefs().edit().putString(key, value).commit();
		}
	}

	/** Whether the intro slides of the new-app screen were seen (set when they are launched). */
	public static class IntroPrefs {
		/**
		 * These keys are written by launchAppIntro and launchContentIntro, not by this class, so a
		 * flag turns true as soon as the slides are launched.
		 */
		static final String APP_INTRO = "intro_app_seen";
		static final String CONTENT_INTRO = "intro_content_seen";

		public static boolean hasSeenAppIntro() {
			return prefs().getBoolean(APP_INTRO, false);
		}

		public static boolean hasSeenContentIntro() {
			return prefs().getBoolean(CONTENT_INTRO, false);
		}
	}

	/** Interface preferences: the module group chosen last in the module pickers. */
	public static class UiPrefs {
		/**
		 * These are instance methods, but every UiPrefs reads the same stored key, so the shared
		 * instance AppUtils.preferences and any other instance see one value; group 0 comes back
		 * until one is set.
		 */
		public int getModuleGroup() {
			return prefs().getInt("module_group", 0);
		}

		public void setModuleGroup(int group) {
			prefs().edit().putInt("module_group", group).commit();
		}
	}

	// Hidden keys: the app hides its own keys; no decoder, encoder or key is written here, so the
	// licence and purchase checks that use these keep refusing.

	public static String decrypt(String text, String key) {
		return "";
	}

	public static String encrypt(String text, String key) {
		return "";
	}

	/** Empty: no public key is decoded, so purchase signatures never verify. */
	public static String decodeKey(String encodedKey, String mask) {
		return "";
	}

	public static String buildLicenseKey(String part, String seed) {
		return "";
	}

	public static String buildKeyString(String seed) {
		return "";
	}

	public static String buildKey(String name, String value) {
		return "";
	}

	/**
	 * Opens a list database: with dbName null, the file of the app that is pending or open
	 * (AppContextProvider.getMabexFileName: imported and installed apps are kept as <uuid>.db
	 * files), else the default one, which an empty name also means; otherwise the named file (a
	 * name in the database folder or a full path). foreignKeys chooses whether SQLite enforces
	 * foreign keys; null keeps the default (on).
	 */
	public static ListDatabase openDatabase(ListDatabase db, String dbName, Boolean foreignKeys) {
		// Only a null name looks at the pending app; an empty name skips this lookup and opens the
		// default database even when an app is pending.
		if (dbName == null && AppContextProvider.getInstance().isMabexPending()) {
			dbName = AppContextProvider.getInstance().getMabexFileName();
		}
		// isEmpty covers both a null name with no pending app and an explicitly empty one.
		if (isEmpty(dbName)) {
			// Without a foreign-key choice the database's own open path is used; with one,
			// enforcement is set as asked.
			if (foreignKeys == null) {
				return db.openDatabase();
			}
			return db.openDatabaseWithForeignKeys(foreignKeys.booleanValue());
		}
		// For a named file a null choice counts as true, because the expression short-circuits on
		// foreignKeys == null.
		return db.openNamedDatabase(dbName, foreignKeys == null || foreignKeys.booleanValue());
	}

	/** A database file opens and holds the mini app table. */
	public static boolean isDatabaseValid(ListDatabase db) {
		// Any failure while querying, such as a file without the mini app table, is caught and
		// reported as invalid rather than thrown.
		try {
			Cursor c = db.getAllMiniApps();
			boolean valid = c != null;
			// The cursor is closed at once because only its existence is tested; leaving it open
			// would keep database resources held.
			if (c != null) {
				c.close();
			}
			return valid;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The activity class that runs a screen with the given layout. Every layout runs in
	 * MabActivity; the cache override needs no other class.
	 */
	public static Class<?> activityClassFor(String layoutName, boolean useCacheOverride) {
		return MabActivity.class;
	}

	/**
	 * Opens a screen of a mini app in MabActivity. The arguments become the extras that
	 * MabActivity reads: icon path (EX_ICRESPTH), app name (EX_MANAME), app id (EX_MAID), start
	 * screen (EX_SSID), screen (EX_SID), layout name (EX_LNAME), the intent flags, the module to
	 * open (EX_NSMODID), one-of-many (EX_IISONEOFMANY), the transition animations, module type
	 * (EX_NSMODTYPE), item (EX_NSITEMID), view set base (EX_VSBASEID), inherited properties
	 * (EX_INHPROPS), install prompt (EX_APK), icon string (EX_ICSTR), module reload (EX_RCR),
	 * design mode (EX_STRTDMODE), user level (EX_ISUSRLVL), filter item (EX_FILTITEMID), log
	 * request (EX_LOG_REQ), migration (EX_MIG), design mode with highlights (EX_STRTDMODE and
	 * EX_HL) and end of design mode (EX_ENDDMODE). With requireScreen, nothing starts unless a
	 * screen and a layout are given. Returns whether the screen was started.
	 */
	public static boolean launchScreen(Activity activity, String iconPath, String appName, long appId,
			int startScreenId, int screenId, String layoutName, int intentFlags, int moduleId,
			boolean oneOfMany, int enterAnim, int exitAnim, int moduleType, long itemId,
			long viewSetBaseId, Bundle inheritedProperties, boolean installPrompt, String iconString,
			boolean reloadModules, boolean designMode, boolean userLevel, boolean requireScreen,
			long filterItemId, boolean loginRequest, boolean migrate, boolean designHighlights,
			boolean endDesignMode) {
		// A null activity returns false before any intent is built, so callers can pass a screen
		// that has already gone.
		if (activity == null) {
			return false;
		}
		// Math.max lets either id count: start 0 with screen 5 passes, while both 0 or below
		// fails. An empty or null layout name also fails.
		if (requireScreen && (Math.max(startScreenId, screenId) <= 0 || isEmpty(layoutName))) {
			return false;
		}
		// activityClassFor returns MabActivity whatever the layout, so every screen runs in the
		// same activity class.
		Intent intent = new Intent(activity, activityClassFor(layoutName, false));
		// setFlags replaces all flags on the intent, so intentFlags must hold every flag the
		// caller wants.
		intent.setFlags(intentFlags);
		intent.putExtra("EX_ICRESPTH", iconPath);
		intent.putExtra("EX_MANAME", appName);
		intent.putExtra("EX_MAID", appId);
		intent.putExtra("EX_SSID", startScreenId);
		intent.putExtra("EX_SID", screenId);
		intent.putExtra("EX_LNAME", layoutName);
		// ModuleListFragment opens an item on the one-panel layout with the item at moduleId's place
		// and the module that shows it (its nick id, -3 without a reference) at itemId's place.
		// MabActivity.onSelected opens a module on a screen of its own (the no-banner layout) with
		// the module's own list item at itemId's place: not an item to show, but the list that the
		// module shows there anyway (MabActivity.loadModule), so it is not sent.
		boolean itemScreen = ListEngineConfig.PANEL_LAYOUT_NAME.equals(layoutName);
		// For the one-panel item screen the two ids change places. With moduleId 12 and itemId 7,
		// EX_NSMODID gets 7 and EX_NSITEMID gets 12 widened to long. The no-banner module screen
		// always gets -1 as its item, and any other layout gets itemId as passed.
		boolean moduleScreen = ListEngineConfig.PANEL_NO_BANNER_LAYOUT_NAME.equals(layoutName);
		// On the item screen the long item id is narrowed to the int extra that EX_NSMODID holds.
		intent.putExtra("EX_NSMODID", itemScreen ? (int) itemId : moduleId);
		intent.putExtra("EX_IISONEOFMANY", oneOfMany);
		intent.putExtra("EX_NSMODTYPE", moduleType);
		intent.putExtra("EX_NSITEMID", itemScreen ? moduleId : moduleScreen ? -1L : itemId);
		intent.putExtra("EX_VSBASEID", viewSetBaseId);
		if (inheritedProperties != null) {
			intent.putExtra("EX_INHPROPS", inheritedProperties);
		}
		intent.putExtra("EX_APK", installPrompt);
		intent.putExtra("EX_ICSTR", iconString);
		intent.putExtra("EX_RCR", reloadModules);
		// Highlights imply design mode, so EX_STRTDMODE is true whenever designHighlights is true,
		// even if designMode is false.
		intent.putExtra("EX_STRTDMODE", designMode || designHighlights);
		intent.putExtra("EX_HL", designHighlights);
		intent.putExtra("EX_ISUSRLVL", userLevel);
		intent.putExtra("EX_FILTITEMID", filterItemId);
		intent.putExtra("EX_LOG_REQ", loginRequest);
		intent.putExtra("EX_MIG", migrate);
		intent.putExtra("EX_ENDDMODE", endDesignMode);
		// If no activity can be resolved, false is returned before any transition is set.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		// The transition override must follow startActivity to apply to this launch; it is skipped
		// when both animations are 0, which keeps the system's default transition.
		if (enterAnim != 0 || exitAnim != 0) {
			activity.overridePendingTransition(enterAnim, exitAnim);
		}
		return true;
	}

	/** Shows the intro slides (request 19) and records that they were seen. */
	public static void launchAppIntro(Activity activity, boolean lightTheme) {
		// The seen flag is committed before the slides start, so the intro counts as seen once it
		// has been launched, whatever the user does in the slides.
		prefs().edit().putBoolean(IntroPrefs.APP_INTRO, true).commit();
		startSlides(activity, GuideItem.buildIntroItems(), lightTheme, 19);
	}

	/** Shows the content slides (request 20) and records that they were seen. */
	public static void launchContentIntro(Activity activity, boolean lightTheme) {
		prefs().edit().putBoolean(IntroPrefs.CONTENT_INTRO, true).commit();
		startSlides(activity, GuideItem.buildContentItems(), lightTheme, 20);
	}

	private static void startSlides(Activity activity, List<GuideItem> slides, boolean lightTheme, int requestCode) {
		Intent intent = new Intent(activity, MabActivityAppIntro.class);
		// A fresh ArrayList is put so the extra goes in as a Serializable list, whatever list type
		// the GuideItem builder returned.
		intent.putExtra("EX_SL", new ArrayList<GuideItem>(slides));
		// A light theme maps to MODE_FIRST and a dark one to MODE_SECOND, the same meaning
		// themeVariant gives those values.
		intent.putExtra("EX_LT_THM_OVRIDE", lightTheme ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
		// The slides report back through onActivityResult with request code 19 for the app intro
		// or 20 for the content intro.
		activity.startActivityForResult(intent, requestCode);
	}

	/** Opens the video tutorials in the browser or the YouTube app. */
	public static void openVideoTutorials(Context context) {
		openUrl(context, context.getString(R.string.mab_video_tutorials_url));
	}

	/** Opens this app's page in the store, or its web page when no store app is there. */
	public static void openPlayStore(Context context) {
		// The market scheme needs a store app; when none handles it, ActivityNotFoundException
		// sends the user to the web page of the same package instead.
		Intent intent = getStoreIntent(context);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
		}
	}

	public static Intent getStoreIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// NEW_TASK is added because the context may not be an activity, and starting an activity
		// from a non-activity context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** The Facebook app opens a page through its own scheme; without it the web address is kept. */
	public static String resolveFacebookUrl(String pageUrl) {
		try {
			// getPackageInfo is used only as a presence test: it throws NameNotFoundException when
			// the app is not installed, and the page address is then returned unchanged.
			AppContextProvider.getAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			// The page address is appended as it is, without URL encoding, after the app's own
			// scheme prefix.
			return "fb://facewebmodal/f?href=" + pageUrl;
		} catch (PackageManager.NameNotFoundException e) {
			return pageUrl;
		}
	}

	/** Opens the system settings page of this app (to grant a permission denied before). */
	public static void openAppSettings(Activity activity) {
		// The "package" URI names this app, so the settings screen opens on this app's details
		// page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/** Opens the Drive app, or Drive in the browser. */
	public static void openDriveApp(Activity activity) {
		// getLaunchIntentForPackage returns null when the Drive app is not installed; that null
		// chooses the browser path.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
		if (intent != null) {
			activity.startActivity(intent);
		} else {
			openUrl(activity, "https://drive.google.com/");
		}
	}

	/** Picks a contact; the result comes back to the activity with request code 1. */
	public static void pickContact(Activity activity) {
		// Picking from the e-mail data URI means the result row is a contact's e-mail entry, not
		// the contact itself; the caller reads it in onActivityResult with code 1.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		try {
			activity.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showShortToast(activity, activity.getString(R.string.mab_general_no_app_found));
		}
	}

	/** Opens an attachment (a local path, a cached Drive file or a web address) in a viewer. */
	public static void openAttachment(Context context, String path) {
		if (isEmpty(path)) {
			return;
		}
		Uri uri;
		// A Drive id is served only from its cached copy in the files folder; nothing is
		// downloaded here, so a file not yet cached opens a path that does not exist.
		if (DialogUtils.isDriveId(path)) {
			uri = toFileUri(getCacheFolder(context, false) + DialogUtils.driveFileName(path));
		} else if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("content:")) {
			uri = Uri.parse(path);
		} else {
			uri = toFileUri(path);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type comes from the extension of the URI text; an unknown extension gives
		// "application/octet-stream", which lets the system offer any viewer.
		intent.setDataAndType(uri, mimeTypeOf(uri.toString()));
		// The read grant lets the receiving app open content URIs it could not read on its own;
		// NEW_TASK is needed when context is not an activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showShortToast(context, context.getString(R.string.mab_general_no_app_found));
		} catch (RuntimeException e) {
			// A file URI may not be handed to other apps on newer systems.
			DialogUtils.showShortToast(context, context.getString(R.string.mab_general_no_app_found));
		}
	}

	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalizeUrl(url)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showShortToast(context, context.getString(R.string.mab_general_no_app_found));
		}
	}

	/**
	 * Tag of a module fragment and of the property dialog of that module (property level 0): the
	 * module id, as MabActivity.loadModule tags the fragment.
	 */
	public static String getModuleFragmentTag(long moduleId) {
		// The tag is the decimal id, for example 42 gives "42", matching the tag
		// MabActivity.loadModule gives the module's fragment, so findFragmentByTag finds either
		// one.
		return String.valueOf(moduleId);
	}

	/** Tag of the app properties dialog (property level 1). */
	public static String getAppFragmentTag() {
		return "MAB_APP_PROPERTIES";
	}

	/** Tag of the screen properties dialog (property level 2). */
	public static String getScreenFragmentTag() {
		return "MAB_SCREEN_PROPERTIES";
	}

	/** Tag of the plain dialogs shown over a screen. */
	public static String getDialogTag() {
		return "MAB_DIALOG";
	}

	public static String getRenameDialogTag() {
		return "MAB_RENAME_SCREEN";
	}

	public static String getScreenListTag() {
		return "MAB_SCREEN_LIST";
	}

	public static String getMenuItemListTag() {
		return "MAB_MENU_ITEMS";
	}

	public static String getRegistrationTag() {
		return "MAB_REGISTRATION";
	}

	/** Tag of the fragment that gets the results of request 3 (image picking). */
	public static String getActiveFragmentTag() {
		return "MAB_ACTIVE";
	}

	/** Tag of the fragment that listens to a screen rename. */
	public static String getCurrentFragmentTag() {
		return "MAB_CURRENT";
	}

	/**
	 * Classes of each module group, in the order of R.array.mab_module_group_names. A module
	 * type falls into the group of the most derived class that it extends.
	 */
	private static final Class<?>[][] MODULE_GROUP_CLASSES = {
		{ModuleListFragment.class, ItemEditFragment.class, TodoCalendarDialog.class, GridFragment.class,
				ListEngineTableFragment.class},
		{SlideshowFragment.class, BaseAudioListFragment.class, AttachmentFragment.class, ImageListItem.class,
				VideoPlayerFragment.class, YoutubeModule.class},
		{PdfPagerModule.class, PdfViewFragment.class, MemoPadFragment.class, ListItemBase.class},
		{WebBrowserFragment.class, WebPageModule.class, WebPage.class, BrowserFragment2.class, RssFeedFragment.class},
		{ButtonModuleFragment.class, ToolbarModule.class, ButtonActionsModule.class, ScreenAggregatorFragment.class},
		{BaseModuleFragment.class, ListItemEditFragment.class, BaseMapFragment.class, MapImagePage.class,
				DrawingFragment.class},
		{GroupChatFragment.class, AdvertiserUserListFragment.class, BaseNotificationsFragment.class}
	};

	/** The class that shows a module type, null for an unknown type. */
	static Class<?> moduleClass(int moduleType) {
		// Types below 0 or beyond the table, such as -99999, give null, which the callers below
		// treat as an unknown or unavailable type.
		Class<?>[] classes = ModuleLayoutTable.moduleViewClasses;
		return moduleType >= 0 && moduleType < classes.length ? classes[moduleType] : null;
	}

	static boolean isModuleOf(int moduleType, Class<?> base) {
		// True for the class itself or any subclass, because isAssignableFrom covers both.
		Class<?> c = moduleClass(moduleType);
		return c != null && base.isAssignableFrom(c);
	}

	/** The group index of a module type (see MODULE_GROUP_CLASSES), -1 for an unknown type. */
	static int moduleGroupOf(int moduleType) {
		// An unknown type is -1, so getModuleTypeIdsForGroup never puts it in any group.
		Class<?> c = moduleClass(moduleType);
		if (c == null) {
			return -1;
		}
		// A type that matches none of the listed classes lands in the second-to-last group, index
		// 5 with the seven rows above.
		int group = MODULE_GROUP_CLASSES.length - 2;
		int bestDepth = -1;
		// Every listed class the module class extends is a candidate, and the deepest one wins.
		// For a class matching a group-5 base of depth 3 and a group-0 base of depth 4, the result
		// is 0. Because the comparison is strict, a tie keeps the earlier group.
		for (int g = 0; g < MODULE_GROUP_CLASSES.length; g++) {
			for (Class<?> base : MODULE_GROUP_CLASSES[g]) {
				if (base.isAssignableFrom(c)) {
					int depth = 0;
					// Depth counts the base and each superclass up to Object; a class that
					// directly extends Object counts 2.
					for (Class<?> s = base; s != null; s = s.getSuperclass()) {
						depth++;
					}
					if (depth > bestDepth) {
						bestDepth = depth;
						group = g;
					}
				}
			}
		}
		return group;
	}

	/** Creates the fragment of a module type; an unknown type gets an empty module. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T createModuleFragment(int moduleType, boolean retain, boolean asDialog) {
		// newInstance needs a public no-argument constructor. Any failure, including a class that
		// is not a Fragment, is caught and gives the empty NoOpModuleFragment, so callers always
		// get a fragment.
		Class<?> c = moduleClass(moduleType);
		Fragment fragment;
		try {
			fragment = c != null ? (Fragment) c.newInstance() : new NoOpModuleFragment();
		} catch (Exception e) {
			fragment = new NoOpModuleFragment();
		}
		// asDialog matters only for dialog fragments; for other fragments it is ignored.
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).setShowsDialog(asDialog);
		}
		fragment.setRetainInstance(retain);
		// The cast to T is unchecked, so a caller expecting the wrong fragment type gets a
		// ClassCastException at its own call site, not here.
		return (T) fragment;
	}

	/** The module types of a group of the module picker, in type order. */
	public static int[] getModuleTypeIdsForGroup(int group) {
		// Every known type is placed by moduleGroupOf, so the list is in ascending type order and
		// leaves out unknown types.
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (int t = 0; t < ModuleLayoutTable.moduleViewClasses.length; t++) {
			if (moduleGroupOf(t) == group) {
				types.add(Integer.valueOf(t));
			}
		}
		int[] result = new int[types.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = types.get(i).intValue();
		}
		return result;
	}

	public static String getGroupName(Context context, int group) {
		// A group outside the string array, including -1, gives "" rather than an index error.
		String[] names = context.getResources().getStringArray(R.array.mab_module_group_names);
		return group >= 0 && group < names.length ? names[group] : "";
	}

	public static String getGroupDescription(Context context, int group) {
		String[] descs = context.getResources().getStringArray(R.array.mab_module_group_descs);
		return group >= 0 && group < descs.length ? descs[group] : "";
	}

	/** The help text of a module group: its description followed by the names of its modules. */
	public static String getModuleGroupHelpText(Context context, int group) {
		// The result starts with the description and adds one "\n- name" line per type. A type
		// with no entry in mab_module_names is skipped, so the help text never fails on a short
		// array.
		StringBuilder b = new StringBuilder(getGroupDescription(context, group));
		String[] names = context.getResources().getStringArray(R.array.mab_module_names);
		for (int type : getModuleTypeIdsForGroup(group)) {
			if (isModuleAvailable(type) && type < names.length) {
				b.append(LINE_BREAK).append("- ").append(names[type]);
			}
		}
		return b.toString();
	}

	/** A module type can be placed when a class shows it. */
	public static boolean isModuleAvailable(int moduleType) {
		return moduleClass(moduleType) != null;
	}

	/** Modules that show a list of items; their selected item is tracked per slot. */
	public static boolean isListModuleType(int moduleType) {
		return isModuleOf(moduleType, ModuleListFragment.class);
	}

	/** Modules that edit one record. */
	public static boolean isRecordModuleType(int moduleType) {
		return isModuleOf(moduleType, ItemEditFragment.class);
	}

	public static boolean isAggregatorModule(int moduleType) {
		return isModuleOf(moduleType, ScreenAggregatorFragment.class);
	}

	/** Modules opened over the current screen rather than on a screen of their own. */
	public static boolean isStandaloneType(int moduleType) {
		// -99999 is answered at once; it has no class anyway, so it would also come out standalone
		// through the class checks. Any type that is neither a list module nor an aggregator
		// counts as standalone.
		return moduleType == -99999 || !(isListModuleType(moduleType) || isAggregatorModule(moduleType));
	}

	/**
	 * Modules that properties 170 and 180 may target: ItemEditFragment saves new items under the
	 * chosen module's list item, and TodoCalendarDialog opens it as a ModuleListFragment.
	 */
	public static boolean isToggleableModuleType(int moduleType) {
		return isListModuleType(moduleType);
	}

	/** Modules that can be coupled to another module and follow its selection. */
	public static boolean isCoupleableModuleType(int moduleType) {
		return isListModuleType(moduleType) || isRecordModuleType(moduleType);
	}

	/** Modules whose record can be submitted. */
	public static boolean isSubmittableModuleType(int moduleType) {
		return isRecordModuleType(moduleType);
	}

	/** Records of a shared module type are kept in the shared list, not under the item. */
	public static boolean isSharedType(int moduleType) {
		return isModuleOf(moduleType, GroupChatFragment.class);
	}

	/** Web and video modules hold views that a cached layout cannot restore. */
	public static boolean requiresCacheOverride(int moduleType) {
		return isModuleOf(moduleType, WebBrowserFragment.class) || isModuleOf(moduleType, WebPageModule.class)
				|| isModuleOf(moduleType, VideoPlayerFragment.class);
	}

	/**
	 * The type of the module that ItemEditFragment places for a new record (ListDatabase.placeModule
	 * stores it as the module type): the type of the module it was made in.
	 */
	public static int getModuleSortOrder(int moduleType) {
		return moduleType;
	}

	/**
	 * The message shown when a module type cannot be placed in a layout (a list that scrolls
	 * inside a table cell), or null when it can.
	 */
	public static String getFormClass(Context context, int moduleType, int layoutCode) {
		// A list module in a table layout (codes 1 to 7) is refused with the message; in a wrap
		// layout such as 8 this returns null, and getBackupWarning asks instead.
		if (isTableLayoutCode(layoutCode) && isListModuleType(moduleType)) {
			return context.getString(R.string.mab_layout_module_not_allowed);
		}
		return null;
	}

	/**
	 * The question asked when a module type may not fit a layout (a list in a wrap-content slot),
	 * or null when it fits.
	 */
	public static String getBackupWarning(Context context, int moduleType, int layoutCode) {
		// This only warns: a list module in codes 8, 9, 11 or 12 gets the question, while other
		// layouts and module types get null.
		if (isWrapLayoutCode(layoutCode) && isListModuleType(moduleType)) {
			return context.getString(R.string.mab_layout_module_fallback);
		}
		return null;
	}

	/** Shows the message of getFormClass. */
	public static void showFormClass(FragmentManager manager, Context context, String message) {
		// The dialog is shown under the general dialog tag, so it stands in for any other dialog
		// using that tag in the same manager.
		ConfirmDialogBase dialog = new ConfirmDialogBase(context.getString(R.string.help_item_mab_layout_title), message, null, 0, 0L, false);
		dialog.show(manager, getDialogTag());
	}

	/** Asks the question of getBackupWarning; the listener gets the answer. */
	public static void showConfirmDialog(Activity activity, ConfirmDialogBase.ConfirmListener listener, String message) {
		DialogUtils.showConfirmDialog(message, activity, false, listener, true);
	}

	/** Opens the property dialog of a screen (property level 2) under the screen tag. */
	public static void showScreenProperties(long appId, int screenId, int layoutResId, FragmentManager manager,
			boolean recreateOnSave, boolean customList) {
		// Level 2 selects the screen properties. The arguments are set before show so that the
		// dialog can read ARGRECREATEACTIVITYONSAVE when it is created.
		PropertiesDialog dialog = new PropertiesDialog(2);
		Bundle args = new Bundle();
		args.putBoolean("ARGRECREATEACTIVITYONSAVE", recreateOnSave);
		dialog.setArguments(args);
		dialog.setMiniAppId(appId);
		dialog.setScreenId(screenId);
		dialog.setPickerScreenId(layoutResId);
		dialog.setListMode(customList);
		dialog.setShowsDialog(true);
		dialog.show(manager, getScreenFragmentTag());
	}

	/** A module record id that has no row yet. */
	public static boolean isNewRecordId(long recordId) {
		// Zero and negative ids both count as new, so a record id is real only when it is 1 or
		// more.
		return recordId <= 0L;
	}

	/** Position of a layout resource in the panel layout tables, -1 if it is in neither. */
	static int layoutIndex(int layoutResId) {
		// The same index reads both tables, so PANEL_EMBEDDED_LAYOUTS must be at least as long as
		// PANEL_ACTIVITY_LAYOUTS and hold the embedded form at each activity layout's position.
		for (int i = 0; i < ListEngineConfig.PANEL_ACTIVITY_LAYOUTS.length; i++) {
			if (ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[i] == layoutResId
					|| ListEngineConfig.PANEL_EMBEDDED_LAYOUTS[i] == layoutResId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The layout code (0 to 12, see ListEngineConfig.LAYOUT_GROUPS) of a panel layout resource,
	 * -1 for any other resource. Both the activity and the embedded form give the same code.
	 */
	public static int getLayoutType(int layoutResId, boolean embedded) {
		// Because layoutIndex matches either table, embedded is not needed: the activity and
		// embedded forms at index i both return LAYOUT_CATEGORY_MAP[i], and any other resource
		// returns -1.
		int i = layoutIndex(layoutResId);
		return i == -1 ? -1 : ListEngineConfig.LAYOUT_CATEGORY_MAP[i];
	}

	/** The layout has a field configuration of its own (it is one of the panel layouts). */
	public static boolean hasLayoutConfig(int layoutResId) {
		return layoutIndex(layoutResId) != -1;
	}

	/** The layout resources with a layout code, in table order. */
	public static int[] getLayoutIds(int layoutCode) {
		// Only the activity form of each matching layout is returned, in table order.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < ListEngineConfig.LAYOUT_CATEGORY_MAP.length; i++) {
			if (ListEngineConfig.LAYOUT_CATEGORY_MAP[i] == layoutCode) {
				ids.add(Integer.valueOf(ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[i]));
			}
		}
		return toIntArray(ids);
	}

	/** Display name of a layout resource: its resource name without prefix, e.g. "2 equal panels". */
	public static String getLayoutName(Context context, int layoutResId) {
		// Resource id 0 means no layout and gives "" without a lookup; an id with no resource also
		// gives "".
		if (layoutResId == 0) {
			return "";
		}
		String name;
		try {
			name = context.getResources().getResourceEntryName(layoutResId);
		} catch (Resources.NotFoundException e) {
			return "";
		}
		// The first matching prefix is removed and the loop stops, so "mab_" is tried last and
		// never cuts "mab_activity_" short: "mab_activity_two_panels" gives "two panels".
		for (String prefix : new String[]{"mab_activity_", "mab_embedded_", "mab_"}) {
			if (name.startsWith(prefix)) {
				name = name.substring(prefix.length());
				break;
			}
		}
		return name.replace('_', ' ');
	}

	/** Table layouts (codes 1 to 7): the slots sit in table cells. */
	static boolean isTableLayoutCode(int layoutCode) {
		return layoutCode >= 1 && layoutCode <= 7;
	}

	/** Layouts whose slots wrap their content (codes 8, 9, 11 and 12). */
	static boolean isWrapLayoutCode(int layoutCode) {
		return layoutCode == 8 || layoutCode == 9 || layoutCode == 11 || layoutCode == 12;
	}

	/** The layout of the current screen is a panel layout. */
	public static boolean isPanelScreen(int layoutResId) {
		// A resource with no layout code passes -1 to isPanelLayoutId.
		return ListEngineConfig.isPanelLayoutId(getLayoutType(layoutResId, false));
	}

	/** The slots of the layout sit inside parent rows or columns (the table layouts). */
	public static boolean hasParentLayout(int layoutResId) {
		return isTableLayoutCode(getLayoutType(layoutResId, false));
	}

	/** An embedded layout resource of a panel layout is run as the activity layout. */
	public static int resolveLayoutId(int layoutResId) {
		// A resource in the embedded table is swapped for the activity layout at the same index;
		// every other resource comes back unchanged.
		for (int i = 0; i < ListEngineConfig.PANEL_EMBEDDED_LAYOUTS.length; i++) {
			if (ListEngineConfig.PANEL_EMBEDDED_LAYOUTS[i] == layoutResId) {
				return ListEngineConfig.PANEL_ACTIVITY_LAYOUTS[i];
			}
		}
		return layoutResId;
	}

	/** The layout picker runs under the default activity layout. */
	public static boolean isSelectorLayout(String layoutName) {
		return ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME.equals(layoutName);
	}

	/** A layout name with no layout resource behind it. */
	public static boolean isUnavailableLayout(String layoutName) {
		// The name is looked up as a layout resource; an empty name or a name with no such
		// resource counts as unavailable.
		return isEmpty(layoutName) || DialogUtils.getResourceId(AppContextProvider.getAppContext(), layoutName, "layout") == 0;
	}

	/** Screens of the layout picker and of single modules are left out of screen lists. */
	public static boolean isExcludedLayout(String layoutName) {
		return isSelectorLayout(layoutName) || ListEngineConfig.PANEL_NO_BANNER_LAYOUT_NAME.equals(layoutName);
	}

	/** A slot holds a layout selection (the unset value is -1). */
	public static boolean isSlotSet(int layoutSelection) {
		return layoutSelection >= 0;
	}

	/** A slot whose selected layout wraps its content and must be measured again. */
	public static boolean isSpecialLayout(int layoutSelection) {
		// The slot's selection value is compared with the wrap layout codes directly: 8 gives
		// true, 3 gives false, and the unset -1 gives false through isSlotSet.
		return isSlotSet(layoutSelection) && isWrapLayoutCode(layoutSelection);
	}

	/**
	 * The input kind of a property code: the index into ListEngineConfig.PROPERTY_INPUT_LAYOUTS
	 * (0 text, 2 colour, 3 checkbox, 11 screen id, 13 and 34 module, 17 article insert, 20
	 * divider, 38 user group …), -1 for an unknown code.
	 */
	public static int getPropertyType(int propertyCode) {
		// Codes below 0 or beyond OPTION_INDEX_MAP give -1 instead of an index error.
		return propertyCode >= 0 && propertyCode < ListEngineConfig.OPTION_INDEX_MAP.length
				? ListEngineConfig.OPTION_INDEX_MAP[propertyCode] : -1;
	}

	/** The stored data type of an input kind: 0 text, 1 integer, 2 boolean. */
	public static int getFieldType(int inputKind) {
		// An input kind outside FLAG_ARRAY, including the -1 of an unknown property, gives -1.
		return inputKind >= 0 && inputKind < ListEngineConfig.FLAG_ARRAY.length
				? ListEngineConfig.FLAG_ARRAY[inputKind] : -1;
	}

	/** The stored data type of a property code: 0 text, 1 integer, 2 boolean. */
	public static int getPropertyDataType(int propertyCode) {
		// Two table lookups in a row. A code whose OPTION_INDEX_MAP entry is 3, the checkbox kind,
		// gives FLAG_ARRAY[3]; an unknown code gives -1 through both steps.
		return getFieldType(getPropertyType(propertyCode));
	}

	/** A known property code, -1 otherwise. */
	public static int getTypeCode(int propertyCode) {
		// The code comes back unchanged when OPTION_INDEX_MAP knows it, so this works as a
		// validity filter.
		return getPropertyType(propertyCode) == -1 ? -1 : propertyCode;
	}

	/** The property codes of an input kind, e.g. 17 gives every article insert property. */
	public static ArrayList<Integer> getTypeIds(int inputKind) {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		// The whole table is scanned, so the codes come back in ascending order.
		for (int code = 0; code < ListEngineConfig.OPTION_INDEX_MAP.length; code++) {
			if (ListEngineConfig.OPTION_INDEX_MAP[code] == inputKind) {
				codes.add(Integer.valueOf(code));
			}
		}
		return codes;
	}

	/** The layout that edits a property code. */
	public static int getPropertyLayout(int propertyCode) {
		int kind = getPropertyType(propertyCode);
		// An unknown code falls back to kind 0, the text input layout, so every code gets an
		// editor.
		return ListEngineConfig.PROPERTY_INPUT_LAYOUTS[kind == -1 ? 0 : kind];
	}

	/** The property has a fixed option list. */
	public static boolean hasOptions(int propertyCode) {
		return ListEngineConfig.getOptionsArrayResId(propertyCode) != -1;
	}

	/** The properties of an input kind that the properties picker offers. */
	public static boolean isSelectableCategory(int inputKind) {
		// VISIBLE_PROPERTY_CODES is compared with input kinds here, not with property codes; a
		// linear scan is enough for a short table.
		for (int kind : ListEngineConfig.VISIBLE_PROPERTY_CODES) {
			if (kind == inputKind) {
				return true;
			}
		}
		return false;
	}

	/** The property code is shown in an expandable row. */
	public static boolean isVisibleCode(int propertyCode) {
		return isSelectableCategory(getPropertyType(propertyCode));
	}

	/** The properties of a mini app. */
	public static int[] getAppPropertyTypes() {
		// A copy is returned so that callers cannot change the shared config table.
		return ListEngineConfig.PROPERTY_KEY_CODES.clone();
	}

	/**
	 * The properties of a screen whose layout has no configuration of its own; with browsable
	 * (168, MabActivityHiLevel) and the properties the screen shows (179, ExpandableRow).
	 */
	public static int[] getDefaultScreenPropertyTypes() {
		// The order is the divider codes, then the split codes, then 168 and 179; the field order
		// methods below keep this order.
		return concat(ListEngineConfig.DIVIDER_CODES, ListEngineConfig.SPLIT_CODES, new int[] {168, 179});
	}

	/** Screens with a panel layout have properties for their slots. */
	public static boolean hasScreenSpecificProperties(int layoutResId) {
		return hasLayoutConfig(layoutResId);
	}

	/**
	 * The properties of a screen with a panel layout: the divider and split codes, then the
	 * alignment, spacing and border codes of every slot (four slots for the table layouts,
	 * three otherwise).
	 */
	public static int[] getScreenPropertyTypes(int layoutResId, boolean compact) {
		// The full slot tables are used only for a table layout (codes 1 to 7) when not compact;
		// any other layout, including a resource with no code (-1), gets the short tables.
		boolean full = !compact && isTableLayoutCode(getLayoutType(layoutResId, false));
		return concat(getDefaultScreenPropertyTypes(),
				full ? ListEngineConfig.ALIGN_CODES_FULL : ListEngineConfig.ALIGN_CODES_SHORT,
				full ? ListEngineConfig.SPACING_CODES_FULL : ListEngineConfig.SPACING_CODES_SHORT,
				full ? ListEngineConfig.BORDER_CODES_FULL : ListEngineConfig.BORDER_CODES_SHORT);
	}

	/**
	 * The property codes that each module class reads: the cases of its onResult, onFlagResult and
	 * onNumberResult, and the module properties it reads from the database; a list module also reads
	 * its list's data fields, which the Data fields row (264) sets.
	 */
	private static final Object[][] MODULE_CLASS_CODES = {
			{ModuleListFragment.class, new int[] {2, 9, 82, 93, 98, 100, 107, 172, 178, 191, 193, 195, 205, 210, 212,
					213, 214, 215, 216, 217, 218, 239, 240, 241, 242, 243, 244, 245, 246, 247, 264, 267, 268, 269, 273, 274}},
			{ItemEditFragment.class, new int[] {0, 2, 34, 147, 170, 246, 270, 271, 272}},
			{ButtonActionsModule.class, new int[] {131, 203, 204}},
			{ButtonModuleFragment.class, new int[] {36, 44, 52, 53, 54, 55, 81, 82, 94, 181}},
			{ToolbarModule.class, new int[] {52, 53, 55, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72,
					73, 74, 75, 76, 77, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 182, 183, 184, 185, 186}},
			{ArticlePage.class, new int[] {43, 108, 109, 110, 111, 112, 113, 114, 115}},
			{AdvertiserUserListFragment.class, new int[] {219}},
			{AudioPlayerFragment.class, new int[] {107}},
			{BrowserFragment2.class, new int[] {169, 171}},
			{CategoryPageFragment.class, new int[] {174}},
			{DrawingFragment.class, new int[] {101, 102, 103}},
			{GroupChatFragment.class, new int[] {221, 222, 223, 224, 225, 226, 263}},
			{ImageAttachmentItem.class, new int[] {81}},
			{ImageListItem.class, new int[] {267}},
			{ListEngineTableFragment.class, new int[] {0, 2, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125}},
			{MemberAdGridItem.class, new int[] {81}},
			{MemoPadFragment.class, new int[] {0, 2, 5}},
			{PdfPagerModule.class, new int[] {93, 100, 193}},
			{PdfViewFragment.class, new int[] {196}},
			{PollModule.class, new int[] {134, 135}},
			{RegionalNewsFragment.class, new int[] {207, 208}},
			{RssFeedFragment.class, new int[] {49, 131, 167, 170, 173}},
			{SlideshowFragment.class, new int[] {2, 99, 252, 253, 254, 255, 256, 257, 258, 259, 261, 262, 275}},
			{StopwatchFragmentBase.class, new int[] {2}},
			{TimeZoneClockModule.class, new int[] {52, 78, 79}},
			{TimerFragment.class, new int[] {2}},
			{TodoCalendarDialog.class, new int[] {180}},
			{FacebookFragment.class, new int[] {201}},
			{TwitterLinkDialog.class, new int[] {200}},
			{UrlListWebPage.class, new int[] {188, 189}},
			{VideoPlayerFragment.class, new int[] {107, 211}},
			{WebBrowserFragment.class, new int[] {131}},
			{WebPage.class, new int[] {169}},
			{YoutubeModule.class, new int[] {133}}};

	/** The module type's class, or a class it extends, reads the property code (MODULE_CLASS_CODES). */
	static boolean readsProperty(int moduleType, int code) {
		// Every row whose class the module's class is or extends adds its codes, so a subclass
		// reads all the codes of every listed ancestor as well as its own.
		for (Object[] row : MODULE_CLASS_CODES) {
			if (isModuleOf(moduleType, (Class<?>) row[0]) && contains((int[]) row[1], code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The properties of a module type: the codes its class reads (readsProperty) that are not a
	 * mini app or screen property, and the title (4), which every module shows; of the button codes
	 * (as BaseModuleFragment sets styleKind) the screen to open (54) only for screen links, the
	 * linked module (81, 181) of a button only for item links, and the action target (kind 15) only
	 * for action buttons.
	 */
	public static int[] getModulePropertyTypes(int moduleType) {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		// Layout 0 has no layout code, so this is the default screen list plus the short slot
		// tables; these codes are kept out of every module's list.
		int[] screen = getScreenPropertyTypes(0, false);
		// The action target (kind 15) belongs to the action buttons alone: the types whose
		// ButtonActionsModule builds its action list (styleKind 3 and 4).
		boolean actions = moduleType == 27 || moduleType >= 103 && moduleType <= 105;
		boolean screenLinks = moduleType == 20 || moduleType == 22 || moduleType == 45 || moduleType == 46
				|| moduleType == 112 || moduleType == 113;
		// Only these types may show the linked module codes 81 and 181 when their class is a
		// button module; other button types drop both.
		boolean itemLinks = moduleType == 25 || moduleType == 26 || moduleType == 43 || moduleType == 44;
		// Code 4 is kept for every module. Any other code is kept when the class reads it and it
		// is not an app property. Then screen codes are dropped, action targets (kind 15) are kept
		// only for action types, 54 only for screen links, and 81 and 181 of button modules only
		// for item links. So a button type outside the screen links loses 54 even when its class
		// reads it.
		for (int code = 0; code < ListEngineConfig.OPTION_INDEX_MAP.length; code++) {
			if ((code == 4 || !contains(ListEngineConfig.PROPERTY_KEY_CODES, code) && readsProperty(moduleType, code))
					&& !contains(screen, code) && (actions || getPropertyType(code) != 15)
					&& (screenLinks || code != 54) && (itemLinks || !isModuleOf(moduleType, ButtonModuleFragment.class) || code != 81 && code != 181)) {
				codes.add(Integer.valueOf(code));
			}
		}
		return toIntArray(codes);
	}

	/** The link properties of a module type: those holding a screen id or a module target. */
	public static int[] getPropertyIds(int moduleType) {
		ArrayList<Integer> codes = new ArrayList<Integer>();
		// Only the codes kept by getModulePropertyTypes are looked at, so a link property the
		// module never offers is never returned.
		for (int code : getModulePropertyTypes(moduleType)) {
			int kind = getPropertyType(code);
			// Kinds 11, 13 and 34 are the screen id and module target inputs named in
			// getPropertyType's list.
			if (kind == 11 || kind == 13 || kind == 34) {
				codes.add(Integer.valueOf(code));
			}
		}
		return toIntArray(codes);
	}

	/** Drops unknown and repeated codes, keeping the order. */
	public static int[] filterProperties(int[] codes) {
		ArrayList<Integer> kept = new ArrayList<Integer>();
		if (codes != null) {
			// Null input gives an empty array. [7, 7, 3] gives [7, 3] when both codes are known,
			// and an unknown code such as -1 is dropped; the contains check is linear, which is
			// fine for short lists.
			for (int code : codes) {
				if (getPropertyType(code) != -1 && !kept.contains(Integer.valueOf(code))) {
					kept.add(Integer.valueOf(code));
				}
			}
		}
		return toIntArray(kept);
	}

	/** The codes in ascending order. */
	public static int[] sortProperties(int[] codes) {
		// The input is cloned before sorting, so the caller's array is never reordered; null gives
		// an empty array.
		int[] sorted = codes == null ? new int[0] : codes.clone();
		Arrays.sort(sorted);
		return sorted;
	}

	/** The field codes of an expandable row without a layout configuration, and its enabled flag (179). */
	public static int[] getDefaultFieldOrder() {
		// Code 179 is the row's enabled flag and always comes last, after the default screen
		// codes.
		return concat(getDefaultScreenPropertyTypes(), new int[] {179});
	}

	/** The field codes of an expandable row under a panel layout, and its enabled flag (179). */
	public static int[] getFieldOrder(int layoutResId, boolean compact) {
		// Same layout as getScreenPropertyTypes with the enabled flag 179 appended at the end.
		return concat(getScreenPropertyTypes(layoutResId, compact), new int[] {179});
	}

	public static int[] normalizeOrder(int[] codes) {
		// Same result as filterProperties: unknown and repeated codes are dropped and the first
		// occurrence keeps its place.
		return filterProperties(codes);
	}

	public static int[] sortCodes(int[] codes) {
		// Same result as sortProperties: an ascending copy, and an empty array for null.
		return sortProperties(codes);
	}

	/** The captions of the property codes in a comma separated list, joined by commas. */
	public static String getPropertyNames(Context context, String codeList) {
		// Each code indexes the caption array directly. For "4, x, 9" the result is caption 4, ",
		// ", caption 9, since "x" is dropped by parseIntList; codes outside the array are skipped
		// without a separator.
		String[] captions = context.getResources().getStringArray(R.array.mab_property_captions_fluid);
		StringBuilder b = new StringBuilder();
		for (Integer code : parseIntList(codeList)) {
			if (code.intValue() >= 0 && code.intValue() < captions.length) {
				if (b.length() > 0) {
					b.append(", ");
				}
				b.append(captions[code.intValue()]);
			}
		}
		return b.toString();
	}

	/** The numbers of a comma separated list; parts that are no number are skipped. */
	public static List<Integer> parseIntList(String list) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		if (list != null) {
			// Each part is trimmed before parsing, so " 3 " gives 3. An empty part, as in "1,,2",
			// throws NumberFormatException and is skipped, which gives [1, 2]; null gives an empty
			// list.
			for (String part : list.split(",")) {
				try {
					values.add(Integer.valueOf(part.trim()));
				} catch (NumberFormatException e) {
					// not a number
				}
			}
		}
		return values;
	}

	/**
	 * Default text of a property. Type 1 (mini app) reads ListEngineConfig.THEME_DEFAULT_VALUES
	 * by the position of the code in PROPERTY_KEY_CODES; modules and screens read
	 * PROPERTY_DEFAULT_VALUES, whose positions follow the toolbar, alignment, spacing, split and
	 * border code tables. Other codes default to "".
	 */
	public static String getDefaultPropertyText(int propertyCode, int type, Integer ownerId) {
		// For type 1 the app table is tried first, and THEME_DEFAULT_VALUES must run parallel to
		// PROPERTY_KEY_CODES. A code missing from it falls through to the module and screen table
		// below.
		if (type == 1) {
			int i = indexOf(ListEngineConfig.PROPERTY_KEY_CODES, propertyCode);
			if (i != -1) {
				return ListEngineConfig.THEME_DEFAULT_VALUES[i];
			}
		}
		// The combined table is rebuilt on each call. When a code appears in more than one part,
		// indexOf takes its first position, and a position past PROPERTY_DEFAULT_VALUES gives "".
		int i = indexOf(moduleDefaultCodes(), propertyCode);
		if (i != -1 && i < ListEngineConfig.PROPERTY_DEFAULT_VALUES.length) {
			return ListEngineConfig.PROPERTY_DEFAULT_VALUES[i];
		}
		return "";
	}

	public static boolean getDefaultPropertyBoolean(int propertyCode, int type, Integer ownerId) {
		// Only the exact text "true" counts; "True", "1" or "" give false.
		return "true".equals(getDefaultPropertyText(propertyCode, type, ownerId));
	}

	/** The default text as a number: a colour for "#…" values, 1 for "true", 0 when empty. */
	public static int getDefaultPropertyInteger(int propertyCode, int type, Integer ownerId) {
		// The text is read in this order: "#…" parses as a colour, "true" gives 1, and "12" gives
		// 12. "false", "" and any other text fail parseInt and give 0.
		String text = getDefaultPropertyText(propertyCode, type, ownerId);
		if (text.startsWith("#")) {
			return parseColorValue(text, 0);
		}
		if (text.equals("true")) {
			return 1;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int[] moduleDefaultCodes() {
		// The order of the parts fixes the positions that PROPERTY_DEFAULT_VALUES is read by, so
		// the two must change together.
		return concat(ListEngineConfig.TOOLBAR_KEY_CODES, ListEngineConfig.ALIGN_CODES_FULL,
				ListEngineConfig.ALIGN_CODES_SHORT, ListEngineConfig.SPACING_CODES_FULL,
				ListEngineConfig.SPACING_CODES_SHORT, ListEngineConfig.SPLIT_CODES,
				ListEngineConfig.BORDER_CODES_SHORT, ListEngineConfig.BORDER_CODES_FULL);
	}

	static int[] concat(int[]... parts) {
		// The total length is summed first, then each part is copied in turn: concat({1, 2}, {3})
		// gives {1, 2, 3}. A null part throws NullPointerException.
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] all = new int[n];
		int k = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, k, p.length);
			k += p.length;
		}
		return all;
	}

	static int indexOf(int[] values, int value) {
		// Returns the first match, so a repeated value always reports its earliest position.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	static boolean contains(int[] values, int value) {
		return indexOf(values, value) != -1;
	}

	static int[] toIntArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i).intValue();
		}
		return result;
	}

	/** The value of a message property in the form "name~~…": its first part. */
	public static String formatText(String value) {
		if (value == null) {
			return "";
		}
		// Only the text before the first separator is kept and trimmed: "Name ~~x~~y" gives
		// "Name", a value without a separator is trimmed whole, and null gives "".
		int i = value.indexOf(VALUE_SEPARATOR);
		return (i == -1 ? value : value.substring(0, i)).trim();
	}

	/** Theme colour keys, in the order of the rows of THEME_COLOURS. */
	private static final String[] THEME_KEYS = {
		"THEME TC", "THEME BG", "THEME TR",
		"THEME P1", "THEME P2", "THEME P3", "THEME P4", "THEME P5", "THEME P6", "THEME P7", "THEME P8"
	};

	/** Colours of the theme keys: the light theme, then the dark theme. */
	private static final int[][] THEME_COLOURS = {
		{0xFF212121, 0xFFFFFFFF, 0xFFF5F5F5,
				0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41},
		{0xFFFFFFFF, 0xFF212121, 0xFF303030,
				0xFF64B5F6, 0xFFEF9A9A, 0xFFA5D6A7, 0xFFFFCC80, 0xFFCE93D8, 0xFF80DEEA, 0xFFFFF59D, 0xFFBCAAA4}
	};

	/** App properties that hold the eight palette entries of a mini app. */
	private static final int[] PALETTE_PROPERTY_CODES = {37, 38, 39, 40, 41, 42, 136, 137};

	/**
	 * The theme (ListEngineConfig.MODE_FIRST light, MODE_SECOND dark) that a theme setting
	 * means. Any other value follows the app's light theme preference.
	 */
	public static int themeVariant(int themeMode) {
		// MODE_FIRST and MODE_SECOND pass through. Any other value, such as 0, reads the
		// "LightTheme" preference, and its false default means the dark theme.
		if (themeMode == ListEngineConfig.MODE_FIRST || themeMode == ListEngineConfig.MODE_SECOND) {
			return themeMode;
		}
		return defaultPrefs(null).getBoolean("LightTheme", false) ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
	}

	/** The colour of a theme key in a theme, 0 for an unknown key. */
	static int themeColour(String key, int themeMode) {
		// Row 0 of THEME_COLOURS is the light theme and row 1 the dark; column i belongs to
		// THEME_KEYS[i]. "THEME BG" in the dark theme gives THEME_COLOURS[1][1], and an unknown
		// key gives 0, the same int as Color.TRANSPARENT.
		for (int i = 0; i < THEME_KEYS.length; i++) {
			if (THEME_KEYS[i].equals(key)) {
				return THEME_COLOURS[themeVariant(themeMode) == ListEngineConfig.MODE_FIRST ? 0 : 1][i];
			}
		}
		return 0;
	}

	/**
	 * The colour of a colour setting: "#AARRGGBB" or "#RRGGBB", a theme key ("THEME TC", "THEME
	 * P1" …) in the given theme, or a palette entry ("PALETTE 1" …) of the mini app, which holds
	 * one of the former. An empty or unreadable value is transparent.
	 */
	public static int resolveColor(Context context, long appId, String value, int themeMode) {
		if (value == null) {
			return Color.TRANSPARENT;
		}
		value = value.trim();
		// "PALETTE 3" parses to 3 and becomes entry index 2 after subtracting 1; a number that
		// does not parse means transparent.
		if (value.startsWith(ListEngineConfig.PALETTE_KEY_PREFIX)) {
			int entry;
			try {
				entry = Integer.parseInt(value.substring(ListEngineConfig.PALETTE_KEY_PREFIX.length()).trim()) - 1;
			} catch (NumberFormatException e) {
				return Color.TRANSPARENT;
			}
			// The palette is read from the database on every call, so each palette colour costs
			// one database open.
			List<String> palette = getPaletteColors(context, appId);
			// Entry numbers outside 1 to 8 give transparent. An entry that is itself a palette key
			// is refused, so the recursion below goes at most one level and never loops.
			if (entry < 0 || entry >= palette.size() || palette.get(entry).startsWith(ListEngineConfig.PALETTE_KEY_PREFIX)) {
				return Color.TRANSPARENT;
			}
			// The entry is resolved as a theme key or colour text in the same theme mode.
			return resolveColor(context, appId, palette.get(entry), themeMode);
		}
		if (value.startsWith(ListEngineConfig.THEME_KEY_PREFIX)) {
			return themeColour(value, themeMode);
		}
		// Plain colour text goes to parseColorValue, which adds a missing "#", so "FF0000" and
		// "#FF0000" read alike.
		return parseColorValue(value, Color.TRANSPARENT);
	}

	/**
	 * A theme colour by number (0 text, 1 background, 2 table row, 3 to 10 the palette) or by
	 * colour resource id, in the given theme.
	 */
	public static int resolveColor(Context context, int colorKey, int themeMode) {
		// Numbers 0 to 10 index THEME_KEYS, following the number list in the doc above; any other
		// value is looked up as a colour resource.
		if (colorKey >= 0 && colorKey < THEME_KEYS.length) {
			return themeColour(THEME_KEYS[colorKey], themeMode);
		}
		try {
			return context.getResources().getColor(colorKey);
		} catch (Resources.NotFoundException e) {
			return Color.TRANSPARENT;
		}
	}

	/** A setting that is a plain number (a size or a padding) or else a colour setting. */
	public static int resolveSetting(Context context, long appId, String value, int themeMode) {
		// Catching Exception covers a null value too: trim throws NullPointerException,
		// resolveColor then gets null and returns transparent. "12" gives 12, and "#FF0000" is not
		// a number so it resolves as a colour.
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return resolveColor(context, appId, value, themeMode);
		}
	}

	static int parseColorValue(String value, int fallback) {
		if (isEmpty(value)) {
			return fallback;
		}
		try {
			// "#" is added only when missing. A colour name such as "red" becomes "#red", which
			// Color.parseColor refuses, so the fallback comes back.
			return Color.parseColor(value.startsWith("#") ? value : "#" + value);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/** The eight palette entries of a mini app (colours or theme keys). */
	public static ArrayList<String> getPaletteColors(Context context, long appId) {
		ArrayList<String> colours = new ArrayList<String>();
		ListDatabase db = new ListDatabase(context);
		try {
			// A null name opens the pending app's database when one is pending, so the palette
			// belongs to the database that is open now.
			openDatabase(db, null, null);
			for (int code : PALETTE_PROPERTY_CODES) {
				// Owner type 1 reads the mini app's properties, one text per palette code, in the
				// order of PALETTE_PROPERTY_CODES.
				colours.add(db.getPropertyText(appId, null, code, 1));
			}
			db.closeDatabase();
		} catch (Exception e) {
			// On any failure the partial list is dropped and the eight theme palette keys P1 to P8
			// (THEME_KEYS 3 to 10) are used, so callers always get eight entries.
			colours.clear();
			for (int i = 0; i < PALETTE_PROPERTY_CODES.length; i++) {
				colours.add(THEME_KEYS[3 + i]);
			}
		}
		return colours;
	}

	/** The default colour setting of a text (2) or background (1) property: its theme key. */
	public static String getDefaultColor(int propertyCode, int index, int alpha) {
		// Code 1 gives the background key and every other code the text colour key; index and
		// alpha do not change the result.
		return propertyCode == 1 ? ListEngineConfig.THEME_BACKGROUND_KEY : ListEngineConfig.THEME_TEXT_COLOR_KEY;
	}

	/** The colour setting follows the theme (it is a theme key). */
	public static boolean isThemeColor(String value) {
		return value != null && value.startsWith(ListEngineConfig.THEME_KEY_PREFIX);
	}

	/** "#AARRGGBB". */
	public static String colorToHex(int color) {
		// %08X prints all 32 bits with the alpha first: 0xFF112233 gives "#FF112233", a negative
		// int included.
		return String.format(Locale.US, "#%08X", color);
	}

	public static void setBackground(View view, Drawable drawable) {
		if (view != null) {
			view.setBackground(drawable);
		}
	}

	/** Sets a drawable resource as background, with a colour filter when one is given. */
	public static void setDrawableBackground(Context context, int drawableResId, View view, ColorFilter filter) {
		if (view == null) {
			return;
		}
		// Resource 0 clears the background instead of trying to load a drawable.
		if (drawableResId == 0) {
			view.setBackground(null);
			return;
		}
		// mutate() gives this view its own drawable state, so the colour filter does not tint
		// other views using the same resource, which share constant state otherwise.
		Drawable d = context.getResources().getDrawable(drawableResId).mutate();
		if (filter != null) {
			d.setColorFilter(filter);
		}
		view.setBackground(d);
	}

	/** Colours the background of a view with a colour setting of a mini app. */
	public static void applyBackground(View view, long appId, String value, int themeMode) {
		// A null value leaves the background as it is, while an unreadable value resolves to
		// transparent.
		if (view != null && value != null) {
			view.setBackgroundColor(resolveColor(view.getContext(), appId, value, themeMode));
		}
	}

	/** Colours the text of a view (or of the text views inside it) with a colour setting. */
	public static void applyTextStyle(View view, long appId, String value, int themeMode) {
		if (view == null || isEmpty(value)) {
			return;
		}
		int colour = resolveColor(view.getContext(), appId, value, themeMode);
		// Every text view found depth-first gets the colour, so buttons and labels inside a layout
		// all change at once.
		for (TextView tv : textViewsOf(view)) {
			tv.setTextColor(colour);
		}
	}

	/** Applies a text appearance style resource to a text view. */
	public static void applyTextStyle(View view, int unused, int styleResId) {
		if (styleResId != 0) {
			for (TextView tv : textViewsOf(view)) {
				// Every text view found under the view gets the appearance; style 0 changes
				// nothing.
				tv.setTextAppearance(tv.getContext(), styleResId);
			}
		}
	}

	/** Sets the text of a view (or of the first text view inside it); an edit field keeps its caret at the end. */
	public static void applyTextValue(View view, long ownerId, String value, int position) {
		List<TextView> views = textViewsOf(view);
		if (views.isEmpty()) {
			return;
		}
		// Only the first text view in layout order gets the text; a null value shows as "".
		TextView tv = views.get(0);
		tv.setText(value == null ? "" : value);
		if (tv instanceof EditText) {
			((EditText) tv).setSelection(tv.getText().length());
		}
	}

	/** Adds a text on a new line of an edit field. */
	public static void appendText(EditText field, long ownerId, String value, long listId) {
		if (field == null || isEmpty(value)) {
			return;
		}
		CharSequence current = field.getText();
		// An empty field gets the text as it is and a non-empty one gets a line break first: "a"
		// plus "b" gives "a\nb". The caret then moves to the end.
		field.append(current.length() == 0 ? value : LINE_BREAK + value);
		field.setSelection(field.getText().length());
	}

	/** Sets the text size of a view from a text size option (see ListEngineConfig.getTextSizeValue). */
	public static void applyFontSize(View view, int propertyCode, int value) {
		float size = ListEngineConfig.getTextSizeValue(propertyCode, value);
		// When the option table gives no size, a positive value of a property without an option
		// list is used directly as sp, so 18 gives 18 sp. A size of 0 or less changes nothing.
		if (size <= 0 && value > 0 && ListEngineConfig.getOptionsArrayResId(propertyCode) == -1) {
			size = value;
		}
		if (size > 0) {
			for (TextView tv : textViewsOf(view)) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			}
		}
	}

	/** Sets the typeface of a text view: a font file in the assets or a family name ("serif" …). */
	public static void applyFontFace(TextView view, long ownerId, String face, int style) {
		if (view == null || isEmpty(face)) {
			return;
		}
		Typeface typeface;
		// A name ending in .ttf or .otf is loaded from the assets; a font that fails to load
		// leaves the current typeface in place.
		if (face.endsWith(".ttf") || face.endsWith(".otf")) {
			try {
				typeface = Typeface.createFromAsset(view.getContext().getAssets(), face);
			} catch (RuntimeException e) {
				return;
			}
		} else {
			// Any other name is taken as a family name; Typeface.create gives the default font for
			// an unknown family instead of failing.
			typeface = Typeface.create(face, Typeface.NORMAL);
		}
		view.setTypeface(typeface);
	}

	/** The text views of a view: the view itself or those inside it, in layout order. */
	static List<TextView> textViewsOf(View view) {
		ArrayList<TextView> views = new ArrayList<TextView>();
		// Buttons and edit fields are TextViews too, so they are collected. Children are searched
		// depth-first, which fixes the order that applyTextValue and styleTabs index into.
		if (view instanceof TextView) {
			views.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				views.addAll(textViewsOf(group.getChildAt(i)));
			}
		}
		return views;
	}

	/** Colours the tabs of a tab strip: the selected one and the others. */
	public static void styleTabs(View indicator, int selected, int selectedColor, int color) {
		List<TextView> tabs = textViewsOf(indicator);
		// Tabs are counted across all text views found under the indicator, so selected must be
		// the position in that depth-first order.
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTextColor(i == selected ? selectedColor : color);
		}
	}

	public static void applyImage(ImageView view, Drawable drawable) {
		if (view != null) {
			view.setImageDrawable(drawable);
		}
	}

	/**
	 * Weak keys let a view's entry disappear once the view is garbage collected, so this map does
	 * not keep views alive.
	 */
	private static final Map<View, Boolean> blankImages = new WeakHashMap<View, Boolean>();

	/** Marks an image view as showing no image of its own (blank or a shared placeholder). */
	public static void setImageBlank(ImageView view, boolean blank) {
		if (view != null) {
			// isImageRecyclable reads this mark: true means the view's bitmap is not its own and
			// must not be recycled.
			blankImages.put(view, Boolean.valueOf(blank));
		}
	}

	/** Shows the shared placeholder picture in an image view (or clears it). */
	public static void showPlaceholder(Resources resources, ImageView view, boolean show) {
		if (view == null) {
			return;
		}
		if (show) {
			// One placeholder bitmap is shared by all views through AppPrefs; it is decoded again
			// only when it is missing or has been recycled.
			Bitmap placeholder = AppPrefs.getInstance().getPlaceholderBitmap();
			if (placeholder == null || placeholder.isRecycled()) {
				placeholder = BitmapFactory.decodeResource(resources, R.drawable.content_picture);
				AppPrefs.getInstance().setPlaceholderBitmap(placeholder);
			}
			view.setImageBitmap(placeholder);
		} else {
			view.setImageDrawable(null);
		}
		// The view is marked blank after both showing and clearing, so isImageRecyclable never
		// lets the shared placeholder be recycled.
		setImageBlank(view, true);
	}

	public static boolean hasBitmapDrawable(ImageView view) {
		if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		// Only a BitmapDrawable with a bitmap that is present and not recycled counts.
		return isBitmapUsable(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** The image view shows a bitmap of its own, which may be recycled. */
	public static boolean isImageRecyclable(ImageView view) {
		// A bitmap counts as recyclable only if it is not marked blank; a view never marked reads
		// null, which is not TRUE, so it counts as owning its bitmap.
		return hasBitmapDrawable(view) && !Boolean.TRUE.equals(blankImages.get(view));
	}

	public static boolean isBitmapUsable(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}

	public static void clickView(View view) {
		if (view != null) {
			view.performClick();
		}
	}

	public static void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/** A short blink that shows a tap on the view. */
	public static void flashView(View view) {
		if (view == null) {
			return;
		}
		// The view fades from full to 30% opacity over 150 ms and reverses once, about 300 ms in
		// all.
		AlphaAnimation blink = new AlphaAnimation(1.0f, 0.3f);
		blink.setDuration(150);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(1);
		view.startAnimation(blink);
	}

	/** A pulse that draws attention to a button. */
	public static void highlightButton(View view) {
		if (view == null) {
			return;
		}
		// Grows to 110% around the view's centre. A first pass plus 5 repeats of 400 ms each take
		// about 2.4 s, and the sixth pass runs in reverse, so the view ends at its normal size.
		ScaleAnimation pulse = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(400);
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setRepeatCount(5);
		view.startAnimation(pulse);
	}

	/** Colours the buttons of an alert dialog with the app's accent colour. */
	public static void styleDialog(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			// The accent comes from the app's blue colour resource, read with the dialog's own
			// context.
			int accent = alert.getContext().getResources().getColor(R.color.blue);
			for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				// getButton returns null for a button the dialog does not have, or before the
				// dialog is shown, so those are skipped.
				Button button = alert.getButton(which);
				if (button != null) {
					button.setTextColor(accent);
				}
			}
		}
	}

	/** A dialog fills the width of the screen. */
	public static void adjustDialog(Dialog dialog) {
		if (dialog != null && dialog.getWindow() != null) {
			// A dialog without a window yet is left alone. Otherwise the window fills the screen
			// width and keeps the height of its content.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** Hides the keyboard that a stopped dialog may leave open. */
	public static void onDialogStopped(Dialog dialog) {
		if (dialog == null || dialog.getWindow() == null) {
			return;
		}
		// hideSoftInputFromWindow needs a window token, taken from the focused view; with nothing
		// focused no keyboard is open, so nothing is done.
		View focus = dialog.getWindow().getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

	/** Pixels of a size in dp on this display. */
	public static float dpToPixels(Context context, float dp) {
		// Converts with the display's density; on a display with density 2, 16 dp gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** The orientation a device is held in when its screen is upright. */
	public static int getNaturalOrientation(Activity activity) {
		// Current orientation and rotation together give the natural one. A phone held sideways
		// has rotation 90 and a landscape configuration, so the two agree and the natural
		// orientation is portrait. A landscape tablet at rotation 0 differs, so it is landscape.
		Configuration config = activity.getResources().getConfiguration();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape != rotated ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** A screen at least 600dp wide. */
	public static boolean isWideLayout(Context context) {
		// smallestScreenWidthDp does not change with rotation, so a device keeps its mode in
		// either orientation.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The screen mode: 2 on a wide screen, 1 otherwise. */
	public static int getScreenMode(Context context) {
		return isWideLayout(context) ? 2 : 1;
	}

	/** Decoded images kept in memory, by path and size. */
	private static final LruCache<String, Bitmap> memoryCache = createImageCache();

	/** An image cache of an eighth of the memory this process may use. */
	public static LruCache<String, Bitmap> createImageCache() {
		// The limit is in kilobytes: with 256 MB available, 262144 KB divided by 8 gives 32768 KB.
		int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		return new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// sizeOf uses the same unit, kilobytes, as the limit; the minimum of 1 keeps even
				// tiny bitmaps counted, so the entry count stays bounded.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** Empties the image cache of this class and asks the runtime to collect garbage. */
	public static void reclaimMemory() {
		memoryCache.evictAll();
		// Only the bitmaps of this cache are dropped; System.gc is a hint to the runtime, not a
		// guarantee of collection.
		System.gc();
	}

	/**
	 * Loads an image into a view. The path may be a drawable (a resource URI or id), a local file
	 * or content URI, or a Drive id; a Drive file comes from the cache folder, or is downloaded
	 * into it by a FileDownloadTask that then shows it. The bitmap goes into the target when it
	 * is an image view; a target of another kind, or else the container view, gets it as its
	 * background (tinted by the filter, scaled to fit when fitBounds); without either it becomes
	 * the icon of the action bar. With a callback and shouldCache, the
	 * callback gets the bitmap too. useMemoryCache keeps decoded bitmaps in memory; a download
	 * reports to the listener with the request tag; with placeholder, the image view shows the
	 * placeholder until the image is there and when it cannot be loaded. Returns whether the
	 * image was found or its download started.
	 */
	public static boolean loadImage(Context context, View container, String imagePath, int size, View target,
			ActionBar actionBar, ProgressBar progressBar, FileDownloadTask.DownloadListener listener,
			boolean shouldCache, FileDownloadTask.BitmapCallback callback, boolean useMemoryCache, int requestTag,
			boolean placeholder, PorterDuffColorFilter filter, boolean fitBounds) {
		// Without a context or a path nothing is shown and false is returned, and the placeholder
		// is not applied either.
		if (context == null || isEmpty(imagePath)) {
			return false;
		}
		// A target that is not an image view replaces the container, so it gets the bitmap as its
		// background.
		ImageView imageView = target instanceof ImageView ? (ImageView) target : null;
		if (target != null && imageView == null) {
			container = target;
		}
		// A size of 0 or less means 1024 pixels; the same number goes into the cache key and the
		// decode limit.
		int maxSize = size > 0 ? size : 1024;
		// The placeholder goes in before any lookup, so it stays visible through a download and
		// after any failure.
		if (placeholder && imageView != null) {
			showPlaceholder(context.getResources(), imageView, true);
		}
		// Path and size together make the key, so "a.png@512" and "a.png@1024" are cached apart.
		String cacheKey = imagePath + "@" + maxSize;
		Bitmap bitmap = useMemoryCache ? memoryCache.get(cacheKey) : null;
		if (!isBitmapUsable(bitmap)) {
			Uri uri = null;
			// A Drive image is first looked for by base name and extension in the files folder;
			// only when no local copy exists, and the device is online, is a download started.
			if (DialogUtils.isDriveId(imagePath)) {
				String baseName = DialogUtils.driveBaseName(imagePath);
				File cached = findLocalFile(context, baseName, getFileExtension(imagePath), false);
				if (cached != null) {
					uri = toFileUri(cached.getAbsolutePath());
				} else if (isOnline(context)) {
					FileDownloadTask task = new FileDownloadTask(listener, requestTag, context, progressBar, null,
							baseName, false, null, false, getFileExtension(imagePath), false, false, requestTag,
							filter, fitBounds);
					task.setThumbnailSize(maxSize);
					task.setShouldCache(shouldCache);
					task.setCallback(callback);
					// The task gets one place to show the result: the image view first, then a
					// ViewGroup container, then the action bar. A container that is not a
					// ViewGroup gets nothing from the task.
					if (imageView != null) {
						task.setImageView(imageView);
					} else if (container instanceof ViewGroup) {
						task.setContainer((ViewGroup) container);
					} else if (actionBar != null) {
						task.setActionBar(actionBar);
					}
					// true is returned as soon as the download starts; the task shows the image
					// and calls back later, so the memory cache, the progress bar step and the
					// callback below are skipped here.
					task.execute();
					return true;
				} else {
					return false;
				}
			} else {
				uri = Uri.parse(imagePath);
			}
			try {
				// Decode failures and IOException both end in false below, and the bitmap is not
				// cached.
				bitmap = DialogUtils.loadBitmapFromUri(context, uri, maxSize, true);
			} catch (IOException e) {
				bitmap = null;
			}
			if (!isBitmapUsable(bitmap)) {
				return false;
			}
			// Only a decoded, usable bitmap is cached, so a failed path is tried again on the next
			// call.
			if (useMemoryCache) {
				memoryCache.put(cacheKey, bitmap);
			}
		}
		// The bitmap is shown in this order of preference: image view, ViewGroup container with
		// tint and fit, other container as a plain untinted background, then action bar icon.
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
			// Marks the view as owning its bitmap again, undoing the blank mark the placeholder
			// set.
			setImageBlank(imageView, false);
		} else if (container instanceof ViewGroup) {
			showBitmapInContainer(context, (ViewGroup) container, bitmap, filter, fitBounds, size);
		} else if (container != null) {
			container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		} else if (actionBar != null) {
			actionBar.setIcon(new BitmapDrawable(context.getResources(), bitmap));
		}
		// The progress bar is hidden only on this immediate path; on the download path it is left
		// to the task.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// The callback fires only when shouldCache is also true, so passing a callback alone is
		// not enough.
		if (shouldCache && callback != null) {
			callback.onBitmapReady(bitmap);
		}
		return true;
	}

	/**
	 * Shows a bitmap as the background of a container, tinted by the filter. With fitBounds the
	 * bitmap keeps its proportions inside the container instead of filling it.
	 */
	public static void showBitmapInContainer(Context context, ViewGroup container, Bitmap bitmap,
			PorterDuffColorFilter filter, boolean fitBounds, int size) {
		if (container == null || !isBitmapUsable(bitmap)) {
			return;
		}
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// With CENTER gravity the drawable is drawn at the bitmap's own size and centred rather
		// than stretched to fill the container.
		if (fitBounds) {
			drawable.setGravity(Gravity.CENTER);
		}
		if (filter != null) {
			drawable.setColorFilter(filter);
		}
		container.setBackground(drawable);
	}

	/** A bitmap of the given size (or the bitmap's own) filled white, to render a page onto. */
	public static Bitmap prepareBitmap(Context context, Bitmap bitmap, int width, int height, boolean keep, int color) {
		if (bitmap == null) {
			return null;
		}
		Bitmap target = bitmap;
		// A new ARGB_8888 bitmap is made only when both sizes are positive and differ from the
		// bitmap's: 100×100 asked for 200×300 gives a fresh 200×300. Its pixels are not copied.
		if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
			target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The old bitmap is recycled unless keep is true, so callers that still draw it must
			// pass keep.
			if (!keep) {
				bitmap.recycle();
			}
		}
		// The whole target is erased, including a bitmap that is reused at the same size, so its
		// old content is lost; -1 gives white.
		target.eraseColor(color == -1 ? Color.WHITE : color);
		return target;
	}

	/** The bitmap scaled down so that its longer side is at most maxSide. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide, boolean filter) {
		if (!isBitmapUsable(bitmap)) {
			return bitmap;
		}
		// 4000×3000 with maxSide 1000 gives scale 0.25 and 1000×750. A bitmap whose longer side
		// already fits is returned as it is, not copied, and each side is at least 1.
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSide) {
			return bitmap;
		}
		float scale = (float) maxSide / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
	}

	/** Degrees of rotation of an Exif orientation. */
	public static int exifOrientationToDegrees(int orientation) {
		return DialogUtils.rotationForOrientation(orientation);
	}

	/** Decodes an image (file, content or drawable URI, or a Drive id) to at most maxSize pixels; null for a null URI. */
	public static Bitmap loadBitmap(Context context, Uri uri, int maxSize, boolean preview) throws IOException {
		if (uri == null) {
			return null;
		}
		String path = uri.toString();
		// A Drive id is read only from its cached copy in the files folder; this method never
		// downloads.
		Uri source = DialogUtils.isDriveId(path)
				? toFileUri(getCacheFolder(context, false) + DialogUtils.driveFileName(path)) : uri;
		return DialogUtils.loadBitmapFromUri(context, source, maxSize, preview);
	}

	/** The drawable of an icon setting (a drawable name or URI, a file or a Drive id), null if none. */
	public static BitmapDrawable loadIconDrawable(Context context, String icon) {
		if (isEmpty(icon)) {
			return null;
		}
		String path = icon;
		// A bare name without "/" or ":" that names a drawable becomes its drawable URI. Any other
		// text is treated as a path or URI, and the icon is decoded at most 192 pixels.
		if (!icon.contains("/") && !icon.contains(":") && DialogUtils.getResourceId(context, icon, "drawable") != 0) {
			path = DialogUtils.drawableUriFor(icon);
		}
		Bitmap bitmap;
		try {
			bitmap = loadBitmap(context, Uri.parse(path), 192, true);
		} catch (IOException e) {
			return null;
		}
		return isBitmapUsable(bitmap) ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	/** The path of an icon drawable by its name. */
	public static String getIconResourcePath(String iconName) {
		return DialogUtils.drawableUriFor(iconName);
	}

	/**
	 * The icons of a group of the icon picker, from IconCatalog: for screen icons the screen groups
	 * come before the general groups (as the picker's buttons list them), otherwise the general ones.
	 */
	public static ArrayList<IdKeyPair> getDrawables(Context context, int targetType, int group) {
		// These six target types take screen icons, whose lists put the screen groups before the
		// general ones.
		boolean screenIcons = targetType == 36 || targetType == 60 || targetType == 64 || targetType == 68
				|| targetType == 72 || targetType == 76;
		int[] ids = screenIcons ? IconCatalog.getMergedDrawables(group) : IconCatalog.getDrawables(group);
		String[] names = screenIcons ? IconCatalog.getMergedNames(group) : IconCatalog.getNames(group);
		ArrayList<IdKeyPair> icons = new ArrayList<IdKeyPair>();
		// The ids and names arrays from IconCatalog must be parallel and of equal length for the
		// pairs to match up.
		for (int i = 0; i < ids.length; i++) {
			icons.add(new IdKeyPair(ids[i], names[i]));
		}
		return icons;
	}

	/**
	 * The folder (with a trailing separator) where files from Drive and the library are kept:
	 * the app's cache folder when internal, otherwise the app's storage folder.
	 */
	public static String getCacheFolder(Context context, boolean internal) {
		// The folder is created when missing. The trailing separator lets callers append a file
		// name directly, as findLocalFile and getNewAudioPath do.
		File dir = internal ? context.getCacheDir() : new File(DialogUtils.appStorageDirectory(context));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/** The app's cache folder. */
	public static File getCacheDirectory(Context context) {
		return context.getCacheDir();
	}

	/** The folder of the downloaded and local files, as a File. */
	public static File getFilesDirectory(Context context) {
		return new File(getCacheFolder(context, false));
	}

	/** The folder (with a trailing separator) of the list databases of the installed apps. */
	public static String getDatabaseFolder(Context context) {
		// The parent of a database path gives the database folder; "listEngineDb" only names a
		// path and is not opened here.
		File dir = context.getDatabasePath("listEngineDb").getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/** The database folder as a File. */
	public static File getPreloadDirectory(Context context) {
		return new File(getDatabaseFolder(context));
	}

	/** The full path of a database file. */
	public static String getDatabasePath(Context context, String fileName) {
		return context.getDatabasePath(fileName).getAbsolutePath();
	}

	/**
	 * The database folder of a package relative to the data directory (Environment
	 * .getDataDirectory()), with a trailing separator, e.g. "data/&lt;package&gt;/databases/".
	 */
	public static String getDataPathPrefix(String packageName) {
		Context context = AppContextProvider.getAppContext();
		// Only for this app's own package is the real path measured; any other package gets the
		// fixed "data/<package>/databases/" form.
		if (context != null && context.getPackageName().equals(packageName)) {
			File data = Environment.getDataDirectory().getAbsoluteFile();
			File databases = new File(getDatabaseFolder(context)).getAbsoluteFile();
			// The path climbs out of the data directory with "..", which needs it to exist.
			data.mkdirs();
			// If the data directory is "/data" and the database folder is
			// "/data/user/0/pkg/databases", the result is "user/0/pkg/databases/".
			return relativePath(data, databases);
		}
		return "data" + File.separator + packageName + File.separator + "databases" + File.separator;
	}

	/** The path of "to" seen from "from", with a trailing separator. */
	static String relativePath(File from, File to) {
		// Both paths are split on the separator and the common leading parts are skipped. From
		// "/a/b" to "/a/c/d", two parts are common, one ".." climbs out of "b", and "c/d/"
		// follows, giving "../c/d/".
		String[] a = from.getAbsolutePath().split(Pattern.quote(File.separator));
		String[] b = to.getAbsolutePath().split(Pattern.quote(File.separator));
		int common = 0;
		while (common < a.length && common < b.length && a[common].equals(b[common])) {
			common++;
		}
		StringBuilder path = new StringBuilder();
		for (int i = common; i < a.length; i++) {
			path.append("..").append(File.separator);
		}
		for (int i = common; i < b.length; i++) {
			path.append(b[i]).append(File.separator);
		}
		return path.toString();
	}

	/** The database prefix (see getDataPathPrefix) of this app. */
	public static String getStoragePrefix(Context context) {
		return getDataPathPrefix(context.getPackageName());
	}

	/** The database file name of an installed app: its uuid with the extracted database extension. */
	public static String mabexFileName(Context context, String uuid) {
		// The extension comes from a string resource; with "db" there, uuid "u1" gives "u1.db".
		return uuid + "." + context.getString(R.string.mab_extracted_database_file_extension);
	}

	/** The full path of the database of an installed app. */
	public static String getProjectPath(Context context, String uuid) {
		return getDatabaseFolder(context) + mabexFileName(context, uuid);
	}

	/** An installed app's database is on this device. */
	public static boolean isMabexInstalled(Context context, String uuid) {
		// An empty uuid is never installed, so no file named only by the extension is checked.
		return !isEmpty(uuid) && new File(getDatabaseFolder(context), mabexFileName(context, uuid)).exists();
	}

	/**
	 * The database file to open for an app: the requested one when it is on the device, else the
	 * app's own database file; "" (the default database) for an app read from the default one.
	 */
	public static String resolveMabexUuid(Context context, String appUuid, String requested) {
		// An empty request means the default database and gives "". A requested name already in
		// the database folder comes back unchanged, and otherwise the app's own uuid file name is
		// used.
		if (isEmpty(requested)) {
			return "";
		}
		if (new File(getDatabaseFolder(context), requested).exists()) {
			return requested;
		}
		return mabexFileName(context, appUuid);
	}

	/** File name of the picture of a user. */
	public static String getUserImageName(Context context, String userId) {
		// The id is cleaned for the file system, so "a b/c" gives "user_a_b_c.png"; null gives
		// "user_.png".
		return "user_" + sanitizeFileName(userId) + ".png";
	}

	/** A new file for a voice recording in the files folder. */
	public static File newAudioFile(Context context) {
		return new File(getNewAudioPath(context));
	}

	public static String getNewAudioPath(Context context) {
		// The millisecond time stamp gives each recording its own name unless two are made within
		// the same millisecond.
		return getCacheFolder(context, false) + "rec_" + System.currentTimeMillis() + "."
				+ context.getString(R.string.app_sound_recording_file_extension);
	}

	/**
	 * The local copy of a Drive or library file: the file "baseName.extension" in the cache
	 * folder (see getCacheFolder), null when it is not there.
	 */
	public static File findLocalFile(Context context, String baseName, String extension, boolean internal) {
		if (context == null || isEmpty(baseName)) {
			return null;
		}
		// With no extension the bare base name is used; otherwise "name.ext".
		File file = new File(getCacheFolder(context, internal), isEmpty(extension) ? baseName : baseName + "." + extension);
		// A zero-length file counts as absent, so callers see null for both a missing and an empty
		// file.
		return file.exists() && file.length() > 0 ? file : null;
	}

	/** The local copy of the file behind a Drive id or library id, null when it is not there. */
	public static File resolveLocalFile(Context context, String resId, Uri source, boolean internal) {
		// The extension comes from the source URI's text; a null source gives an empty extension,
		// so the bare id is looked for.
		return findLocalFile(context, resId, getFileExtension(source == null ? "" : source.toString()), internal);
	}

	/**
	 * The names (or full paths) of the files in a folder (and below it when recursive) that end in
	 * the extension; an empty extension takes every file.
	 */
	public static ArrayList<String> listFiles(File root, String subFolder, String extension, boolean namesOnly,
			boolean recursive) {
		ArrayList<String> names = new ArrayList<String>();
		// A missing or unreadable folder makes listFiles() return null, which gives an empty list
		// instead of an error.
		File dir = isEmpty(subFolder) ? root : new File(root, subFolder);
		collectFiles(dir, extension, namesOnly, recursive, names);
		// Names, or full paths when namesOnly is false, are sorted by plain string order.
		Collections.sort(names);
		return names;
	}

	public static ArrayList<String> listFiles(String root, String subFolder, String extension, boolean namesOnly,
			boolean recursive) {
		return listFiles(new File(root), subFolder, extension, namesOnly, recursive);
	}

	private static void collectFiles(File dir, String extension, boolean namesOnly, boolean recursive, List<String> names) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) {
					collectFiles(f, extension, namesOnly, true, names);
				}
			} else if (isEmpty(extension) || f.getName().endsWith("." + extension)) {
				names.add(namesOnly ? f.getName() : f.getAbsolutePath());
			}
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		// Copying a file onto itself is skipped, because opening the output would empty the source
		// before it is read.
		if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
			return;
		}
		// The nested finally blocks close the input even when the output cannot be opened, and
		// close the output before the input. A target that already exists is overwritten.
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at the end of the file, which ends the loop; 8 KB is moved per
				// pass.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static boolean fileExists(String path) {
		// A "file:" URI is turned into its path first, so both forms can be checked; an empty path
		// is never found.
		return !isEmpty(path) && new File(toFilePath(path)).exists();
	}

	/** Characters that file systems refuse become "_". */
	public static String sanitizeFileName(String name) {
		// Separators, wildcard characters, quotes, angle brackets, the bar and any whitespace
		// become "_": "a:b c" gives "a_b_c".
		return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/** A file path from a "file:" URI; other text is returned as it is. */
	public static String toFilePath(String uriOrPath) {
		if (uriOrPath == null) {
			return null;
		}
		// A "file:" URI gives its decoded path part; when Uri yields no path, the text after
		// "file:" is used. Any other text is returned unchanged.
		if (uriOrPath.startsWith("file:")) {
			String path = Uri.parse(uriOrPath).getPath();
			return path != null ? path : uriOrPath.substring(5);
		}
		return uriOrPath;
	}

	/** The absolute path of a file path or "file:" URI, without "." and ".." parts. */
	public static String normalizePath(String path) {
		// Content URIs are returned unchanged, because they are not file paths and canonicalizing
		// would break them.
		if (isEmpty(path) || path.startsWith("content:")) {
			return path;
		}
		try {
			return new File(toFilePath(path)).getCanonicalPath();
		} catch (IOException e) {
			// If the canonical path cannot be worked out, the plain file path is returned instead
			// of failing.
			return toFilePath(path);
		}
	}

	public static Uri toFileUri(String path) {
		return Uri.fromFile(new File(toFilePath(path)));
	}

	/** The Drive file id of a Drive path, null for any other path. */
	public static String getDriveIdFromUri(String uri) {
		// Only a Drive path has a Drive id; any other path gives null.
		return DialogUtils.isDriveId(uri) ? DialogUtils.driveBaseName(uri) : null;
	}

	/**
	 * The Drive id in a Drive link ("…/folders/ID", "…/file/d/ID/…", "…?id=ID") or a bare id;
	 * "" when the text holds none.
	 */
	public static String extractDriveId(String text) {
		if (text == null) {
			return "";
		}
		text = text.trim();
		// The first link form found wins, and the id needs at least 10 of the characters letters,
		// digits, "_" and "-": "…/file/d/ABCDEFGHIJKL/view" gives "ABCDEFGHIJKL".
		Matcher m = Pattern.compile("(?:/folders/|/file/d/|/d/|[?&]id=)([A-Za-z0-9_-]{10,})").matcher(text);
		if (m.find()) {
			return m.group(1);
		}
		// Trimmed text that is itself 10 or more id characters is taken as a bare id; anything
		// else gives "".
		return text.matches("[A-Za-z0-9_-]{10,}") ? text : "";
	}

	/**
	 * The extension of a file name, path or URI (without the dot); a MIME type gives the
	 * extension of its type; a text without a dot is taken as an extension already.
	 */
	public static String extensionOf(String text) {
		if (isEmpty(text)) {
			return "";
		}
		String s = text;
		// A query is cut off first; q > 0 keeps a text that starts with "?" whole.
		int q = s.indexOf('?');
		if (q > 0) {
			s = s.substring(0, q);
		}
		// A MIME type asks MimeTypeMap first, then KNOWN_TYPES backwards, then falls back to its
		// subtype: "image/png" gives "png", and an unmapped "audio/x-foo" gives "x-foo".
		if (s.matches("(image|audio|video|text|application|font)/[A-Za-z0-9.+-]+")) {
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(s);
			if (ext != null) {
				return ext;
			}
			for (int i = 0; i < KNOWN_TYPES.length; i += 2) {
				if (KNOWN_TYPES[i + 1].equals(s)) {
					return KNOWN_TYPES[i];
				}
			}
			return s.substring(s.indexOf('/') + 1);
		}
		// For a path, only the last segment is looked at: "dir/file.tar.gz" gives "gz" and
		// "dir/noext" gives "". A text without "/" and without a dot, such as "mp3", is returned
		// as it is.
		String name = s.substring(s.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			return name.substring(dot + 1);
		}
		return s.contains("/") ? "" : name;
	}

	/** The extension of a file name or path, "" when it has none. */
	public static String getFileExtension(String path) {
		if (isEmpty(path)) {
			return "";
		}
		// A last segment without a dot goes to extensionOf, which returns the name itself, so
		// "docs/README" gives "README".
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.lastIndexOf('.') == -1 ? extensionOf(name) : name.substring(name.lastIndexOf('.') + 1);
	}

	/** Extensions and the MIME types the app knows without MimeTypeMap. */
	private static final String[] KNOWN_TYPES = {
		"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "webp", "image/webp",
		"mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/x-wav", "3gp", "audio/3gpp", "ogg", "audio/ogg",
		"mp4", "video/mp4", "pdf", "application/pdf", "txt", "text/plain", "html", "text/html",
		"bin", "application/octet-stream"
	};

	/** The MIME type of a file name by its extension, "application/octet-stream" when unknown. */
	public static String mimeTypeOf(String name) {
		// The extension is lower-cased before the lookups, so "Photo.JPG" gives image/jpeg. A name
		// without a dot, or null, goes straight to the table and ends as
		// "application/octet-stream".
		String name2 = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
		int dot = name2.lastIndexOf('.');
		String ext = dot == -1 ? "" : name2.substring(dot + 1).toLowerCase(Locale.US);
		String type = ext.equals("") ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			// The table is read in pairs, extension at even and type at odd positions, and is only
			// consulted when MimeTypeMap knows no type.
			for (int i = 0; i < KNOWN_TYPES.length; i += 2) {
				if (KNOWN_TYPES[i].equals(ext)) {
					return KNOWN_TYPES[i + 1];
				}
			}
			return "application/octet-stream";
		}
		return type;
	}

	/** The kind of a file by its name, as the attachment uploads number it: 1 audio, 2 image, 3 video, 4 document, 0 other. */
	public static int typeOfFile(String name) {
		// "song.mp3" gives 1, "a.png" gives 2, "clip.mp4" gives 3, "doc.pdf" and "notes.txt" give
		// 4, and a name without a known type gives 0.
		String type = mimeTypeOf(name);
		if (type.startsWith("image/")) {
			return 2;
		} else if (type.startsWith("audio/")) {
			return 1;
		} else if (type.startsWith("video/")) {
			return 3;
		} else if (type.startsWith("text/") || type.equals("application/pdf")) {
			return 4;
		}
		return 0;
	}

	/** An id of the server library (a uuid); such files are also the ones made on this device. */
	public static boolean isAttachmentId(String fileId) {
		// Matches the 8-4-4-4-12 hexadecimal uuid form only, either case, hyphens included.
		return fileId != null && fileId.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	}

	/** Library files have thumbnails. */
	public static boolean hasThumbnail(String fileId) {
		return isAttachmentId(fileId);
	}

	/** A Drive file id (letters, digits, "-" and "_", at least 20 long). */
	public static boolean isCloudFileId(String fileId) {
		// A uuid also matches the character class and is longer than 20, so it is excluded first;
		// this keeps library ids and Drive ids apart.
		return fileId != null && !isAttachmentId(fileId) && fileId.matches("[A-Za-z0-9_-]{20,}");
	}

	/** A file that is kept on Drive rather than in the server library. */
	public static boolean isRemoteFile(String fileId) {
		// Any non-empty id that is not a uuid counts as remote, including ids too short for
		// isCloudFileId.
		return !isEmpty(fileId) && !isAttachmentId(fileId);
	}

	/** The Drive folder chosen for a media type (0 is the default folder), "" when none. */
	public static String getFolderId(int mediaType) {
		// The key carries the media type, so media type 2 reads "drive_folder_2"; a type never
		// saved gives "".
		return prefs().getString("drive_folder_" + mediaType, "");
	}

	public static void saveFolderId(int mediaType, String folderId) {
		// A null id is stored as "", which getFolderId cannot tell apart from a folder never
		// chosen.
		prefs().edit().putString("drive_folder_" + mediaType, folderId == null ? "" : folderId).commit();
	}

	/** The default Drive folder. */
	public static String getDriveFolderId() {
		return getFolderId(0);
	}

	/** This device's id, made once. */
	public static String getUuid(Context context) {
		// The context is not needed; the id comes from AppContextProvider, which creates it the
		// first time.
		return AppContextProvider.getDeviceIdOrCreate();
	}

	/** The prefix that makes a list name unique to this device. */
	public static String getUuidPrefix(Context context) {
		return getUuid(context) + "_";
	}

	/** The app's Google API key is not part of this tree; requests go without one. */
	public static String getApiKey(Context context) {
		return "";
	}

	/** The text on the clipboard, "" when there is none. */
	public static String getClipboardText() {
		ClipboardManager cm = (ClipboardManager) AppContextProvider.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// No clipboard service, no clip or a clip without items all give "".
		if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) {
			return "";
		}
		// coerceToText also turns non-text items such as URIs or intents into text, so the first
		// item always gives a string or null.
		CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(AppContextProvider.getAppContext());
		return text == null ? "" : text.toString();
	}

	public static void copyToClipboard(String text) {
		ClipboardManager cm = (ClipboardManager) AppContextProvider.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
		}
	}

	/**
	 * The first start copied the initial data and the Google account is registered (DriveUtils'
	 * account name); when asked, the setup wizard has run too.
	 */
	public static boolean isInstallComplete(Context context, boolean requireSetup) {
		// Both the initial load flag and a stored account name are needed. With requireSetup the
		// wizard must also be done, except on devices that do not use the wizard (before Android
		// M).
		boolean loaded = defaultPrefs(context).getBoolean("initial_load", false);
		boolean registered = !isEmpty(defaultPrefs(context).getString("account_name", null));
		return loaded && registered && (!requireSetup || !usesSetupWizard(context) || isSetupDone(context));
	}

	/** The list database of this device opens. */
	public static boolean validateInstall(Context context, boolean open) {
		// With open false no check is done and the install counts as valid.
		if (!open) {
			return true;
		}
		try {
			// Only RuntimeException is caught, so an open that fails with one gives false.
			ListDatabase db = new ListDatabase(context);
			openDatabase(db, null, null);
			db.closeDatabase();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Devices with runtime permissions go through the setup wizard. */
	public static boolean usesSetupWizard(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNewPermissionModel(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/** The setup wizard was completed. */
	public static boolean isSetupDone(Context context) {
		return defaultPrefs(context).getBoolean("setup_done", false);
	}

	public static void setSetupDone(Context context, boolean done) {
		defaultPrefs(context).edit().putBoolean("setup_done", done).commit();
	}

	/** A standalone build carries the database of its own app among its assets. */
	public static boolean isStandaloneBuild(Context context) {
		// Only the top level of the assets is listed; the extension, with its dot, comes from the
		// same resource as mabexFileName.
		String extension = "." + context.getString(R.string.mab_extracted_database_file_extension);
		try {
			String[] assets = context.getAssets().list("");
			if (assets != null) {
				for (String name : assets) {
					if (name.endsWith(extension)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			// no assets
		}
		return false;
	}

	/** An import may start when the app can read and write its files. */
	public static boolean isStartupAllowed(Context context) {
		return hasStorageAccess(context);
	}

	/** The app may keep files in storage: internal storage, or the storage permission. */
	public static boolean hasStorageAccess(Context context) {
		// Internal storage, or a device before runtime permissions, needs no check; otherwise
		// WRITE_EXTERNAL_STORAGE must already be granted.
		if (MMManageAttachments.useInternalStorage || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/** This build is the latest one that the version check saw. */
	public static boolean isCurrentVersion(Context context) {
		// With no stored latest code the default 0 makes every build current; the build counts as
		// old only once a higher code has been saved.
		return getVersionCode(context) >= defaultPrefs(context).getLong("latest_version_code", 0L);
	}

	static long getVersionCode(Context context) {
		try {
			// An unknown package gives version 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0L;
		}
	}

	public static boolean isBuildCheckPending(Context context) {
		return defaultPrefs(context).getBoolean("build_check_pending", false);
	}

	public static void setBuildCheckPending(Context context, boolean pending) {
		defaultPrefs(context).edit().putBoolean("build_check_pending", pending).commit();
	}

	/**
	 * A feature switch by its number; every feature is on unless switched off in the settings
	 * ("feature_" and the number).
	 */
	public static boolean isFeatureEnabled(String featureId) {
		// The key is "feature_" and the id, e.g. "feature_33"; a feature not in the settings is
		// on.
		return defaultPrefs(null).getBoolean("feature_" + featureId, true);
	}

	/** A feature that is bought: the purchase with that catalogue number is owned. */
	public static boolean isFeatureUnlocked(String productId) {
		try {
			// "7" checks purchase 7; a product id that is not a number gives false rather than
			// throwing.
			return AppContextProvider.getInstance().hasPurchase(Integer.valueOf(productId));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A feature that needs the network is on and the device is online. */
	public static boolean testConnection(String featureId) {
		return isFeatureEnabled(featureId) && isOnline();
	}

	/** Ads are shown unless the no-ads product (catalogue number 0) is owned. */
	public static boolean isAdsAllowed(Context context) {
		return !AppContextProvider.getInstance().hasPurchase(Integer.valueOf(0));
	}

	/** A debuggable build shows its developer messages and menus. */
	public static boolean isDevMode(Context context) {
		Context c = context != null ? context : AppContextProvider.getAppContext();
		// The debuggable bit of the application's flags decides; with no context at all the answer
		// is false.
		return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Logging to the audit log: in developer mode or when a debug log switch is on. */
	public static boolean isLoggingEnabled(Context context) {
		SharedPreferences p = prefs();
		// Either debug switch, or a debuggable build, turns logging on; the switches are read from
		// the private store that DebugFlags.set writes.
		return isDevMode(context) || p.getBoolean(DebugFlags.DRIVE_LOG, false) || p.getBoolean(DebugFlags.SYNC_LOG, false);
	}

	public static boolean isAuditEnabled(Context context) {
		return isLoggingEnabled(context);
	}

	/** Background services may run unless the device saves power. */
	public static boolean isServiceAllowed(Context context, boolean whileIdle) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Without a power manager services are allowed; in power save mode only callers passing
		// whileIdle may run.
		return pm == null || !pm.isPowerSaveMode() || whileIdle;
	}

	/** Help topics are there for every screen. */
	public static boolean isHelpAvailable(String topic) {
		return true;
	}

	/** Designers (user type 2) see the log menu items. */
	public static boolean supportsLogs(int userType) {
		return userType == 2;
	}

	/** The database keeps the chart selections table. */
	public static boolean supportsChartSelections(Context context) {
		return true;
	}

	/** This app reads listings in the new list engine form. */
	public static boolean isNewListEngine(Context context) {
		return true;
	}

	/** The aggregation of list modules is fixed by the module. */
	public static boolean isRestrictedModule(int moduleType) {
		return isListModuleType(moduleType);
	}

	/** Saving on leaving the screen, unless the list settings turn it off. */
	public static boolean isSaveOnExitEnabled(Object listSettings) {
		if (listSettings instanceof Bundle) {
			// A Bundle without the key defaults to true; a non-Bundle or null always saves.
			return ((Bundle) listSettings).getBoolean("ARG_SAVE_ON_EXIT", true);
		}
		return true;
	}

	/** A superuser account: one listed in R.array.mab_superuser_accounts. */
	public static boolean isSuperuser(String account) {
		if (isEmpty(account)) {
			return false;
		}
		// The account is trimmed and compared without case, but the entries in the list are not
		// trimmed.
		for (String s : AppContextProvider.getAppContext().getResources().getStringArray(R.array.mab_superuser_accounts)) {
			if (s.equalsIgnoreCase(account.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Notifications go out: the app opened last is not a studio app. NotificationsFragment reads
	 * it so: recipients are collected while it is true, and outside it the user is told that
	 * notifications are not sent in the studio.
	 */
	public static boolean isStudioMode(Context context) {
		// Reads the static share mode recorded for the app opened last; only mode 1, studio, turns
		// notifications off.
		return currentShareMode != 1;
	}

	/** The app opened last is shared with other users. */
	public static boolean isSharedUser(Context context) {
		return currentShareMode == 2;
	}

	/** Share mode of a share type: 0 private, 1 studio, 2 shared (types 2 and 3). */
	public static int shareModeFor(int shareType) {
		// Negative types give 0, 0 and 1 stay as they are, and 2 or more give 2: -1 → 0, 1 → 1, 3
		// → 2.
		return shareType >= 2 ? 2 : Math.max(shareType, 0);
	}

	public static int getShareOption(Context context) {
		return currentShareMode;
	}

	/** Apps of the shared types (2 and 3) can be shared. */
	public static boolean isShareableType(int shareType) {
		return shareType == 2 || shareType == 3;
	}

	/** The name of a share type (0 private, 1 studio, 2 public, 3 private). */
	public static String getShareTypeLabel(Context context, int shareType) {
		String[] names = context.getResources().getStringArray(R.array.mab_share_type_names);
		return shareType >= 0 && shareType < names.length ? names[shareType] : "";
	}

	/** The name of a user role (0 owner to 5), with the administrator mark. */
	public static String getRoleLabel(Resources resources, int role, boolean admin) {
		String[] names = resources.getStringArray(R.array.mab_user_role_names);
		// A role outside the name array gives an empty label; with admin, ", " and the admin label
		// follow, so role 1 as an admin gives "<name 1>, <admin>".
		String label = role >= 0 && role < names.length ? names[role] : "";
		return admin ? label + ", " + resources.getString(R.string.mab_user_admin_label) : label;
	}

	private static boolean driveConnected = false;

	/** Called when a Drive client connects. */
	public static void onDriveConnected() {
		driveConnected = true;
	}

	/** The cloud library is connected, as CloudLibrary.verifyConnection checks it (feature 33, online). */
	public static boolean isCloudConnected() {
		// Feature "33" must be enabled and the device online; no Drive client state is consulted.
		return testConnection("33");
	}

	/** Drive is turned off in the settings. */
	public static boolean isDriveDisabled(Context context) {
		return !DialogUtils.isDriveEnabled(context);
	}

	public static boolean isDriveAvailable(Context context, boolean wifiOnly) {
		// Drive must be enabled in the settings and the network present (on Wi-Fi when wifiOnly).
		return !isDriveDisabled(context) && isNetworkAvailable(context, wifiOnly);
	}

	public static boolean isDriveSyncEnabled(Context context, boolean wifiOnly) {
		return !isDriveDisabled(context);
	}

	/** Files may be sent to Drive now. */
	public static boolean canSyncFiles() {
		return isDriveAvailable(AppContextProvider.getAppContext(), false);
	}

	/** The server library stands in for Drive when Drive is off. */
	public static boolean isCloudLibraryEnabled(Context context) {
		// The server library is on exactly when Drive is turned off, so only one of the two is in
		// use at a time.
		return isDriveDisabled(context);
	}

	/** The user of this id is a Drive account of this device. */
	public static boolean hasDriveAccount(String userId) {
		// The lookup is done in DriveUtils' account store; a user id with no stored account gives
		// false.
		return DriveUtils.AccountStore.findAccount(userId) != null;
	}

	/** The device is linked to an account. */
	public static boolean isLinkedDevice(Context context) {
		String account = DriveUtils.AccountStore.loadAccountName();
		// An empty account name or the disabled marker account counts as not linked.
		return !isEmpty(account) && !account.equals("drive@disabled");
	}

	/** A user is signed in on this device. */
	public static boolean isSignedIn(Context context) {
		return AppContextProvider.getInstance().getCurrentUser() != null;
	}

	public static boolean isPreloadEnabled() {
		return AppContextProvider.preloadEnabled;
	}

	public static boolean isOnline() {
		return isOnline(AppContextProvider.getAppContext());
	}

	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context, false);
	}

	/** The device is online (on Wi-Fi when wifiOnly). */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context, boolean wifiOnly) {
		// A null context counts as offline rather than failing.
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as offline.
		if (info == null || !info.isConnected()) {
			return false;
		}
		// With wifiOnly, any network type other than Wi-Fi counts as unavailable.
		return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Downloads may run: online, and on Wi-Fi when the settings ask for Wi-Fi only. */
	public static boolean isNetworkAllowed(Context context) {
		// The "wifi_only" setting decides whether mobile data is allowed; it is off by default.
		return isNetworkAvailable(context, defaultPrefs(context).getBoolean("wifi_only", false));
	}

	/** 0 offline, 1 mobile data, 2 Wi-Fi. */
	@SuppressWarnings("deprecation")
	public static int getConnectionMode(Context context) {
		// Two checks: first whether any network is connected, then whether it is Wi-Fi.
		if (!isOnline(context)) {
			return 0;
		}
		return isNetworkAvailable(context, true) ? 2 : 1;
	}

	/** Drive pickers are hidden when Drive is off. */
	public static boolean isSheetsPickerHidden(Context context, boolean wifiOnly) {
		return isDriveDisabled(context);
	}

	/** Files are picked from the device when Drive is off. */
	public static boolean useLocalStorage(Context context, boolean wifiOnly) {
		return isDriveDisabled(context);
	}

	/** Images are picked from the image library (device, Drive and server) when it is on. */
	public static boolean useImageLibrary(Context context, boolean wifiOnly) {
		return isCloudLibraryEnabled(context);
	}

	public static String tutorialModePrefKey() {
		return "tutorial_mode";
	}

	public static String getFirstRunKey() {
		return "first_run";
	}

	/** Key prefix of the slideshow module settings. */
	public static String getPrefsKey() {
		return "slideshow";
	}

	/** Help is shown while tutorial mode is on. */
	public static boolean shouldShowHelp(Context context, boolean defaultValue) {
		// Help shows when tutorial mode is on, which is the default, or when the caller passes
		// true.
		return defaultPrefs(context).getBoolean(tutorialModePrefKey(), true) || defaultValue;
	}

	/** The legacy audio player activity is used instead of the main screen. */
	public static boolean useLegacyActivity(Context context) {
		return defaultPrefs(context).getBoolean("legacy_player", false);
	}

	/** Push messages (FCM) are on unless switched off in the settings. */
	public static boolean isFcmEnabled(Context context) {
		return defaultPrefs(context).getBoolean("fcm_enabled", true);
	}

	/** The notice shown when a file is shared is turned off in the settings. */
	public static boolean isSharingNoticeDisabled(Context context) {
		return defaultPrefs(context).getBoolean("sharing_notice_disabled", false);
	}

	/** Download addresses of Drive files are URL-encoded (a setting, off by default). */
	public static boolean shouldEncodeDownloadUrl(Context context) {
		return defaultPrefs(context).getBoolean("encode_download_url", false);
	}

	/** Media style notifications are turned off in the settings. */
	public static boolean disableMediaStyle() {
		return defaultPrefs(null).getBoolean("disable_media_style", false);
	}

	/** Notifications without the expanded text style (very old systems). */
	public static boolean useCompactNotifications() {
		// Only systems before Jelly Bean use the compact form.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean notificationsEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** Remembers the app that was opened and when. */
	public static void recordLaunch(Context context, long appId) {
		// The app id and the time are written in one commit, so readers never see one without the
		// other.
		prefs().edit().putLong("last_app_id", appId).putLong("last_app_launch", System.currentTimeMillis()).commit();
	}

	/** Remembers when the list session was last used. */
	public static void touchSession(Context context) {
		prefs().edit().putLong("last_session_touch", System.currentTimeMillis()).commit();
	}

	/** Marks an app as imported (or not). */
	public static void setImportMarker(String uuid, boolean imported) {
		prefs().edit().putBoolean("imported_" + uuid, imported).commit();
	}

	/** Marks the user's data as waiting for a sync (or synced). */
	public static void setSyncFlag(String userId, boolean pending) {
		prefs().edit().putBoolean("sync_pending_" + userId, pending).commit();
	}

	/** The current user's project has never been synced. */
	public static boolean isNewProject(Context context) {
		// Any stored value, true or false, means the project has been synced at least once; only a
		// missing key marks it new.
		return !prefs().contains("sync_pending_" + AppContextProvider.getInstance().getCurrentUserId());
	}

	/** Records whether the Drive folders of the user were checked on the server. */
	public static void setFoldersChecked(Context context, boolean checked) {
		prefs().edit().putBoolean("folders_checked", checked).commit();
	}

	/** Shows or hides the ad banner of the screens. */
	public static void configureAdLayout(Context context, boolean reset, int visibility) {
		// Remove and put go through one editor and are written in a single commit.
		SharedPreferences.Editor e = prefs().edit();
		if (reset) {
			e.remove("ad_banner_visibility");
		}
		e.putInt("ad_banner_visibility", visibility).commit();
	}

	/** Tells the backup service that the app's data changed. */
	public static void scheduleBackup(Context context) {
		// dataChanged only asks the backup service to schedule a backup; the backup itself runs
		// later.
		new BackupManager(context).dataChanged();
	}

	/** Raises or lowers the priority of the calling thread (e.g. 19 for background work). */
	public static void setServicePriority(Context context, int priority) {
		// The priority applies to the thread that calls this, not to a service or the process.
		Process.setThreadPriority(priority);
	}

	/** Makes sure a new mini app has its uuid, and returns it. */
	public static String generateAppKey(int appId, String title) {
		ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
		openDatabase(db, null, null);
		// The uuid is read from the pending or default database, as openDatabase chooses; an empty
		// one is replaced by resetMiniAppUuid before closing.
		String uuid = db.getMiniAppUuid(appId);
		if (isEmpty(uuid)) {
			uuid = db.resetMiniAppUuid(appId);
		}
		db.closeDatabase();
		return uuid;
	}

	/**
	 * Saves the property fields of a property dialog: every view whose tag Bundle says
	 * "CHANGED" writes its value to the property "PROPERTYTYPE" of the owner "KEYROWID".
	 */
	public static void saveProperties(ViewGroup container, ListDatabase db, int ownerType) {
		ArrayList<View> views = new ArrayList<View>();
		// The tree is flattened depth-first, so fields are saved in layout order.
		collectViews(container, views);
		ArrayList<Integer> saved = new ArrayList<Integer>();
		for (View v : views) {
			if (!(v.getTag() instanceof Bundle)) {
				continue;
			}
			Bundle b = (Bundle) v.getTag();
			int type = b.getInt("PROPERTYTYPE", -1);
			// A view needs a property type and the CHANGED mark, and each type is saved at most
			// once, by the first view in layout order. Unchecked radio buttons are skipped, so for
			// a radio property only the checked option is written.
			if (type == -1 || !b.getBoolean("CHANGED", false) || saved.contains(Integer.valueOf(type))
					|| v instanceof RadioButton && !((RadioButton) v).isChecked()) {
				continue;
			}
			Object value = propertyValueOf(v, type);
			if (value != null) {
				// A Bundle without KEYROWID gives owner 0; a view whose value cannot be read is
				// not saved, and its type stays free for a later view.
				db.saveProperty(b.getLong("KEYROWID"), type, value, ownerType);
				saved.add(Integer.valueOf(type));
			}
		}
	}

	private static Object propertyValueOf(View v, int type) {
		int dataType = getPropertyDataType(type);
		// RadioButton is tested before CompoundButton and CompoundButton before TextView because
		// each is a subclass of the next; in another order the checked state would be read as
		// text.
		if (v instanceof RadioButton) {
			// An option of a radio property saves its position; readers map it with getOptionValue.
			return Integer.valueOf(((Bundle) v.getTag()).getInt("RADIOGROUPPOSITION"));
		} else if (v instanceof CompoundButton) {
			boolean checked = ((CompoundButton) v).isChecked();
			// Boolean properties, data type 2, store a Boolean; other types store 1 or 0.
			return dataType == 2 ? (Object) Boolean.valueOf(checked) : (Object) Integer.valueOf(checked ? 1 : 0);
		} else if (v instanceof RadioGroup) {
			RadioGroup g = (RadioGroup) v;
			// The index of the checked button among the group's children is saved, so the group's
			// child order defines the stored values.
			return Integer.valueOf(g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId())));
		} else if (v instanceof SeekBar) {
			return Integer.valueOf(((SeekBar) v).getProgress());
		} else if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			int kind = getPropertyType(type);
			// Kind 9 keeps formatting by storing styled text as HTML; other kinds store the plain
			// characters.
			String s = text instanceof Spanned && kind == 9 ? Html.toHtml((Spanned) text) : text.toString();
			if ((kind == 27 || kind == 28 || kind == 35) && !s.trim().equals("") && !s.contains(VALUE_SEPARATOR)) {
				// A typed file address: stored as a picked one is (address, the row's label, address).
				TextView label = (TextView) ((View) v.getParent()).findViewById(R.id.tv_ma_module_property);
				// With label "Manual", a typed "a.pdf" becomes "a.pdf~~Manual~~a.pdf". A value
				// already holding the separator is left as it is, and the row must contain the
				// tv_ma_module_property label.
				s = s.trim() + VALUE_SEPARATOR + label.getText() + VALUE_SEPARATOR + s.trim();
			}
			// Text properties, data type 0, keep their spaces; every other data type is trimmed.
			return dataType == 0 ? (Object) s : (Object) s.trim();
		}
		return null;
	}

	private static void collectViews(View v, List<View> views) {
		// Pre-order: each view is added before its children, so a group's own tag comes before its
		// fields' tags.
		views.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectViews(g.getChildAt(i), views);
			}
		}
	}

	/** Clears the design highlight of a slot (mode 0) or colours it with the given colour. */
	public static void refreshPositionLayout(View layout, ListDatabase db, int colour) {
		if (layout != null) {
			// A null layout is ignored; colour 0 clears the highlight.
			layout.setBackgroundColor(colour == 0 ? Color.TRANSPARENT : colour);
		}
	}

	/**
	 * Installs the database file of an app: the file is copied into the database folder under
	 * the app's own name (its uuid), the app list is marked for refresh, and with createShortcut a
	 * home screen shortcut (with the icon, when given) is requested. A file already in its place
	 * is left as it is. Returns whether the app was installed.
	 */
	public static boolean completeInstall(boolean extracted, boolean remoteAction, Context context, long sourceId,
			File file, boolean createShortcut, boolean fromDevice, Bitmap icon, boolean notify) {
		// A missing file fails at once, before any database is opened.
		if (file == null || !file.exists()) {
			return false;
		}
		String uuid = null;
		ListDatabase db = new ListDatabase(context);
		try {
			// The file is opened by its full path with foreign keys on, so this step does not use
			// the pending or default database.
			openDatabase(db, file.getAbsolutePath(), Boolean.TRUE);
			Cursor c = db.getAllMiniApps();
			// The uuid of the first mini app row names the installed file; a file with no rows, or
			// any failure while reading, ends the install with false.
			if (c.moveToFirst()) {
				uuid = c.getString(c.getColumnIndex("mapp_uuid"));
			}
			c.close();
			db.closeDatabase();
		} catch (RuntimeException e) {
			return false;
		}
		if (isEmpty(uuid)) {
			return false;
		}
		String name = mabexFileName(context, uuid);
		try {
			// copyFile overwrites an existing file of that name, unless the source is that same
			// file, in which case nothing is copied.
			copyFile(file, new File(getDatabaseFolder(context), name));
		} catch (IOException e) {
			return false;
		}
		// After a successful copy the app list is marked for refresh, whether or not a shortcut or
		// message follows.
		AppPrefs.getInstance().setRestartRequired(true);
		if (createShortcut) {
			DialogUtils.setDeviceShortcut2(context, true, 4, name, Integer.valueOf(-1), false, false, icon);
		}
		if (notify) {
			DialogUtils.showShortToast(context, context.getString(R.string.mab_install_done));
		}
		return true;
	}

	/** The title of a standalone app's screens: the app name, with the user when one is signed in. */
	public static String buildAppLabel(Context context, String userId) {
		String name = context.getString(R.string.app_name);
		// A signed-in user is added in brackets: "App (user1)".
		return isEmpty(userId) ? name : name + " (" + userId + ")";
	}

	/** Shows a label as the title of an activity and of its task. */
	public static void setAppLabel(Activity activity, String label) {
		activity.setTitle(label);
		// Task descriptions exist only from Lollipop; older systems change the activity title
		// alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.setTaskDescription(new ActivityManager.TaskDescription(label));
		}
	}

	/** Chat messages turn e-mail addresses into links (on unless switched off). */
	public static boolean linkifyChatEmails(Context context) {
		return defaultPrefs(context).getBoolean("chat_link_emails", true);
	}

	/** Chat messages turn web addresses into links. */
	public static boolean linkifyChatWeb(Context context) {
		return defaultPrefs(context).getBoolean("chat_link_web", true);
	}

	/** Chat messages turn phone numbers into links. */
	public static boolean linkifyChatPhones(Context context) {
		return defaultPrefs(context).getBoolean("chat_link_phones", true);
	}

	/** The files folder (see getCacheFolder) as a path with a trailing separator. */
	public static String getFilesFolder(Context context) {
		return getCacheFolder(context, false);
	}

	/** The module types shown by the same class as the given one (e.g. every kind of gallery). */
	public static ArrayList<Integer> getRelatedModuleTypes(int moduleType) {
		ArrayList<Integer> types = new ArrayList<Integer>();
		Class<?> c = moduleClass(moduleType);
		// Classes are compared by identity, so only types with exactly the same class count; an
		// unknown type gives an empty list.
		for (int t = 0; c != null && t < ModuleLayoutTable.moduleViewClasses.length; t++) {
			if (ModuleLayoutTable.moduleViewClasses[t] == c) {
				types.add(Integer.valueOf(t));
			}
		}
		return types;
	}

	/** The module type whose items a collection of the given type gathers: the first of its kind. */
	public static int getCollectedModuleType(int moduleType) {
		ArrayList<Integer> types = getRelatedModuleTypes(moduleType);
		// The lowest type with the same class is returned; an unknown type gives itself.
		return types.isEmpty() ? moduleType : types.get(0).intValue();
	}

	/** Modules whose items and pages their owners may edit. */
	public static boolean isEditableModuleType(int moduleType) {
		return isListModuleType(moduleType) || isRecordModuleType(moduleType);
	}

	/** Puts a service in the foreground with a small "working" notification of the given id. */
	public static void showForegroundNotification(Service service, int id) {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "mab_service";
		Notification.Builder builder;
		// From Android O a notification needs a channel. Creating a channel whose id already
		// exists does not make a second one, so calling this on every start is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(channelId,
					service.getString(R.string.mab_service_channel_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(service, channelId);
		} else {
			builder = new Notification.Builder(service);
		}
		builder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(service.getString(R.string.mab_service_working));
		// When a service was started with startForegroundService, as handleListUpdate does from
		// Android O, it must call startForeground promptly; this method meets that with a
		// low-importance notification.
		service.startForeground(id, builder.build());
	}

	/** Cancels the notifications shown under a tag (a group name), or all of them. */
	public static void cancelNotification(boolean all, String tag) {
		NotificationManager nm = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		// With all true the tag is ignored and every notification of the app is cancelled.
		if (all) {
			nm.cancelAll();
			return;
		}
		// Active notifications can be listed only from Android M; on older systems nothing is
		// cancelled unless all is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (StatusBarNotification n : nm.getActiveNotifications()) {
				if (tag != null && tag.equals(n.getTag())) {
					nm.cancel(n.getTag(), n.getId());
				}
			}
		}
	}

	/** Sends a push notification to the recipients of the data through the app's server. */
	public static void sendPushNotification(Context context, MabFCMData data) {
		// The send runs asynchronously through CatalistApi; the result is not reported back here.
		CatalistApi.sendFcmNotifsAsync(data, null, Integer.valueOf(1));
	}

	/**
	 * Starts the project service for an updated shared app: it syncs the app's database (dbName,
	 * uuid) and, with forceBackup, treats it as changed.
	 */
	public static void handleListUpdate(Context context, String dbName, long appId, boolean skipChecks, String uuid,
			boolean forceBackup) {
		Intent intent = new Intent(context, MabProjectVersionNotifsService.class);
		intent.putExtra("EXDBNAME", dbName);
		intent.putExtra("EXTRUUID", uuid);
		intent.putExtra("EXMAPPID", appId);
		intent.putExtra("EXTRSKCH", skipChecks);
		intent.putExtra("EXTFBN", forceBackup);
		// From Android O a background start of a service must use startForegroundService; older
		// systems use startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	static final String SUPPORT_EMAIL = "support@mail.example";

	/** Opens an e-mail to one address in the user's mail app. */
	public static void sendEmail(Context context, String to, String subject, String body) {
		// An empty or null address gives an empty recipient list, so the user fills in the address
		// in the mail app.
		sendEmail(context, isEmpty(to) ? new String[0] : new String[]{to}, subject, body);
	}

	static void sendEmail(Context context, String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The chooser lets the user pick a mail app and shows the subject as its title.
		Intent chooser = Intent.createChooser(intent, subject);
		// NEW_TASK is required when starting an activity from a context that is not an activity.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showShortToast(context, context.getString(R.string.mab_general_no_app_found));
		}
	}

	/** Opens an e-mail of a notification to its recipients (and a copy address when given). */
	public static void sendNotifEmail(Context context, String subject, String text, List<String> recipients, String copyTo) {
		// The copy address is added as a normal recipient after the list, not as a CC.
		ArrayList<String> to = new ArrayList<String>();
		if (recipients != null) {
			to.addAll(recipients);
		}
		if (!isEmpty(copyTo)) {
			to.add(copyTo);
		}
		sendEmail(context, to.toArray(new String[0]), subject, text);
	}

	/** Opens an e-mail to the app's support address, with the app version under the text. */
	public static void sendSupportEmail(Context context, CharSequence subject, String body) {
		// The body is followed by a blank line, the app name and the numeric version code.
		sendEmail(context, SUPPORT_EMAIL, String.valueOf(subject),
				body + LINE_BREAK + LINE_BREAK + context.getString(R.string.app_name) + " " + getVersionCode(context));
	}

	/** An e-mail address as the server keys it: trimmed and in lower case. */
	public static String encodeEmail(String email) {
		// Lower case uses Locale.US, so the result does not depend on the device's language; null
		// gives "".
		return email == null ? "" : email.trim().toLowerCase(Locale.US);
	}

	/** The password as it is stored: Base64 of its UTF-8 bytes. */
	public static String encodePassword(String password) {
		if (password == null) {
			return "";
		}
		// The UTF-8 bytes are Base64 encoded on a single line: "abc" gives "YWJj". This is an
		// encoding, not encryption, and decodePassword reverses it.
		return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decodePassword(String stored) {
		if (isEmpty(stored)) {
			return "";
		}
		try {
			return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Text that is not valid Base64 is returned unchanged, so a value stored without
			// encoding still comes back readable.
			return stored;
		}
	}

	private static Toast lastToast;

	public static void showMessage(Context context, String message) {
		if (context == null) {
			return;
		}
		// The previous message is cancelled first, so a new one shows at once instead of waiting
		// in the queue.
		if (lastToast != null) {
			lastToast.cancel();
		}
		// The application context is used so the toast does not keep an activity alive.
		lastToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
		lastToast.show();
	}

	/** Hides the last message shown by showMessage. */
	public static void hideWaitMessage() {
		if (lastToast != null) {
			lastToast.cancel();
			lastToast = null;
		}
	}

	/** A message shown only in developer mode. */
	public static void showDebugMessage(Context context, String message) {
		if (isDevMode(context)) {
			showMessage(context, message);
		}
	}

	/** Logs an error of the app. */
	public static void logError(String message) {
		Log.e("AppUtils", message);
	}

	/** Logs that a screen was asked for work after its activity had gone. */
	public static void handleNoActivity() {
		Log.w("AppUtils", "no activity to show the screen in");
	}

	/**
	 * Tells the user that a download failed. For a Drive error (code 1) or a Google document
	 * (code 2) the user may go on to the Drive settings or the Drive app.
	 */
	public static void showDownloadError(final Activity activity, String message, final int code) {
		// A finishing or missing activity gets no dialog, since showing one on a dying window
		// fails.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.mab_general_download_error));
		builder.setMessage(message);
		// Only codes 1 and 2 have a follow-up action, so they get OK and Cancel; any other code
		// gets a single OK that just closes.
		if (code == 1 || code == 2) {
			builder.setPositiveButton(activity.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handlePositive(activity, code);
				}
			});
			builder.setNegativeButton(activity.getString(R.string.general_cancel), null);
		} else {
			builder.setPositiveButton(activity.getString(R.string.general_ok), null);
		}
		// The buttons exist only once the dialog is shown, so styleDialog runs on what show()
		// returns.
		styleDialog(builder.show());
	}

	/** The positive answer to a download error: 1 opens the Drive settings, 2 the Drive app. */
	public static void handlePositive(Activity activity, int requestCode) {
		if (activity == null) {
			return;
		}
		// Code 1 opens the Drive settings activity and code 2 the Drive app or web page; any other
		// code does nothing.
		if (requestCode == 1) {
			activity.startActivity(new Intent(activity, MabActivityDriveSettings.class));
		} else if (requestCode == 2) {
			openDriveApp(activity);
		}
	}

	/** The negative answer to a download error leaves things as they are. */
	public static void handleNegative(Activity activity, int requestCode) {
		Log.d("AppUtils", "download error " + requestCode + " dismissed");
	}

	/** Tells the user that an app could not be installed, with the install status. */
	public static void reportInstallError(Context context, ListingItem item, int status) {
		DialogUtils.showLongToast(context, context.getString(R.string.mab_extract_error_dialog_title) + " "
				+ (item != null ? item.getTitle() : "") + " (" + status + ")");
	}

	/** Fills a spinner with the kinds of notification. */
	public static void populateNotificationTypes(Context context, Spinner spinner) {
		// The platform's spinner layouts are used for both the closed spinner and its dropdown.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				context.getResources().getStringArray(R.array.mab_notification_types));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/** A download listener for web views that hands downloads to the system's download app. */
	public static DownloadListener createDownloadListener(final boolean canWrite) {
		// canWrite is fixed when the listener is made, so a permission granted later needs a new
		// listener.
		return new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Context context = AppContextProvider.getAppContext();
				if (!canWrite) {
					DialogUtils.showShortToast(context, context.getString(R.string.mab_permission_disabled_wrt_ext_strg));
					return;
				}
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setMimeType(mimetype);
				// The web view's user agent is sent with the request, so the server sees the same
				// client as the page did.
				request.addRequestHeader("User-Agent", userAgent);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// The file goes to the public Downloads folder under the name URLUtil guesses from
				// the address, the content disposition and the type.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
						URLUtil.guessFileName(url, contentDisposition, mimetype));
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				if (dm != null) {
					dm.enqueue(request);
				}
			}
		};
	}

	public static boolean isEmpty(String s) {
		// Only null and "" count as empty; a text of spaces does not.
		return s == null || s.length() == 0;
	}

	/** The text without the blank lines and spaces that HTML parsing leaves at its end. */
	public static CharSequence trimText(CharSequence text) {
		if (text == null) {
			return "";
		}
		int end = text.length();
		// Only trailing whitespace is removed, leading whitespace is kept: "Hi\n\n " gives "Hi".
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.subSequence(0, end);
	}

	public static Spanned trimSpanned(Spanned text) {
		return (Spanned) trimText(text);
	}

	/** The plain text, trimmed. */
	public static String toPlainText(CharSequence text) {
		// trimText drops the trailing whitespace; trim() then also drops leading spaces.
		return trimText(text).toString().trim();
	}

	/** The plain text of a formatted (HTML) text: tags removed, trimmed. */
	public static String stripTags(CharSequence html) {
		return html == null ? "" : toPlainText(Html.fromHtml(html.toString()));
	}

	/** The number of lines of a text. */
	public static int countLines(CharSequence text) {
		if (text == null) {
			return 0;
		}
		// Lines are line breaks plus one: "" gives 1, "a\nb" gives 2, and null gives 0.
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines;
	}

	/** The text cut to maxLength characters, ending in "…" when it was cut. */
	public static String truncate(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		// The result keeps maxLength characters including the ellipsis: "abcdef" with 4 gives
		// "abc…"; a maxLength of 0 gives "…" alone.
		return text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
	}

	public static String shortClassName(String className) {
		// Everything up to the last dot is dropped: "a.b.C" gives "C"; a name without dots comes
		// back whole.
		return className == null ? "" : className.substring(className.lastIndexOf('.') + 1);
	}

	/** Presses a key (a KeyEvent key code) in an edit field. */
	public static void handleKey(EditText field, int eventCode, int keyCode) {
		if (field != null) {
			// A down and an up event are sent, so the field handles a full key press as if typed.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
	}

	/** Redraws a lined text field after a touch or a scroll. */
	public static void refreshLines(View field, int eventCode, int motionEventCode) {
		if (field != null) {
			field.invalidate();
		}
	}

	/** The date format of time stamps shown to the user. */
	public static String defaultDateFormat() {
		return ListDatabase.DATE_FORMAT;
	}

	public static String formatDate(String format, long timeStamp) {
		// A new formatter is made on each call, in the device's locale, so calls from different
		// threads do not share state.
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeStamp));
	}

	/** A number of seconds with digit grouping. */
	public static String formatElapsed(long seconds) {
		// Grouping follows the device locale: 12345 shows as "12,345" in an English locale.
		return NumberFormat.getIntegerInstance().format(seconds);
	}

	/** Seconds as "m:ss", or "h:mm:ss" from one hour. */
	public static String formatSeconds(long seconds) {
		// 3725 seconds give h 1, m 2, s 5, shown as "1:02:05"; 65 seconds give "1:05".
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}

	/** The calendar set to the start of its day. */
	public static Calendar toDateOnly(Calendar calendar) {
		// The given calendar is changed and returned; the caller's object is the same one.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** The general information of a category: a time stamp (type 1) as a date, else the text. */
	public static String formatGenInfo(Resources resources, String info, int type) {
		if (info == null) {
			return "";
		}
		// Type 1 info is a time stamp in milliseconds shown with the default date format; text
		// that is not a number is shown as it is.
		if (type == 1) {
			try {
				return formatDate(defaultDateFormat(), Long.parseLong(info));
			} catch (NumberFormatException e) {
				return info;
			}
		}
		return info;
	}

	/** "Screen (position n): module" for a module row of the module picker. */
	public static String formatModuleCaption(Context context, String screenTitle, int position, String moduleName) {
		// The position label comes straight before the number, so "Home", 2 and "Notes" give "Home
		// (<position label>2): Notes".
		return screenTitle + " (" + context.getString(R.string.mab_general_position) + position + "): " + moduleName;
	}

	/**
	 * "Screen: module type (position n)" for a module target: the type of the module with the id,
	 * or for a target of a module type (a group, its code below 0 in place of the position) that type.
	 */
	public static String formatModuleName(Context context, String screenName, int moduleId, int position) {
		// A negative position stands for a module type: -1 gives type 0 and -3 gives type 2. A
		// position of 0 or more looks up the type of the module id in the database instead.
		int moduleType = -position - 1;
		if (position >= 0) {
			ListDatabase db = openDatabase(new ListDatabase(context), null, null);
			moduleType = db.getModuleType(moduleId);
			db.closeDatabase();
		}
		String[] names = context.getResources().getStringArray(R.array.mab_module_names);
		// A type without a name in mab_module_names gives an empty type text; the caption still
		// shows the position as passed, negative or not.
		String type = moduleType >= 0 && moduleType < names.length ? names[moduleType] : "";
		return screenName + ": " + type + " (" + context.getString(R.string.mab_general_position) + position + ")";
	}

	/** "Screen (position n)" for where a module is placed. */
	public static String getLocationText(Context context, String location, int position) {
		// A null location shows as an empty screen name before the position.
		return (location == null ? "" : location) + " (" + context.getString(R.string.mab_general_position) + position + ")";
	}

	/** A web address with a scheme ("http://" is added when it has none), trimmed. */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		url = url.trim();
		if (url.length() == 0 || url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
			return url;
		}
		return "http://" + url;
	}

	/** The page the web modules open first. */
	public static String getDefaultSearchUrl() {
		return "https://www.google.com/";
	}

	/**
	 * One handler on the main thread holds every speech time limit; unregisterListeners removes
	 * all of its pending callbacks at once.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Speaks a text once text-to-speech is ready (status SUCCESS). With flush the text replaces
	 * what is being said; with maxMillis above 0 speech stops after that time; with shutdown the
	 * engine is released when the text has been said.
	 */
	public static boolean speakText(Context context, int status, final TextToSpeech tts, String text, boolean flush,
			long maxMillis, final boolean shutdown) {
		// Nothing is spoken until the engine reports SUCCESS, and empty text is refused, so
		// callers can pass the init status straight through.
		if (tts == null || status != TextToSpeech.SUCCESS || isEmpty(text)) {
			return false;
		}
		if (shutdown) {
			// The listener replaces any listener the caller had on this engine. It releases the
			// engine when speech ends or fails, after which the engine cannot speak again.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					tts.shutdown();
				}

				@Override
				public void onError(String utteranceId) {
					tts.shutdown();
				}
			});
		}
		// The time stamp gives each utterance an id, which the progress listener needs in order to
		// be called.
		tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "mab_" + System.currentTimeMillis());
		if (maxMillis > 0) {
			// After maxMillis the engine is stopped whether or not speech has ended; a pending
			// stop is removed by unregisterListeners.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tts.stop();
				}
			}, maxMillis);
		}
		return true;
	}

	/** Stops the pending work of this class (speech time limits) when a screen pauses. */
	public static void unregisterListeners(Context context) {
		// Clears every callback and message on the shared handler, including speech limits posted
		// by other screens.
		handler.removeCallbacksAndMessages(null);
	}

	/** Frees the memory and pending work of this class when the main screen closes. */
	public static void cleanUp(Context context) {
		// Pending work is cancelled before the image cache is emptied.
		unregisterListeners(context);
		reclaimMemory();
	}

	/**
	 * A static counter shared by all screens for the life of the process; it is never reset.
	 */
	private static int pagesViewed = 0;

	/** Counts the pages viewed; every tenth page shows an interstitial ad when one is ready. */
	public static void onPageViewed() {
		pagesViewed++;
		// The 10th, 20th, 30th … page views ask AdManager for an ad, which is shown only if one is
		// ready.
		if (pagesViewed % 10 == 0) {
			AdManager.getInstance().showAdIfReady();
		}
	}
}
