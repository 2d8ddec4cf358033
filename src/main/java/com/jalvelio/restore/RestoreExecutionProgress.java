/*
 * Holds a fixed snapshot of restore statistics, built by RestoreExecutionAccumulator.toProgress
 * and read through getters. The constructor is package-private, so only this package creates
 * instances.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;

public class RestoreExecutionProgress {

    /**
     * Starting value with every counter at zero and no current path, so getCurrentPath returns
     * null for it.
     */
    public static final RestoreExecutionProgress EMPTY =
            new RestoreExecutionProgress(null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * The item being restored when the snapshot was taken, or null when none was in progress.
     */
    private final TreePath currentPath;
    private final long currentPosition;
    private final long currentSize;
    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long totalSize;
    private final long skippedNodeCount;
    private final long skippedItemCount;
    private final long skippedLinkCount;
    private final long skippedTotalSize;
    private final long warningCount;
    private final long errorCount;
    /**
     * Bytes written across the whole job, whereas currentPosition counts only the current item.
     */
    private final long totalWritten;
    /**
     * Sum of the sizes passed to addTransferSize on the accumulator.
     */
    private final long transferSize;

    /**
     * The arguments are positional longs, with the skipped counts ordered node, item, link. A
     * swapped pair would still compile, so callers must match this order exactly, as toProgress
     * does.
     */
    RestoreExecutionProgress(TreePath currentPath, long currentPosition, long currentSize,
            long nodeCount, long itemCount, long linkCount, long totalSize, long skippedNodeCount,
            long skippedItemCount, long skippedLinkCount, long skippedTotalSize, long warningCount,
            long errorCount, long totalWritten, long transferSize) {
        this.currentPath = currentPath;
        this.currentPosition = currentPosition;
        this.currentSize = currentSize;
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.totalSize = totalSize;
        this.skippedNodeCount = skippedNodeCount;
        this.skippedItemCount = skippedItemCount;
        this.skippedLinkCount = skippedLinkCount;
        this.skippedTotalSize = skippedTotalSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.totalWritten = totalWritten;
        this.transferSize = transferSize;
    }

    public TreePath getCurrentPath() {
        return currentPath;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getLinkCount() {
        return linkCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getSkippedNodeCount() { return skippedNodeCount; }

    public long getSkippedItemCount() {
        return skippedItemCount;
    }

    public long getSkippedLinkCount() {
        return skippedLinkCount;
    }

    public long getSkippedTotalSize() {
        return skippedTotalSize;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalWritten() {
        return totalWritten;
    }

    public long getTransferSize() {
        return transferSize;
    }

}
