/*
 * Tracks byte progress of one item: startProgress sets the total and path and resets progress to
 * zero, and addProgress adds to it.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.common.treepath.TreePath;

public class ItemProgressAccumulator {
    private long totalSize;

    private long progressedSize;
    private TreePath path;

    public void startProgress(long totalSize, TreePath path) {
        this.totalSize = totalSize;
        this.progressedSize = 0;
        this.path = path;
    }

    public void addProgress(long size) {
        progressedSize += size;
    }

    public long getProgressedSize() {
        return progressedSize;
    }

    /**
     * Never reports a total below progress, e.g. total 100 with 150 progressed reports 150.
     */
    public long getTotalSize() {
        return Math.max(progressedSize, totalSize);
    }

    public TreePath getPath() {
        return path;
    }
}
