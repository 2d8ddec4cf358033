/*
 * Identifies a writer by wrapping a TreePath. Equality and hash depend only on that path, so
 * instances work as map keys and compare by value. It converts itself to selection nodes, tests
 * whether a component path lies beneath it, and builds ComponentPaths rooted at itself.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

public class WriterPath implements EntityPath {
    private final TreePath treePath;

    WriterPath(TreePath treePath) {
        this.treePath = treePath;
    }

    public String getName() {
        return treePath.getName();
    }

    public UUID getClassId() {
        // Throws IllegalArgumentException from UUID.fromString if the tree path's name is not in
        // UUID form.
        return UUID.fromString(treePath.getName());
    }

    @Override
    public TreePath toSelectionPath() {
        return this.treePath;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    boolean isAncestorOf(ComponentPath path) {
        return treePath.isAncestorOf(path.toSelectionPath());
    }

    /**
     * The model's path must have this writer's tree path as its root, or IllegalArgumentException
     * is thrown. skip(1) drops that root, so the ComponentPath stores only the part below the
     * writer. For example, a root followed by a and b becomes a/b under this writer.
     */
    ComponentPath append(VssTreeComponentModel componentModel) {
        final var componentPath = componentModel.getPath();
        Preconditions.checkArgument(treePath.equals(componentPath.getRoot()), "invalid component path");
        return append(componentPath.skip(1));
    }

    /**
     * No check that componentPath is relative; callers pass the part below the writer.
     */
    ComponentPath append(TreePath componentPath) {
        return new ComponentPath(this, componentPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final WriterPath that = (WriterPath) o;
        return Objects.equals(treePath, that.treePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(treePath);
    }
}
