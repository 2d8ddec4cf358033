package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Task status value for a running rollup, holding per-mount progress and a retention count.
 */
public class RollupProgress extends TaskStatusValue {

    private List<RollupMountProgress> mounts;
    private int inRetention;

    /**
     * Gets the value of the mounts property, creating the list on first access.
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     */
    public List<RollupMountProgress> getMounts() {
        // The list is created lazily, so getMounts never returns null and equals and hashCode can
        // call it safely.
        if (mounts == null) {
            mounts = new ArrayList<RollupMountProgress>();
        }
        return mounts;
    }

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RollupProgress that = (RollupProgress) o;

        // Compares the started, elapsed and issue-count values from the parent class. inRetention
        // is left out of both equals and hashCode.
        if (getStarted() != that.getStarted()) return false;
        if (getElapsed() != that.getElapsed()) return false;
        if (getIssueCount() != that.getIssueCount()) return false;
        if (!getMounts().equals(that.getMounts())) return false;
        // A null status string on this object throws NullPointerException in both equals and
        // hashCode.
        return getStatusString().equals(that.getStatusString());

    }

    @Override
    public int hashCode() {
        int result = getMounts().hashCode();
        result = 31 * result + (int) (getStarted() ^ (getStarted() >>> 32));
        result = 31 * result + (int) (getElapsed() ^ (getElapsed() >>> 32));
        result = 31 * result + (int) (getIssueCount() ^ (getIssueCount() >>> 32));
        result = 31 * result + getStatusString().hashCode();
        return result;
    }

    public void setInRetention(int inRetention) {
        this.inRetention = inRetention;
    }

    public int getInRetention() {
        return this.inRetention;
    }

}
