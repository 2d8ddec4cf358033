/*
 * Turns a block device model into disk descriptions with partition tables. getDisks keeps only
 * non-removable entries whose type is "disk" and that carry device, size and both sector sizes,
 * then opens each device file read-only. It hands the open nested Disk to PartitionTableReader as
 * its sector source and copies the resulting table type and data into a meta Disk. The nested Disk
 * must be opened before readLogicalSectors is called, and try-with-resources closes it after each
 * device. A disk whose open or read fails is logged and left out, so the result can be shorter
 * than the filtered list.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.jalvelio.service.fsr.linux.partition.DiskReader;
import com.jalvelio.service.fsr.linux.partition.PartitionTableReader;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get partition information from a block device model.
 */

public class LsDisksImpl implements LsDisks {
  private static final Logger LOGGER = LoggerFactory.getLogger(LsDisksImpl.class);
  private final StringResource stringResource;

  public LsDisksImpl(StringResource stringResource) {
    this.stringResource = stringResource;
  }

  @Override
  public List<com.jalvelio.service.fsr.linux.meta.Disk> getDisks(BlockDeviceModel model) {
    LOGGER.info(stringResource.getString("fsb.linux.lsdisks.get.disk.partition.tables"));
    List<com.jalvelio.service.fsr.linux.meta.Disk> disks = new ArrayList<>();
    for (Disk disk : parseDisks(model)) {
      LOGGER.info(stringResource.format("fsb.linux.lsdisks.get.partitions.for.disk.0", disk.device));
      // open() returns the same object, so PartitionTableReader.prepare(disk) reads through the
      // channel opened here, and the try-with-resources closes it even when prepare or the getters
      // throw.
      try (Disk diskResource = disk.open()) {
        PartitionTableReader partitionTableReader = PartitionTableReader.prepare(disk);
        disks.add(new com.jalvelio.service.fsr.linux.meta.Disk(diskResource.device, diskResource.size,
            diskResource.logicalSectorSize, diskResource.physicalSectorSize, partitionTableReader.getPartitionTableType(),
            partitionTableReader.getPartitionTableData()));
      } catch (IOException ex) {
        // Only IOException is caught; the failing disk is skipped and the loop moves on to the
        // next one.
        LOGGER.error(stringResource.format("fsb.linux.lsdisks.could.not.get.partitions.for.disk.0", disk.device), ex);
      }
    }
    return disks;
  }

  private List<Disk> parseDisks(BlockDeviceModel model) {
    // Devices that convertBlockDeviceToDisk rejects come back as empty Optionals and are filtered
    // out here.
    return model.getDevices().stream()
            .map(blockDevice -> convertBlockDeviceToDisk(blockDevice))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
  }

  private Optional<Disk> convertBlockDeviceToDisk(BlockDeviceModel.BlockDevice blockDevice) {
    // Entries whose type is not "disk", and removable ones, are skipped without logging; a missing
    // type counts as not a disk and a missing removable flag counts as not removable.
    if(isBlockDeviceDisk(blockDevice) && !isBlockDeviceRemovable(blockDevice)) {
      try {
        // Each orElseThrow throws MissingFieldException carrying the field name, so the first
        // absent field aborts the conversion and its name ends up in the warning below.
        return Optional.of(new Disk(
                blockDevice.getDevice().orElseThrow(() -> new MissingFieldException(this, "device")),
                blockDevice.getSize().orElseThrow(() -> new MissingFieldException(this, "size")),
                blockDevice.getLogicalSectorSize().orElseThrow(() -> new MissingFieldException(this, "logicalSectorSize")),
                blockDevice.getPhysicalSectorSize().orElseThrow(() -> new MissingFieldException(this, "physicalSectorSize"))
        ));
      } catch (MissingFieldException ex) {
        String reason = stringResource.format("fsb.linux.lsdisks.missing.blk.field.0", ex.getMessage());
        LOGGER.warn(stringResource.format("fsb.linux.lsdisks.could.not.convert.blkdevice.reason.0", reason));
        return Optional.empty();
      }
    }

    return Optional.empty();
  }

  private boolean isBlockDeviceDisk(BlockDeviceModel.BlockDevice blockDevice) {
    return blockDevice.getType().map(type -> type.equalsIgnoreCase("disk")).orElse(false);
  }

  private boolean isBlockDeviceRemovable(BlockDeviceModel.BlockDevice blockDevice) {
    return blockDevice.getRemovable().orElse(false);
  }

  /**
   * Sector-addressed reader over one device file; channel is null until open() and again after
   * close().
   */
  private static class Disk implements DiskReader, AutoCloseable {
    final String device;
    final long size;
    final int logicalSectorSize;
    final int physicalSectorSize;

    FileChannel channel;

    Disk(String device, long size, int logicalSectorSize, int physicalSectorSize) {
      this.device = device;
      this.size = size;
      this.logicalSectorSize = logicalSectorSize;
      this.physicalSectorSize = physicalSectorSize;
    }

    Disk open() throws IOException {
      channel = FileChannel.open(Paths.get(device), StandardOpenOption.READ);
      return this;
    }

    @Override
    public ByteBuffer readLogicalSectors(long startingSector, int n) throws IOException {
      Preconditions.checkArgument(startingSector >= 0, "startingSector must be >= 0");
      Preconditions.checkArgument(n > 0, "n must be > 0");
      Preconditions.checkState(channel != null, "not open");

      // startingSector is a long, so the byte offset is computed in long arithmetic; e.g. sector 2
      // with 512-byte sectors positions the channel at byte 1024.
      channel.position(startingSector * logicalSectorSize);
      ByteBuffer bb = ByteBuffer.allocate(logicalSectorSize * n).order(ByteOrder.LITTLE_ENDIAN);
      // A single read may fill fewer than logicalSectorSize * n bytes, for example near the end of
      // the device; flip sets the limit to the bytes actually read and the position to 0.
      channel.read(bb);
      bb.flip();
      return bb;
    }

    @Override
    public int getLogicalSectorSize() {
      return logicalSectorSize;
    }

    @Override
    public String getDeviceName() {
      return device;
    }

    @Override
    public void close() throws IOException {
      if (channel != null) {
        try {
          channel.close();
        } finally {
          // Clearing the channel in finally makes a second close() do nothing and makes
          // readLogicalSectors fail its not-open check afterwards.
          channel = null;
        }
      }
    }
  }
}
