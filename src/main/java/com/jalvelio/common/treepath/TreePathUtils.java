/*
 * Picks, from a set of mount points, the one with the most elements that equals or encloses a
 * given path, starting from a caller-supplied candidate.
 */
package com.jalvelio.common.treepath;

import java.util.Optional;

public class TreePathUtils {
    public static Optional<TreePath> getLongestMatchingMount(TreePath path, Optional<TreePath> longestMountPath,
                                                             Iterable<TreePath> mounts) {
        for (TreePath mountPoint : mounts) {
            if (mountPoint.equals(path)) {
                if (!longestMountPath.isPresent()) {
                    longestMountPath = Optional.of(mountPoint);
                } else if (longestMountPath.get().getElementCount() < mountPoint.getElementCount()) {
                    longestMountPath = Optional.of(mountPoint);
                }
            } else if (mountPoint.isAncestorOf(path)) {
                if (!longestMountPath.isPresent()) {
                    longestMountPath = Optional.of(mountPoint);
                } else if (longestMountPath.get().getElementCount() < mountPoint.getElementCount()) {
                    longestMountPath = Optional.of(mountPoint);
                }
            }
        }
        return longestMountPath;
    }
}
