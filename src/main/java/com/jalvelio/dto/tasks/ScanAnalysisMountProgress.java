/*
 * Mutable per-mount record from a scan analysis: the mount path, item count, size, duration and
 * status. It defines no equals or hashCode, so two instances are equal only if they are the same
 * object.
 */
package com.jalvelio.dto.tasks;

/**
 * Contains the {@link ScanAnalysisProgress} for a particular Mount processed during the task
 */
public class ScanAnalysisMountProgress {
    /**
     * No validation is done, so unset fields stay null or zero until their setters are called.
     */
    private String mountPath;
    private long itemCount;
    private long size;
    private long durationMs;
    private TaskStatusType status;

    public String getMountPath() {
        return mountPath;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public TaskStatusType getStatus() {
        return status;
    }

    public void setStatus(TaskStatusType status) {
        this.status = status;
    }
}
