/*
 * Immutable snapshot of a Linux machine's storage layout: boot mode, block devices, disks,
 * filesystems and btrfs volumes. Jackson builds it through the annotated constructor, and toJson
 * writes it back out with an ObjectMapper the caller supplies. The constructor is the only place
 * values are set. Its version check and empty-list defaults therefore hold for every instance,
 * including ones read from JSON.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class LinuxFsbSystemModel {

    /**
     * Boxed so that equals can call version.equals. It is always set from a positive int, so it is
     * never null.
     */
    private final Integer version;
    @JsonProperty("boot_type")
    private final BootType bootType;
    @JsonProperty("block_devices")
    private final List<BlockDeviceModel.BlockDevice> blockDevices;
    private final List<Disk> disks;
    private final List<Filesystem> filesystems;
    private final List<BtrfsFilesystem> btrfs;

    /**
     * SystemModelMetaDataSupplier picks EFI or BIOS from its efiBoot flag. A JSON document without
     * boot_type leaves the field null, because the constructor does not default it.
     */
    public enum BootType {
        EFI,
        BIOS
    }

    /**
     * JSON without a version fails deserialization because the property is required. A zero or
     * negative version fails checkArgument with IllegalArgumentException.
     */
    @JsonCreator
    public LinuxFsbSystemModel(@JsonProperty(value = "version", required = true) int version,
                               @JsonProperty("boot_type") BootType bootType,
                               @JsonProperty("block_devices") List<BlockDeviceModel.BlockDevice> blockDevices,
                               @JsonProperty("disks") List<Disk> disks,
                               @JsonProperty("filesystems") List<Filesystem> filesystems,
                               @JsonProperty("btrfs") List<BtrfsFilesystem> btrfs) {
        Preconditions.checkArgument(version > 0);
        this.version = version;
        this.bootType = bootType;
        // A missing or null list becomes an immutable empty list, so the getters never return null
        // and equals can compare the lists without null checks. A non-null list is stored as
        // given, not copied.
        this.blockDevices = Optional.ofNullable(blockDevices).orElse(Collections.emptyList());
        this.disks = Optional.ofNullable(disks).orElse(Collections.emptyList());
        this.filesystems = Optional.ofNullable(filesystems).orElse(Collections.emptyList());
        this.btrfs = Optional.ofNullable(btrfs).orElse(Collections.emptyList());
    }

    /**
     * Serializes through mapper.writer(), so the output follows that mapper's configuration and
     * the JsonProperty names on the fields.
     */
    public String toJson(ObjectMapper mapper) throws JsonProcessingException {
        return mapper.writer().writeValueAsString(this);
    }

    public int getVersion() {
        return version;
    }

    public BootType getBootType() {
        return bootType;
    }

    public List<BlockDeviceModel.BlockDevice> getBlockDevices() {
        return blockDevices;
    }

    public List<Disk> getDisks() {
        return disks;
    }

    public List<Filesystem> getFilesystems() {
        return filesystems;
    }

    public List<BtrfsFilesystem> getBtrfs() {
        return btrfs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LinuxFsbSystemModel that = (LinuxFsbSystemModel) o;
        // Boot types are compared by identity because they are enum constants. The lists compare
        // element by element, in order.
        return version.equals(that.version) && bootType == that.bootType && blockDevices.equals(that.blockDevices) && disks.equals(that.disks) && filesystems.equals(that.filesystems) && btrfs.equals(that.btrfs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, bootType, version, blockDevices, disks, filesystems, btrfs);
    }

    @Override
    public String toString() {
        return "LinuxFsbSystemModel{" +
                "version=" + version +
                ", bootType=" + bootType +
                ", blockDevices=" + blockDevices +
                ", disks=" + disks +
                ", filesystems=" + filesystems +
                ", btrfs=" + btrfs +
                '}';
    }
}
