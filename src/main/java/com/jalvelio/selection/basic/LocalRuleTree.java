package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemFilter;

/**
 * Represents a tree of rules. Encapsulates the complexity of storing and finding Inclusion and Exclusion rules in a hierarchial tree model.
 * Allows setting inclusion and exclusion
 * rules and removing them again.
 */
class LocalRuleTree {

    /**
     * The repository is created once per tree and shared by copies.
     */
    private final RuleRepository rules;
    /**
     * Null root means the tree holds no rules; ruleNode is null exactly when rootNode is.
     */
    private BasicNode rootNode;
    private LocalRuleNode ruleNode;

    /**
     * Creates a new rule tree
     *
     * @param authority the rules authority
     */
    LocalRuleTree(Authority authority) {
        this.rules = new RuleRepository(authority);
        this.rootNode = null;
        this.ruleNode = null;
    }

    private LocalRuleTree(RuleRepository rules, BasicNode rootNode, LocalRuleNode ruleNode) {
        this.rules = rules;
        this.rootNode = rootNode;
        this.ruleNode = ruleNode;
    }

    /**
     * Returns the root node of the rule tree, creating it from the root of the given path if there is none yet
     *
     * @return the root node
     */
    private LocalRuleNode getOrAddRootNodeForPath(BasicEntry path) {
        // The root is fixed by the first path added; later paths are assumed to share this root.
        if (rootNode == null) {
            rootNode = path.getRoot();
            ruleNode = new LocalRuleNode(rules, rootNode);
        }
        return ruleNode;
    }

    /**
     * Adds a rule to a node
     *
     * @param path the path to the node
     * @param rule the rule type to add
     */
    public void addRule(BasicEntry path, RuleType rule) {
        LocalRuleNode node = getOrAddRootNodeForPath(path);
        node.addRule(path, rule);
    }

    /**
     * Removes a rule from a node
     *
     * @param path the path to the node
     */
    public void removeRule(BasicEntry path) {
        // Nothing to remove on an empty tree; this also avoids creating a root just for a removal.
        if (rootNode == null) { return; }
        final LocalRuleNode node = getOrAddRootNodeForPath(path);
        // When the root node becomes empty, the whole tree reverts to the empty state.
        if (node.removeRule(path)) {
            this.rootNode = null;
            this.ruleNode = null;
        }
    }

    /**
     * Adds a filter
     *
     * @param path     the path
     * @param ruleType the rule type
     * @param filter   the filter to be added
     */
    public void addFilter(BasicEntry path, RuleType ruleType, ItemFilter filter) {
        LocalRuleNode node = getOrAddRootNodeForPath(path);
        node.addFilter(path, ruleType, filter);
    }

    /**
     * Removes a filter
     *
     * @param path   the path
     * @param filter the rule to remove
     */
    public void removeFilter(BasicEntry path, ItemFilter filter) {
        if (rootNode == null) { return; }
        LocalRuleNode node = getOrAddRootNodeForPath(path);
        if (node.removeFilter(path, filter)) {
            this.rootNode = null;
            this.ruleNode = null;
        }
    }

    /**
     * Clears all rules from this tree
     */
    public void clear() {
        this.rootNode = null;
        this.ruleNode = null;
    }

    void clearPath(BasicEntry path) {
        if (rootNode == null) { return; }
        // Clearing the root path empties the tree without walking the nodes.
        if (path.equals(rootNode)) {
            rootNode = null;
            ruleNode = null;
        } else {
            if (ruleNode.clearPath(path)) {
                rootNode = null;
                ruleNode = null;
            }
        }
    }

    /**
     * Snaps the local rule tree into an ImmutableLocalRuleTree
     *
     * @return the immutable rule tree
     */
    public ImmutableLocalRuleTree snap() {
        // An empty tree snaps to an absolute tree with a null root node.
        return new ImmutableAbsoluteLocalRuleTree(rules, this.rootNode == null ? null : this.ruleNode.snap());
    }

    /**
     * Creates a copy of this rule tree.
     *
     * @return the copy
     */
    public LocalRuleTree copy() {
        // The node tree is deep-copied; the repository and root entry are shared.
        return new LocalRuleTree(rules, rootNode, this.ruleNode == null ? null : this.ruleNode.copy());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalRuleTree that = (LocalRuleTree) o;
        if (!rules.equals(that.rules)) { return false; }
        if (rootNode != null ? !rootNode.equals(that.rootNode) : that.rootNode != null) { return false; }
        return ruleNode != null ? ruleNode.equals(that.ruleNode) : that.ruleNode == null;
    }

    @Override
    public int hashCode() {
        int result = rules.hashCode();
        result = 31 * result + (rootNode != null ? rootNode.hashCode() : 0);
        result = 31 * result + (ruleNode != null ? ruleNode.hashCode() : 0);
        return result;
    }
}
