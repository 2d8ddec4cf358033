/*
 * Extends the base volume-to-inclusion-roots lookup with mount points that were recorded in the
 * last backup but are not present among the current volumes. Each such point is classed as
 * missing, meaning offline and skipped, or as removed. It is then added to the result through
 * synthetic volumes. The class of a point can depend on points classed earlier in the same loop.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupVolumeMountPointInclusionRootsFinder extends VolumeMountPointInclusionRootsFinder {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupVolumeMountPointInclusionRootsFinder.class);
	private final StringResource strRes;
	private final Optional<BackupInfo> lastBackupInfo;

	public BackupVolumeMountPointInclusionRootsFinder(StringResource strRes, TreePathFactory treePathFactory,
			Optional<BackupInfo> lastBackupInfo) {
		super(strRes, treePathFactory);
		this.strRes = strRes;
		this.lastBackupInfo = lastBackupInfo;
	}

	@Override
	public Map<Volume, List<MountPointInclusionRoots>> find(SelectionSpec selectionSpec, Iterable<Volume> volumes) {
		// Copies the base result into a mutable map so the synthetic volumes can be added without
		// changing what super.find returned.
		Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots = Maps.newHashMap(super.find(selectionSpec, volumes));

		Set<TreePath> availableMountPoints = Sets.newHashSet();
		for (Volume volume : volumes) {
			for (Volume.MountPoint mountPoint : volume.getMountPoints()) {
				availableMountPoints.add(mountPoint.getTreePath());
			}
		}

		// Starts with every current mount point and adds each volume's mount nodes.
		Set<TreePath> knownMountNodes = Sets.newHashSet(availableMountPoints);
		for (Volume volume : volumes) {
			knownMountNodes.addAll(volume.getMountNodes());
		}

		// A sorted set walks the paths in TreePath order. That order decides which earlier points
		// are already in missingMountPoints when isMissing checks the ancestors of a later one.
		Set<TreePath> lastBackupMountPoints = Sets.newTreeSet();
		if (lastBackupInfo.isPresent()) {
			for (MountEntry mount : lastBackupInfo.get().getMounts()) {
				// Meta mounts from the last backup are never classed as missing or removed.
				if (mount.getType() == MountType.META) {
					continue;
				}
				lastBackupMountPoints.add(mount.getPath());
			}
		}

		Set<TreePath> missingMountPoints = Sets.newHashSet();
		Set<TreePath> removedMountPoints = Sets.newHashSet();
		for (TreePath lastBackupMountPoint : lastBackupMountPoints) {
			// Any result other than No counts as included, so a partially included point is kept.
			boolean isIncluded = selectionSpec.isIncluded(new SelectionNode(lastBackupMountPoint)) != InclusionResult.No;
			if (isIncluded) {
				// A point that is still present is already covered by super.find.
				if (availableMountPoints.contains(lastBackupMountPoint)) {
					continue;
				}

				if (isMissing(availableMountPoints, knownMountNodes, missingMountPoints, lastBackupMountPoint)) {
					missingMountPoint(lastBackupMountPoint);
					missingMountPoints.add(lastBackupMountPoint);
					continue;
				}
			}

			// Reached both for points the spec excludes and for included points that are not
			// missing.
			removedMountPoint(lastBackupMountPoint);
			removedMountPoints.add(lastBackupMountPoint);
		}

		addMissingMountPointVolumes(volumeMountPointRoots, missingMountPoints);
		addRemovedMountPointVolumes(volumeMountPointRoots, removedMountPoints);
		return volumeMountPointRoots;
	}

	/**
	 * Missing if the path is a known mount node, if an ancestor was already marked missing, or if
	 * no current mount point is its ancestor. For example, with /data mounted and no record of
	 * /data/ext, the old point /data/ext fails all three tests and is removed.
	 */
	private boolean isMissing(Set<TreePath> availableMountPoints, Set<TreePath> knownMountNodes, Set<TreePath> missingMountPoints,
			TreePath lastBackupMountPoint) {
		return knownMountNodes.contains(lastBackupMountPoint) ||
				lastBackupMountPoint.hasAncestorIn(missingMountPoints) ||
				!lastBackupMountPoint.hasAncestorIn(availableMountPoints);
	}

	private void missingMountPoint(TreePath mountPoint) {
		// Logs at error level, while removal logs at info; the path is joined with the platform
		// file separator.
		LOGGER.error(strRes.format("mount.point.is.offline.and.will.be.skipped",
				mountPoint.getFullPath(Joiner.on(File.separatorChar))));
	}

	private void removedMountPoint(TreePath mountPoint) {
		LOGGER.info(strRes.format("mount.point.will.be.removed",
				mountPoint.getFullPath(Joiner.on(File.separatorChar))));
	}

	private void addRemovedMountPointVolumes(Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
			Set<TreePath> removedMountPoints) {
		// Map.putAll replaces the value for any volume key that is already in the map.
		volumeMountPointRoots.putAll(createVolumeMountPointRoots(removedMountPoints, RemovedMountPointsVolume::new));
	}
}
