/*
 * Checks that an advertiser's saved profile reaches the advertiser map, and that a location set on
 * a map-image module is kept across a reopen. The first test writes a member straight into the
 * database and saves their ad through the profile dialog. It then opens the map activity for that
 * member as a different current user and reads what the map fragment was given. The second test
 * adds an item, sets its coordinates in the image's dialog and reopens the app to read them back.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 23: a member's ad location on the map; a map module keeps its map type. */
@RunWith(RobolectricTestRunner.class)
public class JobsEMapTest {

	@Test
	public void showsTheAdvertiserOnTheMap() {
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		// Foreign keys are left off while the member row is written directly.
		db.openDatabaseWithForeignKeys(false);
		// addUser returns the new row's id, which the profile dialog and the map's extra both use.
		long member = db.addUser(new MabUser(0, 1, 2, "baker@example.com", "Baker", "", false, true));
		db.closeDatabase();
		// the member saves the ad's profile in their profile dialog
		AdvertiserDetailsDialog profile = JobsFMemberAdTest.profile(JobsBRunAppTest.run(JobsBRunAppTest.newApp("Bakers")), member);
		((EditText) profile.getDialog().findViewById(R.id.mfet_text)).setText("Bakery");
		((EditText) profile.getDialog().findViewById(R.id.et_adv_org_name)).setText("Fresh bread");
		((AlertDialog) profile.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The map is then viewed as user 99, someone other than the advertiser.
		AppContextProvider.getInstance().setCurrentUser(new MabUser(99, 1, 2, "me@example.com", "Me", "", false, true));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MabActivityMapAdvertisers.class).putExtra("EX_USR_ID", member);
		MabActivityMapAdvertisers map = Robolectric.buildActivity(MabActivityMapAdvertisers.class, intent).create().start().resume().visible().get();
		ShadowLooper.idleMainLooper();
		// A map opened for an unknown member or a missing extra would finish at once; this one
		// must stay open.
		assertFalse(map.isFinishing());
		MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentByTag("MAP");
		// saved without a location (only the paid enhanced listing sets one): no marker
		assertNull(fragment.getLatLng());
		// the ad's text, which the dialog keeps as HTML
		assertTrue(fragment.getArguments().getString("ARG_T_S"), fragment.getArguments().getString("ARG_T_S").contains(">Bakery<"));
		// The organisation name reaches the fragment as plain text, unlike the HTML ad text.
		assertEquals("Fresh bread", fragment.getArguments().getString("ARG_S_T"));
	}

	@Test
	public void placeShowsTheLocationSetOnItsMap() throws InterruptedException {
		Intent intent = JobsBRunAppTest.newApp("Harbours");
		MabActivity app = JobsDTableTest.run(JobsDTableTest.place(intent, 89));
		MapImagePage places = JobsDTableTest.module(app);
		places.findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		JobsCListsTest.enterText(app, "Quay");
		JobsCListsTest.settle();
		places = JobsDTableTest.module(app);
		View image = places.getView().findViewById(R.id.iv_ma_presenter_image);
		image.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first EditText in the dialog is the latitude; the next child of its parent is the
		// longitude.
		EditText latitude = JobsCListsTest.editText(dialog.getWindow().getDecorView());
		latitude.setText("50.1");
		((EditText) ((ViewGroup) latitude.getParent()).getChildAt(1)).setText("-5.05");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobsCListsTest.settle();

		places = JobsDTableTest.module(JobsDTableTest.reopen(intent));
		JobsCListsTest.settle();
		MapLocation shown = places.items.get(0).getTarget();
		// A delta of 0 demands exact equality, so 50.1 and -5.05 must come back from storage
		// unchanged.
		assertEquals(50.1, shown.getPosition().latitude, 0);
		assertEquals(-5.05, shown.getPosition().longitude, 0);
	}
}
