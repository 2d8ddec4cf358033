/*
 * Progress of one mount within a rollup: selection counters, execution counters, a task status and
 * the mount point. Equality and hashing use Guava's Objects helpers, which accept null for any of
 * the four values, so a partly filled instance can still be compared and hashed.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class RollupMountProgress {

    @JsonProperty(required = true)
    private RollupMountSelectionProgress selection;

    @JsonProperty(required = true)
    private RollupMountExecutionProgress execution;

    @JsonProperty(required = true)
    private TaskStatusType status;

    @JsonProperty(required = true)
    private String mountPoint;

    public RollupMountSelectionProgress getSelection() {
        return selection;
    }

    public void setSelection(RollupMountSelectionProgress selection) {
        this.selection = selection;
    }

    public RollupMountExecutionProgress getExecution() {
        return execution;
    }

    public void setExecution(RollupMountExecutionProgress execution) {
        this.execution = execution;
    }

    public TaskStatusType getStatus() {
        return status;
    }

    public void setStatus(TaskStatusType status) {
        this.status = status;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test accepts subclasses and rejects null without a separate null check.
        if (!(o instanceof RollupMountProgress)) return false;
        final RollupMountProgress that = (RollupMountProgress) o;
        // Objects.equal treats two nulls as equal and otherwise calls equals. The status is
        // compared by reference with ==.
        return Objects.equal(getSelection(), that.getSelection()) &&
                Objects.equal(getExecution(), that.getExecution()) &&
                getStatus() == that.getStatus() &&
                Objects.equal(getMountPoint(), that.getMountPoint());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, and a null value adds 0 at its
        // position.
        return Objects.hashCode(getSelection(), getExecution(), getStatus(), getMountPoint());
    }

}
