/*
 * Plays the video at a URL on a SurfaceView with a MediaController, keeping the playback position
 * and play or pause state across surface loss, pausing and recreation. Request 211 supplies the
 * title, pending action and URL. Once the listeners are bound, surfaceCreated builds a MediaPlayer
 * and prepares it asynchronously; onPrepared then fits the surface to the video, attaches the
 * controller, seeks to the saved position and decides whether to play. surfaceDestroyed,
 * onHostPause and saveState record savedPosition and wasPlaying, restoreDisplayState reads them
 * back, and releasePlayer tears the player down. The disabled flag makes binding, surface
 * creation, restore and request 211 return early.
 */
package uk.co.tellefen.listengine;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.catalistapp.mab.R;

import java.io.IOException;

public class VideoPlayerFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_video_player;
    }

	
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set only by request 211; surfaceCreated passes it to setDataSource.
     */
    private String videoUrl = "";
    private MediaPlayer mediaPlayer;
    private LinearLayout anchorView;
    private MediaController mediaController;
    /**
     * Posted from onPrepared; it enables the controller and shows it for 4000 ms.
     */
    private Runnable hideControlsTask;
    private AudioManager audioManager;
    /**
     * releasePlayer clears both this flag and readyToPlay, so each new player starts out not
     * ready.
     */
    private boolean videoSizeKnown = false;
    private boolean readyToPlay = false;
    /**
     * Playback position in milliseconds, carried across player releases and instance state;
     * onPrepared seeks to it when it is non-zero.
     */
    private int savedPosition = 0;
    /**
     * Surface size recorded when the surface is created; -1 means not yet known, in which case
     * fitSurfaceToVideo reads the view's current size.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private Handler handler = new Handler();
    /**
     * Play or pause state set by start and pause, which the touch handler toggles on.
     */
    private boolean paused = false;
    private String pendingAction = "";
    private String mediaTitle = "";
    /**
     * Whether playback was running when the player last went away; onPrepared reads it to decide
     * whether to resume.
     */
    private boolean wasPlaying = false;
    /**
     * Set by flag request 107; when it is false, onPrepared pauses a fresh player that was not
     * playing before.
     */
    protected boolean keepPlayingOnResume = false;
    /** Playback is switched off: the player then leaves its views, state and settings alone. */
    protected boolean disabled = false;

    @Override
	public void bindViews() {
        surfaceView = (SurfaceView) findView(R.id.sv_video);
        if (surfaceView != null){
        	surfaceHolder = surfaceView.getHolder();
        	surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        }
        anchorView = (LinearLayout) findView(R.id.ll_anchor);
        // The controller is created even when the surface view is missing.
        mediaController = new MediaController(getActivity());
	}

	@Override
	public void bindListeners(){
		if (disabled){
			return;
		}
        // The holder exists only if sv_video was found in bindViews.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {            	
                // Other actions are consumed too, because the view receives ACTION_UP only if it
                // claimed ACTION_DOWN; a full tap toggles play or pause and shows the controller
                // for 4000 ms.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (paused) {                 	
                    start();
                } else {
                    pause();
                }                  	
                mediaController.show(4000);                
            	return true;
            }
        });
	}
	
	@Override
	public void restoreDisplayState(Bundle icicle){
		if (disabled){
			return;
		}
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The audio manager is fetched even on a first start, since only the saved playback values
        // need a bundle. The defaults match a fresh fragment: size -1, position 0, not paused, not
        // playing.
        if (icicle == null) {
            return;
        }
        surfaceHeight = icicle.getInt("SurfaceDefaultHeight", -1);
        surfaceWidth = icicle.getInt("SurfaceDefaultWidth", -1);
        savedPosition = icicle.getInt("CurrentPlayerPosition", 0);
        paused = icicle.getBoolean("PlayerIsPaused", false);           
        wasPlaying = icicle.getBoolean("mPlayerWasPlaying", false);        
	}
	
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// Drops the player without keeping its position; returning true marks the error as
    	// handled, so MediaPlayer does not go on to call onCompletion.
    	releasePlayer(false);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height means the size is not yet known, so the flag is left unchanged.
        if (width == 0 || height == 0) {
            return;
        }
        videoSizeKnown = true;
    }

    @Override
    public boolean isPlaying() {
    	if (mediaPlayer != null){
    		return mediaPlayer.isPlaying();
    	}
        return false;
    }

    @Override
    public void start() {
    	// Without a player, start and pause do nothing and leave paused unchanged.
    	if (mediaPlayer != null){
    		paused = false;
    		mediaPlayer.start();
    	}
    }

    @Override
    public void pause() {
    	if (mediaPlayer != null){
    		paused = true;
    		mediaPlayer.pause();
    	}
    }

    @Override
    public int getDuration() {
    	if (mediaPlayer != null){
    		return mediaPlayer.getDuration();
    	}
    	return 0;
    }

    @Override
    public int getCurrentPosition() {
    	if (mediaPlayer != null){
    		return mediaPlayer.getCurrentPosition();
    	}
    	return 0;
    }

    @Override
    public void seekTo(int i) {
    	// Seeking in a state the player does not allow throws IllegalStateException, which is
    	// logged and ignored.
    	try {
    		if (mediaPlayer != null){
    			mediaPlayer.seekTo(i);
    		}        		
    	} catch (IllegalStateException e){
    		e.printStackTrace();
    		return;
    	}
    }

    @Override
    public int getBufferPercentage() {
    	// Reported as the share of the duration already played; for example, 30000 of 120000 ms
    	// gives 25. A zero duration returns 0 rather than dividing by zero.
    	if (mediaPlayer != null && getDuration()!=0){
    		return this.getCurrentPosition() * 100 / this.getDuration();
    	}
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    	fitSurfaceToVideo();
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorView);
        hideControlsTask = new Runnable() {
        	@Override
            public void run(){
        		mediaController.setEnabled(true);
        		mediaController.show(4000);
        	}
        };
        // Posting runs the controller display after this callback returns, once the anchor is set.
        handler.post(hideControlsTask);
        // Restores the position recorded by surfaceDestroyed, onHostPause, saveState or a state
        // bundle.
        if (savedPosition != 0){
        	seekTo(savedPosition);
        }
        // Paused with nothing playing before: start followed by pause leaves the new player paused
        // at that position.
        if (paused && !wasPlaying){
        	start();
        	pause();
        } else {
        	readyToPlay = true;
            // fitSurfaceToVideo has already set videoSizeKnown and readyToPlay is set just above,
            // so playback always starts when this branch is reached.
            if (readyToPlay && videoSizeKnown) {
            	start();
            	// A player that was playing is paused, put back to the saved position, and started
            	// again only when the keyguard is not restricting input, so it stays paused behind
            	// a locked screen.
            	if (wasPlaying){
            		pause();
            		if (savedPosition != 0){
                    	seekTo(savedPosition);
                    }
            		if (!((KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
            			start();
            		}
            	} else {
            		// A player that was not playing keeps playing only when flag 107 asked for it.
            		if (!keepPlayingOnResume){
            			pause();
            		}
            	}
            }               	
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    	if (disabled){
    		return;
    	}
        try {
            // The surface size is recorded before the player exists, so fitSurfaceToVideo can size
            // against it.
            surfaceWidth = surfaceView.getWidth();
            surfaceHeight = surfaceView.getHeight();    
            // A new player is built for each surface; onPrepared continues the setup once
            // prepareAsync finishes.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.prepareAsync();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_general_please_wait));           
        } catch (IOException ioe) {
            // Each failure releases the half-built player without keeping a position, logs the
            // error and shows a toast through the application context.
            ioe.printStackTrace();
            String message = "IOE: Could not open url " + videoUrl;
            releasePlayer(false);
            Log.e("VIDEO", message, ioe);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), message);
        } catch (IllegalStateException ioe) {
            ioe.printStackTrace();
            String message = "ISE: Could not open url " + videoUrl;
            releasePlayer(false);
            Log.e("VIDEO", message, ioe);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), message);
        } catch (SecurityException ioe) {
            ioe.printStackTrace();
            String message = "SE: Could not open url " + videoUrl;
            releasePlayer(false);
            Log.e("VIDEO", message, ioe);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), message);
        } catch (IllegalArgumentException ioe) {
            ioe.printStackTrace();
            String message = "IAE: Could not open url " + videoUrl;
            releasePlayer(false);
            Log.e("VIDEO", message, ioe);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), message);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {   
    	// The position and a running state are captured before the release; wasPlaying is only
    	// raised here, never cleared.
    	if (mediaPlayer != null){
    		savedPosition = mediaPlayer.getCurrentPosition();
    		if (mediaPlayer.isPlaying()){
    			wasPlaying = true;
    		}
    	}
        // Saving the position again reads it from the same player, before the player is reset.
        releasePlayer(true);
    }
    
	@Override
	public void saveState(Bundle icicle) {
		super.saveState(icicle);
        // The keys match those read in restoreDisplayState. A live player supplies its own
        // position and playing state and is then paused; without one, the last recorded values are
        // written.
        icicle.putInt("SurfaceDefaultWidth", surfaceWidth);
        icicle.putInt("SurfaceDefaultHeight", surfaceHeight);
        if (mediaPlayer != null) {
            savedPosition = this.getCurrentPosition();
            icicle.putInt("CurrentPlayerPosition", savedPosition);
            icicle.putBoolean("mPlayerWasPlaying", mediaPlayer.isPlaying());
            pause();
        } else {
            icicle.putInt("CurrentPlayerPosition", savedPosition);
            icicle.putBoolean("mPlayerWasPlaying", wasPlaying);
        }
        // Always stored as paused, so a restored fragment enters onPrepared with paused set and
        // relies on wasPlaying to decide whether to resume.
        icicle.putBoolean("PlayerIsPaused", true);
	}

    private void releasePlayer(boolean savePosition) {
    	// Both flags are cleared first, so the next onPrepared starts from not ready even when no
    	// player exists.
    	readyToPlay = false;
    	videoSizeKnown = false;
        if (mediaPlayer != null) {
        	if (savePosition){
        		savedPosition = this.getCurrentPosition();
        	}
        	try {
        		// stop throws IllegalStateException on a player that never finished preparing; it
        		// is caught so that reset and release still run.
        		mediaPlayer.stop();
        	} catch (IllegalStateException e) {
        		e.printStackTrace();
        	}
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The controller is hidden in every case, with or without a player.
        mediaController.hide();
    }
    
    /**
     * Uses the size recorded at surface creation when it is known (not -1), otherwise the view's
     * current size.
     */
    private void fitSurfaceToVideo(){
    	// Set the surfaceHolder size to fit within the space allowed while maintaining proportions
    	int desiredWidth = (surfaceWidth==-1) ? surfaceView.getWidth() : surfaceWidth;
    	int desiredHeight = (surfaceHeight==-1) ? surfaceView.getHeight() : surfaceHeight;
        float fitWidth = desiredWidth;
        float fitHeight = desiredHeight;
    	float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        float videoAspectRatio =  (videoWidth / (videoHeight));
		videoSizeKnown = true;
        // Picks the dimension that limits the fit and scales the other by the video's aspect
        // ratio. Example: a 1080x1920 area and a 1280x720 video give 0.84 against 2.67, so the
        // height becomes 1080 / 1.78 = 607 and the surface is 1080x607; a 1920x1080 area and a
        // 640x480 video give 3 against 2.25, so the width becomes 1080 * 1.33 = 1440.
        if (fitWidth / videoWidth > fitHeight / videoHeight) {
        	desiredWidth = (int) (fitHeight * videoAspectRatio);
        } else {
        	desiredHeight = (int) (fitWidth / videoAspectRatio);
        }
        surfaceHolder.setFixedSize(desiredWidth, desiredHeight);
    }
    
	@Override
	public boolean isInteractive() {
		return true;
	}
	
	@Override
	public boolean isFullScreen() {
		return false;
	}
       
    @Override
	public void onDestroyCleanup() {
    	// The player is released first, then audio focus is given up if an audio manager was
    	// obtained.
    	releasePlayer(false);
    	if (audioManager!= null && audioFocusListener != null){
    		audioManager.abandonAudioFocus(audioFocusListener);
    	}
    	super.onDestroyCleanup();
	}

	/**
	 * A gain changes nothing. A transient loss, with or without ducking, gives up focus but leaves
	 * playback running. A permanent loss also pauses and releases the player, keeping its position
	 * for the next prepare.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:                
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                	audioManager.abandonAudioFocus(audioFocusListener);
                	break;

                case AudioManager.AUDIOFOCUS_LOSS:
                	audioManager.abandonAudioFocus(audioFocusListener);
                	pause();
                	releasePlayer(true);
                	break;
            }
        }
    };

    @Override
    public void onHostStart(){
    }
    
    @Override
    public void onHostStop(){

    }
    
    @Override
    public void onHostPause(){
    	super.onHostPause();
    	// Records the position and playing state while the player is still alive, for onPrepared
    	// when the surface returns.
    	if (mediaPlayer != null) {
            savedPosition = this.getCurrentPosition();
            wasPlaying = mediaPlayer.isPlaying();
        }
    }
    
    @Override
    public void onHostResume(){
    	super.onHostResume();
    }

    @Override
    public void onResult(int requestId, String resultValue){
    	super.onResult(requestId, resultValue);
    	switch (requestId){
    	case 211:
    		// String.split takes a regular expression, so VALUE_SEPARATOR is matched as a pattern.
    		// The parts are title, pending action and URL, in that order; missing trailing parts
    		// keep the earlier values, and a disabled fragment keeps none of them.
    		String[] params = resultValue.split(AppUtils.VALUE_SEPARATOR);
    		if (disabled){
    			return;
    		}
    		if (params.length >0){
    			mediaTitle = params[0];
    		}    		
    		if (params.length >1){
    			pendingAction = params[1];
    		}
    		if (params.length >2){
    			videoUrl = params[2];
    		}    		
    		break;
    	}
    }
    @Override
    public void onFlagResult(int requestId, boolean resultValue){
    	super.onFlagResult(requestId, resultValue);
    	switch (requestId){
    	case 107:
    		this.keepPlayingOnResume = resultValue;
    		break;
    	}
    }
    
	@Override
	public void runPendingAction() {
		// An empty string, the default until request 211 sets one, runs nothing.
		if (!pendingAction.equals("")){
			performAction(pendingAction);
		}
	}
    
}
