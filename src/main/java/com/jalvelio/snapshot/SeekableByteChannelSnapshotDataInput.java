/*
 * Reads a seekable channel through one 128 KiB window. The position is kept apart from the
 * channel: seek only sets it, and each read checks whether the requested bytes fit in the window,
 * refilling it from the channel at the current position if not. Reads past the end of the channel
 * fail with EOFException.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekableByteChannelSnapshotDataInput extends AbstractSnapshotDataInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeekableByteChannelSnapshotDataInput.class);

    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Marks that no window has been loaded yet, so the first read always fills it.
     */
    private static final int UNKNOWN_POSITION = -1;
    private final SeekableByteChannel channel;
    private final ByteBuffer buffer;
    private long bufferPosition = UNKNOWN_POSITION;
    private long position;

    public SeekableByteChannelSnapshotDataInput(SeekableByteChannel channel) {
        Preconditions.checkNotNull(channel, "channel");
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
    }


    @Override
    public long size() throws IOException {
        return channel.size();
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
     * Moves the channel to the current position and reads until the buffer is full or the channel
     * ends; near the end the window holds fewer than BUFFER_SIZE bytes.
     */
    private void shiftBuffer() throws IOException {
        channel.position(position);
        buffer.clear();
        // fill the buffer until it is full or the channel is exhausted
        while (channel.read(buffer) != -1 && buffer.hasRemaining()) {
        }
        buffer.flip();
        bufferPosition = position;
    }

    private void ensureBuffered(int length) throws IOException {
        // Compares against full capacity, not the bytes actually loaded; a short window at the
        // channel end is caught by the callers' remaining() checks. Example: window at 0, position
        // 131070, length 4 gives 131074 > 131072, so the window reloads from 131070.
        if (bufferPosition != UNKNOWN_POSITION &&
                position >= bufferPosition &&
                position + length <= bufferPosition + BUFFER_SIZE) {
            return;
        }
        shiftBuffer();
    }

    @Override
    public byte readInt8() throws IOException {
        ensureBuffered(1);

        buffer.position((int) (position - bufferPosition));
        // A short window at the channel end leaves nothing at this offset, which means end of
        // input.
        if (buffer.remaining() < 1) {
            throw new EOFException();
        }
        byte result = buffer.get();
        position += 1;
        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        // A read larger than the window could never fit in one fill.
        Preconditions.checkState(length <= BUFFER_SIZE, "data size %s should be less or equal to %s", length, BUFFER_SIZE);
        ensureBuffered(length);

        Preconditions.checkState(position >= bufferPosition, "position less than buffered position");
        Preconditions.checkState(position - bufferPosition < Integer.MAX_VALUE, "position difference more than %s bytes", Integer.MAX_VALUE);

        buffer.position((int) (position - bufferPosition));
        // Fewer bytes than requested remain only when the window was cut short by the channel end.
        if (buffer.remaining() < length) {
            LOGGER.debug("Buffer remaining {} is less than length {}, position {}, channel size {}, buffer position {}",
                    buffer.remaining(), length, position, channel.size(), bufferPosition);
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
