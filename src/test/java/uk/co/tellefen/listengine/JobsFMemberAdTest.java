/*
 * Tests for member ads and profiles: ContactAction.handleTap on a cell tagged with ad content
 * opens a web page, an e-mail or the dialer. A profile saved through AdvertiserDetailsDialog reads
 * back from the database, and an Ad unit module keeps its details after its activity is destroyed.
 * adCell builds the tagged cell, profile opens the profile dialog with the member's arguments, and
 * adUnit finds the module on a screen.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Job 24: a member saves a profile; a member ad's contact action opens its web page, an e-mail to the member or the dialer. */
@RunWith(RobolectricTestRunner.class)
public class JobsFMemberAdTest {

	private static TextView adCell(Activity activity, ContactAction action) {
		ListItem3 content = ListItem3.defaultItem();
		content.setAction(action);
		// the tag that ListItem3 puts on an actionable cell
		Bundle bundle = new Bundle();
		// "TJ" carries the content as JSON and "IN" the index 0.
		bundle.putString("TJ", ListItem3.toJsonString(content));
		bundle.putInt("IN", 0);
		TextView cell = new TextView(activity);
		cell.setTag(bundle);
		return cell;
	}

	@Test
	public void tapOnAnAdOpensItsUrlOrMailsTheMember() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// A URL action starts a view intent with that address as its data.
		ContactAction.handleTap(adCell(activity, new ContactAction(ContactAction.TYPE_URL, "https://bakery.example/menu", "", "", 0)), "Bakery", activity, true);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://bakery.example/menu", view.getDataString());

		ContactAction.handleTap(adCell(activity, new ContactAction(ContactAction.TYPE_EMAIL, "", "", "shop@bakery.example", 0)), "Bakery", activity, true);
		// The mail is wrapped: the started intent carries the send-to intent in its EXTRA_INTENT
		// extra, and the test checks the inner intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[]{"shop@bakery.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// a phone app that dials tel: numbers, as a device has one
		ComponentName dialer = new ComponentName("com.example.phone", "com.example.phone.Dial");
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(dialer, dial);
		ContactAction.handleTap(adCell(activity, new ContactAction(ContactAction.TYPE_PHONE, "", "01234567890", "", 0)), "Bakery", activity, true);
		Intent call = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The phone number becomes a tel: URI on the inner dial intent.
		assertEquals("tel:01234567890", call.getDataString());
	}

	/** Opens the member's profile as the member directory does (AdvertiserUserListFragment.openUserProfile). */
	static AdvertiserDetailsDialog profile(androidx.fragment.app.FragmentActivity host, long member) {
		AdvertiserDetailsDialog dialog = new AdvertiserDetailsDialog();
		Bundle args = new Bundle();
		args.putLong("USID", member);
		args.putString("USNM", "ada@example.com");
		args.putLong("MAID", 1);
		args.putBoolean("FW", true);
		dialog.setArguments(args);
		// Shows the dialog under a fixed tag and runs the main looper so its views exist before
		// fields are read.
		dialog.show(host.getSupportFragmentManager(), "UPROF_CHG");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return dialog;
	}

	private static TextView field(AdvertiserDetailsDialog dialog, int id) {
		return (TextView) dialog.getDialog().findViewById(id);
	}

	@Test
	public void savedProfileIsReadBack() throws Exception {
		ListDatabase db = new ListDatabase(org.robolectric.RuntimeEnvironment.getApplication());
		// Foreign keys are off while the member row is added; the returned id is used as the
		// member for the rest of the test.
		db.openDatabaseWithForeignKeys(false);
		long member = db.addUser(new MabUser(0, 1, 2, "ada@example.com", "Ada", "", false, true));
		db.closeDatabase();
		// The current user is given the new row's id, so the dialog edits the member that was just
		// stored.
		AppContextProvider.getInstance().setCurrentUser(new MabUser(member, member, 2, "ada@example.com", "Ada", "", false, true));
		MabActivity host = JobsBRunAppTest.run(JobsBRunAppTest.newApp("Bakers"));
		AdvertiserDetailsDialog dialog = profile(host, member);
		int[] ids = {com.catalistapp.mab.R.id.et_adv_org_name, com.catalistapp.mab.R.id.et_adv_phone_1, com.catalistapp.mab.R.id.et_adv_phone_2,
				com.catalistapp.mab.R.id.et_adv_web_1, com.catalistapp.mab.R.id.et_adv_email, com.catalistapp.mab.R.id.et_adv_addr_1};
		// Values pair with the field ids by index, six of each.
		String[] values = {"Ada's Bakery", "01234 567890", "07700 900123", "https://bakery.example", "shop@bakery.example", "1 Mill Lane"};
		for (int i = 0; i < ids.length; i++) {
			field(dialog, ids[i]).setText(values[i]);
		}
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// A new dialog instance is opened for the same member, so the values must come back from
		// storage, not from the old dialog.
		dialog = profile(host, member);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], field(dialog, ids[i]).getText().toString());
		}
	}

	/** An Ad unit module given its details survives leaving the app (its save and reload share no lock) and keeps them. */
	@Test
	public void adUnitModuleSurvivesLeavingTheAppWithItsDetails() {
		Intent intent = JobsBRunAppTest.laidOut(JobsBRunAppTest.newApp("Harbour"));
		// The first run starts in design mode through EX_STRTDMODE so the module can be placed,
		// and the reopening run turns that flag off.
		ActivityController<MabActivity> screen = Robolectric.buildActivity(MabActivity.class, intent.putExtra("EX_STRTDMODE", true)).setup();
		JobsBAddModuleTest.placeModuleOfType(screen.get(), R.id.ll_ma_position_1, 49);
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		View module = adUnit(screen.get()).getView();
		module.findViewById(R.id.cb_insert_is_ad_unit).performClick();
		module.findViewById(R.id.btn_get_ad_unit_details).performClick();
		ShadowLooper.idleMainLooper();
		AdUnitDetailsDialog details = (AdUnitDetailsDialog) screen.get().getSupportFragmentManager().findFragmentByTag("AdUnitDialog");
		// Choosing the e-mail action shows the e-mail field that is filled in next.
		details.getContentView().findViewById(R.id.rb_mab_ad_action_email).performClick();
		((EditText) details.getContentView().findViewById(R.id.et_mab_ad_email)).setText("shop@chandlery.example");
		((AlertDialog) details.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Destroying the screen makes the module save its ad unit and details before the app is
		// run again.
		screen.pause().stop().destroy();

		AdUnitPurchaseFragment reopened = adUnit(JobsBRunAppTest.run(intent.putExtra("EX_STRTDMODE", false)));
		// the reopened module has its ad unit, and its details show the e-mail
		assertTrue(reopened.adUnitCheckBox.isChecked());
		reopened.getView().findViewById(R.id.btn_get_ad_unit_details).performClick();
		ShadowLooper.idleMainLooper();
		details = (AdUnitDetailsDialog) reopened.getActivity().getSupportFragmentManager().findFragmentByTag("AdUnitDialog");
		assertEquals("shop@chandlery.example", ((EditText) details.getContentView().findViewById(R.id.et_mab_ad_email)).getText().toString());
	}

	private static AdUnitPurchaseFragment adUnit(MabActivity app) {
		for (Fragment module : app.getSupportFragmentManager().getFragments()) {
			if (module instanceof AdUnitPurchaseFragment) {
				return (AdUnitPurchaseFragment) module;
			}
		}
		// Returns null when no Ad unit module is on the screen, so a caller that uses the result
		// fails with a NullPointerException.
		return null;
	}
}
