/*
 * Read-only view of an entry's integer id and its tree path.
 */
package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;

public interface IndexNodeEntryId {
    public int getId();
    public TreePath getPath();
}
