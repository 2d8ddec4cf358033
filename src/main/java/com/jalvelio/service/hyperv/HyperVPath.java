/*
 * A location in the Hyper-V tree that exposes its tree path and dispatches to a visitor according
 * to its kind.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;

public interface HyperVPath {
    TreePath getTreePath();
    void accept(HyperVPathVisitor visitor);
}
