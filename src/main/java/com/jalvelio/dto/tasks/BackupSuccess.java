/*
 * Final result of a successful backup, as a TaskSuccessResult holding a snapshot path, an
 * issues-found flag and per-mount results grouped by TaskProgressStage. getMounts creates a Guava
 * HashMap on first read, so it never returns null, and with no setter, entries go in through the
 * returned map. Equality and hashing cover superclass state, snapshot path and mounts, but not
 * issuesFound.
 */
package com.jalvelio.dto.tasks;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class BackupSuccess extends TaskSuccessResult {

    private String snapshotPath;

    private Map<TaskProgressStage, List<BackupMountSuccess>> mounts;

    private boolean issuesFound;

    public String getSnapshotPath() {
        return this.snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public Map<TaskProgressStage, List<BackupMountSuccess>> getMounts() {
        if (this.mounts == null) {
            this.mounts = Maps.newHashMap();
        }
        return this.mounts;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BackupSuccess that = (BackupSuccess) o;

        if (snapshotPath != null ? !snapshotPath.equals(that.snapshotPath) : that.snapshotPath != null) return false;
        // Going through getMounts makes an unset map equal to an empty one.
        return getMounts().equals(that.getMounts());

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (snapshotPath != null ? snapshotPath.hashCode() : 0);
        result = 31 * result + getMounts().hashCode();
        return result;
    }

    public void setIssuesFound(boolean issuesFound) {
        this.issuesFound = issuesFound;
    }

    public boolean isIssuesFound() {
        return issuesFound;
    }
}
