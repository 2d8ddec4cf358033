/*
 * Wraps the entry reader for a referenced item so its header reports the caller's item id and so
 * closing it moves the shared input to a chosen position. Chunk reads and consumption pass
 * straight to the delegate; close seeks to the next entry by default, or back to the entry start
 * after revert().
 */
package com.jalvelio.snapshot;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.LazyChunk;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

class ReferencedPayloadEntryReader implements PayloadEntryReader {

    private final long entryPosition;
    private final SnapshotDataInput input;
    private final long nextEntryPosition;
    private final int itemId;
    private final PayloadEntryReader delegate;
    private long closePosition; // position to seek to on close: next entry after header(), entry start after revert()

    ReferencedPayloadEntryReader(long entryPosition, long nextEntryPosition, SnapshotDataInput input, int itemId, PayloadEntryReader delegate) {
        Preconditions.checkNotNull(input, "input");
        Preconditions.checkNotNull(delegate, "delegate");
        this.entryPosition = entryPosition;
        this.input = input;
        this.nextEntryPosition = nextEntryPosition;
        this.closePosition = nextEntryPosition;
        this.itemId = itemId;
        this.delegate = delegate;
    }

    @Override
    public PayloadEntryHeader header() {
        // Reset here so a header read after revert() again closes at the next entry.
        closePosition = nextEntryPosition;
        // The delegate header's item id is replaced by the referencing item id.
        return delegate.header().itemId(itemId);
    }

    @Override
    public LazyChunk readLazyChunk() throws IOException {
        return delegate.readLazyChunk();
    }

    @Override
    public Chunk readChunk(ByteBuffer output) throws IOException {
        return delegate.readChunk(output);
    }

    @Override
    public void revert() {
        // Closing then leaves the input at this entry's start so it can be read again.
        closePosition = entryPosition;
        delegate.revert();
    }

    @Override
    public void consumeFully() throws IOException {
        delegate.consumeFully();
    }

    @Override
    public long getReadLength() {
        return delegate.getReadLength();
    }

    @Override
    public void close() throws IOException {
        // The seek runs in finally, so the input is repositioned even if closing the delegate
        // throws.
        try {
            delegate.close();
        } finally {
            input.seek(closePosition);
        }
    }
}
