package com.jalvelio.errors.win32;

/**
 * ERROR_DISK_FULL or ERROR_HANDLE_DISK_FULL: there is not enough space on the disk.
 */
public class DiskFullException extends Win32IOException {

    /**
     * Keeps the error code, so callers can tell which disk-full code was reported.
     */
    public DiskFullException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
