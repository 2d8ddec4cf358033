package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Number of files and their total size found for each feature component during an insight scan.
 * Immutable; components never seen count as 0 files of size 0.
 */
public class InsightFeatureCounts {

    private final Map<InsightFeatureItem, Long> sizes;
    private final Map<InsightFeatureItem, Integer> counts;

    public InsightFeatureCounts() {
        this(ImmutableMap.of(), ImmutableMap.of());
    }

    InsightFeatureCounts(Map<InsightFeatureItem, Long> sizes, Map<InsightFeatureItem, Integer> counts) {
        // Copied into immutable maps, so later changes to the caller's maps, such as a mount
        // accumulator's, do not reach this instance; a null key or value is rejected.
        this.sizes = ImmutableMap.copyOf(sizes);
        this.counts = ImmutableMap.copyOf(counts);
    }

    /**
     * Total size in bytes of the files of the component.
     */
    public Long getSize(InsightFeatureItem item) {
        return sizes.getOrDefault(item, 0L);
    }

    /**
     * Number of files of the component.
     */
    public Integer getCount(InsightFeatureItem item) {
        return counts.getOrDefault(item, 0);
    }

    /**
     * Adds the counts of both, per component, into a new instance; neither input changes.
     */
    public InsightFeatureCounts sum(InsightFeatureCounts other) {
        Map<InsightFeatureItem, Long> sumSizes = new HashMap<>(sizes);
        // Per-component sums: {A: 10} plus {A: 5, B: 2} gives {A: 15, B: 2}. Long and Integer sums
        // wrap on overflow without any error.
        other.sizes.forEach((item, size) -> sumSizes.merge(item, size, Long::sum));
        Map<InsightFeatureItem, Integer> sumCounts = new HashMap<>(counts);
        other.counts.forEach((item, count) -> sumCounts.merge(item, count, Integer::sum));
        return new InsightFeatureCounts(sumSizes, sumCounts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsightFeatureCounts that = (InsightFeatureCounts) o;
        // Compared by map contents, so a component stored with 0 differs from one never seen,
        // though both getters report 0.
        return sizes.equals(that.sizes) && counts.equals(that.counts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sizes, counts);
    }
}
