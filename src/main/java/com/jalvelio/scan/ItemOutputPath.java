package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;

/**
 * Describes a path for an item to be output to.
 */

public interface ItemOutputPath {
	/**
	 * Tree path for interim location.
	 */
	TreePath getInterimTreePath();

	/**
	 * Tree path for final location.
	 */
	TreePath getFinalTreePath();
}
