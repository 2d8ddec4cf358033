/*
 * Resolves each child name against one fixed parent, giving the parent's TreePath with that name
 * appended.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;

class ResolveChildTreePathFunction implements ResolveTreePathFunction {
    private final TreePath parent;

    ResolveChildTreePathFunction(TreePath parent) {
        this.parent = parent;
    }

    @Override
    public TreePath resolve(String name) {
        return parent.append(name);
    }
}
