/*
 * No-op component check: it reports itself complete, ignores the mount-point map and release, and
 * gives every item the do-nothing ItemCheck.EMPTY.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.treepath.TreePath;

import java.util.Map;
import java.util.function.Function;

class EmptyVssComponentCheck implements VssComponentCheck {

    @Override
    public boolean completeCheck() {
        return true;
    }

    @Override
    public void initialise(final Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
    }

    @Override
    public void release() {
    }

    @Override
    public ItemCheck getItemCheck(final TreePath itemPath) {
        return ItemCheck.EMPTY;
    }

}
