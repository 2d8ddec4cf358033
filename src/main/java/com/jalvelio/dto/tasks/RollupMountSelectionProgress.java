package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Selection-phase totals for a rollup mount: the size and item count chosen for processing.
 */
public class RollupMountSelectionProgress {

    @JsonProperty(required = true)
    private long totalSize;

    @JsonProperty(required = true)
    private long itemCount;

    /**
     * Gets the value of the totalSize property.
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Sets the value of the totalSize property.
     */
    public void setTotalSize(long value) {
        this.totalSize = value;
    }

    /**
     * Gets the value of the itemCount property.
     */
    public long getItemCount() {
        return itemCount;
    }

    /**
     * Sets the value of the itemCount property.
     */
    public void setItemCount(long value) {
        this.itemCount = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RollupMountSelectionProgress that = (RollupMountSelectionProgress) o;

        if (totalSize != that.totalSize) return false;
        return itemCount == that.itemCount;

    }

    @Override
    public int hashCode() {
        // The usual long fold: XOR high and low words, then multiply by 31 between fields. Two
        // zero fields hash to 0.
        int result = (int) (totalSize ^ (totalSize >>> 32));
        result = 31 * result + (int) (itemCount ^ (itemCount >>> 32));
        return result;
    }

}
