/*
 * Drives the timer, checkpoint stopwatch and time-zone clock modules under Robolectric. Time
 * passes by advancing the paused main looper with idleFor, so every tick the modules post runs at
 * a known moment. The host overloads attach a module fragment to a bare FragmentActivity with the
 * argument bundle a screen would supply. The reopen tests instead build a whole app through the
 * JobsB and JobsD helpers. They stop the screen and reopen it with the same intent to check that
 * running state and choices survive. Assertions read the text the widgets display.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Job 34: timers, stopwatches and the world clock. */
@RunWith(RobolectricTestRunner.class)
public class JobsEClocksTest {

	/** Shows a module fragment in a screen slot of an activity, with the arguments a screen gives it. */
	static <T extends Fragment> T host(T fragment, int moduleType) {
		// Uses -1 as the item id when the caller has none. The three-argument overload then fills
		// in module id 7.
		return host(fragment, moduleType, -1);
	}

	static <T extends Fragment> T host(T fragment, int moduleType, long itemId) {
		return host(fragment, moduleType, itemId, 7);
	}

	/**
	 * The bundle is filled and set before the fragment is added, so the ids are in place when its
	 * lifecycle callbacks read them.
	 */
	static <T extends Fragment> T host(T fragment, int moduleType, long itemId, long moduleId) {
		Bundle args = new Bundle();
		args.putLong(BaseFragment.ARG_ITEM_ID, itemId);
		args.putInt(BaseFragment.ARG_MODULE_TYPE, moduleType);
		args.putLong(BaseFragment.ARG_MODULE_ID, moduleId);
		fragment.setArguments(args);
		// The activity is taken through create, start, resume and visible first. The fragment
		// added next then moves straight to resumed, and its views sit in an attached window.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().visible().get();
		// commitNow runs the transaction synchronously, so the fragment's view exists before the
		// visibility dispatch and the return.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "7").commitNow();
		// The host's window reports itself hidden; a device tells its views the window shows.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Runs work posted during attach and layout, so callers see a settled view.
		ShadowLooper.idleMainLooper();
		return fragment;
	}

	/**
	 * The seconds button is checked, then minutes, then seconds again, and the bar is zeroed in
	 * between. The final setProgress(10) is then a real change from 0 made in seconds mode, so its
	 * listener fires and sets 10 seconds.
	 */
	@Test
	public void timerCountsDownTheSetSeconds() {
		TimerFragment timer = host(new TimerFragment(), 0);
		((RadioButton) timer.findView(R.id.rb_timer_set_secs)).setChecked(true);
		((RadioButton) timer.findView(R.id.rb_timer_set_mins)).setChecked(true);
		SeekBar bar = timer.findView(R.id.sb_timer_set);
		bar.setProgress(0);
		((RadioButton) timer.findView(R.id.rb_timer_set_secs)).setChecked(true);
		bar.setProgress(10);
		assertEquals("0:10", ((TextView) timer.findView(R.id.aft_timer)).getText().toString());
		timer.findView(R.id.btn_timer_start).performClick();
		// idleFor moves the looper clock 4 seconds and runs every tick due in that span: 10 - 4 =
		// 6, shown as "0:06".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("0:06", ((TextView) timer.findView(R.id.aft_timer)).getText().toString());
		// Now 4 + 7 = 11 seconds have passed, one past the 10 set, so the display must have
		// stopped at "0:00" rather than going past zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("0:00", ((TextView) timer.findView(R.id.aft_timer)).getText().toString());
		// Once the countdown ends, start is enabled again for another run.
		assertTrue(timer.findView(R.id.btn_timer_start).isEnabled());
	}

	/** A running timer left with the app keeps counting down when the app is opened again. */
	@Test
	public void runningTimerKeepsCountingWhenTheAppIsReopened() {
		Intent intent = JobsBRunAppTest.newApp("Kitchen");
		// Places module type 87 on a screen of the new app. The module is then read back as a
		// TimerFragment.
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 87);
		TimerFragment timer = JobsDTableTest.module(JobsDTableTest.run(screen));
		((RadioButton) timer.findView(R.id.rb_timer_set_secs)).setChecked(true);
		((SeekBar) timer.findView(R.id.sb_timer_set)).setProgress(30);
		timer.findView(R.id.btn_timer_start).performClick();
		// The timer was set to 30 seconds; after 4 seconds it has about 26 left when the screen
		// goes away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// pause().stop() takes the screen down as leaving the app does, without destroying it.
		screen.pause().stop();
		TimerFragment again = JobsDTableTest.module(JobsDTableTest.reopen(intent));
		TextView shown = again.findView(R.id.aft_timer);
		String back = shown.getText().toString();
		// The reopened timer must show time left, not a zeroed display.
		assertNotEquals("0:00", back);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Another 4 seconds must change the text, which happens only if the countdown is ticking
		// again after the reopen.
		assertNotEquals(back, shown.getText().toString());
	}

	@Test
	public void checkpointStopwatchLogsLapsAndPause() {
		// Elapsed time shows as whole seconds. The first lap comes at 5500 ms, logged as "5
		// seconds", and the second lap 3000 ms later as "3 seconds". The pause at 8500 ms in total
		// shows "00:08".
		CheckpointStopwatchFragment watch = host(new CheckpointStopwatchFragment(), 0);
		watch.findView(R.id.btn_stopwatch_start).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		watch.findView(R.id.btn_stopwatch_lap).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		watch.findView(R.id.btn_stopwatch_lap).performClick();
		watch.findView(R.id.ib_stopwatch_pause).performClick();
		String notes = ((EditText) watch.findView(R.id.et_notes)).getText().toString();
		assertTrue(notes, notes.contains("Lap at 1: 5 seconds"));
		assertTrue(notes, notes.contains("Lap at 2: 3 seconds"));
		assertTrue(notes, notes.contains("Paused at 00:08 seconds"));
		assertEquals("Resume", ((TextView) watch.findView(R.id.btn_stopwatch_start)).getText().toString());
	}

	@Test
	public void worldClockShowsThePickedZoneAndKeepsIt() throws Exception {
		Intent intent = JobsBRunAppTest.newApp("Travel");
		ActivityController<MabActivity> screen = JobsDTableTest.place(intent, 23);
		TimeZoneClockModule clock = JobsDTableTest.module(JobsDTableTest.run(screen));
		// The database is opened only to read a title, and it is closed before the UI is touched.
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(clock.getActivity()), null, null);
		// the list item whose id is the module's number, another item of the user's
		String other = db.getItemTitle(clock.moduleId);
		db.closeDatabase();
		Spinner zones = clock.findView(R.id.sp_ma_ui_timezones);
		// Waits until the spinner holds its zone entries, so the index chosen next refers to a
		// filled adapter.
		JobsCListsTest.loaded(zones);
		// Spinner positions follow AppPrefs' list of zone ids, so the index of "Asia/Kathmandu" in
		// that list selects it.
		zones.setSelection(AppPrefs.getInstance().getTimeZoneIds().indexOf("Asia/Kathmandu"));
		// One second lets the selection listener run and the digital clock redraw for the new
		// zone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String shown = ((TextView) clock.findView(R.id.clk_ma_ui_clock_digital)).getText().toString();
		Calendar nepal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kathmandu"));
		// Matches the device's 24-hour setting: "k:mm" gives e.g. "21:05", while "h:mm aa" gives
		// "9:05 PM".
		String format = DateFormat.is24HourFormat(clock.getActivity()) ? "k:mm" : "h:mm aa";
		String now = DateFormat.format(format, nepal).toString();
		// The minute may roll over between the clock's redraw and this read, so the minute before
		// is accepted too.
		nepal.add(Calendar.MINUTE, -1);
		String before = DateFormat.format(format, nepal).toString();
		assertTrue(shown, shown.equals(now) || shown.equals(before));
		screen.pause().stop();

		TimeZoneClockModule again = JobsDTableTest.module(JobsDTableTest.reopen(intent));
		Spinner zonesAgain = again.findView(R.id.sp_ma_ui_timezones);
		JobsCListsTest.loaded(zonesAgain);
		// The reopened spinner must come back on the same zone.
		assertEquals(AppPrefs.getInstance().getTimeZoneIds().indexOf("Asia/Kathmandu"), zonesAgain.getSelectedItemPosition());
		db = AppUtils.openDatabase(new ListDatabase(again.getActivity()), null, null);
		// The list item whose id equals the module number must keep its title, so keeping the zone
		// did not overwrite that item.
		assertEquals(other, db.getItemTitle(again.moduleId));
		db.closeDatabase();
	}
}
