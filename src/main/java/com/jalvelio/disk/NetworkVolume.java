/*
 * Presents one network share as a Volume with exactly one mount point (its network path) and
 * exactly one device. Reads go through the MountInputService, which builds a fresh
 * MountInputFactory on every getMountInput call, while writes go straight to the fixed
 * MountOutputFactory. The offline-skip and legacy-traversal flags are plain mutable settings that
 * nothing in this class acts on. Identity rests only on the path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

public class NetworkVolume implements Volume {

    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;
    private final List<MountPoint> mountPoints;
    private final Iterable<Device> devices;
    private final NetworkPath path;
    private final boolean securityInfoAccessible;

    // configuration
    private boolean filesMarkedOfflineSkipped;
    private boolean useLegacyTraversal;


    public NetworkVolume(MountInputService mountInputService, MountOutputFactory mountOutputFactory, NetworkDevice device, NetworkPath path,
                         boolean securityInfoAccessible) {
        // The path is assigned before its null check, but a null path still fails the constructor
        // when the mount point is built two lines below.
        this.path = path;
        this.mountInputService = checkNotNull(mountInputService, "mountInputService");
        this.mountOutputFactory = checkNotNull(mountOutputFactory, "mountOutputFactory");
        mountPoints = ImmutableList.of(new MountPoint(checkNotNull(path, "path")));
        // The cast widens NetworkDevice to Device so the list is typed as Device.
        devices = ImmutableList.of((Device) checkNotNull(device, "device"));
        this.securityInfoAccessible = securityInfoAccessible;
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public TreePath getRootPath() {
        return path;
    }

    @Override
    public boolean isSecurityInfoAccessible() {
        return securityInfoAccessible;
    }

    public boolean isFilesMarkedOfflineSkipped() {
        return filesMarkedOfflineSkipped;
    }

    public void setFilesMarkedOfflineSkipped(boolean skip) {
        filesMarkedOfflineSkipped = skip;
    }

    @Override
    public Iterable<Device> getDevices() {
        return devices;
    }

    @Override
    public List<MountPoint> getMountPoints() {
        return mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes() {
        // A network volume reports no mount nodes of its own.
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        // A new factory is requested on each call and is handed this volume, so the service sees
        // the volume's current settings.
        MountInputFactory mountInputFactory = mountInputService.createMountInputFactory(this);
        return mountInputFactory.createMountInput(treePath);
    }

    @Override
    public MountOutput getMountOutput(TreePath treePath) {
        return mountOutputFactory.createMountOutput(treePath);
    }

    public boolean isUseLegacyTraversal() {
        return useLegacyTraversal;
    }

    public void setUseLegacyTraversal(boolean useLegacyTraversal) {
        this.useLegacyTraversal = useLegacyTraversal;
    }

    /**
     * Only the path decides equality, so two volumes on the same share with different devices or
     * flags compare equal; hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkVolume that = (NetworkVolume) o;

        if (!path.equals(that.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
