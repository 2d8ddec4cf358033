/*
 * Node kind of inclusion entry. Each accept overload calls visit(this) with the static type
 * InclusionNode, so the visitor's node overload produces the void, boolean or int result. Path,
 * equality and hashing come from AbstractInclusionEntry.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * An inclusion root that is a node, included with its subtree.
 */
public class InclusionNode extends AbstractInclusionEntry {

    public InclusionNode(TreePath path) {
        super(path);
    }

    @Override
    public void accept(InclusionEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean accept(InclusionEntryBooleanResultVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public int accept(InclusionEntryIntegerResultVisitor visitor) {
        return visitor.visit(this);
    }
}
