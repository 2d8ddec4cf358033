/*
 * Collects running counters for one restore job and forwards each item, node and link event, plus
 * errors for those paths, to a RestoreExecutionTracker. A per-item cursor is set by startCurrent,
 * advanced by addCurrentPosition and cleared by resetCurrent. toProgress copies every counter into
 * a RestoreExecutionProgress snapshot. Erasure and malware counts are kept per parent directory:
 * setLastPath notices when traversal leaves that directory, logs its counts and starts counting
 * for the new one.
 */
package com.jalvelio.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulates the state of the current restore job. Keeps track of all statistics.
 */

public class RestoreExecutionAccumulator {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(RestoreExecutionAccumulator.class);

    private final StringResource strRes;
    /**
     * Directory whose erasure and malware counts are being collected. It stays null until
     * setLastPath sees a path with a parent, and while it is null addErasure and addMalware are
     * ignored.
     */
    private TreePath parentPath = null;
    private int erasureCount;
    private int malwareCount;
    private final RestoreExecutionTracker executionTracker;
    private TreePath currentPath;
    private long currentPosition;
    private long currentSize;
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long totalSize;
    private long warningCount;
    private long errorCount;
    private long totalProcessedSize;
    private long skippedItemCount;
    private long skippedNodeCount;
    private long skippedLinkCount;
    private long skippedTotalSize;
    private long totalWritten;
    private long transferSize;

    public RestoreExecutionAccumulator(StringResource strRes,
            RestoreExecutionTracker executionTracker) {
        this.strRes = strRes;
        this.executionTracker = executionTracker;
    }

    public void startCurrent(TreePath path, long size) {
        currentPath = path;
        currentSize = size;
        currentPosition = 0;
    }

    public long getTotalWritten() {
        return totalWritten;
    }

    /**
     * Advances both the per-item position and the job-wide total. For example, writes of 100 and
     * then 50 bytes after startCurrent give a position of 150 and add 150 to totalWritten. Only
     * the position is cleared again, by resetCurrent or startCurrent.
     */
    public void addCurrentPosition(int wrote) {
        currentPosition = currentPosition + wrote;
        totalWritten += wrote;
    }

    public void resetCurrent() {
        currentPath = null;
        currentPosition = 0;
        currentSize = 0;
    }


    public void addItem(TreePath path, long size) {
        ++itemCount;
        totalSize += size;
        executionTracker.item(path);
    }

    public void addProcessedSize(long processedSize) {
        totalProcessedSize += processedSize;
    }


    public void addNode(TreePath path) {
        ++nodeCount;
        executionTracker.node(path);
    }

    public void addItemLink(TreePath path) {
        ++linkCount;
        executionTracker.itemLink(path);
    }

    /**
     * Node links are counted in nodeCount, not linkCount, so linkCount covers item links only.
     */
    public void addNodeLink(TreePath path) {
        ++nodeCount;
        executionTracker.nodeLink(path);
    }


    public void addWarning() {
        ++warningCount;
    }



    public void addItemError(TreePath path) {
        ++errorCount;
        executionTracker.itemError(path);
    }

    public void addNodeError(TreePath path) {
        ++errorCount;
        executionTracker.nodeError(path);
    }

    public void addItemLinkError(TreePath path) {
        ++errorCount;
        executionTracker.itemLinkError(path);
    }

    public void addNodeLinkError(TreePath path) {
        ++errorCount;
        executionTracker.nodeLinkError(path);
    }

    public void addErasure() {
        if (parentPath != null) {
            ++erasureCount;
        }
    }

    public void addMalware() {
        if (parentPath != null) {
            ++malwareCount;
        }
    }

    /**
     * Flushes the current directory's counts. The last directory is logged only through these or
     * the public log methods, because setLastPath flushes a directory only when it moves on.
     */
    void logErasures() {
        logCurrentLevelErasures();
    }

    void logMalware() {
        logCurrentLevelMalware();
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

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getTotalProcessedSize() {
        return totalProcessedSize;
    }

    public long getSkippedItemCount() {
        return skippedItemCount;
    }

    public long getSkippedNodeCount() {
        return skippedNodeCount;
    }

    public long getSkippedLinkCount() {
        return skippedLinkCount;
    }

    public long getSkippedTotalSize() {
        return skippedTotalSize;
    }

    public void addSkippedItem(long size) {
        ++skippedItemCount;
        skippedTotalSize += size;
    }

    public void addSkippedNode() {
        ++skippedNodeCount;
    }

    public void addSkippedItemLink() {
        ++skippedLinkCount;
    }

    /**
     * Skipped node links also go into skippedNodeCount.
     */
    public void addSkippedNodeLink() {
        ++skippedNodeCount;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void addTransferSize(long size) {
        this.transferSize += size;
    }

    /**
     * The snapshot copies the counter values, so it does not change as this accumulator keeps
     * counting.
     */
    public RestoreExecutionProgress toProgress() {
        return new RestoreExecutionProgress(currentPath, currentPosition,
                currentSize, nodeCount, itemCount, linkCount, totalSize, skippedNodeCount,
                skippedItemCount, skippedLinkCount, skippedTotalSize, warningCount, errorCount,
                getTotalWritten(), transferSize);
    }

    /**
     * Picks the singular or the plural message by count and logs nothing at zero. The count is not
     * reset here, so a second call logs the same directory again; setLastPath resets the counts
     * after it logs them.
     */
    public void logCurrentLevelErasures() {
        if (erasureCount == 0) {
            return;
        }
        if (erasureCount == 1) {
            LOGGER.warn(strRes.format("could.not.restore.deleted.item.0",
                    parentPath.getDisplayPath(File.separator)));
        } else {
            LOGGER.warn(strRes.format("could.not.restore.deleted.items.0.1", erasureCount,
                    parentPath.getDisplayPath(File.separator)));
        }
    }

    public void logCurrentLevelMalware() {
        if (malwareCount == 0) {
            return;
        }
        if (malwareCount == 1) {
            LOGGER.warn(strRes.format("could.not.restore.malware.item.0",
                    parentPath.getDisplayPath(File.separator)));
        } else {
            LOGGER.warn(strRes.format("could.not.restore.malware.items.0.1", malwareCount,
                    parentPath.getDisplayPath(File.separator)));
        }
    }

    /**
     * Call with each path in traversal order. The first path that has a parent starts tracking
     * that parent. Later, a path outside the tracked parent flushes the parent's erasure and
     * malware warnings and switches to the new parent, with both counts reset to zero. For
     * example, after a/x and a/y, the path b/z logs a's counts and starts on b. Paths without a
     * parent change nothing.
     */
    public void setLastPath(TreePath lastPath) {
        if (parentPath == null) {
            if (lastPath.getParent().isPresent()) {
                parentPath = lastPath.getParent().get();
                erasureCount = 0;
                malwareCount = 0;
            }
        } else {
            if (!parentPath.isParentOf(lastPath) && lastPath.getParent().isPresent()) {
                logCurrentLevelErasures();
                logCurrentLevelMalware();
                parentPath = lastPath.getParent().get();
                erasureCount = 0;
                malwareCount = 0;
            }
        }
    }
}
