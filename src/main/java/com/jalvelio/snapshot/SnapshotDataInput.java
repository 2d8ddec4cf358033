package com.jalvelio.snapshot;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Data input interface that closely matches that of {@link java.io.DataInput} but adds closing.
 */
public interface SnapshotDataInput extends Closeable {
    /**
     * Get the size of the input.
     */
    long size() throws IOException;

    /**
     * Get the current position of the reader
     *
     * @return the current position
     */
    long position();

    /**
     * Seek the provided position, relative to start of file.
     *
     * @param position the new position.
     */
    void seek(long position);

    /**
     * Reads a single signed byte
     */
    byte readInt8() throws IOException;

    /**
     * Reads a 2-byte signed short
     */
    short readInt16() throws IOException;

    /**
     * Reads a 4-byte signed integer
     */
    int readInt32() throws IOException;

    /**
     * Reads a 8-byte signed long
     */
    long readInt64() throws IOException;

    /**
     * Reads a 16-byte UUID
     */
    UUID readUuid() throws IOException;

    /**
     * Reads the whole provided {@param data} array fully.
     *
     * @throws EOFException on end of input
     */
    void readData(byte[] data) throws IOException;

    /**
     * Reads {@param length} bytes into the provided {@param data} array fully.
     *
     * @throws EOFException on end of input
     */
    void readData(byte[] data, int length) throws IOException;
}
