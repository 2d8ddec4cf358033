/*
 * An immutable snapshot of a scan's counters and current path, used for progress reporting. add
 * combines two snapshots from the same mount point into a new one.
 */
package com.jalvelio.size;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class SizeProgress
{
	/**
	 * Has a null mount point and path and zero counters. Because add requires equal mount points,
	 * EMPTY.add only accepts snapshots whose mount point is also null.
	 */
	public static final SizeProgress EMPTY = new SizeProgress(null, null, 0, 0, 0, 0, 0);
	private final TreePath mountPoint;
	private final TreePath currentPath;
	private final long nodeCount;
	private final long itemCount;
	private final long linkCount;
	private final long errorCount;
	private final long totalSize;

	public SizeProgress(TreePath mountPoint, TreePath currentPath, long nodeCount, long itemCount, long linkCount, long errorCount, long totalSize)
	{
		this.mountPoint = mountPoint;
		this.currentPath = currentPath;
		this.nodeCount = nodeCount;
		this.itemCount = itemCount;
		this.linkCount = linkCount;
		this.errorCount = errorCount;
		this.totalSize = totalSize;
	}

	public TreePath getMountPoint()
	{
		return mountPoint;
	}

	public TreePath getCurrentPath()
	{
		return this.currentPath;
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

	public SizeProgress add(SizeProgress other)
	{
		// Two null mount points count as equal. A mismatch throws IllegalArgumentException.
		Preconditions.checkArgument(Objects.equals(this.mountPoint, other.mountPoint));
		// Keeps this snapshot's current path and sums each counter, so node counts of 3 and 4 give
		// 7.
		return new SizeProgress(this.mountPoint, this.currentPath, this.nodeCount + other.nodeCount, this.itemCount + other.itemCount, this.linkCount + other.linkCount, this.errorCount + other.errorCount, this.totalSize + other.totalSize);
	}
}
