/*
 * Immutable value for the daily part of a schedule: a required time of day plus an on/off flag. It
 * can be built from the transfer model or copied from another instance, and toTransferModel turns
 * it back into the transfer model. Two instances are equal when both the time and the flag match,
 * and hashCode uses the same two fields, so equal objects hash alike.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.time.LocalTime;
import java.util.Objects;

/**
 * The daily part of a schedule as the UI edits it: one time of day and an on/off flag.
 */
public class UiDailySchedule {
    private final LocalTime time;
    private final boolean enabled;

    public UiDailySchedule(LocalTime time, boolean enabled) {
        // A null time throws NullPointerException here, so building from a transfer model whose
        // time is null fails in this constructor instead of later.
        this.time = Preconditions.checkNotNull(time, "time");
        this.enabled = enabled;
    }

    public UiDailySchedule(ScheduleTransferModel.DailySchedule daily) {
        this(daily.getTime(), daily.isEnabled());
    }

    /**
     * Copy constructor; the fields are immutable so a shallow copy is complete.
     */
    public UiDailySchedule(UiDailySchedule daily) {
        this(daily.getTime(), daily.isEnabled());
    }

    public LocalTime getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ScheduleTransferModel.DailySchedule toTransferModel() {
        // The transfer model takes the flag first and the time second, which is the reverse of
        // this class's own constructor.
        return new ScheduleTransferModel.DailySchedule(enabled, time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UiDailySchedule that = (UiDailySchedule) o;
        return enabled == that.enabled && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("enabled", enabled).add("time", time).toString();
    }
}
