/*
 * Plays either one audio or video file, or a playlist of tracks held by AppContextProvider,
 * through an Android MediaPlayer that a MediaController drives via the MediaPlayerControl methods.
 * onCreate reads intent flags and any restored state, onResume requests audio focus and starts
 * audio playback, and onPrepared attaches the controller, seeks to the saved position and starts.
 * Video instead waits for surfaceCreated and starts only once it is both prepared and sized. In
 * synced slideshow mode, tracks are grouped into slide groups and each group's images are stepped
 * evenly across its track's duration. Plain audio can instead animate a random gradient
 * background. Pausing, stopping and destroying release or remember the player position so playback
 * can resume.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * The activity is its own prepared, completion, error and video-size listener, its own surface
 * callback, the click handler for the cancel and help buttons, and the MediaPlayerControl that the
 * controller calls back into.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MMPlayAudioActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener, MediaController.MediaPlayerControl{

	
	/**
	 * Read from the "LightTheme" preference and used only to choose the theme.
	 */
	private boolean lightTheme;

	private MediaController controller;
	private MediaPlayer player;
	private ProgressBar progressBar;
	private TextView filenameView;
	private ImageView syncedImage;
	private Handler controllerHandler = new Handler();
	private Handler animationHandler = new Handler();
	private LinearLayout audioBackground;
	private LinearLayout mainAudioView;
	private LinearLayout videoBackground;
	private LinearLayout detailsPanel;
	/**
	 * Playback position in milliseconds, saved on pause or release and passed to seekTo in
	 * onPrepared. Zero means start from the beginning, and scheduleAnimation also resets
	 * slideCounter when it is zero.
	 */
	private int playerPosition = 0;
	private String soundFilePath;
	private LinearLayout titleContainer;
	/**
	 * -1 means not yet measured, so fitVideoSurface falls back to the surface's current size. Set
	 * in surfaceCreated and kept across recreation through the saved state.
	 */
	private int surfaceDefaultWidth = -1;
	private int surfaceDefaultHeight = -1;
	private SurfaceHolder surfaceHolder;
	private SurfaceView videoSurface;
	/**
	 * In plain playlist mode this indexes the audio tracks. In synced slideshow mode it indexes
	 * slideGroups, and currentIndex maps it to a track.
	 */
	private int playListPosition = 0;
	private boolean playlistMode = false;
	private TextView notesView;
	private boolean playerPaused = false;
	private boolean syncedSlideshowMode = false;
	private boolean videoMode = false;
	private boolean displayNotes = false;
	private int itemRowId;
	private LinearLayout adContainer;
	private AdView adView;
	private FrameLayout notesContainer;
	private List<ListItem> displayedItems = new ArrayList<ListItem>();
	/**
	 * Upper bound for wrapping playListPosition in playItem. It stays 1 outside playlist mode.
	 */
	private int itemCount = 1;
	private Button cancelButton;
	private Button helpButton;
	private int lastSurfaceWidth;
	private int lastSurfaceHeight;
	private TextView itemNameView;
	/**
	 * Both flags must be true before fitAndStart runs. Whichever of onPrepared and
	 * onVideoSizeChanged sets its flag second is the one that starts the video.
	 */
	private boolean videoSizeKnown = false;
	private boolean videoReady = false;
	private boolean showItemDetails = false;
	private AudioManager audioManager;
	private boolean useWallpaperTheme = false;
	private String syncedItemMode;
	private AlertDialog helpDialog;

	/**
	 * Filled once by buildSlideGroups, with one group for each track whose reference names an
	 * existing URI.
	 */
	List<SlideGroup> slideGroups = new ArrayList<SlideGroup>();
	/**
	 * Runs parallel to the audio tracks: null for a track without a category, false for a category
	 * item not yet placed in a group, and true once placed.
	 */
	List<Boolean> itemAssigned = new ArrayList<Boolean>();
	
	/**
	 * Regaining focus resumes the existing player, or builds a new one if it was released. A
	 * permanent loss gives focus back and releases the player. A transient loss keeps the player
	 * but records its position before pausing.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				if(player == null){
					startPlayback();
				}else{
					start();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: stop playback and release media player
				audioManager.abandonAudioFocus(audioFocusListener);
				releasePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but we have to stop playback.
				// We don't release the media player because playback is likely to resume
				if(player != null){
					playerPosition = player.getCurrentPosition();
				}
				pause();
				break;
			}
		}
	};
	/**
	 * Index into the current group's indices. The slide runnable shows the slide at this index and
	 * then increments it, so pause and onPause step it back by one so that resuming re-shows the
	 * current slide.
	 */
	int slideCounter = 0;

	ListView listView;
	MabListAdapter adapter;

	Runnable showControllerRunnable;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// DISPLAYNOTES defaults to true, while the other mode flags default to false.
		playlistMode = getIntent().getBooleanExtra("PLAYLISTMODE", false);
		syncedSlideshowMode = getIntent().getBooleanExtra("SYNCEDSLIDESHOWMODE", false);
		videoMode = getIntent().getBooleanExtra("VIDEOMODE", false);
		displayNotes = getIntent().getBooleanExtra("DISPLAYNOTES", true);

		useWallpaperTheme = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		lightTheme = preferences.getBoolean("LightTheme", false);
		if(useWallpaperTheme){
			if(lightTheme){
				setTheme(R.style.clst_wallpaper_light_theme);
			}else{
				setTheme(R.style.clst_wallpaper_dark_theme);
			}
		}else{
			if(lightTheme){
				setTheme(R.style.clst_light_theme);
			}else{
				setTheme(R.style.clst_dark_theme);
			}
		}

		// The theme is set before super.onCreate and setContentView so that the views are inflated
		// with it.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_play_audio);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// An empty playlist has nothing to play, so the activity is closed.
		if(playlistMode){
			if(AppContextProvider.getInstance().getAudioTracks().size() == 0){
				finish();
			}
		}
		adView = (AdView) findViewById(R.id.ad);
		adContainer = (LinearLayout) findViewById(R.id.ll_banner_ad_container);
		DialogUtils.showBannerAd(adView, adContainer);

		listView = (ListView) findViewById(R.id.lv_lists_screen);		
		syncedImage = (ImageView) findViewById(R.id.iv_synced_image);
		progressBar = (ProgressBar) findViewById(R.id.pb_play_audio);
		filenameView = (TextView) findViewById(R.id.tv_audio_filename);
		audioBackground = (LinearLayout) findViewById(R.id.ll_play_audio_background);
		videoBackground = (LinearLayout) findViewById(R.id.ll_play_video_background);
		mainAudioView = (LinearLayout) findViewById(R.id.main_audio_view);
		detailsPanel = (LinearLayout) findViewById(R.id.ll_playaudio_item_details_panel);
		titleContainer = (LinearLayout) findViewById(R.id.ll_audio_play_title_container);
		helpButton = (Button)  findViewById(R.id.btn_context_help);
		helpButton.setOnClickListener(this);
		
		if(useWallpaperTheme){
			mainAudioView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		videoSurface = (SurfaceView) findViewById(R.id.sv_video);
		
		audioBackground.setVisibility(videoMode ? View.GONE : View.VISIBLE);
		videoBackground.setVisibility(videoMode ? View.VISIBLE : View.GONE);
		// The item details list is shown only in playlist mode, and only when the
		// "playlist_item_display" preference is on.
		showItemDetails = playlistMode && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("playlist_item_display", false);
		// With the default "image", titles and notes follow the current slide's item. Any other
		// value makes them follow the group's own track.
		syncedItemMode  = PreferenceManager.getDefaultSharedPreferences(this).getString("synced_item_mode", "image");

		detailsPanel.setVisibility(showItemDetails ? View.VISIBLE : View.GONE);
		// In video mode, player creation is driven by surfaceCreated through this callback rather
		// than by onResume.
		if(videoMode){
			videoSurface.setVisibility(View.VISIBLE);
			surfaceHolder = videoSurface.getHolder();
			surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
			surfaceHolder.addCallback(this);
			//noinspection deprecation
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);			
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The groups must exist before itemCount is taken from slideGroups.size() below.
		if(syncedSlideshowMode){
			syncedImage.setVisibility(View.VISIBLE);
			buildSlideGroups();
		}
		controller = new MediaController(this);
		
		if(playlistMode){
			// setPrevNextListeners takes the next listener first, so the first one advances and
			// the second goes back.
			controller.setPrevNextListeners(new View.OnClickListener() {
				public void onClick(View v) {
					playItem(true);
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					playItem(false);					
				}
			});
			// itemCount counts slide groups in synced mode and tracks otherwise, so
			// playListPosition wraps over the matching list.
			if(syncedSlideshowMode){
				itemCount = slideGroups.size();
			}else{
				itemCount = AppContextProvider.getInstance().getAudioTracks().size();				
			}
		}else{
			filenameView.setText(getIntent().getStringExtra("AUDIOFILENAME"));
		}
		
		
		controller.setPadding(4, 0, 4, 8);
 
		itemNameView = (TextView) findViewById(R.id.tv_play_audio_item_name);
		itemNameView.setText(getIntent().getStringExtra("ITEMTITLE"));
		notesView = (TextView) findViewById(R.id.tv_mm_slideshow_item_notes);
		notesContainer = (FrameLayout) findViewById(R.id.rl_item_notes);

		if(!playlistMode){
			// Single-file mode takes its row id and file path from the intent.
			itemRowId = getIntent().getIntExtra("ROWID", ListConfigActivity.NO_ID);
			soundFilePath = getIntent().getStringExtra("SOUNDFILEPATH");
		}
		
		cancelButton = (Button) findViewById(R.id.btn_play_audio_cancel);
		cancelButton.setOnClickListener(this);
		
		if(savedInstanceState != null){
			if(videoMode){
				surfaceDefaultHeight = savedInstanceState.getInt("SurfaceDefaultHeight", -1);
				surfaceDefaultWidth = savedInstanceState.getInt("SurfaceDefaultWidth", -1);									
			}
			// These keys are written only when the position was non-zero, so otherwise the
			// defaults of zero and not-paused apply.
			playerPosition = savedInstanceState.getInt("CurrentPlayerPosition", 0);
			playListPosition = savedInstanceState.getInt("CurrentPlayListPosition", 0);
			playerPaused = savedInstanceState.getBoolean("PlayerIsPaused", false);
			// The slide shown before recreation is redrawn at once, without waiting for the
			// animation timer.
			if(syncedSlideshowMode){
				slideCounter = savedInstanceState.getInt("CurrentSyncedImageCounter", 0);
				Bitmap bitmap = loadSyncedBitmap();					
				if(bitmap != null){
					syncedImage.setImageBitmap(bitmap);
				}
			}else{
				// onDestroy stashed the position of unpaused plain audio in ListSession's scroll
				// fields. They are read here and cleared so they apply only once, and zero means
				// nothing was stored.
				if(!videoMode && !playerPaused){
					if(ListSession.getInstance().getScrollX() != 0){
						playerPosition = ListSession.getInstance().getScrollX();
						ListSession.getInstance().setScrollX(0);
					}
					if(ListSession.getInstance().getScrollY()!= 0){
						playListPosition = ListSession.getInstance().getScrollY();
						ListSession.getInstance().setScrollY(0);
					}
				}
				// Paused plain audio restarts only the background animation, not playback.
				if(playerPaused && !videoMode){
					scheduleAnimation();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		if(adView != null){
			adView.resume();
		}
		super.onResume();
		if(player == null){
			// Focus is requested only when no player exists. Playback starts here only for audio,
			// because video starts from surfaceCreated.
			int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !videoMode) {		
				startPlayback();
			}
		}
		// In synced mode the slide runnable reads player.getDuration, so it is scheduled only when
		// a player exists.
		if(!playerPaused && !videoMode && (player != null || !syncedSlideshowMode)){
			scheduleAnimation();
		}
	}
	
	public void onPrepared(MediaPlayer mp) {

		// The controller is bound only once the player is prepared, so its duration and position
		// queries are valid.
		controller.setMediaPlayer(MMPlayAudioActivity.this);
		if(videoMode || syncedSlideshowMode){
			controller.setAnchorView(titleContainer);
		}else{
			controller.setAnchorView(filenameView);			
		}
		// Posting defers showing the controller until after this callback returns.
		showControllerRunnable = new Runnable() {
			public void run() {  
				controller.setEnabled(true);
				controller.show();				
			}
		};
		controllerHandler.post(showControllerRunnable);

		// Restores the position that was recorded by pause, release or a restore from saved state.
		if(playerPosition != 0){
			player.seekTo(playerPosition);
		}

		if(!playerPaused){
			if(videoMode){
				// videoReady is set just above, so this starts the video only if its size was
				// already reported. Otherwise onVideoSizeChanged starts it.
				videoReady = true;
				if(videoReady && videoSizeKnown){
					fitAndStart();
				}
			}else{
				start();									
			}
		}else if(videoMode){
			// A paused video is sized to its surface but not started.
			fitVideoSurface();
		}
		if(playlistMode){
			String filePath;
			// Video paths live in the author field and audio paths in the reference field. Drive
			// ids show the item's detail text, while other paths show their last path segment.
			if(videoMode){
				filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getAuthor();
			}else{
				filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getReference();
			}
			if(DialogUtils.isDriveId(filePath)){
				filenameView.setText(AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getDetail());							
			}else{
				filenameView.setText(Uri.parse(filePath).getLastPathSegment());				
			}
			// Synced slideshow titles are instead updated by the slide runnable as each slide
			// appears.
			if(!syncedSlideshowMode){
				updateTitle(true);				
			}
		}
	}
	
	/**
	 * Registers this activity for the prepared, completion and error callbacks. In video mode,
	 * callers add the video-size listener separately.
	 */
	private void createPlayer() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}
	
	@Override
	protected void onDestroy() {
		if(adView != null){
			adView.destroy();
		}
		// The position and playlist index of plain audio that is still playing are stashed in
		// ListSession's scroll fields, where onCreate reads them back.
		if(!syncedSlideshowMode && !videoMode && !playerPaused && player != null){
			ListSession.getInstance().setScrollX(player.getCurrentPosition());
			ListSession.getInstance().setScrollY(playListPosition);
		}
		if(helpDialog != null){
			helpDialog.dismiss();			
		}
		if(syncedSlideshowMode){
			// Recycles the bitmap of the slide currently shown.
			Drawable drawable = syncedImage.getDrawable();
			if (drawable instanceof BitmapDrawable) {
			    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			    bitmapDrawable.getBitmap().recycle();
			}		
		}
		// The player is released before audio focus is given up.
		releasePlayer();
		audioManager.abandonAudioFocus(audioFocusListener);

		super.onDestroy();
		this.adapter = null;
		itemAssigned.clear();
		itemAssigned = null;
		slideGroups.clear();
		slideGroups = null;
	}

	@Override
	protected void onPause() {
		if(adView != null){
			adView.pause();
		}
		// Stops the slide timer and records the position. An unpaused slideshow steps its counter
		// back here, while a paused one already did so in pause.
		if(syncedSlideshowMode){
			animationHandler.removeCallbacks(animationRunnable);
			if(player != null){
				playerPosition = player.getCurrentPosition();
			}
			if(!playerPaused){
				slideCounter --;						
			}
		}
		// Video and slideshow players are released and rebuilt on return. Plain audio keeps its
		// player and only notes the position.
		if(videoMode || syncedSlideshowMode){
			releasePlayer();
		}else if (player != null){
			playerPosition = player.getCurrentPosition();
		}
		
		super.onPause();
	}

	/**
	 * Reports the played fraction rather than buffering. For example, 30000 ms of 120000 ms gives
	 * 25. The int product position*100 stays in range for tracks up to about 5.9 hours.
	 */
	public int getBufferPercentage() {
		if(player == null || getDuration() == 0){
			return 0;
		}else{
			return (getCurrentPosition() * 100 ) / getDuration();			
		}
	}

	public int getCurrentPosition() {
		if(player != null){
			return player.getCurrentPosition();			
		}else{
			return 0;
		}
	}

	public int getDuration() {
		if(player != null){
			return player.getDuration();			
		}else{
			return 0;
		}
	}

	public boolean isPlaying() {
		if(player != null){
			return player.isPlaying();			
		}else{
			return false;
		}
	}

	/**
	 * Does nothing without a player. In synced mode it also freezes the slide timer and steps the
	 * counter back for the resume.
	 */
	public void pause() {
		if(player != null){
			playerPaused = true;
			player.pause();
			if(syncedSlideshowMode){
				playerPosition = player.getCurrentPosition();
				animationHandler.removeCallbacks(animationRunnable);
				slideCounter --;
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Requires an existing player. In synced mode the slide index is recomputed from the seek
	 * target: a 60000 ms track with 4 slides has a 15000 ms gap, and seeking to 20000 leaves 40000
	 * ms, so 40000/15000 = 2 and slideCounter = 4 - 2 - 1 = 1, the second slide.
	 */
	public void seekTo(int target) {
		player.seekTo(target);
		if(syncedSlideshowMode){
			playerPosition = target;
			int itemCount = slideGroups.get(playListPosition).indices.size();
			int slideGap = player.getDuration() / itemCount;
			slideCounter = itemCount - (int)Math.floor((player.getDuration() - playerPosition) / slideGap) - 1;;
			animationHandler.removeCallbacks(animationRunnable);
			scheduleAnimation();
		}
	}

	/**
	 * Requires an existing player. Resuming from a pause restarts the slide timer or refits the
	 * video surface before playback continues.
	 */
	public void start() {
		if(playerPaused){
			if(syncedSlideshowMode){
				scheduleAnimation();
			}else if(videoMode){
				fitVideoSurface();
			}
		}
		playerPaused = false;
		player.start();
		if(!syncedSlideshowMode && !videoMode){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The title is ITEMTITLE from the intent, then "/", then the current item's title. Notes and
	 * the details list follow according to the display flags.
	 */
	private void updateTitle(boolean playListRefresh){
		if(syncedSlideshowMode){
			itemNameView.setText(getIntent().getStringExtra("ITEMTITLE") + "/" + currentSyncedItem().getTitle());			
		}else{
			itemNameView.setText(getIntent().getStringExtra("ITEMTITLE") + "/" + currentItem().getTitle());
		}
		if(displayNotes){
			updateNotes(playListRefresh);
		}
		if(showItemDetails){
			updateDisplayedItems(playListRefresh);
		}
	}
	private ListItem currentItem(){
		return AppContextProvider.getInstance().getAudioTracks().get(currentIndex());
	}
	/**
	 * In "image" mode this returns the track at the current slide index within the group, so
	 * slideCounter must be inside the group's indices. Otherwise it returns the group's own audio
	 * track.
	 */
	private ListItem currentSyncedItem(){
		if(syncedItemMode.equals("image")){
			return AppContextProvider.getInstance().getAudioTracks().get(slideGroups.get(playListPosition).indices.get(slideCounter));
		}else{
			return currentItem();
		}
	}
	private void updateNotes(boolean playListRefresh){
		String notes = null;
		
		if(syncedSlideshowMode){
			notes = currentSyncedItem().getComment();
		}else{
			notes = currentItem().getComment();
		}
		// Null or empty notes hide the notes container entirely.
		if(notes == null || notes.equals("")){
			notesView.setText("");
			notesContainer.setVisibility(View.GONE);
		}else{
			notesView.setText(notes);
			notesContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Maps playListPosition to an index in the audio tracks. In synced mode that is the group's
	 * audio track index.
	 */
	private int currentIndex(){
		int result;
		
		if(syncedSlideshowMode){
			result = slideGroups.get(playListPosition).groupIndex;
		}else{
			result = playListPosition;
		}
		return result;
	}
	@Override
	protected void onStop(){
		// Video and slideshow players are also released when the activity stops.
		if(videoMode || syncedSlideshowMode){
			releasePlayer();
		}
		super.onStop();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch brings back the controller. Returning false leaves the event unconsumed.
		controller.show();
		return false;
	}
	@Override	
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(videoMode){
			outState.putInt("SurfaceDefaultWidth", surfaceDefaultWidth);
			outState.putInt("SurfaceDefaultHeight", surfaceDefaultHeight);
		}
		// Nothing is saved at position zero, and restoring then falls back to the defaults of zero
		// and not-paused.
		if(playerPosition != 0){
			outState.putInt("CurrentPlayerPosition", playerPosition);
			outState.putInt("CurrentPlayListPosition", playListPosition);
			outState.putBoolean("PlayerIsPaused", playerPaused);
			if(syncedSlideshowMode){
				outState.putInt("CurrentSyncedImageCounter", slideCounter);
			}
		}
	}
	/**
	 * Stores the position before stopping so that a later player can seek back to it. When no
	 * player exists, it only resets the video flags and hides the controller.
	 */
	private void releasePlayer(){
		if(videoMode){
			resetVideoState();
		}
		if(player != null){
			playerPosition = player.getCurrentPosition();
			player.stop();
			player.release();
			player = null;
			progressBar.setVisibility(View.INVISIBLE);
			animationHandler.removeCallbacks(animationRunnable);
		}
		controller.hide();
	}

	public void onClick(View v) {
		// Cancel stops the slide timer and gives up focus before closing. Help opens a dialog
		// chosen by the current mode.
		if(v.getId() == R.id.btn_play_audio_cancel){
			animationHandler.removeCallbacks(animationRunnable);
			audioManager.abandonAudioFocus(audioFocusListener);
			finish();
		}else if(v.getId() == R.id.btn_context_help){
			if(syncedSlideshowMode){
				helpDialog = DialogUtils.showHelpDialog(2, 29, this, 
						null, null, null, null, 
						false, null, null, false, false);				
			}else if(videoMode){
				helpDialog = DialogUtils.showHelpDialog(2, 28, this, 
						null, null, null, null, 
						false, null, null, false, false);				
			}else{
				helpDialog = DialogUtils.showHelpDialog(2, 27, this, 
						null, null, null, null, 
						false, null, null, false, false);				
			}
		}
	}
	int slideDuration;
	Runnable animationRunnable;
	/**
	 * Schedules one of two timers on animationHandler: image slides in synced mode, or otherwise a
	 * gradient background if the "audio_groovy" preference is on. A zero position resets to the
	 * first slide. A non-zero position sets seekResumeFlag so that the first delay lines up with
	 * the next slide boundary.
	 */
	private void scheduleAnimation(){
		if(useWallpaperTheme){
			return;
		}
		boolean animating = false;
		if(playerPosition == 0){
			slideCounter = 0;
			seekResumeFlag = false;
		}else{
			seekResumeFlag = true;
		}
		if(syncedSlideshowMode){
			animating = true;
			animationRunnable = new Runnable() {
				public void run() {
					// Each slide gets an equal share of the track. For example, 60000 ms across 3
					// slides gives 20000 ms each.
					slideDuration = player.getDuration() / slideGroups.get(playListPosition).indices.size();
					if(seekResumeFlag){
						// Calculate a shorter delay to align following slide change to land on the next slide gap
						int remainingDuration = player.getDuration() - playerPosition;
						int remainingSlides = slideGroups.get(playListPosition).indices.size() - slideCounter - 1;
						remainingTime = remainingDuration - (remainingSlides * slideDuration);						
					}
					Bitmap bitmap = null;
					// Past the group's last slide the timer keeps reposting, but no image or title
					// changes until the next track.
					if(slideCounter <= slideGroups.get(playListPosition).indices.size() - 1){
						bitmap = loadSyncedBitmap();
						updateTitle(false);											
					}
					if(bitmap != null){
						// The previous bitmap is recycled before being replaced, to free its
						// memory.
						Drawable drawable = syncedImage.getDrawable();
						if (drawable instanceof BitmapDrawable) {
						    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						    bitmapDrawable.getBitmap().recycle();
						}
						syncedImage.setImageBitmap(bitmap);
					}
					if(!seekResumeFlag){
						animationHandler.postDelayed(animationRunnable, slideDuration);												
					}else{
						animationHandler.postDelayed(animationRunnable, remainingTime);
						seekResumeFlag = false;
					}
					slideCounter ++;
				}
			};
			animationHandler.postDelayed(animationRunnable, 0);
		}
		// This branch runs only when no slide animation was scheduled and the "audio_groovy"
		// preference is on.
		if(!animating && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("audio_groovy", false)){
			animationRunnable = new Runnable() {
				int maxDelay = 40000;
				int minDelay = 30000;
				int colorOne;
				int colorTwo;
				int colorThree;
				int radius;
				Random random = new Random();
				GradientDrawable nextGradient = null;
				
				public void run() {
					if(currentGradient == null){
						currentGradient = new GradientDrawable(gradientOrientation, new int[]{maxRed, maxGreen, maxBlue});
						currentGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
						currentGradient.setGradientRadius(maxRadius);
						currentGradient.setDither(true);
					}
					// The first run uses a 2000 ms transition. Later runs pick 30000 to 39999 ms,
					// because nextInt excludes its bound.
					if(transitionDuration == 0){
						transitionDuration = 2000;
					}else{
						transitionDuration = minDelay + random.nextInt(maxDelay - minDelay);						
					}					
					// Each channel is drawn from 0 up to one below its maximum, so red stays below
					// 63 and green and blue below 127.
					colorOne = Color.rgb(random.nextInt(maxRed),random.nextInt(maxGreen),random.nextInt(maxBlue));
					colorTwo = Color.rgb(random.nextInt(maxRed),random.nextInt(maxGreen),random.nextInt(maxBlue));
					colorThree = Color.rgb(random.nextInt(maxRed),random.nextInt(maxGreen),random.nextInt(maxBlue));
					nextGradient =  new GradientDrawable(gradientOrientation, new int[]{colorOne, colorTwo, colorThree});
					nextGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
					// The radius falls between 100 and 599.
					radius = minRadius + random.nextInt(maxRadius - minRadius);
					nextGradient.setGradientRadius(radius);
					nextGradient.setDither(true);
					TransitionDrawable td = new TransitionDrawable(new Drawable[]{currentGradient, nextGradient});
					audioBackground.setBackgroundDrawable(td);
					td.startTransition(transitionDuration);
					animationHandler.postDelayed(animationRunnable, transitionDuration);
					// The new gradient becomes the starting point of the next transition.
					currentGradient = nextGradient;
				}
			};
			animationHandler.postDelayed(animationRunnable, 0);
		}
	}
	
	/**
	 * Kept on the activity rather than in the runnable, so a newly scheduled gradient runnable
	 * continues from the last colours and skips the 2000 ms opening transition.
	 */
	GradientDrawable currentGradient;
	int transitionDuration = 0;
	/**
	 * Shortened delay for the first slide after a seek or resume, computed in the slide runnable.
	 */
	int remainingTime = 0;
	/**
	 * True while the next slide delay must be the shortened remainingTime instead of the full
	 * slideDuration. It is cleared after one use.
	 */
	boolean seekResumeFlag = false;

	/**
	 * Upper bounds for the random gradient colour channels and radius.
	 */
	static int maxGreen = 127;
	static int maxBlue = 127;
	static int maxRadius = 600;
	static int minRadius = 100;
	static int maxRed = 63;
	GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;

	/**
	 * A playlist advances to its next item. A single file loops from the start. Because onError
	 * returns false, a player error also ends up here.
	 */
	public void onCompletion(MediaPlayer mp) {
		if(playlistMode){
			playItem(true);
		}else{
			mp.seekTo(0);
			mp.start();
		}
	}
	/**
	 * Discards the current player, builds a new one, and moves playListPosition with wrap-around.
	 * With itemCount 5, next from 4 gives 0 and previous from 0 gives 4.
	 */
	private void playItem(boolean next){
		if(player != null){
			if(videoMode){
				resetVideoState();
			}
			playerPosition = 0;
			player.stop();
			player.release();
			player = null;
			slideCounter = 0;
		}
		createPlayer();
		if(videoMode){
			player.setOnVideoSizeChangedListener(this);						
		}
		if(next){
			playListPosition++;
		}else{
			playListPosition--;
 		}
		if(playListPosition < 0){
			playListPosition = itemCount - 1;
		}else if(playListPosition >= itemCount){
			playListPosition = 0;
		}

		try {
			if(!videoMode){
				// playerPosition is now zero, so the slide counter restarts at 0. The posted
				// runnable runs only after this method returns, by which time the synchronous
				// prepare has completed.
				animationHandler.removeCallbacks(animationRunnable);
				scheduleAnimation();
			}else{
				player.setDisplay(surfaceHolder);
				player.setScreenOnWhilePlaying(true);
			}
			String filePath;
			// Video paths come from the author field and audio paths from the reference field.
			// Drive ids are replaced by the full name or the name respectively.
			if(videoMode){
				filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getAuthor();
				if(DialogUtils.isDriveId(filePath)){
					filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getFullName();
				}
			}else{
				filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getReference();
				if(DialogUtils.isDriveId(filePath)){
					filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getName();
				}
			}
			// With an empty path the new player gets no data source, and nothing plays.
			if(filePath != null && !filePath.equals("")){
				// Encoded spaces are turned back into real spaces before the path is handed to the
				// player.
				filePath = filePath.replace("%20", " ");
				player.setDataSource(filePath);
				player.prepare();				
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An item with a non-empty reference to an existing URI heads a group as its audio track.
	 * Items with a category are images, because loadSyncedBitmap reads the image path from the
	 * category. For tracks [A audio, i1, i2, B audio, i3], A takes [1, 2], the images up to B. B
	 * has no later audio, so it takes every still-unassigned image, which gives [4].
	 */
	private void buildSlideGroups(){
		// Create a list of entries to be groups, with any associated category items
		int trackCount = AppContextProvider.getInstance().getAudioTracks().size();
		// After the backward scan this holds the index of the last item with a category. With 5
		// tracks and categories at 1 and 3, the scan stops at 3.
		Integer lastOrphanedItem = trackCount;
		for(ListItem item:AppContextProvider.getInstance().getAudioTracks()){
			if(item.getCategory() == null || item.getCategory().equals("")){
				itemAssigned.add(null);				
			}else{
				itemAssigned.add(false);
			}
		}
		ListIterator<ListItem> lli = AppContextProvider.getInstance().getAudioTracks().listIterator(trackCount);
		while(lli.hasPrevious()){
			ListItem item = lli.previous();
			lastOrphanedItem--;
			if(item.getCategory() != null && !item.getCategory().equals("")){
				break;
			}
		}
		int index = 0;
		Integer adjustedIndex;
		for(ListItem item:AppContextProvider.getInstance().getAudioTracks()){
			String reference = item.getReference();
			if(reference == null || reference.equals("")){
				index++;
				continue;
			}
			if(!DialogUtils.uriExists(reference)){
				index++;
				continue;
			}
			// We have a slide entry, find out if any audio items follow it
			SlideGroup group = new SlideGroup(index);
			group.setGroupIndex(index);
			slideGroups.add(group);
			int followingAudioItems = 0;
			// Any later item with a non-empty reference counts as following audio, whether or not
			// its URI exists.
			if(index + 1 <= trackCount - 1){
				for(ListItem item2:AppContextProvider.getInstance().getAudioTracks().subList(index + 1, trackCount)){
					if(item2.getReference() != null && !item2.getReference().equals("")){
						followingAudioItems++;
						break;
					}
				}
			}
			boolean assign = false;
			// For the last audio track, every category item still unassigned joins its group. If
			// none remain, it reuses the last category item, which may already belong to another
			// group.
			if(followingAudioItems == 0){
				for(Boolean booleanIsAssigned:itemAssigned){
					if(booleanIsAssigned == null){
						// Do nothing
					}else if(!booleanIsAssigned){
						assign = true;
						break;
					}
				}
				if(assign){
					adjustedIndex = 0;
					for(ListItem item2:AppContextProvider.getInstance().getAudioTracks()){
						if(item2.getCategory() != null && !item2.getCategory().equals("")){
							if(itemAssigned.get(adjustedIndex) != null && itemAssigned.get(adjustedIndex).booleanValue() == false){
								group.indices.add(adjustedIndex);
								itemAssigned.set(adjustedIndex, true);
							}
						}
						adjustedIndex++;
					}
				}else{
					group.indices.add(lastOrphanedItem);
					itemAssigned.set(lastOrphanedItem, true);
				}
			}else{
				// Preceding category items are automatically assigned
				adjustedIndex = 0;
				for(ListItem item2:AppContextProvider.getInstance().getAudioTracks()){
					if(adjustedIndex == index){
						// Current Audio only item
						break;
					}
					if(item2.getCategory() != null && !item2.getCategory().equals("")){
						// Current & unassigned Category Item (should all be next also)
						if(itemAssigned.get(adjustedIndex) != null && itemAssigned.get(adjustedIndex).booleanValue() == false){
							// Group items before the audio items
							group.indices.add(adjustedIndex);
							itemAssigned.set(adjustedIndex, true);
						}
					}
					adjustedIndex++;
				}
				// Add current audio Item category item if it has one
				if(AppContextProvider.getInstance().getAudioTracks().get(index).getCategory() != null
						&& !AppContextProvider.getInstance().getAudioTracks().get(index).getCategory().equals("")){
					group.indices.add(index);
					itemAssigned.set(index, true);
				}
				// Collects category items after this track that have no reference, stopping at the
				// next item that has one.
				adjustedIndex = 0;
				for(ListItem item2:AppContextProvider.getInstance().getAudioTracks()){
					if(adjustedIndex > index){
						if(item2.getReference() == null || item2.getReference().equals("")){
							if(item2.getCategory() != null && !item2.getCategory().equals("")){
								// Current & unassigned Category Item (should all be next also)
								if(itemAssigned.get(adjustedIndex) != null && itemAssigned.get(adjustedIndex).booleanValue() == false){
									// Group items before the audio items
									group.indices.add(adjustedIndex);
									itemAssigned.set(adjustedIndex, true);
								}
							}
						}else{
							// Its an audio item - finished processing
							break;
						}
					}
					adjustedIndex++;
				}
				adjustedIndex = 0;
				// If the group is still empty, it falls back to the nearest category item at or
				// after this track, and failing that, to the nearest one before it.
				if(group.indices.size() == 0){
					for(ListItem item2:AppContextProvider.getInstance().getAudioTracks().subList(index, trackCount)){
						if(item2.getCategory() != null && !item2.getCategory().equals("")){
							// Add the category Item
							group.indices.add(adjustedIndex + index);
							itemAssigned.set(adjustedIndex + index, true);
							break;
						}
						adjustedIndex++;
					}
					if(group.indices.size() == 0){
						lli = AppContextProvider.getInstance().getAudioTracks().listIterator(index);
						Integer revIndex = index;
						while(lli.hasPrevious()){
							ListItem item2 = lli.previous();
							if(item2.getCategory() != null && !item2.getCategory().equals("")){
								// Add the category Item
								group.indices.add(--revIndex);
								itemAssigned.set(revIndex, true);
								break;
							}
							revIndex--;
						}
					}
				}
			}
			index++;
		}
		for(SlideGroup slideGroup:slideGroups){
			for(Integer indexName:slideGroup.indices){
			}
		}
	}
	
	/**
	 * Requires slideCounter to be inside the group's indices. Drive ids are replaced by the item's
	 * alias. An IOException is printed and null is returned, so callers keep the current image.
	 */
	private Bitmap loadSyncedBitmap(){
		Bitmap bitmap = null;
		int listItem2Num = slideGroups.get(playListPosition).indices.get(slideCounter);
		try {
			String imagePath = AppContextProvider.getInstance().getAudioTracks().get(listItem2Num).getCategory();
			if(DialogUtils.isDriveId(imagePath)){
				imagePath = AppContextProvider.getInstance().getAudioTracks().get(listItem2Num).getAlias();								
			}
			bitmap = DialogUtils.loadBitmapFromUri(this, Uri.parse(imagePath), 500, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * groupIndex is the audio track's index. indices lists the image tracks, in the order they are
	 * shown.
	 */
	private class SlideGroup{
		List<Integer> indices = new ArrayList<Integer>();
		private int groupIndex;

		public SlideGroup(int index){
			groupIndex = index;
		}
		public void setGroupIndex(int groupIndex) {
			this.groupIndex = groupIndex;
		}
	}
	
	// Video handling methods
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface size is captured before any fixed size is applied, so fitVideoSurface always
		// scales against the full layout area.
		surfaceDefaultWidth = videoSurface.getWidth();
		surfaceDefaultHeight = videoSurface.getHeight();

		resetVideoState();
		releasePlayer();
		createPlayer();
		try{
			String filePath;
			if(playlistMode){
				filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getAuthor();
				if(DialogUtils.isDriveId(filePath)){
					filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getFullName();
				}
			}else{
				filePath = soundFilePath;
			}
			player.setDataSource(filePath);
			player.setDisplay(holder);
			player.setScreenOnWhilePlaying(true);
			player.prepare();
			player.setOnPreparedListener(this);
			player.setOnVideoSizeChangedListener(this);
		}
		catch (IllegalStateException e){
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		// Zero sizes are ignored. Playback starts only on the first real size report, and only if
		// onPrepared already marked the video ready.
		if(width != 0 && height != 0){
			boolean wasKnown = videoSizeKnown;
			videoSizeKnown = true;
			if(!wasKnown && videoReady){
				fitAndStart();
			}
		}
	}
	
	private void resetVideoState(){
		lastSurfaceWidth = 0;
		lastSurfaceHeight = 0;
		videoReady = false;
		videoSizeKnown = false;
	}
	/**
	 * Scales the video to fill one dimension while keeping its ratio. A 1080x1920 surface with
	 * 1280x720 video gives 0.84 < 2.67, so the height becomes 1080/1.78 = 607. A 1920x1080 surface
	 * with 640x480 video gives 3.0 > 2.25, so the width becomes 1080*1.33 = 1440.
	 */
	private void fitVideoSurface(){
		int parentWidth;
		int parentHeight;
		float validWidth;
		float validHeight;
		if(surfaceDefaultWidth == -1){
			parentWidth = videoSurface.getWidth();
		}else{
			parentWidth = surfaceDefaultWidth;
		}
		if(surfaceDefaultHeight == -1){
			parentHeight = videoSurface.getHeight();
		}else{
			parentHeight = surfaceDefaultHeight;
		}
		validWidth = parentWidth;
		validHeight = parentHeight;
		float videoWidth = player.getVideoWidth();
		float videoHeight = player.getVideoHeight();
		float imageRatio = videoWidth / videoHeight;
		videoSizeKnown = true;
		// Resize to completely fill either width or height without
		// changing image ratio
		if(validWidth / videoWidth > validHeight / videoHeight){
			// Width is overly large, reduce
			parentWidth = (int) (parentHeight * imageRatio);
		}else{
			// Height is overly large, reduce
			parentHeight = (int) (parentWidth / imageRatio);
		}
		surfaceHolder.setFixedSize(parentWidth, parentHeight);
	}
	private void fitAndStart(){
		fitVideoSurface();
		start();
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		Window window = getWindow();
		// A 32-bit window format and dithering reduce banding in the radial gradient backgrounds.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		View decorView = window.getDecorView();
		Drawable decorViewBackground = decorView.getBackground();
		decorViewBackground.setDither(true); 		
	}
	
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error.
		return false;
	}

	/**
	 * These make the controller enable its seek and pause buttons.
	 */
	public boolean canSeekForward() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	private void updateDisplayedItems(boolean playlistRefresh){
		addDisplayedItem(playlistRefresh);
		refreshAdapter();
	}
	/**
	 * The list holds at most one item: the previous entry is removed before the current one is
	 * added.
	 */
	private void addDisplayedItem(boolean playlistRefresh){
		if(displayedItems.size() > 0){
			displayedItems.remove(0);					
		}
		if(syncedSlideshowMode){
			displayedItems.add(currentSyncedItem());					
		}else{
			displayedItems.add(currentItem());					
		}
	}
	private void refreshAdapter(){
		// A new adapter is built on every refresh, over the single displayed item.
		adapter = new MabListAdapter(this, R.layout.list_mmitem_row, R.id.tl_row_id, (ArrayList)displayedItems, false, false, true, false, null);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Prepares synchronously. content: URIs need the Context overload of setDataSource. An
	 * IOException leaves the player unprepared and reports nothing.
	 */
	private void startPlayback(){
		createPlayer();
		try {
			if(playlistMode){
				String filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getReference();
				if(DialogUtils.isDriveId(filePath)){
					filePath = AppContextProvider.getInstance().getAudioTracks().get(currentIndex()).getName();
				}
				filePath = filePath.replace("%20", " ");;
				player.setDataSource(filePath);
			}else{
				// The decoded path is written back to soundFilePath, so later calls reuse it.
				soundFilePath = soundFilePath.replace("%20", " ");;
				if (soundFilePath.startsWith("content:")) {
					player.setDataSource(this, Uri.parse(soundFilePath));
				} else {
					player.setDataSource(soundFilePath);
				}
			}
			player.prepare();
		} catch (IOException e1) {
		}
	}
	public void onBackPressed(){
		// Focus is given up before the activity leaves, just as the cancel button does.
		audioManager.abandonAudioFocus(audioFocusListener);
		super.onBackPressed();
	}
}
