/*
 * Runs a countdown timer module where the user sets hours, minutes and seconds with one seek bar,
 * and the radio group chooses which unit the bar edits. Start, pause and stop drive an Android
 * CountDownTimer. When it finishes, it plays the default notification sound or speaks the entered
 * text, then blinks the display. The spoken text and the configured duration are stored as JSON in
 * the list item's notes: onReset writes them and restoreDisplayState reads them back. The run
 * state (start time, seconds left, running flag) goes into a StateRecord, so a timer that ran
 * while the screen was gone can be recomputed from wall-clock time.
 */
package uk.co.tellefen.listengine;

import android.database.SQLException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerFragment extends BaseModuleFragment {

	@Override
	int getLayoutId() {
		return R.layout.mab_module_timer;
	}

	
	// The default time is 1 minute
	private static long DEFAULT_DURATION_MS 	= 500 * 2 * 60;
	/**
	 * Half-second ticks, so onTick fires about twice per second and its rounding keeps the shown
	 * seconds from skipping.
	 */
	private static long TICK_INTERVAL_MS 	= 500;
	/**
	 * Seconds a fresh countdown runs for; 60000 / 1000 gives 60 until restored or user settings
	 * replace it.
	 */
	private long startSeconds = DEFAULT_DURATION_MS / 1000;
	/**
	 * Seconds left in a running or paused countdown; when above zero, createTimer counts down from
	 * this instead of startSeconds.
	 */
	private long savedSeconds = 0;
	/**
	 * Duration committed by releasing the seek bar or read from the database; zero makes
	 * createTimer store the current settings first.
	 */
	private long userSeconds 	= 0;

	protected boolean isRunning					= false;
	protected boolean isPaused					= false;
	/**
	 * Set while restoreDisplayState fills views from code, so the seek bar and text listeners
	 * don't flag those changes as unsaved.
	 */
	private boolean isRestoring					= false;
	private boolean hasFinished					= false;
	
	/**
	 * Wall-clock moment the current countdown started, stored in the StateRecord; zero means
	 * nothing is counting.
	 */
	private long startTimeMillis		= 0;
	
	private LinearLayout timerSettingsLayout;
	
	private TextView timerSetText;
	private TextView hoursText;
	private TextView minutesText;
	private TextView secondsText;
	
	private TextView jsonText;
	
	private Button startButton;
	
	private ImageButton pauseButton;
	private Button stopButton;
	
	private EditText textToSpeak;
	
	private RadioGroup timerSettingTypeGroup;
	
	private AutoFitText timerText = null;
	private SeekBar timerSeekBar = null;
	
	private CountDownTimer countDownTimer;
	private Ringtone ringtone;
	
	private TextToSpeech textToSpeech;
	
	
	public TimerFragment() {

	}
	
	@Override
	public boolean isSaveDisabled() {
		return false;
	}
	
	/**
	 * The casts must match the view types in the module layout, or binding fails with a
	 * ClassCastException.
	 */
	@Override
	public void bindViews() {
		
		jsonText		= (TextView) findView(R.id.tv_json);
		
		timerSetText	= (TextView) findView(R.id.tv_timer_set);
		hoursText		= (TextView) findView(R.id.tv_num_hrs);
		minutesText		= (TextView) findView(R.id.tv_num_mins);
		secondsText		= (TextView) findView(R.id.tv_num_secs);
		timerSeekBar	= (SeekBar) findView(R.id.sb_timer_set);
		timerSettingTypeGroup = (RadioGroup) findView(R.id.rg_timer_setting_type);
		timerSettingsLayout = (LinearLayout) findView(R.id.ll_timer_settings);
		
		startButton		= (Button) findView(R.id.btn_timer_start);
		stopButton		= (Button) findView(R.id.ib_timer_stop);
		pauseButton		= (ImageButton) findView(R.id.ib_timer_pause);
		
		timerText		= (AutoFitText) findView(R.id.aft_timer);
		timerText.setSingleLine(true);
		
		textToSpeak = (EditText) findView(R.id.et_text_to_speak);
	}
	
	/**
	 * Returns the buttons and flags to the idle state but leaves savedSeconds alone; callers clear
	 * it when the remaining time should be dropped.
	 */
	private void resetTimerUi() {
		
		timerSettingsLayout.setVisibility(View.VISIBLE);
		
		startButton.setText(getString(R.string.mab_general_start));
		
		isRunning 					= false; 
		isPaused 					= false;
		pauseButton.setEnabled(false); 
		startButton.setEnabled(true);
		
		startTimeMillis = 0;
		
		// One-shot listener: after the next layout pass it sets the text to itself again, then
		// unregisters so it doesn't run on every layout.
		timerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				timerText.setText(timerText.getText().toString());

				// The removal method got its current name at API 16, so older devices need the old
				// name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					timerText.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);

				} else {
					timerText.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		setTimerActive(false);	
	}
	
	/**
	 * Only changes flags and buttons; the pause click handler cancels the countdown and stores the
	 * state.
	 */
	private void pauseTimer() {
		
		isRunning 					= false; 
		isPaused 					= true;
		pauseButton.setEnabled(false); 
		startButton.setEnabled(true);
	}
	
	private void showRunningUi() {
		
		pauseButton.setEnabled(true);
		startButton.setEnabled(false);
		isRunning 					= true; 
		isPaused 					= false;
		// Clears a blink animation left over from a previous finish.
		timerText.setAnimation(null);
		
		timerSettingsLayout.setVisibility(View.GONE);
		
		setTimerActive(true);	
	}
	
	
	private void createTimer() {
		
		// Cancelling the old countdown first keeps two timers from both writing savedSeconds and
		// the display.
		if (countDownTimer != null) { 
			countDownTimer.cancel(); 
			countDownTimer = null; 
		}
		
		// on a first run, we will have zero user seconds - so force a save.
		if (userSeconds == 0) { onReset(); }
		
		// Resumes from the remaining time when there is any; for example, paused at 42 seconds
		// gives a 42000 ms countdown, otherwise startSeconds is used.
		long ticks = 0;
		if (savedSeconds > 0) {
			ticks = savedSeconds;
			
		} else {
			ticks = startSeconds;
		}
	
		countDownTimer = new CountDownTimer(ticks * 1000, TICK_INTERVAL_MS) {
			// the last written val of ticks should be the same... use the
			// current value of savedSeconds.
			@Override
			public void onTick(long ticks) {
				
				// ticks here is milliseconds remaining, rounded to whole seconds: 59499 ms shows
				// 59, while 59500 rounds up to 60.
				long elapsed = Math.round(ticks * 0.001f);
				
				timerText.setText(AppUtils.formatSeconds(elapsed));
				// Keeping the remaining seconds current lets pause, saveState and onResume store
				// an up-to-date value.
				savedSeconds = elapsed;
			}
			
			@Override
			public void onFinish() {
				
				// stop recording the timer, and reset display to default time
				resetTimerUi();
				// Clearing the remaining time makes the next createTimer start again from the full
				// duration.
				savedSeconds = 0;
				hasFinished = true;
				
				// update the timer text to reflect the finish
				timerText.setText(AppUtils.formatSeconds(0));
				
				// An empty text field plays the notification ringtone; otherwise the text is
				// spoken.
				if (textToSpeak.getText().toString().equals("")) {
					
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (notification != null) {
						
						ringtone = RingtoneManager.getRingtone(getActivity(), notification);
						if (ringtone != null) {

							ringtone.play();
						}
					}

				} else {
					
					// Speech can only begin once the engine has initialised, so the text is handed
					// to AppUtils.speakText from onInit along with the init status.
					TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {

						@Override
						public void onInit(int status) {

							AppUtils.speakText(getActivity(), status, textToSpeech, 
									!textToSpeak.getText().toString().equals("") ?  textToSpeak.getText().toString() : "Timer module " + (moduleName.equals("") ? moduleId : moduleName) + " has completed", true, 0L, true);
						}
					};
					
					textToSpeech = new TextToSpeech(getActivity(), listener);
					
				}
				
				// display the pulsing animation on the timer text
				startBlinkAnimation();
				
				// Stores a stopped record (no start time, no seconds left), so a later restore
				// doesn't resume or treat the timer as paused.
				startTimeMillis = 0;
				StateRecord stateRecord = new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int)moduleId, startTimeMillis, savedSeconds, isRunning);
				AppPrefs.getInstance().getSyncState().saveRecord(stateRecord, true);
			}
		};
	}
	
	private void startBlinkAnimation() {
		
		if (timerText != null) {
			
			// Fades from invisible to fully visible over 200 ms, reversing forever until the
			// animation is cleared by showRunningUi or stopTimer.
			Animation taAnimation = new AlphaAnimation(0.0f, 1.0f);
			
			taAnimation.setDuration(200);
			taAnimation.setStartOffset(20);
			taAnimation.setRepeatMode(Animation.REVERSE);
			taAnimation.setRepeatCount(Animation.INFINITE);
			timerText.startAnimation(taAnimation);
		}
	}
	
	private void startTimer(boolean pressed) {
		
		boolean wasPaused = isPaused;
		
		// The running UI is set before createTimer, which may call onReset on a first run.
		showRunningUi();
		
		createTimer();
		countDownTimer.start();
		
		// Stamped after the countdown starts, so restoreDisplayState can subtract elapsed
		// wall-clock time from the seconds stored next.
		startTimeMillis = System.currentTimeMillis();
		
		// Stores the seconds this run started from, which is the remaining time when resuming and
		// the full duration otherwise.
		StateRecord stateRecord = new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int)moduleId, startTimeMillis, savedSeconds > 0 ? savedSeconds : startSeconds, isRunning);
		AppPrefs.getInstance().getSyncState().saveRecord(stateRecord, false);
	}

	@Override
	public void bindListeners() {
		
		timerSettingTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Hours range 0–6 and minutes and seconds 0–60; the bar is set to that unit's
				// current value, and an empty minutes field defaults to 1.
				int maxValue = 0;
				int newProgressValue = 0;
				
				if (checkedId == R.id.rb_timer_set_hrs) {
					maxValue = 6;
					String topVal = hoursText.getText().toString();
					if (!topVal.equals("")) { newProgressValue = Integer.valueOf(topVal); }
					
				} else if (checkedId == R.id.rb_timer_set_mins) {
					maxValue = 60;
					String topVal = minutesText.getText().toString();
					if (!topVal.equals("")) { newProgressValue = Integer.valueOf(topVal); } else { newProgressValue = 1; }
					
				} else if (checkedId == R.id.rb_timer_set_secs) {
					maxValue = 60;
					String topVal = secondsText.getText().toString();
					if (!topVal.equals("")) { newProgressValue = Integer.valueOf(topVal); }
				}
			
				// The maximum is set before the progress so a value such as 45 isn't clamped by a
				// leftover hours maximum of 6.
				timerSeekBar.setMax(maxValue);
				
				timerSeekBar.setProgress(newProgressValue);
			}
		});
		
		timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, 
                    boolean fromUser) {
                
            	TextView bottomVal = null;
            	
            	// Progress is written into the field of whichever unit radio button is checked,
            	// then the total is recomputed from all three fields.
            	int checkedId = timerSettingTypeGroup.getCheckedRadioButtonId();
            	
            	if (checkedId == R.id.rb_timer_set_hrs) { bottomVal = hoursText; }
            	else if (checkedId == R.id.rb_timer_set_mins) { bottomVal = minutesText; }
            	else if (checkedId == R.id.rb_timer_set_secs) { bottomVal = secondsText; }
            	
                bottomVal.setText(String.valueOf(progress));
                
                long seconds = getTotalSeconds();
                
                String display = AppUtils.formatSeconds(seconds);
                
                timerSetText.setText(display);
                
                // The big display only follows the bar while idle, so a running or paused
                // countdown keeps showing its remaining time.
                if (!isRunning && !isPaused) { timerText.setText(display); }
                
                startSeconds = seconds;
                
                // Marks the settings as unsaved; stopTimer persists them through onReset.
                if (!isRestoring) { reloadPending = true; }
            }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			// On release, the new total is committed, stored through onReset and set as both start
			// and remaining time, so even a paused timer restarts from it. For example, 1 h 30 m 0
			// s gives 5400.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				userSeconds = getTotalSeconds();
				displayTime(userSeconds);
				onReset();
				
				startSeconds = userSeconds;
				savedSeconds = userSeconds;
			}
           
        });
		
		textToSpeak.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				
				if (!isRestoring) { reloadPending = true; }
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// When resuming, the label changes back from Resume; startTimer then counts down
				// from savedSeconds.
				if (isPaused) { startButton.setText(getString(R.string.mab_general_start)); }
				
				startTimer(true);
			}
		});
		
		pauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				pauseTimer();
				// Cancelling stops the ticks, so savedSeconds keeps the last rounded remaining
				// value.
				countDownTimer.cancel();
				// Saved with start time 0 and isRunning already false, so a later restore finds
				// seconds left without a run and shows the timer as paused.
				AppPrefs.getInstance().getSyncState().saveRecord(new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int) moduleId, 0L, savedSeconds, isRunning), false);
				startButton.setText(getString(R.string.mab_general_resume));
			}
		});
		
		stopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Confirmation is only asked when a countdown is running or paused; an idle stop
				// resets immediately.
				if (isRunning || isPaused) {
					
					confirmStop();
					
				} else {
					
					stopTimer();
				}
			}
		});
	}
	
	private void confirmStop() {
		
		ConfirmDialogBase.ConfirmListener confirmListener = new ConfirmDialogBase.ConfirmListener() {
			
			@Override
			public void onPositive(String dialogTag, int maId,
					long additionalLongValue) {
				
				stopTimer();
			}
			
			@Override
			public void onNegative(String dialogTag, int maId, long additionalLongValue) {
				
			}
		};
		
		DialogUtils.showConfirmDialog(getString(R.string.mab_general_are_you_sure), getActivity(), false, confirmListener, true);
	}
	
	private void stopTimer() {
		
		// When idle, the countdown was built but never started, so there is nothing to cancel.
		if (isRunning || isPaused) { countDownTimer.cancel(); }
		
		// Don't forget to kill the singing robot before he gets to the
		// second verse ;)
		if (ringtone != null) { ringtone.stop(); }
		
		resetTimerUi();
		// Dropping the remaining time makes the createTimer below build an idle countdown for the
		// full configured duration.
		savedSeconds = 0;
		
		timerText.setText(AppUtils.formatSeconds(getTotalSeconds()));
		
		timerText.setAnimation(null);
		
		createTimer();
		
		// resetTimerUi has already zeroed startTimeMillis and isRunning, so this stores a fully
		// stopped record.
		StateRecord stateRecord = new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int)moduleId, startTimeMillis, savedSeconds, isRunning);
		AppPrefs.getInstance().getSyncState().saveRecord(stateRecord, true);
		
		// Writes settings changed since the last save, before the reload below reads them back.
		if (reloadPending) { onReset(); }
		
		// Re-reads everything from the database as on first creation, so the text, duration and
		// seek bar match what was just stored.
		restoreDisplayState(null);
	}
	
	@Override
	public void restoreDisplayState(Bundle savedInstanceState) {
	
		super.restoreDisplayState(savedInstanceState);

		isRestoring = true;
		
		if (savedInstanceState != null) {
			isPaused 		= savedInstanceState.getBoolean("mTimerIsPaused");
			isRunning 		= savedInstanceState.getBoolean("mTimerIsRunning");
			startSeconds 	= savedInstanceState.getLong("mTimerStartSeconds");
			// This key is only written when running or paused; otherwise getLong returns 0 and the
			// countdown uses startSeconds.
			savedSeconds 	= savedInstanceState.getLong("mTimerSavedStateSeconds");
			userSeconds 	= savedInstanceState.getLong("mTimerUserSeconds");
			
			displayTime(userSeconds);
			
			// A paused timer shows and resumes from its remaining time instead of the full
			// duration.
			if (isPaused) { startSeconds = savedSeconds; }
			
			// A running timer is counted down again from the seconds that were left; a paused
			// timer gets its countdown rebuilt, so Stop can cancel it.
			if (isRunning) { startTimer(false); } else if (isPaused) { createTimer(); }
		}
		
		/** Retrieve the current state of the module and the User setting from
 		 * 	the ListDatabase **/
		ListDatabase listDatabase = new ListDatabase(getActivity());
		
		// The item notes hold the TaggedSerial JSON that onReset writes: the tag is the text to
		// speak and the serial is the duration in seconds.
		AppUtils.openDatabase(listDatabase, null, null);
		
		jsonText.setText(listDatabase.getItemNotes((int)itemId));
		
		if (savedInstanceState == null) { // do not do this on configuration change!
			
			// i.e. take what's in the database regardless
			if (!jsonText.getText().toString().equals("")) {
			
				try {
					TaggedSerial taggedSerial = TaggedSerial.fromJson(new JSONObject(jsonText.getText().toString()));
					
					textToSpeak.setText(taggedSerial.getTag());
					
					userSeconds = taggedSerial.getSerial();
					displayTime(userSeconds);
					
					// Moves the bar to the restored value of whichever unit is selected.
					timerSeekBar.setProgress(getSelectedUnitValue());
					
					// On first creation, set up run time vars...
					StateRecord stateRecord = AppPrefs.getInstance().getSyncState().loadRecord(AppContextProvider.getInstance().getCurrentUserId(), (int) moduleId);
					
					if (stateRecord != null) {
						
						isRunning 		= stateRecord.isRunning();
						
						// The start time only matters for a running record; otherwise it stays at
						// its current value.
						if (isRunning) { startTimeMillis = stateRecord.getStartTimeMillis(); }
						savedSeconds 	= stateRecord.getSavedSeconds();
						
						long millis				= System.currentTimeMillis();
						
						if (isRunning && startTimeMillis > 0) {
							
							// Example: 300 seconds stored, started 90 seconds ago, gives 90
							// elapsed and 210 left, so both startSeconds and savedSeconds become
							// 210.
							long elapsedSeconds = (millis - startTimeMillis) / 1000L;
							
							if (elapsedSeconds < savedSeconds) {
								
								startSeconds = savedSeconds - elapsedSeconds;
								
								// the countdown timer will start with the ticks remaining for us...
								savedSeconds = startSeconds;
								
							} else {
								
								// the timer has expired
								isRunning = false;
								startBlinkAnimation();
								startTimeMillis = 0;
								startSeconds = 0;
							}
							
						} else {
							
							// A stopped or paused record resumes from its seconds left, or falls
							// back to the stored full duration when none are left.
							startSeconds 		= savedSeconds > 0 ? savedSeconds : taggedSerial.getSerial();
						}
						
						// Any stored timer that is not counting down and has time left is shown as
						// paused, so Start reads like a resume and Stop asks for confirmation.
						if (!isRunning && stateRecord.getSavedSeconds() > 0) { isPaused = true; }
						
					} else {
						
						// With no run record, the timer starts from the stored duration.
						startSeconds = taggedSerial.getSerial();
						savedSeconds = startSeconds;
					}
					
				} catch (JSONException e) {
					// Malformed JSON is only logged; the fields keep their previous values.
					e.printStackTrace();
				}
			} else {
				// No stored settings: 0 h 1 m 0 s, or 60 seconds, matching the default
				// startSeconds.
				hoursText.setText(String.valueOf(0));
				minutesText.setText(String.valueOf(1));
				secondsText.setText(String.valueOf(0));
				timerSeekBar.setProgress(getSelectedUnitValue());
			}
		}
		
		listDatabase.closeDatabase();
		
		if (savedInstanceState == null) { 
			
			if (!isRunning && !isPaused) { timerSettingsLayout.setVisibility(View.VISIBLE); }
			
			// Builds the countdown from the restored values; on the bundle path, the restore above
			// has already built it when running or paused.
			createTimer(); 
		}
		
		String preText = AppUtils.formatSeconds(startSeconds);
		timerSetText.setText(preText);
		timerText.setText(preText);
		
		if (savedInstanceState == null) {
			
			// Resumes a running timer: createTimer counts down from the recomputed remaining
			// seconds, and a fresh record with a new start time is stored.
			if (isRunning) { startTimer(false); }
		}
		
		
		isRestoring = false;
	}
	
	private void displayTime(long time) {
		
		// Splits a seconds count across the three fields; for example, 3725 gives 1 h, 2 m, 5 s.
		long hours = time / 3600;
		long minutes = (time % 3600) / 60;
		long seconds = time % 60;

		hoursText.setText(String.valueOf(hours));
		minutesText.setText(String.valueOf(minutes));
		secondsText.setText(String.valueOf(seconds));
	}
	
	private int getSelectedUnitValue() {

		TextView unitView = null;

		if (timerSettingTypeGroup.getCheckedRadioButtonId() == R.id.rb_timer_set_hrs) {
			unitView = hoursText;
		} else if (timerSettingTypeGroup.getCheckedRadioButtonId() == R.id.rb_timer_set_mins) {
			unitView = minutesText;
		} else if (timerSettingTypeGroup.getCheckedRadioButtonId() == R.id.rb_timer_set_secs){
			unitView = secondsText;
			}

		// Parses the field of the checked unit; the fields are only filled with numbers by this
		// class.
		int selectedUnitValue = Integer.valueOf(unitView.getText().toString());

		return selectedUnitValue;
	}

	@Override
	public void onResult(int maId, String newValue) {
			
		super.onResult(maId, newValue);
		
		// A result with id 2 applies the new value to the timer display text.
		if (maId == 2) {
		
			AppUtils.applyTextValue(timerText, screenId, newValue, tabPosition);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A set start time is moved to now and stored with the current remaining seconds, so
		// elapsed time is later measured from this resume. It is cleared again if the timer isn't
		// running.
		if (startTimeMillis > 0) {
			
			startTimeMillis = System.currentTimeMillis();
			AppPrefs.getInstance().getSyncState().saveRecord(new StateRecord(AppContextProvider.getInstance().getCurrentUserId(), (int) moduleId, startTimeMillis, savedSeconds, isRunning), false);
			
			if (!isRunning) { startTimeMillis = 0; }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// cut the singing robot off if the user switches app
		if (ringtone != null) {
			ringtone.stop();
		}
	}
	
	@Override
	public void onReset() {
		// Stores the current spoken text and the total of the three fields as the item's JSON
		// notes, for example text plus 90 for 0 h 1 m 30 s. SQL or JSON errors are only logged.
		super.onReset();
		
		/** update the ListDatabase with the current settings - this will
		 *  set the datum for the next instance spawned **/
		
		ListDatabase listDatabase = new ListDatabase(getActivity());
	
		AppUtils.openDatabase(listDatabase, null, null);
		
		try {
			TaggedSerial taggedSerial = new TaggedSerial(textToSpeak.getText().toString(), getTotalSeconds());
			
			listDatabase.updateListItemNotes(Integer.valueOf((int)itemId), TaggedSerial.toJson(taggedSerial).toString());
		
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		listDatabase.closeDatabase();
	}

	@Override
	public boolean isScrollable() {
		// Reports whether settings changed since the last save, using the same flag the seek bar
		// and text listeners set.
		return reloadPending;
	}

	@Override
	public void saveState(Bundle state) {
		
		super.saveState(state);

		// persist the current states
		state.putBoolean("mTimerIsPaused", isPaused);
		state.putBoolean("mTimerIsRunning", isRunning);
		state.putLong("mTimerStartSeconds", startSeconds);
		state.putLong("mTimerUserSeconds", userSeconds);
		
		// Remaining time is only kept for an active or paused countdown; restore then reads 0 for
		// an idle one.
		if (isRunning || isPaused) {
			
			state.putLong("mTimerSavedStateSeconds", savedSeconds);
		}
	}
	
	private int getTotalSeconds() {
		
		// Sums the three unit fields into seconds, for example 1, 2 and 5 give 3600 + 120 + 5 =
		// 3725. A non-numeric field throws NumberFormatException.
		return (Integer.valueOf(hoursText.getText().toString()) * 3600) + (Integer.valueOf(minutesText.getText().toString()) * 60) + Integer.valueOf(secondsText.getText().toString());
	}

	@Override
	public void onDestroy() {
		
		// Cancelling stops any further ticks or finish callbacks from touching views after the
		// fragment is destroyed.
		if (countDownTimer != null) { countDownTimer.cancel(); countDownTimer = null; }
		
		super.onDestroy();
	}
}
