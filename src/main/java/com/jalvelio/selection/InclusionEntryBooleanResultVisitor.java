/*
 * Visitor returning a boolean, with separate overloads for inclusion items and nodes.
 */
package com.jalvelio.selection;

public interface InclusionEntryBooleanResultVisitor {
    boolean visit(InclusionItem item);
    boolean visit(InclusionNode node);
}
