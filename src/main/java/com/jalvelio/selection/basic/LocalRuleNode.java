package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a tree of rules. Encapsulates the complexity of storing and finding Inclusion and Exclusion rules in a hierarchial tree model.
 */
class LocalRuleNode {
    /**
     * Stateless actions are shared rather than created per call.
     */
    private static final RuleTreeNodeAction UNSET_RULE_ACTION = new UnsetRuleAction();
    private static final RuleTreeNodeAction CLEAR_RULE_ACTION = new ClearRuleAction();

    /**
     * An action that is applied to a node of the rule tree
     */
    private static interface RuleTreeNodeAction {
        /**
         * A rule action is applied to a node in the rule tree and allowed to modify the node
         *
         * @param node the node to which the rule should be applied to
         */
        void apply(LocalRuleNode node);
    }

    /**
     * Sets a new rule to a node
     */
    private static class SetRuleAction implements RuleTreeNodeAction {
        private final RuleType rule;

        SetRuleAction(RuleType rule) {
            this.rule = rule;
        }

        /**
         * Replaces any previous rule type; filters and children stay untouched.
         */
        public void apply(LocalRuleNode node) {
            node.ruleType = rule;
        }
    }

    /**
     * Unsets an existing rule on a node.
     */
    private static class UnsetRuleAction implements RuleTreeNodeAction {
        UnsetRuleAction() {
        }

        public void apply(LocalRuleNode node) {
            node.ruleType = RuleType.None;
        }
    }

    /**
     * Adds a new filter to a node
     */
    private static class AddFilterRuleAction implements RuleTreeNodeAction {
        private final RuleType ruleType;
        private final ItemFilter filter;

        AddFilterRuleAction(RuleType ruleType, ItemFilter filter) {
            this.ruleType = ruleType;
            this.filter = filter;
        }

        public void apply(LocalRuleNode node) {
            node.addFilter(this.ruleType, this.filter);
        }
    }

    /**
     * Applies a filter rule to the node. Updates both inclusion and exclusion filter: the filter is added to the filters of
     * the given rule type and removed from the filters of the other rule type.
     *
     * @param ruleType the rule type of this filter
     * @param filter   the filter.
     */
    private void addFilter(RuleType ruleType, ItemFilter filter) {
        // A filter lives in at most one of the two sets: adding it to one side removes it from the
        // other.
        if (ruleType == RuleType.Exclusion) {
            addExclusionFilter(filter);
            removeInclusionFilter(filter);
        }
        if (ruleType == RuleType.Inclusion) {
            addInclusionFilter(filter);
            removeExclusionFilter(filter);
        }
    }

    /**
     * Adds an exclusion filter rule to the node
     *
     * @param filter the item filter
     */
    private void addExclusionFilter(ItemFilter filter) {
        // Filter sets are created lazily and stay null while empty; emptiness checks elsewhere
        // test for null.
        if (this.exclusionFilters == null) {
            this.exclusionFilters = new HashSet<>();
        }
        this.exclusionFilters.add(filter);
    }

    /**
     * Removes an exclusion filter rule from the node
     *
     * @param filter the item filter
     */
    private void removeExclusionFilter(ItemFilter filter) {
        if (this.exclusionFilters == null) {
            return;
        }
        if (!this.exclusionFilters.remove(filter)) {
            return;
        }
        // Resetting to null keeps the rule that an empty set is always stored as null, which
        // remove and equals rely on.
        if (this.exclusionFilters.isEmpty()) {
            this.exclusionFilters = null;
        }
    }

    /**
     * Adds an inclusion filter rule to the node
     *
     * @param filter the item filter
     */
    private void addInclusionFilter(ItemFilter filter) {
        if (this.inclusionFilters == null) {
            this.inclusionFilters = new HashSet<>();
        }
        this.inclusionFilters.add(filter);
    }

    /**
     * Removes an inclusion filter rule from the node
     *
     * @param filter the item filter
     */
    private void removeInclusionFilter(ItemFilter filter) {
        if (this.inclusionFilters == null) {
            return;
        }
        if (!this.inclusionFilters.remove(filter)) {
            return;
        }
        if (this.inclusionFilters.isEmpty()) {
            this.inclusionFilters = null;
        }
    }

    /**
     * Removes a filter from the node
     */
    private static class RemoveFilterRuleAction implements RuleTreeNodeAction {
        private final ItemFilter filter;

        RemoveFilterRuleAction(ItemFilter filter) {
            this.filter = filter;
        }

        /**
         * Removing from both sides means the caller need not know which rule type the filter was
         * added under.
         */
        public void apply(LocalRuleNode node) {
            node.removeExclusionFilter(filter);
            node.removeInclusionFilter(filter);
        }
    }

    /**
     * Clears a path
     */
    private static class ClearRuleAction implements RuleTreeNodeAction {
        ClearRuleAction() {
        }

        /**
         * Drops the entire subtree below this node as well as its own rules.
         */
        public void apply(LocalRuleNode tree) {
            tree.ruleType = RuleType.None;
            tree.children = null;
            tree.exclusionFilters = null;
            tree.inclusionFilters = null;
        }
    }

    private final RuleRepository rules;
    private final BasicEntry path;
    private RuleType ruleType = RuleType.None;
    private Set<ItemFilter> exclusionFilters;
    private Set<ItemFilter> inclusionFilters;
    /**
     * Keyed by the child's full path; null while there are no children.
     */
    private Map<BasicEntry, LocalRuleNode> children;

    LocalRuleNode(RuleRepository rules, BasicEntry path) {
        if (rules == null) {
            throw new IllegalArgumentException("ruleRepository null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path null");
        }
        this.rules = rules;
        this.path = path;
    }

    private LocalRuleNode(RuleRepository rules, BasicEntry path, RuleType ruleType, Set<ItemFilter> exclusionFilters, Set<ItemFilter> inclusionFilters, Map<BasicEntry, LocalRuleNode> children) {
        this.rules = rules;
        this.path = path;
        this.ruleType = ruleType;
        this.exclusionFilters = exclusionFilters;
        this.inclusionFilters = inclusionFilters;
        this.children = children;
    }

    /**
     * Adds an action to the tree and allows the action to modify the tree.
     *
     * @param path path to the affected node
     * @param action the action to apply
     */
    private void add(BasicEntry path, RuleTreeNodeAction action) {
        // A target equal to this node's path is applied in place; otherwise the path is descended
        // from depth 0.
        if (this.path.equals(path)) {
            action.apply(this);
        } else {
            add(path, 0, action);
        }
    }

    /**
     * Descends towards the given path, creating missing intermediate nodes, and applies the action to the node at the path
     */
    private void add(BasicEntry path, int pathIndex, RuleTreeNodeAction action) {
        // When the target is a direct child, apply there; otherwise step one level deeper via
        // path.sub.
        if (this.path.equals(path.getParent())) {
            if (this.children == null) {
                this.children = new HashMap<>();
            }
            LocalRuleNode child;
            if (this.children.containsKey(path)) {
                child = this.children.get(path);
            } else {
                child = new LocalRuleNode(rules, path);
                this.children.put(path, child);
            }
            action.apply(child);
        } else {
            // The ancestor of the target one level below this node, e.g. pathIndex 0 gives the
            // first-level entry.
            BasicEntry parent = path.sub(pathIndex + 1);
            if (this.children == null) {
                this.children = new HashMap<>();
            }
            LocalRuleNode node;
            if (this.children.containsKey(parent)) {
                node = this.children.get(parent);
            } else {
                node = new LocalRuleNode(rules, parent);
                this.children.put(parent, node);
            }
            node.add(path, pathIndex + 1, action);
        }
    }

    /**
     * Applies the action to the node at the path and returns true when this node is left empty (no
     * rule, filters or children), so the parent can drop it.
     */
    private boolean remove(BasicEntry path, int pathIndex, RuleTreeNodeAction action) {
        if (this.path.equals(path)) {
            action.apply(this);
            // Emptiness also requires no children, so clearing a node always reports it empty.
            return ruleType == RuleType.None && children == null && exclusionFilters == null && inclusionFilters == null;
        } else {
            // With no children the target cannot be below here; report only whether this node
            // itself is empty.
            if (children == null) { return ruleType == RuleType.None && exclusionFilters == null && inclusionFilters == null; }
            BasicEntry parent = path.sub(pathIndex + 1);
            // A missing branch means nothing to remove; return false so nothing is pruned.
            if (!children.containsKey(parent)) { return false; }
            LocalRuleNode tree = children.get(parent);
            boolean empty = tree.remove(path, pathIndex + 1, action);
            // Empty children are pruned upwards so no dangling empty branches remain.
            if (empty) {
                children.remove(parent);
                if (children.isEmpty()) {
                    children = null;
                    return ruleType == RuleType.None && exclusionFilters == null && inclusionFilters == null;
                }
            }
            // Reached when the child survived or siblings remain, so this node stays.
            return false;
        }
    }

    /**
     * Adds a rule to the tree
     *
     * @param path the path to the node where the rule should be added
     * @param rule the rule type to add
     */
    void addRule(BasicEntry path, final RuleType rule) {
        // None is reserved as the unset state; adding it is rejected.
        if (rule == RuleType.None) {
            throw new IllegalArgumentException("ruleType none not allowed");
        }
        SetRuleAction action = new SetRuleAction(rule);
        add(path, action);
    }

    boolean removeRule(BasicEntry path) {
        // Returns true when the whole tree became empty after the removal.
        return remove(path, 0, UNSET_RULE_ACTION);
    }

    void addFilter(BasicEntry path, RuleType rule, ItemFilter filter) {
        if (rule == RuleType.None) {
            throw new IllegalArgumentException("ruleType none not allowed");
        }
        add(path, new AddFilterRuleAction(rule, filter));
    }

    boolean removeFilter(BasicEntry path, ItemFilter filter) {
        return remove(path, 0, new RemoveFilterRuleAction(filter));
    }

    /**
     * Clears the node at the given path (removes its rules, filters and children)
     */
    boolean clearPath(BasicEntry path) {
        return remove(path, 0, CLEAR_RULE_ACTION);
    }

    /**
     * Snaps this tree and returns an immutable tree
     *
     * @return the snaped tree
     */
    public ImmutableLocalRuleNode snap() {
        // Null sets stay null in the snapshot, preserving the empty-as-null convention.
        ImmutableSet<ItemFilter> exclusionFilters = this.exclusionFilters == null ? null : ImmutableSet.copyOf(this.exclusionFilters);
        ImmutableSet<ItemFilter> inclusionFilters = this.inclusionFilters == null ? null : ImmutableSet.copyOf(this.inclusionFilters);
        ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children;
        if (this.children == null) {
            children = null;
        } else {
            // Children are sorted by path in the snapshot, unlike the hash map used while editing.
            final ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder = ImmutableSortedMap.orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
            for (Map.Entry<BasicEntry, LocalRuleNode> child : this.children.entrySet()) {
                builder.put(child.getKey(), child.getValue().snap());
            }
            children = builder.build();
        }
        // The rule repository is shared with the snapshot rather than copied.
        return new ImmutableLocalRuleNode(rules, path, ruleType, exclusionFilters, inclusionFilters, children);
    }

    /**
     * Creates a copy of this rule tree
     *
     * @return the copy of this tree
     */
    public LocalRuleNode copy() {
        // Deep copy of filter sets and children so later edits to either tree do not affect the
        // other.
        final Set<ItemFilter> exclusionFilters = this.exclusionFilters == null ? null : Sets.newHashSet(this.exclusionFilters);
        final Set<ItemFilter> inclusionFilters = this.inclusionFilters == null ? null : Sets.newHashSet(this.inclusionFilters);
        final Map<BasicEntry, LocalRuleNode> children;
        if (this.children == null) {
            children = null;
        } else {
            children = Maps.newHashMap();
            for (Map.Entry<BasicEntry, LocalRuleNode> child : this.children.entrySet()) {
                children.put(child.getKey(), child.getValue().copy());
            }
        }
        return new LocalRuleNode(rules, path, ruleType, exclusionFilters, inclusionFilters, children);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalRuleNode)) {
            return false;
        }

        LocalRuleNode that = (LocalRuleNode) o;

        // Relies on empty collections always being null, so a null set and an empty set never
        // compare here.
        if (children != null ? !children.equals(that.children) : that.children != null) {
            return false;
        }
        if (exclusionFilters != null ? !exclusionFilters.equals(that.exclusionFilters) : that.exclusionFilters != null) {
            return false;
        }
        if (inclusionFilters != null ? !inclusionFilters.equals(that.inclusionFilters) : that.inclusionFilters != null) {
            return false;
        }
        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }
        if (ruleType != that.ruleType) {
            return false;
        }
        if (rules != null ? !rules.equals(that.rules) : that.rules != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = rules != null ? rules.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (ruleType != null ? ruleType.hashCode() : 0);
        result = 31 * result + (exclusionFilters != null ? exclusionFilters.hashCode() : 0);
        result = 31 * result + (inclusionFilters != null ? inclusionFilters.hashCode() : 0);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }
}
