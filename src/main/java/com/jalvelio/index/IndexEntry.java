package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;

public interface IndexEntry
{
    String getName();

    /**
     * @return The path component of the known entry
     */
    TreePath getPath();

    void accept(IndexEntryVisitor visitor);

    /**
     * The boolean, integer and object variants let a visitor return a result without keeping
     * state.
     */
    boolean accept(BooleanIndexEntryVisitor visitor);

    int accept(IntegerIndexEntryVisitor visitor);

    <T> T accept(ObjectIndexEntryVisitor<T> visitor);

    /**
     * @return the entry with the new path set.
     */
    IndexEntry path(TreePath path);
}
