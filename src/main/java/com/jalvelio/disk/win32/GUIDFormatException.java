/*
 * A checked exception for GUID text that fails to parse, which can wrap the original error.
 */
package com.jalvelio.disk.win32;

class GUIDFormatException extends Exception {
    GUIDFormatException(final String message) {
        super(message);
    }

    GUIDFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
