/*
 * Combines a daily and an advanced schedule into one. It is enabled if either part is, and it
 * triggers in a window if either part does. Its next trigger is the earlier of the two parts' next
 * triggers.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

public class ScheduleModel implements Schedule {

    private final DailySchedule daily;
    private final AdvancedSchedule advanced;

    public ScheduleModel(DailySchedule daily, AdvancedSchedule advanced) {
        this.daily = daily;
        this.advanced = advanced;
    }

    public DailySchedule getDaily() {
        return daily;
    }

    public AdvancedSchedule getAdvanced() {
        return advanced;
    }

    @Override
    public boolean isEnabled() {
        return daily.isEnabled() || advanced.isEnabled();
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        // Null, empty or reversed windows are rejected here before reaching the parts, so 10:00 to
        // 09:00 gives false.
        if (start == null || end == null || start.isEqual(end) || start.isAfter(end)) {
            return false;
        } else {
            return daily.hasTriggersBetween(start, end) || advanced.hasTriggersBetween(start, end);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("daily", daily)
                .add("advanced", advanced)
                .toString();
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        // Disabled parts return empty, so a fully disabled model has no next trigger.
        return min(daily.getNextTrigger(time), advanced.getNextTrigger(time));
    }

    /**
     * Returns the earlier of two optional instants, and an empty side yields the other. On a tie
     * it returns b, the advanced trigger, which is the same instant anyway.
     */
    private Optional<Instant> min(Optional<Instant> a, Optional<Instant> b) {
        if (a.isPresent()) {
            if (b.isPresent()) {
                if (a.get().isBefore(b.get())) {
                    return a;
                } else {
                    return b;
                }
            } else {
                return a;
            }
        } else {
            return b;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduleModel that = (ScheduleModel) o;
        return Objects.equals(daily, that.daily) &&
                Objects.equals(advanced, that.advanced);
    }

    @Override
    public int hashCode() {
        return Objects.hash(daily, advanced);
    }

}
