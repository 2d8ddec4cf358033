/*
 * Writes a cache file to a CacheDataOutput in a fixed order: a header holding the magic, version
 * and index id, then entries each opened by a 0 marker byte, then a 1 byte that ends the entry
 * list. The State enum enforces the call order writeHeader, createEntryWriter any number of times,
 * writeEndOfEntries, close, and out-of-order calls fail with IllegalStateException. Every returned
 * CacheEntryWriter gets the same chunk buffer, output, compressor and compressed-data array.
 */
package com.jalvelio.cache;

import com.jalvelio.common.Memory;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.lz4.Lz4Compression;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheWriter implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheWriter.class);

    private final CacheDataOutput output;
    private final Lz4Compression lz4;
    private final ByteBuffer chunk;
    private final byte[] compressedData;

    private State state;

    private enum State {
        EXPECT_HEADER,
        EXPECT_ENTRIES,
        EXPECT_CLOSE,
        DONE
    }

    private static final int CACHE_VERSION = 9;

    public CacheWriter(CacheDataOutput output) {
        this(output, true);
    }

    public CacheWriter(CacheDataOutput output, boolean compressionEnabled) {
        state = State.EXPECT_HEADER;
        Preconditions.checkNotNull(output, "output");
        this.output = output;
        // A null lz4 means compression is off, and createCompressedDataBuffer reads this field, so
        // it must be assigned before that call.
        lz4 = compressionEnabled ? new Lz4Compression() : null;
        chunk = ByteBuffer.allocate(65536);
        compressedData = createCompressedDataBuffer(65536);
    }

    private byte[] createCompressedDataBuffer(int chunkSize) {
        // Sized to lz4's maximum compressed size for one 65536-byte chunk, or null when
        // compression is off.
        return lz4 == null ? null : Memory.newByteArray(lz4.getMaxCompressedSize(chunkSize));
    }

    public void writeHeader(CacheHeader header) throws IOException {
        Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER, state);
        CacheHeader persisted = header.persisted(CACHE_VERSION);
        // file magic
        output.writeInt64(CacheHeader.CACHE_MAGIC);
        output.writeInt32(persisted.getVersion());
        output.writeUuid(persisted.getIndexId());
        state = State.EXPECT_ENTRIES;
    }

    public CacheEntryWriter createEntryWriter(int itemId,
    HashType hashType,
    int blockSize) throws IOException {
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);

        return startFootprintCacheEntry(itemId, hashType, blockSize);
    }

    private CacheEntryWriter startFootprintCacheEntry(int itemId,
    HashType hashType,
    int blockSize) throws IOException {
        // The position is taken before the marker byte, so the entry writer knows where its entry
        // starts.
        long position = output.position();
        // Marker 0 means another entry follows, while writeEndOfEntries writes 1 instead.
        output.writeInt8((byte) 0);
        output.writeInt32(itemId);
        output.writeHashType(hashType);
        output.writeInt32(blockSize);
        return new CacheEntryWriter(itemId, position, hashType, blockSize, chunk, output, lz4, compressedData);
    }

    public void writeEndOfEntries() throws IOException {
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        output.writeInt8((byte) 1);
        state = State.EXPECT_CLOSE;
    }

    @Override
    public void close() throws IOException {
        if (state == State.DONE) {
            return;
        }
        LOGGER.debug("Closing cache writer");
        try {
            // The output is closed even if the state check below fails, and finally sets DONE so a
            // second close returns at once.
            output.close();
            // Closing before writeEndOfEntries throws here, after the output has already been
            // closed.
            Preconditions.checkState(state == State.EXPECT_CLOSE, "%s expected, but state was %s", State.EXPECT_CLOSE, state);
        } finally {
            state = State.DONE;
        }
    }
}
