package com.jalvelio.common.vss;

import com.jalvelio.common.treepath.TreePath;

import java.util.Map;

/**
 * Told, once per backup, how each explicitly included VSS component ended: the map is keyed by
 * component path and holds its success flag and file selection.
 */
public interface VssComponentsCompletedHandler {

    /**
     * A failed component still has an entry, with succeeded false and its file selection.
     */
    void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components);
}
