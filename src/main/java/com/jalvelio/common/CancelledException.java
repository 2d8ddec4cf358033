package com.jalvelio.common;

/**
 * Unchecked signal that an operation stopped because its {@link CancellationToken} was cancelled.
 */
public class CancelledException extends RuntimeException {
    public CancelledException() {
        super("Cancelled");
    }

    public CancelledException(final CancellationSource source) {
        // A null source gives plain "Cancelled", the same as the no-argument constructor.
        super(source == null ? "Cancelled" : "Cancelled by " + source.toValue());
    }
}
