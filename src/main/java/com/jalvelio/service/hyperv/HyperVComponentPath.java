/*
 * A Hyper-V path that also gives a VSS path, display text and visitor dispatch.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;

public interface HyperVComponentPath extends HyperVPath {

    TreePath getVssPath();

    void accept(HyperVComponentPathVisitor visitor);

    String toDisplayPath();

}
