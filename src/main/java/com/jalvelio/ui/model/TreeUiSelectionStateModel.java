/*
 * Turns a layered selection model into per-node and per-item display rules for a selection tree
 * UI. A BasicLayeredSelectionModelEditor holds one layer per Authority. Reads build a
 * BasicSelectionModel lazily and cache it in model, and every mutator clears that cache so the
 * next read rebuilds. getNodeRule and getItemRule map each Authority to a TreeUiRule.Source, feed
 * each layer's rule specification into a TreeUiRuleBuilder, and merge the result with the rule
 * already computed for the parent. Edit methods such as includeNode or clearLocal write to the
 * User layer, while reset reapplies includeAllStrategy to the TertiaryFeature layer.
 */
package com.jalvelio.ui.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicRuleSpecification;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.FilterUiModel;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TreeUiSelectionStateModel {

	/**
	 * Supplies the filters that getNodeFilterStates reports a state for, in the order they are
	 * listed.
	 */
	private final FiltersUiModel filtersUiModel;
	/**
	 * Path treated as the tree's root; getRootRule computes its rule with an empty parent.
	 */
	private final TreePath rootPath;
	private final IncludeAllStrategy includeAllStrategy;
	/**
	 * Replaceable through setEditor, which also clears the cached model so the next read rebuilds
	 * it from the new editor.
	 */
	private BasicLayeredSelectionModelEditor editor;
	/**
	 * Cached result of editor.build(); null means stale, and getSelectionModel rebuilds it on the
	 * next read.
	 */
	private BasicSelectionModel model;

	public TreeUiSelectionStateModel(FiltersUiModel filtersUiModel, TreePath rootPath,
			IncludeAllStrategy includeAllStrategy) {
		this.filtersUiModel = filtersUiModel;
		this.rootPath = rootPath;
		this.includeAllStrategy = includeAllStrategy;
		this.editor = new BasicLayeredSelectionModelEditor();
	}

	public BasicLayeredSelectionModelEditor getEditor() {
		return editor;
	}

	public void setEditor(BasicLayeredSelectionModelEditor editor) {
		this.editor = editor;
		model = null;
	}

	/**
	 * TertiaryFeature is the layer that getRuleSource reports as DEFAULT. The cache is cleared so
	 * the next read sees the reapplied defaults.
	 */
	public void reset() {
		includeAllStrategy.apply(editor.getLayerEditor(Authority.TertiaryFeature));

		model = null;
	}

	/**
	 * Built at most once between edits, so repeated reads without a mutation share one instance.
	 */
	private BasicSelectionModel getSelectionModel() {
		if (model == null) {
			model = editor.build();
		}
		return model;
	}

	/**
	 * For each filter from filtersUiModel, reports whether the model's user selection at nodePath
	 * includes or excludes it, matched by rule id. Filters with no rule id are dropped from both
	 * sets and so never match. An id found in both sets is reported INCLUDED, because inclusion is
	 * checked first.
	 */
	public List<TreeUiFilterState> getNodeFilterStates(TreePath nodePath) {
		BasicSelectionModel selectionModel = getSelectionModel();
		BasicRuleSpecification nodeRuleSpecification = (BasicRuleSpecification) selectionModel.getUserSelection().getNodeRuleSpecification(nodePath);

		Set<Long> exclusionFilters = nodeRuleSpecification.getExclusionFilters().stream()
				.map(Filter::getRuleId)
				.filter(OptionalLong::isPresent)
				.mapToLong(OptionalLong::getAsLong)
				.boxed()
				.collect(Collectors.toSet());

		Set<Long> inclusionFilters = nodeRuleSpecification.getInclusionFilters().stream()
				.map(Filter::getRuleId)
				.filter(OptionalLong::isPresent)
				.mapToLong(OptionalLong::getAsLong)
				.boxed()
				.collect(Collectors.toSet());

		List<TreeUiFilterState> list = Lists.newArrayList();
		for (FilterUiModel filter : filtersUiModel.getFilters()) {
			TreeUiFilterState.State state;

			if (inclusionFilters.contains(filter.getId())) {
				state = TreeUiFilterState.State.INCLUDED;
			} else if (exclusionFilters.contains(filter.getId())) {
				state = TreeUiFilterState.State.EXCLUDED;
			} else {
				state = TreeUiFilterState.State.NONE;
			}

			// Entries follow the order of filtersUiModel.getFilters(), and each one carries the
			// filter and its name as literal text.
			list.add(new TreeUiFilterState(filter.getFilter(), UiText.literal(filter.getName()), state));
		}

		return list;
	}

	/**
	 * The root inherits nothing: TreeUiRule.EMPTY stands in as its parent.
	 */
	public TreeUiRule getRootRule() {
		return getNodeRule(TreeUiRule.EMPTY, rootPath);
	}

	/**
	 * Computes the root rule first and uses it as the direct parent, so only what the root passes
	 * down reaches this node. The three-argument overload accepts any parent rule instead.
	 */
	public TreeUiRule getNodeRule(TreePath nodePath) {
		return getNodeRule(getRootRule(), nodePath);
	}

	/**
	 * Visits every Authority, so the authorities that map to the same source are merged into that
	 * source's flags. Only recursive parent filters carry down to a node, and only PROFILE and
	 * USER filters decide the node's filter sources.
	 */
	public TreeUiRule getNodeRule(TreeUiRule parentRule, TreePath nodePath) {
		SelectionNode node = new SelectionNode(nodePath);
		TreeUiRuleBuilder builder = new TreeUiRuleBuilder();
		BasicSelectionModel selectionModel = getSelectionModel();

		for (Authority authority : Authority.values()) {
			TreeUiRule.Source source = getRuleSource(authority);
			StandardSelection layer = selectionModel.getLayer(authority);

			builder.add(source, node, layer);
		}

		return builder.build(false, parentRule, ItemFilter::isRecursive, builder::reduceNodeFilterRules);
	}

	/**
	 * Collects one SourceRule per TreeUiRule.Source from the layers passed to add, then build
	 * merges them with a parent rule into a TreeUiRule. getNodeRule and getItemRule each create a
	 * fresh builder.
	 */
	private static class TreeUiRuleBuilder {

		/**
		 * Rules for each source.
		 */
		final Map<TreeUiRule.Source, SourceRule> builderMap;

		/**
		 * Because every source is pre-filled, builderMap.get in add and build never returns null
		 * for any Source value.
		 */
		TreeUiRuleBuilder() {
			builderMap = Maps.newHashMap();
			for (TreeUiRule.Source source : TreeUiRule.Source.values()) {
				builderMap.put(source, new SourceRule(source));
			}
		}

		/**
		 * The node variant records the node's explicit and filter rules unfiltered. It also
		 * records whether the layer has child inclusions or exclusions under the node, which the
		 * item variant does not track.
		 */
		void add(TreeUiRule.Source source, SelectionNode node, StandardSelection layer) {
			SourceRule builder = builderMap.get(source);

			BasicRuleSpecification specification = (BasicRuleSpecification) layer.getNodeRuleSpecification(node.getPath());

			builder.inclusion(specification.hasInclusion());
			builder.exclusion(specification.hasExclusion());
			builder.filterInclusion(specification.getInclusionFilters());
			builder.filterExclusion(specification.getExclusionFilters());
			builder.childInclusion(layer.hasChildInclusion(node));
			builder.childExclusion(layer.hasChildExclusion(node));
			builder.globalExclusion(layer.isExcludedByGlobal(node));
		}

		/**
		 * The item variant keeps only filters whose match accepts this item, so a filter rule on
		 * the path that does not match the item adds nothing.
		 */
		void add(TreeUiRule.Source source, SelectionItem item, StandardSelection layer) {
			SourceRule builder = builderMap.get(source);

			BasicRuleSpecification specification = (BasicRuleSpecification) layer.getItemRuleSpecification(item.getPath());

			builder.inclusion(specification.hasInclusion());
			builder.exclusion(specification.hasExclusion());
			builder.filterInclusion(selectMatchingFilters(item, specification.getInclusionFilters()));
			builder.filterExclusion(selectMatchingFilters(item, specification.getExclusionFilters()));
			builder.globalExclusion(layer.isExcludedByGlobal(item));
		}

		private Set<ItemFilter> selectMatchingFilters(SelectionItem item, Set<ItemFilter> filters) {
			return filters.stream().filter(f -> f.match(item)).collect(Collectors.toSet());
		}

		/**
		 * Parent filters are sorted by source (the rules in each source are
		 * already OR:ed together and can no longer be separated).
		 * 
		 * Some filters needs to be considered, some should be ignored.
		 */
		static Map<TreeUiRule.Source, Set<ItemFilter>> selectParentFilters(
				Map<TreeUiRule.Source, Set<ItemFilter>> filters, Predicate<ItemFilter> predicate) {
			// The map and its sets are newly collected by the stream, so build can add to them
			// without changing the parent rule's maps. A source whose filters are all rejected by
			// the predicate gets no entry.
			Map<TreeUiRule.Source, Set<ItemFilter>> result = Maps.newHashMap();

			for (Map.Entry<TreeUiRule.Source, Set<ItemFilter>> entry : filters.entrySet()) {
				Set<ItemFilter> set = entry.getValue().stream().filter(predicate).collect(Collectors.toSet());

				if (set.isEmpty()) {
					continue;
				}

				result.put(entry.getKey(), set);
			}

			return result;
		}

		/**
		 * For nodes, only PROFILE and USER count, and each counts only when it has at least one
		 * filter. The result combines those sources with Source.max, or stays NONE when neither
		 * has a filter.
		 */
		private TreeUiRule.Source reduceNodeFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
			TreeUiRule.Source result = TreeUiRule.Source.NONE;

			// Sources to consider, in priority order.
			List<TreeUiRule.Source> sourcesToConsiderForNodes = Arrays.asList(TreeUiRule.Source.PROFILE,
					TreeUiRule.Source.USER);

			for (TreeUiRule.Source source : sourcesToConsiderForNodes) {

				if (!filters.containsKey(source) || filters.get(source).isEmpty()) {
					continue;
				}

				result = result.max(source);
			}

			return result;
		}

		/**
		 * Considers every Source value, starting from NONE, and combines with Source.max each
		 * source that has an entry in filters.
		 */
		private TreeUiRule.Source reduceItemFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
			TreeUiRule.Source result = TreeUiRule.Source.NONE;

			// Sources to consider, in priority order.
			TreeUiRule.Source[] sourcesToConsiderForItems = TreeUiRule.Source.values();

			for (TreeUiRule.Source source : sourcesToConsiderForItems) {

				if (!filters.containsKey(source) || filters.isEmpty()) {
					continue;
				}

				result = result.max(source);
			}

			return result;
		}

		/**
		 * item is passed through to TreeUiRule unchanged. pickParentFilterRules chooses which of
		 * the parent's filter rules still apply here, and reduceFilterRules reduces the merged
		 * per-source filter map to a single source.
		 */
		public TreeUiRule build(boolean item, TreeUiRule parentRule, Predicate<ItemFilter> pickParentFilterRules,
				Function<Map<TreeUiRule.Source, Set<ItemFilter>>, TreeUiRule.Source> reduceFilterRules) {
			// Explicit inclusion and both child flags start at NONE, so they describe this path
			// only. Implicit inclusion, exclusion, global exclusion and the chosen parent filters
			// start from the parent and are only combined further through Source.max.
			TreeUiRule.Source explicitInclusion = TreeUiRule.Source.NONE;
			TreeUiRule.Source implicitInclusion = parentRule.implicitInclusion;

			TreeUiRule.Source exclusion = parentRule.exclusion;

			Map<TreeUiRule.Source, Set<ItemFilter>> filterInclusionRules = selectParentFilters(
					parentRule.filterInclusionRules, pickParentFilterRules);

			Map<TreeUiRule.Source, Set<ItemFilter>> filterExclusionRules = selectParentFilters(
					parentRule.filterExclusionRules, pickParentFilterRules);

			TreeUiRule.Source childInclusion = TreeUiRule.Source.NONE;
			TreeUiRule.Source childExclusion = TreeUiRule.Source.NONE;

			TreeUiRule.Source globalExclusion = parentRule.globalExclusion;

			// A parent's exclusion is never reset here, so it survives even when only this path's
			// layers include it.
			for (SourceRule rule : builderMap.values()) {
				if (rule.inclusion) {
					explicitInclusion = explicitInclusion.max(rule.source);
				}

				if (rule.inclusion) {
					implicitInclusion = implicitInclusion.max(rule.source);
				}

				if (rule.exclusion) {
					exclusion = exclusion.max(rule.source);
				}

				// Filters from the same source gather into one set per source, joined with
				// whatever that source inherited from the parent.
				if (!rule.filterInclusion.isEmpty()) {
					if (!filterInclusionRules.containsKey(rule.source)) {
						filterInclusionRules.put(rule.source, Sets.newHashSet());
					}
					filterInclusionRules.get(rule.source).addAll(rule.filterInclusion);
				}

				if (!rule.filterExclusion.isEmpty()) {
					if (!filterExclusionRules.containsKey(rule.source)) {
						filterExclusionRules.put(rule.source, Sets.newHashSet());
					}
					filterExclusionRules.get(rule.source).addAll(rule.filterExclusion);
				}

				if (rule.childInclusion) {
					childInclusion = childInclusion.max(rule.source);
				}

				/**
				 * There's quite a bit of logic for "system" operations. All system
				 * exclusions are hidden/effectively ignored. Split "include" subs
				 * in backup selection is a notable example.
				 */
				if (rule.childExclusion && rule.source != TreeUiRule.Source.SYSTEM) {
					childExclusion = childExclusion.max(rule.source);
				}

				if (rule.globalExclusion) {
					globalExclusion = globalExclusion.max(rule.source);
				}
			}

			// The trailing user flags come only from the USER layer at this exact path, not from
			// the parent, so they report only rules set directly on it.
			SourceRule userRules = builderMap.get(TreeUiRule.Source.USER);

			return new TreeUiRule(item, explicitInclusion, implicitInclusion, exclusion,
					reduceFilterRules.apply(filterInclusionRules), filterInclusionRules,
					reduceFilterRules.apply(filterExclusionRules), filterExclusionRules, childInclusion, childExclusion,
					globalExclusion, userRules.inclusion, userRules.exclusion, !userRules.filterInclusion.isEmpty(),
					!userRules.filterExclusion.isEmpty());
		}

		/**
		 * Accumulator for one source. Every setter ORs or adds, so when several authorities share
		 * a source, a flag set by any of them stays set.
		 */
		private static class SourceRule {

			private TreeUiRule.Source source;
			private boolean inclusion;
			private boolean exclusion;
			private Set<ItemFilter> filterInclusion = Sets.newHashSet();
			private Set<ItemFilter> filterExclusion = Sets.newHashSet();
			private boolean childInclusion, childExclusion;
			private boolean globalExclusion;

			SourceRule(TreeUiRule.Source source) {
				this.source = source;
			}

			void inclusion(boolean inclusion) {
				this.inclusion |= inclusion;
			}

			void exclusion(boolean exclusion) {
				this.exclusion |= exclusion;
			}

			void filterInclusion(Set<ItemFilter> filterInclusion) {
				this.filterInclusion.addAll(filterInclusion);
			}

			void filterExclusion(Set<ItemFilter> filterExclusion) {
				this.filterExclusion.addAll(filterExclusion);
			}

			void childInclusion(boolean childInclusion) {
				this.childInclusion |= childInclusion;
			}

			void childExclusion(boolean childExclusion) {
				this.childExclusion |= childExclusion;
			}

			void globalExclusion(boolean globalExclusion) {
				this.globalExclusion |= globalExclusion;
			}
		}
	}

	/**
	 * ShadowCopyFeature, PrimaryFeature and SecondaryFeature all collapse to FEATURE, and
	 * TertiaryFeature is shown as DEFAULT. Any authority not listed falls to NONE.
	 */
	private TreeUiRule.Source getRuleSource(Authority authority) {
		switch (authority) {
			case ShadowCopyFeature:
			case PrimaryFeature:
			case SecondaryFeature:
				return TreeUiRule.Source.FEATURE;
			case System:
				return TreeUiRule.Source.SYSTEM;
			case Profile:
				return TreeUiRule.Source.PROFILE;
			case User:
				return TreeUiRule.Source.USER;
			case TertiaryFeature:
				return TreeUiRule.Source.DEFAULT;
			default:
				return TreeUiRule.Source.NONE;
		}
	}

	/**
	 * Unlike nodes, an item keeps a parent filter only when that filter matches the item, whether
	 * it is recursive or not. Filters from every source then take part in reducing to a single
	 * source.
	 */
	public TreeUiRule getItemRule(TreeUiRule parentRule, SelectionItem selectionItem) {
		TreeUiRuleBuilder builder = new TreeUiRuleBuilder();
		BasicSelectionModel selectionModel = getSelectionModel();

		for (Authority authority : Authority.values()) {
			TreeUiRule.Source source = getRuleSource(authority);
			StandardSelection layer = selectionModel.getLayer(authority);

			builder.add(source, selectionItem, layer);
		}

		return builder.build(true, parentRule, f -> f.match(selectionItem), builder::reduceItemFilterRules);
	}

	/**
	 * Each mutator clears model before calling the editor, so even an edit that throws leaves the
	 * cache invalidated and the next read rebuilds from the User layer.
	 */
	public void clearLocal() {
		model = null;
		editor.getLayerEditor(Authority.User).clearLocal();
	}

	public void includeNode(TreePath nodePath) {
		model = null;
		editor.getLayerEditor(Authority.User).includeNode(nodePath);
	}

	public void includeNode(TreePath nodePath, ItemNameFilter filter) {
		model = null;
		editor.getLayerEditor(Authority.User).includeNode(nodePath, filter);
	}

	public void excludeNode(TreePath nodePath) {
		model = null;
		editor.getLayerEditor(Authority.User).excludeNode(nodePath);
	}

	public void excludeNode(TreePath nodePath, ItemNameFilter filter) {
		model = null;
		editor.getLayerEditor(Authority.User).excludeNode(nodePath, filter);
	}

	public void removeNodeRule(TreePath nodePath) {
		model = null;
		editor.getLayerEditor(Authority.User).removeNode(nodePath);
	}

	public void removeNodeRule(TreePath nodePath, ItemNameFilter filter) {
		model = null;
		editor.getLayerEditor(Authority.User).removeNode(nodePath, filter);
	}

	public void clearNode(TreePath nodePath) {
		model = null;
		editor.getLayerEditor(Authority.User).clearNode(nodePath);
	}

	public void includeItem(TreePath itemPath) {
		model = null;
		editor.getLayerEditor(Authority.User).includeItem(itemPath);
	}

	public void excludeItem(TreePath itemPath) {
		model = null;
		editor.getLayerEditor(Authority.User).excludeItem(itemPath);
	}

	public void removeItemRule(TreePath itemPath) {
		model = null;
		editor.getLayerEditor(Authority.User).removeItem(itemPath);
	}
}
