/*
 * Remembers, for each hardlink group, the first committed path on each device, so later members of
 * the group can be created as links to it. identifyTarget stats the new path's parent directory to
 * find its device, then looks up an earlier path for that group and device. The returned
 * HardlinkTarget carries that earlier path, or none. Calling commit on a target registers its own
 * path only when no earlier path was found. All targets of one manager share the map without
 * synchronisation.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Keeps track of hardlinks and their targets, per device.
 */
class HardlinkManager {
    /**
     * Group to device to first committed path; it is keyed per device because a hard link cannot
     * span filesystems.
     */
    private final Map<HardLink, Map<DeviceNumber, Path>> targets = new HashMap<>();
    private final Stat.Provider statProvider;
    
    HardlinkManager(Stat.Provider statProvider) {
        this.statProvider = statProvider;
    }
    
    /**
     * The target of a hardlink.
     * This class is not thread safe.
     */
    class HardlinkTarget {
        private final HardLink hardlink;
        private final Path linkPath;
        private final Path targetPath;
        private final DeviceNumber deviceNumber;
        
        HardlinkTarget(
            HardLink hardlink,
            Path linkPath,
            Path targetPath,
            DeviceNumber deviceNumber
        ) {
            this.hardlink = hardlink;
            this.linkPath = linkPath;
            this.targetPath = targetPath;
            this.deviceNumber = deviceNumber;
        }
        
        /**
         * Previously committed target for the hardlink.
         */
        Optional<Path> getTargetPath() {
            return Optional.ofNullable(targetPath);
        }
        
        /**
         * Commits this hardlink as the first known hardlink for further writes (if any).
         */
        void commit() {
            // Only a target with no earlier path registers itself, so the first committed member
            // stays the link source. However, if two targets for the same group and device were
            // both identified before either committed, both carry null and the later commit
            // replaces the earlier path.
            if (targetPath == null) {
                targets
                    .computeIfAbsent(hardlink, k -> new HashMap<>())
                    .put(deviceNumber, linkPath);
            }
        }
    }
    
    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    HardlinkTarget identifyTarget(HardLink hardlink, Path linkPath) throws IOException {
        // The device comes from the parent directory, where the new entry will be created, since
        // the entry itself need not exist yet.
        Path parent = linkPath.getParent();
        // A path with no parent, such as a root or a single relative name, throws
        // IllegalStateException.
        Preconditions.checkState(parent != null);
        Stat parentStat = statProvider.stat(parent.toString());
        DeviceNumber linkDevice = new DeviceNumber(parentStat.getDeviceNumber());
        
        // Both misses, a group never seen and a group seen only on other devices, yield a target
        // with no path. For example, a group first committed on device 8:1 gives a null target
        // when a later member's parent is on 8:2, and that member becomes the 8:2 source once
        // committed.
        Map<DeviceNumber, Path> candidates = targets.get(hardlink);
        if (candidates == null) {
            return new HardlinkTarget(hardlink, linkPath, null, linkDevice);
        } else {
            Path targetPath = candidates.get(linkDevice);
            if (targetPath == null) {
                return new HardlinkTarget(hardlink, linkPath, null, linkDevice);
            } else {
                return new HardlinkTarget(hardlink, linkPath, targetPath, linkDevice);
            }
        }
    }
    
    /**
     * A value key built from major and minor, so stats of the same device taken at different times
     * compare equal as map keys.
     */
    private static class DeviceNumber {
        private final int major;
        private final int minor;
        
        private DeviceNumber(Stat.DeviceNumber dev) {
            this.major = dev.getMajor();
            this.minor = dev.getMinor();
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DeviceNumber that = (DeviceNumber) o;
            return major == that.major && minor == that.minor;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(major, minor);
        }
        
        @Override
        public String toString() {
            return major + ":" + minor;
        }
    }
}
