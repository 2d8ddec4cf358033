/*
 * Totals per-mount scan analysis results across all mounts. The package-private constructor checks
 * that the list is sorted by mount point, keeps it, and sums in one pass the scanned size and item
 * count, node count, error count, the counts excluded by the System authority and the selected
 * counts. The getters only return these stored sums. ScanAnalysisTaskResultsLogger builds it and
 * uses the sums for its summary lines and status.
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

    private final int totalScannedItemCount;

    private final long nodeCount;

    private final int errorCount;

    private final long excludedBySystemTotalSize;

    private final int excludedBySystemItemCount;

    private final long selectedTotalSize;

    private final int selectedItemCount;

    AnalysisTaskSummary(List<ScanAnalysisMountResult> result) {
        Comparator<ScanAnalysisMountResult>  comparator =
                Comparator.comparing(ScanAnalysisMountResult::getMountPoint);
        // Guava's isOrdered accepts equal neighbours and an empty list; an unsorted list makes
        // checkArgument throw IllegalArgumentException before any sum is taken. An empty list
        // yields a summary whose totals are all zero.
        Preconditions.checkArgument(Ordering.from(comparator).isOrdered(result),
                "results must be ordered w.r.t. mount point path");

        // The given list reference is stored as is, and getMounts hands back that same reference.
        mounts = result;

        long totalScannedSize = 0;

        int totalScannedItemCount = 0;

        int nodeCount = 0;

        int errorCount = 0;

        long excludedBySystemTotalSize = 0;

        int excludedBySystemItemCount = 0;

        long selectedTotalSize = 0;

        int selectedItemCount = 0;

        // Each total is a plain sum over mounts; for example, two mounts with total sizes 100 and
        // 250 give totalScannedSize 350.
        for (ScanAnalysisMountResult mountResult : mounts) {

            totalScannedSize +=
                    mountResult.getTotal().getTotalSize();
            totalScannedItemCount +=
                    mountResult.getTotal().getItemCount();

            nodeCount +=
                    mountResult.getTotal().getNodeCount();

            errorCount +=
                    mountResult.getTotal().getErrorCount();

            // Only the entry for Authority.System is read from the excluded-by map, so exclusions
            // by any other authority do not enter these totals.
            ScanAnalysisMountCounts scanAnalysisMountCounts =
                    mountResult.getExcludedByCounts().get(Authority.System);

            excludedBySystemTotalSize +=
                    scanAnalysisMountCounts.getTotalSize();
            excludedBySystemItemCount +=
                    scanAnalysisMountCounts.getItemCount();

            selectedTotalSize +=
                    mountResult.getSelected().getTotalSize();

            selectedItemCount +=
                    mountResult.getSelected().getItemCount();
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
    public List<ScanAnalysisMountResult> getMounts() {
        return mounts;
    }

    /**
     * Counts only errors reported by the mounts; issue-collector errors are added separately in
     * ScanAnalysisTaskResultsLogger.getStatus.
     */
    public boolean anyErrors() {
        return errorCount > 0;
    }

    public long getTotalScannedSize() {
        return totalScannedSize;
    }

    public int getTotalScannedItemCount() {
        return totalScannedItemCount;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public long getExcludedBySystemTotalSize() {
        return excludedBySystemTotalSize;
    }

    public int getExcludedBySystemItemCount() {
        return excludedBySystemItemCount;
    }

    public long getSelectedTotalSize() {
        return selectedTotalSize;
    }

    public int getSelectedItemCount() {
        return selectedItemCount;
    }
}
