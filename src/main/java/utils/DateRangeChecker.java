/*
 * Decides whether a moment falls inside an on-call period by parsing both bound texts on every
 * call and comparing them with the given date.
 */
package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tells whether a date lies inside the on-call period whose begin and end the server sends as
 * "yyyy-MM-dd H:m:s" text (ResponsePharmacyOnCall.begin / .end).
 */
public final class DateRangeChecker {

    private DateRangeChecker() {
    }

    /**
     * @return true when {@code now} is within [begin, end]; false when a bound is empty or unreadable.
     */
    public static boolean isInRange(Date now, String begin, String end) {
        // A new format on each call means no SimpleDateFormat instance is shared between threads.
        // The single-letter H, m and s read both "0:0:0" and "00:00:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        try {
            // Both bounds count as inside. With begin "2000-01-03 0:0:0" and end "2000-01-10
            // 0:0:0", a now of exactly 2000-01-10 00:00:00 gives true, and one second later gives
            // false.
            return !now.before(format.parse(begin)) && !now.after(format.parse(end));
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }
}
