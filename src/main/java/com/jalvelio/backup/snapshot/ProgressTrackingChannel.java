package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.WriteObservingSeekableByteChannel;
import com.jalvelio.cloud.BackupProgressCallback;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Reports, after every write to the wrapped container channel, the total number of bytes written
 * through it so far as the transfer progress (callbacks take the running size, not increments).
 */
public class ProgressTrackingChannel extends WriteObservingSeekableByteChannel {
    private final BackupProgressCallback progress;
    private long bytesWritten;

    public ProgressTrackingChannel(SeekableByteChannel delegate, BackupProgressCallback progress) {
        super(delegate);
        this.progress = Preconditions.checkNotNull(progress, "progress");
    }

    @Override
    protected void written(ByteBuffer writtenBytes) {
        // The total is never reset, so each callback gets the running sum. For example, writes of
        // 100 and then 50 bytes report 100, then 150.
        bytesWritten += writtenBytes.remaining();
        progress.progress(bytesWritten);
    }
}
