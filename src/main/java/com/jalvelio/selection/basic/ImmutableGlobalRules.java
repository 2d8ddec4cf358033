/*
 * A frozen form of the global exclusion filters, such as the snapshot from GlobalRules.snap(),
 * applying the same lookup rules over ImmutableSets. A node path is excluded when any node filter
 * matches it or one of its ancestors. An item is excluded when its parent node is excluded or an
 * item filter matches it. A match returns the exclusion selection passed to the constructor, and a
 * miss returns an empty Optional. getRelativeSelection turns an excluded path into catch-all
 * filters for everything beneath it.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RegularExpressionPattern;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;

class ImmutableGlobalRules implements InclusionCalculator {
    private final Optional<ItemSelection> itemFilterExclusionGlobal;
    private final Optional<NodeSelection> nodeFilterExclusionGlobal;
    /**
     * Null when there are no filters of that kind, following the convention of GlobalRules.
     */
    private final ImmutableSet<ItemFilter> itemFilters;
    private final ImmutableSet<NodeFilter> nodeFilters;

    public ImmutableGlobalRules(
            Optional<ItemSelection> itemFilterExclusionGlobal,
            Optional<NodeSelection> nodeFilterExclusionGlobal,
            ImmutableSet<ItemFilter> itemFilters,
            ImmutableSet<NodeFilter> nodeFilters) {
        this.itemFilterExclusionGlobal = itemFilterExclusionGlobal;
        this.nodeFilterExclusionGlobal = nodeFilterExclusionGlobal;
        this.itemFilters = itemFilters;
        this.nodeFilters = nodeFilters;
    }

    public Optional<ItemSelection> getItemState(SelectionItem item) {
        Optional<TreePath> parentOptional = item.getPath().getParent();
        // An excluded parent decides first; a path without a parent is checked against the item
        // filters alone.
        if (parentOptional.isPresent()) {
            Optional<NodeSelection> parentState = getNodeState(parentOptional.get());
            if (parentState.isPresent()) {
                return itemFilterExclusionGlobal;
            }
        }
        if (itemFilters != null) {
            for (ItemFilter filter : itemFilters) {
                if (filter.match(item)) {
                    return itemFilterExclusionGlobal;
                }
            }
        }
        return Optional.empty();
    }

    public Optional<NodeSelection> getNodeState(TreePath path) {
        if (nodeFilters != null) {
            SelectionNode node = new SelectionNode(path);
            for (NodeFilter filter : nodeFilters) {
                // Example: for a path of three elements, subPath(0, 1) and subPath(0, 2) are
                // tested before the full path; the first match across all filters ends the search.
                int parentCount = path.getElementCount();
                // a filter matching any ancestor excludes the whole subtree
                for (int i = 1; i < parentCount; ++i) {
                    TreePath ancestor = path.subPath(0, i);
                    if (filter.match(new SelectionNode(ancestor))) {
                        return nodeFilterExclusionGlobal;
                    }
                }
                if (filter.match(node)) {
                    return nodeFilterExclusionGlobal;
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        Optional<ItemSelection> itemState = getItemState(item);
        if (itemState.isPresent()) {
            InclusionResult result = itemState.get().isIncluded();
            // Global rules only exclude, so a present state must report No; this check runs only
            // when assertions are enabled.
            assert result == InclusionResult.No;
            return Optional.of(result);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        Optional<NodeSelection> nodeState = getNodeState(path.getTreePath());
        if (nodeState.isPresent()) {
            InclusionResult result = nodeState.get().isIncluded();
            assert result == InclusionResult.No;
            return Optional.of(result);
        } else {
            return Optional.empty();
        }
    }

    public void traverse(StandardSelectionVisitor visitor) {
        if (itemFilters != null) {
            for (ItemFilter itemFilter : itemFilters) {
                visitor.visitGlobal(itemFilter);
            }
        }
        if (nodeFilters != null) {
            for (NodeFilter nodeFilter : nodeFilters) {
                visitor.visitGlobal(nodeFilter);
            }
        }
    }

    public Optional<ImmutableGlobalRules> getRelativeSelection(TreePath path) {
        Optional<NodeSelection> nodeState = getNodeState(path);
        // The rule type is checked as well as presence, because the node selection comes from the
        // constructor's caller.
        if (nodeState.isPresent()
                && nodeState.get().getRuleType().isPresent()
                && nodeState.get().getRuleType().get() == NodeRuleType.Exclusion) {
            // Inside an excluded subtree everything is excluded, so the relative rules become one
            // item filter and one node filter whose .* regular expression matches any name.
            return Optional.of(new ImmutableGlobalRules(
                    itemFilterExclusionGlobal, nodeFilterExclusionGlobal,
                    ImmutableSet.of(new ItemNameFilter(new RegularExpressionPattern(".*", true))),
                    ImmutableSet.of(new NodeNameFilter(new RegularExpressionPattern(".*", true)))
            ));
        } else {
            // Empty when no node filter excludes the path.
            return Optional.empty();
        }
    }
}
