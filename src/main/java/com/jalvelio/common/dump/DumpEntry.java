package com.jalvelio.common.dump;

import com.jalvelio.common.treepath.TreePath;

/**
 * A path that a dump produced or that holds dumps: a single file ({@link DumpItem}) or a directory
 * with everything below it ({@link DumpNode}).
 */
public interface DumpEntry {

    /**
     * Where the entry is. For a DumpNode this is the root of its subtree.
     */
    TreePath getPath();

    /**
     * Calls the visitor overload for the concrete kind of entry.
     */
    void accept(DumpEntryVisitor visitor);
}
