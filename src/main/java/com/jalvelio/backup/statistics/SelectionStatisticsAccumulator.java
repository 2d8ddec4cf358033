package com.jalvelio.backup.statistics;

import com.jalvelio.backup.BackupSelectionProgress;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanError;
import com.google.common.base.Preconditions;

import java.util.function.Consumer;

/**
 * Statistics accumulator for selection phase.
 * Holds the processed sizes, etc.
 */
public class SelectionStatisticsAccumulator {
    private final Consumer<ScanError> scanErrorConsumer;
    /**
     * Null until the first setLastPath call, so progress may report a null path.
     */
    private TreePath lastPath;

    // indexing
    // add
    private int addedNodeCount;
    private int addedItemCount;
    private int addedLinkCount;
    private long totalAddedSize;
    private long embeddedItemCount;
    // removed
    private int removedNodeCount;
    private int removedItemCount;
    private int removedLinkCount;
    private long totalRemovedSize;
    // unchanged
    private int unchangedNodeCount;
    private int unchangedItemCount;
    private int unchangedLinkCount;
    private long totalUnchangedSize;
    // changed
    private int changedItemCount;
    private long totalChangedSize;
    // meta
    private int metaChangedNodeCount;
    private int metaChangedItemCount;
    private int metaChangedLinkCount;
    private long totalMetaChangedSize;
    private int metaErrorCount;
    // missing
    private int missingItemCount;
    private long totalMissingSize;
    // error
    private long totalErrorSize;
    private final ProcessedExceptionStatistics scanErrorItemStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics nodeErrorItemStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics linkErrorItemStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics itemErrorItemStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics warningStatistics = new ProcessedExceptionStatistics();

    public SelectionStatisticsAccumulator(Consumer<ScanError> scanErrorConsumer) {
        // Checked up front because every scan error is forwarded to this consumer.
        Preconditions.checkNotNull(scanErrorConsumer, "scanErrorConsumer");
        this.scanErrorConsumer = scanErrorConsumer;
    }

    public void setLastPath(TreePath lastPath) {
        this.lastPath = lastPath;
    }

    /* --- individual adders --- */

    /**
     * Add selected item.
     *
     * @param size the size
     */
    public void addItem(long size) {
        // A zero size is taken as an embedded item. It is still counted as an added item, e.g.
        // sizes 0 and 10 give addedItemCount 2, embeddedItemCount 1 and totalAddedSize 10.
        if (size == 0) {
            embeddedItemCount++;
        }

        addedItemCount++;
        totalAddedSize += size;
    }

    /**
     * Add selected regular node.
     */
    public void addNode() {
        addedNodeCount++;
    }

    /**
     * Add selected node link.
     */
    public void addNodeLink() {
        // Node links are counted as nodes, not links; only item links raise addedLinkCount.
        addedNodeCount++;
    }

    /**
     * Add selected item link.
     */
    public void addItemLink() {
        addedLinkCount++;
    }

    /**
     * Counts the exception, adds the size to the one totalErrorSize shared by all error kinds,
     * then forwards the error to the consumer.
     */
    private void addScanErrorToStatistics(ScanError scanError, long size, ProcessedExceptionStatistics stats) {
        stats.addException(getExceptionFrom(scanError));
        totalErrorSize += size;
        scanErrorConsumer.accept(scanError);
    }

    private Exception getExceptionFrom(ScanError scanError) {
        // The scan error's own exception is used when it has one. Otherwise a typed
        // ScanErrorException stands in, so the statistics always have an exception to count.
        if (scanError.getException().isPresent()) {
            @SuppressWarnings("OptionalGetWithoutIsPresent")
            Exception exception = scanError.getException().get();
            return exception;
        }

        return ScanErrorException.from(scanError);
    }

    /**
     * Add scan error.
     *
     * @param scanError the error
     */
    public void addScanError(ScanError scanError) {
        // Scan, node and link errors add no size; only item errors add to totalErrorSize.
        addScanErrorToStatistics(scanError, 0, scanErrorItemStatistics);
    }

    /**
     * Add scan node error.
     *
     * @param scanError the error
     */
    public void addNodeError(ScanError scanError) {
        addScanErrorToStatistics(scanError, 0, nodeErrorItemStatistics);
    }

    /**
     * Add scan link error.
     *
     * @param scanError the error
     */
    public void addLinkError(ScanError scanError) {
        addScanErrorToStatistics(scanError, 0, linkErrorItemStatistics);
    }

    /**
     * Add scan item error.
     *
     * @param scanError the error
     * @param size      total size of the error.
     */
    public void addItemError(ScanError scanError, long size) {
        addScanErrorToStatistics(scanError, size, itemErrorItemStatistics);
    }

    /**
     * Add warning.
     * @param warning the warning
     */
    public void addWarning(Exception warning) {
        warningStatistics.addException(warning);
    }

    /**
     * Add an unchanged item.
     *
     * @param size the size of the unchanged item.
     */
    public void unchangedItem(long size) {
        unchangedItemCount++;
        totalUnchangedSize += size;
    }

    /**
     * Add an unchanged node.
     */
    public void unchangedNode() {
        unchangedNodeCount++;
    }

    /**
     * Add an unchanged node link.
     */
    public void unchangedNodeLink() {
        // As with added entries, unchanged node links count as nodes.
        unchangedNodeCount++;
    }

    /**
     * Add an unchanged item link.
     */
    public void unchangedItemLink() {
        unchangedLinkCount++;
    }

    /**
     * Add an item changed in the backup.
     *
     * @param size size of the changed item.
     */
    public void changedItem(long size) {
        changedItemCount++;
        totalChangedSize += size;
    }

    /**
     * Add a missing item entry.
     *
     * @param size size of the missing item
     */
    public void missingItem(long size) {
        missingItemCount++;
        totalMissingSize += size;
    }

    /**
     * Add a removed item entry.
     *
     * @param size size of the removed item
     */
    public void removeItem(long size) {
        removedItemCount++;
        totalRemovedSize += size;
    }

    /**
     * Add a removed node entry.
     */
    public void removeNode() {
        removedNodeCount++;
    }

    /**
     * Add a removed link.
     */
    public void removeLink() {
        removedLinkCount++;
    }

    /**
     * Add meta change item entry.
     * Only the meta fields of the item were changed.
     *
     * @param size the size of the meta changed file
     */
    public void metaChangedItem(long size) {
        metaChangedItemCount++;
        totalMetaChangedSize += size;
    }

    /**
     * Add meta change link entry.
     * Only the meta fields of the link were changed.
     */
    public void metaChangedLink() {
        metaChangedLinkCount++;
    }

    /**
     * Add meta change node entry.
     * Only the meta fields of the node were changed.
     */
    public void metaChangedNode() {
        metaChangedNodeCount++;
    }

    /**
     * Add a meta error.
     */
    public void metaError() {
        metaErrorCount++;
    }

    /**
     * Create a statistic result.
     * @return the generated result
     */
    public BackupSelectionResult toResult() {
        // embeddedItemCount and lastPath appear only in progress, and warningStatistics only in
        // the result.
        return new BackupSelectionResult(
                addedNodeCount,
                addedItemCount,
                addedLinkCount,
                totalAddedSize,
                removedNodeCount,
                removedItemCount,
                removedLinkCount,
                totalRemovedSize,
                unchangedNodeCount,
                unchangedItemCount,
                unchangedLinkCount,
                totalUnchangedSize,
                changedItemCount,
                totalChangedSize,
                missingItemCount,
                totalMissingSize,
                scanErrorItemStatistics,
                nodeErrorItemStatistics,
                itemErrorItemStatistics,
                linkErrorItemStatistics,
                warningStatistics,
                totalErrorSize,
                metaChangedNodeCount,
                metaChangedItemCount,
                metaChangedLinkCount,
                totalMetaChangedSize,
                metaErrorCount);
    }

    /**
     * Create a statistic progress.
     * @return the generated progress.
     */
    public BackupSelectionProgress toProgress() {
        // The exception statistics objects are passed as they are, not copied.
        return new BackupSelectionProgress(
                lastPath,
                addedNodeCount,
                addedItemCount,
                addedLinkCount,
                totalAddedSize,
                embeddedItemCount,
                removedNodeCount,
                removedItemCount,
                removedLinkCount,
                totalRemovedSize,
                unchangedNodeCount,
                unchangedItemCount,
                unchangedLinkCount,
                totalUnchangedSize,
                changedItemCount,
                totalChangedSize,
                missingItemCount,
                totalMissingSize,
                scanErrorItemStatistics,
                nodeErrorItemStatistics,
                itemErrorItemStatistics,
                linkErrorItemStatistics,
                totalErrorSize,
                metaChangedNodeCount,
                metaChangedItemCount,
                metaChangedLinkCount,
                totalMetaChangedSize,
                metaErrorCount);
    }
}
