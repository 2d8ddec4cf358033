/*
 * Reports the live state of a running backup as a TaskStatusValue: throttle, snapshot path,
 * per-mount progress, current stage info with total stage count, and retrying and issues-found
 * flags. The mounts list is created on first read, so getMounts never returns null, and with no
 * setter, entries go in through the list it returns. accept hands this object to the visitor's
 * matching visit method. Equality and hashing extend the superclass's and cover only throttle,
 * snapshot path and mounts; stage info, stage count and both flags are ignored.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.throttle.Throttle;

import java.util.ArrayList;
import java.util.List;

public class BackupProgress extends TaskStatusValue {

    private Throttle throttle;

    private String snapshotPath;

    private List<BackupMountProgress> mounts;

    private TaskProgressStageInfo taskProgressStageInfo;

    private int totalStageCount;

    /**
     * Both flags start false and stay that way until set.
     */
    private boolean retrying = false;

    private boolean issuesFound = false;

    public Throttle getThrottle() {
        return throttle;
    }

    public void setThrottle(Throttle throttle) {
        this.throttle = throttle;
    }

    public String getSnapshotPath() {
        return this.snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public TaskProgressStageInfo getTaskProgressStageInfo() {
        return this.taskProgressStageInfo;
    }

    public void setTaskProgressStageInfo(TaskProgressStageInfo taskProgressStageInfo) {
        this.taskProgressStageInfo = taskProgressStageInfo;
    }

    public boolean isIssuesFound() {
        return this.issuesFound;
    }

    public void setIssuesFound(boolean issuesFound) {
        this.issuesFound = issuesFound;
    }

    public int getTotalStageCount() {
        return this.totalStageCount;
    }

    public void setTotalStageCount(int totalStageCount) {
        this.totalStageCount = totalStageCount;
    }

    public boolean isRetrying() {
        return this.retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public List<BackupMountProgress> getMounts() {
        // Creating the list lazily here matters because equals and hashCode go through getMounts
        // rather than the field, so an untouched null list and an empty list compare and hash
        // alike.
        if (this.mounts == null) {
            this.mounts = new ArrayList<>();
        }
        return this.mounts;
    }

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BackupProgress that = (BackupProgress) o;

        if (throttle != null ? !throttle.equals(that.throttle) : that.throttle != null) return false;
        if (snapshotPath != null ? !snapshotPath.equals(that.snapshotPath) : that.snapshotPath != null) return false;
        return getMounts().equals(that.getMounts());

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (throttle != null ? throttle.hashCode() : 0);
        result = 31 * result + (snapshotPath != null ? snapshotPath.hashCode() : 0);
        result = 31 * result + getMounts().hashCode();
        return result;
    }
}
