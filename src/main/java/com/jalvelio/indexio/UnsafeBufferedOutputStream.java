package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream without the locking of {@link java.io.BufferedOutputStream}: it is
 * meant for one writing thread only. Closing flushes the buffer and closes the wrapped stream.
 */
public class UnsafeBufferedOutputStream extends OutputStream {
    private final OutputStream out;
    private final byte[] buffer;
    private int count;
    private boolean closed;

    public UnsafeBufferedOutputStream(OutputStream out, int size) {
        Preconditions.checkArgument(size > 0, "buffer size must be positive");
        this.out = Preconditions.checkNotNull(out, "out");
        this.buffer = new byte[size];
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
        // Keeps the low 8 bits of b, as OutputStream requires.
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Needs 0 <= offset <= offset + length <= data.length; a negative length fails here.
        Preconditions.checkPositionIndexes(offset, offset + length, data.length);
        if (length >= buffer.length) {
            // Larger than the buffer: pass through directly after what is already buffered.
            flushBuffer();
            out.write(data, offset, length);
            return;
        }
        // Example: with an 8-byte buffer holding 5 bytes, a 4-byte write flushes the 5 bytes first
        // and then copies.
        if (length > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before flushing, so a second close returns at once even if the first one threw.
        closed = true;
        // The wrapped stream is closed even when the flush throws.
        try (OutputStream toClose = out) {
            flushBuffer();
            toClose.flush();
        }
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }
}
