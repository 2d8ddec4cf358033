/*
 * A checked exception for a failed payload; each constructor passes its arguments unchanged to the
 * matching Exception constructor, so callers must catch or declare it.
 */
package com.jalvelio.cloud.backuppayload.oio;

/**
 * Exception class used internally for propagating a payload failure to the invoker.
 */
class PayloadFailedException extends Exception {
    PayloadFailedException() {
    }

    PayloadFailedException(String message) {
        super(message);
    }

    PayloadFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    PayloadFailedException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips filling in the stack trace, and false for
     * enableSuppression makes addSuppressed ignore added exceptions.
     */
    PayloadFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
