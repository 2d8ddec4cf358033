package com.jalvelio.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Records that a non-critical output failed, so the work can go on without it. The first failure
 * is kept as the cause; later ones are added to it as suppressed.
 */
public class FailureToken {
    private static final Logger LOGGER = LoggerFactory.getLogger(FailureToken.class);

    /**
     * A token that never fails: failures handed to it are only logged.
     */
    public static final FailureToken DISABLED = new FailureToken() {
        // Overridden so this shared instance never records a failure and isFailed stays false.
        @Override
        public void fail(final Throwable cause) {
            LOGGER.debug("Failure ignored by disabled failure token", cause);
        }
    };

    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    public void fail(final Throwable cause) {
        // A null cause is replaced so the token still turns failed.
        final Throwable reason = cause == null ? new IllegalStateException("Failed without a cause") : cause;
        if (failure.compareAndSet(null, reason)) {
            // Only the first failure is logged as a warning; later ones are only attached as
            // suppressed.
            LOGGER.warn("Non-critical output failed: {}", reason.toString());
        } else {
            // The compareAndSet failed, so a first failure is already set and get returns it.
            final Throwable first = failure.get();
            // Skips the same throwable reported twice, which addSuppressed would reject.
            if (first != reason) {
                first.addSuppressed(reason);
            }
        }
    }

    public boolean isFailed() {
        return failure.get() != null;
    }

    /**
     * The first failure recorded, empty while the token has not failed.
     */
    public Optional<Throwable> getFailure() {
        return Optional.ofNullable(failure.get());
    }
}
