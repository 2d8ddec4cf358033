package com.jalvelio.selection.schema;

/**
 * One visit method per stored selection element kind.
 */
public interface SelectionElementVisitor {
    /**
     * A new element kind needs a method here and a subtype entry on SelectionElement.
     */
    void visit(SelectionItem item);

    void visit(SelectionNode node);
}
