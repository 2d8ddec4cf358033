/*
 * Reads from a seekable channel through a heap buffer, 64 KiB by default, and refills it whenever
 * it runs dry. A logical position counter moves with each read, skip or seek, separately from the
 * channel's own offset, which runs ahead by however many bytes sit unread in the buffer. After
 * close, readInt8 and readFully fail with IllegalStateException.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class BufferedSeekableByteChannelDataInput extends AbstractDataInput
{
    private final SeekableByteChannel channel;
    private ByteBuffer buffer;
    private long position;

    private enum State
    {
        OPEN, CLOSED
    }

    private State state = State.OPEN;

    public BufferedSeekableByteChannelDataInput(SeekableByteChannel channel)
    {
        this(channel, 64 * 1024);
    }

    public BufferedSeekableByteChannelDataInput(SeekableByteChannel channel, int bufferSize)
    {
        checkNotNull(channel, "channel");
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(bufferSize);
        // Limit 0 makes the buffer look empty, so the first read fills it.
        buffer.clear();
        buffer.limit(0);
    }

    /**
     * Fills from the start of the buffer, looping because one channel read may return fewer bytes,
     * and stops at end of stream, which leaves a short or empty buffer for callers to check.
     */
    private void readBuffer() throws IOException
    {
        buffer.clear();
        while (buffer.remaining() > 0 && channel.read(buffer) != -1)
        {
            /* keep reading until the buffer is full or the channel ends */
        }
        buffer.flip();
    }

    @Override
    public byte readInt8() throws IOException
    {
        checkState(state == State.OPEN, "%s expected, but state was %s", State.OPEN, state);
        // If the refill hits end of stream the buffer stays empty, and get then throws
        // BufferUnderflowException rather than EOFException.
        if (!buffer.hasRemaining())
        {
            readBuffer();
        }
        byte result = buffer.get();
        position += 1;
        return result;
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws IOException
    {
        checkState(state == State.OPEN, "%s expected, but state was %s", State.OPEN, state);

        int copied = 0;
        while (copied < length)
        {
            // Copies whatever is buffered, up to what is still needed; e.g. with 10 bytes buffered
            // and 25 wanted it copies 10, refills, then copies 15.
            int copy = Math.min(buffer.remaining(),length - copied);
            if (copy > 0)
            {
                System.arraycopy(buffer.array(), buffer.position(), data, offset, copy);
                buffer.position(buffer.position() + copy);
                offset += copy;
                copied += copy;
            }
            else
            {
                readBuffer();
                // A refill that yields nothing means the stream ended before length bytes arrived;
                // bytes copied so far stay in data, but position is not advanced.
                if (!buffer.hasRemaining())
                {
                    throw new EOFException();
                }
            }
        }
        position += copied;
    }

    @Override
    public long position()
    {
        return position;
    }

    /**
     * Moves both the logical position and the channel, then empties the buffer so bytes from the
     * old location are never returned.
     */
    public void position(long position) throws IOException
    {
        this.position = position;
        channel.position(position);
        buffer.clear().limit(0);
    }

    @Override
    public void skip(int length) throws IOException
    {
        int skipped = 0;
        while (skipped < length)
        {
            if (buffer.hasRemaining())
            {
                int skip = Math.min(buffer.remaining(), length);
                buffer.position(buffer.position() + skip);
                skipped += skip;
            }
            else
            {
                // Once the buffer is used up, the rest is skipped by moving the channel directly,
                // without reading those bytes.
                int skip = length - skipped;
                channel.position(channel.position() + skip);
                skipped += skip;
            }
        }
        position += skipped;
    }

    @Override
    public void close() throws IOException
    {
        if (state == State.CLOSED)
        {
            return;
        }

        // The state becomes CLOSED even if the channel's close throws, so a second close returns
        // at once.
        try
        {
            channel.close();
        }
        finally
        {
            state = State.CLOSED;
        }
    }
}
