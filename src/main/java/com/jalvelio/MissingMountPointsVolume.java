/*
 * Acts as a Volume for mount points that no real volume owns, so their roots can go through the
 * same steps as those of real volumes. It reports one fixed device, turns each stored TreePath
 * into a MountPoint and has no mount nodes. It hands out a mount input whose read and stub
 * operations throw UnsupportedOperationException. Equality and hashing depend only on the mount
 * point set.
 */
package com.jalvelio;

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

public class MissingMountPointsVolume implements Volume {

    /**
     * Every instance shares this one device taken from CalculatorFunctions.
     */
    private static final Device DEVICE = CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE;

    private final Set<TreePath> mountPoints;

    /**
     * The finder in this package creates it from the set of mount points that could not be
     * resolved; a null set is rejected at once.
     */
    MissingMountPointsVolume(Set<TreePath> mountPoints) {
        this.mountPoints = Preconditions.checkNotNull(mountPoints);
    }

    @Override
    public String getName() {
        return "missing volume";
    }

    /**
     * A volume that was not found has no root path, so this always throws.
     */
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
        // Each call builds a fresh set of MountPoint wrappers; equals and hashCode compare these
        // sets, so they depend on MountPoint equality.
        return mountPoints.stream().map(MountPoint::new).collect(Collectors.toSet());
    }

    @Override
    public Set<TreePath> getMountNodes() {
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        return new MissingMountInput();
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returned for every path: connectPath does nothing, getStub reports unsupported and
     * isItemRehydrated is false, while opening items, links or rehydration input, and stubbing,
     * all throw.
     */
    public static class MissingMountInput implements MountInput {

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
            // nothing to do
        }

        public StubResult getStub(ScanItem item) {
            return StubResult.unsupported();
        }

        public long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) {
            throw new UnsupportedOperationException();
        }

        public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) {
            throw new UnsupportedOperationException();
        }

        public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MissingMountPointsVolume that = (MissingMountPointsVolume) o;

        // The name and device are the same for every instance, so two volumes are equal exactly
        // when their mount point sets are equal.
        return getMountPoints().equals(that.getMountPoints());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMountPoints());
    }
}
