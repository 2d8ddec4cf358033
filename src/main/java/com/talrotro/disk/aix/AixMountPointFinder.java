package com.talrotro.disk.aix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the mount list from the output of the AIX mount command, which has no /proc mount table.
 * The command prints two header lines, then one line per mount:
 * <pre>
 *   node       mounted        mounted over    vfs       date        options
 * -------- ---------------  ---------------  ------ ------------ ---------------
 *          /dev/hd4         /                jfs2   Jun 05 10:07 rw,log=/dev/hd8
 * server   /export/data     /mnt/data        nfs3   Jun 05 10:09 ro,bg,hard,intr
 * </pre>
 * A local mount leaves the node column blank; a remote one names the server, and its source is
 * given as "server:/export/data".
 */
class AixMountPointFinder implements UnixMountPointFinder {

  private static final Logger log = LoggerFactory.getLogger(AixMountPointFinder.class);
  private static final String MOUNT_COMMAND = "/usr/sbin/mount";
  private static final long MOUNT_TIMEOUT_SECONDS = 30;
  /**
   * Columns of a local mount line: source, mount point, vfs type, three date fields, options.
   */
  private static final int LOCAL_COLUMNS = 7;
  /**
   * Sources made only of letters, '-' and '_' (such as "ahafs") do not identify a device on their
   * own.
   */
  private static final Pattern MOUNT_FROM_PATTERN_SPECIAL = Pattern.compile("^[-_\\p{Alpha}]+$");
  /**
   * Runs of blanks count as one separator, and leading blanks yield no empty column, so on a local
   * line the first column is the source.
   */
  private static final Splitter COLUMN_SPLITTER = Splitter.on(Pattern.compile("\\s+")).omitEmptyStrings();

  private final FileService fileService;
  private final TreePathFactory treePathFactory;
  private final StringResource strRes;
  private final Supplier<List<String>> mountOutputSupplier;

  @VisibleForTesting
  AixMountPointFinder(
      FileService fileService,
      TreePathFactory treePathFactory,
      StringResource strRes,
      Supplier<List<String>> mountOutputSupplier
  ) {
    this.fileService = fileService;
    this.treePathFactory = treePathFactory;
    this.strRes = strRes;
    this.mountOutputSupplier = mountOutputSupplier;
  }

  AixMountPointFinder(FileService fileService, TreePathFactory treePathFactory, StringResource strRes) {
    // With no supplier, getMountPointInfoSet runs the mount command itself on every call.
    this(fileService, treePathFactory, strRes, null);
  }

  @Override
  public SortedSet<UnixMountInfo> getMountPointInfoSet() {
    SortedSet<UnixMountInfo> result = new TreeSet<>();
    try {
      List<String> lines = mountOutputSupplier == null ? runMountCommand() : mountOutputSupplier.get();
      for (String line : lines) {
        parseLine(line)
            .filter(mount -> fileService.isDirectory(Paths.get(mount.to)))
            .ifPresent(mount -> {
              // A later mount over the same directory hides the earlier one, so the topmost wins.
              result.removeIf(existing -> existing.to.equals(mount.to));
              result.add(mount);
            });
      }
    } catch (Exception ex) {
      // Failures, including a timeout or non-zero exit, are logged and not rethrown. The caller
      // gets the mounts parsed before the failure, or an empty set.
      log.error(strRes.getString("error.enumerating.mount.points"), ex);
    }
    return result;
  }

  /**
   * Header lines, and lines with too few columns, give no mount.
   */
  @VisibleForTesting
  Optional<UnixMountInfo> parseLine(String line) {
    // Header detection goes by prefix after trimming, so any line whose text starts with "node" or
    // '-' is skipped.
    if (line.isBlank() || line.trim().startsWith("node") || line.trim().startsWith("-")) {
      return Optional.empty();
    }
    List<String> columns = COLUMN_SPLITTER.splitToList(line);
    // Only a remote line fills the node column, so a non-blank first character marks it remote.
    // This must test the raw line, because the split columns no longer show the leading blank.
    boolean remote = !Character.isWhitespace(line.charAt(0));
    int offset = remote ? 1 : 0;
    // A local line needs 6 columns and a remote line needs 7. The options column is not counted,
    // because it may be missing.
    if (columns.size() < LOCAL_COLUMNS - 1 + offset) {
      log.debug("Skipping mount line that cannot be parsed: {}", line);
      return Optional.empty();
    }
    // For example, "server /export/data /mnt/data nfs3 ..." gives the source
    // "server:/export/data".
    String source = remote ? columns.get(0) + ":" + columns.get(1) : columns.get(0);
    String mountPoint = columns.get(1 + offset);
    String vfs = columns.get(2 + offset);
    // The options column is the last one and may be missing; the option list must hold "ro"
    // itself, not the substring.
    boolean readOnly = columns.size() >= LOCAL_COLUMNS + offset
        && Splitter.on(',').splitToList(columns.get(LOCAL_COLUMNS - 1 + offset)).contains("ro");
    // readOnly is always present; it is false when the options column is missing.
    return Optional.of(new UnixMountInfo(source, mountPoint, vfs, Optional.of(readOnly), treePathFactory));
  }

  private List<String> runMountCommand() throws IOException, InterruptedException {
    Process process = new ProcessBuilder(MOUNT_COMMAND).redirectErrorStream(true).start();
    List<String> lines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    }
    // The timeout starts only after the output has been read to its end. A command that keeps its
    // output open is therefore not bounded by it.
    if (!process.waitFor(MOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new IOException(MOUNT_COMMAND + " did not finish in " + MOUNT_TIMEOUT_SECONDS + " seconds");
    }
    if (process.exitValue() != 0) {
      // The message carries the collected lines; error output is merged into them by
      // redirectErrorStream.
      throw new IOException(MOUNT_COMMAND + " failed with exit code " + process.exitValue() + ": " + lines);
    }
    return lines;
  }

  /**
   * The root mount point is excluded, so that only nested mount points are returned.
   */
  @Override
  public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
    final TreePath rootPath = treePathFactory.create("");
    // Mounts with the same mount point collapse into one element, because the result is a set.
    return mountInfoSet.stream()
        .map(input -> treePathFactory.parse(input.to))
        .filter(input -> !rootPath.equals(input))
        .collect(Collectors.toSet());
  }

  /**
   * The source identifies the file system; a source that names no device (such as "ahafs") gets its mount point added, so same-named sources stay apart.
   */
  @Override
  public Optional<String> getFilesystemId(UnixMountInfo mountInfo) {
    // find() with this anchored pattern has to match the whole source. "ahafs" matches; "/dev/hd4"
    // and "server:/export" do not, since '/' and ':' are outside the class.
    if (MOUNT_FROM_PATTERN_SPECIAL.matcher(mountInfo.from).find()) {
      // For example, "ahafs" mounted on /aha gives "ahafs_aha".
      return Optional.of(mountInfo.from + mountInfo.to.replaceAll("/", "_"));
    }
    return Optional.of(mountInfo.from);
  }
}
