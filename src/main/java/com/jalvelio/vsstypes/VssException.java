package com.jalvelio.vsstypes;

/**
 * A failed VSS api call. The message names the function, its HRESULT and the reason.
 */
public class VssException extends RuntimeException {

    /**
     * This exception is unchecked. Retryable failures use the subclass VssRetryException.
     */
    public VssException(final String message) {
        super(message);
    }

    public VssException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
