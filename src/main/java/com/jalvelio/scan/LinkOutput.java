/*
 * Output for one link that exposes its output path and creates it, optionally overwriting.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;

public interface LinkOutput extends EntryOutput {
	TreePath getOutputPath();

	void create(boolean overwrite) throws IOException;
}
