/*
 * Holds the outcome of analysing a mount point: identifying fields (mount point, start time,
 * duration, last path), total, per-authority excluded and selected counts, optional mount space
 * info and feature counts. add() merges two results into a new one, summing every count and
 * keeping an identifying field only where both sides agree, so several results can be folded
 * together starting from EMPTY.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ScanAnalysisMountResult {
    /**
     * Starting value for folding with add(): counts are zero and every Authority has a zero entry,
     * but its null mount point, start time and last path mean a fold keeps those only when the
     * other side matches, e.g. EMPTY.add(r) has a null mount point whenever r's is non-null.
     */
    public static final ScanAnalysisMountResult EMPTY =
            new ScanAnalysisMountResult(
                    null,
                    null,
                    0L,
                    null,
                    new ScanAnalysisMountCounts(),
                    Arrays.stream(Authority.values()).collect(Collectors.toMap(a -> a, a -> new ScanAnalysisMountCounts())),
                    new ScanAnalysisMountCounts(),
                    null,
                    new InsightFeatureCounts()
            );

    private final TreePath mountPoint;
    private final Instant startTime;
    private final long durationInMillis;
    private final TreePath lastPath;
    private final ScanAnalysisMountCounts total;
    private final Map<Authority, ScanAnalysisMountCounts> excludedByCounts;
    private final ScanAnalysisMountCounts selected;
    private final ScanAnalysisMountInfo mountInfo;
    private final InsightFeatureCounts insightFeatureCounts;

    ScanAnalysisMountResult(
            TreePath mountPoint,
            Instant startTime,
            long durationInMillis,
            TreePath lastPath,
            ScanAnalysisMountCounts total,
            Map<Authority, ScanAnalysisMountCounts> excludedByCounts,
            ScanAnalysisMountCounts selected,
            ScanAnalysisMountInfo mountInfo,
            InsightFeatureCounts insightFeatureCounts) {
        this.mountPoint = mountPoint;
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.lastPath = lastPath;
        this.total = total;
        this.excludedByCounts = excludedByCounts;
        this.selected = selected;
        this.mountInfo = mountInfo;
        this.insightFeatureCounts = insightFeatureCounts;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public ScanAnalysisMountCounts getTotal() {
        return total;
    }

    public Map<Authority, ScanAnalysisMountCounts> getExcludedByCounts() {
        return excludedByCounts;
    }

    public ScanAnalysisMountCounts getSelected() {
        return selected;
    }

    /**
     * Empty when the result was built with null mount info, as EMPTY is.
     */
    public Optional<ScanAnalysisMountInfo> getMountInfo() {
        return Optional.ofNullable(mountInfo);
    }

    public InsightFeatureCounts getInsightFeatureCounts() {
        return insightFeatureCounts;
    }

    public ScanAnalysisMountResult add(ScanAnalysisMountResult other) {
        // Entries from both maps are combined: keys present in both are summed, keys in only one
        // keep their value, e.g. A→(1,2,0,100) and A→(0,1,1,50) become A→(1,3,1,150).
        Map<Authority, ScanAnalysisMountCounts> mergeExcludedByCounts = Stream.of(
                        this.excludedByCounts,
                        other.excludedByCounts)
                .flatMap(map -> map.entrySet().stream())
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                ScanAnalysisMountCounts::sum
                        ));

        // Duration survives only when equal (1200 and 1200 give 1200, 1200 and 800 give 0); mount
        // info is always taken from other, even when other's is null.
        return new ScanAnalysisMountResult(
                Objects.equals(this.mountPoint, other.mountPoint) ? this.mountPoint : null,
                Objects.equals(this.startTime, other.startTime) ? this.startTime : null,
                this.durationInMillis == other.durationInMillis ? this.durationInMillis : 0L,
                Objects.equals(this.lastPath, other.lastPath) ? this.lastPath : null,
                this.total.sum(other.total),
                mergeExcludedByCounts,
                this.selected.sum(other.selected),
                other.mountInfo,
                this.insightFeatureCounts.sum(other.insightFeatureCounts)
        );
    }
}
