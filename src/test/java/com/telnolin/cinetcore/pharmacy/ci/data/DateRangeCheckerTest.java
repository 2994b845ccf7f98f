/*
 * Checks that isInRange accepts only a date lying between two parsable bounds; an empty or
 * differently formatted bound always gives false. The week that contains the date is accepted,
 * while the weeks before and after it are not.
 */
package com.telnolin.cinetcore.pharmacy.ci.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.DateRangeChecker.isInRange;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRangeCheckerTest {
    @Test
    public void onlyADateBetweenTwoReadableBoundsIsInRange() throws Exception {
        // H:m:s parses single-digit hours, minutes and seconds, so 8:5:0 is 08:05:00.
        Date now = new SimpleDateFormat("yyyy-MM-dd H:m:s").parse("2026-12-16 8:5:0");
        // The end bound written 0:0:0 is still read as midnight.
        assertTrue(isInRange(now, "2026-12-14 00:00:00", "2026-12-21 0:0:0"));
        assertFalse(isInRange(now, "2026-12-07 00:00:00", "2026-12-14 00:00:00"));
        assertFalse(isInRange(now, "2026-12-17 00:00:00", "2026-12-24 00:00:00"));
        assertFalse(isInRange(now, "", "2026-12-21 00:00:00"));
        assertFalse(isInRange(now, "2026-12-14 00:00:00", ""));
        assertFalse(isInRange(now, "14/12/2026", "2026-12-21 00:00:00"));
    }
}
