package com.jalvelio.shared.throttle;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A bandwidth limit in bytes per second for one {@link SpeedLimitId}; a speed of 0 means unlimited.
 */
public class SpeedLimit {

    private final SpeedLimitId id;
    private final long speed;

    public SpeedLimit(SpeedLimitId id, long speed) {
        // The id is required, because equals and toString use it without a null check.
        this.id = Preconditions.checkNotNull(id, "id");
        // Zero is allowed and means unlimited; a negative speed throws IllegalArgumentException.
        Preconditions.checkArgument(speed >= 0, "negative speed: %s", speed);
        this.speed = speed;
    }

    public SpeedLimitId getId() {
        return id;
    }

    /**
     * @return the speed in bytes per second, 0 for unlimited
     */
    public long getSpeed() {
        return speed;
    }

    public boolean isUnlimited() {
        return speed == 0L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedLimit that = (SpeedLimit) o;
        return speed == that.speed && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, speed);
    }

    @Override
    public String toString() {
        // Prints the bare number from the id, not SpeedLimitId's own toString.
        return "SpeedLimit{id=" + id.getId() + ", speed=" + speed + "}";
    }
}
