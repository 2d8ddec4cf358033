/*
 * Holds the inclusion roots that fall under one mount point of a given volume.
 */
package com.jalvelio;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.google.common.base.Preconditions;

import java.util.List;

public class MountPointInclusionRoots {

    private final TreePath mountPoint;
    private final Volume volume;
    private final List<InclusionEntry> roots;

    /**
     * All three arguments must be non-null; the roots list is stored without copying, so roots the
     * finder appends later show through getRoots.
     */
    public MountPointInclusionRoots(TreePath mountPoint, Volume volume, List<InclusionEntry> roots) {
        Preconditions.checkNotNull(mountPoint, "mountPoint");
        Preconditions.checkNotNull(volume, "volume");
        Preconditions.checkNotNull(roots, "roots");

        this.mountPoint = mountPoint;
        this.volume = volume;
        this.roots = roots;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public Volume getVolume() {
        return volume;
    }

    public List<InclusionEntry> getRoots() {
        return roots;
    }
}
