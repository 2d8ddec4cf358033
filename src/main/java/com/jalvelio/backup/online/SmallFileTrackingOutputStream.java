package com.jalvelio.backup.online;

import com.jalvelio.backup.Capturer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output stream that tracks whether a file is small (i.e. does not exceed the threshold) and
 * buffers its content in memory in case it is small. In case of a large file it will not
 * store the content but rather pass it to the decorated output stream.
 */
@SuppressWarnings("InstanceofConcreteClass")
public class SmallFileTrackingOutputStream extends OutputStream implements Capturer {

    /**
     * The buffer holds up to smallFileThreshold bytes of content plus up to 1024 bytes of header
     * written before the mark.
     */
    private static final int UNINITIALIZED_MARK = -1;
    private static final int MAX_SMALL_FILE_HEADER_SIZE = 1024;

    private final int smallFileThreshold;
    private final ByteBuffer buffer;
    private final OutputStream stream;

    private int markPosition = UNINITIALIZED_MARK;
    private boolean capturing;

    /**
     * Creates a new instance with the given threshold and stream.
     *
     * @param stream             decorated stream
     * @param smallFileThreshold maximal size in bytes of a small file
     */
    SmallFileTrackingOutputStream(final OutputStream stream, final int smallFileThreshold) {
        this.stream = stream;
        this.smallFileThreshold = smallFileThreshold;
        // For example, a threshold of 4096 gives a 5120-byte buffer.
        this.buffer = ByteBuffer.allocate(smallFileThreshold + MAX_SMALL_FILE_HEADER_SIZE);
    }

    /**
     * Only bytes after the mark count toward the file size. Without a mark the whole buffer
     * counts. Example: mark at 40, position 1040, length 10 makes 1010.
     */
    private boolean willFit(final int length) {
        final int smallFileSize = buffer.position() -
                (markPosition == UNINITIALIZED_MARK ? 0 : markPosition) + length;
        return smallFileSize <= smallFileThreshold;
    }

    @Override
    public void write(final int b) throws IOException {
        if (capturing) {
            if (willFit(1)) {
                this.buffer.put((byte) b);
                return;
            }
            // When content outgrows the threshold, capturing stops and the buffered bytes are
            // flushed ahead of the new bytes, so the order on the stream is kept.
            capturing = false;
            release();
        }
        stream.write(b);
    }

    @Override public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override public void write(final byte[] b, final int offset, final int length)
            throws IOException {
        if (capturing) {
            if (willFit(length)) {
                this.buffer.put(b, offset, length);
                return;
            }
            capturing = false;
            release();
        }
        stream.write(b, offset, length);
    }

    @Override public void flush() throws IOException {
        stream.flush();
    }

    @Override public void close() throws IOException {
        stream.close();
    }

    @Override public void enableCapture() {
        capturing = true;
    }

    @Override public void disableCapture() {
        capturing = false;
    }

    @Override public boolean isCapturing() {
        return capturing;
    }

    @Override public void mark() {
        Preconditions.checkState(markPosition == UNINITIALIZED_MARK, "mark already initialized");
        final int position = buffer.position();
        // The mark must fall within the header allowance, or header plus content could exceed the
        // buffer size.
        Preconditions.checkState(position < MAX_SMALL_FILE_HEADER_SIZE,
                                 "mark position %s exceeds maximum small file header size %s",
                                 position, MAX_SMALL_FILE_HEADER_SIZE);
        markPosition = position;
    }

    /**
     * Drops buffered bytes without writing them and clears the mark, ready for the next file.
     */
    @Override public void reset() {
        this.buffer.clear();
        markPosition = UNINITIALIZED_MARK;
    }

    /**
     * Writes the buffer from index 0 to the current position; the buffer is not cleared, so reset
     * must follow before it is reused.
     */
    @Override public void release() throws IOException {
        stream.write(buffer.array(), 0, buffer.position());
    }

    @Override public void commit() {
        // Overwrites the first buffered byte in place without moving the position; a buffer with
        // nothing written yet still receives the byte at index 0.
        this.buffer.put(0, (byte) 6);
    }
}
