package com.talrotro.shared.linux.system;

import java.util.Objects;

/**
 * A Linux device number, the major and minor numbers of a device ({@code st_dev} / {@code st_rdev}
 * of {@code stat(2)}, the "major:minor" field of /proc/self/mountinfo, the kernel major and minor
 * reported by the lvm tools). Two device numbers are equal when both numbers match.
 */
public final class DeviceNumber {
  private final int major;
  private final int minor;

  /**
   * Any int values are accepted; no range is checked.
   */
  public DeviceNumber(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceNumber that = (DeviceNumber) o;
    return major == that.major && minor == that.minor;
  }

  @Override
  public int hashCode() {
    // Built from the same numbers as equals, so instances work as map keys.
    return Objects.hash(major, minor);
  }

  /**
   * The form the kernel uses in /proc, e.g. "253:0".
   */
  @Override
  public String toString() {
    // E.g. major 8, minor 1 gives "8:1".
    return major + ":" + minor;
  }
}
