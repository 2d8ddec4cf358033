/*
 * Pairs a progress snapshot with whether its accumulator was pending, busy or done when
 * ProgressTracker built it.
 */
package com.jalvelio;

public class ProgressWithStatus<P> {

    private final Status status;
    private final P progress;

    public enum Status {
        PENDING, BUSY, DONE
    }

    public ProgressWithStatus(Status status, P progress) {
        this.status = status;
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public P getProgress() {
        return progress;
    }
}
