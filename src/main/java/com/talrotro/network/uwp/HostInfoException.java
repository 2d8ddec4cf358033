package com.talrotro.network.uwp;

import java.io.IOException;

/**
 * Thrown if something goes wrong trying to retrieve information about network connections.
 */
public class HostInfoException extends IOException {

    /**
     * Construct a new exception.
     *
     * @param message message to supply with the exception.
     */
    HostInfoException(String message) {
        super(message);
    }
}
