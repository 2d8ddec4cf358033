package com.jalvelio.restore;

import com.jalvelio.common.Thumbprint;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Provides data for restore items
 */
public interface RestoreItemDataLookup extends Closeable {

    /**
     * Lookup with no data at all: mapping returns the same id, and every get throws missing.
     */
    RestoreItemDataLookup ALL_MISSING = new RestoreItemDataLookup() {

        @Override
        public boolean isOpen() {
            return true;
        }

        // Identity mapping, since there is no storage to translate ids against.
        @Override
        public int map(int itemId, Thumbprint thumbprint) {
            return itemId;
        }

        @Override
        public RestoreItemData get(int id, Thumbprint thumbprint, long totalSize, long itemOffset)
                throws InterruptedIOException,
                RestoreItemDataReadException, RestoreItemDataMissingException {
            throw new RestoreItemDataMissingException();
        }

        // Nothing to release, and isOpen stays true even after close.
        @Override
        public void close() throws IOException {}
    };

    boolean isOpen();

    /**
     * Maps transferred item id to item id which can be used in subsequent calls to
     * {@link #get(int, Thumbprint, long, long)}.
     * 
     * @param itemId id of item as it was written as index entry
     * @param entryThumbprint thumbprint of item
     * @return id which can be used in the subsequent call to the
     *         {@link #get(int, Thumbprint, long, long)}
     * @throws InterruptedIOException once interruption is detected
     * @throws RestoreItemDataReadException if the data could not be read
     * @throws RestoreItemDataMissingException if the data could not be retrieved
     */
    int map(int itemId, Thumbprint entryThumbprint) throws InterruptedIOException,
            RestoreItemDataReadException, RestoreItemDataMissingException;

    /**
     * Provides data for item id or throws {@link RestoreItemDataMissingException} if the item is
     * missing.
     * 
     * @param id an id returned from {@link #map(int, Thumbprint)}
     * @param entryThumbprint thumbprint of the item, which data was previously mapped using
     *        {@link #map(int, Thumbprint)}
     * @param totalSize all bytes to be processed, which includes skipped items
     * @param itemOffset total bytes processed so far (without skipped bytes)
     * @return restore data for the id
     */
    RestoreItemData get(int id, Thumbprint entryThumbprint, long totalSize, long itemOffset)
            throws InterruptedIOException,
            RestoreItemDataReadException, RestoreItemDataMissingException;

}
