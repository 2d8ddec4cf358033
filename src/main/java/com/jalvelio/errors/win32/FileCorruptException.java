package com.jalvelio.errors.win32;

/**
 * ERROR_FILE_CORRUPT or ERROR_DISK_CORRUPT: the file or the disk structure is corrupted and unreadable.
 */
public class FileCorruptException extends Win32IOException {

    /**
     * Keeps the error code, so callers can tell file corruption from disk corruption.
     */
    public FileCorruptException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
