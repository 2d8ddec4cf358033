package com.jalvelio.service.fsr.linux;

import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.jalvelio.service.fsr.linux.meta.Filesystem;

import java.util.List;

/**
 * Each implementation turns a block device model into the filesystems it can describe, one entry
 * per eligible device.
 */
public interface FilesystemLister {

    /**
     * Gets a list of the filesystems on the given storage.
     */
    List<Filesystem> getFilesystems(BlockDeviceModel blockDevices);

}
