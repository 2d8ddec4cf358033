/*
 * Holds the final figures of backup processing: sent, added, changed, unchanged, missing and
 * meta-changed sizes and counts, plus error and warning statistics. Error and warning details live
 * in three ProcessedExceptionStatistics objects. The getters expose these as streams or as totals,
 * and getTotalErrorCount combines three of them. EMPTY gives an all-zero result.
 */
package com.jalvelio.backup.statistics;

import java.util.stream.Stream;

public class BackupExecutionResult {
    /**
     * Arguments follow the constructor's order: the three statistics are the 6th to 8th arguments,
     * and each is a separate new, empty instance; every number is zero.
     */
    public static final BackupExecutionResult EMPTY = new BackupExecutionResult(
            0L,
            0L,
            0L,
            0L,
            0L,
            new ProcessedExceptionStatistics(),
            new ProcessedExceptionStatistics(),
            new ProcessedExceptionStatistics(),
            0L,
            0L,
            0,
            0L,
            0,
            0L,
            0,
            0L,
            0,
            0L,
            0,
            0,
            0,
            0,
            0L
        );
    private final long totalPreviousSize;
    private final long totalAddedSentSize;
    private final long totalChangedSentSize;
    private final long totalAddedSize;
    private final long totalChangedSize;
    private final ProcessedExceptionStatistics warningStatistics;
    private final long totalErrorSize;
    private final long payloadSize;
    private final int metaErrorCount;
    private final ProcessedExceptionStatistics addedItemStatistics;
    private final ProcessedExceptionStatistics changedItemStatistics;
    /**
     * Not final, unlike its neighbours, but in this class it is only assigned in the constructor;
     * the same holds for the meta-changed count.
     */
    private long totalMetaChangedSize;
    private int totalMetaChangedCount;
    private final long totalItemProcessSize;
    private final int itemProcessCount;
    private final long totalPrimaryMissingSize;
    private final int totalPrimaryMissingCount;
    private final long unchangedProcessedSize;
    private final int unchangedProcessedCount;
    private final int embeddedItem;
    private final int totalAddedCount;
    private final int totalChangedCount;
    private final long totalIndexItemSize;
    /**
     * The parameter order differs from the field declaration order: the added and changed
     * statistics come before the warnings, and the meta-changed size and count come before the
     * item process size. Callers must follow this list, not the fields.
     */
    BackupExecutionResult(
            long totalPreviousSize,
            long totalAddedSentSize,
            long totalChangedSentSize,
            long totalAddedSize,
            long totalChangedSize,
            ProcessedExceptionStatistics addedItemStatistics,
            ProcessedExceptionStatistics changedItemStatistics,
            ProcessedExceptionStatistics warningStatistics,
            long totalErrorSize,
            long payloadSize,
            int metaErrorCount,
            long totalMetaChangedSize,
            int totalMetaChangedCount,
            long totalItemProcessSize,
            int itemProcessCount,
            long totalPrimaryMissingSize,
            int totalPrimaryMissingCount,
            long unchangedProcessedSize,
            int unchangedProcessedCount,
            int embeddedItem,
            int totalAddedCount,
            int totalChangedCount,
            long totalIndexItemSize
    ) {
        this.totalPreviousSize = totalPreviousSize;
        this.totalAddedSentSize = totalAddedSentSize;
        this.totalChangedSentSize = totalChangedSentSize;
        this.totalAddedSize = totalAddedSize;
        this.totalChangedSize = totalChangedSize;
        this.addedItemStatistics = addedItemStatistics;
        this.changedItemStatistics = changedItemStatistics;
        this.warningStatistics = warningStatistics;
        this.totalErrorSize = totalErrorSize;
        this.payloadSize = payloadSize;
        this.metaErrorCount = metaErrorCount;
        this.totalMetaChangedSize = totalMetaChangedSize;
        this.totalMetaChangedCount = totalMetaChangedCount;
        this.totalItemProcessSize = totalItemProcessSize;
        this.itemProcessCount = itemProcessCount;
        this.totalPrimaryMissingSize = totalPrimaryMissingSize;
        this.totalPrimaryMissingCount = totalPrimaryMissingCount;
        this.unchangedProcessedSize = unchangedProcessedSize;
        this.unchangedProcessedCount = unchangedProcessedCount;
        this.embeddedItem = embeddedItem;
        this.totalAddedCount = totalAddedCount;
        this.totalChangedCount = totalChangedCount;
        this.totalIndexItemSize = totalIndexItemSize;
    }

    public long getTotalPreviousSize() {
        return totalPreviousSize;
    }

    public long getTotalAddedSentSize() {
        return totalAddedSentSize;
    }

    public long getTotalChangedSentSize() {
        return totalChangedSentSize;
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

    public long getPayloadSize() {
        return payloadSize;
    }

    /**
     * Each call builds a new stream from the statistics object, so a caller may consume it once
     * and call again for a fresh one.
     */
    public Stream<ProcessedExceptionStatistics.Item> getErrorsFromAdditions() {
        return addedItemStatistics.getResultsStream();
    }

    public Stream<ProcessedExceptionStatistics.Item> getErrorsFromChanges() {
        return changedItemStatistics.getResultsStream();
    }

    /**
     * Passes the addition errors and then the change errors to asStreamOfUniqueItems; warnings and
     * meta errors are not part of this stream.
     */
    public Stream<ProcessedExceptionStatistics.Item> getAllErrors() {
        return ProcessedExceptionStatistics.asStreamOfUniqueItems(getErrorsFromAdditions(), getErrorsFromChanges());
    }

    public int getAddedItemErrorCount() {
        return addedItemStatistics.getTotalErrorCount();
    }

    /**
     * Warnings are kept apart from errors and are never counted by getTotalErrorCount.
     */
    public Stream<ProcessedExceptionStatistics.Item> getAllWarnings() {
        return warningStatistics.getResultsStream();
    }

    public int getChangedItemErrorCount() {
        return changedItemStatistics.getTotalErrorCount();
    }

    public int getWarningCount() {
        return warningStatistics.getTotalErrorCount();
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public long getTotalMetaChangedSize() {
        return totalMetaChangedSize;
    }

    public int getTotalMetaChangedCount() {
        return totalMetaChangedCount;
    }

    public long getTotalItemProcessSize() {
        return totalItemProcessSize;
    }

    public int getItemProcessCount() {
        return itemProcessCount;
    }

    public long getTotalPrimaryMissingSize() {
        return totalPrimaryMissingSize;
    }

    public int getTotalPrimaryMissingCount() {
        return totalPrimaryMissingCount;
    }

    public long getUnchangedProcessedSize() {
        return unchangedProcessedSize;
    }

    public int getUnchangedProcessedCount() {
        return unchangedProcessedCount;
    }

    /**
     * Returns the embeddedItem field, which the constructor fills from its embeddedItem argument.
     */
    public int getEmbeddedItemCount() {
        return embeddedItem;
    }

    public int getTotalAddedCount() {
        return totalAddedCount;
    }

    public int getTotalChangedCount() {
        return totalChangedCount;
    }

    public int getTotalErrorCount() {
        // Adds the added-item, changed-item and meta error counts, so 2 + 1 + 3 gives 6; warnings
        // are left out.
        return getAddedItemErrorCount() + getChangedItemErrorCount() + getMetaErrorCount();
    }

    public long getTotalIndexItemSize() {
        return totalIndexItemSize;
    }
}
