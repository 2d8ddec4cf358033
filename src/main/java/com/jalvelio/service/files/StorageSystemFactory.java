package com.jalvelio.service.files;

import com.jalvelio.disk.StorageSystem;

/**
 * Implementing classes have the ability to provide a StorageSystem.
 */
public interface StorageSystemFactory {

  /**
   * @return the storage system.
   */
  StorageSystem getStorageSystem();
}
