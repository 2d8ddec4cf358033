package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;

/**
 * Defines the base interface for all entries that can be a tree node or a tree leaf: Items and nodes.
 */
interface BasicEntry {
    /**
     * Gets the name of the entry.
     * @return The name of the entry.
     */
    String getName();

    /**
     * Gets the parent of this entry.
     * @return The parent of this entry.
     */
    BasicNode getParent();

    /**
     * Gets the root of this entry which is an entry without a parent relative to which any other parent can be found.
     * @return The root of this entry.
     */
    BasicNode getRoot();

    /**
     * Gets a sub-entry of this tree node including all ancestors from the root of the path to the specified length.
     * <p>All leaves are indicated by length equal to the length of the path of this entry (see {@link #getTreePath()}
     * has no effect for leaves, all other lengths return parents.</p>
     * @param length The length of the entry within the ancestral tree or length equal to the length of the path of
     * this entry to get the item itself.
     * @return The sub-entry for node of the specified length.
     */
    BasicEntry sub(int length);

    /**
     * Gets the tree path of this entry.
     * @return The tree path of this entry.
     */
    TreePath getTreePath();

    /**
     * Accepts a visitor whose type is visitor pattern compatible to this {@link BasicEntry}.
     * @param visitor The visitor to accept.
     */
    void accept(BasicEntryVisitor visitor);

    /**
     * Accepts a visitor whose type is visitor pattern compatible to this {@link BasicEntry}.
     * @param visitor The visitor to accept.
     * @return The integer result produced by the visitor.
     */
    int accept(BasicEntryIntegerResultVisitor visitor);

    /**
     * Accepts a visitor whose type is visitor pattern compatible to this {@link BasicEntry}.
     * @param visitor The visitor to accept.
     * @return The object result produced by the visitor.
     */
    <T> T accept(BasicEntryObjectResultVisitor<T> visitor);

    /**
     * Copies the entry but without leading folders of the specified number.
     * <p>It's illegal to drop all folders here. If you expect all folders to be dropped, you likely want an {@link BasicItem}.</p>
     * @param deleteLeadingFolders The number of leading folders to delete.
     * @return The copy of this entry without the leading folders.
     */
    BasicEntry copyRelative(int deleteLeadingFolders);
}
