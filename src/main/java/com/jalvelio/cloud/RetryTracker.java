package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * Counts the retries of an operation against a fixed budget. {@link #acquire()} takes one retry
 * while any are left; {@link #reset()} gives the full budget back, for example once a transfer
 * made progress again.
 */
public class RetryTracker {

    private final int retryTotal;
    private int retryCount;

    public RetryTracker(int retryTotal) {
        // A total of 0 is allowed; acquire then always returns false.
        Preconditions.checkArgument(retryTotal >= 0, "retryTotal must not be negative: %s", retryTotal);
        this.retryTotal = retryTotal;
    }

    /**
     * Takes one retry from the budget.
     *
     * @return true when a retry was left and has been taken, false once the budget is spent.
     */
    public synchronized boolean acquire() {
        // Example with a total of 3: the first three calls return true with counts 1, 2, 3; the
        // fourth returns false and the count stays 3.
        if (retryCount >= retryTotal) {
            return false;
        }
        retryCount++;
        return true;
    }

    /**
     * Restores the full retry budget.
     */
    public synchronized void reset() {
        retryCount = 0;
    }

    /**
     * @return the number of retries taken since the last reset; the current attempt's number
     *         right after a successful {@link #acquire()}.
     */
    public synchronized int getRetryCount() {
        return retryCount;
    }

    /**
     * @return the number of retries allowed between resets.
     */
    public int getRetryTotal() {
        // Not synchronized, since the total is final and never changes.
        return retryTotal;
    }
}
