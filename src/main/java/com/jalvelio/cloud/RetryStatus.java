package com.jalvelio.cloud;

/**
 * Shared view of whether the work of a task is currently waiting to retry, and how long the
 * wait has left, so progress can show "retrying in N seconds". Several threads of one task may
 * wait at once; the status shows retrying while any of them waits.
 */
public class RetryStatus {

    /**
     * Number of waits in progress; threads that wait at the same time share this count.
     */
    private int waiting;
    /**
     * Absolute wall-clock time of the retry; all waiters share one value, so the last call to
     * setRetryDelayInMillis wins.
     */
    private long retryAtMillis;

    /**
     * Marks the start of a wait before a retry.
     */
    public synchronized void waitingForRetry() {
        waiting++;
    }

    /**
     * Marks the end of a wait started with {@link #waitingForRetry()}.
     */
    public synchronized void continueAfterRetry() {
        // A continue without a matching wait is ignored, so the count never drops below 0.
        if (waiting > 0) {
            waiting--;
        }
    }

    /**
     * Records the length of the current wait.
     *
     * @param retryDelayInMillis how long the wait lasts.
     * @param nowInMillis        the wall-clock time the wait started at.
     */
    public synchronized void setRetryDelayInMillis(long retryDelayInMillis, long nowInMillis) {
        // A negative delay counts as 0. Example: a delay of 5000 at now 1000 gives a retry at
        // 6000.
        this.retryAtMillis = nowInMillis + Math.max(0L, retryDelayInMillis);
    }

    /**
     * @return true while at least one wait is in progress.
     */
    public synchronized boolean isRetrying() {
        return waiting > 0;
    }

    /**
     * @return the milliseconds left until the retry, 0 when the wait is over.
     */
    public synchronized long getRetryDelayInMillis() {
        // Computed against the current clock; before any delay is set, this returns 0.
        return Math.max(0L, retryAtMillis - System.currentTimeMillis());
    }
}
