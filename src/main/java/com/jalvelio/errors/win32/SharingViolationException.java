package com.jalvelio.errors.win32;

/**
 * ERROR_SHARING_VIOLATION: another process has the file open without sharing the requested access.
 */
public class SharingViolationException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_SHARING_VIOLATION; the file name is appended when not
     * null.
     */
    public SharingViolationException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
