/*
 * Scan analysis progress reported as a task status value: per-mount records, stage information, a
 * running file count, the elapsed scanning time and an issues flag. Visitors reach it through
 * accept. Unlike the rollup progress classes, it defines no equals or hashCode.
 */
package com.jalvelio.dto.tasks;

import java.util.Collections;
import java.util.List;

/**
 * DTO holding scan analysis progress for all mounts processed during the task.
 * The progress of each mount is recorded in a {@link ScanAnalysisMountProgress}.
 */
public class ScanAnalysisProgress extends TaskStatusValue {

    private List<ScanAnalysisMountProgress> mountProgress;
    private TaskProgressStageInfo taskProgressStageInfo;
    private long totalFilesProcessed;
    private long scanningTimeElapsed;
    private boolean issuesFound;

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through this
     * object. Null is accepted.
     */
    public void setMountProgress(List<ScanAnalysisMountProgress> mountProgress) {
        this.mountProgress = mountProgress;
    }

    public List<ScanAnalysisMountProgress> getMountProgress() {
        // A null list is returned as an immutable empty list, which is not stored. Adding to the
        // result before setMountProgress has been called therefore throws
        // UnsupportedOperationException.
        if (this.mountProgress == null) {
            return Collections.<ScanAnalysisMountProgress>emptyList();
        }

        return mountProgress;
    }

    public TaskProgressStageInfo getTaskProgressStageInfo() {
        return taskProgressStageInfo;
    }

    public void setTaskProgressStageInfo(TaskProgressStageInfo taskProgressStageInfo) {
        this.taskProgressStageInfo = taskProgressStageInfo;
    }

    public long getTotalFilesProcessed() {
        return totalFilesProcessed;
    }

    public void setTotalFilesProcessed(long totalFilesProcessed) {
        this.totalFilesProcessed = totalFilesProcessed;
    }

    public boolean isIssuesFound() {
        return issuesFound;
    }

    public void setIssuesFound(boolean issuesFound) {
        this.issuesFound = issuesFound;
    }

    public long getScanningTimeElapsed() {
        return scanningTimeElapsed;
    }

    public void setScanningTimeElapsed(long scanningTimeElapsed) {
        this.scanningTimeElapsed = scanningTimeElapsed;
    }
}
