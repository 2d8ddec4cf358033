/*
 * Reads one payload entry, starting from its header. Chunks are read either directly into a
 * caller-supplied ByteBuffer or lazily, so that each chunk can be read or skipped. The interface
 * is Closeable, so it can be used in try-with-resources.
 */
package com.jalvelio.payload;

import com.jalvelio.datapack.compression.Chunk;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface PayloadEntryReader extends Closeable {

    PayloadEntryHeader header();

    LazyChunk readLazyChunk() throws IOException;

    Chunk readChunk(ByteBuffer data) throws IOException;

    void revert();

    void consumeFully() throws IOException;

    long getReadLength();

    @Override
    void close() throws IOException;
}
