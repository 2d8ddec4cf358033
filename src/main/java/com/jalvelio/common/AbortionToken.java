package com.jalvelio.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Asks a running backup to stop because of an error rather than a user or system cancellation.
 * The reason of the first abort is kept and handed to the exception the backup then throws.
 */
public class AbortionToken {

    private final AtomicReference<Throwable> reason = new AtomicReference<>();

    public void abort(final Throwable reason) {
        // Only the first abort is kept and later ones change nothing. A null reason becomes an
        // IllegalStateException, so isAborted still turns true.
        this.reason.compareAndSet(null, reason == null ? new IllegalStateException("Aborted") : reason);
    }

    public boolean isAborted() {
        return reason.get() != null;
    }

    /**
     * The reason given to the first abort, or null while not aborted.
     */
    public Throwable getReason() {
        return reason.get();
    }
}
