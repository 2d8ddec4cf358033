/*
 * Output path whose interim and final locations are the same tree path, so no separate interim
 * location is used.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;

public class DefaultItemOutputPath implements ItemOutputPath {
	private final TreePath finalTreePath;

	public DefaultItemOutputPath(TreePath finalTreePath) {
		this.finalTreePath = finalTreePath;
	}

	/** {@inheritDoc} */
	@Override
	public TreePath getInterimTreePath() {
		// The interim path is the path given to the constructor.
		return finalTreePath;
	}

	/** {@inheritDoc} */
	@Override
	public TreePath getFinalTreePath() {
		return finalTreePath;
	}
}
