/*
 * Holds two JSON-bound schedule settings: a daily schedule, with an enabled flag and one time, and
 * an advanced schedule, with an enabled flag and a list of times for each weekday. Construction
 * fills in every missing part, so callers never see null. A missing daily schedule becomes enabled
 * at 19:00. A missing advanced schedule becomes disabled with an empty list for each day. A daily
 * schedule given a null time also falls back to 19:00.
 */
package com.jalvelio.dto.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ScheduleTransferModel {

    /**
     * This 19:00 fallback is used in two cases: when the whole daily schedule is absent, and when
     * a DailySchedule is built with a null time.
     */
    final static LocalTime DEFAULT_LOCAL_TIME = LocalTime.of(19, 0);

    private final DailySchedule daily;
    private final AdvancedSchedule advanced;

    /**
     * Passes null for both parts, so both defaults apply: daily is enabled at 19:00 and advanced
     * is disabled with seven empty day lists.
     */
    public ScheduleTransferModel() {
        this(null, null);
    }

    @JsonCreator
    public ScheduleTransferModel(@JsonProperty("daily") final DailySchedule daily,
                                 @JsonProperty("advanced") final AdvancedSchedule advanced) {
        // orElse evaluates its argument eagerly, so a default is built even when a value is
        // supplied; it is then simply discarded.
        this.daily = Optional.ofNullable(daily).orElse(defaultDailySchedule());
        this.advanced = Optional.ofNullable(advanced).orElse(defaultAdvancedSchedule());
    }

    static AdvancedSchedule defaultAdvancedSchedule() {
        // The empty map is not stored as given: the AdvancedSchedule constructor expands it into
        // all seven days, each with an empty list.
        return new AdvancedSchedule(false,
                Collections.emptyMap());
    }

    static DailySchedule defaultDailySchedule() {
        return new DailySchedule(true, DEFAULT_LOCAL_TIME);
    }

    public DailySchedule getDaily() {
        return daily;
    }

    public AdvancedSchedule getAdvanced() {
        return advanced;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("daily", daily)
                .add("advanced", advanced)
                .toString();
    }

    public static class DailySchedule {
        private boolean enabled;
        private LocalTime time;

        @JsonCreator
        public DailySchedule(@JsonProperty("enabled") final boolean enabled,
                             @JsonProperty("time") final LocalTime time) {
            this.enabled = enabled;
            // Substituting the default here means getTime never returns null, even when JSON sends
            // "time": null or omits it.
            this.time = Optional.ofNullable(time).orElse(DEFAULT_LOCAL_TIME);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public LocalTime getTime() {
            return time;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("enabled", enabled)
                    .add("time", time)
                    .toString();
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DailySchedule that)) {
                return false;
            }
            return enabled == that.enabled &&
                    Objects.equals(time, that.time);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, time);
        }
    }

    public static class AdvancedSchedule {
        private boolean enabled;
        /**
         * After construction this map always has exactly one key for each of the seven DayOfWeek
         * values.
         */
        private final Map<DayOfWeek, List<LocalTime>> times;

        @JsonCreator
        public AdvancedSchedule(@JsonProperty("enabled") final boolean enabled,
                                @JsonProperty("times") final Map<DayOfWeek, List<LocalTime>> times) {
            this.enabled = enabled;

            // Rebuilds the map instead of keeping the caller's map. For example, input {MONDAY:
            // [08:00]} yields MONDAY -> [08:00] and an empty list for each of the other six days;
            // a null map yields seven empty lists. A day whose list is present keeps that same
            // list object.
            this.times = Maps.newHashMap();
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                // orElse runs once per loop pass, so each empty day gets its own new ArrayList and
                // adding to one day does not affect another.
                this.times.put(dayOfWeek, Optional.ofNullable(times)
                        .flatMap(m -> Optional.ofNullable(m.get(dayOfWeek)))
                        .orElse(Lists.newArrayList()));
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Map<DayOfWeek, List<LocalTime>> getTimes() {
            // Returns the internal HashMap itself, so any change a caller makes to it or to its
            // lists changes this schedule.
            return times;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("enabled", enabled)
                    .add("times", times)
                    .toString();
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AdvancedSchedule that)) {
                return false;
            }
            // Both maps are normalised to seven keys, so a day left out of the input and a day
            // given an empty list compare equal.
            return enabled == that.enabled &&
                    Objects.equals(times, that.times);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, times);
        }
    }

}
