/*
 * Immutable holder pairing a mount point path, a volume and a path relative to that mount point;
 * none of the three may be null.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

public class DecomposedTreePath {
	private final TreePath mountPoint;
	private final Volume volume;
	private final TreePath relativePath;

	public DecomposedTreePath(TreePath mountPoint, Volume volume, TreePath relativePath) {
		// Preconditions.checkNotNull throws a NullPointerException naming the missing argument, so
		// no getter ever returns null.
		Preconditions.checkNotNull(mountPoint, "mountPoint");
		Preconditions.checkNotNull(volume, "volume");
		Preconditions.checkNotNull(relativePath, "relativePath");
		this.mountPoint = mountPoint;
		this.volume = volume;
		this.relativePath = relativePath;
	}

	public TreePath getMountPoint() {
		return mountPoint;
	}

	public Volume getVolume() {
		return volume;
	}

	public TreePath getRelativePath() {
		return relativePath;
	}
}
