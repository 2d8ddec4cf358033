package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The advanced part of a schedule: any number of times on each day of the week, and an on/off
 * flag. Days without times are not held, so two schedules with the same times are equal whatever
 * empty days they came with.
 */
public class UiAdvancedSchedule {
    private final boolean enabled;
    /**
     * EnumMap keeps the days in Monday to Sunday order. Only add puts a day here, so every list
     * held has at least one time.
     */
    private final Map<DayOfWeek, List<LocalTime>> times = new EnumMap<>(DayOfWeek.class);

    public UiAdvancedSchedule(boolean enabled) {
        this.enabled = enabled;
    }

    public UiAdvancedSchedule(ScheduleTransferModel.AdvancedSchedule advanced) {
        // A null map or a null day list adds nothing.
        this(advanced.isEnabled(), advanced.getTimes());
    }

    /**
     * Deep copy: the day lists are copied, so adding to the copy leaves the original unchanged.
     */
    public UiAdvancedSchedule(UiAdvancedSchedule advanced) {
        this(advanced.isEnabled(), advanced.times);
    }

    private UiAdvancedSchedule(boolean enabled, Map<DayOfWeek, List<LocalTime>> source) {
        this.enabled = enabled;
        if (source != null) {
            source.forEach((day, dayTimes) -> {
                if (dayTimes != null) {
                    // Each time goes through add, so a null time throws NullPointerException and
                    // duplicate times are kept.
                    dayTimes.forEach(time -> add(day, time));
                }
            });
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Adds a time on a day, after the times that day already has.
     */
    public void add(DayOfWeek dayOfWeek, LocalTime time) {
        Preconditions.checkNotNull(dayOfWeek, "dayOfWeek");
        Preconditions.checkNotNull(time, "time");
        // Times keep insertion order and duplicates stay. equals compares each day's list in
        // order, so the same times added in another order are not equal.
        times.computeIfAbsent(dayOfWeek, day -> new ArrayList<>()).add(time);
    }

    /**
     * The times by day, in Monday to Sunday order; only days that have times are present. The
     * view is read-only.
     */
    public Map<DayOfWeek, List<LocalTime>> getTimes() {
        Map<DayOfWeek, List<LocalTime>> view = new EnumMap<>(DayOfWeek.class);
        // The lists are wrapped, not copied, so later add calls show through this view.
        times.forEach((day, dayTimes) -> view.put(day, Collections.unmodifiableList(dayTimes)));
        return Collections.unmodifiableMap(view);
    }

    public ScheduleTransferModel.AdvancedSchedule toTransferModel() {
        Map<DayOfWeek, List<LocalTime>> copy = new EnumMap<>(DayOfWeek.class);
        // Lists are copied so the transfer model shares none of them with this object.
        times.forEach((day, dayTimes) -> copy.put(day, new ArrayList<>(dayTimes)));
        return new ScheduleTransferModel.AdvancedSchedule(enabled, copy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UiAdvancedSchedule that = (UiAdvancedSchedule) o;
        return enabled == that.enabled && Objects.equals(times, that.times);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, times);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("enabled", enabled).add("times", times).toString();
    }
}
