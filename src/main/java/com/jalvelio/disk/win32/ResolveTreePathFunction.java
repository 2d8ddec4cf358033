/*
 * Maps one name to a TreePath, for example a child of a fixed parent.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;

interface ResolveTreePathFunction {
    TreePath resolve(String name);
}
