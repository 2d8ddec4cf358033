/*
 * Immutable snapshot of selection counters, created by RestoreSelectionAccumulator.toProgress,
 * with the same fields in the same order.
 */
package com.jalvelio.restore;

public class RestoreSelectionProgress {

	/**
	 * EMPTY has zero for every counter and serves as the starting selection value in
	 * RestoreProgress.EMPTY.
	 */
	public static final RestoreSelectionProgress EMPTY = new RestoreSelectionProgress(0, 0, 0, 0, 0, 0);

	private final long nodeCount;
	private final long itemCount;
	private final long linkCount;

	// The total expected item size.
	private final long totalSize;

	private final long warningCount;
	private final long errorCount;

	/**
	 * Package-private, so code outside this package cannot construct one and uses EMPTY or
	 * instances handed out from within the package.
	 */
	RestoreSelectionProgress(long nodeCount, long itemCount, long linkCount,
			long totalSize, long warningCount, long errorCount) {
		this.nodeCount = nodeCount;
		this.itemCount = itemCount;
		this.linkCount = linkCount;
		this.totalSize = totalSize;
		this.warningCount = warningCount;
		this.errorCount = errorCount;
	}

	public long getNodeCount() {
		return nodeCount;
	}

	public long getItemCount() {
		return itemCount;
	}

	public long getLinkCount() {
		return linkCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getWarningCount() {
		return warningCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

}
