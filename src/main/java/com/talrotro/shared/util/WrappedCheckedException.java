package com.talrotro.shared.util;

/**
 * Carries a checked exception through code that only lets unchecked ones pass (stream lambdas,
 * Runnable); the checked exception is the cause, to be taken out again by the caller.
 */
public class WrappedCheckedException extends RuntimeException {
    public WrappedCheckedException(final Throwable cause) {
        // The cause's toString becomes the message, so logs show its type and text. A null cause
        // gives a null message.
        super(cause == null ? null : cause.toString(), cause);
    }
}
