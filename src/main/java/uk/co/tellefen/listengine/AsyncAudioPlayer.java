/*
 * Plays audio tracks one at a time and can step through a copied playlist with shuffle and
 * wrap-around, while posting a media notification and progress messages. Public calls such as
 * playUri, pause2, resume, stop, seekTo, fastForward and rewind only append a PlayerCommand to
 * commandQueue under its lock and update playState. A CommandThread, started on demand, drains
 * that queue, does the MediaPlayer work and exits when the queue is empty. When a track completes,
 * or fails in a way the platform reports as completion, playNext picks the next index,
 * rebroadcasts track metadata through setupTrack and queues another PLAY. A TimerThread reports
 * the position about once a second, and every outgoing message carries its type code under the key
 * AMFT.
 */
package uk.co.tellefen.listengine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Registers itself as the completion, error and buffering listener on every MediaPlayer it
 * creates, so those callbacks drive playlist advance and progress messages.
 */
public class AsyncAudioPlayer  implements MediaPlayer.OnCompletionListener,
														MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Receives position, duration, state, buffering and error messages. While it is null,
	 * onTrackComplete does not advance the playlist.
	 */
	private Handler progressHandler;
	/**
	 * Gets its own Message copy of everything sent to progressHandler, and reschedules the timer
	 * only when progressHandler is null.
	 */
	private Handler secondaryHandler;
	/**
	 * When true, the next playUri in shuffled playlist mode moves the requested track to index 0.
	 * playUri then clears it, so this happens once each time shuffle is switched on.
	 */
	boolean reshuffleOnPlay=true;
	/**
	 * Set by the PAUSE command and cleared by RESUME, STOP, or a PLAY that replaces an existing
	 * player. While it is true, playUri queues a pause after each PLAY, so a paused player stays
	 * paused across track changes.
	 */
	boolean paused = false;
	/**
	 * In playlist mode the MediaPlayer never loops by itself; looping is kept in the looping field
	 * and carried out by wrapping the playlist index.
	 */
	boolean playlistMode=false;
	/**
	 * A private copy that shuffling and invalid-track removal reorder in place; null means
	 * single-track playback.
	 */
	private List<ListItem> playlist=null;
	private boolean looping=false;
	/**
	 * Whether navigation reorders the playlist; shuffleApplied records whether the current order
	 * already reflects it.
	 */
	private boolean shuffle=false;

	/**
	 * Last notification posted directly through NotificationManager; cancelNotification clears it.
	 */
	Notification notification;

	  /**
	   * Command codes for PlayerCommand.code. playState also holds one of these, and it records
	   * the last command queued rather than the last one run.
	   */
	  private static final int PLAY = 1;
	  private static final int STOP = 2;
	  private static final int PAUSE = 3;
	  private static final int RESUME = 4;
	  static final int FF=5;
	  static final int REW=6;
	  private static final int SEEK = 7;

	  
	  /**
	   * One queued request. Only the fields its code needs are set: uri, context, stream and
	   * looping for PLAY, seekPosition for SEEK.
	   */
	  private static final class PlayerCommand {
		    int code;

		    @Override
		    public String toString() {
		      return "{ code=" + code + " looping=" + looping + " stream=" + stream
		          + " uri=" + uri + " }";
		    }

		    boolean looping;

		    int stream;

		    Uri uri;

		    Context context;

		    /**
		     * SystemClock.uptimeMillis() at queue time; PLAY and STOP log a warning when more than
		     * 1000 ms pass before they run.
		     */
		    long timestamp;
			
			/**
			 * Target position in milliseconds, passed unchanged to MediaPlayer.seekTo.
			 */
			int seekPosition;
		  }


      /**
       * Replaced only by the command thread, and only after the new player has started; STOP
       * releases it. Null means nothing is loaded, which most methods check first.
       */
      private MediaPlayer mediaPlayer;


		/**
		 * Acquired when a command thread starts and released when that thread drains the queue;
		 * both steps are skipped while this is null.
		 */
		private PowerManager.WakeLock wakeLock;


		private String logTag;

		/**
		 * Non-null while a worker is draining the queue. It is set and cleared only under the
		 * commandQueue lock, so enqueueCommand starts a new thread whenever the previous one has
		 * exited.
		 */
		private CommandThread commandThread;

		private TimerThread timerThread;

		  /**
		   * Guarded by its own monitor; every add, removal and size check happens inside
		   * synchronized (commandQueue).
		   */
		  private LinkedList<PlayerCommand> commandQueue = new LinkedList<PlayerCommand>();

		/**
		 * Integer volume, 100 by default, converted through volumeToScalar whenever it reaches the
		 * player.
		 */
		private int volume=100;

		Uri currentUri;

		/**
		 * uptimeMillis of the last position report. It is 0 until the current timer reports, and
		 * the timer keeps rescheduling itself while it is 0.
		 */
		long lastPositionReport=0;

		/**
		 * Lets stop, resume and pause2 skip duplicates. For example, a second stop() made before
		 * the first one runs queues nothing.
		 */
		private int playState = STOP;

		/**
		 * -1 until setupTrack stores an id. It serves as notification id, channel id and
		 * PendingIntent request code, and is cast to int where needed.
		 */
		private long notificationId=-1;

		private String trackTitle="";

		private String artistName="";

		String artworkUrl="";

		private String appLabel="Mabui";


	  /**
	   * Delegates to setupPlayback, which takes the same values in a different order, with
	   * artworkUrl moved last.
	   */
	  public AsyncAudioPlayer(String appLabel, String logTag, long notificationId,String trackTitle, String artistName, String artworkUrl,boolean playlistMode, List<ListItem> playlist,boolean shuffle)
		{
		setupPlayback(appLabel,logTag,notificationId,trackTitle,artistName,playlistMode,playlist,shuffle,artworkUrl);
		
		}

		/**
		 * Sets shuffle and reshuffleOnPlay before setupTrack runs, so setupTrack shuffles the
		 * incoming playlist when shuffle is on and shuffleApplied is still false.
		 */
		public void setupPlayback( String appLabel,String logTag, long notificationId,String trackTitle, String artistName, boolean playlistMode, List<ListItem> playlist,boolean shuffle, String artworkUrl)
		{
		this.shuffle=shuffle;
		this.reshuffleOnPlay=shuffle;
		setupTrack(appLabel,logTag,notificationId,trackTitle,artistName,artworkUrl,playlistMode,playlist);
		}

	/**
	 * Resets track metadata without touching the MediaPlayer: it cancels the old notification,
	 * replaces the playlist copy, broadcasts the new track and resets listeners to position 0.
	 */
	private void setupTrack(String appLabel, String logTag, long notificationId, String trackTitle, String artistName, String artworkUrl, boolean playlistMode, List<ListItem>playlist) {
		if(this.notificationId!=-1)
			{
			// Uses the previous id before it is overwritten below, so changing the id does not
			// leave the old notification showing.
			cancelNotification(this.notificationId);
			}
		if (logTag == null)
			{
			this.logTag = "mab:AsyncPlayer";
			}
		else
			{
			this.logTag = logTag;
			}

		this.playlistMode=playlistMode;
		if(playlist!=null)
			{
			// Copies even when given this.playlist, as playNext and playPrevious do. The copy
			// keeps the current order, and because navigation has already set shuffleApplied while
			// shuffling, it is not reshuffled.
			copyPlaylist(playlist);
			if(shuffle && !shuffleApplied)
				{
				// Shuffles only once, until setShuffle or the end of a non-looping list clears
				// shuffleApplied.
				Collections.shuffle(this.playlist);
				shuffleApplied=true;
				}
			}
		else
			{
			this.playlist=null;
			}
		this.artistName=artistName;
		this.trackTitle=trackTitle;
		this.artworkUrl=artworkUrl;
		this.notificationId=notificationId;
		this.appLabel=appLabel;
		Log.d("AUDIOX", "player setupTrack bcast title " + this.trackTitle);
		// Broadcasts the change with artist under ART, title under TRK and artwork under IMG.
		Intent intent=new Intent();
		intent.setAction(MabBaseActivity.actionTrackChanged);
		intent.putExtra("ART", artistName);
		intent.putExtra("TRK", trackTitle);
		intent.putExtra("IMG", artworkUrl);
		AppContextProvider.getAppContext().sendBroadcast(intent);

		// Resets listeners to position 0; like every send method, it does nothing unless a handler
		// is set and a player exists.
		sendPositionMessage(0,0);
	}

		public boolean isShuffled() {
			return shuffle;
			}

		/**
		 * Only switching from off to on resets shuffle state. shuffleApplied false makes the next
		 * next or previous step reshuffle, and reshuffleOnPlay lets the next playUri move its
		 * track to the front. Switching off keeps the current order.
		 */
		public void setShuffle(boolean shuffle) {
			boolean recalc=shuffle && !(this.shuffle);
			if(recalc) {
				this.shuffleApplied=false;
				reshuffleOnPlay=true;
				}
			this.shuffle=shuffle;
			}

		boolean isPaused() {
			return paused;
			}
	  
	  /**
	   * Has no effect until a player exists; prepareAndPlay takes looping from the PLAY command's
	   * flag instead.
	   */
	  public void setLooping(boolean looping) {
		if(mediaPlayer!=null) {
			if(playlistMode) {
				this.looping=looping;
				}
			else {
				mediaPlayer.setLooping(looping);
				}
			}
	  	}

	/**
	 * Reports false whenever no player exists, which playNext and playPrevious treat as no
	 * wrap-around.
	 */
	boolean isLooping() {
			if(playlistMode) {
				return (mediaPlayer!=null) && this.looping;
				}
			else {
				return (mediaPlayer!=null) && mediaPlayer.isLooping();
				}
			}

	/**
	 * Also reached after onError returns false, because MediaPlayer then calls the completion
	 * listener.
	 */
	@Override
		public void onCompletion(MediaPlayer mp) {
		onTrackComplete();
		}

		private void onTrackComplete() {
			// Advances only while a player and a progress handler are both set; otherwise playback
			// simply ends with the track.
			if((playlist!=null) && (progressHandler!=null) && (mediaPlayer!=null)) {
				playNext();
				}
			}

		/**
		 * At index 0 without looping it does nothing. Otherwise it loads the previous item, or the
		 * last item when wrapping, refreshes metadata and queues PLAY.
		 */
		public void playPrevious() {

		if((playlist!=null) && (playlist.size()>0)) {
			if((getCurrentIndex()==0)&&!isLooping()) {
				//do nowt at start of list
				Log.d("AUDIOX", "do nothing in prev track");
				}
			else {
				int nexti = getPreviousIndex();
				if(nexti==-1) {
					Log.d("AUDIOX", "stopping in prev track");
					stop();
					}
				else {
					ListItem li=playlist.get(nexti);
					Uri uri=Uri.parse(BaseFragment.resolveTrackPath(li.getReference(),false));
					// Set before setupTrack and playUri so that getCurrentIndex, which playUri
					// calls when shuffling, finds this item.
					setCurrentUri(uri);
					String trackTitle = li.getTitle();
					String artist = BaseFragment.getArtistName(li);
					String album = li.getCategory();

					setupTrack(appLabel, logTag, notificationId, trackTitle, artist, album, playlistMode, playlist);


					if (mediaPlayer != null) {
						boolean wasPaused = this.paused;
						}
					playUri(AppContextProvider.getAppContext(), uri, isLooping(), AudioManager.STREAM_MUSIC);
					}
				}
			}
		}

		/**
		 * Mirrors playPrevious. At the last index without looping nothing happens; otherwise
		 * getNextIndex picks the item, possibly after reshuffling, and a result of -1 stops
		 * playback.
		 */
		public void playNext() {
			if((playlist!=null) && (playlist.size()>0)) {
				if((getCurrentIndex() == playlist.size()-1) && !isLooping()) {
					//do nowt at end of list
					Log.d("AUDIOX", "do nothing in next track");
					}
				else {
					int nexti = getNextIndex();
					if(nexti==-1) {
						stop();
						}
					else {
						ListItem li=playlist.get(nexti);
						String trackTitle = li.getTitle();
						String artist = BaseFragment.getArtistName(li);
						String album = li.getCategory();

						Log.d("AUDIOX", "Setting up track "+trackTitle+artist);


						Uri uri=Uri.parse(BaseFragment.resolveTrackPath(li.getReference(),false));
						setCurrentUri(uri);
						setupTrack(this.appLabel,logTag,notificationId,trackTitle, artist,album,playlistMode,playlist);


						Log.d("AUDIOX", "Set up track for uri "+uri.toString());
						if (mediaPlayer != null) {
							boolean wasPaused = this.paused;
							}
						playUri(AppContextProvider.getAppContext(), uri, isLooping(), AudioManager.STREAM_MUSIC);
						}
					}				
				}
			}

		/**
		 * Linear search for the item whose reference matches currentUri. With no match the loop
		 * ends with i equal to playlist.size(), for example 4 in a four-item list, so an unknown
		 * track counts as past the end. Requires a non-null playlist.
		 */
		int getCurrentIndex() {
			int i=0;
	    	for(ListItem li:playlist) {
	    		if(BaseFragment.referenceMatchesUri(li.getReference(),getCurrentUri()))
	    			break;
	    		i++;
	    		}

			return i;
			}

		/**
		 * False means the order has not yet been reshuffled for the current shuffle setting; the
		 * next navigation step reshuffles once and sets it.
		 */
		boolean shuffleApplied=false;
		
		/**
		 * Returns the index before the current one, or the last index when wrapping while looping;
		 * it returns -1 only for a null or empty playlist. Example: current 0 of 5 while looping
		 * gives 4.
		 */
		private int getPreviousIndex() {
			if(playlist!=null && playlist.size()>0) {
	    		int last=getCurrentIndex();
	    		int nexti=last-1;
	    		if(isShuffled() && !shuffleApplied) {
					// Shuffles until the current track is out of slot nexti, but keeps nexti
					// itself, so the step moves to whichever track now sits in that slot.
					reshuffleAvoiding(nexti);
					shuffleApplied=true;
					}
	        	if(nexti<0) {
	        		if(isLooping()) {
						nexti=playlist.size()-1;  //wrap
	            		}
	            	else {
	            		//start of list
	            		nexti=0;
	            		}
	        		}
	    		return nexti;
				}
			return -1;
			}

		/**
		 * Returns the index after the current one, 0 when wrapping, or -1 at the end of a
		 * non-looping list. Example: current 4 of 5 while looping gives 5, which wraps to 0 after
		 * a reshuffle moves the current track out of slot 0. Requires a non-null playlist.
		 */
		private int getNextIndex() {
			int last=getCurrentIndex();
			int nexti=last+1;
			if(isShuffled() && !shuffleApplied) {
				reshuffleAvoiding(nexti);
				shuffleApplied=true;
				}
			if(nexti>=playlist.size()) {
				if(isLooping()) {
					//wrap..
					if(isShuffled()) {
						// Reshuffles on each wrap, so every pass through a looping shuffled list
						// gets a new order and the track just played is not first again.
						reshuffleAvoiding(0);
						shuffleApplied=true;
						}
					nexti=0;
					}
				else {
					//end of list
					nexti=-1;
					// Lets the next navigation step reshuffle once playback restarts after the
					// list ran out.
					shuffleApplied=false;
					}
				}
			return nexti;
			}

		// Reshuffles until the current track is no longer at the given index
		private int reshuffleAvoiding(int toAvoid) {
			int nexti=toAvoid;
			// A single track can never leave its slot, so without this size check the loop would
			// not end. The value returned is the current track's new index.
			if(playlist.size()>1) {
				while(nexti==toAvoid) {
					Collections.shuffle(playlist);
					nexti=getCurrentIndex();
					}
				}
			return nexti;
			}

		/**
		 * Copies so that shuffling and invalid-track removal never reorder the caller's list.
		 */
		private void copyPlaylist(List<ListItem> playlist) {
			this.playlist=new ArrayList<ListItem>(playlist);
			}

		/**
		 * Replaces the list without shuffling, even when shuffle is on, and leaves shuffleApplied
		 * as it was.
		 */
		public void setPlaylist(List<ListItem> playlist)
		{
			copyPlaylist(playlist);
		}

		public String getTrackTitle() {
		return trackTitle;
		}

		public String getArtistName() {
			return artistName;
			}

		public void setArtistName(String artistName) {
			this.artistName=artistName;
			}

	public void setTrackTitle(String trackTitle) {
			this.trackTitle=trackTitle;
			}

		/**
		 * Position in milliseconds, or 0 when there is no player or the query throws in the
		 * player's current state.
		 */
		public int getPosition() {
			if(mediaPlayer != null) {
				try
				{
				return mediaPlayer.getCurrentPosition();
				}
				catch(Exception ex)
				{
					Log.d("AUDIOX","Exception in getCure=rentPosition");
					return 0;
				}
				}
			return 0;
			}

	public int getVolume()
	{
		return volume;
	}
	public void setVolume(int volume)
	{
		this.volume=volume;

	}

		Uri getCurrentUri() {
			return currentUri;
			}

		void setCurrentUri(Uri uu) {
			currentUri=uu;
			}

		/**
		 * Stores the value first so the next prepareAndPlay applies it too, then sets the same
		 * factor on both channels of the current player.
		 */
		public void applyVolume(int volume) {
			setVolume(volume);
			if(mediaPlayer!=null) {
				float logVolume= (float )volumeToScalar(getVolume());
				mediaPlayer.setVolume(logVolume, logVolume);
				}
			}

	/**
	 * Dividing by log10(10) divides by 1, so the result is log10(in / 10), and the cast makes the
	 * division non-integer. Examples: 100 gives 1.0, 55 gives about 0.74, and 10 gives 0.0.
	 */
	public static float volumeToScalar(int in) {
		return (float) (Math.log10((double) in / 10) / Math.log10(10));
	}
	  
	  /**
	   * Runs queued commands one at a time, so MediaPlayer calls happen off the caller's thread.
	   * It exits, clearing commandThread and releasing the wake lock, only after it finds the
	   * queue empty under the lock.
	   */
	  private final class CommandThread extends Thread {
		    CommandThread() 
		    {
		      super("AsyncPlayer-" + logTag);
		    }

		    public void run() {
		      while (true) {
		        PlayerCommand cmd = null;

		        synchronized (commandQueue) {
		              // The queue cannot be empty here: the thread starts only after an add, and
		              // it returns rather than looping once it sees an empty queue.
		              cmd = commandQueue.removeFirst();
		            }
		            switch (cmd.code) {
		              case PLAY:
		            		Log.d("AUDIOX", "Play command received");
		            	  try {
		            		// prepareAndPlay blocks in prepare() until the source is ready, so
		            		// later commands wait behind a slow load.
		            		prepareAndPlay(cmd);
		            		updateNotification();
		            		}
		            	  catch(Exception ex) {
		            		  ex.printStackTrace();
		            		  }

		                break;

		              case STOP:
		                if (mediaPlayer != null) {
		                  long delay = SystemClock.uptimeMillis() - cmd.timestamp;

		                  if (delay > 1000) {
		                    Log.w(logTag, "Notification stop delayed by " + delay + "msecs");
		                    }
		                  try
		                  {
		                    // Releases the player entirely, so a RESUME after STOP finds no player
		                    // and only logs; a new PLAY is needed.
		                    mediaPlayer.stop();
							  mediaPlayer.release();
							  mediaPlayer=null;
							  paused=false;
							  // Dropping the reference lets the next PLAY start a fresh timer. The
							  // old timer stops rescheduling once it has reported a position and
							  // finds mediaPlayer null.
							  timerThread=null;
							  cancelNotification(notificationId);
							  sendStateMessage();
		                	  }
		                  catch(IllegalStateException ex)
		                  {
		                	  ex.printStackTrace();
		                  	}
		                } else {
		                  Log.w(logTag, "STOP command without a player");
		                	}
		                break;

	              case PAUSE:
	                if (mediaPlayer != null) {
						Log.d("AUDIOX","pause() called - Pause command received");
						try
						{
							// The pause is announced with a duration message and a state message
							// whose AMFPS flag is false.
							mediaPlayer.pause();
							paused = true;
							updateNotification();
							sendDurationMessage();
							sendStateMessage();
						}
						catch(IllegalStateException ex)
						{
							ex.printStackTrace();
						}
	                } else {
	                  Log.w(logTag, "PAUSE command without a player");
	                	}
	                break;

		              case RESUME:
		                if (mediaPlayer != null) {
		                  try
		                  {
							  mediaPlayer.start();
							  Log.d("AUDIOX","mplayer start() called - resume command received");

							  paused = false;
							  updateNotification();
							  sendStateMessage();
		                	  }
		                  catch(IllegalStateException ex)
		                  {
		                	  ex.printStackTrace();
		                	}
		                } else {
		                  Log.w(logTag, "RESUME command without a player");
		                	}
		                break;

		              case FF:
		                if (mediaPlayer != null) {
		                  try
		                  {
		                	//Do 10 secs on...
		                	  if(mediaPlayer.getDuration()>0) {
		                		// Runs only when the duration is known; a stream that reports none
		                		// gets an error message instead. Example: at 65000 ms the player
		                		// moves to 75000 ms.
		                		int position = mediaPlayer.getCurrentPosition();
		                		position+=(10*1000);
		                		mediaPlayer.seekTo(position);
	                		  	}
		                	  else {
									sendErrorMessage("Can't FF this stream - download track to use all functions");
								}
		                	  // Restores PLAY so that canSeek accepts the next FF or REW; until
		                	  // then, further presses are ignored.
		                	  playState=PLAY;
		                	  }
		                  catch(IllegalStateException ex)
		                  {
		                	  ex.printStackTrace();
		                	}
		                } else {
		                  Log.w(logTag, "FF command without a player");
		                	}
		                break;

		              case SEEK:
		                if (mediaPlayer != null) {
		                  try
		                  {
		                	  if(mediaPlayer.getDuration()>0) {
		                		// playState is left unchanged, so seekTo can be queued any number
		                		// of times, unlike FF and REW.
		                		int position = cmd.seekPosition;
		                		mediaPlayer.seekTo(position);
	                		  	}
		                	  else {
								  sendErrorMessage("Can't seek");
		                		}
		                	  }
		                  catch(IllegalStateException ex)
		                  {
		                	  ex.printStackTrace();
		                	}
		                }
		                break;

		              case REW:
		                if (mediaPlayer != null) {
		                  try
		                  {
		                	  if(mediaPlayer.getDuration()>0) {
		                		//Do 10 secs back...
		                		int position = mediaPlayer.getCurrentPosition();
		                		// Example: at 65000 ms the player moves to 55000 ms.
		                		position-=(10*1000);
		                		mediaPlayer.seekTo(position);
		                		}
		                	  else
		                		  {
									  sendErrorMessage("Can't Rew this stream - download track to use all functions");
		                		  	}
		                	  playState=PLAY;
		                	  }
		                  catch(IllegalStateException ex)
		                  {
		                	  ex.printStackTrace();
		                	}
		                  } else {
		                  Log.w(logTag, "REW command without a player");
		                	}
		                break;
		            }

		            synchronized (commandQueue) {
		              // Checked under the same lock that enqueueCommand holds, so a command added
		              // after this check finds commandThread null and starts a new thread.
		              if (commandQueue.size() == 0) {
		                commandThread = null;
		                releaseWakeLock();
		                return;
		              }
		            }
		          }
		        }
		  	}

			/**
			 * Builds and starts the new player before touching the old one, so the previous track
			 * keeps playing until the new source is prepared. Any failure is logged and the old
			 * player stays in place.
			 */
			private void prepareAndPlay(final PlayerCommand cmd) {
			try
				{
				MediaPlayer player = new MediaPlayer();
			  	player.setOnCompletionListener(this);
	            player.setOnErrorListener(this);
	            player.setOnBufferingUpdateListener(this);

				player.setAudioStreamType(cmd.stream);
	          setCurrentUri(cmd.uri);
	          player.setDataSource(cmd.context, toLegacyUri(cmd.uri));
	          // In playlist mode the player never loops, so completion always fires and the
	          // playlist logic decides whether to wrap.
	          if(playlistMode) {
					looping=cmd.looping;
	            	player.setLooping(false);
	            	}
	            else {
	            	player.setLooping(cmd.looping);
	            	}
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {

						}
					});
	            player.prepare();
			  	// Announces the new audio session id so that system audio-effect controls can
			  	// attach to it.
			  	Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
				intent.putExtra("android.media.extra.PACKAGE_NAME", AppContextProvider.getAppContext().getPackageName());
				intent.putExtra("android.media.extra.AUDIO_SESSION", player.getAudioSessionId());
				AppContextProvider.getAppContext().sendBroadcast(intent);

	          player.start();
				if (mediaPlayer != null) {
	            	mediaPlayer.release();
	            	mediaPlayer = null;
			  		paused=false;
	            	}
		          mediaPlayer = player;
					// Applied after the assignment because applyVolume acts only on mediaPlayer.
					applyVolume(volume);

				long delay = SystemClock.uptimeMillis() - cmd.timestamp;
		          if (delay > 1000) {
		            Log.w(logTag, "Notification sound delayed by " + delay + "msecs");
					}
		          // One timer per playback run; STOP clears the reference, so the next PLAY starts
		          // a new timer.
		          if(timerThread == null) {
			          timerThread = new TimerThread();
			          timerThread.start();
		        	  }
		          sendDurationMessage();
		          sendStateMessage();
				}
		  	catch(Exception ex)
				{
	            	Log.d("AUDIOX","error loading sound for " + cmd.uri,ex);
	        	}
		  	}

			/**
			 * Below API 21, an address whose first five characters are https is rebuilt to begin
			 * with http, with the rest unchanged. Any other address, and every address on newer
			 * platforms, is returned as given.
			 */
			private Uri toLegacyUri(Uri in)
	{
	if(in!=null && Build.VERSION.SDK_INT<21)
		{
		String str=in.toString();
		if(str.length()>5 && str.substring(0,5).equals("https"))
			{
			//Try another protocol...
			Uri modded=Uri.parse("http" + str.substring(5));
			return modded;
			}
		}
	return in;
	}

		/**
		 * API 16 and above use the platform builder; older devices use the support library.
		 */
		Notification buildNotification()
			{
			if(Build.VERSION.SDK_INT >= 16)
			{
			return buildModernNotification();
			}
			else
			{
			return buildCompatNotification();
			}
			}

		private void cancelNotification(long id)
			{
			NotificationManager notificationManager = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// The tag and id must match those passed to notify in showModernNotification and
				// showLegacyNotification.
				notificationManager.cancel("MAB_ASYNC_AUDIO_PLAYER", (int) id);
			if (notification!=null)
				{
				notification = null;
				}
			}


			/**
			 * Chooses the activity the notification opens; the second branch also passes a file
			 * URI built from the files folder and the user's image name.
			 */
			private Intent createContentIntent()
				{
				Intent activityIntent;
				if(AppUtils.useLegacyActivity(AppContextProvider.getAppContext()) ||
						AppContextProvider.getInstance().isRunningAnyApp())
					{
					//use the old activity
					activityIntent = new Intent(AppContextProvider.getAppContext(), MabActivity.class);
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
				else
					{
					activityIntent = new Intent(AppContextProvider.getAppContext(), MabActivityMainScreen.class);

					String userImageName = AppUtils.getUserImageName(AppContextProvider.getAppContext(), AppContextProvider.getInstance().getCurrentUserId());
					activityIntent.putExtra("EXT_SC_MA_NM", Uri.parse("file://" + AppUtils.getFilesFolder(AppContextProvider.getAppContext()) + userImageName).toString());
					activityIntent.putExtra("EXT_SC_MA", true);
					}

				return activityIntent;
				}

		/**
		 * Uses request code notificationId with FLAG_UPDATE_CURRENT, so rebuilding the
		 * notification updates the extras of the same PendingIntent.
		 */
		private PendingIntent createActivityIntent(Intent intent) {
			return PendingIntent.getActivity(
					AppContextProvider.getAppContext(),
					(int)notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			}

		private PendingIntent createNextIntent() {
				Intent nextIntent = new Intent(AppContextProvider.getAppContext(), MabAudioNotifsReceiver.class);
				nextIntent.setAction(MabAudioNotifsReceiver.nextAction);
				nextIntent.putExtra(MabAudioNotifsReceiver.idExtraKey,String.valueOf(notificationId));
			// Each build draws a fresh random request code; the loop only rejects a value equal to
			// notificationId.
			int tag=(new Random().nextInt()); // So we don't reuse the pause intent's delete tag
			while(tag==notificationId)
				{
				tag=(new Random().nextInt());
				}
			return PendingIntent.getBroadcast(AppContextProvider.getAppContext(), tag, nextIntent,0);
			}

		private PendingIntent createPrevIntent() {
			Intent prevIntent = new Intent(AppContextProvider.getAppContext(), MabAudioNotifsReceiver.class);
			prevIntent.setAction(MabAudioNotifsReceiver.prevAction);
			prevIntent.putExtra(MabAudioNotifsReceiver.idExtraKey,String.valueOf(notificationId));
			int tag=(new Random().nextInt()); // So we don't reuse the pause intent's delete tag
			while(tag==notificationId)
				{
				tag=(new Random().nextInt());
				}
			return PendingIntent.getBroadcast(AppContextProvider.getAppContext(), tag, prevIntent,0);
			}

		/**
		 * Sends pauseAction. It serves both as the dismiss intent and as the Pause button, so
		 * swiping the notification away pauses playback.
		 */
		private PendingIntent createDeleteIntent() {
		Intent deleteIntent = new Intent(AppContextProvider.getAppContext(), MabAudioNotifsReceiver.class);
		deleteIntent.setAction(MabAudioNotifsReceiver.pauseAction);
		deleteIntent.putExtra(MabAudioNotifsReceiver.idExtraKey,String.valueOf(notificationId));
		return PendingIntent.getBroadcast(AppContextProvider.getAppContext(), (int) notificationId, deleteIntent,0);
			}

		/**
		 * Shares request code notificationId with the delete intent, but its different action
		 * keeps the two PendingIntents distinct.
		 */
		private PendingIntent createPlayPauseIntent() {
				Intent playIntent = new Intent(AppContextProvider.getAppContext(), MabAudioNotifsReceiver.class);
				playIntent.setAction(MabAudioNotifsReceiver.playAction);
				playIntent.putExtra(MabAudioNotifsReceiver.idExtraKey,String.valueOf(notificationId));
				return PendingIntent.getBroadcast(AppContextProvider.getAppContext(), (int) notificationId, playIntent,0);
				}

	private void showLegacyNotification() {
		// Get NotificationManager reference
		NotificationManager notificationManager = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);


		notification=buildCompatNotification();
		notificationManager.notify("MAB_ASYNC_AUDIO_PLAYER", (int) notificationId, notification);

	}

	/**
	 * Buttons reflect state at build time: Prev and Next only in playlist mode, Pause while
	 * playing and Play otherwise, Close only while the foreground service runs. Callers rebuild
	 * after each state change.
	 */
	Notification buildModernNotification()
		{
		NotificationManager notificationManager = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(AppContextProvider.getAppContext());

		Intent activityIntent = createContentIntent();
		PendingIntent clickIntent = createActivityIntent(activityIntent);

		builder.setContentIntent(clickIntent);

		PendingIntent deleteIntent = createDeleteIntent();
		builder.setDeleteIntent(deleteIntent);

		PendingIntent playIntent = createPlayPauseIntent();

		if (playlistMode) {
			builder.addAction(android.R.drawable.ic_media_previous, "Prev", createPrevIntent());
			}
		if (isPlaying()) {
			builder.addAction(android.R.drawable.ic_media_pause, "Pause", deleteIntent);
			}
		else {
			builder.addAction(android.R.drawable.ic_media_play, "Play", playIntent);
			}

		if (playlistMode) {
			builder.addAction(android.R.drawable.ic_media_next, "Next", createNextIntent());
			}

		if(AppContextProvider.getInstance().foregroundServiceActive) {
			//Close action stops the foreground service
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Close",createCloseIntent());
			}
		builder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			builder.setColor(ContextCompat.getColor(AppContextProvider.getAppContext(),R.color.red));
			}


		builder.setTicker(appLabel);
		builder.setAutoCancel(false);
		builder.setContentTitle(artistName);
		builder.setContentText(trackTitle);

		if(Build.VERSION.SDK_INT >= 26)
			{
			String channelId = appLabel;
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// On API 26 and above, each notificationId gets its own channel named appLabel, with
			// its sound cleared, and it is created again on every build.
			NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), channelId, importance);
			notificationChannel.setSound(null,null);
			notificationManager.createNotificationChannel(notificationChannel);
			}
		else
			{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
				builder.setPriority(Notification.PRIORITY_MAX);
				}
			}
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
			{
			// MediaStyle is applied unless AppUtils turns it off.
			if(!AppUtils.disableMediaStyle()) {
				Notification.MediaStyle style = new Notification.MediaStyle();
				builder.setStyle(style);
				}
			}
		if(Build.VERSION.SDK_INT >= 26)
			{
			builder.setChannelId(String.valueOf(notificationId));
			}
		else
			{
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
				{
				builder.setSound(null,null);
				}
			}
		return builder.build();
		}

	private PendingIntent createCloseIntent()
		{
		Intent closeIntent = new Intent(AppContextProvider.getAppContext(), MabAudioForegroundService.class);
		closeIntent.setAction("uk.co.tellefen.listengine..action.stopforeground");
		// Fixed request code 101 with FLAG_UPDATE_CURRENT, so every build reuses the same close
		// PendingIntent.
		PendingIntent pendingClose = PendingIntent.getService(AppContextProvider.getAppContext(), 101, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingClose;
		}

	/**
	 * Same buttons and texts as buildModernNotification, built with NotificationCompat; on API 26
	 * and above, its channel is created without clearing the sound.
	 */
	Notification buildCompatNotification() {

//Use support lib
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContextProvider.getAppContext());
		NotificationManager notificationManager = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

			Intent activityIntent = createContentIntent();
			PendingIntent clickIntent = createActivityIntent(activityIntent);

			builder.setContentIntent(clickIntent);

			PendingIntent deleteIntent = createDeleteIntent();
			builder.setDeleteIntent(deleteIntent);

			PendingIntent pauseIntent = createPlayPauseIntent();
			if (playlistMode) {
				builder.addAction(android.R.drawable.ic_media_previous, "Prev", createPrevIntent());
				}
			if (isPlaying()) {
                builder.addAction(android.R.drawable.ic_media_pause, "Pause", deleteIntent);
              } else {
                builder.addAction(android.R.drawable.ic_media_play, "Play", pauseIntent);
              }

			if (playlistMode) {
				builder.addAction(android.R.drawable.ic_media_next, "Next", createNextIntent());
				}

			if(AppContextProvider.getInstance().foregroundServiceActive) {
			//Close action stops the foreground service
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Close",createCloseIntent());
			}

			builder.setSmallIcon(R.drawable.mabui_icon_red_to_white_128);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			builder.setColor(ContextCompat.getColor(AppContextProvider.getAppContext(),R.color.red));
			}
			builder.setTicker(appLabel);
			builder.setAutoCancel(false);
			builder.setContentTitle(artistName);
			builder.setContentText(trackTitle);

		if(Build.VERSION.SDK_INT >= 26)
			{
			String channelId = appLabel;
			int importance = NotificationManager.IMPORTANCE_MAX;
			notificationManager.createNotificationChannel(new NotificationChannel(String.valueOf(notificationId), channelId, importance));
			}
		else
			{
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			}

			return builder.build();
			}

	/**
	 * While the foreground service runs, it owns the notification, so the built notification is
	 * handed to the service instead of being posted here.
	 */
	void updateNotification() {
		if(AppContextProvider.getInstance().foregroundServiceActive)
			{
			AppContextProvider.getInstance().updateForegroundNotification(buildNotification());
			}
		else
			{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
			showModernNotification();
			}
		else
			{
			showLegacyNotification();
			}
			}
	}
	private void showModernNotification()
	{
		// Get NotificationManager reference
		NotificationManager notificationManager = (NotificationManager) AppContextProvider.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
//Show the notification
		notification=buildModernNotification();
		notificationManager.notify("MAB_ASYNC_AUDIO_PLAYER", (int) notificationId, notification);

	}

	  /**
	   * Queues PLAY and sets playState to PLAY at once, before the command thread loads anything.
	   */
	  public void playUri(Context context, Uri uri, boolean looping, int stream) {
		// Move the requested track to the front of a shuffled playlist
		if(this.playlistMode && isShuffled() && reshuffleOnPlay) {
			setCurrentUri(uri);

			// Moves the requested track to index 0 so a shuffled run starts from it. When the
			// track is not found, i equals playlist.size(), and the bounds check skips the move.
			int i=getCurrentIndex();
			if(playlist!=null) {
				if(i>=0 && i<playlist.size()) {
					ListItem li=playlist.remove(i);
					playlist.add(0, li);
					}
				}
			reshuffleOnPlay=false;
			}
		if(uri!=null && !uri.toString().equals(""))
			{
			Log.d("AUDIOX","Requested uri " + uri);

			PlayerCommand cmd = new PlayerCommand();
			cmd.timestamp = SystemClock.uptimeMillis();
			cmd.code = PLAY;
			cmd.context = context;
			cmd.uri = uri;
			cmd.looping = looping;
			cmd.stream = stream;
			synchronized (commandQueue)
				{
				enqueueCommand(cmd);
				playState = PLAY;
				}
			// Queued after PLAY, so the new track loads, starts and is then paused.
			if(paused)
				{
				pause2();
				}
			}
		else
			{
			Log.d("AUDIOX","Duff track");

			//Dont be held up if there is valid content in the playlist...
			if(playlistMode && hasValidTrack())
				{
					// Skips an empty uri: invalid items are removed, then onTrackComplete
					// advances, which happens only while a player and a progress handler exist.
					removeInvalidTracks();
					onTrackComplete();
				}
			}
    }


		/**
		 * Removes items whose resolved path parses to an empty uri, which shifts the indexes of
		 * the items after them.
		 */
		private void removeInvalidTracks()
			{
			if(playlist!=null) {
					ListIterator<ListItem> it=playlist.listIterator();
					while(it.hasNext()) {
						ListItem li=it.next();
						Uri uri=Uri.parse(BaseFragment.resolveTrackPath(li.getReference(),false));
						if(uri == null || uri.toString().equals(""))
							{
							it.remove();
							}
						}
					}
			}

		/**
		 * True as soon as one item's resolved path parses to a non-null uri.
		 */
		private boolean hasValidTrack()
			{
			boolean valid=false;
			if(playlist!=null && playlist.size()>0) {
				Iterator<ListItem> it = playlist.iterator();
				while (it.hasNext()) {
					ListItem li = it.next();
					Uri uri = Uri.parse(BaseFragment.resolveTrackPath(li.getReference(), false));
					if (uri!=null)
						{
						valid=true;
						break;
						}
					}
			}
			return valid;
			}

		 /**
		  * Unlike stop, resume and pause2, this has no playState guard, so every call queues a
		  * SEEK.
		  */
		 public void seekTo(int seekPosition)
		{
		synchronized (commandQueue)
			{
			PlayerCommand cmd = new PlayerCommand();
			cmd.timestamp = SystemClock.uptimeMillis();
			cmd.code = SEEK;
			cmd.seekPosition=seekPosition;
			enqueueCommand(cmd);
			}

		}
	  
	  public void stop() {
			    // Queues STOP only when the last queued command was not STOP.
			    synchronized (commandQueue) {
			      if (playState != STOP)  {
			        PlayerCommand cmd = new PlayerCommand();
			        cmd.timestamp = SystemClock.uptimeMillis();
			        cmd.code = STOP;
			        enqueueCommand(cmd);
                      playState = STOP;
                    }
                }

	  }

	  /**
	   * Must call while holding the lock on commandQueue
	   */
	  private void enqueueCommand(PlayerCommand cmd) {
	    commandQueue.add(cmd);
	    // Starts a worker only when none is running; a running worker takes the new command before
	    // it checks for an empty queue.
	    if (commandThread == null) {
	      acquireWakeLock();
	      commandThread = new CommandThread();
	      commandThread.start();
	    }
	  }

	  private void acquireWakeLock() {
	    if (wakeLock != null) {
	      wakeLock.acquire();
	    }
	  }

	  private void releaseWakeLock() {
	    if (wakeLock != null) {
	      wakeLock.release();
	    }
	  }

	    /**
	     * Falls back to the paused flag when isPlaying throws in the player's current state.
	     */
	    public boolean isPlaying() {
		      try
		      {
	    	  return (mediaPlayer != null) && (mediaPlayer.isPlaying());
	      		}
		      catch(IllegalStateException ex)
		      {
		    	  Log.d("AUDIOX","Exception in isPlaying");
		    	  return (mediaPlayer != null) && !(paused);
		      		}
	    	}

	  /**
	   * Queues nothing while the last queued command is PLAY; after PAUSE, STOP, FF or REW it
	   * queues RESUME.
	   */
	  void resume() {
		    synchronized (commandQueue) {
		      if (playState != PLAY)  {
		        PlayerCommand cmd = new PlayerCommand();
		        cmd.timestamp = SystemClock.uptimeMillis();
		        cmd.code = RESUME;
		        enqueueCommand(cmd);
                      playState = PLAY;
                    }
                }
	  	}

	  @Deprecated
	  void skipNext() {
		  playNext();
				}

	  /**
	   * FF is queued only while playing and while no FF or REW is still waiting. Setting playState
	   * to FF blocks further presses until the command thread restores PLAY.
	   */
	  void fastForward() {
		    synchronized (commandQueue) {
		      if (canSeek())  {
		        PlayerCommand cmd = new PlayerCommand();
		        cmd.timestamp = SystemClock.uptimeMillis();
		        cmd.code = FF;
		        enqueueCommand(cmd);
                      playState = FF;
                    }
              }
	  	}

	  void rewind() {
		    synchronized (commandQueue) {
		      if (canSeek())  {
		        PlayerCommand cmd = new PlayerCommand();
		        cmd.timestamp = SystemClock.uptimeMillis();
		        cmd.code = REW;
		        enqueueCommand(cmd);
                      playState = REW;
                    }
           	}
	  	}

	  /**
	   * Shared guard for fastForward and rewind.
	   */
	  private boolean canSeek() {
		  return (playState != FF) && (playState !=REW) && isPlaying();
	  		}

	  /**
	   * Queues nothing while the last queued command is already PAUSE.
	   */
	  public void pause2() {
		    synchronized (commandQueue) {
		      if (playState != PAUSE)  {
		        PlayerCommand cmd = new PlayerCommand();
		        cmd.timestamp = SystemClock.uptimeMillis();
		        cmd.code = PAUSE;
		        enqueueCommand(cmd);
                      playState = PAUSE;
                    }
                }
	  	}
	
		public void setProgressHandler(Handler handler) {
			    	this.progressHandler=handler;
			    }

		public void setSecondaryHandler(Handler secondaryHandler)
			{
				this.secondaryHandler=secondaryHandler;
			}

		/**
		 * Type 3 carries the duration in milliseconds under AMFD and is sent only once the player
		 * reports a positive duration. The bundle is shared, but each handler gets its own
		 * Message, because a Message cannot be queued twice.
		 */
		private void sendDurationMessage() {
			    	if(progressHandler!=null && (mediaPlayer!=null) && (mediaPlayer.getDuration()>0)) {
			    		Message msgObj = new Message();
			    		Bundle msgData=new Bundle();
			    		msgData.putInt("AMFT", 3);
			    		msgData.putLong("AMFD",mediaPlayer.getDuration());
			    		msgObj.setData(msgData);
			    		progressHandler.sendMessage(msgObj);
						if(secondaryHandler!=null)
							{
							Message msgObj2 = new Message();
							msgObj2.setData(msgData);
							secondaryHandler.sendMessage(msgObj2);
							}

			    		}
			    	}

		/**
		 * Type 5 carries the current uri under AMFU and the playing flag under AMFPS; it relies on
		 * currentUri, which prepareAndPlay sets before the player is created.
		 */
		private void sendStateMessage() {
			if(progressHandler!=null && (mediaPlayer!=null)) {
					Message msgObj = new Message();
					Bundle msgData=new Bundle();
					msgData.putInt("AMFT", 5);
					msgData.putString("AMFU", getCurrentUri().toString());
					msgData.putBoolean("AMFPS", mediaPlayer.isPlaying());
					msgObj.setData(msgData);
					progressHandler.sendMessage(msgObj);

					if(secondaryHandler!=null)
						{
						Message msgObj2 = new Message();
						msgObj2.setData(msgData);
						secondaryHandler.sendMessage(msgObj2);
						}
					}
			}

	    /**
	     * Type 2 carries the position under AMFP in the caller's unit: seconds from the timer, 0
	     * from setupTrack. It adds AMFD only when updateDuration is positive.
	     */
	    private void sendPositionMessage(long position,int updateDuration) {
		    if(progressHandler!=null && (mediaPlayer!=null)) {
	    		Message msgObj = new Message();
	    		Bundle msgData=new Bundle();
	    		msgData.putInt("AMFT", 2);
	    		msgData.putLong("AMFP",position);
				if(updateDuration>0)
					{
					msgData.putLong("AMFD",updateDuration);
					}
	    		msgObj.setData(msgData);
	    		progressHandler.sendMessage(msgObj);

					if(secondaryHandler!=null)
						{
						Message msgObj2 = new Message();
						msgObj2.setData(msgData);
						secondaryHandler.sendMessage(msgObj2);
						}

	    		}

		    }

	    /**
	     * Type 1 carries the error text under AMFS.
	     */
	    private void sendErrorMessage(String errorText) {
		    	if(progressHandler!=null && (mediaPlayer!=null)) {
		    		Message msgObj = new Message();
		    		Bundle msgData=new Bundle();
		    		msgData.putString("AMFS", errorText);
		    		msgData.putInt("AMFT", 1);
		    		msgObj.setData(msgData);
		    		progressHandler.sendMessage(msgObj);
						if(secondaryHandler!=null)
							{
							Message msgObj2 = new Message();
							msgObj2.setData(msgData);
							secondaryHandler.sendMessage(msgObj2);
							}
		    		}
		    	}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d("AUDIOX", "MPLAYER ERROR: " + what+":"+extra);
			return false;
		}

		/**
		 * Type 6 carries the buffering percentage under AMBP.
		 */
		private void sendBufferingMessage(int percentComplete) {
	    	if(progressHandler!=null && (mediaPlayer!=null)) {
	    		Message msgObj = new Message();
	    		Bundle msgData=new Bundle();
	    		msgData.putInt("AMFT", 6);
	    		msgData.putInt("AMBP",percentComplete);
	    		msgObj.setData(msgData);
	    		progressHandler.sendMessage(msgObj);
				if(secondaryHandler!=null)
					{
					Message msgObj2 = new Message();
					msgObj2.setData(msgData);
					secondaryHandler.sendMessage(msgObj2);
					}
	    		}

	    	}


		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			sendBufferingMessage(percent);
		}

		  // Reports the position once, then reschedules itself on a handler
		  private final class TimerThread extends Thread {
			    /**
			     * Resetting lastPositionReport lets a new timer report at once and keep
			     * rescheduling before its first report.
			     */
			    TimerThread() {
			      super("PlayerTimerThread-" + logTag);
			      	lastPositionReport=0;
			    }
			    /**
			     * The first run happens on this thread, and later runs are posted to a handler and
			     * run on that handler's thread. A report goes out at most once a second, only
			     * while playing beyond 0 ms, in whole seconds: 125400 ms becomes 125.
			     */
			    public void run() {
					try {
						long now = SystemClock.uptimeMillis();
						long elapsed = (now - lastPositionReport);
						if (elapsed > 1000) {
							if (mediaPlayer != null) {
								if (isPlaying()) {
									int pos = mediaPlayer.getCurrentPosition();
									if (pos > 0) {
										lastPositionReport = now;
										sendPositionMessage(mediaPlayer.getCurrentPosition() / 1000, mediaPlayer.getDuration() / 1000);
									}
								}
							}
						}
					} catch (Exception ex) {
						//Have got an error getting the position
						Log.d("AUDIOX", "Exception in timer thread");
					}

					// Stops rescheduling once a report has been made and the player is gone, which
					// is how STOP ends the timer. Rescheduling also stops when neither handler is
					// set.
					if(progressHandler!=null &&  (lastPositionReport==0 || (mediaPlayer != null))) {
						progressHandler.postDelayed(this, 1000);
					}
					else if(progressHandler==null && secondaryHandler!=null &&  (lastPositionReport==0 || (mediaPlayer != null))) {
						secondaryHandler.postDelayed(this, 1000);
					}
			    }
			  }

		}
