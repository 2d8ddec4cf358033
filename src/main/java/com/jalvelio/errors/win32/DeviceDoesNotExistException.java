package com.jalvelio.errors.win32;

/**
 * ERROR_DEV_NOT_EXIST or ERROR_NO_SUCH_DEVICE: the network resource or device does not exist or is no longer available.
 */
public class DeviceDoesNotExistException extends Win32IOException {

    /**
     * Keeps the error code, so callers can tell which of the two codes was reported.
     */
    public DeviceDoesNotExistException(final String message, final String fileName, final int errorCode) {
        super(message, fileName, errorCode);
    }
}
