/*
 * Answers selection-state and inclusion questions from a fixed pair of rule sets: a local rule
 * tree addressed by tree paths, and a set of global rules. For item state, node state and
 * inclusion, the global rules are asked first and the local tree only when the global answer is
 * empty, so any global answer overrides the local rules. Child-rule checks, rule specifications
 * and inclusion roots come from the local tree alone. traverse reports the global rules before the
 * local ones. getRelativeSelection derives a new selection rooted at a path.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.StandardSelectionVisitor;

import java.util.Optional;

public class BasicStandardSelection implements StandardSelection, InclusionCalculator, SelectionStateCalculator {
	private final ImmutableLocalRuleTree local;
	private final ImmutableGlobalRules global;

	protected BasicStandardSelection(ImmutableLocalRuleTree local, ImmutableGlobalRules global) {
		this.local = local;
		this.global = global;
	}

	/**
	 * getRelativeSelection builds its result through this protected factory, so a subclass can
	 * override it to keep its own type for relative selections.
	 */
	protected BasicStandardSelection createRelativeSelection(ImmutableLocalRuleTree relativeLocal,
																 ImmutableGlobalRules relativeGlobal) {
		return new BasicStandardSelection(relativeLocal, relativeGlobal);
	}

	public BasicStandardSelection getRelativeSelection(TreePath path) {
		ImmutableLocalRuleNode relativeInclusionRoot = local.getRelativeInclusionRoot(path);
		// When the global rules offer no relative form for this path, the relative selection
		// reuses the full global rules, so global exclusions still apply below the path.
		Optional<ImmutableGlobalRules> relativeGlobal = global.getRelativeSelection(path);

		if (relativeGlobal.isPresent()) {
			return createRelativeSelection(new ImmutableRelativeLocalRuleTree(relativeInclusionRoot), relativeGlobal.get());
		} else {
			return createRelativeSelection(new ImmutableRelativeLocalRuleTree(relativeInclusionRoot), global);
		}
	}

	@Override
	public boolean isExcludedByGlobal(SelectionItem item) {
		// Any global state for the item counts as an exclusion, whatever that state is.
		return global.getItemState(item).isPresent();
	}

	@Override
	public boolean isExcludedByGlobal(SelectionNode node) {
		return global.getNodeState(node.getPath()).isPresent();
	}

	// ---------------------------------------------------------------- SelectionStateCalculator

	@Override
	public Optional<ItemSelection> getSelectionState(SelectionItem item) {
		Optional<ItemSelection> globalItemState = global.getItemState(item);
		if (globalItemState.isPresent()) {
			return globalItemState;
		} else {
			return local.getItemState(item);
		}
	}

	@Override
	public Optional<NodeSelection> getSelectionState(SelectionNode node) {
		TreePath path = node.getPath();
		Optional<NodeSelection> globalNodeState = global.getNodeState(path);

		if (globalNodeState.isPresent()) {
			return globalNodeState;
		} else {
			return local.getNodeState(path);
		}
	}

	@Override
	public void traverse(StandardSelectionVisitor visitor) {
		global.traverse(visitor);
		// Global rules are visited first, then the local tree.
		local.traverse(visitor);
	}

	// ---------------------------------------------------------------- InclusionCalculator

	@Override
	public Optional<InclusionResult> isIncluded(SelectionItem item) {
		// Example: if the global rules give No for an item that a local rule includes, No is
		// returned and the local tree is never asked.
		Optional<InclusionResult> result = global.isIncluded(item);
		if (result.isPresent()) {
			return result;
		} else {
			return local.isIncluded(item);
		}
	}

	@Override
	public Optional<InclusionResult> isIncluded(BasicNode node) {
		Optional<InclusionResult> result = global.isIncluded(node);
		if (result.isPresent()) {
			return result;
		} else {
			return local.isIncluded(node);
		}
	}

	@Override
	public boolean hasChildExclusion(SelectionNode node) {
		return local.hasChildExclusion(node.getPath());
	}

	@Override
	public boolean hasChildInclusion(SelectionNode node) {
		return local.hasChildInclusion(node.getPath());
	}

	// ---------------------------------------------------------------- StandardSelection
	@Override
	public RuleSpecification getItemRuleSpecification(TreePath path) {
		return local.getItemRuleSpecification(path);
	}

	@Override
	public RuleSpecification getNodeRuleSpecification(TreePath path) {
		return local.getNodeRuleSpecification(path);
	}

	// ----------------------------------------------------------- Inclusion Roots
	public Iterable<InclusionEntry> listInclusionRoots() {
		return local.listInclusionRoots();
	}
}
