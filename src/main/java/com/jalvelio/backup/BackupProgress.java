/*
 * Immutable snapshot that pairs the selection and execution progress of a backup with its mount
 * point and activity info.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupExecutionProgress;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.google.common.base.Preconditions;

public class BackupProgress {
    /**
     * Placeholder with zero progress on both sides and no mount point or activity info.
     */
    public static final BackupProgress EMPTY = new BackupProgress(null, BackupSelectionProgress.EMPTY, BackupExecutionProgress.EMPTY, null);

    private final TreePath mountPoint;
    private final BackupSelectionProgress selection;
    private final BackupExecutionProgress execution;
    private final ActivityInfo activityInfo;

    /**
     * Only selection and execution are required, and a null for either throws
     * NullPointerException. mountPoint and activityInfo may be null, as EMPTY shows.
     */
    public BackupProgress(TreePath mountPoint, BackupSelectionProgress selection, BackupExecutionProgress execution, ActivityInfo activityInfo) {
        Preconditions.checkNotNull(selection, "selection");
        Preconditions.checkNotNull(execution, "execution");

        this.mountPoint = mountPoint;
        this.selection = selection;
        this.execution = execution;
        this.activityInfo = activityInfo;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public BackupSelectionProgress getSelection() {
        return selection;
    }

    public BackupExecutionProgress getExecution() {
        return execution;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }
}
