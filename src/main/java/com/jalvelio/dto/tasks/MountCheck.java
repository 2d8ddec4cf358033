package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of checking one mount point before a restore: the issues found, none when the mount
 * validated.
 */
public class MountCheck {
    /**
     * Required when reading JSON; equals and hashCode still accept null for an instance built in
     * code.
     */
    @JsonProperty(required = true)
    private String mountPoint;

    private List<Issue> issues;

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String value) {
        this.mountPoint = value;
    }

    /**
     * A null list is turned into an empty one here, so a missing issues property reads as empty.
     */
    public List<Issue> getIssues() {
        // There is no setter for issues; callers add to the list this returns.
        if (issues == null) {
            issues = new ArrayList<>();
        }
        return issues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MountCheck that = (MountCheck) o;

        if (mountPoint != null ? !mountPoint.equals(that.mountPoint) : that.mountPoint != null) return false;
        // Getter used on both sides, so null and empty issues compare equal.
        return getIssues().equals(that.getIssues());
    }

    @Override
    public int hashCode() {
        int result = mountPoint != null ? mountPoint.hashCode() : 0;
        result = 31 * result + getIssues().hashCode();
        return result;
    }
}
