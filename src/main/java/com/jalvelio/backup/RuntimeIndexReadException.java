package com.jalvelio.backup;

import java.io.IOException;

/**
 * Signals that an {@code IOException} has been caught while reading an index.
 */
@SuppressWarnings("serial")
class RuntimeIndexReadException extends RuntimeException {
    /**
     * Initializes the exception with its cause. The cause is typically an {@code IOException} thrown during index reading.
     *
     * @param cause the index read cause.
     */
    public RuntimeIndexReadException(IOException cause) {
        // This wraps a checked read failure so it can pass through interfaces that do not declare
        // IOException; callers can unwrap it with getCause.
        super(cause);
    }
}
