package com.jalvelio.errors.win32;

/**
 * ERROR_USER_MAPPED_FILE: the operation cannot be performed on a file with a user-mapped section open.
 */
public class UserMappedFileException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_USER_MAPPED_FILE; the file name is appended when not
     * null.
     */
    public UserMappedFileException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
