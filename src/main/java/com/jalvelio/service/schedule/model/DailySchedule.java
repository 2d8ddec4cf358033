/*
 * A schedule that fires once a day at a fixed local time when enabled. hasTriggersBetween answers
 * for a local date-time window, and getNextTrigger answers for an instant in the system time zone.
 * Both report nothing when disabled.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;

public class DailySchedule implements Schedule {

    private final boolean enabled;
    private final LocalTime time;

    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000L;

    DailySchedule(boolean enabled, LocalTime time) {
        Preconditions.checkNotNull(time);
        this.enabled = enabled;
        this.time = time;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public LocalTime getTime() {
        return time;
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        // A window whose start equals its end never triggers.
        if (enabled && !start.equals(end)) {
            LocalTime startTime = start.toLocalTime();
            LocalTime endTime = end.toLocalTime();
            // A window of 24 hours or more always contains the daily time. A shorter window from
            // 22:00 to 02:00 the next day wraps past midnight and matches a 23:00 or a 01:00
            // trigger.
            if (start.until(end, ChronoUnit.MILLIS) >= MILLIS_IN_DAY) {
                return true;
            } else if (startTime.isBefore(endTime)) {
                // Half-open window: 18:00 to 19:00 excludes a 19:00 trigger, while 19:00 to 20:00
                // includes it.
                return (time.equals(startTime) || time.isAfter(startTime)) && time.isBefore(endTime);
            } else {
                // The range wraps past midnight
                return time.equals(startTime) || time.isAfter(startTime) || time.isBefore(endTime);
            }
        }
        return false;
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        if (!enabled) {
            return Optional.empty();
        }

        ZonedDateTime nowDateTime = time.atZone(ZoneId.systemDefault());
        // Today's trigger, using the offset in effect at the given instant.
        Instant today = this.time.atDate(nowDateTime.toLocalDate()).toInstant(nowDateTime.getOffset());

        // The check is strictly before. With a 19:00 trigger, 18:59 gives today's 19:00, but
        // exactly 19:00 gives tomorrow's 19:00.
        if (time.isBefore(today)) {
            return Optional.of(today);
        }

        return Optional.of(this.time.atDate(nowDateTime.plusDays(1).toLocalDate()).toInstant(nowDateTime.getOffset()));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("time", time)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DailySchedule that = (DailySchedule) o;
        return enabled == that.enabled &&
                Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, time);
    }

}
