/*
 * Robolectric tests cover the audio player activity, the audio module's playlist row menu, the
 * background playback service, the voice-note recording dialog and the track picker. Tracks, the
 * current player and the foreground-service flag pass through the shared AppContextProvider
 * singleton. ShadowMediaPlayer needs media info registered for a source before a player opens it.
 * The service tests register the service's binder with the application shadow before playback
 * starts, then feed each started intent back through the ServiceController. The helpers rows and
 * pickFromRowMenu find the module's list and choose a labelled item from a row's overflow menu,
 * and AudioDocuments serves one named audio document to the picker.
 */
package uk.co.tellefen.listengine;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.catalistapp.mab.R;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.lang.reflect.Field;
import java.io.File;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Button;
import android.view.View;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.net.Uri;
import android.media.MediaRecorder;
import android.database.MatrixCursor;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Job 17: play a playlist of audio tracks, or a track picked for a module. */
@RunWith(RobolectricTestRunner.class)
public class JobsEAudioTest {

	/**
	 * Builds a list item whose reference is the file path, and registers media info for that path
	 * with ShadowMediaPlayer: a duration of 60000 ms and a preparation delay of 0, so a shadow
	 * player given this path has a known duration and no preparation wait.
	 */
	static ListItem track(int id, String title, String path) {
		ListItem item = new ListItem(id, title);
		item.setReference(path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return item;
	}

	@Test
	public void playsThePlaylistTrackAfterTrack() {
		List<ListItem> tracks = new ArrayList<ListItem>();
		tracks.add(track(1, "Intro", "/sdcard/intro.mp3"));
		tracks.add(track(2, "Chorus", "/sdcard/chorus.mp3"));
		// The test expects the activity to take its playlist from the shared provider, so the
		// tracks go in before the activity is built.
		AppContextProvider.getInstance().setAudioTracks(tracks);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MMPlayAudioActivity.class)
				.putExtra("PLAYLISTMODE", true).putExtra("ITEMTITLE", "Songs");
		MMPlayAudioActivity player = Robolectric.buildActivity(MMPlayAudioActivity.class, intent).create().start().resume().visible().get();
		// Runs the work posted on the main looper, such as preparation and start callbacks, before
		// the player state is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		TextView name = player.findViewById(R.id.tv_play_audio_item_name);
		// The shown name joins the ITEMTITLE extra and the track title with a slash, for example
		// "Songs" and "Intro" give "Songs/Intro".
		assertEquals("Songs/Intro", name.getText().toString());

		// Passing null for the MediaPlayer stands for the first track finishing, and the test
		// expects the next track in list order to start.
		player.onCompletion(null);
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		assertEquals("Songs/Chorus", name.getText().toString());

		player.pause();
		assertFalse(player.isPlaying());
	}

	/**
	 * A playlist made from a track's menu ("New playlist") is listed, with the Playlist property
	 * (243) on, and renamed and deleted from its menu.
	 */
	@Test
	public void renamesAndDeletesAPlaylistMadeInTheApp() throws InterruptedException {
		// Places a module, by the type code given, in a new app, runs its screen and waits for
		// loading to finish before the module's add button is used.
		ActivityController<MabActivity> screen = JobsDTableTest.place(JobsBRunAppTest.newApp("Radio"), 4);
		MabActivity app = JobsDTableTest.run(screen);
		JobsCListsTest.settle();
		JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.btn_ma_mod_agg_floating_add).performClick();
		JobsCListsTest.enterText(app, "Harbour song");
		// Makes a playlist from the row just added, through the same overflow menu a user would
		// open.
		pickFromRowMenu(app, app.getString(R.string.mab_playlist_new));
		// Opens design mode so the module's properties dialog can be reached.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_design_scrn));
		ShadowLooper.idleMainLooper();
		View properties = JobsBAddModuleTest.moduleProperties(app).getView();
		((CheckBox) JobsBAddModuleTest.propertyView(properties, CheckBox.class, 0, 243)).setChecked(true);
		properties.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		// Runs the screen again from the same controller so the saved property takes effect before
		// the rows are read.
		app = JobsDTableTest.run(screen);
		JobsCListsTest.settle();
		assertArrayEquals(new String[] {"Harbour song"}, JobsCListsTest.titles(rows(app)));

		pickFromRowMenu(app, app.getString(R.string.mab_playlist_rename));
		// The rename and delete dialogs are found by their fragment tags, "RPL" and "DPL", and
		// then confirmed with their positive buttons.
		AlertDialog rename = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("RPL")).getDialog();
		((EditText) rename.findViewById(R.id.et_mab_new_plist_name)).setText("Road trip");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JobsCListsTest.settle();
		assertArrayEquals(new String[] {"Road trip"}, JobsCListsTest.titles(rows(app)));

		pickFromRowMenu(app, app.getString(R.string.general_delete));
		((AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("DPL")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JobsCListsTest.settle();
		// After the delete, the adapter holds no rows at all, which is stricter than checking that
		// the title is gone.
		assertEquals(0, rows(app).getAdapter().getCount());
	}

	/** The rows of the audio module in slot 1: its list, or its drag list while that holds them. */
	private static ListView rows(MabActivity app) {
		ListView rows = JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.lv_ma_mod_aggregator);
		// Falls back to the drag list when the plain list has no adapter set.
		return rows.getAdapter() != null ? rows : JobsDTableTest.<ModuleListFragment>module(app).findView(R.id.dslv_ma_mod_aggregator);
	}

	/** Taps the first row's menu button and the item of the label in the menu it shows. */
	private static void pickFromRowMenu(MabActivity app, String label) throws InterruptedException {
		ListView rows = rows(app);
		// Asks the adapter for a fresh view of row 0, with no convertView, and clicks its overflow
		// button, rather than looking for the row already on screen.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.ib_overflow).performClick();
		ShadowLooper.idleMainLooper();
		// The row menu is the newest dialog shown, and its items are read through its ListView.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The label must occur exactly once: offered starts at -1, a second match fails the
		// assertion, and no match throws. For a menu of "Rename" and "Delete" with the label
		// "Delete", offered becomes 1.
		int offered = -1;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (label.equals(menu.getAdapter().getItem(i).toString())) {
				assertEquals(label + " is offered once", -1, offered);
				offered = i;
			}
		}
		if (offered < 0) {
			throw new AssertionError(label + " is not offered");
		}
		// Clicks the item by position and id with a null view, which is enough for the menu's
		// item-click listener.
		menu.performItemClick(null, offered, menu.getAdapter().getItemId(offered));
		JobsCListsTest.settle();
	}

	@Test
	public void backgroundPlaybackRunsInTheForegroundServiceUntilClosed() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MabAudioForegroundService> service =
				Robolectric.buildService(MabAudioForegroundService.class).create();
		// Points bindService for this component at this controller's binder, so the app's binding
		// reaches the same service instance that the test drives.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MabAudioForegroundService.class), service.get().onBind(null));
		// The audio module's play button starts playback so (AudioPlayerFragment).
		AppContextProvider.getInstance().startPlayback("Radio", null, 7, "Song", "Band", null, false, null, false);
		ShadowLooper.idleMainLooper();
		// getNextStartedService removes the intent it returns, so the later call reads only the
		// start made by the second playback.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MabAudioForegroundService.class.getName(), started.getComponent().getClassName());
		// Start ids go up, 1, 2 and then 3, across the three start commands in this test.
		service.withIntent(started).startCommand(0, 1);
		// Identity, not equality: the service must hold the very player object that the provider
		// hands out.
		assertTrue(service.get().playback == AppContextProvider.getInstance().getAudioPlayer());
		assertTrue(AppContextProvider.getInstance().foregroundServiceActive);
		assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

		// The notification's pause button reaches the app as its pause broadcast.
		new MabAudioNotifsReceiver().onReceive(app, new Intent(MabAudioNotifsReceiver.pauseAction));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, since earlier ones come from the playback start.
		assertEquals(MabBaseActivity.actionAudioPause, sent.get(sent.size() - 1).getAction());

		// Its close action stops the service.
		service.withIntent(new Intent(MabAudioForegroundService.ACTION_STOP)).startCommand(0, 2);
		assertFalse(AppContextProvider.getInstance().foregroundServiceActive);
		// isStoppedBySelf shows that the service called stopSelf while handling the stop action.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Later playback starts the service, with its notification and the new player, again.
		AppContextProvider.getInstance().startPlayback("Radio", null, 7, "Song 2", "Band", null, false, null, false);
		ShadowLooper.idleMainLooper();
		started = shadowOf(app).getNextStartedService();
		assertEquals(MabAudioForegroundService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 3);
		assertTrue(AppContextProvider.getInstance().foregroundServiceActive);
		assertTrue(service.get().playback != null && service.get().playback == AppContextProvider.getInstance().getAudioPlayer());
	}

	@Test
	public void voiceNoteHandsOnTheFileItRecorded() throws Exception {
		// A one-element array lets the anonymous callback hand the file back to the test.
		final File[] ready = new File[1];
		RecordAudioDialog dialog = new RecordAudioDialog();
		// The audio module's record button opens it so (AudioPlayerFragment).
		dialog.setCallback(new FileCallback() {
			public void onFileReady(File file) {
				ready[0] = file;
			}
		});
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		dialog.show(host.getSupportFragmentManager(), "RECORD");
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		shown.findViewById(R.id.btn_record_audio_start).performClick();
		// Moves the main looper clock on by six seconds, so tasks that the dialog posted with a
		// delay during recording run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The recorder is a private field, read by reflection so its shadow can give the output
		// path while recording is still in progress, before stop is pressed.
		Field field = RecordAudioDialog.class.getDeclaredField("recorder");
		field.setAccessible(true);
		String recordedTo = shadowOf((MediaRecorder) field.get(dialog)).getOutputPath();
		shown.findViewById(R.id.btn_record_audio_stop).performClick();
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The file passed to the callback must be the one the recorder wrote to, compared by path.
		assertEquals(recordedTo, ready[0].getPath());
	}

	/** A test's document provider: it reads, and takes no writes. */
	public abstract static class ReadOnlyDocuments extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The device's audio documents, as the document picker hands them out. */
	public static class AudioDocuments extends ReadOnlyDocuments {
		/**
		 * Ignores the URI, projection, selection and sort order, and returns one row that has only
		 * the display-name column.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor names = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			names.addRow(new Object[]{"Sea shanty.mp3"});
			return names;
		}

		/**
		 * Reports the same MIME type for any URI.
		 */
		public String getType(Uri uri) {
			return "audio/mpeg";
		}
	}

	@Test
	public void pickedTrackPlaysWithItsName() {
		// Registers the provider under the authority used by the content URI below, so queries for
		// that URI reach AudioDocuments.
		Robolectric.setupContentProvider(AudioDocuments.class, "audio.example");
		MabActivity app = JobsDTableTest.place(JobsBRunAppTest.newApp("Shanties"), 57).get();
		View rows = JobsBAddModuleTest.moduleProperties(app).getView();
		// The picker button of the module's audio property starts the attachments activity for a
		// result.
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_ma_module_audio_picker, 258).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, pick.intent).create().start().resume().get();
		// The attachments activity in turn starts its own document request for a result, and the
		// test answers that request with the chosen URI.
		Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
		Uri song = Uri.parse("content://audio.example/audio/7");
		shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(song));
		// Hands the picker's result code and intent back to the app against the original request
		// intent, so the app treats them as the reply to its own request.
		shadowOf(app).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();

		// The speaker of the property plays the track.
		JobsBAddModuleTest.propertyView(rows, ImageView.class, 0, 258).performClick();
		Intent play = JobsBRunAppTest.nextOf(app, MMPlayAudioActivity.class);
		// Media info is registered for the content URI, with the app as context, before the player
		// opens it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MMPlayAudioActivity player = Robolectric.buildActivity(MMPlayAudioActivity.class, play).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		// The file name comes from the provider's display-name column, not from the URI's last
		// segment, which is 7.
		assertEquals("Sea shanty.mp3", ((TextView) player.findViewById(R.id.tv_audio_filename)).getText().toString());
	}

	/**
	 * The audio module opens the picker while it has no track; the picked track plays at once, in
	 * the foreground service, whose notification names it. In a 50/50 slot the player buttons show
	 * (they come before the track's tag fields). Opened again, the module still holds the track.
	 */
	@Test
	public void pickedModuleTrackPlaysUnderANotificationNamingIt() {
		Application context = RuntimeEnvironment.getApplication();
		ServiceController<MabAudioForegroundService> service = Robolectric.buildService(MabAudioForegroundService.class).create();
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, MabAudioForegroundService.class), service.get().onBind(null));
		Robolectric.setupContentProvider(AudioDocuments.class, "audio.example");
		Uri song = Uri.parse("content://audio.example/audio/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent shanties = JobsBRunAppTest.newApp("Shanties");
		ActivityController<MabActivity> screen = JobsDTableTest.place(shanties, 39);
		MabActivity app = JobsDTableTest.run(screen);
		// With no track yet, the module is expected to start the attachments activity as soon as
		// its screen runs.
		Intent pick = JobsBRunAppTest.nextOf(app, MabActivityAttachments.class);
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, pick).create().start().resume().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(song));
		shadowOf(app).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();

		// Reads the last started service instead of the next one, since earlier starts may still
		// be queued.
		List<Intent> services = shadowOf(context).getAllStartedServices();
		Intent started = services.get(services.size() - 1);
		assertEquals(MabAudioForegroundService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		// The notification is looked up by the service's notification id in the shadow
		// NotificationManager.
		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MabAudioForegroundService.NOTIFICATION_ID);
		assertEquals("Sea shanty.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		View play = JobsDTableTest.<AudioPlayerFragment>module(app).getView().findViewById(R.id.ib_mab_mc_play_pause);
		assertTrue(play.isShown());
		// A positive height shows that the button was laid out, not only marked visible.
		assertTrue("the play button has no height", play.getHeight() > 0);

		// The notification's pause button reaches the module on the screen in front, which shows play again.
		new MabAudioNotifsReceiver().onReceive(context, new Intent(MabAudioNotifsReceiver.pauseAction));
		ShadowLooper.idleMainLooper();
		// The play icon coming back shows that the module has handled the pause.
		assertEquals(R.drawable.nuvola_media_playback_start_5, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());

		// Left and opened again, the module still holds the picked track.
		screen.pause().stop();
		AudioPlayerFragment again = JobsDTableTest.module(JobsDTableTest.reopen(shanties));
		// The reopened module reports the content URI that was picked, as a string.
		assertEquals(song.toString(), again.getAudioPath());
	}
}
