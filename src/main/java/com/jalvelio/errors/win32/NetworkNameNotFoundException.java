package com.jalvelio.errors.win32;

/**
 * ERROR_BAD_NET_NAME or ERROR_BAD_NETPATH: the network name or path cannot be found.
 */
public class NetworkNameNotFoundException extends Win32IOException {

    /**
     * Keeps the error code, so callers can tell a bad name from a bad path.
     */
    public NetworkNameNotFoundException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
