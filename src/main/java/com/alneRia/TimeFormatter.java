/*
 * Turns a millisecond count into a "m:ss" or "h:mm:ss" clock string with US digits.
 */
package com.alneRia;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    static String format(int millis) {
        // Negative input counts as zero; 3725000 ms gives 3725 s and one hour, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
