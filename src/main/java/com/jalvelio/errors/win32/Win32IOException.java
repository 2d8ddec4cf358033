package com.jalvelio.errors.win32;

import java.io.IOException;

/**
 * An I/O error reported by a Win32 or NT call on a file. The message holds the interpreted error;
 * the file name and, where known, the Win32 error code are kept for callers.
 */
public class Win32IOException extends IOException {

    private final String fileName;
    private final int errorCode;

    public Win32IOException(final String message, final String fileName) {
        this(message, fileName, 0);
    }

    public Win32IOException(final String message, final String fileName, final int errorCode) {
        // For example, message "open file failed: R (2)" with file "a.txt" gives "open file
        // failed: R (2): a.txt". A null file name leaves the message unchanged.
        super(fileName == null ? message : message + ": " + fileName);
        this.fileName = fileName;
        this.errorCode = errorCode;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The Win32 error code, or 0 when the exception was made from a message only.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
