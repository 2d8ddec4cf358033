package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Big-endian reader for the cache file format, with random access through seek.
 */
public interface CacheDataInput extends Closeable
{
    long position();

    void seek(long position);

    byte readInt8() throws IOException;

    int readInt32() throws IOException;

    long readInt64() throws IOException;

    UUID readUuid() throws IOException;

    HashType readHashType() throws IOException;

    /**
     * Reads the next chunk from the underlying stream into the given buffer,
     * or into a larger new one if needed, and returns that buffer.
     * For a chunk with data, chunk.position() is set to the data size.
     * For an empty chunk, chunk.limit() is set to zero.
     *
     * @param chunk The chunk buffer to fill
     * @return The filled chunk buffer
     */
    ByteBuffer readChunk(ByteBuffer chunk) throws IOException;
}
