/*
 * Unchecked exception that can only wrap an InterruptedIOException, so an interruption can
 * propagate without checked declarations.
 */
package com.jalvelio.backup;

import java.io.InterruptedIOException;

public class EstimationInterruptedException extends RuntimeException {

    public EstimationInterruptedException(InterruptedIOException cause) {
        super(cause);
    }

    public EstimationInterruptedException(String message, InterruptedIOException cause) {
        super(message, cause);
    }
}
