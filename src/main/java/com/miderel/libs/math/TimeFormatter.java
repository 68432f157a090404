/*
 * Formats a millisecond count as MM:SS.mmm, wrapping one chosen field in a marker string.
 */
package com.miderel.libs.math;

public abstract class TimeFormatter {

    // MM:SS.mmm format
    public static String formatDuration(int msec, int hilightPart, String hilightFormat) {
        // For example, 125432 gives minutes 2, secondsTotal 125, seconds 5 and msecs 432, so
        // "02:05.432".
        int minutes = msec / (60 * 1000);
        int secondsTotal = msec / 1000;
        int seconds = secondsTotal - minutes * 60;
        int msecs = msec - secondsTotal * 1000;

        // hilightPart 0, 1 or 2 puts hilightFormat around minutes, seconds or milliseconds; any
        // other value highlights nothing.
        return String.format("%s%02d%s:%s%02d%s.%s%03d%s",
                hilightPart == 0 ? hilightFormat : "",
                minutes,
                hilightPart == 0 ? hilightFormat : "",

                hilightPart == 1 ? hilightFormat : "",
                seconds,
                hilightPart == 1 ? hilightFormat : "",

                hilightPart == 2 ? hilightFormat : "",
                msecs,
                hilightPart == 2 ? hilightFormat : ""
        );
    }
}
