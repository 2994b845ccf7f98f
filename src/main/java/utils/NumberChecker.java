/*
 * Answers whether a text parses as a double, without keeping the parsed value.
 */
package utils;

/**
 * Tells whether a pushed text is a number, before MyFirebaseMessagingService parses it.
 */
public final class NumberChecker {

    public static boolean isNumber(String text) {
        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and surrounding spaces. A null
            // text throws NullPointerException, which is not caught here.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
