/*
 * Creates a Win32MountOutput for each mount path and chooses, per path, the node metadata builder
 * factory and the processSecurity flag. The flag is true only for network paths, and it reaches
 * every RestoreMetaStream the output builds. The nested Builder lets callers obtain such a factory
 * through an interface; its Impl just calls the constructor.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.MountOutput;

import jakarta.annotation.Nonnull;

class Win32MountOutputFactory implements MountOutputFactory {

  private final Win32DiskApi diskApi;
  private final StringResource strRes;
  private final MountOutputRestoreMetaStreamBuilderFactory
      mountOutputRestoreMetaStreamBuilderFactory;

  Win32MountOutputFactory(
      Win32DiskApi diskApi,
      @Nonnull StringResource strRes,
      MountOutputRestoreMetaStreamBuilderFactory mountOutputRestoreMetaStreamBuilderFactory) {
    this.diskApi = diskApi;
    this.strRes = strRes;
    this.mountOutputRestoreMetaStreamBuilderFactory =
        mountOutputRestoreMetaStreamBuilderFactory;
  }

  @Override
  public MountOutput createMountOutput(TreePath path) {
    // Returns a new output on every call; diskApi and strRes are shared by all outputs.
    return new Win32MountOutput(
        diskApi,
        strRes,
        mountOutputRestoreMetaStreamBuilderFactory.createRestoreMetaStreamBuilderFactory(path),
        NetworkPath.isNetworkPath(path));
  }

  interface Builder {
    MountOutputFactory create(
        Win32DiskApi diskApi,
        StringResource strRes,
        MountOutputRestoreMetaStreamBuilderFactory mountOutputRestoreMetaStreamBuilderFactory);

    class Impl implements Builder {
      @Override
      public MountOutputFactory create(
          Win32DiskApi diskApi,
          StringResource strRes,
          MountOutputRestoreMetaStreamBuilderFactory mountOutputRestoreMetaStreamBuilderFactory) {
        return new Win32MountOutputFactory(
            diskApi, strRes, mountOutputRestoreMetaStreamBuilderFactory);
      }
    }
  }
}
