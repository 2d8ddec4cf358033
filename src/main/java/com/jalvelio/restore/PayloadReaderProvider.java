package com.jalvelio.restore;

import com.jalvelio.snapshot.PayloadReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Closing releases the readers it has provided.
 */
public interface PayloadReaderProvider extends Closeable {
    boolean isOpen();

    /**
     * Opens a reader at the given data-pack position and payload offset.
     */
    PayloadReader from(int dpackCount, long dpackAddress, long payloadOffset) throws IOException;

    void closed() throws InterruptedIOException;
}
