/*
 * Double-dispatch target with one visit overload per concrete filter class.
 */
package com.jalvelio.selection;

public interface FilterVisitor {
    void visit(ItemNameFilter filter);
    void visit(ItemTimeFilter filter);
    void visit(NodeNameFilter filter);
}
