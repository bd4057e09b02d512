/*
 * Plays an audio attachment and lets the user edit its details. Playback goes either through the
 * app-wide player from AppContextProvider, whenever isLocalPlayback is true, or through this
 * fragment's own MediaPlayer driven by a MediaController. playCurrent resolves the path to play,
 * fills empty detail fields from the file's tags, and then either hands a URI to the shared player
 * or prepares the own player. For the own player, onPrepared seeks and may start. Progress
 * messages from the shared player arrive in playbackMessageHandler, and the playback flags and
 * position survive recreation through the saved bundle and AppPrefs. Saving details and cloud use
 * are also gated on an in-app purchase of the SKU from getSku.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AudioPlayerFragment extends AttachmentFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl, MabActivity.ItemListener, PidConfirmDialog.PidSelectListener, TransactionListener, FileCallback {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_audio_player;
    }

    static int MAX_IMAGE_WIDTH = 800;
    static int MIN_IMAGE_HEIGHT = 100;
    static int VOLUME_MAX = 127;
    static int VOLUME_DEFAULT = 127;
    static int VOLUME_MIN = 127;
    /**
     * The fragment's own player, used only when isLocalPlayback is false. It is null until
     * createPlayer runs and null again once clearAudioPreview releases it, and most callers check
     * for that null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created in loadIcons and attached to this fragment as its MediaPlayerControl in onPrepared.
     */
    private MediaController mediaController;
    /**
     * Set by onFlagResult for scope 107. onPrepared and onCancel read it to decide whether to
     * start without a user press.
     */
    private boolean autoStartEnabled;
    /**
     * Set once onCancel has auto-started playback and saved under "over", so that auto-start
     * happens only once, even across recreation.
     */
    private boolean playbackOver = false;
    /**
     * Position in milliseconds. It is captured by pause, onPause and clearAudioPreview, and
     * onPrepared seeks to it when it is nonzero.
     */
    private int savedPosition = 0;
    protected LinearLayout playBackground;
    private int playbackSpeed = 1;
    protected LinearLayout titleRow;
    protected LinearLayout artistRow;
    protected LinearLayout albumRow;
    protected LinearLayout detailsDisplay;
    protected LinearLayout albumArtistRow;
    private ImageButton rewindButton;
    private ImageButton playPauseButton;
    private ImageButton fastForwardButton;
    private ImageButton recordButton;
    protected TextView titleDisplay;
    protected TextView artistDisplay;
    private Button moreButton;
    protected ProgressBar asyncProgressBar;
    protected TextView timeInfo;
    private Handler progressHandler;
    private TextView moreDisplay;
    Runnable progressRunnable;
    /**
     * wasPaused and wasPlaying record the user's last intent. start, pause and onCompletion update
     * them, the bundle carries them, and onPrepared and onCancelled2 read them.
     */
    private boolean wasPaused = false;
    private boolean wasPlaying = false;
    private Button lyricsButton;
    private Button metadataButton;
    GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
    int pendingFlagP = 0;
    /** A path just recorded or picked, played in place of the stored one. */
    String newAudioPath = "";
    /** Playback streams from the cloud, so the shared player is not handed a file. */
    private boolean cloudPlayback = false;
    /** The item's entry must be bought before its audio is used; purchased once it is. */
    boolean purchaseRequired = false;
    /**
     * Together with purchaseRequired, this makes saveDetails consume a held purchase after saving.
     */
    boolean purchaseChecked = false;
    /**
     * Set by onPidSelected. isPendingPurchase is true only while purchaseRequired is set and this
     * is still false.
     */
    boolean purchased = false;
    int pendingFlagQ = 0;
    /**
     * Receives messages from the shared player. The type is read from "AMFT": type 1 shows the
     * text in "AMFS" as a toast, and type 2 reports elapsed time ("AMFP") and duration ("AMFD").
     */
    private Handler playbackMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if(data != null) {
                int messageType = data.getInt("AMFT");
                switch(messageType) {
                    case 1:
                        String message = data.getString("AMFS");
                        DialogUtils.showShortToast(getActivity(), message);
                        break;
                    case 2:
                        long elapsed = data.getLong("AMFP");
                        long duration = data.getLong("AMFD");
                        // DateUtils.formatElapsedTime takes seconds. For example, elapsed 75 and
                        // duration 200 display "01:15 / 03:20", and the bar gets max 200 and
                        // progress 75.
                        String time = DateUtils.formatElapsedTime(elapsed);
                        // An elapsed value of 0 leaves the previous text in place. A duration of 0
                        // or less shows only the elapsed time and leaves the bar untouched.
                        if(elapsed > 0) {
                            if(duration > 0) {
                                time += " / " + DateUtils.formatElapsedTime(duration);
                                asyncProgressBar.setMax((int)duration);
                                // The bar stays hidden until the first message that carries a
                                // positive duration.
                                if(asyncProgressBar.getVisibility() == View.GONE)
                                    asyncProgressBar.setVisibility(View.VISIBLE);
                                asyncProgressBar.setProgress((int)elapsed);
                            }
                            timeInfo.setText(time);
                        }
                        break;
                    case 3:
                        long value = data.getLong("AMFD");
                        break;
                }

            }
        }
    };

    @Override
    void onAlbumSet(String value) {
        if(artistNameField != null)
            artistNameField.setText(value);
    }
    @Override
    void onAlbumArtistSet(String value) {

        if(albumNameField != null)
            albumNameField.setText(value);
    }

    @Override
    void onLyricsSet(String value) {
        if(albumArtistField != null)
            albumArtistField.setText(value);
    }

    /**
     * Uses the first list item's title, or an empty string when there are no items.
     */
    @Override
    String populateTitle() {
        if(listItems.size() > 0)
            return listItems.get(0).getTitle();
        else
            return "";
    }
    @Override
    public void bindViews() {
        // hideToolbar and bindListeners dereference these views, so they must be bound first. Of
        // them, only metadataButton is null-checked in hideToolbar.
        super.bindViews();
        titleRow = (LinearLayout) findView(R.id.ll_item_title);
        artistRow = (LinearLayout) findView(R.id.ll_item_artist);
        albumRow = (LinearLayout) findView(R.id.ll_item_album);
        albumArtistRow = (LinearLayout) findView(R.id.ll_item_album_artist);
        detailsDisplay = (LinearLayout) findView(R.id.ll_item_details_display);
        titleDisplay = (TextView) findView(R.id.tv_item_title_display);
        artistDisplay = (TextView) findView(R.id.tv_item_artist_display);
        timeInfo = (TextView) findView(R.id.tv_item_time_info);
        asyncProgressBar = (ProgressBar) findView(R.id.pb_async_player);
        thumbView = (ImageView) findView(R.id.iv_mab_audio_secondary);
        playBackground = (LinearLayout) findView(R.id.ll_play_audio_background);
        rewindButton = (ImageButton) findView(R.id.ib_mab_mc_rewind);
        playPauseButton = (ImageButton) findView(R.id.ib_mab_mc_play_pause);
        fastForwardButton = (ImageButton) findView(R.id.ib_mab_mc_ff);
        recordButton = (ImageButton) findView(R.id.ib_mab_mc_record);
        moreButton = (Button) findView(R.id.btn_mab_item_more);
        lyricsButton = (Button) findView(R.id.btn_mab_item_lyrics);
        metadataButton = (Button) findView(R.id.btn_mab_item_metadata);
        moreDisplay = (TextView) findView(R.id.tv_item_more_display);
    }

    @Override
    void hideToolbar() {
        // Switches to read-only display. The editing rows and buttons are hidden and the details
        // display is shown instead.
        super.hideToolbar();
        titleRow.setVisibility(View.GONE);
        artistRow.setVisibility(View.GONE);
        albumRow.setVisibility(View.GONE);
        albumArtistRow.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        lyricsButton.setVisibility(View.GONE);
        detailsDisplay.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        if(metadataButton != null)
            metadataButton.setVisibility(View.GONE);
    }

    @Override
    public boolean loadIcons() {
        // The controller is created only when the superclass succeeds. The touch listener and the
        // own-player seek buttons call it without a null check.
        if (super.loadIcons()) {
            mediaController = new MediaController(getActivity());
            mediaController.setPadding(4, 0, 4,  8 );
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    void restoreState(Bundle savedInstanceState) {
        // Reads the keys that saveState writes. The defaults (false and 0) apply when a key is
        // absent.
        super.restoreState(savedInstanceState);
        playbackOver = savedInstanceState.getBoolean("over", false);
        savedPosition = savedInstanceState.getInt("pos", 0);
        wasPaused = savedInstanceState.getBoolean("paused", false);
        wasPlaying = savedInstanceState.getBoolean("playing", false);
        // A position stored in AppState (see onDestroyView()) wins over the saved bundle position unless the
        // user had paused. It is reset to 0 once read, so a later restore does not seek to it
        // again.
        if(!wasPaused && AppPrefs.getInstance().getPlaybackPosition() != 0) {
            savedPosition = AppPrefs.getInstance().getPlaybackPosition();
            AppPrefs.getInstance().setPlaybackPosition(0);
        }
        // Shows the pause icon if the shared player is already playing, so the button matches a
        // playback that outlived the view.
        if(isLocalPlayback()) {
            if(AppContextProvider.getInstance().getAudioPlayer() != null) {
                if(AppContextProvider.getInstance().getAudioPlayer().isPlaying()) {
                    updatePlayPauseIcon(1);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing both flags keeps a later onPrepared from restarting because of wasPlaying. The
        // player is rewound so the next start plays from the beginning.
        if(mp != null) {
            wasPlaying = false;
            wasPaused = false;
            updatePlayPauseIcon(0);
            mp.seekTo(0);
        }
    }

    @Override
    public void start() {
        if(mediaPlayer != null) {
            wasPlaying = true;
            wasPaused = false;
            mediaPlayer.start();
            mediaController.show();

            updatePlayPauseIcon(1);
        }
    }

    @Override
    public void pause() {
        if(mediaPlayer != null) {
            savedPosition = mediaPlayer.getCurrentPosition();
            wasPaused = true;
            mediaPlayer.pause();
            updatePlayPauseIcon(0);
        }
    }

    @Override
    public int getDuration() {
        if(mediaPlayer != null)
            return mediaPlayer.getDuration();
        else
            return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        else
            return 0;
    }

    @Override
    public void seekTo(int pos) {
        if(mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        if(mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        else
            return false;
    }

    @Override
    public int getBufferPercentage() {
        if(mediaPlayer != null && getDuration() != 0) {
            return (getCurrentPosition() * 100) / getDuration();
        }
        else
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
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs after the synchronous prepare in playCurrent. For example, a restore with wasPlaying
     * true, wasPaused false and savedPosition 42000 seeks to 42 s and starts again. A user pause
     * always blocks auto-start. Any failure here is printed and the player stays prepared but
     * idle.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(playBackground);
            mediaController.setEnabled(true);
            mediaController.show();
            // A position of 0 is skipped because a freshly prepared player already starts there.
            if(savedPosition != 0)
                mediaPlayer.seekTo(savedPosition);
            if(!wasPaused && (wasPlaying || autoStartEnabled))
                start();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }


    /**
     * Stops and releases the own player and hides the controller. The position is kept before
     * release, and the field is nulled so that the null checks elsewhere see no player. It also
     * removes progressRunnable from progressHandler when a handler exists.
     */
    private void clearAudioPreview() {
        if(mediaPlayer != null) {
            updatePlayPauseIcon(0);
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(mediaController != null) {
            mediaController.hide();
        }
        if(progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

    }
    /**
     * A mode of 0 shows the play icon and any other value shows the pause icon.
     */
    void updatePlayPauseIcon(int mode) {
        if(playPauseButton != null) {
            playPauseButton.setImageDrawable(getResources().getDrawable(mode == 0 ? R.drawable.nuvola_media_playback_start_5 : R.drawable.nuvola_media_playback_pause_5));
        }
    }

    /**
     * A just-recorded or picked path wins over the stored one. "%20" is turned back into a space,
     * so "My%20Song.mp3" becomes "My Song.mp3". getAudioPath returns "" rather than null, so the
     * replace cannot fail on a missing field.
     */
    String getFilePath() {
        String itemPath;
        if(newAudioPath != null && !newAudioPath.equals(""))
            itemPath = newAudioPath.replace("%20", " ");
        else
            itemPath = getAudioPath().replace("%20", " ");
        return itemPath;
    }
    /**
     * The cached copy of a drive item lives in the app cache folder under the name
     * DialogUtils.driveFileName gives for the id. isCloudReady and the metadata button look for it
     * at the same place.
     */
    private String resolveFilePath(String driveId) {
        return AppUtils.getCacheFolder((Context) getActivity(), false) + DialogUtils.driveFileName(driveId);
    }
    void playCurrent() {
        // Nothing happens unless a stored or new path is present.
        if((getAudioPath() != null && !getAudioPath().equals("") || (newAudioPath != null) && !newAudioPath.equals(""))) {
            // For the own player, each call builds a fresh MediaPlayer, and createPlayer releases
            // the previous one first.
            if(!isLocalPlayback())
                createPlayer();
            clearSelection();
            try {
                String audioPath = getFilePath();
                String path;
                // A drive item is streamed from CloudLibrary when isCloudReady is true, which also
                // requires that no cached copy exists. Otherwise its cached file is played and its
                // tags are loaded.
                if(DialogUtils.isDriveId(audioPath)) {
                    String driveId = DialogUtils.driveBaseName(audioPath);
                    if(isCloudReady())
                        path = CloudLibrary.getFileUrl(driveId, false);
                    else {
                        path = resolveFilePath(audioPath);
                        loadTagsFromFile(path, false);
                    }
                }
                else {
                    path = audioPath;
                    loadTagsFromFile(path, false);
                }
                if(isLocalPlayback()) {
                    // With no shared player yet, startPlayback is expected to create one. The
                    // handler is attached only if that happened, but playUri then assumes the
                    // player exists.
                    if(AppContextProvider.getInstance().getAudioPlayer() == null) {
                        AppContextProvider.getInstance().startPlayback(getSubtitleText(), null, moduleId, titleField.getText().toString(), artistNameField.getText().toString(), null, false, null, false);
                        if(AppContextProvider.getInstance().getAudioPlayer() != null)
                            AppContextProvider.getInstance().getAudioPlayer().setProgressHandler(playbackMessageHandler);
                        if(!cloudPlayback) {
                            AppContextProvider.getInstance().getAudioPlayer().playUri(AppContextProvider.getAppContext(), Uri.parse(path), true, 3);
                            updatePlayPauseIcon(1);
                        }

                    }
                    else {
                        // With a shared player already present, its shuffle setting is carried
                        // into the new startPlayback call.
                        boolean shuffled = AppContextProvider.getInstance().getAudioPlayer().isShuffled();
                        AppContextProvider.getInstance().startPlayback(getSubtitleText(), null, moduleId, titleField.getText().toString(), artistNameField.getText().toString(), null, false, null, shuffled);
                        AppContextProvider.getInstance().getAudioPlayer().setProgressHandler(playbackMessageHandler);
                        if(!cloudPlayback) {
                            // If the shared player already has this URI, resume is called unless
                            // it reports being paused, and a paused player is left paused with the
                            // play icon. A different URI starts over with the new file.
                            if(AppContextProvider.getInstance().getAudioPlayer().getCurrentUri().equals(Uri.parse(path))) {
                              if(!AppContextProvider.getInstance().getAudioPlayer().isPaused()) {
                                  AppContextProvider.getInstance().getAudioPlayer().resume();
                                  updatePlayPauseIcon(1);
                                  AppContextProvider.getInstance().getAudioPlayer().updateNotification();
                              }
                              else
                                  updatePlayPauseIcon(0);
                            } else {
                                AppContextProvider.getInstance().getAudioPlayer().playUri(AppContextProvider.getAppContext(), Uri.parse(path), true, 3);
                                updatePlayPauseIcon(1);
                            }
                        }
                    }
                } else {
                    // The own player is prepared synchronously, so onPrepared has already run when
                    // this returns. An IOException is only printed.
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Tags are read only when the file exists. A value is copied only when it is non-empty, its
     * field exists, and either forceOverwrite is set or the field is empty. For example, with
     * title field "Demo" and tag "Track 1", playCurrent keeps "Demo" and the metadata button
     * replaces it. All five values are read before any field is written, so a read failure changes
     * nothing.
     */
    private void loadTagsFromFile(String path, boolean forceOverwrite) {
        File f = new File(path);
        if(f.exists()) {
            try {
                AudioFile audioFile = AudioFileIO.read(f);
                Tag tag = audioFile.getTag();
                String lyricsValue = tag.getFirst(FieldKey.LYRICS);
                String titleValue = tag.getFirst(FieldKey.TITLE);
                String albumValue = tag.getFirst(FieldKey.ALBUM);
                String albumArtistValue = tag.getFirst(FieldKey.ALBUM_ARTIST);
                String artistValue = tag.getFirst(FieldKey.ARTIST);
                if(lyricsValue != null && !lyricsValue.equals("") && lyricsEditor != null && (forceOverwrite || (lyricsEditor.getStringText().equals(""))))
                    lyricsEditor.setText(lyricsValue);
                if(titleValue != null && !titleValue.equals("") && titleField != null && (forceOverwrite || (titleField.getText().toString().equals(""))))
                    titleField.setText(titleValue);
                if(albumValue != null && !albumValue.equals("") && albumNameField != null && (forceOverwrite || (albumNameField.getText().toString().equals(""))))
                    albumNameField.setText(albumValue);
                if(albumArtistValue != null && !albumArtistValue.equals("") && albumArtistField != null && (forceOverwrite || (albumArtistField.getText().toString().equals(""))))
                    albumArtistField.setText(albumArtistValue);
                if(artistValue != null && !artistValue.equals("") && artistNameField != null && (forceOverwrite || (artistNameField.getText().toString().equals(""))))
                    artistNameField.setText(artistValue);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void createPlayer() {
        // Any earlier player is stopped and released first, so only one own player exists at a
        // time.
        clearAudioPreview();

        mediaPlayer = new MediaPlayer();
        // This fragment receives prepared, completion and error callbacks for the player.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is kept so that a later onPrepared can seek back to it.
        if (mediaPlayer != null)
            savedPosition = mediaPlayer.getCurrentPosition();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        final Button button = (Button) findView(R.id.btn_test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database is opened only for the thumbnail update and closed right after.
                ListDatabase database = new ListDatabase(getActivity());
                AppUtils.openDatabase(database, null, null);
                updateThumbnail(database, null);
                database.closeDatabase();
            }
        });

        metadataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces a tag reload into the fields. A drive item uses its cached copy only when
                // isCloudReady is false; a streamed item gets an empty path and is skipped. If the
                // cached file is absent, loadTagsFromFile does nothing.
                String itemPath = getFilePath();
                String path;
                if(DialogUtils.isDriveId(itemPath)) {
                    if(!isCloudReady())
                        path = resolveFilePath(itemPath);
                    else
                        path = "";
                }
                else {
                    path = itemPath;
                }
                if(!path.equals(""))
                    loadTagsFromFile(path, true);
            }

        });
        lyricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLyricsDialog(false);
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormattedTextDialog(false);
            }
        });
        moreDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canEdit(true))
                    showFormattedTextDialog(true);
                else
                    showMoreDialog();
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper pmh = new PermissionHelper();
                // If the RECORD_AUDIO permission check returns false, the click ends without
                // recording.
                if(!pmh.checkPermission(getActivity(), "android.permission.RECORD_AUDIO", 0))
                    return;
                // Any playback is paused first so that it does not run during recording. The
                // dialog reports the new file back through onFileReady.
                if(isLocalPlayback()) {
                    AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
                    if(player != null && player.isPlaying())
                        player.pause2();
                }
                else {
                    if (isPlaying())
                        pause();
                }
                RecordAudioDialog dlg = new RecordAudioDialog();
                dlg.setCallback((FileCallback)AudioPlayerFragment.this);
                dlg.show(getFragmentManager(), "RECORD");
            }
        });
        playBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch event continue to other handlers after the
                // controller is shown.
                mediaController.show();
                return false;
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLocalPlayback()) {
                    if(AppContextProvider.getInstance().getAudioPlayer() != null)
                        AppContextProvider.getInstance().getAudioPlayer().rewind();
                } else {
                    // The own player steps back 5000 ms, so 12000 becomes 7000. Fast-forward below
                    // adds 5000 in the same way.
                    int position = mediaPlayer.getCurrentPosition();
                    position -= 5000;
                    mediaPlayer.seekTo(position);
                    mediaController.show();
                }
            }
        });
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLocalPlayback()) {
                    if(AppContextProvider.getInstance().getAudioPlayer() != null)
                        AppContextProvider.getInstance().getAudioPlayer().fastForward();
                } else {
                    int position = mediaPlayer.getCurrentPosition();
                    position += 5000;
                    mediaPlayer.seekTo(position);
                    mediaController.show();
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLocalPlayback()) {
                    togglePlayback();
                } else {
                    // With no own player, the flags are reset and playCurrent builds and prepares
                    // one. After that reset, onPrepared starts playback only when autoStartEnabled
                    // is set.
                    if(mediaPlayer == null) {
                        wasPaused = false;
                        wasPlaying = false;
                        playCurrent();
                    }
                    else {
                        if (isPlaying())
                            pause();
                        else
                            start();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 is the request code returned by updateBuyButton. On the shared path, playback stops
        // only while the purchase is still pending. On the own path, the player is rebuilt and
        // playback starts from 0.
        if(resultCode == Activity.RESULT_OK && requestCode == 1004) {
            if(isLocalPlayback()) {
                if(isPendingPurchase()) {
                    stopRemotePlayback();
                }
            }
            else {
                clearAudioPreview();
                savedPosition = 0;
                playCurrent();

            }
        }
    }

    @Override
    public void onItemSelected(long id) {
        // An id of -1 or this module's id pauses playback, whether it is shared or own.
        if(id == -1 || id == moduleId ) {
            if(isLocalPlayback()) {
                if (AppContextProvider.getInstance().getAudioPlayer() != null) {
                    AppContextProvider.getInstance().getAudioPlayer().pause2();
                    updatePlayPauseIcon(0);
                }
            }
            else {
                if (mediaPlayer != null) {
                    savedPosition = mediaPlayer.getCurrentPosition();
                }
                pause();
            }
        }
    }
    @Override
    public void onCancel() {
        // Auto-start is tried only once and never after a user pause. playbackOver marks the
        // attempt as done.
        if(autoStartEnabled && !playbackOver && !wasPaused) {
            playbackOver = true;
            playCurrent();
        }
    }

    @Override
    public void onCancel2() {
        if(isLocalPlayback()) {
            stopRemotePlayback();
        }
        else {
            clearAudioPreview();
            wasPlaying = false;
            wasPaused = false;
        }

    }

    @Override
    public void onCancelled2() {
        // Playback restarts only if it was running and not paused by the user.
        if(wasPlaying && !wasPaused)
            playCurrent();
    }

    @Override
    public void onFlagResult(int scope, boolean value) {
        super.onFlagResult(scope, value);
        // 107 is the auto-start setting
        if(scope == 107) {
            autoStartEnabled = value;
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putInt("pos", savedPosition);
        outState.putBoolean("paused", wasPaused);
        outState.putBoolean("playing", wasPlaying);
        outState.putBoolean("over", playbackOver);

    }

    @Override
    void onCleared() {
        if(thumbView != null) {
            int resource;
            // The placeholder picture is chosen to match the light or dark theme.
            if(isLightTheme())
                resource = R.drawable.content_picture_light_theme;
            else
                resource = R.drawable.content_picture;

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);
            if (!bitmap.isRecycled()) {
                thumbView.setImageResource(resource);
                Drawable imageDrawable = getResources().getDrawable(resource);
                AppUtils.applyImage(thumbView, imageDrawable);
            }
        }
    }


    @Override
    void clearFields2() {
        // Resets the audio thumbnail to the volume icon that matches the theme.
        if(audioThumb != null) {
            int resource;
            if(isLightTheme())
                resource = R.drawable.device_access_volume_on_light_theme;
            else
                resource = R.drawable.device_access_volume_on;
            audioThumb.setImageResource(resource);
        }
    }

    @Override
    void showProgress() {
        // Both progress callbacks lead to playCurrent. hideProgress first shows the last path
        // segment as the name, so "/a/b/song.mp3" displays "song.mp3".
        playCurrent();
    }

    @Override
    void hideProgress() {
        Uri uri = Uri.parse(getAudioPath());
        selectedPath = uri.getLastPathSegment();
        setDisplayName(selectedPath);
        playCurrent();
    }

    @Override
    public void clearFields() {
        super.clearFields();
        clearAudioPreview();
        stopRemotePlayback();
    }

    @Override
    public String getAudioPath() {
        if(pathField != null) {

            Editable edit = pathField.getText();
            if(edit != null)
                return pathField.getText().toString();
            else
                return "";
        }
        else
            return "";
    }
    @Override
    public void onFileReady(File audioFile) {
        // The recorded file is moved to a fresh path from AppUtils, and that path becomes
        // newAudioPath, so getFilePath prefers it. The position is reset so the recording plays
        // from the start, and imageChanged marks the item as changed.
        File target = new File(AppUtils.getNewAudioPath(getActivity()));
        audioFile.renameTo(target);
        newAudioPath = target.getPath();
        if(newAudioPath != null && !newAudioPath.equals("")) {
            setDisplayPath(newAudioPath, false);
            imageChanged = true;
            clearAudioPreview();
            savedPosition = 0;
            Uri uri = Uri.parse(newAudioPath);
            selectedPath = uri.getLastPathSegment();
            setDisplayName(selectedPath);
            playCurrent();
        }
    }

    @Override
    public void onDownloadError(int id, String message, int errorCode, int value) {
        super.onDownloadError(id, message, errorCode, value);
        // Playback is stopped only while the activity is still alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if(isLocalPlayback()) {
                stopRemotePlayback();
            }
            else
                clearAudioPreview();
        }
    }

    @Override
    void refreshPlaybackState() {
        super.refreshPlaybackState();
        // Cloud playback is stopped whenever the state is refreshed.
        if(cloudPlayback) {
            onCancel2();
        }
    }

    @Override
    void releaseViews() {
        super.releaseViews();
        // Playback is not stopped during a configuration change such as rotation, so it can
        // continue in the recreated view.
        if(!getActivity().isChangingConfigurations()) {
            onCancel2();
        }

    }

    @Override
    public void saveDetails(ListDatabase database, long itemId) {
        super.saveDetails(database, itemId);
        // Remote playback stops when saving from a dialog or while the cloud container is visible.
        if(getShowsDialog() || getCloudContainer().getVisibility() == View.VISIBLE) {
            stopRemotePlayback();
        }
        // After saving, a held purchase of the SKU is consumed, the item gets status flag 32, and
        // the data is reloaded. usesCloud checks that same flag. Nothing happens when the purchase
        // is not held or the billing helper is not ready.
        if ((purchaseRequired||purchaseChecked)) {
            if(AppContextProvider.useBillingSource) {
                if(AppContextProvider.getInstance().getBillingDataSource() != null && AppContextProvider.getInstance().isPurchased(getSku())) {
                    AppContextProvider.getInstance().getBillingDataSource().consumePurchase(getSku());
                    database.adjustItemStatus(itemId, 32, true);
                    reloadData((Bundle) null, (ListDatabase) null);
                }
            }
            else {
                // Without useBillingSource, the host activity must implement FilterProvider, otherwise
                // the cast throws.
                BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
                if (helper != null && helper.isReady()) {
                    if (helper.isPurchased(getSku())) {
                        helper.consume(getSku());
                        database.adjustItemStatus(itemId, 32, true);
                        reloadData((Bundle) null, (ListDatabase) null);
                    }
                }
            }
        }

    }

    @Override
    public boolean usesCloud() {
        // The purchase gate applies only when the superclass allows cloud use, a purchase is
        // required, and the item is new or its first list item lacks flag 32.
        boolean res = super.usesCloud();
        if(res) {
            if (purchaseRequired && (isNewItem() || !ListDatabase.hasFlag(listItems.get(0).getFlags(), 32))) {
                // With the billing source, a missing data source leaves the result unchanged. With
                // the helper, a missing or unready helper counts as not purchased. A negative
                // result shows the purchase-required dialog.
                if (AppContextProvider.useBillingSource) {
                    if (AppContextProvider.getInstance().getBillingDataSource() != null) {
                        res = AppContextProvider.getInstance().isPurchased(getSku());
                        if (!res)
                            DialogUtils.showConfirmDialog(getString(R.string.mab_iab_competition_purchase_required_msg), getActivity(), true, null, false);
                    }
                } else {
                    BillingHelper helper = ((FilterProvider) getActivity()).getFilter();
                    if (helper != null && helper.isReady()) {
                        res = helper.isPurchased(getSku());
                    } else
                        res = false;
                    if (!res)
                        DialogUtils.showConfirmDialog(getString(R.string.mab_iab_competition_purchase_required_msg), getActivity(), true, null, false);
                }
            }
        }
        return res;
    }

    @Override
    public void onItemRemoved(long id) {
        // If the item removed is -1 or this module, the shared player resumes when it is idle, or
        // playback starts fresh when there is no player. For the own player, the play button is
        // only highlighted when nothing is playing.
        if(isLocalPlayback()) {
            if(id == -1 || id == moduleId ) {
                if (AppContextProvider.getInstance().getAudioPlayer() != null) {
                    if (!AppContextProvider.getInstance().getAudioPlayer().isPlaying()) {
                        updatePlayPauseIcon(1);
                        AppContextProvider.getInstance().getAudioPlayer().resume();
                    }
                } else {
                    playCurrent();
                }
            }
        }
        else {
            if (!isPlaying()) {
                if (playPauseButton != null)
                    AppUtils.highlightButton(playPauseButton);
            }
        }
    }

    @Override
    public void onPurchase(String sku, MabIABTransactionDetails details) {
    }
    /**
     * Pauses a playing shared player, resumes an idle one, or starts playback through playCurrent
     * when no shared player exists.
     */
    protected void togglePlayback() {
        if (AppContextProvider.getInstance().getAudioPlayer() != null) {
            if (AppContextProvider.getInstance().getAudioPlayer().isPlaying()) {
                AppContextProvider.getInstance().getAudioPlayer().pause2();
                updatePlayPauseIcon(0);
            } else {
                AppContextProvider.getInstance().getAudioPlayer().resume();
                updatePlayPauseIcon(1);
            }
        } else {
            playCurrent();
        }
    }

    @Override
    int updateBuyButton() {
        return 1004;
    }

    @Override
    int getSaveTarget() {
        return R.id.et_hidden_audio_path;
    }

    @Override
    public String getSku() {
        return "mab_iab_prod_id_entry_fee_1";
    }

    @Override
    int getTitleFieldId() {
        return R.id.et_mng_attach_audio_displayname;
    }

    @Override
    void onSecondaryRefresh() {
        if(isLocalPlayback())
            stopRemotePlayback();
    }

    @Override
    void onDetailsRefresh() {
        if(isLocalPlayback())
            stopRemotePlayback();
    }

    @Override
    int getSourceId() {
        return 1;
    }

    @Override
    void onTitleSet(String albumName) {
        if(titleDisplay != null) {
            titleDisplay.setText(albumName);
            titleDisplay.setSelected(true);
        }
    }
    @Override
    void onArtistSet(String artistName) {
        if(artistDisplay != null) {
            artistDisplay.setText(artistName);
            artistDisplay.setSelected(true);
        }
    }
    @Override
    int getAudioFieldId() {
        return R.id.et_hidden_image_path;
    }

    @Override
    boolean hasTextEditor() {
        return true;
    }

    @Override
    boolean isLoadAllowed() {
        return false;
    }

    @Override
    boolean isEntered() {
        return true;
    }

    void clearSelection() {
    }

    /**
     * As defined here this always returns true, so the shared-player branches run unless a
     * subclass overrides it.
     */
    boolean isLocalPlayback() {
        return true;
    }


    @Override
    boolean isCloudReady() {
        String itemPath = getFilePath();
        File f = new File(resolveFilePath(itemPath));
        boolean fileExists = f.exists();
        return super.isCloudReady() && !fileExists;
    }

    @Override
    int getImageMode() {
        return 1;
    }

    @Override
    boolean isCloudEnabled() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // The shared player is stopped only when the activity is finishing. For the own player,
        // the position is stored in AppPrefs unless the user paused, and restoreState picks it up
        // later.
        super.onDestroyView();
        if(isLocalPlayback()) {
            if (getActivity().isFinishing())
                stopRemotePlayback();
        }
        else {
            if(!wasPaused && mediaPlayer != null)
                AppPrefs.getInstance().setPlaybackPosition(mediaPlayer.getCurrentPosition());
            clearAudioPreview();
        }
    }

    boolean isPendingPurchase() {
        return purchaseRequired && !purchased;
    }

    private void stopRemotePlayback() {
    }

    @Override
    public void onPidSelected(String productId) {
        // After this, purchased is true, so isPendingPurchase returns false.
        DialogUtils.showLongToast(getActivity(), getString(R.string.mab_iab_purchased_msg) + " (" + productId + ")");
        // The selected product is consumed, and the item is then marked as purchased.
        AppContextProvider.getInstance().addConsumedSku(productId);
        purchased = true;
    }
}
