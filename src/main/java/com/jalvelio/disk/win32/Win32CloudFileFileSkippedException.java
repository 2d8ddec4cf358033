package com.jalvelio.disk.win32;

import java.io.IOException;

/**
 * This exception will be thrown if a cloud file is skipped.
 */
public class Win32CloudFileFileSkippedException extends IOException {

    /**
     * A subtype of IOException so that callers can tell skipped cloud files apart from real I/O
     * failures.
     */
    Win32CloudFileFileSkippedException(String message) {
        super(message);
    }
}
