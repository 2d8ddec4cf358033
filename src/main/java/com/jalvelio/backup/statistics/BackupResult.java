/*
 * Packages the outcome of one mount's backup: mount details, index size, the selection and
 * execution results, and a metrics map. getMetrics adds derived selection and execution counts on
 * top of the stored metrics. getSelectedSize and getSelectedFiles add up the selection categories
 * into totals. EMPTY describes a removed mount with no data.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.MountType;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class BackupResult {
    /**
     * Marks the mount as removed, with no type, a null mount point and a null mount id, empty
     * results and no metrics.
     */
    public static final BackupResult EMPTY = new BackupResult(
            true,
            Optional.empty(),
            null,
            null,
            0,
            BackupSelectionResult.EMPTY,
            BackupExecutionResult.EMPTY,
            Collections.emptyMap()
        );
    private final boolean mountRemoved;
    private final Optional<MountType> mountType;
    private final TreePath mountPoint;

    private final UUID mountId;
    private final long indexSize;
    private final BackupSelectionResult selection;
    private final BackupExecutionResult execution;
    /**
     * Stored as passed in, without a copy, so later changes to the caller's map show through here.
     */
    private final Map<String, Long> metrics;

    public BackupResult(
            boolean mountRemoved,
            Optional<MountType> mountType,
            TreePath mountPoint,
            UUID mountId,
            long indexSize,
            BackupSelectionResult selection,
            BackupExecutionResult execution,
            Map<String, Long> metrics
    ) {
        this.mountRemoved = mountRemoved;
        this.mountType = mountType;
        this.mountPoint = mountPoint;
        this.mountId = mountId;
        this.indexSize = indexSize;
        this.selection = selection;
        this.execution = execution;
        this.metrics = metrics;
    }

    public Map<String, Long> getMetrics() {
        // Works on a copy, so the stored map is never changed. The count entries written next
        // replace any stored entry with the same key.
        Map<String, Long> metrics = Maps.newHashMap(this.metrics);
        metrics.put("traversed added (count)", (long)selection.getAddedItemCount());
        metrics.put("traversed changed (count)", (long)selection.getChangedItemCount());
        metrics.put("traversed unchanged (count)", (long)selection.getUnchangedItemCount());
        metrics.put("traversed meta (count)", (long)selection.getMetaChangedItemCount());
        metrics.put("traversed error (count)", (long)selection.getTotalErrorCount());
        metrics.put("traversed missing (count)", (long)selection.getMissingItemCount());
        metrics.put("processed added (count)", (long)execution.getTotalAddedCount());
        metrics.put("processed changed (count)", (long)execution.getTotalChangedCount());
        metrics.put("processed error (count)", (long)execution.getTotalErrorCount());
        metrics.put("processed data (bytes)", execution.getTotalItemProcessSize());
        return metrics;
    }

    public boolean isMountRemoved() {
        return mountRemoved;
    }

    public Optional<MountType> getMountType() {
        return mountType;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public UUID getMountId() {
        return mountId;
    }

    public long getIndexSize() {
        return indexSize;
    }

    public BackupSelectionResult getSelection() {
        return selection;
    }

    public BackupExecutionResult getExecution() {
        return execution;
    }

    /**
     * Adds the sizes of all six selection categories, including missing and failed items; for
     * example 100 + 20 + 5 + 300 + 0 + 10 gives 435.
     */
    public long getSelectedSize() {
        return selection.getTotalAddedSize()
                + selection.getTotalChangedSize()
                + selection.getTotalMetaChangedSize()
                + selection.getTotalUnchangedSize()
                + selection.getTotalMissingSize()
                + selection.getTotalErrorSize();
    }

    /**
     * Counts errors with getItemErrorCount, whereas getMetrics reports "traversed error" with
     * getTotalErrorCount.
     */
    public int getSelectedFiles() {
        return selection.getAddedItemCount()
                + selection.getChangedItemCount()
                + selection.getMetaChangedItemCount()
                + selection.getUnchangedItemCount()
                + selection.getMissingItemCount()
                + selection.getItemErrorCount();
    }

}
