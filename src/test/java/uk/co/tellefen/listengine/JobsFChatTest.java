package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.List;
import java.util.regex.Pattern;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Job 25: chat messages show with their sender; FCM delivers them to the open app. */
@RunWith(RobolectricTestRunner.class)
public class JobsFChatTest {

	@Test
	public void chatMessageForTheActiveUserIsBroadcastInsideTheApp() {
		AppContextProvider provider = AppContextProvider.getInstance();
		// The app is marked active and the current user matches the payload's "uuid", the case the
		// test expects to become an in-app broadcast instead of a notification.
		provider.setActive(true);
		provider.setCurrentUserId("uuid-club");
		Bundle payload = new Bundle();
		payload.putString("from", "sender");
		payload.putString("uuid", "uuid-club");
		payload.putString("appId", "12");
		// Payload values are all strings, so the type constant is sent as its decimal text.
		payload.putString("type", String.valueOf(MabFCMData.TYPE_BROADCAST));
		payload.putString("ugId", "5");
		payload.putString("ugName", "Choir");
		payload.putString("fromEmail", "ann@club.example");
		payload.putString("msg", "Practice at six");

		MabFCMService service = Robolectric.buildService(MabFCMService.class).create().get();
		service.onMessageReceived(new RemoteMessage(payload));

		Intent chat = null;
		// Keeps the last chat broadcast, in case other broadcasts came earlier.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (MabBaseActivity.actionChatNotif.equals(sent.getAction())) {
				chat = sent;
			}
		}
		assertNotNull("no chat broadcast", chat);
		MabFCMData data = (MabFCMData) chat.getSerializableExtra("EXTR_FB_DATA");
		// The "ugId" string "5" comes back as the number 5 on the parsed data.
		assertEquals(5, data.getGroupId());
		assertEquals("ann@club.example", data.getFromEmail());
	}

	@Test
	public void replyMessageIsShownAsANotification() throws Exception {
		Process server = JobsGTest.startStandIn();
		String uuid;
		try {
			uuid = JobsGTest.publishedByTheOwner("Band");
			// the app is installed on this device, another user's, from the catalogue
			RuntimeEnvironment.getApplication().deleteDatabase("listEngineDb");
			MabActivityInstallMabex catalogue = JobsGTest.catalogueOfAnotherUser();
			GridView grid = catalogue.findViewById(R.id.gv_download_list);
			JobsGTest.install(catalogue, grid.getAdapter().getView(0, null, grid), null);
			// Polls up to 200 times at 50 ms, about ten seconds, until the installed marker on the
			// first catalogue item is visible.
			for (int i = 0; i < 200 && grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_already_installed).getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
		} finally {
			server.destroy();
		}
		Bundle payload = new Bundle();
		// The payload's uuid is that of the published app, so the message belongs to the installed
		// app.
		payload.putString("uuid", uuid);
		payload.putString("appId", "3");
		payload.putString("type", String.valueOf(MabFCMData.TYPE_MESSAGE));
		payload.putString("ugId", "8");
		payload.putString("ugName", "Band");
		payload.putString("msg", "Gig moved to Friday");
		MabFCMService service = Robolectric.buildService(MabFCMService.class).create().get();
		service.onMessageReceived(new RemoteMessage(payload));

		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Exactly one notification: its title is the group name and its text is the message.
		assertEquals(1, shown.size());
		assertEquals("Band", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gig moved to Friday", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** In an app not yet shared, a sent message shows with the studio's sample reply, which (another user's) shows its sender. */
	@Test
	public void studioChatShowsTheSenderOfAnotherUsersMessage() {
		GroupMessageFragment chat = studioChat();
		((EditText) chat.findView(R.id.et_chat_new_text)).setText("Hello all");
		chat.findView(R.id.btn_chat_send).performClick();
		ListView list = chat.findView(R.id.lv_chat);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			JobsDArticleTest.collect(list.getAdapter().getView(i, null, list), shown);
		}
		String sample = RuntimeEnvironment.getApplication().getString(R.string.mab_chat_sample_in);
		// The collected row text must hold "User" with a hex suffix, then the sample reply, and
		// later an empty field followed by the sent text, for example "User3f|sample|...||Hello
		// all|...".
		assertTrue(shown.toString(), shown.toString().matches("User[0-9a-f]+\\|" + Pattern.quote(sample) + "\\|.*\\|\\|Hello all\\|.*"));
	}

	/** A picture that finishes loading for a chat row that now shows another message leaves that message's picture in the row, usable. */
	@Test
	public void pictureLoadedForARecycledRowLeavesTheOtherPicture() {
		GroupMessageFragment chat = studioChat();
		ChatAdapter adapter = (ChatAdapter) ((ListView) chat.findView(R.id.lv_chat)).getAdapter();
		ImageView row = new ImageView(chat.getActivity());
		// A bitmap that the row shows for message 2; the load that was started for message 1 must
		// neither replace nor recycle it.
		Bitmap other = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Step 0 runs the full load and step 1 hands a finished bitmap straight to showBitmap; in
		// both, the row's tag has changed to item 2 before the load ends.
		for (int step = 0; step < 2; step++) {
			Bundle first = new Bundle();
			first.putInt("ITEMID", 1);
			first.putString("IMAGEPATH", "file:///photo.png");
			first.putInt("IMAGESIZE", 256);
			row.setTag(first);
			// An inner-class task bound to this adapter, started while the row is still tagged
			// with item 1.
			ChatAdapter.ImageLoadTask load = adapter.new ImageLoadTask(row, null);
			// the row is used for message 2, which shows its own picture
			Bundle second = new Bundle();
			second.putInt("ITEMID", 2);
			row.setTag(second);
			row.setImageBitmap(other);
			if (step == 0) {
				load.loadBitmap();
			} else {
				load.showBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
			}
			assertTrue(row.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) row.getDrawable()).getBitmap() == other);
			assertFalse(other.isRecycled());
		}
	}

	/** The opened group chat of a new app in the studio, placed beside its button, once design mode is left. */
	private static GroupMessageFragment studioChat() {
		MabActivity app = JobsBAddModuleTest.designWithModule("Choir");
		// The chat module goes into the second position; leaving design mode then shows it as it
		// runs.
		JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, ModuleTypes.CHAT);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
		ShadowLooper.idleMainLooper();
		return openChat(app);
	}

	/** The group chat of the app's screen, with the all-users group opened. */
	private static GroupMessageFragment openChat(MabActivity app) {
		// Returns the first chat fragment found, after pressing its open-group button, and fails
		// if the screen has none.
		for (Fragment module : app.getSupportFragmentManager().getFragments()) {
			if (module instanceof GroupMessageFragment) {
				((GroupMessageFragment) module).findView(R.id.ib_chat_open_group).performClick();
				ShadowLooper.idleMainLooper();
				return (GroupMessageFragment) module;
			}
		}
		throw new AssertionError("no chat on the screen");
	}

	// Job 25: in a published app a message goes to the server stand-in, and another screen of the app fetches it from there and shows it once with its sender.
	@Test
	public void publishedAppChatGoesThroughTheServer() throws Exception {
		Process server = JobsGTest.startStandIn();
		try {
			// The app is built in design mode so a chat module can be placed before publishing.
			MabActivity app = JobsBRunAppTest.design(Robolectric.buildActivity(MabActivity.class, JobsBRunAppTest.newApp("Club")).setup());
			JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_2, ModuleTypes.CHAT);
			app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode));
			ShadowLooper.idleMainLooper();
			MabActivityPublish publish = JobsGTest.publish(app);
			// Feeds the publish activity's result back to the app, which then starts its sync
			// gate.
			shadowOf(app).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
			ShadowLooper.idleMainLooper();
			// the app syncs through its gate, then reopens its screen with the shared database on
			Intent sync = JobsBRunAppTest.nextOf(app, MabActivityProjectIntercept.class);
			MabActivityProjectIntercept gate = Robolectric.buildActivity(MabActivityProjectIntercept.class, sync).setup().get();
			// Polls up to 200 times at 50 ms until the gate finishes, then hands its result to the
			// app.
			for (int i = 0; i < 200 && !gate.isFinishing(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			shadowOf(app).receiveResult(sync, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
			ShadowLooper.idleMainLooper();
			Intent reopened = JobsBRunAppTest.nextOf(app, MabActivity.class);
			GroupMessageFragment chat = openChat(JobsBRunAppTest.run(reopened));
			((EditText) chat.findView(R.id.et_chat_new_text)).setText("Hello from the owner");
			chat.findView(R.id.btn_chat_send).performClick();

			// A second screen run from the same intent stands for another screen of the app, which
			// sees the message only through the server.
			GroupMessageFragment other = openChat(JobsBRunAppTest.run(reopened));
			ListView list = other.findView(R.id.lv_chat);
			// Presses refresh every 50 ms, up to 100 times, about five seconds, while the list is
			// still empty.
			for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
				Thread.sleep(50);
				other.findView(R.id.ib_chat_refresh).performClick();
				ShadowLooper.idleMainLooper();
			}
			StringBuilder shown = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				JobsDArticleTest.collect(list.getAdapter().getView(i, null, list), shown);
			}
			// one's own message shows in a right bubble, without a sender name
			assertTrue(shown.toString(), shown.toString().startsWith("|Hello from the owner|"));
			assertEquals(shown.toString(), 1, list.getAdapter().getCount());
		} finally {
			server.destroy();
		}
	}
}
