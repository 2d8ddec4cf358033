package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Success result of a rollup: the per-mount results and a retention count.
 */
public class RollupSuccess extends TaskSuccessResult {

    private List<RollupMountSuccess> mounts;
    private int inRetention;

    /**
     * Gets the value of the mounts property, creating the list on first access.
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     */
    public List<RollupMountSuccess> getMounts() {
        // The list is created on first access and never reset to null, so callers always get the
        // live list.
        if (mounts == null) {
            mounts = new ArrayList<RollupMountSuccess>();
        }
        return mounts;
    }

    public int getInRetention() {
        return inRetention;
    }

    public void setInRetention(int inRetention) {
        this.inRetention = inRetention;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RollupSuccess that = (RollupSuccess) o;

        // Compares the started, duration and issue-count values from the parent class plus mounts.
        // inRetention is not compared, so results that differ only in it are equal.
        if (getStarted() != that.getStarted()) return false;
        if (getDuration() != that.getDuration()) return false;
        if (getIssueCount() != that.getIssueCount()) return false;
        return getMounts().equals(that.getMounts());

    }

    @Override
    public int hashCode() {
        int result = getMounts().hashCode();
        result = 31 * result + (int) (getStarted() ^ (getStarted() >>> 32));
        result = 31 * result + (int) (getDuration() ^ (getDuration() >>> 32));
        result = 31 * result + (int) (getIssueCount() ^ (getIssueCount() >>> 32));
        return result;
    }

}
