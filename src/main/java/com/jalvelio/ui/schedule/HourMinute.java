package com.jalvelio.ui.schedule;

import com.google.common.base.Preconditions;

import java.time.LocalTime;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time of day to the minute, written as the scheduler stores it: two-digit hours, "h", two-digit
 * minutes, e.g. "09h05".
 */
public final class HourMinute implements Comparable<HourMinute> {

    /**
     * Accepts one or two hour digits, exactly two minute digits, spaces around and an upper-case
     * H, e.g. " 9H30 " gives 09h30. Hours 24 to 99 pass this pattern and are then rejected by the
     * constructor.
     */
    private static final Pattern FORMAT = Pattern.compile("^\\s*(\\d{1,2})h(\\d{2})\\s*$", Pattern.CASE_INSENSITIVE);

    private final int hour;
    private final int minute;

    /**
     * @param hour   0 to 23
     * @param minute 0 to 59
     */
    public HourMinute(int hour, int minute) {
        // Both checks throw IllegalArgumentException, so valueOf reports range errors the same way
        // as format errors.
        Preconditions.checkArgument(hour >= 0 && hour < 24, "hour out of range: %s", hour);
        Preconditions.checkArgument(minute >= 0 && minute < 60, "minute out of range: %s", minute);
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Parses the scheduler form "HHhmm" ("19h00", "9h30").
     *
     * @param text the text to parse
     * @return the time
     * @throws IllegalArgumentException when the text is not in that form or out of range
     */
    public static HourMinute valueOf(String text) {
        Preconditions.checkArgument(text != null, "text");
        Matcher matcher = FORMAT.matcher(text);
        Preconditions.checkArgument(matcher.matches(), "not an hour and minute: '%s'", text);
        // Each group has at most two digits, so parseInt cannot overflow.
        return new HourMinute(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }

    public static HourMinute of(LocalTime time) {
        // Seconds and nanoseconds are dropped: 10:15:59 becomes 10h15.
        return new HourMinute(time.getHour(), time.getMinute());
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public LocalTime toLocalTime() {
        return LocalTime.of(hour, minute);
    }

    @Override
    public int compareTo(HourMinute other) {
        int cmp = Integer.compare(hour, other.hour);
        // Hour first, then minute; zero exactly when equals is true.
        return cmp != 0 ? cmp : Integer.compare(minute, other.minute);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HourMinute)) {
            return false;
        }
        HourMinute that = (HourMinute) o;
        return hour == that.hour && minute == that.minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute);
    }

    /**
     * The scheduler form, e.g. "09h05"; {@link #valueOf(String)} reads it back.
     */
    @Override
    public String toString() {
        return String.format("%02dh%02d", hour, minute);
    }
}
