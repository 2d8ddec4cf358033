/*
 * Spells out elapsed seconds as hours, minutes and seconds and drops leading zero parts; hours are
 * not wrapped into days.
 */
package com.jalvelio.common.format;

public class ElapsedTimeFormatter {

    public String format(int elapsedTimeInSeconds) {
        final int seconds = elapsedTimeInSeconds % 60;
        final int minutes = (elapsedTimeInSeconds / 60) % 60;
        final int hours = elapsedTimeInSeconds / 60 / 60;
        if (hours == 0) {
            if (minutes == 0) {
                return seconds + " sec";
            }
            return minutes + " min " + seconds + " sec";
        }
        // For example, 3725 gives "1 hour 2 min 5 sec" and 7200 gives "2 hours 0 min 0 sec".
        return pluralizeHours(hours) + minutes + " min " + seconds + " sec";
    }

    private static String pluralizeHours(int count) {
        return count + (count == 1 ? " hour " : " hours ");
    }
}
