/*
 * Immutable per-mount-point tally of a finished restore: nodes, items, links and sizes restored
 * and skipped, plus warning and error counts and overall totals. RestoreSummary reads these
 * getters to add results across mount points.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;

public class RestoreResult {

	/**
	 * EMPTY carries a null mount point and zero for every count and size.
	 */
	public static final RestoreResult EMPTY = new RestoreResult(null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

	private final TreePath mountPoint;
	private final long nodeCount;
	private final long itemCount;
	private final long linkCount;
	private final long size;
	private final long totalReceivedSize;
	private final long skippedNodeCount;
	private final long skippedItemCount;
	private final long skippedLinkCount;
	private final long skippedTotalSize;
	private final long warningCount;
	private final long errorCount;
	private final long totalSize;
	private final long totalCount;

	/**
	 * Thirteen long arguments follow the mount point in field order; because they share one type,
	 * swapped arguments still compile, so callers must keep this order.
	 */
	public RestoreResult(TreePath mountPoint, long nodeCount, long itemCount, long linkCount, long size,
			long totalReceivedSize, long skippedNodeCount, long skippedItemCount, long skippedLinkCount,
			long skippedTotalSize, long warningCount, long errorCount, long totalSize, long totalCount) {
		this.mountPoint = mountPoint;
		this.nodeCount = nodeCount;
		this.itemCount = itemCount;
		this.linkCount = linkCount;
		this.size = size;
		this.totalReceivedSize = totalReceivedSize;
		this.skippedNodeCount = skippedNodeCount;
		this.skippedItemCount = skippedItemCount;
		this.skippedLinkCount = skippedLinkCount;
		this.skippedTotalSize = skippedTotalSize;
		this.warningCount = warningCount;
		this.errorCount = errorCount;
		this.totalSize = totalSize;
		this.totalCount = totalCount;
	}

	public TreePath getMountPoint() {
		return mountPoint;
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

	/**
	 * RestoreSummary sums this value as restored size and getTotalReceivedSize as received size,
	 * keeping the two apart.
	 */
	public long getSize() {
		return size;
	}

	public long getTotalReceivedSize() {
		return totalReceivedSize;
	}

	public long getSkippedNodeCount() {
		return skippedNodeCount;
	}

	public long getSkippedItemCount() {
		return skippedItemCount;
	}

	public long getSkippedLinkCount() {
		return skippedLinkCount;
	}

	public long getSkippedTotalSize() {
		return skippedTotalSize;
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

	public long getTotalCount() {
		return totalCount;
	}
	
}
