package com.jalvelio.selection;

/**
 * Adding an entry kind means extending this interface and all of its implementors.
 */
public interface InclusionEntryVisitor {
    /**
     * Visit method for each inclusion item.
     */
    void visit(InclusionItem item);

    /**
     * Visit method for each inclusion node.
     */
    void visit(InclusionNode node);
}
