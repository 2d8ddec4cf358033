/*
 * Turns one filesystem path into a scan entry. It takes a Unix stat of the path and picks the
 * entry kind from the file type: regular files, symlinks, devices and FIFOs become items,
 * directories become nodes, and directories listed as mount points become node links. Each builder
 * fills timestamps from the same stat and attaches extra data under fixed keys. Security info
 * (uid, gid, mode) goes on every entry, while hardlink info goes only on regular files with more
 * than one link. Any type not matched is logged and rejected with an exception.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.UnprocessableFileTypeException;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each pathToEntry call performs its own stat through statProvider, and nothing is cached between
 * calls.
 */
public class UnixPathConverter implements PathConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(UnixPathConverter.class);
  private final StringResource strRes;
  private final Stat.Provider statProvider;

  public UnixPathConverter(@Nonnull StringResource stringResource, Stat.Provider statProvider) {
    strRes = stringResource;
    this.statProvider = statProvider;
  }

  @Nonnull
  @Override
  public ScanEntry pathToEntry(
      TreePath treePath, String physicalPath, Path path, Set<TreePath> mountPoints)
      throws IOException {
    Preconditions.checkNotNull(treePath, "treePath must have a value");
    Preconditions.checkNotNull(path, "path must have a value");

    // Only path is statted. physicalPath is stored in the entry as given, and treePath becomes the
    // entry's logical location.
    Stat stat = this.statProvider.stat(path.toString());
    // The checks run in a fixed order and the first matching branch decides the entry kind.
    if (stat.isRegularFile()) {
      return createRegularFile(treePath, physicalPath, stat);
    } else if (stat.isSymbolicLink()) {
      return createSymbolicLink(treePath, physicalPath, stat);
    } else if (stat.isBlockDevice() || stat.isCharacterDevice()) {
      return createDevice(treePath, physicalPath, stat);
    } else if (stat.isFifo()) {
      return createFifo(treePath, physicalPath, stat);
    } else if (stat.isDirectory()) {
      // mountPoints is consulted only for directories, so it must be non-null whenever a directory
      // is converted. A matching directory becomes a ScanNodeLink rather than a ScanNode.
      if (mountPoints.contains(treePath)) {
        return createMountPoint(treePath, physicalPath, stat);
      } else {
        return createDirectory(treePath, physicalPath, stat);
      }
    } else {
      // Sockets and any other kind not tested above end here: the path is logged at debug level
      // and UnprocessableFileTypeException is thrown instead of returning an entry.
      LOGGER.debug(this.strRes.format("skipping.entry", new Object[] {path}));
      throw new UnprocessableFileTypeException(path.toString());
    }
  }

  private ScanEntry createRegularFile(TreePath treePath, String physicalPath, Stat stat) {
    // Regular files are the only kind that keeps stat's size, and false marks the item as not a
    // link. Hardlink info is added first, then security info is added to the map that call
    // returns.
    return new ScanItem(
        FileId.UNKNOWN,
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        stat.getSize(),
        false,
        this.addUnixSecurityInfo(this.addUnixHardlinkInfo(ExtraMap.empty(), stat), stat));
  }

  private ScanEntry createSymbolicLink(TreePath treePath, String physicalPath, Stat stat) {
    // The symlink key is attached with no bytes here. UnixSymlinkMetaReader produces data under
    // the same key holding the link target text.
    ExtraMap extras =
        ExtraMap.empty().put("UNIX_SYMLINK_INFO", ExtraData.of(new byte[] {}));
    // Size is fixed at 0, and the link flag is true; no other builder here passes true.
    return new ScanItem(
        FileId.UNKNOWN,
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        0L,
        true,
        this.addUnixSecurityInfo(extras, stat));
  }

  private ScanEntry createDevice(TreePath treePath, String physicalPath, Stat stat) {

    Optional<Stat.DeviceNumber> rDeviceNumber = stat.getRDeviceNumber();
    // A block or character device stat must carry an rdev number; without one, checkState throws
    // IllegalStateException.
    Preconditions.checkState(rDeviceNumber.isPresent());
    // The type follows isBlockDevice, so a character device gets CHARACTER. Major and minor come
    // from rdev, not from the device that holds the file.
    UnixDeviceInfo unixDeviceInfo =
        new UnixDeviceInfo(
            stat.isBlockDevice() ? UnixDeviceInfo.Type.BLOCK : UnixDeviceInfo.Type.CHARACTER,
            rDeviceNumber.get().getMajor(),
            rDeviceNumber.get().getMinor());

    ExtraMap extras = ExtraMap.empty().put("UNIX_DEVICE_INFO", ExtraData.of(unixDeviceInfo.serialize()));

    return new ScanItem(
        FileId.UNKNOWN, // Device
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        0L,
        false,
        this.addUnixSecurityInfo(extras, stat));
  }

  private ScanEntry createFifo(TreePath treePath, String physicalPath, Stat stat) {
    ExtraMap extras = ExtraMap.empty().put("UNIX_FIFO_INFO", ExtraData.of(new byte[] {}));

    return new ScanItem(
        FileId.UNKNOWN,
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        0L,
        false,
        this.addUnixSecurityInfo(extras, stat));
  }

  private ScanEntry createMountPoint(TreePath treePath, String physicalPath, Stat stat) {
    return new ScanNodeLink(
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        this.addUnixSecurityInfo(ExtraMap.empty(), stat));
  }

  private ScanEntry createDirectory(TreePath treePath, String physicalPath, Stat stat) {

    return new ScanNode(
        treePath,
        physicalPath,
        stat.getStatusChangeTime(),
        stat.getLastModifiedTime(),
        stat.getLastAccessedTime(),
        this.addUnixSecurityInfo(ExtraMap.empty(), stat));
  }

  /**
   * Applied to every entry kind. The 12-byte little-endian payload comes from
   * UnixSecurityInfo.serialize.
   */
  private ExtraMap addUnixSecurityInfo(ExtraMap extras, Stat stat) {
    UnixSecurityInfo securityInfo =
        new UnixSecurityInfo(stat.getUid(), stat.getGid(), stat.getMode());
    return extras.put(
        "UNIX_SECURITY_INFO", ExtraData.of(securityInfo.serialize()));
  }

  private ExtraMap addUnixHardlinkInfo(ExtraMap extras, Stat stat) {
    // Only files with more than one link get hardlink info. A link count of 1 returns the map
    // unchanged, while a count of 2 records the containing device's major and minor plus the inode
    // number.
    if (stat.getLinkCount() > 1L) {
      UnixHardLink unixHardLinkInfo =
          new UnixHardLink(
              stat.getDeviceNumber().getMajor(),
              stat.getDeviceNumber().getMinor(),
              stat.getInodeNumber());
      return extras.put(
          "UNIX_HARDLINK_INFO", ExtraData.of(unixHardLinkInfo.encode()));
    } else {
      return extras;
    }
  }
}
