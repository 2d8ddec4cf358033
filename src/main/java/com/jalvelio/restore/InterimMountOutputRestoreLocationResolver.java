package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;

/**
 * Resolves, for a restored mount, the interim folder that receives items restored for a later
 * move (e.g. at reboot), and the root folder under which all interim folders live.
 */
public interface InterimMountOutputRestoreLocationResolver {

    /**
     * The interim restore folder of the given mount; it lies under {@link #resolveRoot(TreePath)}.
     */
    TreePath resolvePath(TreePath mount);

    /**
     * The root folder of all interim restore output of the given mount; removing it cleans up
     * everything resolved by {@link #resolvePath(TreePath)}.
     */
    TreePath resolveRoot(TreePath mount);
}
