/*
 * Holds one node of an immutable tree of selection rules, keyed by path, and answers whether items
 * and nodes under it are included. Each node has a rule type, optional exclusion and inclusion
 * filters (null means none) and a sorted child map (null means a leaf). Queries walk down from the
 * node they are called on, one path element per level, starting at that node's element count. On
 * the way back up, each level merges the child's answer with its own rule: an exclusion above
 * wins, and an inclusion above turns a partial answer into an inclusion. getRelativeRoot builds a
 * new tree for a sub-path, folding in the rules and recursive filters of the nodes above it.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.RuleSpecification;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
class ImmutableLocalRuleNode implements InclusionCalculator {
	/**
	 * Supplies the selection objects that queries return and the policy for whether child
	 * exclusions bubble up.
	 */
	private final RuleRepository rules;
	private final BasicEntry path;
	private final RuleType ruleType;
	private final ImmutableSet<ItemFilter> exclusionFilters;
	private final ImmutableSet<ItemFilter> inclusionFilters;
	/**
	 * Keys are the entries one level deeper; the getters look children up by prefix keys built
	 * from the queried path.
	 */
	private final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children;

	/**
	 * Stores the arguments as given; filters and children may be null, and every method checks for
	 * that.
	 */
	ImmutableLocalRuleNode(final RuleRepository rules, final BasicEntry path,
			final RuleType ruleType, final ImmutableSet<ItemFilter> exclusionFilters,
			final ImmutableSet<ItemFilter> inclusionFilters,
			final ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> children) {
		this.rules = rules;
		this.path = path;
		this.ruleType = ruleType;
		this.exclusionFilters = exclusionFilters;
		this.inclusionFilters = inclusionFilters;
		this.children = children;
	}

	public TreePath getPath() {
		return path.getTreePath();
	}

	/**
	 * Starts the descent with no rule and empty filter lists, so only the rules and filters of the
	 * nodes along the path reach the result.
	 */
	public ImmutableLocalRuleNode getRelativeRoot(final TreePath path) {
		return getRelativeLocalRuleNode(RuleType.None, new LinkedList<>(), new LinkedList<>(), path);
	}

	/**
	 * Each level folds its own rule into the accumulated one and then recurses into the child that
	 * lies on the path to the destination. For example, Exclusion above and Inclusion at the
	 * destination stays Exclusion. If the destination has no node, the result is a childless node
	 * that carries only what was accumulated so far.
	 */
	private ImmutableLocalRuleNode getRelativeLocalRuleNode(
			final RuleType accumulatedRule,
			final LinkedList<ItemFilter> accumulatedExclusionFilters,
			final LinkedList<ItemFilter> accumulatedInclusionFilters,
			final TreePath destinationPath) {
		// Only recursive filters reach nodes below, so only they are carried from the nodes above;
		// the destination carries all its own filters. The lists are shared and grow along the descent.
		final boolean atDestination = this.path.getTreePath().equals(destinationPath);
		if (null != exclusionFilters) {
			for (final ItemFilter filter : exclusionFilters) {
				if (atDestination || filter.isRecursive()) {
					accumulatedExclusionFilters.add(filter);
				}
			}
		}
		if (null != inclusionFilters) {
			for (final ItemFilter filter : inclusionFilters) {
				if (atDestination || filter.isRecursive()) {
					accumulatedInclusionFilters.add(filter);
				}
			}
		}
		RuleType accumulatedRuleType = accumulatedRule;
		switch (ruleType) {
		case Exclusion:
			//exclusion always takes priority
			accumulatedRuleType = RuleType.Exclusion;
			break;
		case Inclusion:
			//inclusions do not override an exclusion above
			if (accumulatedRule != RuleType.Exclusion) {
				accumulatedRuleType = RuleType.Inclusion;
			}
			break;
		case ExcludeContents:
			//the node itself keeps excluding its contents, anything below it is excluded
			accumulatedRuleType = atDestination && accumulatedRule != RuleType.Exclusion ? RuleType.ExcludeContents : RuleType.Exclusion;
			break;
		default:
			//keep previous rule type
		}
		if (this.path.getTreePath().equals(destinationPath)) {
			// Rebuilds the children with the destination's element count, so their paths become
			// relative to the new root.
			return new ImmutableLocalRuleNode(rules, new BasicNode(destinationPath.empty()), accumulatedRuleType,
					ImmutableSet.copyOf(accumulatedExclusionFilters), ImmutableSet.copyOf(accumulatedInclusionFilters), copyRelativeChildren(destinationPath.getElementCount()));
		} else {
			// Key of the next level: the prefix of the destination that is one element longer than
			// this node's path.
			final BasicNode basicNode = new BasicNode(destinationPath.subPath(0, path.getTreePath().getElementCount() + 1));
			// Nothing is stored deeper, so the new root has no children and keeps only the
			// accumulated rule and filters.
			if (children == null || !children.containsKey(basicNode)) {
				return new ImmutableLocalRuleNode(rules, new BasicNode(destinationPath.empty()), accumulatedRuleType,
						ImmutableSet.copyOf(accumulatedExclusionFilters), ImmutableSet.copyOf(accumulatedInclusionFilters), null);
			}
			final ImmutableLocalRuleNode child = children.get(basicNode);
			// Passes the same lists on, so the filters collected above stay in place for the
			// levels below.
			return child.getRelativeLocalRuleNode(accumulatedRuleType, accumulatedExclusionFilters, accumulatedInclusionFilters, destinationPath);
		}
	}

	/**
	 * Returns null for both null and empty maps, which keeps "null means leaf" true in the copy.
	 */
	private ImmutableSortedMap<BasicEntry, ImmutableLocalRuleNode> copyRelativeChildren(final int index) {
		if (children != null && !children.isEmpty()) {
			final ImmutableSortedMap.Builder<BasicEntry, ImmutableLocalRuleNode> builder = ImmutableSortedMap.orderedBy(BasicEntryNaturalOrderComparator.INSTANCE);
			for (final Map.Entry<BasicEntry, ImmutableLocalRuleNode> entry : children.entrySet()) {
				final ImmutableLocalRuleNode newChild = entry.getValue().copyRelative(index);
				builder.put(newChild.path, newChild);
			}
			return builder.build();
		}
		return null;
	}

	/**
	 * Copies the whole subtree with rebased entries; filter sets are reused, and only paths and
	 * child maps are rebuilt.
	 */
	private ImmutableLocalRuleNode copyRelative(final int index) {
		final BasicEntry relativePath = path.copyRelative(index);
		return new ImmutableLocalRuleNode(rules, relativePath, ruleType, exclusionFilters, inclusionFilters, copyRelativeChildren(index));
	}

	/**
	 * Reports only the exact node's own rule and filters, nothing inherited; if no node exists,
	 * the result is None with null filters.
	 */
	public RuleSpecification getItemRuleSpecification(final BasicItem path) {
		final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
		if (node == null) {
			return new BasicRuleSpecification(RuleType.None, null, null);
		} else {
			return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
		}
	}

	public RuleSpecification getNodeRuleSpecification(final BasicNode path) {
		final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
		if (node == null) {
			return new BasicRuleSpecification(RuleType.None, null, null);
		} else {
			return new BasicRuleSpecification(node.ruleType, node.exclusionFilters, node.inclusionFilters);
		}
	}

	/**
	 * Non-recursive filters apply only to items whose parent is this node; this check decides
	 * that.
	 */
	private boolean isImmediateParent(final BasicItem basicItem) {
		return path.equals(basicItem.getParent());
	}

	/**
	 * Order of precedence: the exact rule on the item, then Exclusion or ExcludeContents here,
	 * then exclusion filters here, then the answer from below, then Inclusion here, then inclusion
	 * filters here. So an exclusion filter on a node above beats any inclusion deeper down.
	 */
	Optional<ItemSelection> getItemState(final BasicItem basicItem, final SelectionItem item, final int pathIndex) {
		if (path.equals(basicItem)) {
			switch (ruleType) {
			case Exclusion:
				return Optional.of(rules.getItemExclusionSelf());
			case Inclusion:
				return Optional.of(rules.getItemInclusionSelf());
			// A stored item node must carry its own rule; reaching it with None or ExcludeContents
			// throws.
			default:
				//rule must be either exclusion or inclusion if item matches
				throw new IllegalStateException("no ruleType on item");
			}
		}
		if (ruleType == RuleType.Exclusion) {
			return Optional.of(rules.getItemExclusionParent());
		}
		// Items anywhere inside an ExcludeContents node are reported as excluded in their own
		// right, not through a parent.
		if (ruleType == RuleType.ExcludeContents) {
			return Optional.of(rules.getItemExclusionSelf());
		}
		if (null != exclusionFilters) {
			final boolean immediateParent = isImmediateParent(basicItem);
			for (final ItemFilter filter : exclusionFilters) {
				if ((immediateParent || filter.isRecursive()) && filter.match(item)) {
					return Optional.of(rules.getItemFilterExclusionParent());
				}
			}
		}
		final Optional<ItemSelection> result;
		if (children != null) {
			// pathIndex is this node's element count, so sub(pathIndex + 1) is the item's prefix
			// at the child level.
			final BasicEntry subPath = basicItem.sub(pathIndex + 1);
			if (children.containsKey(subPath)) {
				final ImmutableLocalRuleNode tree = children.get(subPath);
				result = tree.getItemState(basicItem, item, pathIndex + 1);
			} else {
				result = Optional.empty();
			}
		} else {
			result = Optional.empty();
		}
		if (result.isPresent()) {
			final ItemSelection selection = result.get();
			// A filter inclusion below an explicit Inclusion is reported as a plain inclusion by
			// this parent.
			if (selection.getRuleType() == ItemRuleType.FilterInclusion && ruleType == RuleType.Inclusion) {
				return Optional.of(rules.getItemInclusionParent());
			}
			return result;
		}
		if (ruleType == RuleType.Inclusion) {
			return Optional.of(rules.getItemInclusionParent());
		}
		// Inclusion filters count only when nothing below and no own rule decided, so deeper rules
		// override them.
		if (null != inclusionFilters) {
			final boolean immediateParent = isImmediateParent(basicItem);
			for (final ItemFilter filter : inclusionFilters) {
				if ((immediateParent || filter.isRecursive()) && filter.match(item)) {
					return Optional.of(rules.getItemFilterInclusionParent());
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Empty means no rule applies; Maybe means an inclusion filter or an inclusion below may
	 * include part of the node.
	 */
	Optional<InclusionResult> isIncluded(final BasicNode path, final int pathIndex) {
		if (this.path.equals(path)) {
			switch (ruleType) {
			case Exclusion:
				return Optional.of(InclusionResult.No);
			case Inclusion:
				return Optional.of(InclusionResult.Yes);
			case ExcludeContents:
				// An ExcludeContents node itself is not excluded, so it is evaluated like a node
				// without its own rule.
				break;
			default:
				//return 'maybe' inclusion if there are inclusion filters or inclusions below
				return inclusionFilters == null && !hasChildInclusion() ? Optional.empty() : Optional.of(InclusionResult.Maybe);
			}
		}
		if (ruleType == RuleType.Exclusion) {
			return Optional.of(InclusionResult.No);
		}
		//shortcut for ExcludeContents if the path is not exactly equal to our node path but only our child node path
		if (this.path.getTreePath().isAncestorOf(path.getTreePath()) && ruleType == RuleType.ExcludeContents) {
			return Optional.of(InclusionResult.No);
		}
		final Optional<InclusionResult> result;
		// Stops descending once the index reaches the queried path's length.
		if (children != null && pathIndex < path.getLength()) {
			final BasicEntry subPath = path.sub(pathIndex + 1);
			if (children.containsKey(subPath)) {
				final ImmutableLocalRuleNode tree = children.get(subPath);
				result = tree.isIncluded(path, pathIndex + 1);
			} else {
				result = Optional.empty();
			}
		} else {
			result = Optional.empty();
		}
		if (result.isPresent()) {
			// No from below passes through even under an Inclusion, so a deeper exclusion wins;
			// Maybe is promoted to Yes.
			if (result.get() == InclusionResult.Maybe && ruleType == RuleType.Inclusion) {
				return Optional.of(InclusionResult.Yes);
			}
			return result;
		}
		if (ruleType == RuleType.Inclusion) {
			return Optional.of(InclusionResult.Yes);
		}

		// Only recursive filters can reach a node strictly below; a non-recursive one applies just
		// to this node's direct items.
		if (hasRecursiveInclusionFilter()) {
			return Optional.of(InclusionResult.Maybe);
		}
		return Optional.empty();
	}

	/**
	 * Combines the same way as the inclusion query, but also carries flags about filters and
	 * exclusions below, so the caller can render a partial selection.
	 */
	Optional<NodeSelection> getNodeState(final BasicNode path, final int pathIndex) {
		if (this.path.equals(path)) {
			switch (ruleType) {
			case Exclusion:
				return Optional.of(rules.getNodeExclusion());
			case Inclusion:
				return Optional.of(rules.getNodeInclusion(exclusionFilters != null, hasChildExclusion()));
			default:
				//no own rule: state depends on the filters here and the rules below
				return rules.getNodeChild(inclusionFilters != null, exclusionFilters != null, inclusionFilters != null || hasSubInclusion(), exclusionFilters != null || hasSubExclusion());
			}
		}
		// An exclusion above decides the answer for every node beneath it.
		if (ruleType == RuleType.Exclusion) {
			return Optional.of(rules.getNodeExclusion());
		}
		final Optional<NodeSelection> result;
		if (children != null) {
			final BasicEntry childPath = path.sub(pathIndex + 1);
			if (children.containsKey(childPath)) {
				final ImmutableLocalRuleNode tree = children.get(childPath);
				result = tree.getNodeState(path, pathIndex + 1);
			} else {
				result = Optional.empty();
			}
		} else {
			result = Optional.empty();
		}
		if (result.isPresent()) {
			final NodeSelection selection = result.get();
			final InclusionResult included = selection.isIncluded();
			switch (included) {
			case No:
				// Only when the answer from below has no rule type of its own does an Inclusion
				// here re-express it as an inclusion; a real exclusion below is kept.
				if (!selection.getRuleType().isPresent() && ruleType == RuleType.Inclusion) {
					//if the parent rules is an inclusion rule:
					//an exclusion filter may be there or not
					//there may be intermediate nodes between this and below nodes

					final boolean hasFilterInclusion = selection.hasFilterInclusion() || hasRecursiveInclusionFilter();
					final boolean hasFilterExclusion = selection.hasFilterExclusion() || hasRecursiveExclusionFilter();
					// Any filter exclusion implies a child exclusion, so the third flag is never
					// false while the second is true.
					final boolean hasChildExclusion = hasFilterExclusion || selection.hasChildExclusion();
					return Optional.of(rules.getNodeInclusion(hasFilterInclusion, hasFilterExclusion, hasChildExclusion));
				}
				return result;
			case Maybe:
				//if an inclusion rule is above this rule and directly overlaps with this rule, return an inclusion rule
				if (ruleType == RuleType.Inclusion) {
					final boolean hasFilterExclusion = selection.hasFilterExclusion() || hasRecursiveExclusionFilter();
					final boolean hasChildExclusion = hasFilterExclusion || selection.hasChildExclusion();
					return Optional.of(rules.getNodeInclusion(hasFilterExclusion, hasChildExclusion));
				}
				break;
			case Yes:
				break;
			default:
				throw new IllegalStateException("unknown inclusion result " + included);
			}
			//propagate filter data up through the parents
			final boolean includableChildren = selection.hasFilterInclusion() || hasRecursiveInclusionFilter();
			final boolean hasRecursiveExclusionFilters = selection.hasFilterExclusion() || hasRecursiveExclusionFilter();
			return Optional.of(rules.addNodeFilters(selection, includableChildren, hasRecursiveExclusionFilters));
		}

		if (ruleType == RuleType.Inclusion) {
			// Nothing below decided, so the recursive exclusion filter is the only source of
			// exclusion and is passed for both flags.
			final boolean hasChildExclusion = hasRecursiveExclusionFilter();
			return Optional.of(rules.getNodeInclusion(hasChildExclusion, hasChildExclusion));
		} else {
			final boolean hasFilterInclusion = hasRecursiveInclusionFilter();
			final boolean hasFilterExclusion = hasRecursiveExclusionFilter();
			if (hasFilterInclusion || hasFilterExclusion) {
				return rules.getNodeChild(hasFilterInclusion, hasFilterExclusion, hasFilterInclusion, hasFilterExclusion);
			} else {
				return Optional.empty();
			}
		}
	}

	/**
	 * Ignores non-recursive filters, because callers use this for paths strictly below this node.
	 */
	private boolean hasRecursiveExclusionFilter() {
		if (null == exclusionFilters) {
			return false;
		}
		for (final ItemFilter filter : exclusionFilters) {
			if (filter.isRecursive()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasRecursiveInclusionFilter() {
		if (null == inclusionFilters) {
			return false;
		}
		for (final ItemFilter filter : inclusionFilters) {
			if (filter.isRecursive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts this node's own Inclusion, any inclusion filter (recursive or not), or a descendant
	 * that counts; the search stops at the first hit.
	 */
	private boolean hasChildInclusion() {
		return ruleType == RuleType.Inclusion || null != inclusionFilters || hasSubInclusion();
	}

	private boolean hasSubInclusion() {
		if (children == null) {
			return false;
		}
		for (final ImmutableLocalRuleNode child : children.values()) {
			if (child.hasChildInclusion()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Optional<InclusionResult> isIncluded(final SelectionItem item) {
		// Derives the answer from the full item state, so both queries follow the same precedence
		// rules.
		final Optional<ItemSelection> itemState = getItemState(item);
		return itemState.map(ItemSelection::isIncluded);
	}

	@Override
	public Optional<InclusionResult> isIncluded(final BasicNode path) {
		// Starts at this node's depth; the same holds for the public getters below.
		return isIncluded(path, this.path.getTreePath().getElementCount());
	}

	public Optional<ItemSelection> getItemState(final SelectionItem item) {
		return getItemState(new BasicItem(item.getPath()), item, this.path.getTreePath().getElementCount());
	}

	public Optional<NodeSelection> getNodeState(final BasicNode path) {
		return getNodeState(path, this.path.getTreePath().getElementCount());
	}

	/**
	 * Own Exclusion or ExcludeContents, or any exclusion filter, counts at once; descendants count
	 * only through hasSubExclusion.
	 */
	private boolean hasChildExclusion() {
		if (ruleType == RuleType.Exclusion || ruleType == RuleType.ExcludeContents) {
			return true;
		}
		if (null != exclusionFilters) {
			return true;
		}
		return hasSubExclusion();
	}

	/**
	 * When bubbling is enabled, recurses through the whole subtree and stops at the first child
	 * that reports an exclusion.
	 */
	private boolean hasSubExclusion() {
		if (children == null) {
			return false;
		}
		//child exclusions only count here if they bubble up
		if (!rules.shouldChildExclusionBubbleUp()) {
			return false;
		}
		for (final ImmutableLocalRuleNode child : children.values()) {
			if (child.hasChildExclusion()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the exact node or null, one level per call; for example, from a node with one
	 * element, looking up a three-element entry checks the two-element prefix and then the full
	 * entry.
	 */
	ImmutableLocalRuleNode findNode(final BasicEntry entry, final int pathIndex) {
		if (path.equals(entry)) {
			return this;
		}
		if (children == null) {
			return null;
		}
		final BasicEntry subPath = entry.sub(pathIndex + 1);
		if (!children.containsKey(subPath)) {
			return null;
		}
		final ImmutableLocalRuleNode tree = children.get(subPath);
		return tree.findNode(entry, pathIndex + 1);
	}

	/**
	 * Missing paths report false rather than failing; hasChildInclusion below does the same.
	 */
	public boolean hasChildExclusion(final BasicNode path) {
		final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
		return node != null && node.hasChildExclusion();
	}

	public boolean hasChildInclusion(final BasicNode path) {
		final ImmutableLocalRuleNode node = findNode(path, this.path.getTreePath().getElementCount());
		return node != null && node.hasChildInclusion();
	}

	/**
	 * Visits in pre-order: a node is reported first, then its children in key order, then
	 * leaveNode, so the visitor can track nesting.
	 */
	public void traverse(final StandardSelectionVisitor visitor) {
		path.accept(new BasicEntryVisitor() {
			@Override
			public void visit(final BasicItem item) {
				switch (ruleType) {
				case Exclusion:
				// Items have no separate contents rule, so ExcludeContents is reported to the
				// visitor as a plain exclusion.
				case ExcludeContents:
					visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Exclusion));
					break;
				case Inclusion:
					visitor.visit(item.getTreePath(), Optional.of(ItemRuleType.Inclusion));
					break;
				case None:
					visitor.visit(item.getTreePath(), Optional.empty());
					break;
				default:
					throw new IllegalStateException("Unknown rule type: " + ruleType);
				}
			}

			@Override
			public void visit(final BasicNode node) {
				// Filters are passed to the visitor as name filters through CastIterable; null
				// filter sets become empty lists.
				final Iterable<ItemNameFilter> exclusions = (null == exclusionFilters ? Collections.<ItemNameFilter>emptyList() : new CastIterable<ItemFilter, ItemNameFilter>(exclusionFilters));
				final Iterable<ItemNameFilter> inclusions = (null == inclusionFilters ? Collections.<ItemNameFilter>emptyList() : new CastIterable<ItemFilter, ItemNameFilter>(inclusionFilters));
				switch (ruleType) {
				case Exclusion:
					visitor.visit(node.getTreePath(), Optional.of(NodeRuleType.Exclusion), exclusions, inclusions);
					break;
				case Inclusion:
					visitor.visit(node.getTreePath(), Optional.of(NodeRuleType.Inclusion), exclusions, inclusions);
					break;
				case ExcludeContents:
					visitor.visit(node.getTreePath(), Optional.of(NodeRuleType.ExcludeContents), exclusions, inclusions);
					break;
				case None:
					visitor.visit(node.getTreePath(), Optional.empty(), exclusions, inclusions);
					break;
				default:
					throw new IllegalStateException("Unknown rule type: " + ruleType);
				}
				//now check each of the subnodes and process them
				if (children != null) {
					for (final ImmutableLocalRuleNode child : children.values()) {
						child.traverse(visitor);
					}
				}
				visitor.leaveNode();
			}
		});
	}

	/**
	 * Collects the highest nodes from which inclusion starts; nodes below a root are not listed.
	 */
	public Iterable<InclusionEntry> listInclusionRoots() {
		return path.accept(new BasicEntryObjectResultVisitor<Iterable<InclusionEntry>>() {
			@Override
			public Iterable<InclusionEntry> visit(final BasicItem item) {
				if (ruleType == RuleType.Inclusion) {
					return Collections.<InclusionEntry>singletonList(new InclusionItem(ImmutableLocalRuleNode.this.path.getTreePath()));
				} else {
					return Collections.emptyList();
				}
			}

			@Override
			public Iterable<InclusionEntry> visit(final BasicNode node) {
				switch (ruleType) {
				// Returns nothing for an Exclusion node, even when inclusions are stored beneath
				// it.
				case Exclusion:
					//this tree cannot contain any inclusion roots
					return Collections.emptyList();
				case Inclusion:
					//this node is an inclusion root
					return Collections.singletonList(new InclusionNode(ImmutableLocalRuleNode.this.path.getTreePath()));
				default:
				}
				//a node with inclusion filters is treated as an inclusion root
				if (inclusionFilters != null && !inclusionFilters.isEmpty()) {
					return Collections.singletonList(new InclusionNode(ImmutableLocalRuleNode.this.path.getTreePath()));
				}
				if (children == null) {
					return Collections.emptyList();
				}
				// Merges the children's lists, each already sorted, into one sorted sequence; null
				// children give empty lists.
				return Iterables.mergeSorted(children.values().stream().map((input) -> input == null ? Collections.<InclusionEntry>emptyList() : input.listInclusionRoots())
								.collect(Collectors.toList()),
						InclusionEntryNaturalOrderComparator.INSTANCE);
			}
		});
	}
}
