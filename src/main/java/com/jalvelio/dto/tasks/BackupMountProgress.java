/*
 * Holds a mutable snapshot of progress values that Jackson maps to and from JSON through its
 * fields and accessors: a status, a mount point, the current scan position, grouped counts with
 * byte totals, and an optional activity. Each value is stored by its own setter, and no method
 * derives one field from another or checks a range, so callers keep counts and sizes consistent
 * themselves. Six counters are also exposed through the IssueBackupMount interface. equals and
 * hashCode use one shared set of fields, which leaves out the processed-position, processed-item
 * and item-process counters.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupMountProgress implements IssueBackupMount {

    @JsonProperty(required = true)
    private TaskStatusType status;

    @JsonProperty(required = true)
    private String mountPoint;

    // Scan
    @JsonProperty(required = true)
    private String currentPath;
    /**
     * The scan fields hold whatever the caller last set; nothing here advances them or checks that
     * a position stays within a size.
     */
    @JsonProperty(required = true)
    private String currentName;
    @JsonProperty(required = true)
    private long currentPosition;
    @JsonProperty(required = true)
    private long currentSize;
    @JsonProperty(required = true)
    private long payloadPosition;


    // Analysis
    @JsonProperty(required = true)
    private int addedNodeCount;
    /**
     * The added, changed, unchanged, removed, error and meta-changed groups each keep a node, item
     * and link counter; all but the meta-changed group end with a size total.
     */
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
     * Unlike the other groups, the missing group has an item counter and a size but no node or
     * link counter.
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
     * Returned through IssueBackupMount.getWarningCount and included in equals and hashCode.
     */
    @JsonProperty(required = true)
    private int warningCount;

    /**
     * Scan errors have no size partner; the one error size total sits in totalErrorSize below.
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

    /**
     * Declared apart from the three meta-changed counters but taking part in equals and hashCode
     * with them.
     */
    @JsonProperty(required = true)
    private long totalMetaChangedSize;

    /**
     * A single counter with no node, item or link split, returned through IssueBackupMount.
     */
    @JsonProperty(required = true)
    private int metaErrorCount;

    /**
     * Has no annotation and may stay null; equals then requires the other instance's activity to
     * be null too, and hashCode adds 0.
     */
    private ActivityInfo activity;

    /**
     * Included in equals and hashCode, unlike the item-process and processed-position counters
     * declared after it.
     */
    @JsonProperty(required = true)
    private long totalProcessSize;

    //process item count
    @JsonProperty(required = true)
    private int totalItemProcessCount;

    /**
     * This field and currentProcessedItemCount are also left out of equals and hashCode; updating
     * only them changes neither equality nor the hash.
     */
    @JsonProperty(required = true)
    private long currentProcessedPosition;
    @JsonProperty(required = true)
    private int currentProcessedItemCount;

    public long getCurrentProcessedPosition(){
        return currentProcessedPosition;
    }

    /**
     * Stores the argument unchanged into currentProcessedPosition with no range check.
     */
    public void setCurrentProcessedPosition(long currentProcessedSizeInBytes){
        this.currentProcessedPosition = currentProcessedSizeInBytes;
    }

    /**
     * The int field is widened to long on return; since the setter takes an int, the result always
     * lies within int range.
     */
    public long getCurrentProcessedItemCount(){
        return currentProcessedItemCount;
    }
    public void setCurrentProcessedItemCount(int currentProcessedItemCount){
        this.currentProcessedItemCount = currentProcessedItemCount;
    }

    public TaskStatusType getStatus() {
        return status;
    }

    /**
     * Setters in this class store the argument as given, including null for reference types and
     * negative numbers for counters.
     */
    public void setStatus(TaskStatusType value) {
        this.status = value;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String value) {
        this.mountPoint = value;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String value) {
        this.currentPath = value;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String value) {
        this.currentName = value;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long value) {
        this.currentPosition = value;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long value) {
        this.currentSize = value;
    }

    public long getPayloadPosition() {
        return payloadPosition;
    }

    public void setPayloadPosition(long value) {
        this.payloadPosition = value;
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

    /**
     * Implements the interface method by returning the stored field with no computation.
     */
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

    /**
     * May return null, since activity is never initialised or marked required.
     */
    public ActivityInfo getActivity() {
        return activity;
    }

    public void setActivity(ActivityInfo activity) {
        this.activity = activity;
    }

    public void setTotalProcessSize(long processed){
        this.totalProcessSize = processed;
    }

    public long getTotalProcessSize(){
        return this.totalProcessSize;
    }

    /**
     * Like the other setters, it accepts any int, including a negative value.
     */
    public void setTotalItemProcessCount(int cnt){
        this.totalItemProcessCount = cnt;
    }

    public int getTotalItemProcessCount(){
        return this.totalItemProcessCount;
    }

    /**
     * Compares every field that hashCode uses, so instances equal here always share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference is equal to itself without checking any field.
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass is never equal to a
        // plain BackupMountProgress, in either direction.
        if (o == null || getClass() != o.getClass()) return false;

        // The cast cannot fail because the previous check already matched the exact class.
        BackupMountProgress that = (BackupMountProgress) o;

        // Primitive fields are checked first with plain comparisons; the first mismatch returns
        // false, so later fields are not examined.
        if (currentPosition != that.currentPosition) return false;
        if (currentSize != that.currentSize) return false;
        if (payloadPosition != that.payloadPosition) return false;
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
        if (totalProcessSize != that.totalProcessSize) return false;
        // Identity comparison on status; see the field comment for the effect on separately
        // created values.
        if (status != that.status) return false;
        // Null-safe string comparison: a null mountPoint matches only a null mountPoint, otherwise
        // String.equals decides.
        if (mountPoint != null ? !mountPoint.equals(that.mountPoint) : that.mountPoint != null) return false;
        if (currentPath != null ? !currentPath.equals(that.currentPath) : that.currentPath != null) return false;
        if (currentName != null ? !currentName.equals(that.currentName) : that.currentName != null) return false;
        // The last check returns its own result, delegating to ActivityInfo.equals when activity
        // is set.
        return activity != null ? activity.equals(that.activity) : that.activity == null;
    }

    /**
     * Folds the same fields as equals into one int, starting from the status hash and multiplying
     * by 31 before adding each next field.
     */
    @Override
    public int hashCode() {
        // A null status contributes 0 instead of throwing.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (mountPoint != null ? mountPoint.hashCode() : 0);
        result = 31 * result + (currentPath != null ? currentPath.hashCode() : 0);
        result = 31 * result + (currentName != null ? currentName.hashCode() : 0);
        // Each long is folded to int as value ^ (value >>> 32); for currentPosition = 4294967297
        // (0x100000001) that gives 0x100000001 ^ 0x1 = 0x100000000, whose low 32 bits cast to 0.
        result = 31 * result + (int) (currentPosition ^ (currentPosition >>> 32));
        result = 31 * result + (int) (currentSize ^ (currentSize >>> 32));
        result = 31 * result + (int) (payloadPosition ^ (payloadPosition >>> 32));
        // Int counters are added as they are; overflow during the multiply and add wraps silently,
        // which is fine for a hash.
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
        // A null activity adds 0, matching the null-safe comparison in equals.
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        // totalProcessSize is hashed last; the item-process and processed-position fields are not
        // added, keeping the hash consistent with equals.
        result = 31 * result + (int) (totalProcessSize ^ (totalProcessSize >>> 32));
        return result;
    }
}
