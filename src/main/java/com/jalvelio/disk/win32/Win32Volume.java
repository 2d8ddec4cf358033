/*
 * Describes one Win32 volume: its serial number, name, root path, devices, mount points and mount
 * nodes, plus a file system type resolved once at construction. Mount inputs and outputs are
 * delegated to the injected service and factory. A new mount input factory is requested on every
 * getMountInput call, with this volume passed in.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class Win32Volume implements Volume {

    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;
    private final int serialNumber;
    private final String name;
    private final TreePath rootPath;
    private final List<Device> drives;
    private final List<MountPoint> mountPoints;
    private final Set<TreePath> mountNodes;
    private final String fileSystemType;

    Win32Volume(MountInputService mountInputService, MountOutputFactory mountOutputFactory, int serialNumber, String name, Supplier<Optional<String>> fileSystemType, TreePath rootPath, List<Device> drives, List<MountPoint> mountPoints, Set<TreePath> mountNodes) {
        // The supplier runs before the null checks, so its lookup happens even when construction
        // then fails; an empty result is stored as null.
        this.fileSystemType = fileSystemType.get().orElse(null);

        Preconditions.checkNotNull(mountInputService, "mountInputService");
        Preconditions.checkNotNull(mountOutputFactory, "mountOutputFactory");

        this.mountInputService = mountInputService;
        this.mountOutputFactory = mountOutputFactory;
        this.serialNumber = serialNumber;
        this.name = name;
        this.rootPath = rootPath;
        // The collections are stored as passed and returned by the getters without copying.
        this.drives = drives;
        this.mountPoints = mountPoints;
        this.mountNodes = mountNodes;
    }

    public int getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public TreePath getRootPath() {
        return this.rootPath;
    }

    @Override
    public boolean isSecurityInfoAccessible() {
        return true;
    }

    @Override
    public boolean isArchivingSupported() {
        // True only for ntfs or refs in any letter case; an unknown type gives false.
        return fileSystemType != null && (fileSystemType.toLowerCase().equalsIgnoreCase("ntfs") || fileSystemType.toLowerCase().equalsIgnoreCase("refs"));
    }

    @Override
    public Iterable<Device> getDevices() {
        return this.drives;
    }

    @Override
    public List<MountPoint> getMountPoints() {
        return this.mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes() {
        return this.mountNodes;
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        return this.mountInputService.createMountInputFactory(this).createMountInput(treePath);
    }

    @Override
    public MountOutput getMountOutput(TreePath treePath) {
        return this.mountOutputFactory.createMountOutput(treePath);
    }

    @Override
    public Optional<String> getFileSystemType() {
        // Turns the stored null back into an empty Optional.
        return Optional.ofNullable(fileSystemType);
    }
}
