/*
 * Unchecked exception that wraps an underlying cause with a message; callers need not declare it.
 */
package com.jalvelio.service.locations;

public class FatalMoveLocationsException extends RuntimeException {
    public FatalMoveLocationsException(String message, Throwable cause) {
        super(message, cause);
    }
}
