/*
 * Bundles a primary selection model with two further selection models and any number of offline
 * inclusion models, and answers inclusion questions by merging the primary model with the offline
 * ones. Inclusion checks start from the primary model's result and fold in each offline model's
 * result. Root listing collects the primary roots followed by each offline model's roots and hands
 * them to InclusionRootUtils to merge. Instances are never modified: offlineSelectionModel returns
 * a new spec instead. The disabled-unchanged-optimization and mandatory-patching models are only
 * stored and returned here.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class BasicSelectionSpec implements SelectionSpec {
	private final SelectionModel selectionModel;
	private final SelectionModel disabledUnchangedOptimizationSet;
	private final SelectionModel mandatoryPatchingModel;
	private final Iterable<InclusionModel> offlineInclusionModels;

	public BasicSelectionSpec() {
		this(BasicSelectionModel.EMPTY, BasicSelectionModel.EMPTY, BasicSelectionModel.EMPTY);
	}

	public BasicSelectionSpec(SelectionModel selectionModel) {
		this(selectionModel, BasicSelectionModel.EMPTY, BasicSelectionModel.EMPTY);
	}

	public BasicSelectionSpec(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet,
							  SelectionModel mandatoryPatchingModel) {
		// With an empty offline list, isIncluded returns the primary model's result unchanged and
		// the roots come from the primary model alone.
		this(selectionModel, disabledUnchangedOptimizationSet, mandatoryPatchingModel, Collections.<InclusionModel>emptyList());
	}

	public BasicSelectionSpec(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet,
							  SelectionModel mandatoryPatchingModel, Iterable<InclusionModel> offlineInclusionModels) {
		this.selectionModel = selectionModel;
		this.disabledUnchangedOptimizationSet = disabledUnchangedOptimizationSet;
		this.mandatoryPatchingModel = mandatoryPatchingModel;
		this.offlineInclusionModels = offlineInclusionModels;
	}

	@Override
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	@Override
	public SelectionModel getMandatoryPatchingModel() {
		return mandatoryPatchingModel;
	}

	@Override
	public SelectionModel getDisabledUnchangedOptimizationSet() {
		return disabledUnchangedOptimizationSet;
	}

	@Override
	public InclusionModel getOfflineInclusionModel() {
		// A new wrapper is built on each call over the shared offline iterable. With no offline
		// models, its isIncluded answers No and hasInclusionRoots is false.
		return new OfflineOrInclusionModel(offlineInclusionModels);
	}

	@Override
	public BasicSelectionSpec offlineSelectionModel(Iterable<InclusionModel> models) {
		// Guava's concat returns a lazy view, not a copy. This spec stays unchanged, and each call
		// nests one more view over the earlier lists.
		return new BasicSelectionSpec(selectionModel, disabledUnchangedOptimizationSet, mandatoryPatchingModel,
			Iterables.<InclusionModel>concat(offlineInclusionModels, models));
	}

	@Override
	public Iterable<InclusionEntry> listInclusionRoots() {
		List<Iterable<InclusionEntry>> roots = Lists.newArrayList();
		roots.add(selectionModel.listInclusionRoots());
		for (InclusionModel model : offlineInclusionModels) {
			roots.add(model.listInclusionRoots());
		}
		return InclusionRootUtils.mergeInclusionRoots(roots);
	}

	@Override
	public InclusionResult isIncluded(SelectionNode node) {
		InclusionResult result = selectionModel.isIncluded(node);
		for (InclusionModel model : offlineInclusionModels) {
			// Because combine is symmetric and a Yes can never be lowered, the order of the
			// offline models does not change the result.
			result = combine(result, model.isIncluded(node));
		}
		return result;
	}

	/**
	 * Returns the stronger answer, ranking Yes over Maybe over No: (No, Maybe) gives Maybe,
	 * (Maybe, Yes) gives Yes, and only (No, No) gives No.
	 */
	private InclusionResult combine(InclusionResult a, InclusionResult b) {
		if (a == InclusionResult.Yes || b == InclusionResult.Yes) {
			return InclusionResult.Yes;
		}

		if (a == InclusionResult.Maybe || b == InclusionResult.Maybe) {
			return InclusionResult.Maybe;
		}

		return InclusionResult.No;
	}

	/**
	 * Treats the offline models as one: it has roots if any member does. An item's or node's
	 * result is InclusionResult.max folded over the members, starting from No.
	 */
	private static class OfflineOrInclusionModel implements InclusionModel {
		private final Iterable<InclusionModel> models;

		OfflineOrInclusionModel(Iterable<InclusionModel> models) {
			this.models = models;
		}

		@Override
		public boolean hasInclusionRoots() {
			for (InclusionModel offlineSelectionModel : models) {
				if (offlineSelectionModel.hasInclusionRoots()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public InclusionResult isIncluded(SelectionItem item) {
			InclusionResult result = InclusionResult.No;
			for (InclusionModel offlineSelectionModel : models) {
				result = InclusionResult.max(result, offlineSelectionModel.isIncluded(item));
			}
			return result;
		}

		@Override
		public InclusionResult isIncluded(SelectionNode node) {
			InclusionResult result = InclusionResult.No;
			for (InclusionModel offlineSelectionModel : models) {
				result = InclusionResult.max(result, offlineSelectionModel.isIncluded(node));
			}
			return result;
		}

		@Override
		public Iterable<InclusionEntry> listInclusionRoots() {
			List<Iterable<InclusionEntry>> roots = Lists.newArrayList();
			for (InclusionModel offlineSelectionModel : models) {
				roots.add(offlineSelectionModel.listInclusionRoots());
			}
			return InclusionRootUtils.mergeInclusionRoots(roots);
		}
	}
}
