/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.jalvelio.service.network;

public class InvalidNetworkPathException extends Exception {
    public InvalidNetworkPathException(String msg) {
        super(msg);
    }
}
