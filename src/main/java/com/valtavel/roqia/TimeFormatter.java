/*
 * Turns millisecond playback positions into clock strings for display, dropping any fraction of a
 * second.
 */
package com.valtavel.roqia;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a position or duration as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00",
     * 187000 gives "3:07", 3723000 gives "1:02:03". Negative values count as 0.
     */
    static String format(int millis) {
        // Integer division truncates: 1999 ms shows as "0:01", never rounded up to "0:02".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        // Hours are never wrapped, so 90000000 ms (25 hours) gives "25:00:00".
        int seconds = totalSeconds % 60;
        // Locale.US keeps ASCII digits whatever the device's locale.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
