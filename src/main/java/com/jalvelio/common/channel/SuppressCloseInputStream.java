package com.jalvelio.common.channel;

import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands a stream to a reader that closes what it is given, while its owner keeps it open. Closing
 * this wrapper only closes the view: later reads throw, and the wrapped stream stays open for its
 * owner to close.
 */
public class SuppressCloseInputStream extends FilterInputStream {

    private boolean closed;

    public SuppressCloseInputStream(final InputStream in) {
        // Null is rejected here; FilterInputStream would accept it and fail only on the first
        // read.
        super(Preconditions.checkNotNull(in, "in"));
    }

    @Override
    public int read() throws IOException {
        // FilterInputStream's read(byte[]) calls the three-argument read, so it is guarded as
        // well.
        ensureOpen();
        return super.read();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        ensureOpen();
        return super.read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException {
        ensureOpen();
        return super.skip(n);
    }

    @Override
    public int available() throws IOException {
        ensureOpen();
        return super.available();
    }

    @Override
    public synchronized void reset() throws IOException {
        // mark and markSupported are not guarded and still reach the wrapped stream after close.
        ensureOpen();
        super.reset();
    }

    /**
     * Closes this view only; the wrapped stream is left open.
     */
    @Override
    public void close() {
        // Only a flag is set, so close can be called any number of times.
        closed = true;
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }

}
