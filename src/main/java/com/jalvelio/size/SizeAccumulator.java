/*
 * Tallies a size scan's nodes, items, links and errors plus the summed size of counted items, and
 * can keep the largest items in a bounded queue. The visitor calls the add methods, and each of
 * them also records the entry's path as the last path seen. toProgress snapshots the counters
 * together with that path. toResult adds the largest items, sorted biggest first.
 */
package com.jalvelio.size;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.MinMaxPriorityQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SizeAccumulator implements StatisticsAccumulator<SizeProgress, SizeResult>
{
	/**
	 * Sorts by size, descending. With maximumSize set, the queue drops its greatest element by
	 * this order, which is the smallest size. For example, with a limit of 2, adding sizes 5, 9
	 * and 3 keeps 9 and 5.
	 */
	static final Comparator<ScanItem> LargestToSmallest = (o1, o2) -> Long.compare(o2.getSize(), o1.getSize());
	private final TreePath mountPoint;
	private final MinMaxPriorityQueue<ScanItem> largestItems;
	private final ScanErrorLogger scanErrorLogger;
	private TreePath lastPath;
	private long nodeCount;
	private long itemCount;
	private long linkCount;
	private long errorCount;
	private long totalSize;

	SizeAccumulator(TreePath mountPoint, int largestItemCount)
	{
		// With no error logger, addError only counts errors.
		this(mountPoint, largestItemCount, null);
	}

	public SizeAccumulator(TreePath mountPoint, int largestItemCount, ScanErrorLogger scanErrorLogger)
	{
		// A negative count throws IllegalArgumentException.
		Preconditions.checkArgument(largestItemCount >= 0, "largestItemCount must be non-negative");
		this.mountPoint = mountPoint;
		// Zero turns tracking off: the queue stays null, addItem skips it, and getSortedItems
		// returns an empty list.
		this.largestItems = largestItemCount == 0 ? null : MinMaxPriorityQueue.orderedBy(LargestToSmallest).maximumSize(largestItemCount).expectedSize(largestItemCount).create();
		this.scanErrorLogger = scanErrorLogger;
	}

	public void addItem(ScanItem item)
	{
		this.lastPath = item.getPath();
		this.itemCount++;
		this.totalSize += item.getSize();

		if(this.largestItems != null)
		{
			this.largestItems.add(item);
		}
	}

	public void addNode(ScanNode node)
	{
		this.lastPath = node.getPath();
		this.nodeCount++;
	}

	void addNodeLink(ScanNodeLink node)
	{
		this.lastPath = node.getPath();
		this.linkCount++;
	}

	void addError(ScanError error)
	{
		this.lastPath = error.getPath();
		this.errorCount++;
		if(scanErrorLogger != null)
		{
			// The logger receives a new ScanError built from the same path, error, exception and
			// extra values, not the received object.
			scanErrorLogger.accept(new ScanError(error.getPath(), error.getError(), error.getException(), error.getExtra()));
		}
	}

	public void setLastPath(TreePath path)
	{
		this.lastPath = path;
	}

	private Iterable<ScanItem> getSortedItems()
	{
		// Returns an empty list when tracking is off, so results never hold a null item list.
		if (largestItems == null)
			return Collections.emptyList();
		// The queue iterates in heap order, not sorted order, so the items are copied out and
		// sorted with the queue's own comparator.
		ScanItem[] items = largestItems.toArray(new ScanItem[largestItems.size()]);
		Arrays.sort(items, largestItems.comparator());
		return Arrays.asList(items);
	}

	@Override
	public SizeResult toResult()
	{
		// lastPath is left out here; only progress snapshots carry it.
		return new SizeResult(mountPoint, nodeCount, itemCount, linkCount, errorCount, totalSize, getSortedItems());
	}

	@Override
	public SizeProgress toProgress()
	{
		return new SizeProgress(mountPoint, lastPath, nodeCount, itemCount, linkCount, errorCount, totalSize);
	}
}
