package com.jalvelio.errors.win32;

/**
 * Thrown when a native library cannot be loaded; the message carries the library name and the
 * Win32 error code.
 */
public class LibraryNotLoadedException extends RuntimeException {

    /**
     * Unchecked, unlike the Win32IOException family, so callers need not declare it.
     */
    public LibraryNotLoadedException(final String message) {
        super(message);
    }
}
