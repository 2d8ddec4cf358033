/*
 * Serves CacheDataInput from an in-memory array, keeping its own read offset rather than the
 * ByteBuffer's position. seek only records that offset, and each read first moves the buffer there
 * before copying. Reads past the end throw EOFException; close does nothing.
 */
package com.jalvelio.cache;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayCacheDataInput extends AbstractCacheDataInput
{
    private final ByteBuffer buffer;

    private int position;

    public ByteArrayCacheDataInput(byte[] data)
    {
        this(data, true);
    }

    public ByteArrayCacheDataInput(byte[] data, boolean lz4Enabled)
    {
        super(lz4Enabled);

        Preconditions.checkNotNull(data, "data");

        this.buffer = ByteBuffer.wrap(data);
    }

    @Override
    public long position()
    {
        return position;
    }

    @Override
    public void seek(long position)
    {
        // Only the upper bound is checked; a negative position is accepted here and fails at the
        // next read, when ByteBuffer.position rejects it.
        Preconditions.checkArgument(position <= Integer.MAX_VALUE,
                "position %s must be less than or equal to %s",
                    position, Integer.MAX_VALUE);

        this.position = (int) position;
    }

    @Override
    public byte readInt8() throws IOException
    {
        if (position >= buffer.limit())
        {
            throw new EOFException();
        }

        buffer.position(position);

        byte result = buffer.get();

        position++;

        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException
    {
        buffer.position(position);

        // The length check comes before the copy, so a short read throws without moving the
        // offset.
        if (buffer.remaining() < length)
        {
            throw new EOFException();
        }

        buffer.get(data, 0, length);

        position += length;
    }

    @Override
    public void close() throws IOException
    {
    }
}
