package com.jalvelio.errors.win32;

/**
 * Thrown when the address of an exported function cannot be found in a loaded module; the message
 * carries the function name and the Win32 error code.
 */
public class GetProcessAddressException extends RuntimeException {

    /**
     * Unchecked, unlike the Win32IOException family, so callers need not declare it.
     */
    public GetProcessAddressException(final String message) {
        super(message);
    }
}
