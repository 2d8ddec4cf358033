package com.jalvelio.errors.win32;

/**
 * ERROR_INVALID_NAME: the file name, directory name or volume label syntax is incorrect.
 */
public class InvalidNameException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_INVALID_NAME; the file name is appended when not
     * null.
     */
    public InvalidNameException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
