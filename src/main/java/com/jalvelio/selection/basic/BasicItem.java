/*
 * Represents a leaf entry identified only by its tree path. Parent, root and prefix entries are
 * built on demand as new BasicNode objects from sub-paths rather than stored as links. Equality
 * and hashing depend on the path alone.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

/**
 * Represents a tree leaf whose context information is given by the item contents in the context container.
 */
class BasicItem implements BasicEntry {
    private final TreePath path;

    public BasicItem(TreePath path) {
        Preconditions.checkNotNull(path);
        this.path = path;
    }

    public BasicItem(BasicNode path, String name) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(name);
        // The item path is the node's path with the name appended, so the name becomes its last
        // element.
        this.path = path.getTreePath().append(name);
    }

    public BasicItem(TreePath path, String name) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(name);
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
        // An item whose path has no parent gets the empty path, so its parent equals the node
        // getRoot returns.
        TreePath parentPath = path.getParent().orElseGet(path::empty);
        return new BasicNode(parentPath);
    }

    @Override
    public BasicNode getRoot() {
        return new BasicNode(path.empty());
    }

    @Override
    public BasicEntry sub(int index) {
        // For an item at a/b/c, sub(3) returns this item, while sub(2) returns the node a/b and
        // sub(0) the root node.
        if(index == path.getElementCount()) // entire item
            return this;
        return new BasicNode(path.subPath(0, index)); // excludes item, maybe partial node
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
        // The class check keeps an item from being equal to a BasicNode with the same path.
        if(o == null || getClass() != o.getClass()) return false;

        BasicItem basicItem = (BasicItem) o;

        if(!path.equals(basicItem.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "BasicItem{path=" + path + '}';
    }

    @Override
    public <T> T accept(BasicEntryObjectResultVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public BasicEntry copyRelative(int index) {
        // Drops the first index elements; for a/b/c, copyRelative(1) yields the item b/c.
        return new BasicItem(path.subPath(index, path.getElementCount()));
    }
}
