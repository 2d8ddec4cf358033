/*
 * Feeds upload progress reports into the processed payload progress of a shared BackupAccumulator.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.BackupProgressCallback;

public class BackupProgressCallbackSimple implements BackupProgressCallback {
    private final BackupAccumulator accumulator;

    public BackupProgressCallbackSimple(BackupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void progress(long bytes) {
        accumulator.getProcessed().getPayloadProgress().setSize(bytes);
    }

    /**
     * Not part of BackupProgressCallback, so callers need this concrete type to report the current
     * position and file count.
     */
    public void currentProcessedProgress(long position, int count) {
        accumulator.getProcessed().getPayloadProgress().setCurrentProcessedPosition(position);
        accumulator.getProcessed().getPayloadProgress().setCurrentProcessedFileCount(count);
    }
}
