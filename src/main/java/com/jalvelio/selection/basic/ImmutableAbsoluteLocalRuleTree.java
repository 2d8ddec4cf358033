/*
 * Answers rule queries for a tree of local rules by delegating to its root node, first wrapping
 * each TreePath argument as a BasicNode or BasicItem. A null root stands for a tree with no rules,
 * and every query then returns a neutral answer without delegating: an empty Optional, false, an
 * empty list, a None rule specification, or no visits at all.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;

import java.util.Collections;
import java.util.Optional;

class ImmutableAbsoluteLocalRuleTree implements ImmutableLocalRuleTree {
    /**
     * Used only to build the placeholder node that getRelativeInclusionRoot returns when there is
     * no root.
     */
    private final RuleRepository rules;
    /**
     * May be null; each method checks it before delegating.
     */
    private final ImmutableLocalRuleNode rootNode;

    ImmutableAbsoluteLocalRuleTree(RuleRepository rules, ImmutableLocalRuleNode rootNode) {
        this.rules = rules;
        this.rootNode = rootNode;
    }

    @Override
    public Optional<ItemSelection> getItemState(SelectionItem item) {
        if (rootNode == null) {
            return Optional.empty();
        }
        return rootNode.getItemState(item);
    }

    @Override
    public Optional<NodeSelection> getNodeState(TreePath path) {
        if (rootNode == null) {
            return Optional.empty();
        }
        return rootNode.getNodeState(new BasicNode(path));
    }

    @Override
    public boolean hasChildExclusion(TreePath path) {
        return rootNode != null && rootNode.hasChildExclusion(new BasicNode(path));
    }

    @Override
    public boolean hasChildInclusion(TreePath path) {
        return rootNode != null && rootNode.hasChildInclusion(new BasicNode(path));
    }

    @Override
    public void traverse(StandardSelectionVisitor visitor) {
        if (rootNode != null) {
            rootNode.traverse(visitor);
        }
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        if (rootNode == null) {
            return Optional.empty();
        }
        return rootNode.isIncluded(item);
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        if (rootNode == null) {
            return Optional.empty();
        }
        return rootNode.isIncluded(path);
    }

    @Override
    public RuleSpecification getItemRuleSpecification(TreePath path) {
        if (rootNode == null) {
            // With no rules, every path reports RuleType.None, with null for the other two parts
            // of the specification.
            return new BasicRuleSpecification(RuleType.None, null, null);
        }
        return rootNode.getItemRuleSpecification(new BasicItem(path));
    }

    @Override
    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        if (rootNode == null) {
            return new BasicRuleSpecification(RuleType.None, null, null);
        }
        return rootNode.getNodeRuleSpecification(new BasicNode(path));
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        if (rootNode == null) {
            return Collections.emptyList();
        }
        return rootNode.listInclusionRoots();
    }

    @Override
    public ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path) {
        // Without a root, returns a fresh node with no rule built on path.empty() rather than on
        // the requested path, so callers always get a node to query.
        if (rootNode == null) {
            return new ImmutableLocalRuleNode(
                    rules,
                    new BasicNode(path.empty()),
                    RuleType.None, null, null, null
            );
        }
        return rootNode.getRelativeRoot(path);
    }
}
