/*
 * Checked exception that TransportKeyProvider may throw when it cannot supply a key.
 */
package com.jalvelio;

public class TransportKeyException extends Exception {

    public TransportKeyException(String message) {
        super(message);
    }
}
