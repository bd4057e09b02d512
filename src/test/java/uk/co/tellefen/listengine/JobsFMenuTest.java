/*
 * Checks that the activity's options menu nests its entries in submenus. opens() builds the menu
 * into a fresh MenuBuilder and asserts three things: each group title is visible, it has a
 * submenu, and that submenu holds every given item visibly. The test checks the run-mode groups
 * first. It then selects the design-screen item and drains the main looper before checking the
 * design-mode groups, because the menu that is built depends on the activity's current mode.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** The app's own menu: its group titles open submenus that hold their items. */
@RunWith(RobolectricTestRunner.class)
public class JobsFMenuTest {

	/** The group title shows and opens a submenu in which each item shows. */
	private static void opens(MabActivity app, int group, int... items) {
		// A new builder on each call, so each check sees the menu exactly as onCreateOptionsMenu
		// builds it for the activity's current mode.
		MenuBuilder menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		MenuItem title = menu.findItem(group);
		assertTrue(title.getTitle() + " is hidden", title.isVisible());
		assertTrue(title.getTitle() + " opens nothing", title.hasSubMenu());
		for (int id : items) {
			MenuItem item = title.getSubMenu().findItem(id);
			// An item that isn't in this submenu comes back null and fails this assertion instead
			// of throwing, so the message names the missing id.
			assertTrue(title.getTitle() + " does not hold " + id, item != null && item.isVisible());
		}
	}

	/** The owner finds View, System and Legal in run mode, and Design mode and Screens in design mode. */
	@Test
	public void groupTitlesOpenTheirItems() {
		MabActivity app = JobsBRunAppTest.run(JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Club")));
		opens(app, R.id.menu_view, R.id.menu_view_as_member, R.id.menu_view_as_guest);
		opens(app, R.id.menu_system, R.id.menu_settings, R.id.menu_display_app_info, R.id.menu_tut_mode_on);
		opens(app, R.id.menu_legal, R.id.menu_eula, R.id.menu_licenses, R.id.menu_terms_and_privacy);
		app.onOptionsItemSelected(JobsBRunAppTest.shownItem(app, R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		opens(app, R.id.menu_design_mode, R.id.menu_hi_level, R.id.menu_enter_layout_select_mode);
		opens(app, R.id.menu_screens, R.id.menu_new_screen, R.id.menu_manage_screens);
	}
}
