package com.jalvelio.common.channel;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A channel that holds no bytes, for outputs that are not kept: reads are at end of stream, writes
 * are consumed and dropped, and the size stays 0. The position can be set freely and moves on with
 * each dropped write, so writers that note their offsets keep working. After close every operation
 * throws {@link ClosedChannelException}.
 */
public class EmptySeekableByteChannel implements SeekableByteChannel {

    /**
     * The position is independent of the size; e.g. a 5-byte write at position 5 leaves it at 10
     * while size stays 0.
     */
    private long position;

    private boolean open = true;

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        ensureOpen();
        // Always end of stream, whatever the position.
        return -1;
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        ensureOpen();
        final int length = src.remaining();
        // The buffer is drained as if written, so loops that write until nothing remains come to
        // an end.
        src.position(src.limit());
        position += length;
        return length;
    }

    @Override
    public long position() throws IOException {
        ensureOpen();
        return position;
    }

    @Override
    public SeekableByteChannel position(final long newPosition) throws IOException {
        // The argument is checked before the open state, so a negative position gives
        // IllegalArgumentException even after close.
        Preconditions.checkArgument(newPosition >= 0, "negative position: %s", newPosition);
        ensureOpen();
        position = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        ensureOpen();
        return 0;
    }

    @Override
    public SeekableByteChannel truncate(final long size) throws IOException {
        Preconditions.checkArgument(size >= 0, "negative size: %s", size);
        ensureOpen();
        // Truncating never shortens an empty channel; only the position is capped.
        position = Math.min(position, size);
        return this;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Close can be repeated and never throws; isOpen still answers after close.
        open = false;
    }

    private void ensureOpen() throws ClosedChannelException {
        if (!open) {
            throw new ClosedChannelException();
        }
    }

}
