/*
 * Reads cache data from a SeekableByteChannel through one 64 KiB window buffer. The logical
 * position is kept apart from the channel, so seek only stores a number, and the next read reloads
 * the window from there when the requested bytes fall outside it. A read running past the filled
 * part of the window raises EOFException.
 */
package com.jalvelio.cache;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class SeekableByteChannelCacheDataInput extends AbstractCacheDataInput {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int UNKNOWN_POSITION = -1;

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer;

    /**
     * Channel offset of the window's first byte, or -1 before the first fill, which forces the
     * first read to load.
     */
    private long bufferPosition = UNKNOWN_POSITION;
    private long position;

    public SeekableByteChannelCacheDataInput(SeekableByteChannel channel) {
        Preconditions.checkNotNull(channel, "channel");
        this.channel = channel;
        buffer = ByteBuffer.allocate(BUFFER_SIZE);
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    /**
     * The reload starts exactly at the logical position, so the wanted bytes then begin at buffer
     * index 0.
     */
    private void shiftBuffer() throws IOException {
        channel.position(position);
        buffer.clear();
        channel.read(buffer);
        buffer.flip();
        bufferPosition = position;
    }

    private void ensureBuffered(int length) throws IOException {
        // Example: with the window at 0, position 65530 and length 8, the end 65538 exceeds 65536,
        // so the window reloads from 65530.
        if (bufferPosition != UNKNOWN_POSITION && position >= bufferPosition &&
                position + length <= bufferPosition + BUFFER_SIZE) {
            return;
        }
        shiftBuffer();
    }

    @Override
    public byte readInt8() throws IOException {
        ensureBuffered(1);
        // The buffer index is the offset from the window start, and remaining then counts only
        // bytes actually read into the window.
        buffer.position((int) (position - bufferPosition));
        if (buffer.remaining() < 1) {
            throw new EOFException();
        }
        byte result = buffer.get();
        position += 1;
        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        // One window holds at most BUFFER_SIZE bytes, so a larger read is refused.
        Preconditions.checkState(length <= BUFFER_SIZE, "data size should be less or equal to %s", BUFFER_SIZE);
        ensureBuffered(length);
        buffer.position((int) (position - bufferPosition));
        if (buffer.remaining() < length) {
            throw new EOFException();
        }
        buffer.get(data, 0, length);
        position += length;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
