package com.jalvelio.selection.basic;

/**
 * Defines an object that is capable of visiting a tree entry.
 */
interface BasicEntryVisitor {
    /**
     * Visits an item.
     * @param item The item.
     */
    void visit(BasicItem item);

    /**
     * Visits a node.
     * @param node The node.
     */
    void visit(BasicNode node);
}
