package com.jalvelio.backup;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * A channel that passes everything to the channel it wraps and shows each write, once done, to
 * its subclass: only the bytes the wrapped channel actually took, in the order they were written.
 * Reads and seeks are passed through unobserved.
 */
public abstract class WriteObservingSeekableByteChannel implements SeekableByteChannel {
    private final SeekableByteChannel delegate;

    protected WriteObservingSeekableByteChannel(SeekableByteChannel delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    /**
     * Called after every write with a buffer holding exactly the bytes written, between its
     * position and limit. The buffer is a view over the caller's data and must not be kept.
     */
    protected abstract void written(ByteBuffer writtenBytes);

    @Override
    public int write(ByteBuffer src) throws IOException {
        // The duplicate shares the content but keeps src's starting position, because the write
        // below advances src. For example, with position 10 and 5 bytes taken, the view covers 10
        // to 15.
        ByteBuffer view = src.duplicate();
        int count = delegate.write(src);
        // A write that takes nothing, such as an empty buffer, is not reported.
        if (count > 0) {
            view.limit(view.position() + count);
            // If the observer throws, the bytes are already in the delegate, and the count is
            // never returned to the caller.
            written(view);
        }
        return count;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return delegate.read(dst);
    }

    @Override
    public long position() throws IOException {
        return delegate.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // Returns this wrapper, not the delegate, so chained calls still pass through the
        // observer.
        delegate.position(newPosition);
        return this;
    }

    @Override
    public long size() throws IOException {
        return delegate.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        delegate.truncate(size);
        return this;
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
