/*
 * Pairs a duration in milliseconds with a text reason in final fields; both are stored without
 * checks and returned by getters.
 */
package com.jalvelio.common.message;

public class TaskFailure {

    private final long durationInMillis;
    private final String reason;


    public TaskFailure( long durationInMillis, String reason ) {
        this.durationInMillis = durationInMillis;
        this.reason = reason;
    }


    public long getDurationInMillis() {
        return durationInMillis;
    }


    public String getReason() {
        return reason;
    }
}
