package com.jalvelio.restore;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.PayloadEntryHeader;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * Compressed payload stream for a single item; must be closed after use.
 */
public interface RestoreItemData extends AutoCloseable {

    /**
     * Reads a chunk from the data stream.
     * 
     * @param target input buffer
     * @return read chunk
     * 
     * @throws InterruptedIOException once interruption is detected
     * @throws RestoreItemDataReadException if data could not be read
     * @throws RestoreItemDataCorruptedException if data could not decoded
     */
    Chunk readChunk(ByteBuffer target)
            throws InterruptedIOException, RestoreItemDataReadException,
            RestoreItemDataCorruptedException;

    /**
     * Header of the payload data.
     */
    PayloadEntryHeader header();

    /**
     * Consumes all remaining data bytes, making sure, the compression stream is validated
     * 
     * @throws InterruptedIOException once interruption is detected
     * @throws RestoreItemDataReadException if data could not be read
     */
    void consumeFully() throws InterruptedIOException, RestoreItemDataReadException;

    /**
     * Computes compressed length of the payload data. Must be available only after data is read,
     * i.e. after {@link #consumeFully()} or the last {@link #readChunk(ByteBuffer)} call
     */
    long getReadLength();

    @Override
    void close() throws InterruptedIOException;

}
