package com.jalvelio.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.MissingMountPointTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for use when creating snapshots.
 */
public class SnapshotUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotUtils.class);

    /**
     * Get the tree entry system for the given volume, or an empty or missing one for removed or missing mount points.
     *
     * @param storageSystem
     *            the storage system to use for getting the tree entry system.
     * @param volume
     *            the volume to get entry systems for.
     * @param mount
     *            the TreePath to use as a mount point.
     * @param redirectionFunction
     *            the path redirection passed to the volume entry system.
     * @param strRes
     *            for translating things.
     * @return the tree entry system for the volume.
     */
    public static TreeEntrySystem getVolumeTreeEntrySystem(final StorageSystem storageSystem, final Volume volume,
            final TreePath mount, final Function<TreePath, TreePath> redirectionFunction, final StringResource strRes) {

        // Retrieve the entry system for the volume
        final Device device = Preconditions.checkNotNull(Iterables.getFirst(volume.getDevices(),
                CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE));
        // Devices are compared by identity with the shared marker instances, so an equal but
        // different device object takes the volume branch.
        final TreeEntrySystem treeEntrySystem;
        // A volume with no devices gets the missing-mount-point marker as its first device, so it
        // ends up with a missing entry system rather than failing.
        if (CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE == device) {
            LOGGER.debug(String.format("Creating 'empty' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            // A removed mount point yields an empty tree, with nothing to list below the mount.
            treeEntrySystem = new EmptyTreeEntrySystem();

        } else if (CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE == device) {
            LOGGER.debug(String.format("Creating 'missing' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            // A missing mount point gets an entry system that takes the string resource, unlike
            // the removed case.
            treeEntrySystem = new MissingMountPointTreeEntrySystem(strRes);

        } else {
            LOGGER.debug(String.format("Creating 'volume' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            // The storage system is asked for the volume only when a real device is present, and
            // only here is the redirection function used.
            treeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mount, redirectionFunction);
        }

        return treeEntrySystem;
    }

}
