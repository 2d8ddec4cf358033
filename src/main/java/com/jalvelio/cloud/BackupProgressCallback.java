/*
 * Receives backup progress as a byte count and as a processed position with a count; DISABLED is a
 * shared no-op instance for callers that need no reporting.
 */
package com.jalvelio.cloud;

public interface BackupProgressCallback {

    void progress(long bytes);
    void currentProcessedProgress(long position, int count);

    BackupProgressCallback DISABLED = new BackupProgressCallback() {
        @Override
        public void progress(long bytes) {
        }

        @Override
        public void currentProcessedProgress(long position, int count) {
        }
    };

}
