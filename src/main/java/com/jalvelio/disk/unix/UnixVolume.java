/*
 * Describes one Unix volume: its name, root path, filesystem type, devices, mount points, the
 * mount paths nested beneath them, and the factories for mount input and output. Builder creates
 * instances: it collects devices and mount points through repeated addMountPoint calls and derives
 * the nested mount set from the full mount table on each call. build then wraps devices and mount
 * points in unmodifiable views. Equality and hash code depend only on the name.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

public class UnixVolume implements Volume {
	private final String name;
	private final String fileSystemType;
	private final TreePath rootPath;
	private final boolean securityInfoAccessible;
	private final Iterable<Device> devices;
	private final Set<Volume.MountPoint> mountPoints;
	/**
	 * Mount targets found beneath this volume's mount points, as collected by the builder in a
	 * sorted set.
	 */
	private final Set<TreePath> mountNodes;
	private final MountInputFactory mountInputFactory;
	private final MountOutputFactory mountOutputFactory;

	private UnixVolume(final String name, final String fileSystemType, final TreePath rootPath, final boolean securityInfoAccessible, final Iterable<Device> devices, final Set<Volume.MountPoint> mountPoints, final MountInputFactory mountInputFactory, final MountOutputFactory mountOutputFactory, final Set<TreePath> mountNodes) {
		this.name = name;
		this.fileSystemType = fileSystemType;
		this.rootPath = rootPath;
		this.securityInfoAccessible = securityInfoAccessible;
		this.devices = devices;
		this.mountPoints = mountPoints;
		this.mountNodes = mountNodes;
		this.mountInputFactory = mountInputFactory;
		this.mountOutputFactory = mountOutputFactory;
	}

	public String getName() {
		return this.name;
	}

	public Optional<String> getFileSystemType() {
		// fileSystemType may be null, which is reported as an empty Optional.
		return Optional.ofNullable(this.fileSystemType);
	}

	public TreePath getRootPath() {
		return this.rootPath;
	}

	public boolean isSecurityInfoAccessible() {
		return this.securityInfoAccessible;
	}

	public Iterable<Device> getDevices() {
		return this.devices;
	}

	public Set<Volume.MountPoint> getMountPoints() {
		return this.mountPoints;
	}

	public Set<TreePath> getMountNodes() {
		return this.mountNodes;
	}

	public MountInput getMountInput(TreePath mountPath) {
		return this.mountInputFactory.createMountInput(mountPath);
	}

	public MountOutput getMountOutput(TreePath mountPath) {
		return this.mountOutputFactory.createMountOutput(mountPath);
	}

	/**
	 * Two volumes with the same name are equal even if their devices or mount points differ.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof UnixVolume)) {
			return false;
		}
		UnixVolume other = (UnixVolume) obj;
		return Objects.equals(this.name, other.name);
	}

	public int hashCode() {
		return Objects.hash(this.name);
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", this.name).add("securityInfoAccessible", this.securityInfoAccessible).add("devices", this.devices).add("mountPoints", this.mountPoints).add("mountNodes", this.mountNodes).toString();
	}

	public static class Builder {
		private final TreePathFactory treePathFactory;
		private final MountInputFactory mountInputFactory;
		private final MountOutputFactory mountOutputFactory;
		private final boolean securityInfoAccessible;
		private final String name;
		/**
		 * Keeps devices in the order they were first added, without duplicates.
		 */
		private final Set<Device> devices = Sets.newLinkedHashSet();
		/**
		 * Sorted by MountPoint's natural ordering, and exposed read-only by build.
		 */
		private final SortedSet<Volume.MountPoint> mountPoints = Sets.newTreeSet();
		private final Set<TreePath> mountNodes = Sets.newTreeSet();
		private final String fileSystemType;

		public Builder(TreePathFactory treePathFactory, MountInputFactory mountInputFactory, MountOutputFactory mountOutputFactory, boolean securityInfoAccessible, String name, String fileSystemType) {
			this.fileSystemType = fileSystemType;
			Preconditions.checkNotNull(treePathFactory);
			Preconditions.checkNotNull(mountInputFactory);
			Preconditions.checkNotNull(mountOutputFactory);

			this.treePathFactory = treePathFactory;
			this.mountInputFactory = mountInputFactory;
			this.mountOutputFactory = mountOutputFactory;
			this.securityInfoAccessible = securityInfoAccessible;
			this.name = name;
		}

		public UnixVolume.Builder addMountPoint(String device, String mountPoint, Optional<Boolean> readOnly, Set<UnixMountInfo> mountInfos) {
			this.devices.add(new UnixDevice(device));
			TreePath mountPointTreePath = this.treePathFactory.parse(mountPoint);
			this.mountPoints.add(new Volume.MountPoint(mountPointTreePath, readOnly));

			// Each call scans the whole mount table for mounts whose target lies beneath this
			// mount point and records them as nested mount paths.
			for (UnixMountInfo candidateExitNode : mountInfos) {
				// Skip mounts without a destination
				if (!candidateExitNode.to.isEmpty()) {
					TreePath candidateExitTreePath = candidateExitNode.getToTreePath();
					// A candidate already covered by a recorded node is skipped. For example, with
					// mount point /mnt and mounts met in the order /mnt/a then /mnt/a/b, only
					// /mnt/a is recorded, because isAncestorOf reports /mnt/a as above /mnt/a/b.
					if (mountPointTreePath.isAncestorOf(candidateExitTreePath)) {
						boolean alreadyExitedMount = false;

						// Also compares against nodes from earlier calls, since mountNodes
						// accumulates across all addMountPoint calls on this builder.
						for (TreePath existingExitNode : this.mountNodes) {
							if (existingExitNode.isAncestorOf(candidateExitTreePath)) {
								alreadyExitedMount = true;
								break;
							}
						}

						if (!alreadyExitedMount) {
							this.mountNodes.add(candidateExitTreePath);
						}
					}
				}
			}

			return this;
		}

		public UnixVolume build() {
			// The root path is parsed from the volume name, so the name must be text the factory
			// can parse as a path.
			return new UnixVolume(this.name, this.fileSystemType, this.treePathFactory.parse(this.name), this.securityInfoAccessible, Iterables.unmodifiableIterable(this.devices), Collections.unmodifiableSet(this.mountPoints), this.mountInputFactory, this.mountOutputFactory, this.mountNodes);
		}
	}
}
