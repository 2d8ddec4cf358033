/*
 * Converts between the persisted selection schema and the in-memory layered selection, in both
 * directions. On load, the shared filter templates are indexed into a FilterLoader first. Each
 * layer whose authority passes the predicate is then replayed into that authority's layer editor:
 * global exclusions first, then the node tree through LoadStandardSelectionElementVisitor. On
 * save, each selected authority is visited in a fixed order and written through a FilterPersistor
 * that shares the output model's filter list. Empty layers are dropped, and the result is stamped
 * with VERSION_2.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.GlobalSelectionModel;
import com.jalvelio.selection.schema.ItemNameFilterRef;
import com.jalvelio.selection.schema.ItemTimeFilterRef;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.NodeNameFilterRef;
import com.jalvelio.selection.schema.SelectionElement;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.selection.schema.SelectionNode;
import com.jalvelio.selection.schema.SelectionNodeRuleType;
import com.jalvelio.selection.schema.StandardLayerId;
import com.jalvelio.selection.schema.StandardSelectionModel;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SelectionIO {
	private static final int VERSION_1 = 0;
	/**
	 * Written into every model produced by save.
	 */
	private static final int VERSION_2 = 2;

	public static void load(SelectionModel model, TreePath rootPath, LayeredSelectionModelEditor editor) {
		// An identity rename and an always-true predicate load every layer with paths unchanged.
		load(model, rootPath, editor, Function.identity(), v -> true); // All
	}

	public static void load(SelectionModel model, TreePath rootPath, LayeredSelectionModelEditor editor, Authority... select) {
		// The varargs become an enum set whose contains method is the predicate, so duplicates
		// collapse and a call with no authorities loads no layer.
		ImmutableSet<Authority> set = Sets.immutableEnumSet(Arrays.asList(select));
		load(model, rootPath, editor,  Function.identity(), set::contains);
	}

	/**
	 * The rename function is applied only to a layer's child nodes; the layer's own root rule is
	 * always loaded with identity.
	 */
	public static void load(SelectionModel model, TreePath rootPath, LayeredSelectionModelEditor editor, Function<TreePath, TreePath> renameFunction, Authority... select) {
		ImmutableSet<Authority> set = Sets.immutableEnumSet(Arrays.asList(select));
		load(model, rootPath, editor,  renameFunction, set::contains);
	}

	private static void load(SelectionModel model, TreePath rootPath, LayeredSelectionModelEditor editor, Function<TreePath, TreePath> renameFunction, Predicate<Authority> filter) {
		// Templates are indexed once, before any layer, so filter references in every layer
		// resolve through the same loader.
		FilterLoader filterLoader = loadFilterTemplates(model);

		for (StandardSelectionModel layer: model.getLayers()) {
			// toAuthority runs before the predicate, so an unknown layer id throws
			// IllegalStateException even when filtering would have skipped it.
			if (!filter.test(toAuthority(layer.getId())))
				continue;

			StandardSelectionEditor layerEditor = editor.getLayerEditor(toAuthority(layer.getId()));
			loadStandardModel(layer, rootPath, layerEditor, filterLoader, renameFunction);
		}

	}

	/**
	 * LoadFilterTemplateVisitor sorts each template into the name or the time map, keyed by an
	 * integer; a null filter list yields a loader with both maps empty.
	 */
	private static FilterLoader loadFilterTemplates(SelectionModel model) {
		Map<Integer, NameFilterTemplate> nameFilterMap = Maps.newHashMap();
		Map<Integer, TimeFilterTemplate> timeFilterMap = Maps.newHashMap();

		List<FilterTemplate> filters = model.getFilters();
		if (filters != null) {
			FilterTemplateVisitor visitor = new LoadFilterTemplateVisitor(nameFilterMap, timeFilterMap);
			for (FilterTemplate template : filters) {
				template.accept(visitor);
			}
		}
		return new FilterLoader(nameFilterMap, timeFilterMap);
	}

	private static void loadStandardModel(StandardSelectionModel model, TreePath parentPath, StandardSelectionEditor editor, FilterLoader filterLoader, Function<TreePath, TreePath> renameFunction) {
		// A null layer contributes nothing.
		if (model == null) {
			return;
		}

		// Global exclusions are applied before the node tree. Item name and item time references
		// go to excludeGlobalItem, while node name references go to excludeGlobalNode.
		if (model.getGlobal() != null) {
			for (ItemNameFilterRef ref : model.getGlobal().getItemName()) {
				editor.excludeGlobalItem(filterLoader.load(ref));
			}
			for (ItemTimeFilterRef ref : model.getGlobal().getItemTime()) {
				editor.excludeGlobalItem(filterLoader.load(ref));
			}
			for (NodeNameFilterRef ref : model.getGlobal().getNodeName()) {
				editor.excludeGlobalNode(filterLoader.load(ref));
			}
		}

		// The layer stores its root rule and filters flat, so a temporary root SelectionNode is
		// rebuilt from them. This lets the same visitor handle the root and the children,
		// mirroring save, which flattens the single root node.
		SelectionNode root = new SelectionNode();
		root.setRule(model.getRule());
		root.getInclusionFilters().addAll(model.getInclusionFilters());
		root.getExclusionFilters().addAll(model.getExclusionFilters());
		root.accept(new LoadStandardSelectionElementVisitor(filterLoader, parentPath, editor, Function.identity()));

		// Each child gets a fresh visitor starting again at parentPath, so siblings do not share
		// visitor state.
		for (SelectionNode child : model.getNodes()) {
			child.accept(new LoadStandardSelectionElementVisitor(filterLoader, parentPath, editor, renameFunction));
		}
	}

	public static com.jalvelio.selection.schema.SelectionModel save(BasicSelectionModel model) {
		// An always-true predicate saves every layer.
		return save(model, v -> true);
	}

	public static com.jalvelio.selection.schema.SelectionModel save(BasicSelectionModel model, Authority... select) {
		ImmutableSet<Authority> set = Sets.immutableEnumSet(Arrays.asList(select));
		return save(model, set::contains);
	}

	private static com.jalvelio.selection.schema.SelectionModel save(BasicSelectionModel model, Predicate<Authority> filter) {
		com.jalvelio.selection.schema.SelectionModel selectionModel = new com.jalvelio.selection.schema.SelectionModel();
		selectionModel.setVersion(VERSION_2);

		// The persistor writes templates into the output model's own filter list, so every
		// reference saved below resolves within the same document.
		FilterPersistor filterPersistor = new FilterPersistor(selectionModel.getFilters());

		// The listed order fixes the order of layers in the output. Unselected or empty layers
		// produce null and are removed before collecting.
		Stream<StandardSelectionModel> models = Stream.of(
			ifSelected(Authority.ShadowCopyFeature, filter, authority ->
				save(filterPersistor, StandardLayerId.SHADOW_COPY_FEATURE, model.getLayer(authority))
			),
			ifSelected(Authority.System, filter, authority ->
				save(filterPersistor, StandardLayerId.SYSTEM, model.getLayer(authority))
			),
			ifSelected(Authority.PrimaryFeature, filter, authority ->
				save(filterPersistor, StandardLayerId.PRIMARY_FEATURE, model.getLayer(authority))
			),
			ifSelected(Authority.SecondaryFeature, filter, authority ->
				save(filterPersistor, StandardLayerId.SECONDARY_FEATURE, model.getLayer(authority))
			),
			ifSelected(Authority.Profile, filter, authority ->
				save(filterPersistor, StandardLayerId.PROFILE, model.getLayer(authority))
			),
			ifSelected(Authority.User, filter, authority ->
				save(filterPersistor, StandardLayerId.USER, model.getLayer(authority))
			),
			ifSelected(Authority.TertiaryFeature, filter, authority ->
				save(filterPersistor, StandardLayerId.TERTIARY_FEATURE, model.getLayer(authority))
			));

		Iterables.addAll(selectionModel.getLayers(), models.filter(Objects::nonNull).collect(Collectors.toList()));

		return selectionModel;
	}

	/**
	 * Returns null when the authority is not selected, the same signal save uses for an empty
	 * layer.
	 */
	private static StandardSelectionModel ifSelected (Authority authority, Predicate<Authority> filter, Function<Authority, StandardSelectionModel> function) {
		if (filter.test(authority)) {
			return function.apply(authority);
		}
		return null;
	}

	private static StandardSelectionModel save(FilterPersistor filterPersistor, StandardLayerId id, StandardSelection selection) {
		StandardSelectionModel model = new StandardSelectionModel();
		model.setId(id);

		GlobalSelectionModel global = new GlobalSelectionModel();
		ArrayList<SelectionElement> children = new ArrayList<>();
		// The visitor fills global with exclusions and children with the top-level elements it
		// emits.
		selection.traverse(new SaveStandardSelectionVisitor(filterPersistor, global, children));

		if (!children.isEmpty()) {
			// At most one top-level element is accepted. For example, a traversal emitting two
			// roots throws IllegalStateException, and zero roots leaves the rule and filters
			// unset.
			Preconditions.checkState(children.size() == 1, "only one root node allowed");

			// The root is cast to SelectionNode, and only its SelectionNode children are kept as
			// layer nodes; other element kinds under the root are not saved.
			SelectionNode rootNode = (SelectionNode) children.get(0);
			model.setRule(rootNode.getRule());
			model.getInclusionFilters().addAll(rootNode.getInclusionFilters());
			model.getExclusionFilters().addAll(rootNode.getExclusionFilters());
			for (SelectionElement child : rootNode.getChildren()) {
				if (child instanceof SelectionNode) {
					model.getNodes().add((SelectionNode) child);
				}
			}
		}

		// Global is attached only when it holds at least one entry, which lets isModelEmpty treat
		// any non-null global as content.
		if (!isGlobalEmpty(global)) {
			model.setGlobal(global);
		}

		// A layer with nothing to save returns null and is omitted from the output.
		return isModelEmpty (model) ? null : model;
	}

	private static boolean isGlobalEmpty(GlobalSelectionModel global) {
		if (!global.getItemName().isEmpty()) {
			return false;
		}
		if (!global.getItemTime().isEmpty()) {
			return false;
		}
		if (!global.getNodeName().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * A layer is empty only if it has no global, an INHERITED rule, no filters of either kind and
	 * no nodes. A layer whose only content is a non-INHERITED rule is still saved.
	 */
	private static boolean isModelEmpty(StandardSelectionModel model) {
		if (model.getGlobal() != null) {
			return false;
		}
		if (model.getRule() != SelectionNodeRuleType.INHERITED) {
			return false;
		}
		if (!model.getInclusionFilters().isEmpty()) {
			return false;
		}
		if (!model.getExclusionFilters().isEmpty()) {
			return false;
		}
		if (!model.getNodes().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Inverse of the layer ids written by save; any id outside these seven cases throws.
	 */
	private static Authority toAuthority(StandardLayerId selectionId) {
		switch (selectionId) {
		case SHADOW_COPY_FEATURE:
			return Authority.ShadowCopyFeature;
		case SYSTEM:
			return Authority.System;
		case PRIMARY_FEATURE:
			return Authority.PrimaryFeature;
		case SECONDARY_FEATURE:
			return Authority.SecondaryFeature;
		case PROFILE:
			return Authority.Profile;
		case USER:
			return Authority.User;
		case TERTIARY_FEATURE:
			return Authority.TertiaryFeature;
		default:
			throw new IllegalStateException("unknown layer id: " + selectionId);
		}
	}
}
