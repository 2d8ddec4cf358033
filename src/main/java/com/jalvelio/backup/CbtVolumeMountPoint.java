/*
 * Captures a volume's name and a mount point path once at construction, exposing them as the
 * VolumeMountPoint used by changed block tracking.
 */
package com.jalvelio.backup;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;

public class CbtVolumeMountPoint implements CbtSupplierService.Tracker.VolumeMountPoint {
    private final String volumeName;
    private final TreePath path;

    public CbtVolumeMountPoint(Volume volume, MountPointDescriptor mountPointDescriptor) {
        this.volumeName = volume.getName();
        this.path = mountPointDescriptor.getPath();
    }

    public String getVolumeName() {
        return volumeName;
    }

    public TreePath getPath() {
        return path;
    }
}
