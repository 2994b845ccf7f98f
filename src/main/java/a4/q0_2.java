package a4;

/**
 * Tells whether a pushed text is a number, before MyFirebaseMessagingService parses it.
 */
public final class q0_2 {

    public static boolean b(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
