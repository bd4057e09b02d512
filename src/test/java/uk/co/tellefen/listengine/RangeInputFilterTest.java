/*
 * These tests call RangeInputFilter.filter directly with text appended to the end of the existing
 * text. A null return keeps the edit and "" drops it.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Number fields: an edit stays only while the whole number is inside the range. */
@RunWith(RobolectricTestRunner.class)
public class RangeInputFilterTest {

	private static CharSequence type(RangeInputFilter filter, String before, String typed) {
		SpannedString dest = new SpannedString(before);
		return filter.filter(typed, 0, typed.length(), dest, dest.length(), dest.length());
	}

	@Test
	public void keepsEditsInsideTheRangeEitherWayRound() {
		// The bounds are given as maximum first. "7" and "10" are still accepted, while "1" then
		// "1" gives 11, which is refused.
		RangeInputFilter filter = new RangeInputFilter("10", "1");
		assertNull(type(filter, "", "7"));
		assertNull(type(filter, "1", "0"));
		assertEquals("", type(filter, "1", "1"));
	}

	@Test
	public void emptyMaximumHasNoUpperBoundAndTextIsRefused() {
		RangeInputFilter filter = new RangeInputFilter("0", "");
		// With an empty maximum, 999999 is kept. A letter is refused because it does not make a
		// number.
		assertNull(type(filter, "99999", "9"));
		assertEquals("", type(filter, "", "x"));
	}
}
