/*
 * Single-method hook mapping one TreePath to another, applied after VSS path parsing.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;

public interface SpecialPathResolver {
    TreePath resolve(TreePath treePath);
}
