/*
 * Answers selection queries for a subtree using paths that are relative to that subtree's root
 * node. Each query method prefixes the given path with the root node's own path and hands the
 * rebuilt item or node to the same method on the root. For example, with the root at a/b, asking
 * about c asks the root about a/b/c. Traversal, inclusion-root listing and relative-root lookup
 * pass straight through without any prefixing.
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

import java.util.Optional;

class ImmutableRelativeLocalRuleTree implements ImmutableLocalRuleTree {

    /**
     * Base for every relative path; all state and answers come from this node.
     */
    private final ImmutableLocalRuleNode root;

    public ImmutableRelativeLocalRuleTree(ImmutableLocalRuleNode root) {
        this.root = root;
    }

    @Override
    public Optional<ItemSelection> getItemState(SelectionItem item) {
        // The item is rebuilt with the prefixed path but the same last-modified value, so
        // time-based rules still see the original timestamp.
        return root.getItemState(new SelectionItem(root.getPath().append(item.getPath()), item.getLastModified()));
    }

    @Override
    public Optional<NodeSelection> getNodeState(TreePath path) {
        return root.getNodeState(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public boolean hasChildExclusion(TreePath path) {
        return root.hasChildExclusion(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public boolean hasChildInclusion(TreePath path) {
        return root.hasChildInclusion(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public void traverse(StandardSelectionVisitor visitor) {
        // No path translation happens here, so the visitor receives whatever paths the root node
        // reports.
        root.traverse(visitor);
    }

    @Override
    public Optional<InclusionResult> isIncluded(SelectionItem item) {
        return root.isIncluded(new SelectionItem(root.getPath().append(item.getPath()), item.getLastModified()));
    }

    @Override
    public Optional<InclusionResult> isIncluded(BasicNode path) {
        // The node's tree path is taken out, prefixed and wrapped in a new BasicNode before asking
        // the root.
        return root.isIncluded(new BasicNode(root.getPath().append(path.getTreePath())));
    }

    @Override
    public RuleSpecification getItemRuleSpecification(TreePath path) {
        return root.getItemRuleSpecification(new BasicItem(root.getPath().append(path)));
    }

    @Override
    public RuleSpecification getNodeRuleSpecification(TreePath path) {
        return root.getNodeRuleSpecification(new BasicNode(root.getPath().append(path)));
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        return root.listInclusionRoots();
    }

    @Override
    public ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path) {
        // Unlike the query methods above, the path is passed on as given, without the root path
        // prefixed.
        return root.getRelativeRoot(path);
    }
}
