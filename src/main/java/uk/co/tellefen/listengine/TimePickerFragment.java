/*
 * Shows a 24-hour time picker seeded from a Calendar and reports the chosen hour and minute
 * through an OnTimeChosenListener. newInstance stores the context, listener and time in static
 * fields that onCreateDialog and onTimeSet read, so every instance shares them and the latest
 * newInstance call wins.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
	
	public interface OnTimeChosenListener {
		public void onTimeChosen(int hour, int minute);
	}
	
    static Context context;
    /**
     * Hour of day, from 0 to 23, taken from Calendar.HOUR_OF_DAY.
     */
    static int hour;
    static int minute;
    static OnTimeChosenListener callback;
    
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int aHour, int aMinute)
        {
            // The chosen time is written back to the static fields, so a picker created later
            // opens at the last chosen time.
            hour = aHour;
            minute = aMinute;
            if (callback != null)
                callback.onTimeChosen(aHour, aMinute);
        }
    };
    
    public static TimePickerFragment newInstance(Context c, OnTimeChosenListener listener, Calendar calendar) {
    	TimePickerFragment x = new TimePickerFragment();
    	TimePickerFragment.context = c;
    	TimePickerFragment.callback = listener;
    	TimePickerFragment.hour = calendar.get(Calendar.HOUR_OF_DAY);
        TimePickerFragment.minute = calendar.get(Calendar.MINUTE);
      	Bundle args = new Bundle();
        args.putString("title", "Set Time");
        x.setArguments(args);
        return x;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // true selects 24-hour mode.
        return new TimePickerDialog(getActivity(), timeSetListener, hour, minute,
        		true);
    }

    /** The activity and callback are released with the picker, so a restored one holds neither. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
        callback = null;
    }
	
}
