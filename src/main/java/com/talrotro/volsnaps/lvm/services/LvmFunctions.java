/*
 * Declares LVM operations for listing volumes, creating and removing snapshots, and checking
 * installation; failures surface as the checked LvmException.
 */
package com.talrotro.volsnaps.lvm.services;

import com.talrotro.volsnaps.lvm.models.LvmVolume;

import java.util.Collection;

public interface LvmFunctions {

  Collection<LvmVolume> getVolumes() throws LvmException;
  void createSnapshot(long size, String name, String origin) throws LvmException;
  void removeSnapshot(String snapshotName) throws LvmException;
  boolean isInstalled();

  /**
   * Carries only a message, so no underlying cause is attached.
   */
  class LvmException extends Exception {
    public LvmException(String message) {
      super(message);
    }
  }

}
