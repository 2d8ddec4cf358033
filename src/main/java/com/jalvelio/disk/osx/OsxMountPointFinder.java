/*
 * Lists mounted filesystems through the C library's getmntinfo call and turns them into mount info
 * and mount point paths. getMountPointInfoSet reads every record getmntinfo reports and builds one
 * UnixMountInfo from each record's zero-terminated source, target and type fields. getMountPoints
 * then keeps only targets whose source is a /dev/disk device and drops the root path. The
 * TreePathFactory given at construction is used for both steps.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class OsxMountPointFinder implements UnixMountPointFinder {

  /**
   * Matches sources that begin with /dev/disk followed by at least one digit, such as
   * /dev/disk3s5; other sources fail the match.
   */
  private static final Pattern MOUNT_FROM_PATTERN = Pattern.compile("^/dev/disk\\d+");
  private final TreePathFactory treePathFactory;
  private final TreePath rootPath;

  OsxMountPointFinder(TreePathFactory treePathFactory) {
    this.treePathFactory = treePathFactory;
    // Path the factory builds from an empty string; getMountPoints drops any mount target equal to
    // it.
    rootPath = treePathFactory.create("");
  }

  private static String convertZeroTerminatedString(byte[] zeroTermString) {
    int i;
    // Stops at the first zero byte or at the end of the array, so bytes '/', 'a', 0, 'x' give
    // "/a", and an array with no zero byte is used whole.
    for (i=0; (i < zeroTermString.length) && (zeroTermString[i] != 0); i++);
    return new String(zeroTermString, 0, i, StandardCharsets.UTF_8);
  }

  @Override
  public SortedSet<UnixMountInfo> getMountPointInfoSet() {
    // On ARM the records are read with the StatFS64 layout, otherwise with StatFS; both branches
    // build the same UnixMountInfo values.
    return Platform.isARM() ? getMntInfo64() : getMntInfo32();
  }

  private SortedSet<UnixMountInfo> getMntInfo64()  {
    SortedSet<UnixMountInfo> result = new TreeSet<>();
    PointerByReference statfsArrayRef = new PointerByReference();
    // getmntinfo returns the record count and stores a pointer to the record array in
    // statfsArrayRef, which is then read as count consecutive structs.
    int count = CLib.INSTANCE.getmntinfo(statfsArrayRef, 0);
    StatFS64[] statfsArray = (StatFS64[]) new StatFS64(statfsArrayRef.getValue()).toArray(count);
    for (int i=0; i<count; i++) {
      StatFS64 statFS = statfsArray[i];
      result.add(new UnixMountInfo(
          convertZeroTerminatedString(statFS.f_mntfromname),
          convertZeroTerminatedString(statFS.f_mntonname),
          convertZeroTerminatedString(statFS.f_fstypename),
          Optional.empty(),
          treePathFactory
      ));
    }
    return result;
  }

  private SortedSet<UnixMountInfo> getMntInfo32()  {
    SortedSet<UnixMountInfo> result = new TreeSet<>();
    PointerByReference statfsArrayRef = new PointerByReference();
    int count = CLib.INSTANCE.getmntinfo(statfsArrayRef, 0);
    StatFS[] statfsArray = (StatFS[]) new StatFS(statfsArrayRef.getValue()).toArray(count);
    for (int i=0; i<count; i++) {
      StatFS statFS = statfsArray[i];
      result.add(new UnixMountInfo(
          convertZeroTerminatedString(statFS.f_mntfromname),
          convertZeroTerminatedString(statFS.f_mntonname),
          convertZeroTerminatedString(statFS.f_fstypename),
          Optional.empty(),
          treePathFactory
      ));
    }
    return result;
  }

  @Override
  public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
    return mountInfoSet
        .stream()
        .filter(input -> MOUNT_FROM_PATTERN.matcher(input.from).find())
        .map(input -> treePathFactory.parse(input.to))
        .filter(input -> !rootPath.equals(input))
        .collect(Collectors.toSet());
  }

  @Override
  public Optional<String> getFilesystemId(UnixMountInfo mountInfo) {
    // The mount source string, such as /dev/disk1s1, serves as the id; Optional.of throws if it is
    // null, so the result is never empty.
    return Optional.of(mountInfo.from);
  }

  private interface CLib extends Library {
    CLib INSTANCE = Native.load("c", CLib.class);

    int getmntinfo(PointerByReference mountBufferRef /* struct statfs ** */, int mode);
  }

}
