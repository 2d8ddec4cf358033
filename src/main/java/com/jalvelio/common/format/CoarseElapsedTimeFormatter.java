/*
 * Reduces a count of seconds to a single whole-number count of one unit, from seconds up to weeks,
 * and returns it as a TimeFormat. format checks the units from largest down, picks the first whose
 * double amount the input reaches, and then divides with truncation. TimeUnit carries each unit's
 * short and long message keys for callers to look up text.
 */
package com.jalvelio.common.format;

import com.jalvelio.common.StringResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides coarse elapsed time formatting.
 */
@Component
public class CoarseElapsedTimeFormatter {
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * 60;
    private static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    private static final int SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;

    private final StringResource strRes;

    /**
     * Package-private constructor; Spring injects the StringResource when it builds this
     * component.
     */
    @Autowired
    CoarseElapsedTimeFormatter(StringResource strRes) {
        this.strRes = strRes;
    }

    public TimeFormat format(long seconds) {
        // Each unit needs at least two of itself, so 7140 seconds gives 119 MINUTES and 1,123,200
        // seconds (13 days) stays in DAYS. Integer division drops the remainder, so 20 days
        // becomes 2 WEEKS.
        if (seconds >= 2 * SECONDS_PER_WEEK) {
            return formatWeeks(seconds / SECONDS_PER_WEEK);
        } else if (seconds >= 2 * SECONDS_PER_DAY) {
            return formatDays(seconds / SECONDS_PER_DAY);
        } else if (seconds >= 2 * SECONDS_PER_HOUR) {
            return formatHours(seconds / SECONDS_PER_HOUR);
        } else if (seconds >= 2 * SECONDS_PER_MINUTE) {
            return formatMinutes(seconds / SECONDS_PER_MINUTE);
        } else {
            // Anything below 120 seconds keeps its raw count, including zero and negative input.
            return formatSeconds(seconds);
        }
    }

    private TimeFormat formatWeeks(long count) {
        return new TimeFormat(count, TimeUnit.WEEKS);
    }

    private TimeFormat formatDays(long count) {
        return new TimeFormat(count, TimeUnit.DAYS);
    }

    private TimeFormat formatHours(long count) {
        return new TimeFormat(count, TimeUnit.HOURS);
    }

    private TimeFormat formatMinutes(long count) {
        return new TimeFormat(count, TimeUnit.MINUTES);
    }

    private TimeFormat formatSeconds(long count) {
        // Only exactly 1 takes the singular unit; 0 and negative values use SECONDS.
        return (count == 1) ? new TimeFormat(count, TimeUnit.SECOND) : new TimeFormat(count, TimeUnit.SECONDS);
    }

    /**
     * A value pair whose equals and hashCode use both count and unit, so two results with the same
     * count and unit compare equal.
     */
    public static class TimeFormat {
        private final long count;
        private final TimeUnit unit;

        public TimeFormat(long count, TimeUnit unit) {
            this.count = count;
            this.unit = unit;
        }

        public long getCount() {
            return count;
        }

        public TimeUnit getUnit() {
            return unit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeFormat that = (TimeFormat) o;

            if (count != that.count) return false;
            return unit == that.unit;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit count into an int by XORing its high and low halves before mixing
            // in the unit.
            int result = (int) (count ^ (count >>> 32));
            result = 31 * result + (unit != null ? unit.hashCode() : 0);
            return result;
        }
    }

    public enum TimeUnit {
        SECOND("time.second", "time.second.long"),
        SECONDS("time.seconds", "time.seconds.long"),
        MINUTES("time.minutes", "time.minutes.long"),
        /**
         * HOURS, DAYS and WEEKS use the same key for both their short and long names.
         */
        HOURS("time.hours", "time.hours"),
        DAYS("time.days", "time.days"),
        WEEKS("time.weeks", "time.weeks");

        private final String shortName;
        private final String longName;

        TimeUnit(String shortName, String longName) {
            this.shortName = shortName;
            this.longName = longName;
        }

        public String getShortName() {
            return shortName;
        }

        public String getLongName() {
            return longName;
        }
    }
}
