/*
 * Single-method contract for turning a VSS path string into a TreePath.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;

public interface VssPathResolver {
    TreePath resolve(String specialVssPath);
}
