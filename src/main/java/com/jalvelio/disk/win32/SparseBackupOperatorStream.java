/*
 * Presents a sparse data stream, together with the sparse-block streams that follow it in the same
 * read context, as one stream whose gaps are filled with zero bytes. It tracks the logical
 * position across all pieces and peeks at the shared context to decide when to move to the next
 * piece. Only sequential reading is supported, not sizing or seeking.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Arrays;

class SparseBackupOperatorStream implements BackupOperatorStream {

    private final PeekableBackupReadContext context;
    private final BackupOperatorStream stream;
    /**
     * Logical bytes delivered so far, zero fill included; compared with each piece's offset to
     * find gaps.
     */
    private long position = 0;
    /**
     * The piece being read. It starts as the wrapped stream and is replaced by each following
     * sparse-block stream.
     */
    private BackupOperatorStream current;

    SparseBackupOperatorStream(PeekableBackupReadContext context, BackupOperatorStream stream) {
        this.context = context;
        this.stream = stream;
        this.current = stream;
    }

    @Override
    public int getId() {
        return stream.getId();
    }

    @Override
    public Win32StreamAttributeSet getAttributeSet() {
        return stream.getAttributeSet();
    }

    @Override
    public long getSize() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public long getRemaining() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public String getName() {
        return stream.getName();
    }

    @Override
    public long getOffset() {
        return stream.getOffset();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int copied = 0;
        while (length > 0) {
            int read;
            // Example: with position 0, a current offset of 4096 and a length of 8192, the first
            // pass writes 4096 zeros and the next pass reads data from current.
            if (position < current.getOffset()) { // we're in sparse block
                read = (int) Math.min(length, current.getOffset() - position);
                Arrays.fill(data, offset, offset + read, (byte) 0);
            } else {
                read = current.read(data, offset, length);
            }

            // When current ends, only a following stream with id 9 is taken over. Bytes already
            // copied are returned before the end is reported.
            if (read == -1) {
                BackupOperatorStream next = context.peekStream();
                if (next != null && isSparseBlock(next)) {
                    current = context.nextStream();
                    continue;
                }
                // EOF
                if (copied > 0) {
                    return copied;
                }
                return -1;
            }

            copied += read;
            offset += read;
            length -= read;
            position += read;
        }
        return copied;
    }

    @Override
    public void skip() throws IOException {
        // Skips the current piece and each directly following sparse-block stream, leaving the
        // context at the next unrelated stream.
        while (true) {
            current.skip();

            BackupOperatorStream next = context.peekStream();
            if (next == null || !isSparseBlock(next)) {
                break;
            }

            current = context.nextStream();
        }
    }

    private boolean isSparseBlock(BackupOperatorStream next) {
        // 9 is the sparse block stream id
        return next.getId() == 9;
    }

    @Override
    public long skip(long n) throws IOException {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public String toString() {
        return "SparseBackupOperatorStream{" +
                "stream=" + stream +
                '}';
    }
}
