/*
 * Writes one footprint entry to a cache output. Hash bytes collect in a chunk buffer and are
 * flushed as framed chunks: type 0 raw, or type 1 LZ4 when that is smaller. The entry ends either
 * with an empty type 2 chunk written by close, or with a reference record from writeReference.
 * restart truncates back to the entry's start and rewrites its header; revert removes the entry.
 * After a reference is written, or after revert or close, the state rejects further footprints and
 * close writes nothing.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.lz4.Lz4Compression;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CacheEntryWriter implements Closeable
{
    private enum State
    {
        EXPECT_PROCESSING,
        DONE
    }

    private final int itemId;
    /**
     * Output offset where this entry begins; restart and revert truncate back to it.
     */
    private final long position;
    private final HashType hashType;
    private final int blockSize;
    private final ByteBuffer chunk;
    private final CacheDataOutput cacheDataOutput;
    private final Lz4Compression lz4;
    /**
     * When null, every chunk is written uncompressed; otherwise it receives LZ4 output for a full
     * chunk.
     */
    private final byte[] compressedData;

    private State state = State.EXPECT_PROCESSING;

    CacheEntryWriter(
            int itemId,
            long position,
            HashType hashType,
            int blockSize,
            ByteBuffer chunk,
            CacheDataOutput cacheDataOutput,
            Lz4Compression lz4,
            byte[] compressedData)
    {
        this.itemId = itemId;
        this.position = position;
        this.hashType = hashType;
        this.blockSize = blockSize;
        this.chunk = chunk;
        this.cacheDataOutput = cacheDataOutput;
        this.lz4 = lz4;
        this.compressedData = compressedData;

        // Clearing empties a buffer that may hold data from earlier use: position 0, limit at
        // capacity.
        chunk.clear();
    }

    int getItemId()
    {
        return itemId;
    }

    public long getPosition()
    {
        return position;
    }

    private void writeChunk() throws IOException
    {
        // Skipping an empty buffer matters because a zero-length data chunk would read back as no
        // bytes, which readers take as the end of the entry.
        if (chunk.position() == 0)
        {
            return;
        }

        if (compressedData == null)
        {
            writeFootprintsUncompressedChunk(chunk.array(), chunk.position());
            chunk.clear();
            return;
        }

        int compressedSize = lz4.compress(
                chunk.array(), 0, chunk.position(),
                compressedData, 0);
        // If compression does not shrink the data, for example 4096 bytes becoming 4100, the raw
        // bytes are written; this also keeps the reader's compressedSize < uncompressedSize check
        // true.
        if (compressedSize >= chunk.position())
        {
           writeFootprintsUncompressedChunk(chunk.array(), chunk.position());
        }
        else
        {
           writeFootprintsCompressedChunk(
                   compressedData, chunk.position(), compressedSize);
        }

        chunk.clear();
    }

    private void writeFootprintsUncompressedChunk(byte[] uncompressedData, int uncompressedSize) throws IOException
    {
        cacheDataOutput.writeInt8((byte) 0);
        cacheDataOutput.writeInt32(uncompressedSize);

        cacheDataOutput.writeData(uncompressedData, uncompressedSize);
    }

    private void writeFootprintsCompressedChunk(byte[] compressedData, int uncompressedSize, int compressedSize) throws IOException
    {
        cacheDataOutput.writeInt8((byte) 1);
        cacheDataOutput.writeInt32(uncompressedSize);
        cacheDataOutput.writeInt32(compressedSize);

        cacheDataOutput.writeData(compressedData, compressedSize);
    }

    public void writeFootprint(Hash hash) throws IOException
    {
        Preconditions.checkState(state == State.EXPECT_PROCESSING, "processing expected, but state is %s", state);
        Preconditions.checkArgument(hash.getType() == hashType,
            "hash type %s expected, but it is %s",
                hashType, hash.getType());

        // Flushing happens only once the buffer is full, so the last partial chunk is written by
        // close.
        if (!chunk.hasRemaining())
        {
            writeChunk();
        }
        chunk.put(hash.getData());
    }

    public void writeReference(long cacheReferencePosition) throws IOException
    {
        Preconditions.checkState(state == State.EXPECT_PROCESSING, "processing expected, but state is %s", state);

        // Record layout: type 2, item id, then the int64 offset of the referenced entry. Buffered
        // footprints are not flushed, and DONE makes close write nothing more.
        cacheDataOutput.writeInt8((byte) 2);
        cacheDataOutput.writeInt32(getItemId());
        cacheDataOutput.writeInt64(cacheReferencePosition);

        state = State.DONE;
    }

    /**
     * Drops buffered footprints, truncates to the entry start and writes the header in the layout
     * CacheReader parses (type 0, item id, hash type, block size). Footprints are then accepted
     * again, even after DONE.
     */
    public void restart() throws IOException
    {
        chunk.clear();
        cacheDataOutput.truncate(getPosition());
        cacheDataOutput.writeInt8((byte) 0);
        cacheDataOutput.writeInt32(getItemId());
        cacheDataOutput.writeHashType(hashType);
        cacheDataOutput.writeInt32(blockSize);
        state = State.EXPECT_PROCESSING;
    }

    /**
     * Truncates rather than repositions, so everything after the given offset is discarded.
     */
    public void seek(long position) throws IOException
    {
        cacheDataOutput.truncate(position);
    }

    public void revert() throws IOException
    {
        cacheDataOutput.truncate(getPosition());
        state = State.DONE;
    }

    @Override
    public void close() throws IOException
    {
        if (state == State.DONE)
        {
            return;
        }
        state = State.DONE;

        // Flush buffered footprints first, then write the empty type 2 chunk that ends the entry's
        // chunk list.
        writeChunk();
        cacheDataOutput.writeInt8((byte) 2);
    }
}
