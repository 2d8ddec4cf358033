/*
 * Collects running totals for the execution phase of a backup. Callers report each added, changed,
 * unchanged, missing, meta-changed or failed item through the adder methods, and most of them add
 * to a size total and raise a count by one. toProgress builds a snapshot from these totals plus
 * live values read from the payload and item progress accumulators. toResult builds the final
 * figures in the same way. Item errors are counted here first and then passed on to the supplied
 * consumer.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.ProcessError;

import java.util.function.Consumer;

/**
 * Statistics accumulator during the execution/ processing phase.
 */
public class ProcessedStatisticsAccumulator implements StatisticsAccumulator<BackupExecutionProgress,
        BackupExecutionResult> {
    /**
     * The payload and item progress accumulators are supplied from outside and are only read here,
     * when a snapshot is built.
     */
    private final PayloadProgressAccumulator payloadProgress;
    private final ItemProgressAccumulator itemProgress;
    private final Consumer<ProcessError> processErrorConsumer;
    // items
    private long totalAddedSize;
    private int totalAddedCount;
    private long totalChangedSize;
    private int totalChangedCount;
    // payloads
    private long totalAddedSentSize;
    private long totalChangedSentSize;
    // previous
    private long totalPreviousSize;
    // error
    private long totalErrorSize;
    /**
     * Errors for added items and errors for changed items are kept apart from warnings, so each
     * snapshot can report the three groups separately.
     */
    private final ProcessedExceptionStatistics addedItemErrorStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics changedItemErrorStatistics = new ProcessedExceptionStatistics();
    private final ProcessedExceptionStatistics warningStatistics = new ProcessedExceptionStatistics();
    // meta
    private int metaErrorCount;
    private long totalMetaChangedSize;
    private int totalMetaChangedCount;
    // embedded and index items
    private int embeddedItem;
    private long totalIndexItemSize;
    // process file
    private long totalItemProcessSize;
    private int itemProcessCount;
    // primary missing
    private long totalPrimaryMissingSize;
    private int totalPrimaryMissingCount;
    // unchanged
    private long unchangedProcessedSize;
    private int unchangedProcessedItemCount;

    public ProcessedStatisticsAccumulator(PayloadProgressAccumulator payloadProgress,
                                          ItemProgressAccumulator itemProgress,
                                          Consumer<ProcessError> processErrorConsumer) {
        this.payloadProgress = payloadProgress;
        this.itemProgress = itemProgress;
        this.processErrorConsumer = processErrorConsumer;
    }

    public PayloadProgressAccumulator getPayloadProgress() {
        return payloadProgress;
    }

    public ItemProgressAccumulator getItemProgress() {
        return itemProgress;
    }

    /* --- individual adders --- */

    public void addPreviousSize(long size) {
        // Sums only the size and keeps no count, unlike the item adders below.
        totalPreviousSize += size;
    }

    public void addAddedSize(long size) {
        // Each call counts one item, whatever its size. For example, calls with 100 and then 0
        // leave totalAddedSize at 100 and totalAddedCount at 2.
        totalAddedSize += size;
        totalAddedCount++;
    }

    public void addChangedSize(long size) {
        totalChangedSize += size;
        totalChangedCount++;
    }

    public void addAddedSentSize(long size) {
        // The sent sizes have no counts and are reported only by toResult.
        totalAddedSentSize += size;
    }

    public void addChangedSentSize(long size) {
        totalChangedSentSize += size;
    }

    private void addProcessedItemError(ProcessError processError, ProcessedExceptionStatistics stats) {
        // An error without an exception is not counted in the statistics. Its total size is still
        // added, and it still reaches the consumer, which is called last, after the counters are
        // updated.
        processError.getException().ifPresent(stats::addException);
        totalErrorSize += processError.getTotalSize();
        processErrorConsumer.accept(processError);
    }

    public void addAddedItemError(ProcessError processError) {
        addProcessedItemError(processError, addedItemErrorStatistics);
    }

    public void addPatchedItemError(ProcessError processError) {
        addProcessedItemError(processError, changedItemErrorStatistics);
    }

    public void addWarning(Exception warning) {
        // Warnings only go into the warning statistics: they add nothing to totalErrorSize and are
        // not passed to the error consumer.
        warningStatistics.addException(warning);
    }

    public void addMetaErrors(int count) {
        // Adds the given count, whereas the other adders increase their counts by exactly one.
        metaErrorCount += count;
    }

    public void addMetaChangedSize(long size) {
        totalMetaChangedSize += size;
        totalMetaChangedCount++;
    }

    public void addItemProcessSize(long size) {
        totalItemProcessSize += size;
        itemProcessCount++;
    }

    public void addPrimaryMissing(long size) {
        totalPrimaryMissingSize += size;
        totalPrimaryMissingCount++;
    }

    public void addUnchangedItem(long size) {
        unchangedProcessedSize += size;
        unchangedProcessedItemCount++;
    }

    public void addEmbeddedItem() {
        // Counts embedded items without any size.
        embeddedItem++;
    }

    public void addIndexItemSize(long size) {
        totalIndexItemSize += size;
    }

    /* --- publish --- */

    @Override
    public BackupExecutionProgress toProgress() {
        // The path and item sizes come from itemProgress at the moment of the call. Previous,
        // sent, meta-changed, primary-missing, unchanged, embedded and index figures are left out
        // here and appear only in toResult.
        return new BackupExecutionProgress(
                itemProgress.getPath(),
                totalAddedSize,
                totalChangedSize,
                addedItemErrorStatistics,
                changedItemErrorStatistics,
                warningStatistics,
                totalErrorSize,
                itemProgress.getProgressedSize(),
                itemProgress.getTotalSize(),
                payloadProgress.getProgressedSize(),
                metaErrorCount,
                totalItemProcessSize,
                itemProcessCount,
                payloadProgress.getCurrentProcessedPosition(),
                payloadProgress.getCurrentProcessedFileCount());
    }

    @Override
    public BackupExecutionResult toResult() {
        // Reads only the progressed size from payloadProgress; itemProgress is not consulted for
        // the final result.
        return new BackupExecutionResult(
                totalPreviousSize,
                totalAddedSentSize,
                totalChangedSentSize,
                totalAddedSize,
                totalChangedSize,
                addedItemErrorStatistics,
                changedItemErrorStatistics,
                warningStatistics,
                totalErrorSize,
                payloadProgress.getProgressedSize(),
                metaErrorCount,
                totalMetaChangedSize,
                totalMetaChangedCount,
                totalItemProcessSize,
                itemProcessCount,
                totalPrimaryMissingSize,
                totalPrimaryMissingCount,
                unchangedProcessedSize,
                unchangedProcessedItemCount,
                embeddedItem,
                totalAddedCount,
                totalChangedCount,
                totalIndexItemSize);
    }
}
