/*
 * Totals the per-mount results of an analysis run in a single pass in the constructor and keeps
 * the sums in final fields. ScanAnalysisTaskResultsLogger builds it from the mount results, logs
 * each mount and the totals, and uses the error count to choose the run status.
 */
package com.jalvelio.service.insight;

import com.jalvelio.selection.Authority;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public class AnalysisTaskSummary {
    private final List<ScanAnalysisMountResult> mounts;
    private final long totalScannedSize;
    private final long totalScannedItemCount;
    private final long nodeCount;
    private final long errorCount;
    private final long excludedBySystemTotalSize;
    private final long excludedBySystemItemCount;
    private final long selectedTotalSize;
    private final long selectedItemCount;

    /**
     * The list must be sorted by mount point, or checkArgument throws IllegalArgumentException. An
     * empty list passes and leaves every total at zero.
     */
    AnalysisTaskSummary(List<ScanAnalysisMountResult> result) {
        Comparator<ScanAnalysisMountResult> comparator = Comparator.comparing(ScanAnalysisMountResult::getMountPoint);
        Preconditions.checkArgument(Ordering.from(comparator).isOrdered(result), "results must be ordered w.r.t. mount point path");
        this.mounts = result;
        long totalScannedSize = 0;
        long totalScannedItemCount = 0;
        long nodeCount = 0;
        long errorCount = 0;
        long excludedBySystemTotalSize = 0;
        long excludedBySystemItemCount = 0;
        long selectedTotalSize = 0;
        long selectedItemCount = 0;
        // Sums in long; for example, mounts with 300 and 700 scanned items and 50 and 0
        // system-excluded items give totals of 1000 and 50.
        for (ScanAnalysisMountResult mountResult : this.mounts) {
            totalScannedSize += mountResult.getTotal().getTotalSize();
            totalScannedItemCount += mountResult.getTotal().getItemCount();
            nodeCount += mountResult.getTotal().getNodeCount();
            errorCount += mountResult.getTotal().getErrorCount();

            // Each mount result must carry counts for Authority.System in its excluded-by map,
            // since the result of the lookup is used directly.
            ScanAnalysisMountCounts exclusions = mountResult.getExcludedByCounts().get(Authority.System);
            excludedBySystemTotalSize += exclusions.getTotalSize();
            excludedBySystemItemCount += exclusions.getItemCount();

            // Selected counts come from getSelected and are kept apart from the totals so the
            // logger can work out percentages.
            selectedTotalSize += mountResult.getSelected().getTotalSize();
            selectedItemCount += mountResult.getSelected().getItemCount();
        }
        this.totalScannedSize = totalScannedSize;
        this.totalScannedItemCount = totalScannedItemCount;
        this.nodeCount = nodeCount;
        this.errorCount = errorCount;
        this.excludedBySystemTotalSize = excludedBySystemTotalSize;
        this.excludedBySystemItemCount = excludedBySystemItemCount;
        this.selectedTotalSize = selectedTotalSize;
        this.selectedItemCount = selectedItemCount;
    }

    /**
     * Returns the list given to the constructor, in mount point order.
     */
    public List<ScanAnalysisMountResult> getMounts() {
        return mounts;
    }

    /**
     * True when any mount reported at least one scan error.
     */
    public boolean anyErrors() {
        return errorCount > 0;
    }

    public long getTotalScannedSize() {
        return totalScannedSize;
    }

    public long getTotalScannedItemCount() {
        return totalScannedItemCount;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getExcludedBySystemTotalSize() {
        return excludedBySystemTotalSize;
    }

    public long getExcludedBySystemItemCount() {
        return excludedBySystemItemCount;
    }

    public long getSelectedTotalSize() {
        return selectedTotalSize;
    }

    public long getSelectedItemCount() {
        return selectedItemCount;
    }
}
