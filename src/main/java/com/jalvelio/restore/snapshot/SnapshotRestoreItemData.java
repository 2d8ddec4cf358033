/*
 * Adapts a payload entry reader to restore item data and turns the reader's exceptions into
 * restore exceptions. Any failure in readChunk, consumeFully or close sets a shared failed flag
 * before the exception is rethrown or logged. InterruptedIOException is rethrown unchanged on
 * every path, so callers can stop on interruption. close reads on that flag: it drains the rest of
 * the entry only while nothing has failed, then closes the reader, and it logs other failures at
 * debug level instead of throwing them.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.datapack.compression.CorruptDataException;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataCorruptedException;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore data of one item, read from a payload entry. Closing reads the rest of the entry, so the
 * payload behind it is positioned after the entry; after a failed read the entry is left as it is
 * and the data reports {@link #isFailed() failed}.
 */
public class SnapshotRestoreItemData implements RestoreItemData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotRestoreItemData.class);

    private final PayloadEntryReader reader;
    /**
     * Set on any read, drain or close failure and never cleared.
     */
    private boolean failed;

    public SnapshotRestoreItemData(PayloadEntryReader reader) {
        this.reader = Preconditions.checkNotNull(reader, "reader");
    }

    /**
     * Tells whether reading the entry failed, leaving the payload behind it at an unknown position.
     */
    public boolean isFailed() {
        return failed;
    }

    @Override
    public Chunk readChunk(ByteBuffer target) throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataCorruptedException {
        try {
            return reader.readChunk(target);
        } catch (InterruptedIOException ex) {
            failed = true;
            throw ex;
        } catch (CorruptDataException ex) {
            failed = true;
            throw new RestoreItemDataCorruptedException(new IOException(ex));
        } catch (IOException ex) {
            failed = true;
            throw new RestoreItemDataReadException(ex);
        }
    }

    @Override
    public PayloadEntryHeader header() {
        return reader.header();
    }

    @Override
    public void consumeFully() throws InterruptedIOException, RestoreItemDataReadException {
        try {
            reader.consumeFully();
        } catch (InterruptedIOException ex) {
            failed = true;
            throw ex;
        } catch (IOException ex) {
            failed = true;
            throw new RestoreItemDataReadException(ex);
        } catch (CorruptDataException ex) {
            failed = true;
            throw new RestoreItemDataReadException(new IOException(ex));
        }
    }

    @Override
    public long getReadLength() {
        return reader.getReadLength();
    }

    @Override
    public void close() throws InterruptedIOException {
        // Draining is skipped after a failure because the reader's position inside the entry is
        // then unknown.
        if (!failed) {
            try {
                reader.consumeFully();
            } catch (InterruptedIOException ex) {
                failed = true;
                throw ex;
            } catch (IOException | CorruptDataException ex) {
                failed = true;
                LOGGER.debug("Failed to read the rest of payload entry {}", reader.header().getItemId(), ex);
            }
        }
        try {
            reader.close();
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException | IllegalStateException ex) {
            failed = true;
            LOGGER.debug("Failed to close payload entry {}", reader.header().getItemId(), ex);
        }
    }
}
