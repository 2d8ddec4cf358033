/*
 * Reports whether more than a fixed number of milliseconds has passed since a start timestamp,
 * which reset moves to the current time. The timestamp is an AtomicLong, so reset and expired can
 * be called from different threads.
 */
package com.jalvelio.common;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

public class TimeoutTimer {

    /**
     * Never expires, whatever timeout it was built with.
     */
    public static final TimeoutTimer DISABLED = new TimeoutTimer(Integer.MAX_VALUE) {
        @Override
        public boolean expired() {
            return false;
        }
    };

    private final long timeoutInMillis;
    private final AtomicLong timestampInMillis = new AtomicLong();

    public TimeoutTimer(final Duration timeoutDuration) {
        this(timeoutDuration.toMillis());
    }

    public TimeoutTimer(final long timeoutInMillis) {
        this(timeoutInMillis, System.currentTimeMillis());
    }

    /**
     * initialTimestamp is in System.currentTimeMillis terms; a negative timeout throws
     * IllegalArgumentException.
     */
    public TimeoutTimer(final long timeoutInMillis, final long initialTimestamp) {
        Preconditions.checkArgument(timeoutInMillis >= 0, "timeoutInMillis %s must be non-negative", timeoutInMillis);
        this.timeoutInMillis = timeoutInMillis;
        this.timestampInMillis.set(initialTimestamp);
    }

    public long getTimeoutInMillis() {
        return timeoutInMillis;
    }

    public boolean expired() {
        // The comparison is strictly greater: with a 1000 ms timeout reset at 5000, the timer is
        // not expired at 6000 but is at 6001.
        return System.currentTimeMillis() - timestampInMillis.get() > timeoutInMillis;
    }

    public void reset() {
        timestampInMillis.set(System.currentTimeMillis());
    }
}
