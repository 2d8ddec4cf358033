package com.jalvelio.backup.layout;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.MountEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

/**
 * The mount table of one backup, with lookups from a path to the mount that holds it.
 */
public class MountInfo {
    private final ImmutableList<MountEntry> mounts;

    public MountInfo(ImmutableList<MountEntry> mounts) {
        this.mounts = Preconditions.checkNotNull(mounts, "mounts");
    }

    public ImmutableList<MountEntry> getMounts() {
        return mounts;
    }

    /**
     * The mount whose path is the longest one the given path starts with (a path is held by its
     * own mount too); empty when no mount holds the path.
     */
    public Optional<MountEntry> getClosestMountForPath(TreePath path) {
        return mounts.stream()
                .filter(mount -> path.startsWith(mount.getPath()))
                .max(Comparator.comparingInt(mount -> mount.getPath().getElementCount()));
    }

    /**
     * The index id of the mount mounted exactly at the given path.
     */
    public Optional<UUID> getMountIdForPath(TreePath path) {
        return mounts.stream()
                .filter(mount -> mount.getPath().equals(path))
                .map(MountEntry::getIndexId)
                .findFirst();
    }
}
