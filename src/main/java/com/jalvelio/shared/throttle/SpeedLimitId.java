package com.jalvelio.shared.throttle;

/**
 * Identifies one of the configured speed limits; {@link TimeSlot}s refer to a limit by this id.
 */
public class SpeedLimitId {

    private final int id;

    /**
     * Any int is accepted; no range or uniqueness is checked here.
     */
    public SpeedLimitId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedLimitId that = (SpeedLimitId) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the int, so ids can serve as hash keys.
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return "SpeedLimitId{" + id + "}";
    }
}
