package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 23: a member's ad location on the map. */
@RunWith(RobolectricTestRunner.class)
public class JobsEMapTest {

	@Test
	public void showsTheAdvertiserOnTheMap() {
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		db.openDatabaseWithForeignKeys(false);
		long member = db.addUser(new MabUser(0, 1, 2, "baker@example.com", "Baker", "", false, true));
		// The ad's profile as AdvertiserDetailsDialog saves it (AdUnit.toJson).
		db.setUserProfile(member, "{\"title\":\"Bakery\",\"latitude\":12.5,\"longitude\":-3.25}", true);
		db.setUserAdTitle(member, "Fresh bread");
		db.closeDatabase();
		AppContextProvider.getInstance().setCurrentUser(new MabUser(99, 1, 2, "me@example.com", "Me", "", false, true));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MabActivityMapAdvertisers.class).putExtra("EX_USR_ID", member);
		MabActivityMapAdvertisers map = Robolectric.buildActivity(MabActivityMapAdvertisers.class, intent).create().start().resume().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(map.isFinishing());
		MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentByTag("MAP");
		assertEquals(12.5, fragment.getLatLng().latitude, 0);
		StringBuilder shown = new StringBuilder();
		android.view.ViewGroup panel = (android.view.ViewGroup) fragment.getView();
		for (int i = 0; i < panel.getChildCount(); i++) {
			shown.append(((android.widget.TextView) panel.getChildAt(i)).getText()).append('|');
		}
		assertEquals("Bakery|Fresh bread|12.5, -3.25|", shown.toString());
	}
}
