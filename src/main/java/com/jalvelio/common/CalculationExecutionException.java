package com.jalvelio.common;

/**
 * A calculation (scan, backup, restore, size) failed; the cause says why.
 */
public class CalculationExecutionException extends Exception {
    public CalculationExecutionException(final Throwable cause) {
        // The cause's message becomes this message, and a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public CalculationExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
