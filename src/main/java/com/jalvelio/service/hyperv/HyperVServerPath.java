/*
 * Wraps the tree path of a Hyper-V server in the component tree. It turns that path into a
 * selection node, tests whether child paths lie below it, and delegates to the path support to
 * derive host component and virtual machine paths. Equality and hash use only the tree path.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionNode;

public class HyperVServerPath implements HyperVPath {

    private final HyperVPathSupport pathSupport;
    private final TreePath treePath;

    public HyperVServerPath(HyperVPathSupport pathSupport, TreePath treePath) {
        this.pathSupport = pathSupport;
        this.treePath = treePath;
    }

    /**
     * A selection node built from the tree path, used to look up this server's selection state and
     * inclusion.
     */
    SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    @Override
    public TreePath getTreePath() {
        return treePath;
    }

    /**
     * HyperVServer uses both ancestor checks to reject children that are not located under the
     * server.
     */
    public boolean isAncestorOf(HyperVHostComponentPath path) {
        return treePath.isAncestorOf(path.getTreePath());
    }

    public boolean isAncestorOf(HyperVVirtualMachinePath path) {
        return treePath.isAncestorOf(path.getTreePath());
    }

    public String getName() {
        return treePath.getName();
    }

    public HyperVHostComponentPath resolveHostComponentPath() {
        return pathSupport.resolveHostComponentPath(this);
    }

    public HyperVVirtualMachinePath resolveVirtualMachinePath(String virtualMachineId) {
        return pathSupport.resolveVirtualMachinePath(this, virtualMachineId);
    }

    @Override
    public void accept(HyperVPathVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * The path support is ignored, so two paths with the same tree path are equal even when built
     * with different support objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperVServerPath that = (HyperVServerPath) o;

        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }
}
