package com.jalvelio.errors.win32;

/**
 * ERROR_NETNAME_DELETED: the specified network name is no longer available.
 */
public class NetworkNameUnavailableException extends Win32IOException {

    /**
     * Win32Errors builds this only for ERROR_NETNAME_DELETED; the file name is appended when not
     * null.
     */
    public NetworkNameUnavailableException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
