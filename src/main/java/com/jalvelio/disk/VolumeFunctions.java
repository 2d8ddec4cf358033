/*
 * Static lookups that match a path against the mount points of a group of volumes, returning an
 * empty Optional when none fits.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

public class VolumeFunctions {

    /**
     * Collects all mount paths, sorts them and reverses the order, then returns the first one that
     * equals the path or is its ancestor. Among several covering mounts, the winner is whichever
     * comes last in TreePath's natural order.
     */
    public static Optional<TreePath> findLongestParentPath(Iterable<Volume> volumes, TreePath path) {
        ArrayList<TreePath> mountPaths = new ArrayList<>();
        for (Volume volume : volumes) {
            volume.getMountPoints().stream()
                    .map(Volume.MountPoint::getTreePath)
                    .forEach(mountPaths::add);
        }
        Collections.sort(mountPaths);
        Collections.reverse(mountPaths);
        for (TreePath mountPath : mountPaths) {
            if (mountPath.isAncestorOf(path) || mountPath.equals(path)) {
                return Optional.of(mountPath);
            }
        }
        return Optional.empty();
    }

    /**
     * Matches by exact equality only, so a path below a mount point finds nothing. When two
     * volumes share a mount path, the first volume iterated is returned.
     */
    public static Optional<Volume> findVolume(Iterable<Volume> volumes, TreePath path) {
        for (Volume volume : volumes) {
            for (Volume.MountPoint mountPoint : volume.getMountPoints()) {
                if (mountPoint.getTreePath().equals(path)) {
                    return Optional.of(volume);
                }
            }
        }
        return Optional.empty();
    }

}
