/*
 * Shows a DatePickerDialog seeded from a Calendar and reports the picked date to a
 * DateSetCallback. Context, callback and date live in static fields, so every instance shares
 * them. Each newInstance call overwrites them, and a picked date is stored back so the next dialog
 * opens on it.
 */
package uk.co.tellefen.listengine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    static Context context;
    static int year;
    static int month;
    static int day;
    static DateSetCallback callback;

    public static DatePickerFragment newInstance(Context context, DateSetCallback callback, Calendar calendar) {
        DatePickerFragment fragment = new DatePickerFragment();
        DatePickerFragment.context = context;
        DatePickerFragment.callback = callback;
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same range DatePickerDialog takes and
        // returns.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        Bundle args = new Bundle();
        args.putString("title", "Set Date");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }

    /** The activity and callback are released with the picker, so a restored one holds neither. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
        callback = null;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Kept so that a dialog re-created from these fields reopens on the date just picked.
            DatePickerFragment.year = year;
            DatePickerFragment.month = month;
            DatePickerFragment.day = day;
            // Null once onDestroy has run; the picked date is still stored.
            if (callback != null)
                callback.onDateSet(year, month, day);
        }
    };

    public static interface DateSetCallback {
        void onDateSet(int year, int month, int day);
    }
}
