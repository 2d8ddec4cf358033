/*
 * Builds the set of mounted filesystems by parsing mountinfo into UnixMountInfo entries, reading
 * /proc/self/mountinfo or a supplied stream, and derives mount point paths and filesystem
 * identifiers from them. Entries whose mount point is not a directory are skipped, and a later
 * entry for the same mount point replaces an earlier one. Any failure is logged, and the entries
 * collected before it are returned.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.google.common.annotations.VisibleForTesting;
import com.talrotro.shared.linux.mount.MountInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinuxMountPointFinder implements UnixMountPointFinder {

  private static final Logger log = LoggerFactory.getLogger(LinuxMountPointFinder.class);
  /**
   * Matches sources made only of letters, hyphens and underscores, such as tmpfs; getFilesystemId
   * appends the mount point to these.
   */
  private static final Pattern MOUNT_FROM_PATTERN_SPECIAL = Pattern.compile("^[-_\\p{Alpha}]+$");

  private final FileService fileService;
  private final TreePathFactory treePathFactory;
  private final StringResource strRes;
  /**
   * When this is null, /proc/self/mountinfo is read; the constructor marked for testing supplies
   * another stream.
   */
  private final Supplier<InputStream> mountInfoSupplier;

  @VisibleForTesting
  LinuxMountPointFinder(
      FileService fileService,
      TreePathFactory treePathFactory,
      StringResource strRes,
      Supplier<InputStream> mountInfoSupplier
  ) {
    this.fileService = fileService;
    this.treePathFactory = treePathFactory;
    this.strRes = strRes;
    this.mountInfoSupplier = mountInfoSupplier;
  }

  LinuxMountPointFinder(
      FileService fileService,
      TreePathFactory treePathFactory,
      StringResource strRes
  ) {
    this.fileService = fileService;
    this.treePathFactory = treePathFactory;
    this.strRes = strRes;
    this.mountInfoSupplier = null;
  }

  public SortedSet<UnixMountInfo> getMountPointInfoSet() {
    SortedSet<UnixMountInfo> result = new TreeSet<>();
    try {
      List<MountInfo.Entry> entries;
      // The stream is closed as soon as parsing finishes, before the entries are processed.
      try (InputStream in = getMountInfoStream()) {
        entries = MountInfo.parse(in);
      }
      entries.stream()
          .filter(fs -> fileService.isDirectory(Paths.get(fs.getMountPoint())))
          .forEach(fs -> {
            // Removing any entry that has the same mount point first lets the later mountinfo line
            // win, so each mount point appears only once.
            result.removeIf(mnt -> mnt.to.equals(fs.getMountPoint()));
            String source = fs.getMountSource();
            // A mount whose root is not the separator gets that root appended. Example: source
            // /dev/sda1 with root /home becomes /dev/sda1[/home].
            if (!File.separator.equals(fs.getRoot())) {
              source += "[" + fs.getRoot() + "]";
            }
            boolean readOnly = fs.getOptions().contains("ro");
            result.add(new UnixMountInfo(
                source,
                fs.getMountPoint(),
                fs.getFsType(),
                Optional.of(readOnly),
                treePathFactory
            ));
          });
    } catch (Exception ex) {
      log.error(strRes.getString("error.enumerating.mount.points"), ex);
    }
    return result;
  }

  private InputStream getMountInfoStream() throws FileNotFoundException {
    return null == mountInfoSupplier ? new FileInputStream("/proc/self/mountinfo") :
        mountInfoSupplier.get();
  }

  public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
    // The path created from an empty string is compared with each parsed mount point and filtered
    // out of the result.
    final TreePath rootPath = treePathFactory.create("");
    return mountInfoSet.stream()
        .map(input -> treePathFactory.parse(input.to))
        .filter(input -> !rootPath.equals(input))
        .collect(Collectors.toSet());
  }

  public Optional<String> getFilesystemId(UnixMountInfo mountInfo) {
    // Example: from tmpfs and to /run/user gives tmpfs_run_user. A source such as /dev/sda1
    // contains slashes, fails the pattern and is returned unchanged.
    if (MOUNT_FROM_PATTERN_SPECIAL.matcher(mountInfo.from).find()) {
      return Optional.of(mountInfo.from + mountInfo.to.replaceAll("/", "_"));
    } else {
      return Optional.of(mountInfo.from);
    }
  }
}
