/*
 * Mutable running tally of what a restore selection covers: nodes, items, links, expected item
 * bytes, warnings and errors. toProgress copies the counters into an immutable
 * RestoreSelectionProgress.
 */
package com.jalvelio.restore;

public class RestoreSelectionAccumulator {

	private long nodeCount;
	private long itemCount;
	private long linkCount;

	// The total expected item size
	private long totalSize;

	private long warningCount;
	private long errorCount;

	/**
	 * Each call adds one to the count and the size to the total; for example, items of 10 and 30
	 * bytes give itemCount 2 and totalSize 40.
	 */
	public void addItem(long size) {
		itemCount++;
		totalSize += size;
	}

	public void addNode() {
		nodeCount++;
	}

	public void addItemLink() {
		linkCount++;
	}

	public void addNodeLink() {
		nodeCount++;
	}

	public void addWarning() {
		warningCount++;
	}

	public void addError() {
		errorCount++;
	}

	public long getWarningCount() {
		return warningCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getItemCount() {
		return itemCount;
	}

	public long getNodeCount() {
		return nodeCount;
	}

	public RestoreSelectionProgress toProgress() {
		return new RestoreSelectionProgress(nodeCount, itemCount, linkCount, totalSize, warningCount,
				errorCount);
	}
}
