/*
 * Turns millisecond counts into colon-separated clock text.
 */
package com.mivorio.dev883951.app1032951;

import java.util.Locale;

/**
 * Formats playback positions and durations.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; a negative time (unknown) gives 0:00.
     */
    static String format(int millis) {
        // Example: 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s and gives "1:02:05"; 65,000
        // ms gives "1:05". Locale.US keeps ASCII digits.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
