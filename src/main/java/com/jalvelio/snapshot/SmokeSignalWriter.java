/*
 * Interface for the small heartbeat and progress entries written while processing; PayloadWriter
 * implements both.
 */
package com.jalvelio.snapshot;

import java.io.IOException;

public interface SmokeSignalWriter {
    /**
     * No-op instance for when these entries should not be written at all.
     */
    public static final SmokeSignalWriter DISABLED = new SmokeSignalWriter() {
        @Override
        public void writeHeartbeatEntry() {
        }

        @Override
        public void writeProgressEntry(long currentProcessedPosition, int currentProcessedFileCount, long totalProcessSize, int totalProcessItemCount) {
        }
    };

    void writeHeartbeatEntry() throws IOException;

    void writeProgressEntry(long currentProcessedPosition, int currentProcessedFileCount, long totalProcessSize, int totalProcessItemCount) throws IOException;
}
