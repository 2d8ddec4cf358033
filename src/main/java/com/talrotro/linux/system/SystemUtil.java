/*
 * Loads a native library when the class initializes, then reads the host name and memory page size
 * through native calls.
 */
package com.talrotro.linux.system;

import com.jalvelio.common.NativeUtils;

public class SystemUtil {
  static {
    NativeUtils.loadLinuxLibrary("a5native");
  }

  public static native String getHostName();

  public static native long getPageSize();
}
