package org.lordelio.util;

public final class ParseUtils {

    private ParseUtils() {
    }

    /**
     * Null when the text is null or no int.
     */
    public static Integer tryParseInt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
