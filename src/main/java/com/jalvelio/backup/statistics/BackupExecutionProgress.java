/*
 * Holds one snapshot of backup processing progress: sizes and positions, the last path, and error
 * and warning counts. The counts are read from three ProcessedExceptionStatistics objects rather
 * than stored as numbers. The constructor is package-private, so only code in this package creates
 * snapshots. EMPTY gives a zero snapshot.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.common.treepath.TreePath;

public class BackupExecutionProgress {
    /**
     * A single shared instance: lastPath is null, every counter is zero, and each of the three
     * statistics is its own new, empty object.
     */
    public static final BackupExecutionProgress EMPTY = new BackupExecutionProgress(
            null,
            0L,
            0L,
            new ProcessedExceptionStatistics(),
            new ProcessedExceptionStatistics(),
            new ProcessedExceptionStatistics(),
            0L,
            0L,
            0L,
            0L,
            0,
            0L,
            0,
            0L,
            0
    );
    /**
     * May be null, as in EMPTY.
     */
    private final TreePath lastPath;
    private final long totalAddedSize;
    private final long totalChangedSize;
    private final ProcessedExceptionStatistics addedItemErrorStatistics;
    private final ProcessedExceptionStatistics changedItemErrorStatistics;
    private final ProcessedExceptionStatistics warningStatistics;
    private final long totalErrorSize;
    private final long itemPosition;
    private final long itemSize;
    private final long payloadPosition;
    private final int metaErrorCount;
    private final long totalItemProcessSize;
    private final int itemProcessCount;
    /**
     * Not final, but in this class it is only set by the constructor; the same holds for the file
     * count below.
     */
    private long payloadCurrentProcessedPosition;

    private int payloadCurrentProcessedFileCount;

    /**
     * Arguments must follow this exact order. Many neighbouring parameters are long or int, so
     * swapping two of them still compiles and silently mixes up values.
     */
    BackupExecutionProgress(
            TreePath lastPath,
            long totalAddedSize,
            long totalChangedSize,
            ProcessedExceptionStatistics addedItemErrorStatistics,
            ProcessedExceptionStatistics changedItemErrorStatistics,
            ProcessedExceptionStatistics warningStatistics,
            long totalErrorSize,
            long itemPosition,
            long itemSize,
            long payloadPosition,
            int metaErrorCount,
            long totalItemProcessSize,
            int itemProcessCount,
            long payloadCurrentProcessedPosition,
            int payloadCurrentProcessedFileCount
    ) {
        this.lastPath = lastPath;
        this.totalAddedSize = totalAddedSize;
        this.totalChangedSize = totalChangedSize;
        this.addedItemErrorStatistics = addedItemErrorStatistics;
        this.changedItemErrorStatistics = changedItemErrorStatistics;
        this.warningStatistics = warningStatistics;
        this.totalErrorSize = totalErrorSize;
        this.itemPosition = itemPosition;
        this.itemSize = itemSize;
        this.payloadPosition = payloadPosition;
        this.metaErrorCount = metaErrorCount;
        this.totalItemProcessSize = totalItemProcessSize;
        this.itemProcessCount = itemProcessCount;
        this.payloadCurrentProcessedPosition = payloadCurrentProcessedPosition;
        this.payloadCurrentProcessedFileCount = payloadCurrentProcessedFileCount;
    }

    public TreePath getLastPath() {
        return lastPath;
    }

    public long getTotalAddedSize() {
        return totalAddedSize;
    }

    public long getTotalChangedSize() {
        return totalChangedSize;
    }

    public long getTotalErrorSize() {
        return totalErrorSize;
    }

    /**
     * Computed on each call from the statistics object rather than read from a stored int; the
     * changed-item and warning counts below work the same way.
     */
    public int getAddedItemErrorCount() {
        return addedItemErrorStatistics.getTotalErrorCount();
    }

    public int getChangedItemErrorCount() {
        return changedItemErrorStatistics.getTotalErrorCount();
    }

    public long getItemPosition() {
        return itemPosition;
    }

    public long getItemSize() {
        return itemSize;
    }

    public long getPayloadPosition() {
        return payloadPosition;
    }

    public int getWarningCount() {
        return warningStatistics.getTotalErrorCount();
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public long getTotalItemProcessSize() {
        return totalItemProcessSize;
    }

    public int getItemProcessCount() {
        return itemProcessCount;
    }

    public long getPayloadCurrentProcessedPosition() {
        return payloadCurrentProcessedPosition;
    }

    public int getPayloadCurrentProcessedFileCount() {
        return payloadCurrentProcessedFileCount;
    }
}
