/*
 * Mutable builder for AdvancedSchedule. It holds an enabled flag and a day-to-times map that the
 * setters change in place. build hands both to AdvancedSchedule, which takes its own immutable
 * copy.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

public class AdvancedScheduleEditor {

    private boolean enabled;
    private Map<DayOfWeek, List<LocalTime>> times;

    AdvancedScheduleEditor() {
        this(false, Maps.newHashMap());
    }

    /**
     * Keeps the given map itself, not a copy, so changes made through it or through this editor
     * are shared.
     */
    public AdvancedScheduleEditor(boolean enabled, Map<DayOfWeek, List<LocalTime>> times) {
        this.enabled = enabled;
        this.times = times;
    }

    /**
     * Copies each day's list into a new ArrayList, so the editor can change times without touching
     * the source schedule.
     */
    public AdvancedScheduleEditor(AdvancedSchedule schedule) {
        this.enabled = schedule.isEnabled();
        this.times = Maps.newHashMap();
        for (Map.Entry<DayOfWeek, List<LocalTime>> entry : schedule.getTimes().entrySet()) {
            this.times.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<DayOfWeek, List<LocalTime>> getTimes() {
        return times;
    }

    public void setTimes(DayOfWeek dayOfWeek, List<LocalTime> timesOnDay) {
        Preconditions.checkNotNull(dayOfWeek);
        Preconditions.checkNotNull(times);
        times.put(dayOfWeek, Lists.newArrayList(timesOnDay));
    }

    /**
     * Afterwards the map holds all seven days, with an empty list for each day missing from the
     * argument.
     */
    public void setTimes(Map<DayOfWeek, List<LocalTime>> times) {
        Preconditions.checkNotNull(times);
        this.times.clear();
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            this.times.put(dayOfWeek, times.containsKey(dayOfWeek) ? Lists.newArrayList(times.get(dayOfWeek)) : Lists.newArrayList());
        }
    }

    public AdvancedSchedule build() {
        return new AdvancedSchedule(enabled, times);
    }

}
