/*
 * Immutable snapshot of what a backup selection found: counts and byte sizes for added, removed
 * and unchanged nodes, items and links, for changed and missing items, and for metadata changes.
 * It also holds five ProcessedExceptionStatistics objects, for scan, node, item and link errors
 * and for warnings. Every value is fixed by the constructor, and the getters return the stored
 * values. The four error counts are not stored as numbers; each one is read from its statistics
 * object when asked. getTotalErrorCount and getAllErrors combine those four error categories, and
 * warnings are kept apart from both.
 */
package com.jalvelio.backup.statistics;

import java.util.stream.Stream;

public class BackupSelectionResult {

    /**
     * Shared result with every count and size set to zero and a fresh statistics object in each of
     * the five statistics slots, passed in the same positional order as the constructor's
     * parameter groups.
     */
    public static final BackupSelectionResult EMPTY =
            new BackupSelectionResult(
                    0, 0, 0, 0,
                    0, 0, 0, 0,
                    0, 0, 0, 0,
                    0, 0,
                    0, 0,
                    new ProcessedExceptionStatistics(),
                    new ProcessedExceptionStatistics(),
                    new ProcessedExceptionStatistics(),
                    new ProcessedExceptionStatistics(),
                    new ProcessedExceptionStatistics(),
                    0,
                    0, 0, 0, 0, 0);

    /**
     * Counts are held as int and sizes as long, so byte totals can exceed the int range while
     * counts cannot.
     */
    private final int addedNodeCount;
    private final int addedItemCount;
    private final int addedLinkCount;
    private final long totalAddedSize;

    private final int removedNodeCount;
    private final int removedItemCount;
    private final int removedLinkCount;
    private final long totalRemovedSize;

    private final int unchangedNodeCount;
    private final int unchangedItemCount;
    private final int unchangedLinkCount;
    private final long totalUnchangedSize;

    /**
     * Changed and missing entries are tracked only for items, with no node or link variants,
     * unlike the added, removed and unchanged groups.
     */
    private final int changedItemCount;
    private final long totalChangedSize;

    private final int missingItemCount;
    private final long totalMissingSize;

    /**
     * These objects are the only source of the scan, node, item and link error counts, and of the
     * entries returned by getAllErrors and getAllWarnings.
     */
    private final ProcessedExceptionStatistics scanErrorItemStatistics;
    private final ProcessedExceptionStatistics nodeErrorItemStatistics;
    private final ProcessedExceptionStatistics itemErrorItemStatistics;
    private final ProcessedExceptionStatistics linkErrorItemStatistics;
    private final ProcessedExceptionStatistics warningStatistics;
    /**
     * Stored as given, not derived from the statistics objects above, so it is up to the caller to
     * keep it consistent with them.
     */
    private final long totalErrorSize;

    private final int metaChangedNodeCount;
    private final int metaChangedItemCount;
    private final int metaChangedLinkCount;
    private final long totalMetaChangedSize;
    /**
     * A plain number rather than a statistics object, so metadata errors add to getTotalErrorCount
     * but contribute no entries to getAllErrors.
     */
    private final int metaErrorCount;

    /**
     * All arguments are positional, and many share a type, so swapping two ints or two longs still
     * compiles but puts values in the wrong category. The statistics arguments are not checked for
     * null; a null one makes its count getter throw NullPointerException when it calls into the
     * object.
     */
    public BackupSelectionResult(int addedNodeCount,
                                 int addedItemCount,
                                 int addedLinkCount,
                                 long totalAddedSize,
                                 int removedNodeCount,
                                 int removedItemCount,
                                 int removedLinkCount,
                                 long totalRemovedSize,
                                 int unchangedNodeCount,
                                 int unchangedItemCount,
                                 int unchangedLinkCount,
                                 long totalUnchangedSize,
                                 int changedItemCount,
                                 long totalChangedSize,
                                 int missingItemCount,
                                 long totalMissingSize,
                                 ProcessedExceptionStatistics scanErrorItemStatistics,
                                 ProcessedExceptionStatistics nodeErrorItemStatistics,
                                 ProcessedExceptionStatistics itemErrorItemStatistics,
                                 ProcessedExceptionStatistics linkErrorItemStatistics,
                                 ProcessedExceptionStatistics warningStatistics,
                                 long totalErrorSize,
                                 int metaChangedNodeCount,
                                 int metaChangedItemCount,
                                 int metaChangedLinkCount,
                                 long totalMetaChangedSize,
                                 int metaErrorCount) {

        this.addedNodeCount = addedNodeCount;
        this.addedItemCount = addedItemCount;
        this.addedLinkCount = addedLinkCount;
        this.totalAddedSize = totalAddedSize;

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
        this.warningStatistics = warningStatistics;
        this.totalErrorSize = totalErrorSize;

        this.metaChangedNodeCount = metaChangedNodeCount;
        this.metaChangedItemCount = metaChangedItemCount;
        this.metaChangedLinkCount = metaChangedLinkCount;
        this.totalMetaChangedSize = totalMetaChangedSize;
        this.metaErrorCount = metaErrorCount;
    }

    public int getAddedNodeCount() {
        return addedNodeCount;
    }

    public int getAddedItemCount() {
        return addedItemCount;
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
     * Read from the statistics object on every call rather than cached, so it reflects that
     * object's state at the time of the call.
     */
    public int getScanErrorCount() {
        return scanErrorItemStatistics.getTotalErrorCount();
    }

    public int getNodeErrorCount() {
        return nodeErrorItemStatistics.getTotalErrorCount();
    }

    public int getItemErrorCount() {
        return itemErrorItemStatistics.getTotalErrorCount();
    }

    public int getLinkErrorCount() {
        return linkErrorItemStatistics.getTotalErrorCount();
    }

    /**
     * Size across all error categories, supplied by the caller and not computed here.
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

    /**
     * Adds the four statistics-backed error counts and metaErrorCount, so warnings are not
     * counted. For example, 2 scan, 3 item, 0 link, 1 node and 4 metadata errors give 10.
     */
    public int getTotalErrorCount() {
        return getScanErrorCount() +
                getItemErrorCount() +
                getLinkErrorCount() +
                getNodeErrorCount() +
                getMetaErrorCount();
    }

    /**
     * Merges the scan, node, item and link result streams through asStreamOfUniqueItems, which
     * does the deduplication. Metadata errors have no entries and warnings are left out, so the
     * number of elements need not equal getTotalErrorCount.
     */
    public Stream<ProcessedExceptionStatistics.Item> getAllErrors() {
        return ProcessedExceptionStatistics.asStreamOfUniqueItems(
                scanErrorItemStatistics.getResultsStream(),
                nodeErrorItemStatistics.getResultsStream(),
                itemErrorItemStatistics.getResultsStream(),
                linkErrorItemStatistics.getResultsStream());
    }

    /**
     * Returns the warning statistics stream directly, without passing it through the unique-item
     * merge used for errors.
     */
    public Stream<ProcessedExceptionStatistics.Item> getAllWarnings() {
        return warningStatistics.getResultsStream();
    }

}
