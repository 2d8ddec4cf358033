/*
 * Jackson-mapped session settings sent by BackupSession.sendSettings, holding one optional speed
 * limit.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupSessionSettings {

    /**
     * A boxed Long, so it may be null; equals and hashCode treat null as a value of its own.
     */
    @JsonProperty("SpeedLimit")
    private Long speedLimit;

    public Long getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(Long speedLimit) {
        this.speedLimit = speedLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackupSessionSettings that = (BackupSessionSettings) o;

        // Two instances are equal when both limits are null or both are equal Longs; hashCode
        // returns 0 for null to stay consistent with this.
        return speedLimit != null ? speedLimit.equals(that.speedLimit) : that.speedLimit == null;
    }

    @Override
    public int hashCode() {
        return speedLimit != null ? speedLimit.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BackupSessionSettings{" +
                "speedLimit=" + speedLimit +
                '}';
    }

}
