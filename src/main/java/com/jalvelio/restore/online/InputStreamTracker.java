package com.jalvelio.restore.online;

import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the wrapped stream as transferred bytes of the restore. Skipped
 * bytes are counted too, since they were transferred as well.
 */
class InputStreamTracker extends FilterInputStream {
    private final RestoreExecutionAccumulator restoreExecutionAccumulator;

    InputStreamTracker(InputStream in, RestoreExecutionAccumulator restoreExecutionAccumulator) {
        super(Preconditions.checkNotNull(in, "in"));
        this.restoreExecutionAccumulator = Preconditions.checkNotNull(restoreExecutionAccumulator, "restoreExecutionAccumulator");
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        // A negative value means end of stream and is not counted.
        if (value >= 0) {
            restoreExecutionAccumulator.addTransferSize(1);
        }
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        // Neither 0 from a zero length nor -1 at end of stream adds to the transfer size.
        if (read > 0) {
            restoreExecutionAccumulator.addTransferSize(read);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Skip may return 0 before the end of the stream, which adds nothing.
        if (skipped > 0) {
            restoreExecutionAccumulator.addTransferSize(skipped);
        }
        return skipped;
    }

    /**
     * Marks are not supported, so that a byte is never counted twice.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // Not supported.
    }

    @Override
    public synchronized void reset() throws IOException {
        // Throws even after mark, since mark records nothing; a reset would otherwise have the
        // reread bytes counted again.
        throw new IOException("mark/reset not supported");
    }
}
