/*
 * Locates one host component of a Hyper-V server both in the Hyper-V tree and in the VSS tree, and
 * dispatches itself to both kinds of path visitor. Equality and hashing use the tree path only and
 * ignore the server path and the path support.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionEditor;

public class HyperVHostComponentPath implements HyperVComponentPath {
    private final HyperVPathSupport pathSupport;
    private final HyperVServerPath serverPath;
    private final TreePath treePath;

    public HyperVHostComponentPath(HyperVPathSupport pathSupport,
                                   HyperVServerPath serverPath, TreePath treePath) {
        this.pathSupport = pathSupport;
        this.serverPath = serverPath;
        this.treePath = treePath;
    }

    public HyperVServerPath getServerPath() {
        return serverPath;
    }

    @Override
    public TreePath getTreePath() {
        return treePath;
    }

    public String getName() {
        return treePath.getName();
    }

    public SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    /**
     * Appends only the last name of the tree path to the support's VSS root, so a tree path ending
     * in c maps to that root plus c, whatever comes before c.
     */
    @Override
    public TreePath getVssPath() {
        return pathSupport.getVssPath().append(treePath.getName());
    }

    public void include(StandardSelectionEditor editor) {
        editor.includeNode(treePath);
    }

    @Override
    public void accept(HyperVPathVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(HyperVComponentPathVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HyperVHostComponentPath that = (HyperVHostComponentPath) o;

        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }

    @Override
    public String toDisplayPath() {
        // Joins the tree path's names with slashes.
        return treePath.getDisplayPath("/");
    }
}
