/*
 * Decides from a volume's file system type, device names and mount points whether it is excluded
 * from backup selections. A volume whose type is on the built-in or constructor whitelist is kept.
 * Otherwise it is kept only if it is a FUSE type outside the FUSE block list or has a device whose
 * name contains a slash. It must also be neither squashfs nor a btrfs volume mounted at
 * /.snapshots.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class LinuxVolumeExclusionPredicate implements Predicate<Volume> {

  private static final String[] INCLUDE_FILESYSTEMS = new String[]{"novfs", "nssadmin", "nsspool", "nssvol"};
  private static final String[] EXCLUDE_FUSE_FILESYSTEMS = new String[]{"fuse.lxcfs", "fuse.gvfsd-fuse"};
  private static final String[] EXCLUDE_FILESYSTEMS = new String[]{"squashfs"};

  private final List<String> _includeFilesystems;

  public LinuxVolumeExclusionPredicate() {
    this(new String[0]);
  }

  public LinuxVolumeExclusionPredicate(String[] includeFilesystems) {
    _includeFilesystems = Arrays.asList(includeFilesystems);
  }

  /**
   * Returns true if the disk volume should be excluded from backup selections.
   *
   * @param disk Disk to check
   *
   * @return true if the disk should be excluded.
   */
  @Override
  public boolean test(Volume disk) {
    // For example, type "fuse.sshfs" with no devices starts as included and passes the squashfs
    // and snapshot checks, so test returns false. Type "tmpfs" on device "tmpfs" has no slash, so
    // test returns true.
    String filesystem = disk.getFileSystemType().orElse("").toLowerCase();
    if (isWhitelistedFilesystemType(filesystem)) {
      return false;
    }
    boolean include = isDesirableFuseFilesystem(filesystem);

    for (Device dev : disk.getDevices()) {
      include |= dev.getName().contains("/");
    }

    include &= Arrays.stream(EXCLUDE_FILESYSTEMS)
        .noneMatch(filesystem::equals);

    include &= !isSuseBtrfsSnapshotsMount(disk);

    return !include;
  }

  private boolean isWhitelistedFilesystemType(String filesystemType) {
    return Arrays.asList(INCLUDE_FILESYSTEMS).contains(filesystemType) || _includeFilesystems.contains(filesystemType);
  }

  private boolean isDesirableFuseFilesystem(String filesystem) {
    return filesystem.startsWith("fuse.") &&
      Arrays.stream(EXCLUDE_FUSE_FILESYSTEMS)
        .noneMatch(filesystem::equals);
  }

  private boolean isSuseBtrfsSnapshotsMount(Volume disk) {
    return disk.getFileSystemType()
        .map("btrfs"::equals)
        .orElse(false)
        && disk.getMountPoints().stream()
        .anyMatch(mp -> "/.snapshots".equals(mp.getTreePath().getDisplayPath(File.separator)));
  }
}
