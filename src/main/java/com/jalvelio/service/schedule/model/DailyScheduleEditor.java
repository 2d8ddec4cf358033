/*
 * Holds an enabled flag and a time that is never null, lets callers change either in any order,
 * and turns the current pair into a DailySchedule through build; an editor can also start as a
 * copy of an existing schedule.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.Preconditions;

import java.time.LocalTime;

/**
 * Mutable builder for DailySchedule. A new editor is disabled and set to 19:00, the time the
 * schedule file falls back to.
 */
public class DailyScheduleEditor {

    private static final LocalTime DEFAULT_TIME = LocalTime.of(19, 0);

    private boolean enabled;
    private LocalTime time;

    /**
     * Package-private, so only code in this package can get the default disabled editor; it
     * delegates to the checked constructor.
     */
    DailyScheduleEditor() {
        this(false, DEFAULT_TIME);
    }

    public DailyScheduleEditor(boolean enabled, LocalTime time) {
        // checkNotNull throws NullPointerException on a null time, and setTime checks the same, so
        // build never receives a null time.
        Preconditions.checkNotNull(time);
        this.enabled = enabled;
        this.time = time;
    }

    public DailyScheduleEditor(DailySchedule schedule) {
        this(schedule.isEnabled(), schedule.getTime());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        Preconditions.checkNotNull(time);
        this.time = time;
    }

    /**
     * Each call makes a new DailySchedule from the current values, so editing the editor
     * afterwards leaves schedules already built unchanged.
     */
    public DailySchedule build() {
        return new DailySchedule(enabled, time);
    }

}
