package com.jalvelio.snapshot;

import com.jalvelio.common.channel.DataOutput;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Sequential writer over which the payload format is built; position() gives the offset used to
 * compute entry locations.
 */
public interface SnapshotDataOutput extends Closeable, DataOutput {
    /**
     * Retrieves the current virtual cursor position.
     *
     * @return Current position.
     */
    long position();

    /**
     * Tells whether truncation of the output is supported.
     *
     * @return {@code true} if truncation is supported.
     */
    boolean isTruncateSupported();

    /**
     * Perform a virtual truncate at the provided position.
     *
     * @param size Size/position to truncate to.
     * @throws IOException on IO error.
     */
    void truncate(long size) throws IOException;


    /**
     * Writes a single signed byte
     */
    void writeInt8(byte value) throws IOException;

    /**
     * Writes a 2-byte signed short
     */
    void writeInt16(short value) throws IOException;

    /**
     * Writes a 4-byte signed integer
     */
    void writeInt32(int value) throws IOException;

    /**
     * Writes a 8-byte signed long
     */
    void writeInt64(long value) throws IOException;

    /**
     * Writes a 16-byte UUID
     */
    void writeUuid(UUID uuid) throws IOException;

    /**
     * Writes the provided {@param data} to the output fully.
     */
    void writeData(byte[] data) throws IOException;

    /**
     * Writes {@param length} bytes of the provided {@param data} to the output fully.
     */
    void writeData(byte[] data, int length) throws IOException;

    /**
     * Flushes all buffered written data.
     */
    void flush() throws IOException;
}
