/*
 * Package-private IOException subtype that carries only a message string.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;

class BadInstantDataStubException extends IOException {
    BadInstantDataStubException(String message) {
        super(message);
    }
}
