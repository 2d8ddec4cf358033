/*
 * Describes a storage volume through its name, root path, devices, mount points, mount nodes and
 * per-mount input and output, plus optional capability flags. MountPoint pairs a tree path with an
 * optional read-only flag. TreePathDecomposer picks the longest mount point path that matches a
 * given path and maps it back to its volume, and Volumes reads devices and mount points. Adapter
 * wraps another Volume and forwards every call, so subclasses override only what they change.
 */
package com.jalvelio.scan;

import com.jalvelio.common.treepath.TreePath;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public interface Volume {
    String getName();
    TreePath getRootPath();
    boolean isSecurityInfoAccessible();

    /**
     * Capability defaults report false or empty; a volume that supports a feature must override
     * the getter.
     */
    default boolean isArchivingSupported() {
        return false;
    }
    default boolean isFilesMarkedOfflineSkipped() {
        return false;
    }
    /**
     * The default setter discards the value, so isFilesMarkedOfflineSkipped keeps returning false
     * unless both methods are overridden together.
     */
    default void setFilesMarkedOfflineSkipped(boolean skip) {
        // Do nothing
    }
    default Optional<String> getFileSystemType() {
        return Optional.empty();
    }

    Iterable<Device> getDevices();
    Collection<MountPoint> getMountPoints();
    Set<TreePath> getMountNodes();
    MountInput getMountInput(TreePath treePath);
    MountOutput getMountOutput(TreePath mountPath);

    default boolean isUseLegacyTraversal() {
        return false;
    }
    /**
     * Same as the offline setter: ignored by default, so isUseLegacyTraversal stays false.
     */
    default void setUseLegacyTraversal(boolean useLegacyTraversal) {
        // Do nothing
    }

    class MountPoint implements Comparable<MountPoint> {
        private final TreePath treePath;
        /**
         * Empty means the read-only state is unspecified, which equals and hashCode treat as
         * different from Optional.of(false).
         */
        private final Optional<Boolean> readOnly;

        /**
         * Leaves read-only status unspecified by passing Optional.empty().
         */
        public MountPoint(@Nonnull TreePath treePath) {
            this(treePath, Optional.empty());
        }

        public MountPoint(@Nonnull TreePath treePath, @Nonnull Optional<Boolean> readOnly) {
            this.treePath = treePath;
            this.readOnly = readOnly;
        }

        public TreePath getTreePath() {
            return treePath;
        }
        public Optional<Boolean> isReadOnly() {
            return readOnly;
        }

        /**
         * True only for the same concrete class with matching tree path and read-only flag.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MountPoint that = (MountPoint) o;
            return Objects.equals(treePath, that.treePath) &&
                    Objects.equals(readOnly, that.readOnly);
        }

        @Override
        public int hashCode() {
            return Objects.hash(treePath, readOnly);
        }

        /**
         * Orders by tree path alone, so two points with equal paths compare as 0 even when their
         * read-only flags differ and equals returns false.
         */
        @Override
        public int compareTo(@Nonnull Volume.MountPoint o) {
            return treePath.compareTo(o.treePath);
        }
    }

    /**
     * Forwards every method, default ones included, to the wrapped volume so that volume's own
     * overrides still take effect.
     */
    class Adapter implements Volume {
        /**
         * Protected and not final, so subclasses can read or replace the wrapped volume.
         */
        protected Volume volume;

        public Adapter(Volume volume) {
            this.volume = volume;
        }

        @Override
        public String getName() {
            return volume.getName();
        }

        @Override
        public TreePath getRootPath() {
            return volume.getRootPath();
        }

        @Override
        public boolean isSecurityInfoAccessible() {
            return volume.isSecurityInfoAccessible();
        }

        @Override
        public boolean isArchivingSupported() {
            return volume.isArchivingSupported();
        }

        @Override
        public boolean isFilesMarkedOfflineSkipped() {
            return volume.isFilesMarkedOfflineSkipped();
        }

        @Override
        public void setFilesMarkedOfflineSkipped(boolean skip) {
            volume.setFilesMarkedOfflineSkipped(skip);
        }

        @Override
        public Optional<String> getFileSystemType() {
            return volume.getFileSystemType();
        }

        @Override
        public Iterable<Device> getDevices() {
            return volume.getDevices();
        }

        @Override
        public Collection<MountPoint> getMountPoints() {
            return volume.getMountPoints();
        }

        @Override
        public Set<TreePath> getMountNodes() {
            return volume.getMountNodes();
        }

        @Override
        public MountInput getMountInput(TreePath treePath) {
            return volume.getMountInput(treePath);
        }

        @Override
        public MountOutput getMountOutput(TreePath mountPath) {
            return volume.getMountOutput(mountPath);
        }

        @Override
        public boolean isUseLegacyTraversal() {
            return volume.isUseLegacyTraversal();
        }

        @Override
        public void setUseLegacyTraversal(boolean useLegacyTraversal) {
            volume.setUseLegacyTraversal(useLegacyTraversal);
        }
    }
}
