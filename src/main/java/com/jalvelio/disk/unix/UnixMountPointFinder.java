/*
 * Lists the system's mounts as a set sorted by UnixMountInfo order, gets the mount point tree
 * paths for a given set of mount infos, and looks up an optional filesystem id for a single mount.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.treepath.TreePath;

import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

public interface UnixMountPointFinder {
    SortedSet<UnixMountInfo> getMountPointInfoSet();

    Set<TreePath> getMountPoints(Set<UnixMountInfo> mountPointInfoSet);

    Optional<String> getFilesystemId(UnixMountInfo mountInfo);
}
