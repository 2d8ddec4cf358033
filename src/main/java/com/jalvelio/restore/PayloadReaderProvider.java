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
     * Gives a payload reader for the item id, total size and first item offset that the caller
     * looks up.
     */
    PayloadReader from(int id, long totalSize, long firstItemOffset) throws IOException;

    void closed() throws InterruptedIOException;
}
