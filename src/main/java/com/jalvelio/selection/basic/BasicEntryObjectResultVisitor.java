package com.jalvelio.selection.basic;

/**
 * Defines an object that is capable of visiting a tree entry.
 */
interface BasicEntryObjectResultVisitor<T> {
    /**
     * Visits an item.
     * @param item The item.
     * @return The object result value returned by the visitor.
     */
    T visit(BasicItem item);

    /**
     * Visits a node.
     * @param node The node.
     * @return The object result value returned by the visitor.
     */
    T visit(BasicNode node);
}
