/*
 * Unchecked wrapper for restore failures, built from a message or from an I/O exception kept as
 * the cause.
 */
package com.jalvelio.restore;

import java.io.IOException;

public class PayloadRestoreException extends RuntimeException {
    public PayloadRestoreException(String message) {
        super(message);
    }

    public PayloadRestoreException(IOException ex) {
        super(ex);
    }
}
