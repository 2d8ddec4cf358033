/*
 * Holds one weekly interval, given as start and end weekday plus time of day, together with the
 * SpeedLimitId that applies during it. Fields are final and set only by the constructor. An end at
 * or before the start marks a slot that wraps into the next week; ThrottleSchedule.create splits
 * such slots, and calculateEndTime resolves them by adding seven days.
 */
package com.jalvelio.shared.throttle;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Objects;

/**
 * A time slot within the weekly schedule with a start and end day/time
 * and an associated speed limit.
 */
public class TimeSlot {
    private final DayOfWeek startDay;
    private final DayOfWeek endDay;
    private final LocalTime startTime;
    private final LocalTime endTime;
    private final SpeedLimitId speedLimit;

    /**
     * No validation is done here, so any combination of days and times is accepted.
     */
    public TimeSlot(
            DayOfWeek startDay, DayOfWeek endDay, LocalTime startTime, LocalTime endTime,
            SpeedLimitId speedLimit) {
        this.startDay = startDay;
        this.endDay = endDay;
        this.startTime = startTime;
        this.endTime = endTime;
        this.speedLimit = speedLimit;
    }

    public DayOfWeek getStartDay() { return startDay; }

    public DayOfWeek getEndDay() { return endDay; }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public SpeedLimitId getSpeedLimit() {
        return speedLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSlot timeSlot = (TimeSlot) o;
        // Weekdays are enum constants compared by identity, while times and the id use equals;
        // hashCode covers the same five fields, so equal slots hash alike.
        return getStartDay() == timeSlot.getStartDay() &&
                getEndDay() == timeSlot.getEndDay() &&
                Objects.equals(getStartTime(), timeSlot.getStartTime()) &&
                Objects.equals(getEndTime(), timeSlot.getEndTime()) &&
                Objects.equals(getSpeedLimit(), timeSlot.getSpeedLimit());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStartDay(), getEndDay(), getStartTime(), getEndTime(), getSpeedLimit());
    }
}
