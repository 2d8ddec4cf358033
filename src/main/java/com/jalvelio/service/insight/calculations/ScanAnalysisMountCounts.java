/*
 * Immutable node, item, error and size totals that combine by field-wise addition.
 */
package com.jalvelio.service.insight.calculations;

public class ScanAnalysisMountCounts {
    private final long nodeCount;
    private final long itemCount;
    private final long errorCount;
    private final long totalSize;

    /**
     * All-zero counts; summing with them leaves the other side's values unchanged.
     */
    ScanAnalysisMountCounts() {
        this(0L, 0L, 0L, 0L);
    }

    ScanAnalysisMountCounts(long nodeCount, long itemCount, long errorCount, long totalSize) {
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.errorCount = errorCount;
        this.totalSize = totalSize;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Returns a new object and leaves both inputs as they are: (1,2,0,100) plus (0,1,1,50) gives
     * (1,3,1,150).
     */
    ScanAnalysisMountCounts sum(ScanAnalysisMountCounts other) {
        return new ScanAnalysisMountCounts(
                this.nodeCount + other.nodeCount,
                this.itemCount + other.itemCount,
                this.errorCount + other.errorCount,
                this.totalSize + other.totalSize
        );
    }
}
