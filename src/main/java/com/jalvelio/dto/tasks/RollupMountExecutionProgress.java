/*
 * Execution counters for one mount during a rollup: items and bytes handled, plus error items and
 * error bytes split into processed and unprocessed. RollupMountProgress embeds it next to the
 * selection counters. Equality and hashing use all five values.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RollupMountExecutionProgress {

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

    public void setErrorTotalProcessedSize(long errorTotalSize) {
        this.errorTotalProcessedSize = errorTotalSize;
    }

    public long getErrorTotalUnprocessedSize() {
        return errorTotalUnprocessedSize;
    }

    public void setErrorTotalUnprocessedSize(long errorTotalUnprocessedSize) {
        this.errorTotalUnprocessedSize = errorTotalUnprocessedSize;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals an instance of this
     * class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RollupMountExecutionProgress that = (RollupMountExecutionProgress) o;
        // Plain primitive comparisons: two objects are equal only when every one of the five
        // counters matches.
        if (itemCount != that.itemCount) return false;
        if (totalSize != that.totalSize) return false;
        if (errorItemCount != that.errorItemCount) return false;
        if (errorTotalProcessedSize != that.errorTotalProcessedSize) return false;
        return errorTotalUnprocessedSize == that.errorTotalUnprocessedSize;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit count into 32 bits by XORing its high half into its low half. For
        // example, itemCount = 4294967301 (2^32 + 5) gives 5 ^ 1 = 4.
        int result = (int) (itemCount ^ (itemCount >>> 32));
        // Each further field multiplies the running result by 31 and then adds its folded value,
        // so field order affects the hash. With itemCount 1 and totalSize 2 the result so far is
        // 31 * 1 + 2 = 33.
        result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
        result = 31 * result + (int) (errorItemCount ^ (errorItemCount >>> 32));
        result = 31 * result + (int) (errorTotalProcessedSize ^ (errorTotalProcessedSize >>> 32));
        result = 31 * result + (int) (errorTotalUnprocessedSize ^ (errorTotalUnprocessedSize >>> 32));
        return result;
    }

}
