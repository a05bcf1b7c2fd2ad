/*
 * Turns a millisecond count into a clock string, dropping any fraction of a second.
 */
package com.cynelor.lagusitinurhaliza;

import java.util.Locale;

final class TimeFormatter {
    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. Zero or less gives 0:00. */
    static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
            // 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Minutes are not padded here, so 65000 gives 1:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
