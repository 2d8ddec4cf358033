/*
 * Output-only Volume that maps each mount path to a MountOutput built in advance. getRootPath and
 * getMountInput throw UnsupportedOperationException, so callers may use only the device, mount
 * point and output methods.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public class RedirectToAlternateLocationVolume implements Volume {

    private final Iterable<Device> devices;
    private final ImmutableMap<TreePath, MountOutput> mountOutputMap;

    public RedirectToAlternateLocationVolume(Iterable<Device> devices, ImmutableMap<TreePath, MountOutput> mountOutputMap) {
        // Both arguments must be non-null; each is checked before any field is set.
        Preconditions.checkNotNull(devices, "devices");
        Preconditions.checkNotNull(mountOutputMap, "mountOutputMap");
        this.devices = devices;
        this.mountOutputMap = mountOutputMap;
    }

    @Override
    public String getName() {
        // A fixed name is used, since this volume has no root path to derive one from.
        return "alternate-restore-location";
    }

    @Override
    public TreePath getRootPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSecurityInfoAccessible() {
        return true;
    }

    @Override
    public Iterable<Device> getDevices() {
        return devices;
    }

    @Override
    public Set<MountPoint> getMountPoints() {
        // A new set of MountPoints is built from the map keys on every call.
        return mountOutputMap.keySet().stream().map(MountPoint::new).collect(Collectors.toSet());
    }

    @Override
    public Set<TreePath> getMountNodes() {
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath) {
        // A path that is not a key returns null, as ImmutableMap.get does.
        return mountOutputMap.get(mountPath);
    }

}
