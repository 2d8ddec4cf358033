package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.WriteObservingSeekableByteChannel;
import com.jalvelio.cloud.BackupProgressCallback;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Reports the number of bytes of every write to the wrapped container channel as transfer
 * progress.
 */
public class ProgressTrackingChannel extends WriteObservingSeekableByteChannel {
    private final BackupProgressCallback progress;

    public ProgressTrackingChannel(SeekableByteChannel delegate, BackupProgressCallback progress) {
        super(delegate);
        this.progress = Preconditions.checkNotNull(progress, "progress");
    }

    @Override
    protected void written(ByteBuffer writtenBytes) {
        progress.progress(writtenBytes.remaining());
    }
}
