/*
 * Represents mount points that no longer exist as a volume with a single fixed device. It reports
 * those paths as its mount points and has no mount nodes; every mount input it returns refuses to
 * open items, links, stubs or rehydration input, and its connectPath does nothing. Operations that
 * need a real location, the root path and the mount output, throw UnsupportedOperationException.
 * Equality and hash code depend only on the set of mount points.
 */
package com.jalvelio.backup;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * This is a special volume that stands in for removed mount points. The mount input it produces
 * does not allow opening any item.
 */
public class RemovedMountPointsVolume implements Volume {
    private static final Device DEVICE = CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE;
    /**
     * Preconditions.checkNotNull returns its argument, so the caller's set is stored without a
     * copy and later changes to it show up in getMountPoints, equals and hashCode.
     */
    private final Set<TreePath> mountPoints;

    /**
     * Initializes the volume with the given set of mount points.
     *
     * @param mountPoints removed mount points
     * @throws NullPointerException if {@code mountPoints} is {@code null}
     */
    RemovedMountPointsVolume(Set<TreePath> mountPoints) {
        this.mountPoints = Preconditions.checkNotNull(mountPoints);
    }

    @Override
    public String getName() {
        return "removed volume";
    }

    public TreePath getRootPath() {
        throw new UnsupportedOperationException();
    }

    public boolean isSecurityInfoAccessible() {
        return false;
    }

    @Override
    public Iterable<Device> getDevices() {
        return Collections.singleton(DEVICE);
    }

    @Override
    public Set<MountPoint> getMountPoints() {
        // Built anew on every call from the current contents of the stored path set.
        return mountPoints.stream().map(MountPoint::new).collect(Collectors.toSet());
    }

    @Override
    public Set<TreePath> getMountNodes() {
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        // The path is ignored: a fresh refusing input is returned for any path, including one that
        // is not among the removed mount points.
        return new RemovedMountInput();
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * This is a specialized mount input that does not allow actually opening the items in it.
     */
    private static class RemovedMountInput implements MountInput {

        @Override
        public ItemInput openItem(ScanItem scanItem) {
            throw new UnsupportedOperationException();
        }

        @Override
        public LinkInput openLink(ScanNodeLink scanLink) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void connectPath(ConnectionManager connectionManager) {
            // do nothing
        }

        /**
         * Unlike the other operations this returns a value instead of throwing, so callers asking
         * for a stub get the unsupported result and can carry on.
         */
        public MountInput.StubResult getStub(ScanItem item) {
            return MountInput.StubResult.unsupported();
        }

        public long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified,
                Thumbprint streamThumbprint) {
            throw new UnsupportedOperationException();
        }

        public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) {
            throw new UnsupportedOperationException();
        }

        /**
         * Reports false for every path pair, consistent with rehydration input never being
         * available.
         */
        public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemovedMountPointsVolume that = (RemovedMountPointsVolume) o;
        // Compares the derived MountPoint sets rather than the raw path sets; hashCode hashes the
        // same derived set, so equal volumes always have equal hashes.
        return getMountPoints().equals(that.getMountPoints());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMountPoints());
    }
}
