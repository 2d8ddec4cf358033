/*
 * Holds one logical volume row as parsed from lvs output: name, size, kernel device number, path,
 * volume group, decoded lv_attr flags and an optional data percentage. Every field is set once in
 * the constructor.
 */
package com.talrotro.volsnaps.lvm.models;

import com.talrotro.shared.linux.system.DeviceNumber;

import java.util.Optional;

public class LvmVolume {
  private final String name;
  /**
   * Counted in bytes when built from lvs output, since the parser strips the B unit.
   */
  private final long size;
  private final DeviceNumber deviceNumber;
  private final String path;
  private final String volumeGroup;
  private final LogicalVolumeAttributes attr;
  /**
   * Boxed so it can be null when lvs reports no data percent; getDataPercent exposes that case as
   * an empty Optional.
   */
  private final Float dataPercent;

  public LvmVolume(final String name,
                   final long size,
                   final DeviceNumber deviceNumber,
                   final String path,
                   final String volumeGroup,
                   final LogicalVolumeAttributes attr,
                   final Float dataPercent) {
    this.name = name;
    this.size = size;
    this.deviceNumber = deviceNumber;
    this.path = path;
    this.volumeGroup = volumeGroup;
    this.attr = attr;
    this.dataPercent = dataPercent;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public DeviceNumber getDeviceNumber() {
    return deviceNumber;
  }

  public String getPath() {
    return path;
  }

  public String getVolumeGroup() {
    return volumeGroup;
  }

  public Optional<Float> getDataPercent() {
    return Optional.ofNullable(dataPercent);
  }

  public LogicalVolumeAttributes getAttr() {
    return attr;
  }

  @Override
  public String toString() {
    return "LvmVolume{"
        + "name='" + name + '\''
        + ", size=" + size
        + ", deviceNumber=" + deviceNumber
        + ", path='" + path + '\''
        + ", volumeGroup='" + volumeGroup + '\''
        + ", attr='" + attr + '\''
        + '}';
  }
}
