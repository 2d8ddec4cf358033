/*
 * Copies each visited inclusion root's path into the shared LogicalEntrySystemBuilder, adding
 * items as items and nodes as nodes.
 */
package com.jalvelio.scan;

import com.jalvelio.logical.LogicalEntrySystemBuilder;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;

public class ConvertInclusionRootsToLogicalEntrySystemVisitor implements InclusionEntryVisitor {
    private final LogicalEntrySystemBuilder builder;

    public ConvertInclusionRootsToLogicalEntrySystemVisitor(LogicalEntrySystemBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void visit(InclusionItem item) {
        builder.addItem(item.getPath());
    }

    @Override
    public void visit(InclusionNode node) {
        builder.addNode(node.getPath());
    }
}
