/*
 * Holds three progress values set by callers: overall progressed size, current processed position
 * and processed file count. setSize replaces the progressed size rather than adding to it, and
 * nothing synchronizes access to the fields.
 */
package com.jalvelio.backup.statistics;

public class PayloadProgressAccumulator {
    private long progressedSize;
    private long currentProcessedPosition;
    private int currentProcessedFileCount;

    public void setSize(long size) {
        this.progressedSize = size;
    }

    public long getProgressedSize() {
        return progressedSize;
    }

    public long getCurrentProcessedPosition() {
        return currentProcessedPosition;
    }

    public void setCurrentProcessedPosition(long currentProcessedPosition) {
        this.currentProcessedPosition = currentProcessedPosition;
    }

    public int getCurrentProcessedFileCount() {
        return currentProcessedFileCount;
    }

    public void setCurrentProcessedFileCount(int currentProcessedFileCount) {
        this.currentProcessedFileCount = currentProcessedFileCount;
    }
}
