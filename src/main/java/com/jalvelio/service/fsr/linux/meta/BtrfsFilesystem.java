/*
 * Holds what was gathered for one btrfs filesystem: its identity, device paths, raw detail and
 * usage lines, filesystem properties, default subvolume and per-subvolume data. Jackson writes it
 * and reads it back through the annotated constructor. That constructor turns null lists and a
 * null property map into empty ones, so only uuid, label, defaultSubvolume and
 * Subvolume.properties can be null. Collections passed in are stored as given rather than copied.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BtrfsFilesystem {

    private final String uuid;
    private final String label;
    private final List<String> devices;
    private final List<String> detail;
    private final List<String> usage;
    private final Map<String, String> properties;
    /**
     * Written under the name default_subvolume; this annotation and the one on the constructor
     * parameter must match for a round trip.
     */
    @JsonProperty("default_subvolume")
    private final String defaultSubvolume;
    private final List<BtrfsFilesystem.Subvolume> subvolumes;

  @JsonCreator
  public BtrfsFilesystem(
      @JsonProperty("uuid") String uuid,
      @JsonProperty("label") String label,
      @JsonProperty("devices") List<String> devices,
      @JsonProperty("detail") List<String> detail,
      @JsonProperty("usage") List<String> usage,
      @JsonProperty("properties") Map<String, String> properties,
      @JsonProperty("default_subvolume") String defaultSubvolume,
      @JsonProperty("subvolumes") List<Subvolume> subvolumes) {
    this.uuid = uuid;
    this.label = label;
    this.devices = devices != null ? devices : Collections.emptyList();
    this.detail = detail != null ? detail : Collections.emptyList();
    this.usage = usage != null ? usage : Collections.emptyList();
    // A defaulted properties map is a new HashMap and can be modified through getProperties, while
    // defaulted lists are immutable empty lists.
    this.properties = properties != null ? properties : new HashMap<>();
    this.defaultSubvolume = defaultSubvolume;
    this.subvolumes = subvolumes != null ? subvolumes : Collections.emptyList();
  }

  // Getters
  public String getUuid() {
    return uuid;
  }

  public String getLabel() {
    return label;
  }

  public List<String> getDevices() {
    return devices;
  }

  public List<String> getDetail() {
    return detail;
  }

  public List<String> getUsage() {
    return usage;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public String getDefaultSubvolume() {
    return defaultSubvolume;
  }

  public List<Subvolume> getSubvolumes() {
    return subvolumes;
  }

  /**
   * Compares all eight fields, so two gatherings of the same filesystem differ as soon as any
   * usage or detail line differs.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BtrfsFilesystem that = (BtrfsFilesystem) o;
    return Objects.equals(uuid, that.uuid) &&
           Objects.equals(label, that.label) &&
           Objects.equals(devices, that.devices) &&
           Objects.equals(detail, that.detail) &&
           Objects.equals(usage, that.usage) &&
           Objects.equals(properties, that.properties) &&
           Objects.equals(defaultSubvolume, that.defaultSubvolume) &&
           Objects.equals(subvolumes, that.subvolumes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, label, devices, detail, 
                       usage, properties, defaultSubvolume, subvolumes);
  }

  @Override
  public String toString() {
    return "BtrfsFilesystem{" +
           "uuid='" + uuid + '\'' +
           ", label='" + label + '\'' +
           ", devices=" + devices +
           ", detail=" + detail +
           ", usage=" + usage +
           ", properties=" + properties +
           ", defaultSubvolume='" + defaultSubvolume + '\'' +
           ", subvolumes=" + subvolumes +
           '}';
  }

  // Nested Subvolume class
  public static class Subvolume {
      /**
       * Subvolume show lines, whose first line the supplier has already stripped of the mount
       * point prefix.
       */
      private final List<String> detail;
      private final Map<String, String> properties;

    @JsonCreator
    public Subvolume(
        @JsonProperty("detail") List<String> detail,
        @JsonProperty("properties") Map<String, String> properties) {
      this.detail = detail != null ? detail : Collections.emptyList();
      // Unlike detail, properties is not defaulted and stays null when the JSON omits it.
      this.properties = properties;
    }

    public List<String> getDetail() {
      return detail;
    }
  
    public Map<String, String> getProperties() {
      return properties;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Subvolume subvolume = (Subvolume) o;
      return Objects.equals(detail, subvolume.detail) &&
             Objects.equals(properties, subvolume.properties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(detail, properties);
    }

    @Override
    public String toString() {
      return "Subvolume{" +
             "detail=" + detail +
             ", properties=" + properties +
             '}';
    }
  }
}
