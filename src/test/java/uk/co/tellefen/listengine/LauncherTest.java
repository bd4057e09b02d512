/*
 * A single check on the launcher Intent that AppStart builds: it must name MabActivityMainScreen,
 * and AppStart.show must then start that activity without it finishing.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher that the manifest names starts and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherStartsAndShowsItsFirstScreen() throws Exception {
		Intent intent = AppStart.launcherIntent(RuntimeEnvironment.getApplication());
		assertEquals(MabActivityMainScreen.class.getName(), intent.getComponent().getClassName());
		// A screen that finishes during startup would report isFinishing as true, so this
		// assertion fails if the launch aborts.
		Activity activity = AppStart.show(intent);
		assertFalse(activity.isFinishing());
	}
}
