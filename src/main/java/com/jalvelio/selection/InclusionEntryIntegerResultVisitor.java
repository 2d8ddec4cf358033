/*
 * Visitor returning an int, with separate overloads for inclusion items and nodes.
 */
package com.jalvelio.selection;

public interface InclusionEntryIntegerResultVisitor {
    int visit(InclusionItem item);
    int visit(InclusionNode node);
}
