/*
 * Wraps a failure to create a payload writer as an IOException.
 */
package com.jalvelio.backup.snapshot;

import java.io.IOException;

class PayloadWriterCreationException extends IOException {
    PayloadWriterCreationException(Exception e) {
        super(e);
    }
}
