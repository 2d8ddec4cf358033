package com.jalvelio.errors.win32;

/**
 * ERROR_NOT_A_REPARSE_POINT: the file or directory is not a reparse point.
 */
public class ReparsePointNotFoundException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_NOT_A_REPARSE_POINT; the file name is appended when
     * not null.
     */
    public ReparsePointNotFoundException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
