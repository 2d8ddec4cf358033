/*
 * Holds the Win32 collaborators shared across a scan and pairs them with one volume at a time. For
 * each volume it creates a Win32MountInputFactory, which then builds a mount input per path.
 * Nothing is stored per volume, so calls for different volumes do not affect each other.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.scan.Volume;

class Win32MountInputService implements MountInputService {
  private final Win32DiskApi diskApi;
  private final StringResource strRes;
  private final DecoupledStreamProvider decoupledStreamProvider;
  private final BackupReparseDataSupport backupReparseDataSupport;
  private final Win32ItemStubSupport stubSupport;
  private final boolean checkDiskSizeForUnsupportedCloudFiles;

  Win32MountInputService(
      Win32DiskApi diskApi,
      StringResource strRes,
      DecoupledStreamProvider decoupledStreamProvider,
      BackupReparseDataSupport backupReparseDataSupport,
      Win32ItemStubSupport stubSupport,
      boolean checkDiskSizeForUnsupportedCloudFiles) {
    this.diskApi = diskApi;
    this.strRes = strRes;
    this.decoupledStreamProvider = decoupledStreamProvider;
    this.backupReparseDataSupport = backupReparseDataSupport;
    this.stubSupport = stubSupport;
    this.checkDiskSizeForUnsupportedCloudFiles = checkDiskSizeForUnsupportedCloudFiles;
  }

  @Override
  public MountInputFactory createMountInputFactory(Volume volume) {
    return new Win32MountInputFactory(
        diskApi,
        strRes,
        decoupledStreamProvider,
        backupReparseDataSupport,
        stubSupport,
        volume,
        checkDiskSizeForUnsupportedCloudFiles);
  }
}
