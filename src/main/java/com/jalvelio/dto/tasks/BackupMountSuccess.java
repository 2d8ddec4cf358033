/*
 * Holds the statistics for one mount point of a backup as a JavaBean that Jackson maps field by
 * field, with every field marked required. The fields form groups by outcome: added, changed,
 * unchanged, removed and metadata-changed each have node, item and link counts as int and a total
 * size as long. Missing, error, warning and processing tallies follow. Six getters override
 * IssueBackupMount, so code holding only that interface can read the warning and error counts.
 * Equality and hashing cover the mount point and every statistic except the two processing fields.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupMountSuccess implements IssueBackupMount {

    /**
     * Names the mount these numbers belong to. hashCode always dereferences it, and equals does so
     * once every other field has matched, so a null value here throws NullPointerException in
     * both.
     */
    @JsonProperty(required = true)
    private String mountPoint;

    /**
     * Sizes are long so they can hold values past the int limit of 2147483647. Every total...Size
     * field below is also long, while every count stays int.
     */
    @JsonProperty(required = true)
    private long payloadSize;

    @JsonProperty(required = true)
    private long indexSize;

    /**
     * Start of the added group: int counts for nodes, items and links, then one long total size.
     * The changed, unchanged, removed and meta-changed groups below repeat this same four-field
     * pattern.
     */
    @JsonProperty(required = true)
    private int addedNodeCount;

    @JsonProperty(required = true)
    private int addedItemCount;

    @JsonProperty(required = true)
    private int addedLinkCount;

    @JsonProperty(required = true)
    private long totalAddedSize;

    @JsonProperty(required = true)
    private int changedNodeCount;

    @JsonProperty(required = true)
    private int changedItemCount;

    @JsonProperty(required = true)
    private int changedLinkCount;

    @JsonProperty(required = true)
    private long totalChangedSize;

    /**
     * The missing group breaks the pattern, with only an item count and a size and no node or link
     * counts.
     */
    @JsonProperty(required = true)
    private int missingItemCount;

    @JsonProperty(required = true)
    private long totalMissingSize;

    @JsonProperty(required = true)
    private int unchangedNodeCount;

    @JsonProperty(required = true)
    private int unchangedItemCount;

    @JsonProperty(required = true)
    private int unchangedLinkCount;

    @JsonProperty(required = true)
    private long totalUnchangedSize;

    @JsonProperty(required = true)
    private int removedNodeCount;

    @JsonProperty(required = true)
    private int removedItemCount;

    @JsonProperty(required = true)
    private int removedLinkCount;

    @JsonProperty(required = true)
    private long totalRemovedSize;

    /**
     * The warning count and the four error counts are read through IssueBackupMount getters, but
     * totalErrorSize is not.
     */
    @JsonProperty(required = true)
    private int warningCount;

    /**
     * errorScanCount has no size partner; the other error counts split by node, item and link and
     * share totalErrorSize.
     */
    @JsonProperty(required = true)
    private int errorScanCount;

    @JsonProperty(required = true)
    private int errorNodeCount;

    @JsonProperty(required = true)
    private int errorItemCount;

    @JsonProperty(required = true)
    private int errorLinkCount;

    @JsonProperty(required = true)
    private long totalErrorSize;

    @JsonProperty(required = true)
    private int metaChangedNodeCount;

    @JsonProperty(required = true)
    private int metaChangedItemCount;

    @JsonProperty(required = true)
    private int metaChangedLinkCount;

    @JsonProperty(required = true)
    private long totalMetaChangedSize;

    /**
     * A single metadata error count with no node, item or link split; its getter also overrides
     * IssueBackupMount.
     */
    @JsonProperty(required = true)
    private int metaErrorCount;

    /**
     * These two processing fields are left out of equals and hashCode, so two results that differ
     * only here compare equal and hash alike.
     */
    @JsonProperty(required = true)
    private int itemProcessCount;

    @JsonProperty(required = true)
    private long totalProcessSize;

    /**
     * No accessor below validates or transforms its value, so negative counts or a null mount
     * point are stored as given.
     */
    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String value) {
        this.mountPoint = value;
    }

    public long getPayloadSize() {
        return payloadSize;
    }

    public void setPayloadSize(long value) {
        this.payloadSize = value;
    }

    public long getIndexSize() {
        return indexSize;
    }

    public void setIndexSize(long value) {
        this.indexSize = value;
    }

    public int getAddedNodeCount() {
        return addedNodeCount;
    }

    public void setAddedNodeCount(int value) {
        this.addedNodeCount = value;
    }

    public int getAddedItemCount() {
        return addedItemCount;
    }

    public void setAddedItemCount(int value) {
        this.addedItemCount = value;
    }

    public int getAddedLinkCount() {
        return addedLinkCount;
    }

    public void setAddedLinkCount(int value) {
        this.addedLinkCount = value;
    }

    public long getTotalAddedSize() {
        return totalAddedSize;
    }

    public void setTotalAddedSize(long value) {
        this.totalAddedSize = value;
    }

    public int getChangedNodeCount() {
        return changedNodeCount;
    }

    public void setChangedNodeCount(int value) {
        this.changedNodeCount = value;
    }

    public int getChangedItemCount() {
        return changedItemCount;
    }

    public void setChangedItemCount(int value) {
        this.changedItemCount = value;
    }

    public int getChangedLinkCount() {
        return changedLinkCount;
    }

    public void setChangedLinkCount(int value) {
        this.changedLinkCount = value;
    }

    public long getTotalChangedSize() {
        return totalChangedSize;
    }

    public void setTotalChangedSize(long value) {
        this.totalChangedSize = value;
    }

    public int getMissingItemCount() {
        return missingItemCount;
    }

    public void setMissingItemCount(int value) {
        this.missingItemCount = value;
    }

    public long getTotalMissingSize() {
        return totalMissingSize;
    }

    public void setTotalMissingSize(long value) {
        this.totalMissingSize = value;
    }

    public int getUnchangedNodeCount() {
        return unchangedNodeCount;
    }

    public void setUnchangedNodeCount(int value) {
        this.unchangedNodeCount = value;
    }

    public int getUnchangedItemCount() {
        return unchangedItemCount;
    }

    public void setUnchangedItemCount(int value) {
        this.unchangedItemCount = value;
    }

    public int getUnchangedLinkCount() {
        return unchangedLinkCount;
    }

    public void setUnchangedLinkCount(int value) {
        this.unchangedLinkCount = value;
    }

    public long getTotalUnchangedSize() {
        return totalUnchangedSize;
    }

    public void setTotalUnchangedSize(long value) {
        this.totalUnchangedSize = value;
    }

    public int getRemovedNodeCount() {
        return removedNodeCount;
    }

    public void setRemovedNodeCount(int value) {
        this.removedNodeCount = value;
    }

    public int getRemovedItemCount() {
        return removedItemCount;
    }

    public void setRemovedItemCount(int value) {
        this.removedItemCount = value;
    }

    public int getRemovedLinkCount() {
        return removedLinkCount;
    }

    public void setRemovedLinkCount(int value) {
        this.removedLinkCount = value;
    }

    public long getTotalRemovedSize() {
        return totalRemovedSize;
    }

    public void setTotalRemovedSize(long value) {
        this.totalRemovedSize = value;
    }

    @Override
    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int value) {
        this.warningCount = value;
    }

    @Override
    public int getErrorScanCount() {
        return errorScanCount;
    }

    public void setErrorScanCount(int value) {
        this.errorScanCount = value;
    }

    @Override
    public int getErrorNodeCount() {
        return errorNodeCount;
    }

    public void setErrorNodeCount(int value) {
        this.errorNodeCount = value;
    }

    @Override
    public int getErrorItemCount() {
        return errorItemCount;
    }

    public void setErrorItemCount(int value) {
        this.errorItemCount = value;
    }

    @Override
    public int getErrorLinkCount() {
        return errorLinkCount;
    }

    public void setErrorLinkCount(int value) {
        this.errorLinkCount = value;
    }

    public long getTotalErrorSize() {
        return totalErrorSize;
    }

    public void setTotalErrorSize(long value) {
        this.totalErrorSize = value;
    }

    public int getMetaChangedNodeCount() {
        return metaChangedNodeCount;
    }

    public void setMetaChangedNodeCount(int metaChangedNodeCount) {
        this.metaChangedNodeCount = metaChangedNodeCount;
    }

    public int getMetaChangedItemCount() {
        return metaChangedItemCount;
    }

    public void setMetaChangedItemCount(int metaChangedItemCount) {
        this.metaChangedItemCount = metaChangedItemCount;
    }

    public int getMetaChangedLinkCount() {
        return metaChangedLinkCount;
    }

    public void setMetaChangedLinkCount(int metaChangedLinkCount) {
        this.metaChangedLinkCount = metaChangedLinkCount;
    }

    public long getTotalMetaChangedSize() {
        return totalMetaChangedSize;
    }

    public void setTotalMetaChangedSize(long totalMetaChangedSize) {
        this.totalMetaChangedSize = totalMetaChangedSize;
    }

    @Override
    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public void setMetaErrorCount(int metaErrorCount) {
        this.metaErrorCount = metaErrorCount;
    }

    public void setItemProcessCount(int itemProcessCount) {
        this.itemProcessCount = itemProcessCount;
    }

    public int getItemProcessCount() {
        return this.itemProcessCount;
    }

    public void setTotalProcessSize(long totalProcessSize) {
        this.totalProcessSize = totalProcessSize;
    }

    public long getTotalProcessSize() {
        return this.totalProcessSize;
    }

    /**
     * Compares field by field and returns at the first difference, checking primitives first and
     * the mountPoint string last. Because it compares getClass() rather than using instanceof, an
     * instance of a subclass never equals a plain BackupMountSuccess.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackupMountSuccess that = (BackupMountSuccess) o;

        if (payloadSize != that.payloadSize) return false;
        if (indexSize != that.indexSize) return false;
        if (addedNodeCount != that.addedNodeCount) return false;
        if (addedItemCount != that.addedItemCount) return false;
        if (addedLinkCount != that.addedLinkCount) return false;
        if (totalAddedSize != that.totalAddedSize) return false;
        if (changedNodeCount != that.changedNodeCount) return false;
        if (changedItemCount != that.changedItemCount) return false;
        if (changedLinkCount != that.changedLinkCount) return false;
        if (totalChangedSize != that.totalChangedSize) return false;
        if (missingItemCount != that.missingItemCount) return false;
        if (totalMissingSize != that.totalMissingSize) return false;
        if (unchangedNodeCount != that.unchangedNodeCount) return false;
        if (unchangedItemCount != that.unchangedItemCount) return false;
        if (unchangedLinkCount != that.unchangedLinkCount) return false;
        if (totalUnchangedSize != that.totalUnchangedSize) return false;
        if (removedNodeCount != that.removedNodeCount) return false;
        if (removedItemCount != that.removedItemCount) return false;
        if (removedLinkCount != that.removedLinkCount) return false;
        if (totalRemovedSize != that.totalRemovedSize) return false;
        if (warningCount != that.warningCount) return false;
        if (errorScanCount != that.errorScanCount) return false;
        if (errorNodeCount != that.errorNodeCount) return false;
        if (errorItemCount != that.errorItemCount) return false;
        if (errorLinkCount != that.errorLinkCount) return false;
        if (totalErrorSize != that.totalErrorSize) return false;
        if (metaChangedNodeCount != that.metaChangedNodeCount) return false;
        if (metaChangedItemCount != that.metaChangedItemCount) return false;
        if (metaChangedLinkCount != that.metaChangedLinkCount) return false;
        if (totalMetaChangedSize != that.totalMetaChangedSize) return false;
        if (metaErrorCount != that.metaErrorCount) return false;
        // Reached only when every primitive matched. A null mountPoint on this side throws
        // NullPointerException, while a null on the other side just returns false.
        return mountPoint.equals(that.mountPoint);

    }

    /**
     * Builds a polynomial hash with multiplier 31, starting from the mountPoint hash and folding
     * in the same fields that equals compares, in the same order, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = mountPoint.hashCode();
        // Folds a long into an int by XORing its high and low 32-bit halves, as Long.hashCode
        // does. For example, 4294967297 has high half 1 and low half 1, so it folds to 0, the same
        // value a size of 0 gives.
        result = 31 * result + (int) (payloadSize ^ (payloadSize >>> 32));
        result = 31 * result + (int) (indexSize ^ (indexSize >>> 32));
        // Int fields enter unchanged; any overflow in 31 * result wraps silently, which only
        // scrambles the hash further.
        result = 31 * result + addedNodeCount;
        result = 31 * result + addedItemCount;
        result = 31 * result + addedLinkCount;
        result = 31 * result + (int) (totalAddedSize ^ (totalAddedSize >>> 32));
        result = 31 * result + changedNodeCount;
        result = 31 * result + changedItemCount;
        result = 31 * result + changedLinkCount;
        result = 31 * result + (int) (totalChangedSize ^ (totalChangedSize >>> 32));
        result = 31 * result + missingItemCount;
        result = 31 * result + (int) (totalMissingSize ^ (totalMissingSize >>> 32));
        result = 31 * result + unchangedNodeCount;
        result = 31 * result + unchangedItemCount;
        result = 31 * result + unchangedLinkCount;
        result = 31 * result + (int) (totalUnchangedSize ^ (totalUnchangedSize >>> 32));
        result = 31 * result + removedNodeCount;
        result = 31 * result + removedItemCount;
        result = 31 * result + removedLinkCount;
        result = 31 * result + (int) (totalRemovedSize ^ (totalRemovedSize >>> 32));
        result = 31 * result + warningCount;
        result = 31 * result + errorScanCount;
        result = 31 * result + errorNodeCount;
        result = 31 * result + errorItemCount;
        result = 31 * result + errorLinkCount;
        result = 31 * result + (int) (totalErrorSize ^ (totalErrorSize >>> 32));
        result = 31 * result + metaChangedNodeCount;
        result = 31 * result + metaChangedItemCount;
        result = 31 * result + metaChangedLinkCount;
        result = 31 * result + (int) (totalMetaChangedSize ^ (totalMetaChangedSize >>> 32));
        result = 31 * result + metaErrorCount;
        return result;
    }
}
