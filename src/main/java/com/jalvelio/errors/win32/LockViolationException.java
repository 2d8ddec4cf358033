package com.jalvelio.errors.win32;

/**
 * ERROR_LOCK_VIOLATION: another process has locked a portion of the file.
 */
public class LockViolationException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_LOCK_VIOLATION; the file name is appended when not
     * null.
     */
    public LockViolationException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
