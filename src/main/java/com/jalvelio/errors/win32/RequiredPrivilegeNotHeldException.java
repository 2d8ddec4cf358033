package com.jalvelio.errors.win32;

/**
 * ERROR_PRIVILEGE_NOT_HELD: a required privilege is not held by the client.
 */
public class RequiredPrivilegeNotHeldException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_PRIVILEGE_NOT_HELD; the file name is appended when
     * not null.
     */
    public RequiredPrivilegeNotHeldException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
