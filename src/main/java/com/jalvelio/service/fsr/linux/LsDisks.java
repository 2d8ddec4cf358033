package com.jalvelio.service.fsr.linux;

import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.jalvelio.service.fsr.linux.meta.Disk;

import java.util.List;

/**
 * Report the partitions present on a block device.
 */
public interface LsDisks {
  /**
   * Get the disks in the block device model.
   *
   * @param model block device model to read
   * @return a list of disks with partitions
   */
  List<Disk> getDisks(BlockDeviceModel model);
}
