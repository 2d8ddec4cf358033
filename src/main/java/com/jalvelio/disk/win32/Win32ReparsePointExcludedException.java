package com.jalvelio.disk.win32;

import java.io.IOException;

/**
 * Exception that is thrown to notify that a reparse point should be excluded
 * from processing.
 *
 */
class Win32ReparsePointExcludedException extends IOException {

    /**
     * Constructs a {@link Win32ReparsePointExcludedException} with the specified detail message.
     * @param message The detail message (which is saved for later retrieval by the
     * {@link #getMessage()} method)
     */
    Win32ReparsePointExcludedException(String message) {
        // Subclassing IOException lets the exclusion travel through I/O call paths without new
        // checked exception types.
        super(message);
    }
}
