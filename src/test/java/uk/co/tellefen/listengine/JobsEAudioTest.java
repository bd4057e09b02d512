package uk.co.tellefen.listengine;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.android.controller.ServiceController;
import java.time.Duration;
import java.lang.reflect.Field;
import java.io.File;
import androidx.fragment.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Button;
import android.view.View;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.os.Bundle;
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

/** Job 17: play a playlist of audio tracks, or a track picked for a module. */
@RunWith(RobolectricTestRunner.class)
public class JobsEAudioTest {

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
		AppContextProvider.getInstance().setAudioTracks(tracks);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MMPlayAudioActivity.class)
				.putExtra("PLAYLISTMODE", true).putExtra("ITEMTITLE", "Songs");
		MMPlayAudioActivity player = Robolectric.buildActivity(MMPlayAudioActivity.class, intent).create().start().resume().visible().get();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		TextView name = player.findViewById(R.id.tv_play_audio_item_name);
		assertEquals("Songs/Intro", name.getText().toString());

		player.onCompletion(null);
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		assertEquals("Songs/Chorus", name.getText().toString());

		player.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void renamesAPlaylist() {
		ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication());
		db.openDatabaseWithForeignKeys(false);
		long playlist = db.insertListItem(1, 1, "Mix");
		db.closeDatabase();
		// The playlist's context menu item -5 (ModuleListFragment) opens the dialog so.
		RenamePlaylistDialog dialog = new RenamePlaylistDialog();
		dialog.setShowsDialog(true);
		Bundle args = new Bundle();
		args.putLong("IID", playlist);
		args.putString("IT", "Mix");
		args.putInt("NUM", 3);
		dialog.setArguments(args);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		dialog.show(host.getSupportFragmentManager(), "RPL");
		ShadowLooper.idleMainLooper();
		EditText name = dialog.getDialog().findViewById(R.id.et_mab_new_plist_name);
		assertEquals("Mix", name.getText().toString());
		name.setText("Road trip");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		db = new ListDatabase(RuntimeEnvironment.getApplication());
		AppUtils.openDatabase(db, null, null);
		assertEquals("Road trip", db.getItemTitle(playlist));
		db.closeDatabase();
	}

	@Test
	public void backgroundPlaybackRunsInTheForegroundServiceUntilClosed() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MabAudioForegroundService> service =
				Robolectric.buildService(MabAudioForegroundService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MabAudioForegroundService.class), service.get().onBind(null));
		// The audio module's play button starts playback so (AudioPlayerFragment).
		AppContextProvider.getInstance().startPlayback("Radio", null, 7, "Song", "Band", null, false, null, false);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MabAudioForegroundService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, 1);
		assertTrue(service.get().playback == AppContextProvider.getInstance().getAudioPlayer());
		assertTrue(AppContextProvider.getInstance().foregroundServiceActive);
		assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

		// The notification's pause button reaches the app as its pause broadcast.
		new MabAudioNotifsReceiver().onReceive(app, new Intent(MabAudioNotifsReceiver.pauseAction));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(MabBaseActivity.actionAudioPause, sent.get(sent.size() - 1).getAction());

		// Its close action stops the service.
		service.withIntent(new Intent(MabAudioForegroundService.ACTION_STOP)).startCommand(0, 2);
		assertFalse(AppContextProvider.getInstance().foregroundServiceActive);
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Field field = RecordAudioDialog.class.getDeclaredField("recorder");
		field.setAccessible(true);
		String recordedTo = shadowOf((MediaRecorder) field.get(dialog)).getOutputPath();
		shown.findViewById(R.id.btn_record_audio_stop).performClick();
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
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
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor names = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			names.addRow(new Object[]{"Sea shanty.mp3"});
			return names;
		}

		public String getType(Uri uri) {
			return "audio/mpeg";
		}
	}

	@Test
	public void pickedTrackPlaysWithItsName() {
		Robolectric.setupContentProvider(AudioDocuments.class, "audio.example");
		MabActivity app = JobsBAddModuleTest.designWithModule("Shanties");
		View rows = JobsBAddModuleTest.moduleProperties(app).getView();
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_ma_module_audio_picker, 258).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, pick.intent).create().start().resume().get();
		Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
		Uri song = Uri.parse("content://audio.example/audio/7");
		shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(song));
		shadowOf(app).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();

		// The speaker of the property plays the track.
		JobsBAddModuleTest.propertyView(rows, ImageView.class, 0, 258).performClick();
		Intent play = JobsBRunAppTest.nextOf(app, MMPlayAudioActivity.class);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MMPlayAudioActivity player = Robolectric.buildActivity(MMPlayAudioActivity.class, play).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isPlaying());
		assertEquals("Sea shanty.mp3", ((TextView) player.findViewById(R.id.tv_audio_filename)).getText().toString());
	}

	/** In a 50/50 slot, the audio module's player buttons show (they come before the track's tag fields). */
	@Test
	public void playerButtonsShowInAHalfSlot() {
		MabActivity app = JobsDTableTest.run(JobsDTableTest.place(JobsBRunAppTest.newApp("Shanties"), 39));
		View play = JobsDTableTest.<AudioPlayerFragment>module(app).getView().findViewById(R.id.ib_mab_mc_play_pause);
		assertTrue(play.isShown());
		assertTrue("the play button has no height", play.getHeight() > 0);
	}
}
