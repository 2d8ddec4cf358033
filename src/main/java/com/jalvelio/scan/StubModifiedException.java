/*
 * IOException subclass carrying only a message; thrown by Stub.verifyNotModified.
 */
package com.jalvelio.scan;

import java.io.IOException;

public class StubModifiedException extends IOException {
    public StubModifiedException(String message) {
        super(message);
    }
}
