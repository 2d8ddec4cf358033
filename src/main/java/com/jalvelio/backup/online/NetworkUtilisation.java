/*
 * Immutable value that holds whether a limit comes from a profile, an optional speed limit and a
 * minimum limit that manual overrides are raised to. Equality and hashing use only the profile
 * flag and the speed limit, so two values that differ only in the minimum are equal.
 */
package com.jalvelio.backup.online;

public class NetworkUtilisation {
    private final boolean profiled;
    /**
     * Null is sent by the updater as -1 and logged as unrestricted.
     */
    private final Long speedLimit;
    private final long minimumSpeedLimit;

    public NetworkUtilisation(boolean profiled, Long speedLimit, long minimumSpeedLimit) {
        this.profiled = profiled;
        this.speedLimit = speedLimit;
        this.minimumSpeedLimit = minimumSpeedLimit;
    }

    public long getMinimumSpeedLimit() {
        return minimumSpeedLimit;
    }

    public boolean isProfiled() {
        return profiled;
    }

    public Long getSpeedLimit() {
        return speedLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkUtilisation that = (NetworkUtilisation) o;

        if (profiled != that.profiled) return false;
        // Two null limits compare equal, and a null limit never equals a non-null one.
        return speedLimit != null ? speedLimit.equals(that.speedLimit) : that.speedLimit == null;

    }

    @Override
    public int hashCode() {
        // The hash leaves out the minimum, just as equals does, so equal values always have equal
        // hashes.
        int result = (profiled ? 1 : 0);
        result = 31 * result + (speedLimit != null ? speedLimit.hashCode() : 0);
        return result;
    }
}
