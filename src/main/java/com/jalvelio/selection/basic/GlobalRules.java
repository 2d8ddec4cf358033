/*
 * Holds the global exclusion filters of a selection: item filters and node filters, kept in two
 * sets that are created on first use and are null whenever they hold nothing. A node path is
 * checked against every node filter, including each of its ancestors. An item is checked against
 * its parent's node state and then against the item filters. Any match yields one of two exclusion
 * selections built in the constructor, and no match gives an empty Optional. snap() freezes the
 * sets into an ImmutableGlobalRules, and copy() gives an independent mutable instance.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

class GlobalRules implements InclusionCalculator {
    private final Optional<ItemSelection> itemFilterExclusionGlobal;
    private final Optional<NodeSelection> nodeFilterExclusionGlobal;
    /**
     * Null stands for no filters: addFilter creates the set on first use and removal sets it back
     * to null once it is empty, so neither field ever holds an empty set.
     */
    private Set<ItemFilter> itemFilters = null;
    private Set<NodeFilter> nodeFilters = null;

    /**
     * Builds the two exclusion results once; every match in getItemState or getNodeState returns
     * these same Optional instances.
     */
    GlobalRules(Authority authority) {
        this.itemFilterExclusionGlobal = Optional.of(
                new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Global)
        );
        this.nodeFilterExclusionGlobal = Optional.of(
                new NodeSelection(
                        authority,
                        Optional.of(NodeRuleType.Exclusion),
                        false,
                        true, false,
                        true, true, InclusionResult.No
                )
        );
    }

    /**
     * Used by copy(); the sets are stored as given, so the caller hands over ownership of them.
     */
    private GlobalRules(
            Optional<ItemSelection> itemFilterExclusionGlobal,
            Optional<NodeSelection> nodeFilterExclusionGlobal,
            Set<ItemFilter> itemFilters,
            Set<NodeFilter> nodeFilters) {
        this.itemFilterExclusionGlobal = itemFilterExclusionGlobal;
        this.nodeFilterExclusionGlobal = nodeFilterExclusionGlobal;
        this.itemFilters = itemFilters;
        this.nodeFilters = nodeFilters;
    }

    public void addFilter(ItemFilter filter) {
        // Only recursive item filters are accepted; any other filter fails with
        // IllegalArgumentException before the set is touched.
        if (!filter.isRecursive()) {
            throw new IllegalArgumentException("non-recursive filter not supported");
        }
        if (itemFilters == null) {
            itemFilters = new HashSet<>();
        }
        // A filter already present, by its equals, is not added twice.
        itemFilters.add(filter);
    }

    public void addFilter(NodeFilter filter) {
        if (nodeFilters == null) {
            nodeFilters = new HashSet<>();
        }
        nodeFilters.add(filter);
    }

    public void removeFilter(Filter filter) {
        // The visitor picks the item or node set by the filter's concrete type; removing a filter
        // that is not present changes nothing.
        filter.accept(new RemoveFilterVisitor());
    }

    public void clear() {
        itemFilters = null;
        nodeFilters = null;
    }

    public Optional<ItemSelection> getItemState(SelectionItem item) {
        // An item whose path has no parent is checked against the item filters only.
        Optional<TreePath> parent = item.getPath().getParent();
        Optional<NodeSelection> parentState = parent.isPresent() ? getNodeState(parent.get()) : Optional.empty();
        // An excluded parent excludes the item without consulting the item filters; otherwise the
        // first matching item filter decides.
        if (parentState.isPresent()) {
            return itemFilterExclusionGlobal;
        } else if (itemFilters != null) {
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
                // Example: a path of three elements tests subPath(0, 1) and subPath(0, 2) before
                // the path itself, while a path of one element skips the ancestor loop. Each
                // filter repeats this walk, so the cost grows with filters times depth.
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

    public void traverse(StandardSelectionVisitor visitor) {
        // Item filters are visited before node filters; the order within each set follows HashSet
        // iteration and is unspecified.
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

    /**
     * Routes removal by filter type: both item filter kinds go to the item set and NodeNameFilter
     * goes to the node set. Each removal nulls its set once it becomes empty, which keeps the
     * null-means-none rule.
     */
    private class RemoveFilterVisitor implements FilterVisitor {
        @Override
        public void visit(ItemNameFilter filter) {
            removeItemFilter(filter);
        }

        @Override
        public void visit(ItemTimeFilter filter) {
            removeItemFilter(filter);
        }

        @Override
        public void visit(NodeNameFilter filter) {
            removeNodeFilter(filter);
        }

        private void removeItemFilter(ItemFilter filter) {
            if (itemFilters == null) {
                return;
            }
            itemFilters.remove(filter);
            if (itemFilters.isEmpty()) {
                itemFilters = null;
            }
        }

        private void removeNodeFilter(NodeFilter filter) {
            if (nodeFilters == null) {
                return;
            }
            nodeFilters.remove(filter);
            if (nodeFilters.isEmpty()) {
                nodeFilters = null;
            }
        }
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        Optional<ItemSelection> itemState = getItemState(item);
        // Empty when no global filter matches; otherwise the result reported by the shared
        // exclusion selection.
        return itemState.map(ItemSelection::isIncluded);
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        Optional<NodeSelection> nodeState = getNodeState(path.getTreePath());
        return nodeState.map(NodeSelection::isIncluded);
    }

    /**
     * The snapshot copies both sets, so later addFilter or removeFilter calls on this instance do
     * not reach it; null sets stay null, and the exclusion selections are shared.
     */
    public ImmutableGlobalRules snap() {
        ImmutableSet<ItemFilter> immutableItemFilters =
                itemFilters != null
                ? ImmutableSet.copyOf(itemFilters)
                : null;
        ImmutableSet<NodeFilter> immutableNodeFilters =
                nodeFilters != null
                ? ImmutableSet.copyOf(nodeFilters)
                : null;
        return new ImmutableGlobalRules(
                itemFilterExclusionGlobal, nodeFilterExclusionGlobal,
                immutableItemFilters,
                immutableNodeFilters
        );
    }

    /**
     * New HashSets let either instance change its filters without affecting the other; the filter
     * objects and exclusion selections themselves are shared.
     */
    public GlobalRules copy() {
        Set<ItemFilter> itemFilters =
                this.itemFilters != null
                        ? Sets.newHashSet(this.itemFilters)
                        : null;
        Set<NodeFilter> nodeFilters =
                this.nodeFilters != null
                        ? Sets.newHashSet(this.nodeFilters)
                        : null;
        return new GlobalRules(
                itemFilterExclusionGlobal, nodeFilterExclusionGlobal,
                itemFilters,
                nodeFilters
        );
    }

    /**
     * Compares all four fields; because an empty set is always stored as null, two instances with
     * no filters of a kind compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GlobalRules)) return false;

        GlobalRules that = (GlobalRules) o;

        if (itemFilterExclusionGlobal != null ? !itemFilterExclusionGlobal.equals(that.itemFilterExclusionGlobal) : that.itemFilterExclusionGlobal != null)
            return false;
        if (itemFilters != null ? !itemFilters.equals(that.itemFilters) : that.itemFilters != null) return false;
        if (nodeFilterExclusionGlobal != null ? !nodeFilterExclusionGlobal.equals(that.nodeFilterExclusionGlobal) : that.nodeFilterExclusionGlobal != null)
            return false;
        return nodeFilters != null ? nodeFilters.equals(that.nodeFilters) : that.nodeFilters == null;

    }

    /**
     * Mixes the four field hashes with a multiplier of 31, consistent with equals. The value
     * changes whenever filters are added or removed, so an instance kept in a hash-based
     * collection must not be modified while it is there.
     */
    @Override
    public int hashCode() {
        int result = itemFilterExclusionGlobal != null ? itemFilterExclusionGlobal.hashCode() : 0;
        result = 31 * result + (nodeFilterExclusionGlobal != null ? nodeFilterExclusionGlobal.hashCode() : 0);
        result = 31 * result + (itemFilters != null ? itemFilters.hashCode() : 0);
        result = 31 * result + (nodeFilters != null ? nodeFilters.hashCode() : 0);
        return result;
    }
}
