/*
 * Double-dispatch target; SelectionNode.accept calls the node overload with itself.
 */
package com.jalvelio.selection;

public interface SelectionEntryVisitor {
    void visit(SelectionItem item);
    void visit(SelectionNode node);
}
