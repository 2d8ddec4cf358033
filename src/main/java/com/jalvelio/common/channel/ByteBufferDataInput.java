/*
 * Reads from an in-memory ByteBuffer, either wrapping a byte array or taking a supplied buffer
 * from its current position. Each read checks that enough bytes remain before touching the buffer,
 * so a short read consumes nothing. Running out of data closes the reader just as close does, so
 * every later read or skip throws ClosedChannelException.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

public class ByteBufferDataInput extends AbstractDataInput
{
    private final ByteBuffer buffer;
    private boolean open = true;

    public ByteBufferDataInput(byte[] data)
    {
        checkNotNull(data, "data");
        this.buffer = ByteBuffer.wrap(data);
    }

    public ByteBufferDataInput(ByteBuffer buffer)
    {
        checkNotNull(buffer, "buffer");
        this.buffer = buffer;
    }

    /**
     * Throws EOFException and closes the reader when fewer than length bytes remain; e.g. 3 bytes
     * left when readInt32 asks for 4.
     */
    private void checkEndOfFile(int length) throws EOFException
    {
        if (buffer.remaining() >= length)
        {
            return;
        }
        open = false;
        throw new EOFException();
    }

    @Override
    public long position()
    {
        // This is the buffer's own position, so for a supplied buffer it starts at that buffer's
        // initial position, not at zero.
        return buffer.position();
    }

    @Override
    public byte readInt8() throws IOException
    {
        if (!open)
        {
            throw new ClosedChannelException();
        }
        checkEndOfFile(1);
        return buffer.get();
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws IOException
    {
        if (!open)
        {
            throw new ClosedChannelException();
        }
        checkEndOfFile(length);
        buffer.get(data, offset, length);
    }

    @Override
    public void skip(int length) throws IOException
    {
        if (!open)
        {
            throw new ClosedChannelException();
        }
        checkEndOfFile(length);
        buffer.position(buffer.position() + length);
    }

    @Override
    public void close() throws IOException
    {
        open = false;
    }
}
