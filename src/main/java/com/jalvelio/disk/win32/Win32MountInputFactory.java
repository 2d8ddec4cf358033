/*
 * Builds, for each mount path, the chain of Win32 input factories that reads items from one
 * volume. Each createMountInput call makes a stub control from the shared stub support. It hands
 * that one control to the backup parser factory, the rehydration factory and the input factory, so
 * all three work with the same instance. The volume's security-access, offline-skip and
 * legacy-traversal flags are read at call time and fixed into the parser factory.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.Volume;

import jakarta.annotation.Nonnull;

class Win32MountInputFactory implements MountInputFactory {

  private final Win32DiskApi diskApi;
  private final StringResource strRes;
  private final DecoupledStreamProvider decoupledStreamProvider;
  private final BackupReparseDataSupport backupReparseDataSupport;
  private final Win32ItemStubSupport stubSupport;
  private final Volume volume;
  /**
   * Passed through unchanged to every Win32InputFactory built here.
   */
  private final boolean checkDiskSizeForUnsupportedCloudFiles;

  Win32MountInputFactory(
      Win32DiskApi diskApi,
      @Nonnull StringResource strRes,
      DecoupledStreamProvider decoupledStreamProvider,
      BackupReparseDataSupport backupReparseDataSupport,
      Win32ItemStubSupport stubSupport,
      Volume volume,
      boolean checkDiskSizeForUnsupportedCloudFiles) {
    this.diskApi = diskApi;
    this.strRes = strRes;
    this.decoupledStreamProvider = decoupledStreamProvider;
    this.backupReparseDataSupport = backupReparseDataSupport;
    this.stubSupport = stubSupport;
    this.volume = volume;
    this.checkDiskSizeForUnsupportedCloudFiles = checkDiskSizeForUnsupportedCloudFiles;
  }

  @Override
  public MountInput createMountInput(TreePath path) {
    // Created on each call; the three factories below all receive this same control.
    Win32ItemStubControl stubControl = stubSupport.createControl(diskApi);
    // The volume flags are sampled here, once per call, and become arguments of the parser
    // factory.
    BackupOperatorParserFactory backupOperatorParserFactory =
        new BackupOperatorParserFactory(
            diskApi,
            strRes,
            volume.isSecurityInfoAccessible(),
            volume.isFilesMarkedOfflineSkipped(),
            stubControl,
            backupReparseDataSupport,
            volume.isUseLegacyTraversal());

    Win32ItemRehydrationInputFactory rehydrationInputFactory =
        new Win32ItemRehydrationInputFactory(strRes, diskApi, stubControl);

    Win32InputFactory inputStreamFactory =
        new Win32InputFactory(
            strRes,
            backupOperatorParserFactory,
            stubControl,
            rehydrationInputFactory,
            decoupledStreamProvider,
            checkDiskSizeForUnsupportedCloudFiles);

    // The mount input gets only the finished input factory and the path; the other pieces reach it
    // through that factory.
    return new Win32MountInput(inputStreamFactory, path);
  }
}
