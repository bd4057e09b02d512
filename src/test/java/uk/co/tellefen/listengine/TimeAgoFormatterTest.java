/*
 * Each check builds a Date the given number of milliseconds in the past and compares the exact
 * phrase that TimeAgoFormatter.formatTimeAgo returns.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** Chat and notification times: the phrase uses the largest whole unit. */
public class TimeAgoFormatterTest {
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	private static String ago(long millis) {
		// The extra 5000 ms in the callers keeps each gap clear of a unit boundary while the clock
		// moves on during the call.
		return TimeAgoFormatter.formatTimeAgo(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void picksTheLargestWholeUnitWithSingularAndPlural() {
		assertEquals("Published 30 seconds ago", ago(30 * 1000L));
		assertEquals("Published 1 minute ago", ago(MINUTE + 5000));
		assertEquals("Published 5 hours ago", ago(5 * 60 * MINUTE + 5000));
		assertEquals("Published 1 day ago", ago(DAY + 5000));
	}

	@Test
	public void yearsCarryWholeMonthsOfThirtyDays() {
		// 400 days is one 365-day year with 35 days left over. That holds one 30-day month, and
		// the remaining 5 days are not shown.
		assertEquals("Published 1 year 1 month ago", ago(400 * DAY + 5000));
		assertEquals("Published 2 years ago", ago(2 * 365 * DAY + 5000));
	}
}
