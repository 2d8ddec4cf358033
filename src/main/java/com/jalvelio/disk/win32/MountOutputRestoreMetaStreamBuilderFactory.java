package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;

/**
 * This interface is for the construction of RestoreMetaStreamBuilderFactory objects based on 
 * the provided TreePath.
 */
public interface MountOutputRestoreMetaStreamBuilderFactory {
  /**
   * Factory method for creating RestoreMetaStreamBuilderFactory objects. 
   * 
   * @param treePath the TreePath; cannot be {@code null}.
   * @return a RestoreMetaStreamBuilderFactory object.
   */
  RestoreMetaStream.BuilderFactory createRestoreMetaStreamBuilderFactory(TreePath treePath);
}
