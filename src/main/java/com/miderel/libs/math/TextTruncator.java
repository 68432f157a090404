package com.miderel.libs.math;

public abstract class TextTruncator {

    /**
     * Truncates a String if it exceeds a specified length.
     *
     * @param text text to truncate
     * @param max  length above which the text is truncated
     * @return truncated text
     */
    public static String truncate(String text, int max) {
        String result = text;

        if (text != null) {
            // The result is max + 1 characters long, e.g. "abcdef" with max 4 gives "abc..". Null,
            // or max below 3, returns the text unchanged.
            if (max >= 3 && text.length() > max) {
                result = text.substring(0, max - 1) + "..";
            }
        }

        return result;
    }
}
