/*
 * Holds a size scan's final totals and its largest items, ordered biggest first. add merges two
 * results into a new one: it sums the counters and merges the item lists under a cap.
 */
package com.jalvelio.size;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class SizeResult
{
	/**
	 * Has a null mount point, zero counters and no items.
	 */
	public static final SizeResult EMPTY = new SizeResult(null, 0, 0, 0, 0, 0, Collections.emptyList());
	private final TreePath mountPoint;
	private final long nodeCount;
	private final long itemCount;
	private final long linkCount;
	private final long errorCount;
	private final long totalSize;
	private final Iterable<ScanItem> largestItems;

	public SizeResult(TreePath mountPoint, long nodeCount, long itemCount, long linkCount, long errorCount, long totalSize, Iterable<ScanItem> largestItems)
	{
		this.mountPoint = mountPoint;
		this.nodeCount = nodeCount;
		this.itemCount = itemCount;
		this.linkCount = linkCount;
		this.errorCount = errorCount;
		this.totalSize = totalSize;
		this.largestItems = largestItems;
	}

	public long getNodeCount()
	{
		return this.nodeCount;
	}

	public long getItemCount()
	{
		return this.itemCount;
	}

	public long getLinkCount()
	{
		return this.linkCount;
	}

	public long getErrorCount()
	{
		return this.errorCount;
	}

	public long getTotalSize()
	{
		return this.totalSize;
	}

	public Iterable<ScanItem> getLargestItems()
	{
		// Returns a read-only view; removing through its iterator throws
		// UnsupportedOperationException.
		return Iterables.unmodifiableIterable(largestItems);
	}

	public SizeResult add(SizeResult other, int largestItemCount)
	{
		// The mount point survives only when both are equal; otherwise it becomes null.
		// mergeSorted expects each item list already ordered largest first, as toResult provides,
		// and the merge and limit are lazy views over both inputs. For example, [9,5] merged with
		// [7,2] under a limit of 3 yields 9, 7, 5.
		return new SizeResult(Objects.equals(this.mountPoint, other.mountPoint) ? this.mountPoint : null, this.nodeCount + other.getNodeCount(), this.itemCount + other.getItemCount(), this.linkCount + other.getLinkCount(), this.errorCount + other.getErrorCount(), this.totalSize + other.getTotalSize(), Iterables.limit(Iterables.mergeSorted(Arrays.asList(this.largestItems, other.largestItems), SizeAccumulator.LargestToSmallest), largestItemCount));
	}
}
