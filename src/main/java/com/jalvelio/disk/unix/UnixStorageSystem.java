/*
 * Builds the list of volumes a Unix scan works with, either from the host's mounted filesystems or
 * from one synthetic volume per configured fake root. Real mounts come from the mount point finder
 * and are grouped into one volume per filesystem id, with each mount added to that volume's
 * builder. The same null check on fakeVolumeRoots also decides which tree paths getMountPoints
 * reports. getVolumeEntrySystem forwards to an overload with an identity redirection. The
 * remaining operations delegate to the output factory, return fixed answers, or throw
 * UnsupportedOperationException for network volumes and open-handle search.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.DriveType;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.GrantedAccess;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class UnixStorageSystem implements StorageSystem {
  private final TreePathFactory treePathFactory;
  private final UnixMountPointFinder mountPointFinder;
  /**
   * Passed to every builder for real mounts; fake volumes are always built with false.
   */
  private final boolean securityInfoAccessible;
  private final MountInputFactory mountInputFactory;
  private final MountOutputFactory mountOutputFactory;
  /**
   * Null selects real mount discovery. Any non-null collection switches listVolumes and
   * getMountPoints to the fake roots, and an empty collection yields no volumes.
   */
  private final Collection<TreePath> fakeVolumeRoots;

  public UnixStorageSystem(
      TreePathFactory treePathFactory,
      UnixMountPointFinder mountPointFinder,
      boolean securityInfoAccessible,
      MountInputFactory mountInputFactory,
      MountOutputFactory mountOutputFactory,
      Collection<TreePath> fakeVolumeRoots) {

    this.treePathFactory = treePathFactory;
    this.mountPointFinder = mountPointFinder;
    this.securityInfoAccessible = securityInfoAccessible;
    this.mountInputFactory = mountInputFactory;
    this.mountOutputFactory = mountOutputFactory;
    this.fakeVolumeRoots = fakeVolumeRoots;
  }

  @Override
  public TreePathFactory getTreePathFactory() {
    return this.treePathFactory;
  }

  @Override
  public NetworkVolume addNetworkVolume(String location) {
    throw new UnsupportedOperationException("Network volumes are not supported");
  }

  @Override
  public List<Volume> listVolumes() {
    if (null == this.fakeVolumeRoots) {
      return this.createVolumes();
    } else {
      return this.createFakeVolumes();
    }
  }

  private List<Volume> createFakeVolumes() {
    ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
    // Numbers fake devices in iteration order, so the first root gets /fake/import_0, the second
    // /fake/import_1, and so on.
    int serialNumber = 0;
    for (TreePath root : this.fakeVolumeRoots) {
      String dev = "/fake/import_" + serialNumber;
      String mountPoint = root.getDisplayPath(File.separator);
      String fsType = "import";
      // Each fake volume is named after its root's display path and gets exactly one mount point,
      // whose mount info set holds only its own entry.
      UnixMountInfo mountInfo =
          new UnixMountInfo(dev, mountPoint, fsType, Optional.empty(), this.treePathFactory);
      UnixVolume vol =
          new UnixVolume.Builder(
                  this.treePathFactory,
                  this.mountInputFactory,
                  this.mountOutputFactory,
                  false,
                  mountPoint,
                  fsType)
              .addMountPoint(dev, mountPoint, Optional.empty(), Sets.newHashSet(mountInfo))
              .build();
      volumes.add(vol);
      serialNumber++;
    }
    return volumes.build();
  }

  private List<Volume> createVolumes() {
    // Insertion-ordered, so volumes come out in the order their filesystem ids were first seen
    // while iterating the mount set.
    Map<String, UnixVolume.Builder> volumesByDevice = Maps.newLinkedHashMap();
    Set<UnixMountInfo> mounts = this.getMountInfoSet();

    // Mounts for which the finder returns no filesystem id are dropped. The first mount seen for
    // an id creates the builder, so its target path and filesystem type name the volume; later
    // mounts with the same id only add a device and a mount point. The whole mount set is passed
    // each time so the builder can find mounts nested under each mount point.
    mounts.forEach(
        (mount) ->
            this.mountPointFinder
                .getFilesystemId(mount)
                .ifPresent(
                    (device) ->
                        volumesByDevice
                            .computeIfAbsent(
                                device,
                                (key) ->
                                    new UnixVolume.Builder(
                                        this.treePathFactory,
                                        this.mountInputFactory,
                                        this.mountOutputFactory,
                                        this.securityInfoAccessible,
                                        mount.to,
                                        mount.fileSystemType))
                            .addMountPoint(device, mount.to, mount.readOnly, mounts)));
    // Builders are built only after all mounts are grouped, and the returned list cannot be
    // modified.
    return volumesByDevice.values().stream()
        .map(UnixVolume.Builder::build)
        .collect(
            Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
  }

  @Override
  public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint) {
    // With the identity function, each entry is located at its own tree path, with no remapping.
    return this.getVolumeEntrySystem(volume, mountPoint, Function.identity());
  }

  @Override
  public Optional<DecomposedTreePath> decomposePath(TreePath path, Iterable<Volume> volumes) {
    return (new TreePathDecomposer(this.treePathFactory, volumes)).find(path);
  }

  private Set<UnixMountInfo> getMountInfoSet() {
    return this.mountPointFinder.getMountPointInfoSet();
  }

  /**
   * In fake mode, every configured root except one equal to rootPath is reported, so that root is
   * never treated as a mount point. In real mode, the finder is asked for the mount points of the
   * current mount set.
   */
  protected Set<TreePath> getMountPoints() {
    if (null == this.fakeVolumeRoots) {
      return this.mountPointFinder.getMountPoints(this.getMountInfoSet());
    } else {
      TreePath rootPath = this.treePathFactory.create("");
      return this.fakeVolumeRoots.stream()
          .filter((p) -> !rootPath.equals(p))
          .collect(Collectors.toSet());
    }
  }

  @Override
  public MountOutput createMountOutput(TreePath path) {
    return this.mountOutputFactory.createMountOutput(path);
  }

  @Override
  public DriveType getDriveType(TreePath path) {
    return DriveType.Unknown;
  }

  @Override
  public boolean isOpenFileHandleSearchSupported() {
    return false;
  }

  @Override
  public OpenFileHandles getOpenFileHandles(GrantedAccess grantedAccess, IssueHandler issueHandler) {
    throw new UnsupportedOperationException("open file handle search unsupported");
  }

  @Override
  public ExclusiveWriteAccessCheck getExclusiveWriteAccessCheck() {
    return ExclusiveWriteAccessCheck.DISABLED;
  }
}
