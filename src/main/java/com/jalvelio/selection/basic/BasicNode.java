/*
 * Represents a node entry identified by its tree path, where the empty path is the root. Parents,
 * roots and prefix nodes are derived as new nodes from sub-paths, and equality depends on the path
 * alone.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * Represents a tree node whose context information is given by the node contents in the context container.
 */
@SuppressWarnings("WeakerAccess")
public class BasicNode implements BasicEntry {
    private final TreePath path;

    public BasicNode(BasicNode parent, String name) {
        // A null name fails here with a NullPointerException from isEmpty, and an empty name fails
        // with an IllegalArgumentException.
        Preconditions.checkArgument(!name.isEmpty(), "name empty");
        this.path = parent.getTreePath().append(name);
    }

    public BasicNode(TreePath path) {
        this.path = path;
    }

    public BasicNode(TreePath path, String name) {
        this.path = path.append(name);
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public TreePath getTreePath() {
        return path;
    }

    @Override
    public BasicNode getParent() {
        // The root is its own parent, so code that climbs parents must stop on an empty path
        // instead of waiting for a missing parent.
        if(path.isEmpty())
            return this;
        TreePath parentPath = path.getParent().orElseGet(path::empty);
        return new BasicNode(parentPath);
    }

    @Override
    public BasicNode getRoot() {
        if(path.isEmpty())
            return this;
        return new BasicNode(path.empty());
    }

    @Override
    public BasicNode sub(int index) {
        // Unlike BasicItem.sub, this always yields a node; for a/b/c, sub(1) gives a and sub(3)
        // gives a node equal to this one.
        return new BasicNode(path.subPath(0, index));
    }

    public int getLength() {
        return path.getElementCount();
    }

    @Override
    public void accept(BasicEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int accept(BasicEntryIntegerResultVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        BasicNode basicNode = (BasicNode) o;

        if(!path.equals(basicNode.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "BasicNode{path=" + path + '}';
    }

    @Override
    public <T> T accept(BasicEntryObjectResultVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public BasicEntry copyRelative(int index) {
        // For node a/b/c, copyRelative(2) keeps only c.
        return new BasicNode(path.subPath(index, path.getElementCount()));
    }
}
