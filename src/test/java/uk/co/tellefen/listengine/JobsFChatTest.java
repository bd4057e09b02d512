package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 25: a chat message that FCM delivers reaches the open app as an in-app broadcast. */
@RunWith(RobolectricTestRunner.class)
public class JobsFChatTest {

	@Test
	public void chatMessageForTheActiveUserIsBroadcastInsideTheApp() {
		AppContextProvider provider = AppContextProvider.getInstance();
		provider.setActive(true);
		provider.setCurrentUserId("uuid-club");
		Bundle payload = new Bundle();
		payload.putString("from", "sender");
		payload.putString("uuid", "uuid-club");
		payload.putString("appId", "12");
		payload.putString("type", String.valueOf(MabFCMData.TYPE_BROADCAST));
		payload.putString("ugId", "5");
		payload.putString("ugName", "Choir");
		payload.putString("fromEmail", "ann@club.example");
		payload.putString("msg", "Practice at six");

		MabFCMService service = Robolectric.buildService(MabFCMService.class).create().get();
		service.onMessageReceived(new RemoteMessage(payload));

		Intent chat = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (MabBaseActivity.actionChatNotif.equals(sent.getAction())) {
				chat = sent;
			}
		}
		assertNotNull("no chat broadcast", chat);
		MabFCMData data = (MabFCMData) chat.getSerializableExtra("EXTR_FB_DATA");
		assertEquals(5, data.getGroupId());
		assertEquals("ann@club.example", data.getFromEmail());
	}

	@Test
	public void replyMessageIsShownAsANotification() {
		Bundle payload = new Bundle();
		payload.putString("uuid", "uuid-band");
		payload.putString("appId", "3");
		payload.putString("type", String.valueOf(MabFCMData.TYPE_MESSAGE));
		payload.putString("ugId", "8");
		payload.putString("ugName", "Band");
		payload.putString("msg", "Gig moved to Friday");
		MabFCMService service = Robolectric.buildService(MabFCMService.class).create().get();
		// the app is installed on this device
		ListDatabase installed = new ListDatabase(service);
		AppUtils.openDatabase(installed, AppUtils.mabexFileName(service, "uuid-band"), false);
		installed.insertMiniApp(0, "");
		installed.closeDatabase();

		service.onMessageReceived(new RemoteMessage(payload));

		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Band", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gig moved to Friday", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
