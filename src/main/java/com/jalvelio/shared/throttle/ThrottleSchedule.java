/*
 * Decides which bandwidth limit applies at a given weekday and time by pairing a SpeedLimits table
 * with weekly TimeSlots that each name a SpeedLimitId. Instances are meant to come from create,
 * which replaces slots that wrap past Monday 00:00 with pieces that end at or before that
 * boundary. Lookups map each slot's days and times onto the current calendar week and test the
 * query against a half-open start-to-end interval. A speed is found in two steps, slot first and
 * then that id's speed, with a missing id or a speed of 0 meaning no limit. Whether throttling is
 * enabled is computed once and cached until setTimeSlots clears it.
 */
package com.jalvelio.shared.throttle;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * A throttle schedule
 */
public class ThrottleSchedule {
    private final SpeedLimits speedLimits;
    private final TimeSlots timeSlots;
    /**
     * Lazily cached and reset by setTimeSlots; later changes through setSpeed do not change
     * isEnabled.
     */
    private Boolean enabled;

    /**
     * Stores both collections as given and does no slot normalisation; the enabled flag starts
     * unset.
     */
    public ThrottleSchedule(SpeedLimits speedLimits, TimeSlots timeSlots) {
        this.speedLimits = speedLimits;
        this.timeSlots = timeSlots;
    }

    /**
     * Copy constructor
     */
    public ThrottleSchedule(ThrottleSchedule model) {
        // The package-private copy constructors build new lists, so setSpeed and setTimeSlots on
        // the copy leave the model's collections untouched; enabled is not copied and is
        // recomputed on first use.
        speedLimits = new SpeedLimits(model.getSpeedLimits());
        timeSlots = new TimeSlots(model.getTimeSlots());
    }

    public boolean isEnabled() {
        // The flag is a boxed Boolean so that null can mark the not-yet-computed state.
        if (enabled == null) {
            enabled = isEnabledInternal();
        }
        return enabled;
    }

    /**
     * Enabled means at least one slot points at an id for which getSpeed returns a value, that is,
     * one that exists and has a nonzero speed. For createEmpty the only limit has speed 0, so no
     * slot selects it and the result is false.
     */
    private boolean isEnabledInternal() {
        if (speedLimits.isUnlimited()) {
            return false;
        }

        for (TimeSlot slot : timeSlots) {
            if (limitSelected(slot.getSpeedLimit())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the lowest configured speed limit of at least one {@link TimeSlot}.
     *
     * @return {@code Optional.empty()} if the {@code ThrottleSchedule} has no configured speed limit at all
     * which is the same like unlimited.
     */
    public OptionalLong getMinimumConfiguredSpeed() {
        // Long.MAX_VALUE doubles as the nothing-found marker checked after the loop. Only ids used
        // by some slot count, and ids with no entry or speed 0 are skipped. Example: slots using
        // ids 1 and 2 with speeds 0 and 2048 give 2048; if both were 0 the result is empty.
        long minimum = Long.MAX_VALUE;
        for (SpeedLimitId limitId : timeSlots.getSpeedLimitIds()) {
            OptionalLong optional = speedLimits.getSpeed(limitId);
            if (!optional.isPresent()) {
                continue;
            }
            long limit = optional.getAsLong();
            if (limit < minimum) {
                minimum = limit;
            }
        }

        if (minimum == Long.MAX_VALUE) {
            return OptionalLong.empty();
        } else {
            return OptionalLong.of(minimum);
        }
    }

    /**
     * Create a {@code ThrottleSchedule} with a constant speed limit.
     *
     * @param limitInKiloBytes The limit in kilobytes ({@code 1KB=1024byte}).
     * @return The {@code ThrottleSchedule} instance.
     */
    public static ThrottleSchedule createFromConstantLimitInKiloBytes(int limitInKiloBytes) {
        // The multiplication is done in long, so large kilobyte counts don't overflow int; e.g.
        // 500 becomes 512000 bytes. The same id 1 is used for the limit and for the whole-week
        // slot from TimeSlots.week.
        SpeedLimitId id = new SpeedLimitId(1);
        return create(
                SpeedLimits.constant(id, limitInKiloBytes * 1024L),
                TimeSlots.week(id));
    }

    /**
     * The only reliable way to instantiate a  {@code ThrottleSchedule} properly is to use the
     * factory method {@link ThrottleSchedule#create}.
     */
    public static ThrottleSchedule create(
            SpeedLimits speedLimits,
            TimeSlots timeSlots) {

        // Each slot is kept or replaced by one or two slots, and the input order is preserved,
        // which matters because lookups take the first matching slot.
        List<TimeSlot> normalised = new ArrayList<>();
        for (TimeSlot timeSlot : timeSlots) {
            long startDay = timeSlot.getStartDay().getValue();
            LocalTime startTime = timeSlot.getStartTime();
            long endDay = timeSlot.getEndDay().getValue();
            LocalTime endTime = timeSlot.getEndTime();

            // Weekday values run from MONDAY=1 to SUNDAY=7, so a slot needs handling when it ends
            // on an earlier weekday, or on the same weekday at or before its start time.
            if ((endDay < startDay) || (endDay == startDay && (endTime.equals(startTime) || endTime.isBefore(startTime)))) {
                normalizeTimeSlot(normalised, timeSlot, startDay, startTime, endDay, endTime);
            } else {
                // slot ends after it starts within the week, no split required!
                normalised.add(timeSlot);
            }
        }

        return new ThrottleSchedule(
                speedLimits, new TimeSlots(normalised));
    }

    /**
     * Any slot with equal start and end becomes the Monday 00:00 whole-week slot. Otherwise, for
     * example, Sunday 22:00 to Monday 06:00 has endDay 1 < startDay 7 and an end other than Monday
     * 00:00, so it becomes Sunday 22:00 to Monday 00:00 plus Monday 00:00 to Monday 06:00.
     * Wednesday 18:00 to Wednesday 08:00 becomes Wednesday 18:00 to Monday 00:00 plus Monday 00:00
     * to Wednesday 08:00.
     */
    private static void normalizeTimeSlot(List<TimeSlot> normalised, TimeSlot timeSlot,
                                          long startDay, LocalTime startTime, long endDay, LocalTime endTime) {
        if (endDay == startDay && endTime.equals(startTime)) {
            // 24 hours
            normalised.add(
                    new TimeSlot(
                            DayOfWeek.MONDAY, DayOfWeek.MONDAY,
                            LocalTime.of(0, 0), LocalTime.of(0, 0), timeSlot.getSpeedLimit())
            );
        } else if (endDay == DayOfWeek.MONDAY.getValue() && endTime.equals(LocalTime.of(0, 0))) {
            // no split required!
            normalised.add(timeSlot);
        } else {
            // we have to split the time slot over the week boundary
            splitTimeSlot(normalised, timeSlot, startTime, endTime);
        }
    }

    /**
     * The first piece ends at Monday 00:00, which calculateEndTime pushes to the following Monday
     * because it lies before the start. The second piece starts at Monday 00:00 of the current
     * week. Together they cover the original span without either piece crossing the week boundary.
     */
    private static void splitTimeSlot(List<TimeSlot> normalised, TimeSlot timeSlot,
                                      LocalTime startTime, LocalTime endTime) {
        normalised.add(
                new TimeSlot(
                        timeSlot.getStartDay(), DayOfWeek.MONDAY,
                        startTime, LocalTime.of(0, 0), timeSlot.getSpeedLimit())
        );
        normalised.add(
                new TimeSlot(
                        DayOfWeek.MONDAY, timeSlot.getEndDay(),
                        LocalTime.of(0, 0), endTime, timeSlot.getSpeedLimit())
        );
    }

    /**
     * True only for ids present in speedLimits with a nonzero speed.
     */
    private boolean limitSelected(SpeedLimitId id) {
        return speedLimits.getSpeed(id).isPresent();
    }

    public Optional<SpeedLimitId> getCurrentSpeedLimit() {
        // Returns empty whenever the schedule is disabled, even if a slot covers the current time.
        if (isEnabled()) {
            return getSpeedLimit(getToday(), LocalTime.now());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Get the {@link SpeedLimitId} for the given {@code day} and {@code time}.
     */
    public Optional<SpeedLimitId> getSpeedLimit(DayOfWeek dayOfWeek, LocalTime time) {
        // Slots are tried in list order and the first one containing the moment wins, so
        // overlapping slots resolve by their order.
        LocalDateTime queryDate = createSlotTime(dayOfWeek, time);

        for (TimeSlot slot : timeSlots) {
            if (intersectsTimeSlot(queryDate, slot)) {
                return Optional.of(slot.getSpeedLimit());
            }
        }

        return Optional.empty();
    }

    /**
     * Unlike getCurrentSpeedLimit this does not check isEnabled. Null stands for no limit and
     * covers three cases: no matching slot, an id missing from speedLimits, and a speed of 0.
     */
    public Long getCurrentSpeed() {
        long speed = getSpeed(getToday(), LocalTime.now());
        return speed == 0 ? null : speed;
    }

    public long getSpeed(DayOfWeek dayOfWeek, LocalTime time) {
        // A missing slot and an id without a usable speed both end up as 0.
        return getSpeedLimit(dayOfWeek, time)
                .map(speedLimits::getSpeed).orElse(OptionalLong.empty())
                .orElse(0L);
    }

    /**
     * The interval is half-open: a slot from Monday 08:00 to Monday 18:00 matches 08:00 and 17:59
     * but not 18:00.
     */
    private boolean intersectsTimeSlot(LocalDateTime queryDate, TimeSlot timeSlot) {
        LocalDateTime start = createSlotTime(timeSlot.getStartDay(), timeSlot.getStartTime());
        LocalDateTime end = calculateEndTime(timeSlot, start);

        return (queryDate.equals(start) || queryDate.isAfter(start))
                && queryDate.isBefore(end);
    }

    /**
     * An end at or before the start means the slot wraps, so the end moves one week later; e.g.
     * Sunday 22:00 to Monday 00:00 ends at the next Monday.
     */
    private static LocalDateTime calculateEndTime(TimeSlot timeSlot, LocalDateTime start) {
        LocalDateTime end = createSlotTime(timeSlot.getEndDay(), timeSlot.getEndTime());
        if (end.equals(start) || end.isBefore(start)) {
            end = end.plusDays(7);
        }
        return end;
    }

    /**
     * Today's weekday in the system default time zone, read from the clock on each call.
     */
    private DayOfWeek getToday() {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        return DayOfWeek.from(zdt);
    }

    /**
     * Places the weekday in the Monday-to-Sunday week containing today and keeps only hour and
     * minute, the same mapping TimeSlots uses.
     */
    private static LocalDateTime createSlotTime(DayOfWeek day, LocalTime time) {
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

    public SpeedLimits getSpeedLimits() {
        return speedLimits;
    }

    public TimeSlots getTimeSlots() {
        return timeSlots;
    }

    /**
     * Replaces the slots in place and clears the cached flag so that isEnabled is recomputed. The
     * new slots are not normalised as in create, and the backing list must be modifiable.
     */
    public void setTimeSlots(List<TimeSlot> slots) {
        timeSlots.setTimeSlots(slots);
        enabled = null;
    }

    public static ThrottleSchedule createEmpty() {
        // A 0 KB limit gives speed 0, which getSpeed treats as no limit, so the schedule is
        // disabled.
        return createFromConstantLimitInKiloBytes(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThrottleSchedule that = (ThrottleSchedule) o;
        // isEnabled() takes part in equality and hashing and is computed here if it is not cached
        // yet.
        return Objects.equals(getSpeedLimits(), that.getSpeedLimits()) &&
                Objects.equals(getTimeSlots(), that.getTimeSlots()) &&
                Objects.equals(isEnabled(), that.isEnabled());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSpeedLimits(), getTimeSlots(), isEnabled());
    }

}
