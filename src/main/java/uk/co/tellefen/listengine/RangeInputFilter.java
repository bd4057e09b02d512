/*
 * Limits an edit field to integers in a range by checking, on each edit, the current text with the
 * new characters appended; an out of range entry is still kept if more digits could bring it into
 * range.
 */
package uk.co.tellefen.listengine;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that only accepts integer entries within a configurable range
 */
public class RangeInputFilter implements InputFilter
{
    private int minValue, maxValue;

    public RangeInputFilter(String minValue, String maxValue)
    {
        // A min that is not an integer throws NumberFormatException here; an empty max means no
        // upper limit.
        this.minValue = Integer.parseInt(minValue);
        if (!maxValue.equals("")) this.maxValue = Integer.parseInt(maxValue);
        else this.maxValue = Integer.MAX_VALUE;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(minValue, maxValue, input) || canReachRange(input))
            {
                return null;
            }
        }
        catch (NumberFormatException ignored)
        {}
        return "";
    }

    private boolean isInRange(int a, int b, int c)
    {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    private boolean canReachRange(int input)
    {
        // A partial positive entry is kept if appending digits can bring it into the range.
        if (input <= 0) return false;
        long low = Math.min(minValue, maxValue), high = Math.max(minValue, maxValue);
        // Example: range 100 to 500, input 3: the spans 3 to 3 and 30 to 39 stay below 100, but
        // 300 to 399 reaches it, so 3 is kept.
        for (long from = input, to = input; from <= high; from *= 10, to = to * 10 + 9)
        {
            if (to >= low) return true;
        }
        return false;
    }

}
