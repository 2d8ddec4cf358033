/*
 * Supplies an index header customizer that records the VSS shadow copy ID of a mount point's
 * volume under the WIN32_VSS_SHADOW_COPY_ID extra key. It returns nothing in these cases: a
 * non-persistent backup set, a network or special path, an unsupported volume, a volume without a
 * snapshot, or an IOException from the volume name lookup. When a previous header exists, its keys
 * and extra data are extended; otherwise a header holding only the snapshot key is built. Index
 * entries are never rewritten.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save the VSS snapshot ID as a per-index extra key info.
 *
 */
class SnapshotIdIndexCustomizer implements IndexCustomizer {

  private final VssBackupSet vssBackupSet;

  SnapshotIdIndexCustomizer(VssBackupSet vssSet) {
    this.vssBackupSet = vssSet;
  }

  @Override
  public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(TreePath mountPoint,
      Optional<IndexHeader> previousIndexHeader) {
    // The cheap checks come first. Without a persistent set, or for network and special paths, no
    // volume lookup is attempted.
    if (!vssBackupSet.isPersistent())
      return Optional.empty();
    if (NetworkPath.isNetworkPath(mountPoint))
      return Optional.empty();
    if (SpecialPath.isSpecialPath(mountPoint))
      return Optional.empty();
    // Joins the path with the platform's file separator before asking the set for its volume name.
    String mountPointPath = mountPoint.getFullPath(File.separator);
    try {
      String volumeName = vssBackupSet.getVolumeNameForPath(mountPointPath);
      // The snapshot ID is looked up before the support check. Both must succeed, or no customizer
      // is returned.
      Optional<String> snapId = this.getSnapshotId(volumeName);
      if (!vssBackupSet.isVolumeSupported(volumeName) || !snapId.isPresent())
        return Optional.empty();
      ExtraKeyInfo keyInfo = new ExtraKeyInfo("WIN32_VSS_SHADOW_COPY_ID", false);
      ExtraData snapshotId = ExtraData.of(snapId.get());
      // With a previous header, the new key and value are added to that header's keys and extra
      // map. Without one, a fresh header holding only the snapshot key is built.
      IndexHeaderCustomizer customizer =
          previousIndexHeader.map(
              (IndexHeader hdr) -> this.existingHeaderCustomizer(keyInfo, snapshotId, hdr)
          ).orElseGet(
              () -> this.newHeaderCustomizer(keyInfo, snapshotId)
          );
      return Optional.of(customizer);
    } catch (IOException ex) {
      // An IOException from the volume lookup is logged at debug level and treated like an
      // unsupported volume, so the caller gets no customizer.
      Logger log = LoggerFactory.getLogger(SnapshotIdIndexCustomizer.class);
      log.debug(
          "Could not get snapshot id for mount point " + mountPointPath,
          ex);
      return Optional.empty();
    }
  }

  private IndexHeaderCustomizer existingHeaderCustomizer(
      ExtraKeyInfo keyInfo,
      ExtraData snapshotId,
      IndexHeader hdr
  ) {
    // Appends to the previous key list without checking for an existing entry of the same name; the
    // index output adds these keys to a set, so the written header lists the key once.
    ImmutableList<ExtraKeyInfo> extraMapKeys = ImmutableList.<ExtraKeyInfo>builder().addAll(hdr.getExtraMapKeys()).add(keyInfo).build();
    // The map returned by put, which holds this snapshot's ID under the key, becomes the
    // customizer's data.
    ExtraMap extra = hdr.getExtra().put("WIN32_VSS_SHADOW_COPY_ID", snapshotId);
    return new HeaderCustomizer(extraMapKeys, extra);
  }

  private IndexHeaderCustomizer newHeaderCustomizer(
      ExtraKeyInfo keyInfo,
      ExtraData snapshotId
  ) {
    ImmutableList<ExtraKeyInfo> extraMapKeys = ImmutableList.<ExtraKeyInfo>builder().add(keyInfo).build();
    ExtraMap extra = ExtraMap.empty().put("WIN32_VSS_SHADOW_COPY_ID", snapshotId);
    return new HeaderCustomizer(extraMapKeys, extra);
  }

  /**
   * Empty when the set holds no snapshot for the volume; otherwise the string form of the
   * snapshot's ID.
   */
  private Optional<String> getSnapshotId(String volumeName) {
    Optional<VssSnapshot> snap = this.vssBackupSet.getForVolume(volumeName);
    if (snap.isPresent()) {
      return Optional.of(snap.get().getId().toString());
    } else {
      return Optional.empty();
    }
  }

  /**
   * This customizer only changes headers; index entries pass through as they are.
   */
  @Override
  public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(IndexHeader header) {
    return Optional.empty();
  }

  /**
   * Returns the key list and extra map fixed at construction.
   */
  private static class HeaderCustomizer implements IndexHeaderCustomizer {

    private final ImmutableList<ExtraKeyInfo> extraMapKeys;
    private final ExtraMap extra;

    HeaderCustomizer(ImmutableList<ExtraKeyInfo> extraMapKeys, ExtraMap extra) {
      this.extraMapKeys = extraMapKeys;
      this.extra = extra;
    }

    @Override
    public ImmutableList<ExtraKeyInfo> getKeys() {
      return extraMapKeys;
    }

    @Override
    public ExtraMap getData() {
      return extra;
    }
  }
}
