package com.jalvelio.selection.basic;

/**
 * Defines an object that is capable of visiting a tree entry.
 */
interface BasicEntryIntegerResultVisitor {
    /**
     * Visits an item.
     * @param item The item.
     * @return The integer result value returned by the visitor.
     */
    int visit(BasicItem item);

    /**
     * Visits a node.
     * @param node The node.
     * @return The integer result value returned by the visitor.
     */
    int visit(BasicNode node);
}
