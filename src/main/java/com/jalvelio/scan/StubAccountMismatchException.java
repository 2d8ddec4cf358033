/*
 * IOException subclass carrying only a message; thrown by Stub.verifyAccount.
 */
package com.jalvelio.scan;

import java.io.IOException;

public class StubAccountMismatchException extends IOException {
    public StubAccountMismatchException(String message) {
        super(message);
    }
}
