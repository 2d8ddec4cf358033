/*
 * A weekly schedule with its own list of local times for each day of the week. The constructor
 * freezes the given map into an immutable one covering all seven days, so lookups by day never
 * miss, and the getters return new collections. hasTriggersBetween checks a local date-time window
 * day by day. getNextTrigger gathers candidate instants over the coming week in the system time
 * zone and takes the earliest one after the given instant.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A schedule that triggers at different times of the day for each day of the week
 */
@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
public class AdvancedSchedule implements Schedule {

    private final boolean enabled;
    private final Map<DayOfWeek, List<LocalTime>> times;

    AdvancedSchedule(boolean enabled, Map<DayOfWeek, List<LocalTime>> times) {
        Preconditions.checkNotNull(times);
        this.enabled = enabled;

        // Days missing from the argument get empty lists, and each list is copied, so later
        // changes to the caller's map don't reach this schedule.
        ImmutableMap.Builder<DayOfWeek, List<LocalTime>> builder = ImmutableMap.builder();
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            builder.put(dayOfWeek, times.containsKey(dayOfWeek) ? ImmutableList.copyOf(times.get(dayOfWeek)) : ImmutableList.of());
        }
        this.times = builder.build();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public List<LocalTime> getTimes(DayOfWeek dayOfWeek) {
        return Lists.newArrayList(times.get(dayOfWeek));
    }

    public Map<DayOfWeek, List<LocalTime>> getTimes() {
        return Maps.newHashMap(times);
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        if (!enabled) {
            return false;
        }

        LocalTime endTime = end.toLocalTime();
        LocalTime startTime = start.toLocalTime();
        // On the same date, a trigger counts when it lies in the half-open range from start to
        // end.
        if (LocalDate.from(start).equals(LocalDate.from(end))) {
            return times.get(start.getDayOfWeek()).stream()
                    .anyMatch(time -> !time.isBefore(startTime) && time.isBefore(endTime));
        } else {
            // On different dates, any trigger on the start day at or after the start time lies
            // inside the window.
            Optional<LocalTime> trigger = times.get(start.getDayOfWeek()).stream()
                    .filter(time -> !time.isBefore(startTime))
                    .findFirst();
            if (trigger.isPresent()) {
                return true;
            }

            // Likewise, any trigger on the end day before the end time lies inside the window.
            trigger = times.get(end.getDayOfWeek()).stream().filter(time -> time.isBefore(endTime)).findFirst();
            if (trigger.isPresent()) {
                return true;
            }

            // Days strictly between the two dates count if they have any time at all; Monday 10:00
            // to Thursday 08:00 checks Tuesday and Wednesday.
            return Stream.iterate(start.plusDays(1), date -> date.plusDays(1))
                    .limit(ChronoUnit.DAYS.between(start.toLocalDate().plusDays(1), end.toLocalDate()))
                    .anyMatch(date -> times.get(date.getDayOfWeek()).size() > 0);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("times", times)
                .toString();
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        if (!enabled) {
            return Optional.empty();
        }

        ZonedDateTime zonedDateTime = time.atZone(ZoneId.systemDefault());
        Stream<Instant> triggers = Stream.empty();
        for (Map.Entry<DayOfWeek, List<LocalTime>> entry : times.entrySet()) {
            DayOfWeek dayOfWeek = entry.getKey();
            // Today's own times are added so that a later trigger today is found.
            if (dayOfWeek.compareTo(zonedDateTime.getDayOfWeek()) == 0) {
                triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(), zonedDateTime));
            }
            // next gives the following occurrence, strictly after today. Today's weekday therefore
            // contributes again a week later, which covers the case where all of today's times
            // have passed.
            triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(), zonedDateTime.with(TemporalAdjusters.next(dayOfWeek))));
        }

        // The filter is strictly after, so a trigger at exactly the given instant is skipped.
        return triggers.filter(instant -> instant.isAfter(time)).min(Instant::compareTo);
    }

    private Stream<Instant> getTriggersOn(List<LocalTime> times, ZonedDateTime date) {
        // Each time is turned into an instant with the offset of the given date-time.
        return times.stream().map(time -> time.atDate(date.toLocalDate()).toInstant(date.getOffset()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvancedSchedule that = (AdvancedSchedule) o;
        return enabled == that.enabled &&
                Objects.equals(times, that.times);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, times);
    }

}
