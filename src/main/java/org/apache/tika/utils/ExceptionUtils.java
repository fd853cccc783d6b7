package org.apache.tika.utils;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return the text cut to at most maxLength characters
     */
    public static String truncate(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
