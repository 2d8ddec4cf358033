package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Filters out volumes that don't make any sense to back up.
 */
public class LinuxVolumeExclusionPredicate implements Predicate<Volume> {

    private static final String[] INCLUDE_FILESYSTEMS = {
            "novfs",
            "nssadmin",
            "nsspool",
            "nssvol"
    };

    private static final String[] EXCLUDE_FUSE_FILESYSTEMS = {
            "fuse.lxcfs",
            "fuse.gvfsd-fuse",
            "fuse.onedriver",
            "fuse.jetbrains-toolkit",
            "fuse.xrdp-chansrv"
    };

    private static final String[] EXCLUDE_FILESYSTEMS = {
            "squashfs"
    };

    private final List<String> _includeFilesystems;

    public LinuxVolumeExclusionPredicate() {
        this(new String[]{});
    }

    public LinuxVolumeExclusionPredicate(String[] includeFilesystems) {
        _includeFilesystems = Arrays.asList(includeFilesystems);
    }

    /**
     * Returns true when the volume should be excluded, so the include flag is negated at the end.
     */
    @Override
    public boolean test(Volume volume) {
        // Whitelisted filesystem types, hard-coded or given, are never excluded
        String fsType = volume.getFileSystemType().orElse("").toLowerCase();
        if (isWhitelistedFilesystemType(fsType)) {
            return false;
        }

        // FUSE filesystems are included unless they are on the FUSE exclusion list.
        boolean include = isDesirableFuseFilesystem(fsType);

        // Include volumes backed by a device with '/' in its name.
        for (Device dev : volume.getDevices()) {
            // Any one device name containing '/' is enough to include the volume.
            include |= dev.getName().contains("/");
        }

        // Include only if the current fs type is not in the exclusion list
        include &= Arrays.stream(EXCLUDE_FILESYSTEMS).noneMatch(fsType::equals);

        // Excludes btrfs mounts at /.snapshots even when their device would include them.
        include &= !isSuseBtrfsSnapshotsMount(volume);

        return !include;
    }

    private boolean isWhitelistedFilesystemType(String fsType) {
        return Arrays.asList(INCLUDE_FILESYSTEMS).contains(fsType) || _includeFilesystems.contains(fsType);
    }

    private boolean isDesirableFuseFilesystem(String fsType) {
        return fsType.startsWith("fuse.") && Arrays.stream(EXCLUDE_FUSE_FILESYSTEMS).noneMatch(fsType::equals);
    }

    private boolean isSuseBtrfsSnapshotsMount(Volume volume) {
        // Compares the original fs type, not the lowercased one, so only an exact "btrfs" matches.
        return volume.getFileSystemType().map("btrfs"::equals).orElse(false) &&
                volume.getMountPoints().stream().anyMatch(
                        mp -> "/.snapshots".equals(mp.getTreePath().getDisplayPath(File.separator)));
    }
}
