/*
 * Mutable running tallies for one mount, snapshotted into immutable counts by toCounts().
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.scan.ScanItem;

class ScanAnalysisMountAccumulator {
    private int nodeCount;
    private int itemCount;
    private int errorCount;
    private long totalSize;

    public void addItem(ScanItem item) {
        ++itemCount;
        // Sizes accumulate per item: items of 10 and 25 give itemCount 2 and totalSize 35.
        totalSize += item.getSize();
    }

    public void addNode() {
        ++nodeCount;
    }

    void addError() {
        ++errorCount;
    }

    ScanAnalysisMountCounts toCounts() {
        return new ScanAnalysisMountCounts(
                nodeCount,
                itemCount,
                errorCount,
                totalSize);
    }
}
