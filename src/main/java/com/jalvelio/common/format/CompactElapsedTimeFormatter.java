package com.jalvelio.common.format;

/**
 * Provides compact elapsed time formatting, which involves padding days, hours, minutes, and seconds with leading 0's.
 */
public class CompactElapsedTimeFormatter {
    /**
     * Negative input gives negative fields, because Java's remainder keeps the sign.
     */
    public String format(int elapsedTimeInSeconds) {
        final int seconds = elapsedTimeInSeconds % 60;
        final int minutes = (elapsedTimeInSeconds / 60) % 60;
        final int hours = (elapsedTimeInSeconds / 60 / 60) % 24;
        // Days are not wrapped, so 90061 seconds gives "01:01:01:01", and 100 or more days widens
        // the first field.
        final int days = (elapsedTimeInSeconds / 60 / 60 / 24);
        return String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }
}
