/*
 * Mount, unmount and mount-check operations; each signals failure with MountException.
 */
package com.talrotro.unix.mount;

public interface MountService {
  /**
   * Options are varargs, so callers may pass none.
   */
  void mount(String mountPointPath, String devicePath, String... mountOptions)
      throws MountException;

  void unmount(String devicePath) throws MountException;

  boolean checkDeviceMounted(String mountPoint) throws MountException;
}
