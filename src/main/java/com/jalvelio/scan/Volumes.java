/*
 * Collects the drive-letter mount paths of volumes not backed by a network device. For each such
 * volume, every mount point whose tree path DriveLetter recognises is appended in iteration order,
 * without removing duplicates.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.Lists;

import java.util.List;

public class Volumes {
    public static List<TreePath> getLocalDriveLetters(Iterable<Volume> volumes) {
        List<TreePath> driveLetters = Lists.newArrayList();
        for (Volume volume: volumes) {
            // One network device among a volume's devices excludes all its mount points; a volume
            // with no devices counts as local.
            if (isBackedByNetworkDevice(volume)) {
                continue;
            }

            for (Volume.MountPoint mnt: volume.getMountPoints()) {
                TreePath path = mnt.getTreePath();
                if (DriveLetter.pathRepresentsDriveLetter(path)) {
                    driveLetters.add(path);
                }
            }
        }

        return driveLetters;
    }

    private static boolean isBackedByNetworkDevice(Volume volume) {
        for (Device device: volume.getDevices()) {
            if (NetworkDevice.isNetworkDevice(device)) {
                return true;
            }
        }

        return false;
    }
}
