package com.jalvelio.shared.throttle;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Collection of {@link SpeedLimit}s limiting the bandwidth for each {@link com.jalvelio.shared.throttle.SpeedLimitId} used in a
 * {@link com.jalvelio.shared.throttle.TimeSlot}
 */
public class SpeedLimits implements Iterable<SpeedLimit> {
    /**
     * Order follows insertion, and setSpeed moves a replaced id to the end, which also affects
     * equals.
     */
    private final List<SpeedLimit> speedLimits;

    /**
     * The list is kept as passed, not copied, so setSpeed fails if the caller hands in an
     * immutable list.
     */
    public SpeedLimits(List<SpeedLimit> speedLimits) {
        this.speedLimits = speedLimits;
    }

    /**
     * Copies into an ArrayList so the copy can be changed without touching the source.
     */
    SpeedLimits(SpeedLimits speedLimits) {
        // create a mutable list
        this.speedLimits = Lists.newArrayList(speedLimits.iterator());
    }

    /**
     * True for an empty collection as well, since allMatch holds vacuously.
     */
    public boolean isUnlimited() {
        return speedLimits.stream().allMatch(SpeedLimit::isUnlimited);
    }

    @Override
    public Iterator<SpeedLimit> iterator() {
        return speedLimits.iterator();
    }

    /**
     * Get the speed of the {@link SpeedLimit} identified
     * by the passed {@code id}.
     *
     * @param id The ID of the speed limit
     * @return A {@link java.util.OptionalLong} containing the speed if a speed limit with the
     * passed {@code id} exists. If no speed limit with the passed {@code id} exists or the
     * speed limit is set to 0, {@link OptionalLong#empty()} is returned.
     */
    public OptionalLong getSpeed(SpeedLimitId id) {
        for (SpeedLimit limit : speedLimits) {
            if (limit.getId().equals(id)) {
                // A speed of 0 reads the same as an absent id, so callers cannot tell the two
                // apart.
                if (limit.getSpeed() == 0L) {
                    // speed limit of 0 is handled as unlimited as well
                    return OptionalLong.empty();
                } else {
                    return OptionalLong.of(limit.getSpeed());
                }
            }
        }
        return OptionalLong.empty();
    }

    public static SpeedLimits constant(SpeedLimitId id, long speedInBytes) {
        return new SpeedLimits(Lists.newArrayList(new SpeedLimit(id, speedInBytes)));
    }

    /**
     * Removes the first entry with this id, then appends the new one; any later duplicates stay.
     */
    public void setSpeed(SpeedLimitId id, long speedInBytes) {
        Optional<SpeedLimit> speedLimitOptional = findSpeedLimitById(id);
        speedLimitOptional.ifPresent(speedLimits::remove);
        speedLimits.add(new SpeedLimit(id, speedInBytes));
    }

    private Optional<SpeedLimit> findSpeedLimitById(SpeedLimitId id) {
        return speedLimits.stream()
                .filter(speedLimit -> speedLimit.getId().equals(id))
                .findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedLimits that = (SpeedLimits) o;
        return Objects.equals(speedLimits, that.speedLimits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(speedLimits);
    }
}
