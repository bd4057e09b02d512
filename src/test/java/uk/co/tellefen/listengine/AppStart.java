/*
 * Drives the app with Robolectric from its launcher entry. launcherIntent builds the explicit
 * start intent, and show runs an activity to visible, prints its texts and saves its window as a
 * PNG. start then follows the intent each screen starts, up to MAX_SCREENS. An optional
 * listengine.account system property first puts a Google account on the device, for screens that
 * need one.
 */
package uk.co.tellefen.listengine;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would: finds the MAIN/LAUNCHER activity through the package
 * manager, takes it through create, start, resume and visible, writes a PNG of its window to
 * target/screens/ and prints the texts it shows; then follows each activity it starts the same way.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Bounds the walk, so screens that keep starting one another still end it.
	 */
	private static final int MAX_SCREENS = 5;

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String account = System.getProperty("listengine.account");
		// Only a non-empty value adds an account, of the "com.google" type.
		if (account != null && !account.equals("")) {
			shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
		}
		Intent intent = launcherIntent(context);
		for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
			Activity activity = show(intent);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// show needs a component to load the activity class, so an implicit intent ends the
			// walk. Only the first activity each screen started is followed.
			intent = next != null && next.getComponent() != null ? next : null;
		}
	}

	/** The launcher's intent, resolved through the package manager. */
	static Intent launcherIntent(Context context) {
		// setPackage keeps the query to this app's own activities. When several activities declare
		// the launcher category, the first match is used.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
		}
		return main.setClassName(context, found.get(0).activityInfo.name);
	}

	/** Starts the activity of the intent, shoots its window and prints its texts. */
	@SuppressWarnings("unchecked")
	static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).create().start().resume().visible().get();
		// Runs work posted to the main looper during start-up before the window is read, so the
		// texts and picture show its result.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		String name = type.getSimpleName();
		System.out.println("== " + name);
		printTexts(root);
		File dir = new File("target/screens");
		dir.mkdirs();
		// A window that has not been laid out has no size; then no picture is written, only the
		// texts.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file is named after the activity's simple class name, so a second visit to the
			// same screen overwrites the first picture.
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   screen: target/screens/" + name + ".png");
		}
		return activity;
	}

	private static void printTexts(View view) {
		// Views that are not VISIBLE are skipped with all their children. The rest are printed
		// depth first, in child order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("   " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
