/*
 * Decides whether a tree path passes an exclusive write access check; DISABLED returns false for
 * every path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;

public interface ExclusiveWriteAccessCheck {
    boolean check(TreePath path);

    public static final ExclusiveWriteAccessCheck DISABLED = (path) -> false;
}
