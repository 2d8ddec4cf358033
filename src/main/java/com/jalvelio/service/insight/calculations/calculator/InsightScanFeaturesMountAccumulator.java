package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.service.insight.calculations.InsightFeatureItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects, while one mount is scanned, the files that belong to feature components: how many and
 * how large. Not thread-safe; the scan of a mount feeds it from one thread.
 */
public class InsightScanFeaturesMountAccumulator {

    private final Map<InsightFeatureItem, Long> sizes = new HashMap<>();
    private final Map<InsightFeatureItem, Integer> counts = new HashMap<>();

    public void addItem(InsightFeatureItem item, long itemSize) {
        // Each call counts one file: items of 100 and 50 bytes for the same component give size
        // 150 and count 2.
        sizes.merge(item, itemSize, Long::sum);
        counts.merge(item, 1, Integer::sum);
    }

    /**
     * A snapshot of the counts so far; later items do not change it.
     */
    public InsightFeatureCounts toCounts() {
        return new InsightFeatureCounts(sizes, counts);
    }
}
