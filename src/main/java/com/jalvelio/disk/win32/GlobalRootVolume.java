/*
 * Represents a volume reached through a GLOBALROOT device path built from a hard disk volume name;
 * for example "HarddiskVolume3" gives \\?\GLOBALROOT\Device\HarddiskVolume3\. That one string
 * serves as the volume's name, the source of its root tree path and its single mount point, and a
 * single UnknownDrive named after it stands for its device. Mount inputs and outputs are delegated
 * to the injected services, and the volume reports no mount nodes.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.SpecialVolume;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class GlobalRootVolume implements SpecialVolume {
	
	private static final String GlobalRootBaseName = "\\\\?\\GLOBALROOT\\Device\\";
	
	private final MountInputService mountInputService;
	private final MountOutputFactory mountOutputFactory;
	private final TreePath rootPath;
	private final String name;
	private final List<Volume.MountPoint> mountPoints;
	private final boolean securityInfoAccessible;
	private final Iterable<Device> devices;
	
	GlobalRootVolume(MountInputService mountInputService, MountOutputFactory mountOutputFactory, TreePathFactory treePathFactory, String hardDiskVolume, boolean securityInfoAccessible) {
		this.mountInputService = mountInputService;
		this.mountOutputFactory = mountOutputFactory;
		name = GlobalRootBaseName + hardDiskVolume + "\\";
		rootPath = treePathFactory.create(name);
		mountPoints = Collections.singletonList(new Volume.MountPoint(treePathFactory.parse(name)));
		this.securityInfoAccessible = securityInfoAccessible;
		devices = ImmutableList.of(new UnknownDrive(name));
	}

	@Override
	public String getName() {
		return name;
	}

	public TreePath getRootPath() {
		return rootPath;
	}
	
	@Override
	public boolean isSecurityInfoAccessible() {
		return securityInfoAccessible;
	}

	@Override
	public Iterable<Device> getDevices() {
		return devices;
	}

	@Override
	public List<Volume.MountPoint> getMountPoints() {
		return mountPoints;
	}
	
	public Set<TreePath> getMountNodes() {
		return Collections.emptySet();
	}

	public MountInput getMountInput(TreePath treePath) {
		// A new mount input factory bound to this volume is requested from the service on every
		// call.
		return mountInputService.createMountInputFactory(this).createMountInput(treePath);
	}

	public MountOutput getMountOutput(TreePath mountPath) {
		return mountOutputFactory.createMountOutput(mountPath); 
	}

}
