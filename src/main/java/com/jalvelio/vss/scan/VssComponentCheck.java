package com.jalvelio.vss.scan;

import com.jalvelio.common.treepath.TreePath;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

/**
 * Used to perform some post-backup check on a writer component.
 */
public interface VssComponentCheck {
    /**
     * Initialise the check with the mount point redirection map.
     */
    void initialise(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap);

    /**
     * Get the {@link ItemCheck} for the supplied path or an empty check if none is relevant.
     *
     * @param itemPath the {@link TreePath} of the item to be backed up.
     *
     * @return the {@link ItemCheck} for the supplied path or an empty check if none is relevant.
     */
    ItemCheck getItemCheck(TreePath itemPath);

    /**
     * Check that everything is complete.
     *
     * @return {@code true} if all files have been backed up.
     */
    boolean completeCheck();

    /**
     * Release the {@link VssComponentCheck}.
     * Any resources pertaining to this instance should be released.
     */
    void release();

    /**
     * Create a list of {@link VssComponentCheck}s from a collection.
     *
     * @param vssComponentChecks the collection to build the list from.
     *
     * @return the resulting {@link VssComponentCheck}.
     */
    static VssComponentCheck fromCollection(Collection<VssComponentCheck> vssComponentChecks) {
        return new VssComponentCheckList(vssComponentChecks);
    }

    /**
     * A {@link VssComponentCheck} which does nothing.
     *
     * @return a no-op {@link VssComponentCheck}.
     */
    static VssComponentCheck empty() {
        return new EmptyVssComponentCheck();
    }
}
