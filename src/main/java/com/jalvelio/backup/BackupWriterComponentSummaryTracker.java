/*
 * Adds item sizes per VSS writer component. Each scanned item's size goes to every component whose
 * selection model fully includes the item's path and last-modified time, so one item may count
 * toward several components. Accumulators are created up front, one per pair, in input order.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.tracking.ItemConsumerTracker;
import com.jalvelio.common.Pair;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Lists;

import java.util.List;

public class BackupWriterComponentSummaryTracker implements ItemConsumerTracker {
	private final List<ComponentAccumulator> components;

	public BackupWriterComponentSummaryTracker(Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels) {
		components = Lists.newArrayList();
		for (Pair<VssWriterComponentId, BasicSelectionModel> perComponentFileSelectionModel : perComponentFileSelectionModels) {
			components.add(new ComponentAccumulator(perComponentFileSelectionModel.getLeft(), perComponentFileSelectionModel.getRight()));
		}
	}

	public Iterable<ComponentAccumulator> getComponents() {
		return components;
	}

	@Override
	public void addItem(ScanItem item) {
		// Only InclusionResult.Yes counts, so partially included items add nothing.
		components.stream()
				.filter(tracker -> tracker.getSelectionModel().isIncluded(new SelectionItem(item.getPath(), item.getLastModified())) == InclusionResult.Yes)
				.forEach(tracker -> tracker.addItem(item.getSize()));
	}
}
