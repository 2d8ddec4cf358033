/*
 * Unchecked exception pairing a message with the underlying failure cause.
 */
package com.jalvelio.network;

@SuppressWarnings("serial")
class WriteException extends RuntimeException {

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
