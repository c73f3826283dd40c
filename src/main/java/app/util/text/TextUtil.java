package app.util.text;

/**
 * Small text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Reads the digits of the text as a number; text without digits, or too long a number, gives 0.
     */
    public static long parseDigitsToLong(String text) {
        if (text == null) {
            return 0L;
        }
        // Every non-digit is dropped first, so "1.234,50" reads as 123450 and a leading minus sign
        // is lost.
        String digits = text.replaceAll("[^0-9]", "");
        try {
            return digits.isEmpty() ? 0L : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Cuts the text to at most maxLength characters; a length of 0 or less gives "".
     */
    public static String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (maxLength <= 0) {
            return "";
        }
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
