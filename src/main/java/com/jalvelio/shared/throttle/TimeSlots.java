/*
 * Holds the weekly slots of a schedule and answers which SpeedLimitId applies at a weekday and
 * time. A lookup turns the query and each slot's start and end into dates of the current calendar
 * week through createSlotTime. Ends at or before their start are pushed a week ahead. The first
 * slot whose half-open interval contains the query is returned. setTimeSlots replaces the list
 * contents in place, which ThrottleSchedule relies on.
 */
package com.jalvelio.shared.throttle;

import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collection of {@link TimeSlot}s describing which speed limit should be used in a weekly schedule.
 */
public class TimeSlots implements Iterable<TimeSlot> {
    private final List<TimeSlot> timeSlots;

    /**
     * Keeps the given list itself rather than a copy, so setTimeSlots works only if that list is
     * modifiable.
     */
    public TimeSlots(List<TimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
    }

    TimeSlots(TimeSlots timeSlots) {
        // create a mutable list
        this.timeSlots = Lists.newArrayList(timeSlots.iterator());
    }

    @Override
    public Iterator<TimeSlot> iterator() {
        return timeSlots.iterator();
    }

    /**
     * Get the {@link SpeedLimitId} for the given {@code day} and {@code time}.
     */
    public Optional<SpeedLimitId> getSpeedLimit(DayOfWeek dayOfWeek, LocalTime time) {
        // The first match in list order wins; the result is empty when no slot covers the moment.
        LocalDateTime queryDate = createSlotTime(dayOfWeek, time);

        for (TimeSlot slot : timeSlots) {
            if (intersectsTimeSlot(queryDate, slot)) {
                return Optional.of(slot.getSpeedLimit());
            }
        }

        return Optional.empty();
    }

    /**
     * Collected into a set, so an id used by several slots appears once, and iteration order is
     * unspecified.
     */
    Set<SpeedLimitId> getSpeedLimitIds() {
        return timeSlots.stream()
                .map(TimeSlot::getSpeedLimit)
                .collect(Collectors.toSet());
    }

    /**
     * Clears and refills the same list object, so any other holder of that list sees the change.
     */
    void setTimeSlots(List<TimeSlot> slots) {
        timeSlots.clear();
        timeSlots.addAll(slots);
    }

    private boolean intersectsTimeSlot(LocalDateTime queryDate, TimeSlot timeSlot) {
        LocalDateTime start = createSlotTime(timeSlot.getStartDay(), timeSlot.getStartTime());
        LocalDateTime end = calculateEndTime(timeSlot, start);

        return (queryDate.equals(start) || queryDate.isAfter(start))
                && queryDate.isBefore(end);
    }

    /**
     * Example: on a Wednesday, a slot from Sunday 22:00 to Monday 00:00 gets a start of this
     * Sunday 22:00 and an end of this Monday 00:00, which is earlier, so the end becomes next
     * Monday 00:00.
     */
    private static LocalDateTime calculateEndTime(TimeSlot timeSlot, LocalDateTime start) {
        LocalDateTime end = createSlotTime(timeSlot.getEndDay(), timeSlot.getEndTime());
        if (end.equals(start) || end.isBefore(start)) {
            end = end.plusDays(7);
        }
        return end;
    }

    /**
     * Convert {@code day} and {@code time} parameters to an actual point in time.
     *
     * @param day  The target day
     * @param time The target time
     * @return The actual {@code LocalDateTime} matching the passed parameters.
     */
    private static LocalDateTime createSlotTime(DayOfWeek day, LocalTime time) {
        // Weekdays before today move back, weekdays after today move forward, and today stays, so
        // all seven land in the Monday-to-Sunday week containing today; e.g. on a Wednesday,
        // MONDAY is two days back and SUNDAY four days ahead. Only hour and minute are kept, so
        // 10:30:45 counts as 10:30.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        DayOfWeek today = DayOfWeek.from(zdt);

        if (day.getValue() < today.getValue()) {
            zdt = zdt.with(TemporalAdjusters.previous(day));
        } else if (day.getValue() > today.getValue()) {
            zdt = zdt.with(TemporalAdjusters.next(day));
        }

        return LocalDateTime.of(
                zdt.getYear(), zdt.getMonth(), zdt.getDayOfMonth(),
                time.getHour(), time.getMinute());
    }

    /**
     * A single slot from Monday 00:00 to Monday 00:00; because start and end are equal,
     * calculateEndTime extends it by seven days, covering the whole week.
     */
    public static TimeSlots week(SpeedLimitId id) {
        return new TimeSlots(Lists.newArrayList(
                new TimeSlot(
                        DayOfWeek.MONDAY, DayOfWeek.MONDAY,
                        LocalTime.of(0, 0), LocalTime.of(0, 0), id)
        ));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSlots timeSlots1 = (TimeSlots) o;
        return Objects.equals(timeSlots, timeSlots1.timeSlots);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeSlots);
    }
}
