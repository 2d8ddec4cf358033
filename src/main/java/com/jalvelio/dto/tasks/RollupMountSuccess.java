/*
 * Final totals for one mount after a rollup completes: the mount point, items and bytes handled,
 * and error items and error bytes split into processed and unprocessed. It carries the same
 * counters as RollupMountExecutionProgress with the mount point added. Equality and hashing use
 * all six fields.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RollupMountSuccess {

    /**
     * Both equals and hashCode call methods on this field directly, so it must be set before
     * either is used. A null mount point makes them throw NullPointerException.
     */
    @JsonProperty(required = true)
    private String mountPoint;

    @JsonProperty(required = true)
    private long itemCount;

    @JsonProperty(required = true)
    private long totalSize;

    @JsonProperty(required = true)
    private long errorItemCount;

    @JsonProperty(required = true)
    private long errorTotalProcessedSize;

    @JsonProperty(required = true)
    private long errorTotalUnprocessedSize;


    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getErrorItemCount() {
        return errorItemCount;
    }

    public void setErrorItemCount(long errorItemCount) {
        this.errorItemCount = errorItemCount;
    }

    public long getErrorTotalProcessedSize() {
        return errorTotalProcessedSize;
    }

    public void setErrorTotalProcessedSize(long errorTotalProcessedSize) {
        this.errorTotalProcessedSize = errorTotalProcessedSize;
    }

    public long getErrorTotalUnprocessedSize() {
        return errorTotalUnprocessedSize;
    }

    public void setErrorTotalUnprocessedSize(long errorTotalUnprocessedSize) {
        this.errorTotalUnprocessedSize = errorTotalUnprocessedSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        RollupMountSuccess that = (RollupMountSuccess) o;
        // The cheap long comparisons run first, so the string comparison at the end only happens
        // when every counter already matches.
        if (itemCount != that.itemCount) return false;
        if (totalSize != that.totalSize) return false;
        if (errorItemCount != that.errorItemCount) return false;
        if (errorTotalProcessedSize != that.errorTotalProcessedSize) return false;
        if (errorTotalUnprocessedSize != that.errorTotalUnprocessedSize) return false;
        return mountPoint.equals(that.mountPoint);
    }

    @Override
    public int hashCode() {
        // Starts from the mount point's String hash, then mixes in each long folded to 32 bits.
        // For example, totalSize = 4294967296 (2^32) folds to 1, because its high half is 1 and
        // its low half is 0.
        int result = mountPoint.hashCode();
        result = 31 * result + (int) (itemCount ^ (itemCount >>> 32));
        result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
        result = 31 * result + (int) (errorItemCount ^ (errorItemCount >>> 32));
        result = 31 * result + (int) (errorTotalProcessedSize ^ (errorTotalProcessedSize >>> 32));
        result = 31 * result + (int) (errorTotalUnprocessedSize ^ (errorTotalUnprocessedSize >>> 32));
        return result;
    }

}
