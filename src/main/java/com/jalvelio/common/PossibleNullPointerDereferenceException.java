package com.jalvelio.common;

/**
 * Thrown instead of going on with a value that turned out null where a value was required, naming
 * the variable.
 */
public class PossibleNullPointerDereferenceException extends IllegalStateException {
    public PossibleNullPointerDereferenceException(final String variableName) {
        // The message names only the variable, e.g. "Unexpected null value: path".
        super("Unexpected null value: " + variableName);
    }
}
