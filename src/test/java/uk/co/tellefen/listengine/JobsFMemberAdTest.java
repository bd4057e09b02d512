package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24: a member ad's contact action opens its web page or an e-mail to the member. */
@RunWith(RobolectricTestRunner.class)
public class JobsFMemberAdTest {

	private static TextView adCell(Activity activity, ContactAction action) {
		ListItem3 content = ListItem3.defaultItem();
		content.setAction(action);
		// the tag that ListItem3 puts on an actionable cell
		Bundle bundle = new Bundle();
		bundle.putString("TJ", ListItem3.toJsonString(content));
		bundle.putInt("IN", 0);
		TextView cell = new TextView(activity);
		cell.setTag(bundle);
		return cell;
	}

	@Test
	public void tapOnAnAdOpensItsUrlOrMailsTheMember() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		ContactAction.handleTap(adCell(activity, new ContactAction(ContactAction.TYPE_URL, "https://bakery.example/menu", "", "", 0)), "Bakery", activity, true);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://bakery.example/menu", view.getDataString());

		ContactAction.handleTap(adCell(activity, new ContactAction(ContactAction.TYPE_EMAIL, "", "", "shop@bakery.example", 0)), "Bakery", activity, true);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[]{"shop@bakery.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
