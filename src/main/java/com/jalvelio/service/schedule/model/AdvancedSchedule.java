/*
 * Weekly schedule that stores, for each day of the week, the local times at which it fires, plus
 * an enabled flag. The constructor normalises its input into an immutable map with an entry for
 * every DayOfWeek, so lookups never return null. hasTriggersBetween tests a local date-time range,
 * and getNextTrigger finds the earliest instant after a given one in the system default zone. A
 * disabled schedule reports no triggers from either method.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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

public class AdvancedSchedule implements Schedule
{
	private final boolean enabled;
	private final Map<DayOfWeek, List<LocalTime>> times;

	/**
	 * Days missing from the input get an empty list, and each list is copied, so later changes to
	 * the caller's lists do not reach this schedule; Guava's ImmutableList rejects null elements.
	 */
	AdvancedSchedule(boolean enabled, Map<DayOfWeek, List<LocalTime>> times)
	{
		Preconditions.checkNotNull(times);
		this.enabled = enabled;

		ImmutableMap.Builder<DayOfWeek, List<LocalTime>> builder = ImmutableMap.builder();

		for(DayOfWeek dayOfWeek : DayOfWeek.values())
		{
			builder.put(dayOfWeek, times.containsKey(dayOfWeek)
					? ImmutableList.copyOf(times.get(dayOfWeek))
					: ImmutableList.<LocalTime>of());
		}

		this.times = builder.build();
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Returns a mutable copy, so edits by the caller never alter the schedule.
	 */
	public List<LocalTime> getTimes(DayOfWeek dayOfWeek)
	{
		return Lists.newArrayList(this.times.get(dayOfWeek));
	}

	public Map<DayOfWeek, List<LocalTime>> getTimes()
	{
		return Maps.newHashMap(this.times);
	}

	/**
	 * Start is inclusive and end is exclusive. For example, start Monday 22:00 and end Wednesday
	 * 01:00 with only Tuesday 09:00 configured: the Monday and Wednesday checks fail, the
	 * in-between range covers Tuesday, and the result is true.
	 */
	@Override
	public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end)
	{
		if(!enabled)
		{
			return false;
		}

		LocalTime endTime = end.toLocalTime();
		LocalTime startTime = start.toLocalTime();

		// if same day
		if(LocalDate.from(start).equals(LocalDate.from(end)))
		{
			// On a single date the range is [startTime, endTime); if endTime is not after
			// startTime, nothing matches.
			return times.get(start.getDayOfWeek())
					.stream()
					.anyMatch(time -> !time.isBefore(startTime) && time.isBefore(endTime));
		}

		Optional<LocalTime> trigger;

		// Only presence matters, so the order of the times in the list does not affect the result.
		trigger = times.get(start.getDayOfWeek())
				.stream()
				.filter(time -> !time.isBefore(startTime))
				.findFirst();

		if(trigger.isPresent())
		{
			return true;
		}

		trigger = times.get(end.getDayOfWeek())
				.stream()
				.filter(time -> time.isBefore(endTime))
				.findFirst();

		if(trigger.isPresent())
		{
			return true;
		}

		// the whole of every day in between counts as a trigger
		return Stream
				.iterate(start.plusDays(1L), date -> date.plusDays(1))
				.limit(ChronoUnit.DAYS.between(LocalDate.from(start).plusDays(1L), LocalDate.from(end)))
				.anyMatch(date -> times.get(date.getDayOfWeek()).size() > 0);
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("enabled", enabled)
				.add("times", times)
				.toString();
	}

	/**
	 * Candidates are each day's times on the next strictly later date with that weekday, plus
	 * today's date for today's weekday. For example, Wednesday 10:00 with Wednesday times 09:00
	 * and 11:00 yields 11:00 today, because 09:00 is not after the given instant and next week's
	 * copies are later.
	 */
	@Override
	public Optional<Instant> getNextTrigger(Instant time)
	{
		if(!enabled)
		{
			return Optional.empty();
		}

		ZonedDateTime zonedDateTime = time.atZone(ZoneId.systemDefault());

		// always start empty; it's possible we're deep into the past or future and the trigger is due on one of the
		// next 'x' days
		Stream<Instant> triggers = Stream.empty();

		for(Map.Entry<DayOfWeek, List<LocalTime>> entry : times.entrySet())
		{
			DayOfWeek dayOfWeek = entry.getKey();

			if((dayOfWeek.compareTo(zonedDateTime.getDayOfWeek()) == 0))
			{
				// we might also have triggers today
				triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(), zonedDateTime));
			}

			triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(),
					zonedDateTime.with(TemporalAdjusters.next(dayOfWeek))));
		}

		return triggers
				.filter(instant -> instant.isAfter(time))
				.min(Instant::compareTo);
	}

	private Stream<Instant> getTriggersOn(List<LocalTime> times, ZonedDateTime date)
	{
		// Uses the offset of the given zoned date-time, which was resolved for the reference time
		// of day rather than for each trigger time.
		return times.stream().map(time -> time.atDate(date.toLocalDate()).toInstant(date.getOffset()));
	}

	/**
	 * Both maps always hold all seven days, so a day left out of the input and a day given an
	 * empty list compare equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		AdvancedSchedule that = (AdvancedSchedule)o;
		return enabled == that.enabled &&
				Objects.equals(times, that.times);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(enabled, times);
	}
}
