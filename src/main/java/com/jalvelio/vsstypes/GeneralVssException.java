package com.jalvelio.vsstypes;

/**
 * Base of the unchecked exceptions raised while VSS metadata is read, modelled or turned into a
 * file selection (offline writers, unsupported features, unreadable metadata).
 */
public class GeneralVssException extends RuntimeException {

    /**
     * These exceptions are unchecked, so callers of the metadata interfaces need not declare them.
     */
    public GeneralVssException(final String message) {
        super(message);
    }

    public GeneralVssException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
