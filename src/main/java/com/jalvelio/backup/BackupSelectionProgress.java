/*
 * Immutable tally of what a backup selection pass has found so far, plus the last path reached. It
 * holds counts and byte totals for added, removed, unchanged, changed, missing and
 * metadata-changed entries, split into nodes, items and links where tracked. Error counts are not
 * stored; they are read on demand from four ProcessedExceptionStatistics objects.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.ProcessedExceptionStatistics;
import com.jalvelio.common.treepath.TreePath;

public class BackupSelectionProgress {
    /**
     * Arguments follow the constructor's 28 parameters in order. Every count and total is zero and
     * lastPath is null. Each statistics slot gets its own new ProcessedExceptionStatistics, so the
     * error getters report whatever an empty statistics object totals.
     */
    public static final BackupSelectionProgress EMPTY = new BackupSelectionProgress(null, 0, 0, 0, 0L, 0L, 0, 0, 0, 0L, 0, 0, 0, 0L, 0, 0L, 0, 0L, new ProcessedExceptionStatistics(), new ProcessedExceptionStatistics(), new ProcessedExceptionStatistics(), new ProcessedExceptionStatistics(), 0L, 0, 0, 0, 0L, 0);

    /**
     * Null in EMPTY, so readers must allow for no path.
     */
    private final TreePath lastPath;
    private final int addedNodeCount;
    private final int addedItemCount;
    private final int addedLinkCount;
    private final long totalAddedSize;
    /**
     * The only count held as a long, and it has no matching size total.
     */
    private final long embeddedItemCount;
    /**
     * Removed, unchanged and metadata-changed figures repeat the added layout: node, item and link
     * counts followed by one size total.
     */
    private final int removedNodeCount;
    private final int removedItemCount;
    private final int removedLinkCount;
    private final long totalRemovedSize;
    private final int unchangedNodeCount;
    private final int unchangedItemCount;
    private final int unchangedLinkCount;
    private final long totalUnchangedSize;
    /**
     * Changed and missing figures are tracked for items only, with no node or link counterpart.
     */
    private final int changedItemCount;
    private final long totalChangedSize;
    private final int missingItemCount;
    private final long totalMissingSize;
    /**
     * Separate statistics for scan, node, item and link errors. Their totals are exposed through
     * the error-count getters, while totalErrorSize is one combined figure.
     */
    private final ProcessedExceptionStatistics scanErrorItemStatistics;
    private final ProcessedExceptionStatistics nodeErrorItemStatistics;
    private final ProcessedExceptionStatistics itemErrorItemStatistics;
    private final ProcessedExceptionStatistics linkErrorItemStatistics;
    private final long totalErrorSize;
    private final int metaChangedNodeCount;
    private final int metaChangedItemCount;
    private final int metaChangedLinkCount;
    private final long totalMetaChangedSize;
    /**
     * A plain stored count, unlike the other error figures, which come from statistics objects.
     */
    private final int metaErrorCount;

    /**
     * Arguments are positional and many share a type, so callers must match this order exactly;
     * two swapped counts still compile. No argument is checked, so a null statistics object fails
     * only later, when its error-count getter is called.
     */
    public BackupSelectionProgress(TreePath lastPath, int addedNodeCount, int addedItemCount, int addedLinkCount, long totalAddedSize, long embeddedItemCount, int removedNodeCount, int removedItemCount, int removedLinkCount, long totalRemovedSize, int unchangedNodeCount, int unchangedItemCount, int unchangedLinkCount, long totalUnchangedSize, int changedItemCount, long totalChangedSize, int missingItemCount, long totalMissingSize, ProcessedExceptionStatistics scanErrorItemStatistics, ProcessedExceptionStatistics nodeErrorItemStatistics, ProcessedExceptionStatistics itemErrorItemStatistics, ProcessedExceptionStatistics linkErrorItemStatistics, long totalErrorSize, int metaChangedNodeCount, int metaChangedItemCount, int metaChangedLinkCount, long totalMetaChangedSize, int metaErrorCount) {
        this.lastPath = lastPath;
        this.addedNodeCount = addedNodeCount;
        this.addedItemCount = addedItemCount;
        this.addedLinkCount = addedLinkCount;
        this.totalAddedSize = totalAddedSize;
        this.embeddedItemCount = embeddedItemCount;
        this.removedNodeCount = removedNodeCount;
        this.removedItemCount = removedItemCount;
        this.removedLinkCount = removedLinkCount;
        this.totalRemovedSize = totalRemovedSize;
        this.unchangedNodeCount = unchangedNodeCount;
        this.unchangedItemCount = unchangedItemCount;
        this.unchangedLinkCount = unchangedLinkCount;
        this.totalUnchangedSize = totalUnchangedSize;
        this.changedItemCount = changedItemCount;
        this.totalChangedSize = totalChangedSize;
        this.missingItemCount = missingItemCount;
        this.totalMissingSize = totalMissingSize;
        this.scanErrorItemStatistics = scanErrorItemStatistics;
        this.nodeErrorItemStatistics = nodeErrorItemStatistics;
        this.itemErrorItemStatistics = itemErrorItemStatistics;
        this.linkErrorItemStatistics = linkErrorItemStatistics;
        this.totalErrorSize = totalErrorSize;
        this.metaChangedNodeCount = metaChangedNodeCount;
        this.metaChangedItemCount = metaChangedItemCount;
        this.metaChangedLinkCount = metaChangedLinkCount;
        this.totalMetaChangedSize = totalMetaChangedSize;
        this.metaErrorCount = metaErrorCount;
    }

    /**
     * May return null, as it does for EMPTY.
     */
    public TreePath getLastPath() {
        return lastPath;
    }

    public int getAddedNodeCount() {
        return addedNodeCount;
    }

    public int getAddedItemCount() {
        return addedItemCount;
    }

    public long getEmbeddedItemCount() {
        return embeddedItemCount;
    }

    public int getAddedLinkCount() {
        return addedLinkCount;
    }

    public long getTotalAddedSize() {
        return totalAddedSize;
    }

    public int getRemovedNodeCount() {
        return removedNodeCount;
    }

    public int getRemovedItemCount() {
        return removedItemCount;
    }

    public int getRemovedLinkCount() {
        return removedLinkCount;
    }

    public long getTotalRemovedSize() {
        return totalRemovedSize;
    }

    public int getUnchangedNodeCount() {
        return unchangedNodeCount;
    }

    public int getUnchangedItemCount() {
        return unchangedItemCount;
    }

    public int getUnchangedLinkCount() {
        return unchangedLinkCount;
    }

    public long getTotalUnchangedSize() {
        return totalUnchangedSize;
    }

    public int getChangedItemCount() {
        return changedItemCount;
    }

    public long getTotalChangedSize() {
        return totalChangedSize;
    }

    public int getMissingItemCount() {
        return missingItemCount;
    }

    public long getTotalMissingSize() {
        return totalMissingSize;
    }

    /**
     * Computed on each call from the scan statistics rather than read from a stored field. The
     * three getters below work the same way for item, node and link errors.
     */
    public int getScanErrorCount() {
        return scanErrorItemStatistics.getTotalErrorCount();
    }

    public int getItemErrorCount() {
        return itemErrorItemStatistics.getTotalErrorCount();
    }

    public int getNodeErrorCount() {
        return nodeErrorItemStatistics.getTotalErrorCount();
    }

    public int getLinkErrorCount() {
        return linkErrorItemStatistics.getTotalErrorCount();
    }

    /**
     * One total across all error kinds; there is no error size per kind.
     */
    public long getTotalErrorSize() {
        return totalErrorSize;
    }

    public int getMetaChangedNodeCount() {
        return metaChangedNodeCount;
    }

    public int getMetaChangedItemCount() {
        return metaChangedItemCount;
    }

    public int getMetaChangedLinkCount() {
        return metaChangedLinkCount;
    }

    public long getTotalMetaChangedSize() {
        return totalMetaChangedSize;
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }
}
