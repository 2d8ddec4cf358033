/*
 * Forward-only SnapshotDataInput over an InputStream that buffers up to the buffer's capacity
 * (131072 bytes by default). The logical offset is position plus skip, where skip is a forward
 * seek that has not been applied yet. advanceBuffer applies the pending skip through stream.skip
 * and then refills the buffer. Reads come from the buffer while the next offset lies in
 * [bufferPosition, streamPosition).
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputStreamSnapshotDataInput extends AbstractSnapshotDataInput {
    /**
     * Marks that the buffer has never been filled.
     */
    private static final int UNKNOWN_POSITION = -1;

    private final InputStream stream;
    private final ByteBuffer buffer;

    /**
     * Stream offset of the buffer's first byte.
     */
    private long bufferPosition = UNKNOWN_POSITION;
    /**
     * Stream offset of the next byte not yet pulled from the stream.
     */
    private long streamPosition = 0;
    /**
     * Bytes delivered or skipped so far, not counting a pending skip.
     */
    private long position;
    /**
     * Forward distance still to be skipped before the next refill.
     */
    private long skip;

    public InputStreamSnapshotDataInput(InputStream stream) {
        this(stream, ByteBuffer.allocate(131072));
    }

    InputStreamSnapshotDataInput(InputStream stream, ByteBuffer buffer) {
        Preconditions.checkNotNull(stream, "stream");
        Preconditions.checkNotNull(buffer, "buffer");
        Preconditions.checkArgument(buffer.capacity() > 0, "buffer.capacity > 0");

        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public long size() {
        throw new UnsupportedOperationException("size unsupported");
    }

    @Override
    public long position() {
        return position + skip;
    }

    /**
     * Example: with streamPosition 1000, seek(1500) sets position 1000 and skip 500. Before the
     * first fill, position is still 0, so skip holds the absolute target.
     */
    @Override
    public void seek(long position) {
        Preconditions.checkArgument(position >= this.position, "seeking backwards not supported");
        if (bufferPosition == UNKNOWN_POSITION) {
            skip = position;
        } else if (position < streamPosition) {
            this.position = position;
            skip = 0;
        } else {
            this.position = streamPosition;
            skip = position - this.position;
        }
    }

    /**
     * Applies the pending skip, then fills the buffer until it is full or the stream ends, so the
     * last fill can be short.
     */
    private void advanceBuffer() throws IOException {
        //target is ahead of what we have read so far. try to skip if possible.
        while (skip > 0) {
            long skipped = stream.skip(skip);
            // skip may return 0 without end of stream, so reading one byte tells end of stream
            // apart from no progress.
            if (skipped <= 0) {
                if (stream.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            streamPosition += skipped;
            position += skipped;
            skip -= skipped;
        }
        buffer.clear();
        int read;
        do {
            read = stream.read(buffer.array(), buffer.position(), buffer.remaining());
            if (read == -1) {
                break;
            }
            streamPosition += read;
            buffer.position(buffer.position() + read);
        } while (buffer.hasRemaining());
        buffer.flip();
        // Recorded after the skip, so the buffer starts at the logical offset.
        bufferPosition = position;
    }

    private boolean isNextByteBuffered() {
        return bufferPosition != UNKNOWN_POSITION
                && position + skip >= bufferPosition
                && position + skip < streamPosition;
    }

    @Override
    public byte readInt8() throws IOException {
        byte result;
        if (isNextByteBuffered()) {
            // Recomputed on every read because seek moves position without touching the buffer.
            buffer.position((int) (position - bufferPosition));
            result = buffer.get();
            position++;
        } else {
            advanceBuffer();
            buffer.position((int) (position - bufferPosition));

            if (buffer.remaining() < Byte.BYTES) {
                throw new EOFException();
            }
            result = buffer.get();
            position++;
        }
        return result;
    }

    /**
     * Example: 10 buffered bytes and length 30 copy 10, then refill and copy the other 20. A
     * refill that yields nothing throws EOFException.
     */
    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        int offset = 0;
        if (isNextByteBuffered()) {
            buffer.position((int) (position - bufferPosition));
            int copied = Math.min(length, buffer.remaining());
            buffer.get(data, offset, copied);
            offset += copied;
            length -= copied;
            position += copied;
        }

        while (length > 0) {
            advanceBuffer();
            if (buffer.remaining() == 0) {
                throw new EOFException();
            }
            buffer.position((int) (position - bufferPosition));
            int copied = Math.min(length, buffer.remaining());
            buffer.get(data, offset, copied);
            offset += copied;
            length -= copied;
            position += copied;
        }
    }

    /**
     * Closing this input closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        stream.close();
    }
}
