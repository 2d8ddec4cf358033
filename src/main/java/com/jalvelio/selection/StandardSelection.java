package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;

/**
 * Default selection model.
 */
public interface StandardSelection {
    /**
     * Check if an entry has a child inclusion. This also matches if there is a selection given for the node itself.
     * In a logical operation, the selection has a child inclusion if the target node is a parent of (ancestor) of any selected item.
     * @param node Node to check.
     * @return True if a child inclusion rule exists.
     */
    boolean hasChildInclusion(SelectionNode node);

    /**
     * Check if an entry has a child exclusion. This also matches if there is a selection given for the node itself.
     * In a logical operation, the selection has a child exclusion if the target node is a parent of (ancestor) of any excluded item.
     * @param node Node to check.
     * @return True if a child exclusion exists.
     */
    boolean hasChildExclusion(SelectionNode node);

    /**
     * Check if the item is excluded by a global rule.
     */
    boolean isExcludedByGlobal(SelectionItem item);

    /**
     * Check if the node is excluded by a global rule.
     */
    boolean isExcludedByGlobal(SelectionNode node);

    /**
     * Empty when no rule applies to the item.
     */
    Optional<ItemSelection> getSelectionState(SelectionItem item);

    RuleSpecification getItemRuleSpecification(TreePath path);

    RuleSpecification getNodeRuleSpecification(TreePath path);

    /**
     * Execute a traversal on an ordered list of the selection model.
     * @param visitor Visitor for the nodes and items.
     */
    void traverse(StandardSelectionVisitor visitor);
}
