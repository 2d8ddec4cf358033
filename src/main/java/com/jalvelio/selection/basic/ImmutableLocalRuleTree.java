package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;

import java.util.Optional;

/**
 * Read-only view of a rule tree, queried by path for item and node states, rule specifications and
 * inclusion roots.
 */
interface ImmutableLocalRuleTree extends InclusionCalculator {
	Optional<ItemSelection> getItemState(SelectionItem item);

	Optional<NodeSelection> getNodeState(TreePath path);

	boolean hasChildExclusion(TreePath path);

	boolean hasChildInclusion(TreePath path);

	void traverse(StandardSelectionVisitor visitor);

	RuleSpecification getItemRuleSpecification(TreePath path);

	RuleSpecification getNodeRuleSpecification(TreePath path);

	/**
	 * Results are the topmost inclusion nodes or items, in natural order.
	 */
	Iterable<InclusionEntry> listInclusionRoots();

	/**
	 * Returns the rule node for the given path as a relative root.
	 *
	 * @param path the path of the new root
	 * @return the relative root node
	 */
	ImmutableLocalRuleNode getRelativeInclusionRoot(TreePath path);
}
