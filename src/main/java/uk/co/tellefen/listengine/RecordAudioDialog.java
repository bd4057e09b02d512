/*
 * Records a voice note to a new audio file, plays it back, and hands the file to a FileCallback on
 * save. Behaviour hangs on the state field: setState stores it and, while the fragment is
 * attached, refreshes the enabled buttons, cancelability, and hint and status texts. Start runs a
 * five-second countdown in WAITING_FOR_RECORD before RECORDING begins. Stop ends recording into
 * RECORDED, and play moves between RECORDED and PLAYING. One Runnable on a Handler updates the
 * elapsed-time display each second while recording or playing. Saving or closing is refused while
 * anything is in progress.
 */
package uk.co.tellefen.listengine;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RecordAudioDialog extends BaseDialogFragment implements ConfirmDialogBase.ConfirmListener {

    /**
     * Optional; saveInput hands outputFile to it.
     */
    private FileCallback callback;

    // states
    private static final int NOT_RECORDING                      = 0;
    private static final int RECORDING                          = 1;
    private static final int PLAYING                            = 2;
    private static final int RECORDED                           = 3;
    private static final int WAITING_FOR_RECORD                 = 4;

    // controls
    private TextView statusView, hintView, timerView;
    private ImageButton playButton, stopButton, startButton;

    // state
    private int state = NOT_RECORDING;

    // data
    private MediaRecorder recorder;
    private File outputFile;
    /**
     * Reset when recording or playback begins; the tick derives elapsedMillis from it, and the
     * RECORDED status shows elapsedMillis in whole seconds.
     */
    private long startTime;
    private long now;
    private long elapsedMillis;

    /**
     * Created in bindFields; shouldRefreshOnSave and saveInput remove timerTask from it, so they
     * need bindFields to have run.
     */
    private Handler handler;
    private Runnable timerTask;


    /**
     * Non-null only while the start countdown is pending; cleared when it finishes or is
     * cancelled.
     */
    protected CountDownTimer countdown = null;

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_audio_recorder;
    }

    @Override
    String getMessage2() {
        return null;
    }


    /**
     * Busy states get a toast and false. RECORDED asks for confirmation and also returns false;
     * accepting dismisses through onPositive without calling the callback. Only NOT_RECORDING
     * stops the timer, refreshes the options menu and returns true.
     */
    @Override
    public boolean shouldRefreshOnSave() {

        boolean result = false;
        if (state == RECORDING || state == PLAYING || state == WAITING_FOR_RECORD) {
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_record_stop_hint));
        } else if (state==RECORDED) {
            ConfirmDialogBase dialog = new ConfirmDialogBase();
            dialog.setListener(this);
            dialog.show(getFragmentManager().beginTransaction(), "CONFIRM");
        } else {
            handler.removeCallbacks(timerTask);
            if (getActivity() instanceof MabActivity) {
                ((MabActivity) getActivity()).invalidateOptionsMenu();
            }
            result = true;
        }
        return result;
    }

    @Override
    boolean validateInput(ListDatabase database) {
        return true;
    }


    /**
     * Refuses while busy. In NOT_RECORDING or RECORDED it stops the timer and gives outputFile to
     * the callback if one is set, returning true either way.
     */
    @Override
    boolean saveInput(ListDatabase database) {

        boolean result = false;
        if (state == RECORDING || state == PLAYING || state == WAITING_FOR_RECORD) {
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_record_stop_hint));
        } else {
            handler.removeCallbacks(timerTask);
            if (callback != null) {
                if (getActivity() instanceof MabActivity) {
                    ((MabActivity) getActivity()).invalidateOptionsMenu();
                }
                callback.onFileReady(outputFile);
            }
            result = true;
        }

        return result;
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.new_voice_note);
    }


    /**
     * Sets a callback to receive notification when the recording is saved
     */
    public void setCallback(FileCallback callback) {
        this.callback = callback;
    }

    private void onRefresh2() {

        // A fresh file and recorder are made before every recording, so a new recording never
        // reuses a released recorder, and a stopped recording stays outputFile for play and save.
        outputFile = AppUtils.newAudioFile(getActivity());
        if (getActivity() instanceof MabDriveRootSherlockActivity) {
            ((MabDriveRootSherlockActivity)getActivity()).launchDefaultIntent();
        }

        this.recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 8 × 44100 × 2 = 705,600 bits per second requested for AAC, at a 44,100 Hz sample rate.
        recorder.setAudioEncodingBitRate(8 * 44100 * 2);
        recorder.setAudioSamplingRate(44100);

        // The recorder is only configured here; prepare and start wait for startRecording when the
        // countdown ends.
        recorder.setOutputFile(outputFile.getPath());
    }

    private void notifyActivityStarting(){
        // Built once; it reposts itself every 1000 ms while state is RECORDING or PLAYING and
        // stops by not reposting in any other state.
        timerTask = new Runnable() {
            @Override
            public void run() {
                if (state == RECORDING || state == PLAYING) {
                    now = System.currentTimeMillis();
                    elapsedMillis = (now - startTime);
                    // Splits elapsedMillis into hours, remaining minutes and remaining seconds.
                    // For example, 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s,
                    // shown as 01:02:05.
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(elapsedMillis),
                            TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));

                    timerView.setText(hms);

                    // next tick
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    private void startRecording() {

        try {
            // start recording audio to file
            setState(RECORDING);
            // State is set before prepare so a failure can put it back to NOT_RECORDING; the tick
            // is posted only after start succeeds, with startTime just set.
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
            handler.post(timerTask);
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_play_stop_hint));

        } catch (IllegalStateException e) {
            // Either failure returns to NOT_RECORDING and toasts the exception text through the
            // application context.
            setState(NOT_RECORDING);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            setState(NOT_RECORDING);
            DialogUtils.showShortToast(AppContextProvider.getAppContext(), e.toString());
            e.printStackTrace();
        }
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {

        onRefresh2();
        setState(NOT_RECORDING);
        // handler and timerTask are created here, so no tick can run before bindFields.
        handler = new Handler();
        notifyActivityStarting();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        onRefresh2();
                        setState(WAITING_FOR_RECORD);
                        // setState(WAITING_FOR_RECORD) clears the status text, so "5" is written
                        // straight after it for the first second.
                        updateStatus(String.valueOf("5"));
                        // Five one-second ticks; millisUntilFinished is integer-divided, so 4,999
                        // ms shows "4".
                        countdown = new CountDownTimer(5000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                                try {
                                    updateStatus(String.valueOf(millisUntilFinished / 1000));
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onFinish() {

                                // Recording starts only if the fragment is still attached when the
                                // countdown ends.
                                if (!isDetached()) {
                                    startRecording();
                                }
                                countdown = null;
                            }
                        }.start();

                    // The stop button's listener is replaced on every start and every play click,
                    // so it acts on whichever was pressed last.
                    stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            // Stopping during the countdown cancels it and returns to
                            // NOT_RECORDING without recording.
                            if (state == WAITING_FOR_RECORD) {
                                if (countdown != null) {
                                    countdown.cancel();
                                    countdown = null;
                                }
                                setState(NOT_RECORDING);
                            } else {
                                try {
                                    // MediaRecorder.stop throws a RuntimeException when nothing
                                    // usable was recorded; the recorder is then released and the
                                    // state falls back to NOT_RECORDING instead of RECORDED.
                                    recorder.stop();
                                } catch (RuntimeException e) {
                                    recorder.release();
                                    recorder = null;
                                    setState(NOT_RECORDING);
                                    return;
                                }
                                // Released after each stop; the next start builds a new recorder
                                // through onRefresh2.
                                recorder.release();
                                recorder = null;
                                setState(RECORDED);
                                DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_play_hint));
                            }

                        }
                    });


                } catch (IllegalStateException e) {
                    setState(NOT_RECORDING);
                    DialogUtils.showShortToast(AppContextProvider.getAppContext(), e.toString());
                    e.printStackTrace();
                }

            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new MediaPlayer per click, released on stop or on a failed prepare.
                MediaPlayer player = new MediaPlayer();
                try {

                    setState(PLAYING);
                    player.setDataSource(outputFile.getPath());
                    player.prepare();
                    player.start();
                    DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_play_stop_hint));
                    // startTime is reset here, so the timer, and the RECORDED status afterwards,
                    // show playback time rather than the recording length.
                    startTime = System.currentTimeMillis();
                    handler.post(timerTask);

                    // When playback ends by itself, the state returns to RECORDED and the tick
                    // stops because the state is no longer PLAYING.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            setState(RECORDED);
                        }
                    });

                    stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            player.stop();
                            player.release();
                            // The file just played stays outputFile; the next start prepares its
                            // own new recorder and file, so it does not overwrite it.
                            setState(RECORDED);
                            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_audio_play_hint));
                        }
                    });

                } catch (IOException e) {
                    // A read failure releases the player and returns to RECORDED, so play can be
                    // tried again.
                    player.release();
                    setState(RECORDED);
                    DialogUtils.showShortToast(AppContextProvider.getAppContext(), e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    void initViews() {

        statusView = (TextView) getContentView().findViewById(R.id.tv_record_audio_status);
        hintView = (TextView) getContentView().findViewById(R.id.tv_record_audio_hint);
        playButton = (ImageButton) getContentView().findViewById(R.id.btn_record_audio_play);
        stopButton = (ImageButton) getContentView().findViewById(R.id.btn_record_audio_stop);
        startButton = (ImageButton) getContentView().findViewById(R.id.btn_record_audio_start);
        timerView = (TextView) getContentView().findViewById(R.id.tv_timer);
    }

    private void updateButtons() {

        // Play needs RECORDED; start is allowed when idle or after a recording; stop only while
        // the countdown, recording or playback is running.
        playButton.setEnabled(state == RECORDED);
        startButton.setEnabled(state == NOT_RECORDING || state == RECORDED);
        stopButton.setEnabled(state == WAITING_FOR_RECORD || state == RECORDING || state == PLAYING);
    }

    private void setState(int s) {
        state = s;
        // Views are only updated while attached; the state field itself always changes.
        if (!isDetached()) {
            updateCancelable();
            updateButtons();
            updateStatus(null);
        }
    }

    private void updateCancelable(){
        // Nothing to change until the dialog exists.
        if (getDialog() == null) {
            return;
        }
        // Only NOT_RECORDING, or a value outside the five states, allows back-button and
        // outside-touch cancel; RECORDED is locked like the busy states.
        switch(state){
            case NOT_RECORDING:
                getDialog().setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);
                break;
            case RECORDING:
            case PLAYING:
            case RECORDED:
            case WAITING_FOR_RECORD:
                getDialog().setCancelable(false);
                getDialog().setCanceledOnTouchOutside(false);
                break;
            default:
                getDialog().setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);
                break;
        }
    }

    /**
     * status is used only in WAITING_FOR_RECORD, where it holds the countdown digit; the other
     * states ignore it.
     */
    private void updateStatus(String status) {

        switch (state){
            case NOT_RECORDING:
                hintView.setText(getString(R.string.mab_audio_record_idle_hint));
                statusView.setText("");
                break;
            case RECORDING:
                hintView.setText(getString(R.string.mab_audio_record_stop_hint));
                statusView.setText(R.string.mab_general_recording);
                break;
            case PLAYING:
                hintView.setText(getString(R.string.mab_audio_play_stop_hint));
                statusView.setText(R.string.mab_general_playing);
                break;
            case RECORDED:
                hintView.setText(getString(R.string.mab_audio_play_hint));
                // For example, elapsedMillis 12,400 shows 12s, since the division truncates.
                statusView.setText(getString(R.string.mab_general_recorded) + " " + String.valueOf(elapsedMillis/1000) + "s");
                break;
            case WAITING_FOR_RECORD:
                hintView.setText(getString(R.string.mab_audio_record_stop_hint));
                statusView.setText(status);
                break;
            default:
                hintView.setText("");
                break;
        }
    }

    /**
     * Declining leaves the dialog and the recording as they are.
     */
    @Override
    public void onNegative(String tag, int requestCode, long item) {

    }

    /**
     * Accepting the confirmation shown by shouldRefreshOnSave in RECORDED refreshes the options
     * menu and dismisses without calling the callback.
     */
    @Override
    public void onPositive(String tag, int requestCode, long item) {

        if (getActivity() instanceof MabActivity) {
            ((MabActivity) getActivity()).invalidateOptionsMenu();
        }
        dismiss();
    }
}
