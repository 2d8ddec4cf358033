/*
 * Models a list of block devices as immutable records. Field names the columns and their string
 * keys, in a fixed order that getFieldNames exposes. A BlockDevice is built either by Jackson from
 * JSON with snake_case property names, or from a string map keyed by Field keys. In the map case,
 * empty or absent values become null and the numeric and flag columns are parsed. Getters wrap the
 * nullable values in Optional, and equality, hashing and toString cover all sixteen values.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BlockDeviceModel {
  /**
   * Never null: a null argument becomes an empty list, and otherwise this is a read-only view over
   * the caller's list rather than a copy.
   */
  private final List<BlockDevice> devices;

  /**
   * Declaration order fixes the order of getFieldNames; a constant declared without a key uses its
   * own name as its key.
   */
  enum Field {
    NAME, FSTYPE,
    SIZE, TYPE, MOUNTPOINT, RO,
    RM, HOTPLUG, TRAN, HCTL, PHY_SEC("PHY-SEC"), LOG_SEC("LOG-SEC"),
    LABEL, UUID,
    PARTLABEL, PARTUUID,
    ;

    private final String key;

    /**
     * The null key is resolved at lookup time by getKey rather than stored as the name.
     */
    Field() {
      this.key = null;
    }

    Field(String key) {
      this.key = key;
    }

    /**
     * For example, NAME gives "NAME" and PHY_SEC gives "PHY-SEC", the hyphenated key its
     * constructor stored.
     */
    String getKey() {
      return Optional.ofNullable(key)
          .orElse(name());
    }
  }

  /**
   * Builds a new list of all sixteen keys on each call, starting NAME, FSTYPE, SIZE.
   */
  public static List<String> getFieldNames() {
    return Arrays.stream(Field.values())
        .map(Field::getKey)
        .collect(Collectors.toList());
  }

  /**
   * A JSON document with no devices property, or an explicit null, yields an empty device list.
   */
  public BlockDeviceModel(@JsonProperty("devices") List<BlockDevice> devices) {
    this.devices = null == devices
        ? Collections.emptyList()
        : Collections.unmodifiableList(devices);
  }

  public List<BlockDevice> getDevices() {
    return devices;
  }

  @Override public String toString() {
    return "BlockDeviceModel{" +
        "devices=" + devices +
        '}';
  }

  /**
   * Every value may be null; the constructors store arguments as given and never fill in defaults.
   */
  public static class BlockDevice {
    private final String device;

    @JsonProperty("filesystem_type")
    private final String filesystemType;

    private final Long size;
    private final String type;

    @JsonProperty("mount_point")
    private final String mountpoint;

    private final Boolean readonly;
    private final Boolean removable;
    private final Boolean hotplug;

    private final String transport;

    @JsonProperty("host_channel_target_lun")
    private final String hostChannelTargetLun;

    @JsonProperty("physical_sector_size")
    private final Integer physicalSectorSize;

    @JsonProperty("logical_sector_size")
    private final Integer logicalSectorSize;

    @JsonProperty("filesystem_label")
    private final String filesystemLabel;

    @JsonProperty("filesystem_uuid")
    private final String filesystemUuid;

    @JsonProperty("partition_label")
    private final String partitionLabel;

    @JsonProperty("partition_uuid")
    private final String partitionUuid;

    /**
     * Jackson passes null for any property absent from the JSON; unlike the map constructor, this
     * one keeps an empty string as an empty string.
     */
    @JsonCreator
    public BlockDevice(
        @JsonProperty("device") String device,
        @JsonProperty("filesystem_type") String filesystemType,
        @JsonProperty("size") Long size,
        @JsonProperty("type") String type,
        @JsonProperty("mount_point") String mountpoint,
        @JsonProperty("readonly") Boolean readonly,
        @JsonProperty("removable") Boolean removable,
        @JsonProperty("hotplug") Boolean hotplug,
        @JsonProperty("transport") String transport,
        @JsonProperty("host_channel_target_lun") String hostChannelTargetLun,
        @JsonProperty("physical_sector_size") Integer physicalSectorSize,
        @JsonProperty("logical_sector_size") Integer logicalSectorSize,
        @JsonProperty("filesystem_label") String filesystemLabel,
        @JsonProperty("filesystem_uuid") String filesystemUuid,
        @JsonProperty("partition_label") String partitionLabel,
        @JsonProperty("partition_uuid") String partitionUuid
    ) {
      this.device = device;
      this.filesystemType = filesystemType;
      this.size = size;
      this.type = type;
      this.mountpoint = mountpoint;
      this.readonly = readonly;
      this.removable = removable;
      this.hotplug = hotplug;
      this.transport = transport;
      this.hostChannelTargetLun = hostChannelTargetLun;
      this.physicalSectorSize = physicalSectorSize;
      this.logicalSectorSize = logicalSectorSize;
      this.filesystemLabel = filesystemLabel;
      this.filesystemUuid = filesystemUuid;
      this.partitionLabel = partitionLabel;
      this.partitionUuid = partitionUuid;
    }

    /**
     * Maps each Field to the matching parameter, for example NAME to device, RO to readonly, RM to
     * removable and HCTL to hostChannelTargetLun. A NumberFormatException escapes when SIZE,
     * PHY-SEC, LOG-SEC, RO, RM or HOTPLUG holds non-numeric text such as "abc".
     */
    public BlockDevice(Map<String, String> fields) throws NumberFormatException {
      this(
          fieldAsString(Field.NAME, fields),
          fieldAsString(Field.FSTYPE, fields),
          fieldAsLong(Field.SIZE, fields),
          fieldAsString(Field.TYPE, fields),
          fieldAsString(Field.MOUNTPOINT, fields),
          fieldAsBoolean(Field.RO, fields),
          fieldAsBoolean(Field.RM, fields),
          fieldAsBoolean(Field.HOTPLUG, fields),
          fieldAsString(Field.TRAN, fields),
          fieldAsString(Field.HCTL, fields),
          fieldAsInt(Field.PHY_SEC, fields),
          fieldAsInt(Field.LOG_SEC, fields),
          fieldAsString(Field.LABEL, fields),
          fieldAsString(Field.UUID, fields),
          fieldAsString(Field.PARTLABEL, fields),
          fieldAsString(Field.PARTUUID, fields)
      );
    }

    /**
     * An absent key or an empty string gives null. "512" gives 512L, while " 512" with a leading
     * space throws, since parseLong does not trim.
     */
    private static Long fieldAsLong(Field field, Map<String, String> fields) {
      return Optional.ofNullable(fields.get(field.getKey()))
          .filter(Predicate.not(String::isEmpty))
          .map(Long::parseLong)
          .orElse(null);
    }

    /**
     * Follows the same rules as fieldAsLong but within int range: "4096" gives 4096, and a value
     * beyond int range throws NumberFormatException.
     */
    private static Integer fieldAsInt(Field field, Map<String, String> fields) {
      return Optional.ofNullable(fields.get(field.getKey()))
          .filter(Predicate.not(String::isEmpty))
          .map(Integer::parseInt)
          .orElse(null);
    }

    private static String fieldAsString(Field field, Map<String, String> fields) {
      return Optional.ofNullable(fields.get(field.getKey()))
          .filter(Predicate.not(String::isEmpty))
          .orElse(null);
    }

    /**
     * Parses through fieldAsInt, so only exactly 1 gives true. "1" is true, "0" and "2" are false,
     * "" or an absent key is null, and "true" throws NumberFormatException.
     */
    private static Boolean fieldAsBoolean(Field field, Map<String, String> fields) {
      return Optional.ofNullable(fieldAsInt(field, fields))
          .map(value -> value == 1)
          .orElse(null);
    }

    /**
     * Each Optional getter wraps the stored value at call time, so an absent column reads as
     * Optional.empty().
     */
    public Optional<String> getDevice() {
      return Optional.ofNullable(device);
    }

    public Optional<String> getFilesystemType() {
      return Optional.ofNullable(filesystemType);
    }

    public Optional<Long> getSize() {
      return Optional.ofNullable(size);
    }

    public Optional<String> getType() {
      return Optional.ofNullable(type);
    }

    public Optional<String> getMountpoint() {
      return Optional.ofNullable(mountpoint);
    }

    public Optional<Boolean> getReadonly() {
      return Optional.ofNullable(readonly);
    }

    public Optional<Boolean> getRemovable() {
      return Optional.ofNullable(removable);
    }

    public Optional<Boolean> getHotplug() {
      return Optional.ofNullable(hotplug);
    }

    public Optional<String> getTransport() {
      return Optional.ofNullable(transport);
    }

    /**
     * Returns the raw value, which may be null, so callers must check it themselves.
     */
    public String getHostChannelTargetLun() {
      return hostChannelTargetLun;
    }

    public Optional<Integer> getPhysicalSectorSize() {
      return Optional.ofNullable(physicalSectorSize);
    }

    public Optional<Integer> getLogicalSectorSize() {
      return Optional.ofNullable(logicalSectorSize);
    }

    public Optional<String> getFilesystemLabel() {
      return Optional.ofNullable(filesystemLabel);
    }

    public Optional<String> getFilesystemUuid() {
      return Optional.ofNullable(filesystemUuid);
    }

    public Optional<String> getPartitionLabel() {
      return Optional.ofNullable(partitionLabel);
    }

    public Optional<String> getPartitionUuid() {
      return Optional.ofNullable(partitionUuid);
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain BlockDevice.
     * All sixteen values must match, with null equal to null.
     */
    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BlockDevice that = (BlockDevice) o;

      return Objects.equals(device, that.device) &&
          Objects.equals(filesystemType, that.filesystemType) &&
          Objects.equals(size, that.size) &&
          Objects.equals(type, that.type) &&
          Objects.equals(mountpoint, that.mountpoint) &&
          Objects.equals(readonly, that.readonly) &&
          Objects.equals(removable, that.removable) &&
          Objects.equals(hotplug, that.hotplug) &&
          Objects.equals(transport, that.transport) &&
          Objects.equals(hostChannelTargetLun, that.hostChannelTargetLun) &&
          Objects.equals(physicalSectorSize, that.physicalSectorSize) &&
          Objects.equals(logicalSectorSize, that.logicalSectorSize) &&
          Objects.equals(filesystemLabel, that.filesystemLabel) &&
          Objects.equals(filesystemUuid, that.filesystemUuid) &&
          Objects.equals(partitionLabel, that.partitionLabel) &&
          Objects.equals(partitionUuid, that.partitionUuid);
    }

    /**
     * Hashes the same sixteen values that equals compares, so equal devices hash alike.
     */
    @Override public int hashCode() {
      return Objects.hash(device, filesystemType, size, type, mountpoint, readonly, removable, hotplug, transport, hostChannelTargetLun, physicalSectorSize, logicalSectorSize, filesystemLabel, filesystemUuid, partitionLabel, partitionUuid);
    }

    /**
     * String values are quoted even when null, so a device without a name prints as device='null'.
     */
    @Override public String toString() {
      return "BlockDevice{" +
          "device='" + device + '\'' +
          ", filesystemType='" + filesystemType + '\'' +
          ", size=" + size +
          ", type='" + type + '\'' +
          ", mountpoint='" + mountpoint + '\'' +
          ", readonly=" + readonly +
          ", removable=" + removable +
          ", hotplug=" + hotplug +
          ", transport='" + transport + '\'' +
          ", hostChannelTargetLun='" + hostChannelTargetLun + '\'' +
          ", physicalSectorSize=" + physicalSectorSize +
          ", logicalSectorSize=" + logicalSectorSize +
          ", filesystemLabel='" + filesystemLabel + '\'' +
          ", filesystemUuid='" + filesystemUuid + '\'' +
          ", partitionLabel='" + partitionLabel + '\'' +
          ", partitionUuid='" + partitionUuid + '\'' +
          '}';
    }
  }
}
