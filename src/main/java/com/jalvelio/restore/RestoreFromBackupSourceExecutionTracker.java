/*
 * Reacts only to item errors, and only when the backup type is LOCAL. In that case it logs an
 * error naming the failed item's full path; every other callback does nothing.
 */
package com.jalvelio.restore;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreFromBackupSourceExecutionTracker implements RestoreExecutionTracker {

    private final static Logger LOGGER =
            LoggerFactory.getLogger(RestoreFromBackupSourceExecutionTracker.class);

    private final StringResource strRes;
    private final StoragePlatformBackupType type;

    public RestoreFromBackupSourceExecutionTracker(StringResource strRes, StoragePlatformBackupType type) {
        this.strRes = strRes;
        this.type = type;
    }

    /**
     * Successful events produce no output from this tracker.
     */
    @Override
    public void item(TreePath path) {
    }

    @Override
    public void node(TreePath path) {
    }

    @Override
    public void itemLink(TreePath path) {
    }

    @Override
    public void nodeLink(TreePath path) {
    }

    @Override
    public void itemError(TreePath path) {
        // Item errors for other backup types are dropped here, although the accumulator still
        // counts them.
        if (type == StoragePlatformBackupType.LOCAL) {
            LOGGER.error(strRes.format("localcopy.could.not.restore.0.consider.online",
                    path.getFullPath(File.separator)));
        }
    }

    @Override
    public void nodeError(TreePath path) {
    }

    @Override
    public void itemLinkError(TreePath path) {
    }

    @Override
    public void nodeLinkError(TreePath path) {
    }

}
