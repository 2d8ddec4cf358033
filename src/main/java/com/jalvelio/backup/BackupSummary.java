/*
 * Aggregates per-mount backup results into run-wide totals, all computed once in the constructor
 * so that every getter afterwards returns a stored value. Each mount adds selection-phase counts
 * and sizes and execution-phase counts and sizes. Mounts flagged as removed add nothing to any
 * total but stay in the list returned by getMountResults. The only mutable state is a message that
 * can be set after construction.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupExecutionResult;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public class BackupSummary {
	private final List<BackupResult> mountResults;
	private final long selectedSize;
	private final long transferredSize;
	private final long processedSize;
	private final int processedCount;
	private final int selectedItemCount;
	private final int selectedNodeCount;
	private final int warningCount;
	private final int selectionErrorCount;
	private final int executionErrorCount;
	private final long totalPrimaryMissingSize;
	private final int totalPrimaryMissingCount;
	private final int metaItemCount;
	private final long unchangedProcessedSize;
	private final int unchangedProcessedCount;
	private final int embeddedItemCount;
	private String message;

	public BackupSummary(List<BackupResult> mountResults) {
		Comparator<BackupResult> comparator = Comparator.comparing(BackupResult::getMountPoint);
		// Requires the results sorted by mount point, or throws IllegalArgumentException before
		// anything is summed. Equal neighbours pass this check, so two results with the same mount
		// point are both summed. An empty list passes and yields all-zero totals.
		Preconditions.checkArgument(Ordering.from(comparator).isOrdered(mountResults), "results must be ordered w.r.t. mount point path");
		// Stored as given, so getMountResults hands back this same list reference.
		this.mountResults = mountResults;
		// Totals build up in locals and are assigned to the final fields after the loop, because a
		// final field can be assigned only once. Counts are plain int sums and wrap silently on
		// overflow.
		long _selectedSize = 0;
		long _transferredSize = 0;
		long _processedSize = 0;
		int _processedCount = 0;
		int _selectedItemCount = 0;
		int _selectedNodeCount = 0;
		int _warningCount = 0;
		int _selectionErrorCount = 0;
		int _executionErrorCount = 0;
		long _totalPrimaryMissingSize = 0;
		int _totalPrimaryMissingCount = 0;
		int _metaItemCount = 0;
		long _unchangedProcessedSize = 0;
		int _unchangedProcessedCount = 0;
		int _embeddedItemCount = 0;
		for (BackupResult mountResult : this.mountResults) {
			// A removed mount is skipped for every total, so its selection and execution data is
			// never read.
			if (mountResult.isMountRemoved()) {
				continue;
			}

			BackupSelectionResult selection = mountResult.getSelection();
			_selectionErrorCount += selection.getTotalErrorCount();
			// Selected item count adds eight categories of items and links: added, changed,
			// meta-changed, missing and unchanged. For example, 3 added items, 1 added link and 2
			// unchanged items give 6.
			_selectedItemCount += selection.getAddedItemCount();
			_selectedItemCount += selection.getAddedLinkCount();
			_selectedItemCount += selection.getChangedItemCount();
			_selectedItemCount += selection.getMetaChangedItemCount();
			_selectedItemCount += selection.getMetaChangedLinkCount();
			_selectedItemCount += selection.getMissingItemCount();
			_selectedItemCount += selection.getUnchangedItemCount();
			_selectedItemCount += selection.getUnchangedLinkCount();
			// Nodes are counted apart from items and links, and only added, meta-changed and
			// unchanged nodes are included.
			_selectedNodeCount += selection.getAddedNodeCount();
			_selectedNodeCount += selection.getMetaChangedNodeCount();
			_selectedNodeCount += selection.getUnchangedNodeCount();
			_selectedSize += selection.getTotalAddedSize();
			_selectedSize += selection.getTotalChangedSize();
			_selectedSize += selection.getTotalMetaChangedSize();
			_selectedSize += selection.getTotalMissingSize();
			_selectedSize += selection.getTotalUnchangedSize();
			// Meta item count overlaps the other totals: meta-changed items and links are also in
			// the selected item count, and meta-changed nodes are also in the selected node count.
			_metaItemCount += selection.getMetaChangedItemCount();
			_metaItemCount += selection.getMetaChangedLinkCount();
			_metaItemCount += selection.getMetaChangedNodeCount();

			BackupExecutionResult execution = mountResult.getExecution();
			_warningCount += execution.getWarningCount();
			_executionErrorCount += execution.getTotalErrorCount();
			// Transferred size adds the mount's index size to the execution payload, so it can be
			// nonzero when no payload was written.
			_transferredSize += mountResult.getIndexSize();
			_transferredSize += execution.getPayloadSize();
			_processedCount += execution.getItemProcessCount();
			// Processed size holds only added and changed data; unchanged processed data goes into
			// its own size and count.
			_processedSize += execution.getTotalAddedSize();
			_processedSize += execution.getTotalChangedSize();
			_totalPrimaryMissingSize += execution.getTotalPrimaryMissingSize();
			_totalPrimaryMissingCount += execution.getTotalPrimaryMissingCount();
			_unchangedProcessedSize += execution.getUnchangedProcessedSize();
			_unchangedProcessedCount += execution.getUnchangedProcessedCount();
			_embeddedItemCount += execution.getEmbeddedItemCount();
		}

		selectedSize = _selectedSize;
		selectedItemCount = _selectedItemCount;
		selectedNodeCount = _selectedNodeCount;
		transferredSize = _transferredSize;
		warningCount = _warningCount;
		selectionErrorCount = _selectionErrorCount;
		executionErrorCount = _executionErrorCount;
		processedCount = _processedCount;
		processedSize = _processedSize;
		totalPrimaryMissingCount = _totalPrimaryMissingCount;
		totalPrimaryMissingSize = _totalPrimaryMissingSize;
		metaItemCount = _metaItemCount;
		unchangedProcessedSize = _unchangedProcessedSize;
		unchangedProcessedCount = _unchangedProcessedCount;
		embeddedItemCount = _embeddedItemCount;
	}

	public List<BackupResult> getMountResults() {
		return mountResults;
	}

	/**
	 * Only selection errors count here; execution errors do not make this true.
	 */
	public boolean anySelectionErrors() {
		return selectionErrorCount > 0;
	}

	public long getSelectedSize() {
		return selectedSize;
	}

	public long getTransferredSize() {
		return transferredSize;
	}

	public int getSelectedItemCount() {
		return selectedItemCount;
	}

	public int getSelectedNodeCount() {
		return selectedNodeCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	/**
	 * For example, 2 selection errors and 3 execution errors return 5. Warnings are not included.
	 */
	public int getErrorCount() {
		return selectionErrorCount + executionErrorCount;
	}

	public long getProcessedSize() {
		return processedSize;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message is null until this is called.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public long getTotalPrimaryMissingSize() {
		return totalPrimaryMissingSize;
	}

	public int getTotalPrimaryMissingCount() {
		return totalPrimaryMissingCount;
	}

	public int getMetaItemCount() {
		return metaItemCount;
	}

	public long getUnchangedProcessedSize() {
		return unchangedProcessedSize;
	}

	public int getUnchangedProcessedCount() {
		return unchangedProcessedCount;
	}

	public int getEmbeddedItemCount() {
		return embeddedItemCount;
	}
}
