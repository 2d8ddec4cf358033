/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.jalvelio.service.network;

public class DuplicateNetworkShareException extends Exception {

    public DuplicateNetworkShareException(String msg) {
        super(msg);
    }
}
