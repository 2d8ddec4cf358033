/*
 * Collects the statistics of a backup of one mount point and turns them into progress snapshots
 * and a final BackupResult. Selection counts go to a SelectionStatisticsAccumulator that receives
 * scan errors. Processing counts go to a ProcessedStatisticsAccumulator that receives process
 * errors. toProgress and toResult read both accumulators at the moment of the call. Timing and
 * other metrics pile up in one map, which BackupPerformanceService fills through trackDuration.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.ProcessError;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

public class BackupAccumulator implements StatisticsAccumulator<BackupProgress, BackupResult> {
    private final TreePath mountPoint;
    private boolean mountRemoved;




    private MountType mountType;
    private UUID mountId;
    private long indexSize;
    private SelectionStatisticsAccumulator selection;
    private ProcessedStatisticsAccumulator processed;


    private final Consumer<ScanItem> itemConsumer;
    private final Consumer<ScanError> scanErrorConsumer;
    private final Consumer<ProcessError> processErrorConsumer;
    private final boolean snapshotBackup;
    private final HardLinkReferenceRegistry hardLinkReferenceRegistry;

    private ActivityInfo activityInfo;

    /**
     * The local list is never replaced, so every caller of its getter shares this one instance;
     * the online list can be swapped through its setter.
     */
    private RangeList localMissingEntriesList = new RangeList();
    private RangeList onlineMissingEntriesList = new RangeList();

    /**
     * Keys are metric names, so a later value for the same key replaces the earlier one. toResult
     * hands this same map to BackupResult, so metrics added after toResult still appear in that
     * result's stored map.
     */
    private final Map<String, Long> metrics = Maps.newHashMap();

    public BackupAccumulator(TreePath mountPoint, Consumer<ScanError> scanErrorConsumer, Consumer<ProcessError> processErrorConsumer, Consumer<ScanItem> itemConsumer, boolean snapshotBackup, HardLinkReferenceRegistry hardLinkReferenceRegistry) {
        this.mountPoint = mountPoint;
        this.scanErrorConsumer = scanErrorConsumer;
        this.processErrorConsumer = processErrorConsumer;
        this.itemConsumer = itemConsumer;
        this.snapshotBackup = snapshotBackup;
        this.hardLinkReferenceRegistry = hardLinkReferenceRegistry;
        // Called so that selection and processed are never null once the object is built.
        resetStatisticsAccumulators();
    }

    @Override
    public void addMetric(String key, Long value) {
        // HashMap.put keeps only the last value per key; a null value is stored as given.
        metrics.put(key, value);
    }


    /**
     * Replaces both accumulators and drops all counts gathered so far. References taken earlier
     * from getSelection or getProcessed keep pointing at the old instances, so their later updates
     * no longer reach toProgress or toResult.
     */
    public void resetStatisticsAccumulators() {
        selection = new SelectionStatisticsAccumulator(scanErrorConsumer);
        processed = new ProcessedStatisticsAccumulator(new PayloadProgressAccumulator(), new ItemProgressAccumulator(), processErrorConsumer);
    }

    public HardLinkReferenceRegistry getHardLinkRegistry() {
        return hardLinkReferenceRegistry;
    }

    public Consumer<ScanItem> getItemConsumer() {
        return itemConsumer;
    }

    public void setMountRemoved(boolean removed) {
        mountRemoved = removed;
    }

    public void setMountType(MountType mountType) {
        this.mountType = mountType;
    }

    public MountType getMountType() {
        return mountType;
    }

    public UUID getMountId() {
        // The id is created on the first call and then reused. toResult reads the field directly,
        // so if this method was never called the result carries a null mountId.
        if (mountId == null) {
            mountId = UUID.randomUUID();
        }
        return mountId;
    }

    public void setIndexSize(long indexSize) {
        this.indexSize = indexSize;
    }

    public SelectionStatisticsAccumulator getSelection() {
        return selection;
    }

    public ProcessedStatisticsAccumulator getProcessed() {
        return processed;
    }

    public void setActivityInfo(ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    private void updateCurrentProgress(BackupExecutionProgress progress) {
        // Progress position is the sum of the bytes already added, changed and failed, plus the
        // position inside the current item; for example 100 + 50 + 10 + 5 gives 165.
        long progressPosition = progress.getTotalAddedSize()
                + progress.getTotalChangedSize()
                + progress.getTotalErrorSize()
                + progress.getItemPosition();
        // This writes into the processed accumulator's payload progress, not into the progress
        // object passed in, which stays unchanged.
        processed.getPayloadProgress().setCurrentProcessedPosition(progressPosition);
        processed.getPayloadProgress().setCurrentProcessedFileCount(progress.getItemProcessCount());
    }

    void trackDuration(String name, long duration) {
        // The key is built from the activity name, so "upload" with 120 is stored as "upload
        // duration (ms)" = 120.
        addMetric(String.format("%s duration (ms)", name), duration);
    }

    @Override
    public BackupProgress toProgress() {
        BackupExecutionProgress progress = processed.toProgress();
        // The current position and file count are only overwritten for snapshot backups.
        if (snapshotBackup) {
            updateCurrentProgress(progress);
        }
        return new BackupProgress(
                mountPoint,
                selection.toProgress(),
                progress,
                activityInfo
        );
    }

    @Override
    public BackupResult toResult() {
        return new BackupResult(
                mountRemoved,
                Optional.ofNullable(mountType),
                mountPoint,
                mountId,
                indexSize,
                selection.toResult(),
                processed.toResult(),
                metrics
        );
    }


    public RangeList getLocalMissingEntriesList() {
        return localMissingEntriesList;
    }

    public RangeList getOnlineMissingEntriesList() {
        return onlineMissingEntriesList;
    }

    public void setOnlineMissingEntriesList(RangeList onlineMissingEntriesList) {
        this.onlineMissingEntriesList = onlineMissingEntriesList;
    }
}
