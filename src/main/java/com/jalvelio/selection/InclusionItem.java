/*
 * Item kind of inclusion entry. Each accept overload calls visit(this) with the static type
 * InclusionItem, so the visitor's item overload produces the void, boolean or int result. Path,
 * equality and hashing come from AbstractInclusionEntry.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

/**
 * An inclusion root that is an item, included on its own.
 */
public class InclusionItem extends AbstractInclusionEntry {

    public InclusionItem(TreePath path) {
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
