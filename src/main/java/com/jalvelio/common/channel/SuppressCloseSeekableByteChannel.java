package com.jalvelio.common.channel;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Hands a channel to a reader or writer that closes what it is given, while its owner keeps it open.
 * Closing this wrapper only closes the view: the wrapper then rejects use with
 * {@link ClosedChannelException}, and the wrapped channel stays open for its owner to close.
 */
public class SuppressCloseSeekableByteChannel implements SeekableByteChannel {

    /**
     * The owner's channel. Nothing in this class ever closes it.
     */
    private final SeekableByteChannel channel;

    /**
     * The state of this view only. close sets it to false, and nothing sets it back.
     */
    private boolean open = true;

    public SuppressCloseSeekableByteChannel(final SeekableByteChannel channel) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        ensureOpen();
        return channel.read(dst);
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        ensureOpen();
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        ensureOpen();
        return channel.position();
    }

    @Override
    public SeekableByteChannel position(final long newPosition) throws IOException {
        ensureOpen();
        channel.position(newPosition);
        // Returns the wrapper, not the wrapped channel, so chained calls still go through the open
        // check.
        return this;
    }

    @Override
    public long size() throws IOException {
        ensureOpen();
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(final long size) throws IOException {
        ensureOpen();
        channel.truncate(size);
        return this;
    }

    @Override
    public boolean isOpen() {
        // False once this view is closed, and also once the owner has closed the wrapped channel.
        return open && channel.isOpen();
    }

    /**
     * Closes this view only; the wrapped channel is left open.
     */
    @Override
    public void close() {
        // Repeated calls do nothing more, and no I/O happens.
        open = false;
    }

    /**
     * Checks only this view. If the owner has closed the wrapped channel, the wrapped channel's
     * own call fails instead.
     */
    private void ensureOpen() throws ClosedChannelException {
        if (!open) {
            throw new ClosedChannelException();
        }
    }

}
