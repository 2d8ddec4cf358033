/*
 * Presents one stream of a backup read as a bounded DiskStream. The header decoded by
 * BackupReadContextImpl supplies the id, size, name and offset, and the context does the actual
 * reading and seeking. position counts the bytes consumed, so reads stop at the stream's end and
 * skip can pass the rest. All streams of one context share its place in the file, so a stream must
 * be read or skipped to its end before nextStream is called.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class BackupOperatorStreamImpl implements BackupOperatorStream {

    private final BackupReadContextImpl context;

    private final Win32StreamId streamId;
    /**
     * Bytes consumed from this stream: read and skip(n) advance it, and skip() sets it to the
     * size.
     */
    private long position;

    BackupOperatorStreamImpl(BackupReadContextImpl context, Win32StreamId streamId) {

        this.context = context;
        this.streamId = streamId;
    }

    @Override
    public int getId() {

        return streamId.getId();
    }

    @Override
    public Win32StreamAttributeSet getAttributeSet() {
        return new Win32StreamAttributeSet(streamId.getAttributes());
    }

    @Override
    public long getSize() {
        return streamId.getSize();
    }

    @Override
    public long getRemaining() {
        return streamId.getSize() - position;
    }

    @Override
    public String getName() {

        // Header names are UTF-16LE bytes, so a 10-byte name decodes to five characters.
        return new String(streamId.getName(), StandardCharsets.UTF_16LE);
    }

    @Override
    public long getOffset() {

        return streamId.getOffset();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {

        // Caps the request at the bytes left in this stream, so the read never runs into the next
        // header. For example, size 100, position 90 and length 64 give 10.
        int bytesToRead = (int) Math.min(getRemaining(), length);
        int read = context.read(data, offset, bytesToRead);
        if (read == -1) {
            return -1;
        }
        position += read;
        return read;
    }

    @Override
    public void skip() throws IOException {

        // Seeking may stop short, so it repeats until the whole stream is passed or a seek moves
        // nothing. position is then set to the end.
        long remaining = streamId.getSize() - position;

        while (remaining > 0) {
            long seeked = context.seek(remaining);
            if (seeked <= 0) {
                break;
            }

            remaining -= seeked;
        }

        position = streamId.getSize();
    }

    @Override
    public long skip(long n) throws IOException {

        Preconditions.checkArgument(n >= 0, "must be non-negative");
        // Position advances by the count the seek reports, which may be less than n.
        long skipped = context.seek(n);

        position += skipped;
        return skipped;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public String toString() {
        return "BackupOperatorStreamImpl{" +
                "streamId=" + streamId +
                '}';
    }
}
