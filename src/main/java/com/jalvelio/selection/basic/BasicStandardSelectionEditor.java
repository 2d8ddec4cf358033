/*
 * Collects selection rules through mutating calls and turns them into a BasicStandardSelection on
 * build. Item and node rules, and name filters on nodes, are keyed by path and go into a
 * LocalRuleTree. Item and node exclusion filters carry no path and go into GlobalRules; both rule
 * sets are created with the same Authority. build snaps both rule sets into a selection. Filters
 * identified by rule id are replaced or removed by walking a snapshot of the local tree with a
 * visitor that edits the live tree. merge replays two built selections into a fresh editor.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.StandardSelectionVisitor;

import java.util.Optional;

public class BasicStandardSelectionEditor implements StandardSelectionEditor {
	private final Authority authority;
	private final LocalRuleTree local;
	private final GlobalRules global;

	public BasicStandardSelectionEditor(Authority authority) {
		this.authority = authority;
		this.local = new LocalRuleTree(authority);
		this.global = new GlobalRules(authority);
	}

	/**
	 * Only copy uses this constructor, passing copies of the rule sets in place of fresh empty
	 * ones.
	 */
	private BasicStandardSelectionEditor(Authority authority, LocalRuleTree local, GlobalRules global) {
		this.authority = authority;
		this.local = local;
		this.global = global;
	}

	// --------------------------------------------------------------------------------------------------------------- Mutations

	@Override
	public void includeItem(TreePath path) {
		local.addRule(new BasicItem(path), RuleType.Inclusion);
	}

	@Override
	public void excludeItem(TreePath path) {
		local.addRule(new BasicItem(path), RuleType.Exclusion);
	}

	@Override
	public void removeItem(TreePath path) {
		local.removeRule(new BasicItem(path));
	}

	@Override
	public void includeNode(TreePath path) {
		local.addRule(new BasicNode(path), RuleType.Inclusion);
	}

	@Override
	public void excludeNode(TreePath path) {
		local.addRule(new BasicNode(path), RuleType.Exclusion);
	}

	@Override
	public void removeNode(TreePath path) {
		local.removeRule(new BasicNode(path));
	}

	@Override
	public void includeNode(TreePath path, ItemNameFilter filter) {
		local.addFilter(new BasicNode(path), RuleType.Inclusion, filter);
	}

	@Override
	public void excludeNode(TreePath path, ItemNameFilter filter) {
		local.addFilter(new BasicNode(path), RuleType.Exclusion, filter);
	}

	@Override
	public void excludeContents(TreePath path) {
		local.addRule(new BasicNode(path), RuleType.ExcludeContents);
	}

	@Override
	public void removeNode(TreePath path, ItemFilter filter) {
		local.removeFilter(new BasicNode(path), filter);
	}

	@Override
	public void clearNode(TreePath path) {
		local.clearPath(new BasicNode(path));
	}

	/**
	 * Clear local rules tree.
	 * No modifications to the global rules.
	 */
	@Override
	public void clearLocal() {
		local.clear();
	}

	@Override
	public void excludeGlobalItem(ItemNameFilter filter) {
		// Global filters carry no path. Item name filters, item time filters and node name filters
		// all go into the same GlobalRules.
		global.addFilter(filter);
	}

	@Override
	public void excludeGlobalItem(ItemTimeFilter filter) {
		global.addFilter(filter);
	}

	@Override
	public void removeGlobalItem(ItemFilter filter) {
		global.removeFilter(filter);
	}

	@Override
	public void excludeGlobalNode(NodeNameFilter filter) {
		global.addFilter(filter);
	}

	@Override
	public void removeGlobalNode(NodeFilter filter) {
		global.removeFilter(filter);
	}

	@Override
	public void clearGlobal() {
		global.clear();
	}

	@Override
	public void replaceFilter(long ruleId, ItemFilter newFilter) {
		// The walk runs over a snapshot taken before any edit, while the visitor applies its
		// changes to the live local tree.
		ImmutableLocalRuleTree immutableLocalRuleTree = local.snap();
		immutableLocalRuleTree.traverse(new FilterReplacementVisitor(local, ruleId, newFilter));
	}

	@Override
	public void removeFilter(long ruleId) {
		ImmutableLocalRuleTree ruleTree = local.snap();
		ruleTree.traverse(new FilterRemovalVisitor(local, ruleId));
	}

	private ImmutableLocalRuleTree snapLocal() {
		return local.snap();
	}

	private ImmutableGlobalRules snapGlobal() {
		return global.snap();
	}

	// ---------------------------------------------------------------- StandardSelectionEditor

	@Override
	public BasicStandardSelection build() {
		ImmutableLocalRuleTree local = snapLocal();
		ImmutableGlobalRules global = snapGlobal();

		return new BasicStandardSelection(local, global);
	}

	// ---------------------------------------------------------------- copy
	public BasicStandardSelectionEditor copy() {
		return new BasicStandardSelectionEditor(authority, local.copy(), global.copy());
	}

	// ---------------------------------------------------------------- merge

	public BasicStandardSelectionEditor merge(BasicStandardSelectionEditor that) {
		// The result takes this editor's authority; the other editor's authority is not carried
		// over.
		BasicStandardSelectionEditor editor = new BasicStandardSelectionEditor(authority);

		BasicStandardSelection thisSelectionModel = this.build();
		BasicStandardSelection thatSelectionModel = that.build();

		// All inclusions from both selections are replayed before any exclusion. In each pass this
		// selection goes first, then the other one.
		StandardSelectionVisitor mergingInclusionsSelectionVisitor =
				new MergingStandardSelectionModelVisitor(editor, MergeType.inclusions);
		thisSelectionModel.traverse(mergingInclusionsSelectionVisitor);
		thatSelectionModel.traverse(mergingInclusionsSelectionVisitor);

		StandardSelectionVisitor mergingExclusionsSelectionVisitor =
				new MergingStandardSelectionModelVisitor(editor, MergeType.exclusions);
		thisSelectionModel.traverse(mergingExclusionsSelectionVisitor);
		thatSelectionModel.traverse(mergingExclusionsSelectionVisitor);

		return editor;
	}

	// ---------------------------------------------------------------- equals

	@Override
	public boolean equals(Object o) {
		// Only the global and local rule sets are compared and the authority is ignored, so
		// editors with different authorities but equal rules are equal.
		if (this == o) return true;
		if (!(o instanceof BasicStandardSelectionEditor)) return false;

		BasicStandardSelectionEditor that = (BasicStandardSelectionEditor) o;
		if (global != null ? !global.equals(that.global) : that.global != null) return false;
		if (local != null ? !local.equals(that.local) : that.local != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// A null rule set hashes as 0. Like equals, the hash leaves out the authority.
		int result = local != null ? local.hashCode() : 0;
		result = 31 * result + (global != null ? global.hashCode() : 0);
		return result;
	}

	// ---------------------------------------------------------------- replace filter

	private static class FilterReplacementVisitor implements StandardSelectionVisitor {
		private final LocalRuleTree local;
		private final long ruleId;
		private final ItemFilter newFilter;

		FilterReplacementVisitor(LocalRuleTree local, long ruleId, ItemFilter newFilter) {
			this.local = local;
			this.ruleId = ruleId;
			this.newFilter = newFilter;
		}

		@Override
		public void visitGlobal(Filter exclusionFilter) {

		}

		@Override
		public void visit(TreePath path, Optional<ItemRuleType> ruleType) {

		}

		@Override
		public void visit(TreePath path,
						  Optional<NodeRuleType> ruleType,
						  Iterable<ItemNameFilter> exclusionFilters,
						  Iterable<ItemNameFilter> inclusionFilters) {
			// Only node visits carry name filters, so the global and item visits do nothing. A
			// filter without a rule id is skipped. Every filter whose id matches is replaced, so
			// an id found on several nodes changes all of them.
			for (ItemNameFilter oldFilter : inclusionFilters) {
				oldFilter.getRuleId().ifPresent(id -> {
					if (ruleId == id) {
						// The rule type follows the list the old filter came from. Example: id 7
						// found among the exclusion filters of path a/b is removed from a/b, and
						// newFilter is added there as an Exclusion.
						replaceFilter(path, oldFilter, newFilter, RuleType.Inclusion);
					}
				});
			}
			for (ItemNameFilter oldFilter : exclusionFilters) {
				oldFilter.getRuleId().ifPresent(id -> {
					if (ruleId == id) {
						replaceFilter(path, oldFilter, newFilter, RuleType.Exclusion);
					}
				});
			}
		}

		@Override
		public void leaveNode() {

		}

		private void replaceFilter(TreePath path, ItemFilter oldFilter, ItemFilter newFilter, RuleType ruleType) {
			BasicNode node = new BasicNode(path);
			// Removal comes before the add, so newFilter takes the old filter's place under the
			// same node and rule type.
			local.removeFilter(node, oldFilter);
			local.addFilter(node, ruleType, newFilter);
		}
	}

	// ---------------------------------------------------------------- remove filter

	private static class FilterRemovalVisitor implements StandardSelectionVisitor {
		private final LocalRuleTree local;
		private final long ruleId;

		FilterRemovalVisitor(LocalRuleTree local, long ruleId) {
			this.local = local;
			this.ruleId = ruleId;
		}

		@Override
		public void visitGlobal(Filter exclusionFilter) {

		}

		@Override
		public void visit(TreePath path, Optional<ItemRuleType> ruleType) {

		}

		@Override
		public void visit(TreePath path,
						  Optional<NodeRuleType> ruleType,
						  Iterable<ItemNameFilter> exclusionFilters,
						  Iterable<ItemNameFilter> inclusionFilters) {

			// Matching works as in replacement, but a match in either list is dropped and nothing
			// is added. An id that matches no filter leaves the tree unchanged.
			for (ItemNameFilter oldFilter : inclusionFilters) {
				oldFilter.getRuleId().ifPresent(id -> {
					if (ruleId == id) {
						removeFilter(path, oldFilter);
					}
				});
			}
			for (ItemNameFilter oldFilter : exclusionFilters) {
				oldFilter.getRuleId().ifPresent(id -> {
					if (ruleId == id) {
						removeFilter(path, oldFilter);
					}
				});
			}
		}

		@Override
		public void leaveNode() {

		}

		private void removeFilter(TreePath path, ItemNameFilter oldFilter) {
			BasicNode node = new BasicNode(path);
			local.removeFilter(node, oldFilter);
		}
	}
}
