/*
 * Serves snapshot reads from an in-memory byte array with random access. An int cursor, set by
 * seek and advanced by each read, is copied into the wrapped ByteBuffer before every read, so a
 * seek does no work until the next read. A read past the end throws EOFException and leaves the
 * cursor unchanged.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArraySnapshotDataInput extends AbstractSnapshotDataInput
{
    private final ByteBuffer buffer;
    private int position;

    ByteArraySnapshotDataInput(byte[] data) {
        Preconditions.checkNotNull(data, "data");
        this.buffer = ByteBuffer.wrap(data);
    }

    @Override
    public long size() {
        return buffer.capacity();
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void seek(long position) {
        // Only the upper bound is checked here; a negative position, or one beyond the array
        // length, is rejected on the next read, when ByteBuffer.position throws
        // IllegalArgumentException.
        Preconditions.checkArgument(position <= Integer.MAX_VALUE, "position %s must be less than or equal to %s", position, Integer.MAX_VALUE);
        this.position = (int) position;
    }

    @Override
    public byte readInt8() throws IOException {
        buffer.position(position);
        if (!buffer.hasRemaining())
            throw new EOFException();
        byte result = buffer.get();
        position += 1;
        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        buffer.position(position);
        if (buffer.remaining() < length)
            throw new EOFException();
        buffer.get(data, 0, length);
        position += length;
    }

    @Override
    public void close() throws IOException {
    }
}
