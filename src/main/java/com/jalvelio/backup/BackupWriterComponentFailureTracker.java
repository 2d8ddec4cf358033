/*
 * Maps scan and process errors onto the VSS writer components whose file selection covers the
 * failing path, and collects the ids of the failed components. A component leaves tracking at its
 * first failure, so it is recorded only once. Missing-entry scan errors are suppressed and their
 * paths remembered. A later process error on a remembered path is then suppressed too, so scan
 * errors must arrive first for this to work.
 */
package com.jalvelio.backup;

import com.jalvelio.common.Pair;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class BackupWriterComponentFailureTracker {
	private final List<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModelsForFailureTracking;
	private final Set<VssWriterComponentId> failures = Sets.newHashSet();
	private final Set<TreePath> suppressedErrors = Sets.newHashSet();

	public BackupWriterComponentFailureTracker(Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels) {
		// Copied into a list owned by the tracker, because failed components are removed from it.
		perComponentFileSelectionModelsForFailureTracking = Lists.newArrayList(perComponentFileSelectionModels);
	}

	/**
	 * Returns the live set, which keeps growing as errors arrive.
	 */
	public Set<VssWriterComponentId> getFailures() {
		return failures;
	}

	public void scanError(ScanError error) {
		TreePath path = error.getPath();
		boolean suppress = shouldSuppressScanError(error.getError());

		if (path.isRoot()) {
			// a root path is only checked as a node
			nodeError(path, suppress);
		} else {
			// the path may be an item or a node, so check both
			itemError(path, treePath -> suppress);
			nodeError(path, suppress);
		}
	}

	private boolean shouldSuppressScanError(ScanError.ErrorType error) {
		return error.equals(ScanError.ErrorType.MissingEntry);
	}

	public void processError(ProcessError error) {
		// Suppressed only if the same path was recorded earlier, whatever this error is.
		itemError(error.getPath(), suppressedErrors::contains);
	}

	private void itemError(TreePath itemPath, Predicate<TreePath> suppress) {
		// Long.MAX_VALUE fills the slot that the summary tracker fills with the item's
		// last-modified time.
		SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);

		Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = perComponentFileSelectionModelsForFailureTracking.iterator();
		while (iterator.hasNext()) {
			Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
			SelectionModel selectionModel = pair.getRight();
			// An item must be fully included (Yes), while nodeError accepts any result except No.
			if (selectionModel.isIncluded(selectionItem) != InclusionResult.Yes) {
				continue;
			}

			if (suppress.test(itemPath)) {
				// don't add to failures, add to ignored
				suppressedErrors.add(itemPath);
			} else {
				failures.add(pair.getLeft());
				// Removing through the iterator avoids ConcurrentModificationException and drops
				// the failed component from later checks.
				iterator.remove();
			}
		}
	}

	private void nodeError(TreePath nodePath, boolean suppress) {
		SelectionNode selectionNode = new SelectionNode(nodePath);

		Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = perComponentFileSelectionModelsForFailureTracking.iterator();
		while (iterator.hasNext()) {
			Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
			SelectionModel selectionModel = pair.getRight();
			if (selectionModel.isIncluded(selectionNode) == InclusionResult.No) {
				continue;
			}

			if (suppress) {
				// don't add to failures, add to ignored
				suppressedErrors.add(nodePath);
			} else {
				failures.add(pair.getLeft());
				iterator.remove();
			}
		}
	}
}
