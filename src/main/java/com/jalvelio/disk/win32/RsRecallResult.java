/*
 * Immutable value pairing a recall Status with the ItemRecallInfo it refers to, and the type
 * RsRecallDiskApi.recallFile returns. Equality and hash code combine both fields, so two results
 * are equal only when status and recall info both match.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;
import com.google.common.base.Preconditions;

class RsRecallResult {

    enum Status {
        SUCCESS,
        RETRY,
        COMPLETED,
        DELETE_PENDING,
        DELETED,
        INVALID_FUNCTION
    }

    private final Status status;
    private final ItemRecallInfo recallInfo;

    /**
     * Both arguments must be non-null. Guava's checkNotNull throws a NullPointerException that
     * names the missing argument, which lets equals and hashCode skip null checks.
     */
    RsRecallResult(Status status, ItemRecallInfo recallInfo) {
        this.status = Preconditions.checkNotNull(status, "status");
        this.recallInfo = Preconditions.checkNotNull(recallInfo, "recallInfo");
    }

    public Status getStatus() {
        return status;
    }

    public ItemRecallInfo getRecallInfo() {
        return recallInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RsRecallResult that = (RsRecallResult) o;

        if (status != that.status) return false;
        return recallInfo.equals(that.recallInfo);

    }

    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + recallInfo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RsRecallResult{" +
                "status=" + status +
                ", recallInfo=" + recallInfo +
                '}';
    }
}
