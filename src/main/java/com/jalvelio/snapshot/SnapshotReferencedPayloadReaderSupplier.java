/*
 * Gives a reader of referenced payload entries and closes it on close.
 */
package com.jalvelio.snapshot;

import java.io.Closeable;
import java.io.IOException;

public interface SnapshotReferencedPayloadReaderSupplier extends Closeable {
    SnapshotReferencedPayloadReader get() throws IOException;
}
