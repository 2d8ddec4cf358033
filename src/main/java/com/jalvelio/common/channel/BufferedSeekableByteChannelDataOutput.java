/*
 * Writes to a seekable channel through a heap buffer, 64 KiB by default, that is written out when
 * it fills, on flush and on close. bufferPosition is the channel offset where the buffer's first
 * byte will land, and position is the logical end of all data written, i.e. bufferPosition plus
 * the bytes buffered. truncate moves position backwards, either inside the buffer or by seeking
 * the channel. close cuts the channel to position, dropping any data past it.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class BufferedSeekableByteChannelDataOutput extends AbstractDataOutput
{
    private final SeekableByteChannel channel;
    private ByteBuffer buffer;
    private long bufferPosition;
    private long position;

    private enum State
    {
        OPEN, CLOSED
    }

    private State state = State.OPEN;

    public BufferedSeekableByteChannelDataOutput(SeekableByteChannel channel)
    {
        this(channel, 64 * 1024);
    }

    public BufferedSeekableByteChannelDataOutput(SeekableByteChannel channel, int bufferSize)
    {
        checkNotNull(channel, "channel");
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(bufferSize);
    }

    /**
     * Drains the whole buffer, looping because a channel write can take fewer bytes, and moves
     * bufferPosition past what was written.
     */
    private void writeBuffer() throws IOException
    {
        buffer.flip();
        int n = 0;
        while (buffer.remaining() > 0)
        {
            n += channel.write(buffer);
        }
        bufferPosition += n;
        buffer.clear();
    }

    @Override
    public long position()
    {
        return position;
    }

    @Override
    public void truncate(long position) throws IOException
    {
        checkState(state == State.OPEN, "%s expected, but state was %s", State.OPEN, state);
        checkArgument(position <= this.position, "forward seeking not allowed, new %s > old %s position", position, this.position);

        if (this.position == position)
        {
            return;
        }

        // The target is still in the buffer, so rewinding the buffer's write position discards the
        // tail. E.g. bufferPosition 1000 with 300 bytes buffered (position 1300): truncate(1100)
        // keeps 100 buffered bytes.
        if (bufferPosition <= position)
        {
            buffer.position((int) (position - bufferPosition));
        }
        else
        {
            // The target is already on the channel: every unflushed byte lies past it and is
            // dropped, and later writes start at the target offset. The channel is cut to size
            // only in close.
            bufferPosition = position;
            buffer.clear();
            channel.position(position);
        }

        this.position = position;
    }

    @Override
    public void writeInt8(byte b) throws IOException
    {
        checkState(state == State.OPEN, "%s expected, but state was %s", State.OPEN, state);
        // A full buffer is written out before the byte is added, so put always has room.
        if (!buffer.hasRemaining())
        {
            writeBuffer();
        }
        buffer.put(b);
        position += 1;
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws IOException
    {
        checkState(state == State.OPEN, "%s expected, but state was %s", State.OPEN, state);

        int srcOffset = offset;
        int srcRemaining = length;

        while (srcRemaining > 0)
        {
            int dstRemaining = buffer.remaining();
            // Fills the buffer to capacity with part of the source, writes it out and repeats;
            // e.g. 100 KiB into an empty 64 KiB buffer writes out once and leaves 36 KiB buffered.
            if (srcRemaining > dstRemaining)
            {
                buffer.put(data, srcOffset, dstRemaining);
                srcOffset += dstRemaining;
                srcRemaining -= dstRemaining;
            }
            else
            {
                buffer.put(data, srcOffset, srcRemaining);
                srcRemaining = 0;
            }
            if (!buffer.hasRemaining())
            {
                writeBuffer();
            }
        }
        // position grows by the full length only after all bytes are buffered or written.
        position += length;
    }

    public void flush() throws IOException
    {
        writeBuffer();
    }

    @Override
    public void close() throws IOException
    {
        if (state == State.CLOSED)
        {
            return;
        }

        try
        {
            writeBuffer();
            // Needed when truncate moved position below data already written, or when the channel
            // held longer content beforehand.
            if (channel.size() != position)
            {
                channel.truncate(position);
            }
        }
        finally
        {
            // The channel is closed in finally, so it is closed even if flushing or truncating
            // throws.
            state = State.CLOSED;
            channel.close();
        }
    }
}
