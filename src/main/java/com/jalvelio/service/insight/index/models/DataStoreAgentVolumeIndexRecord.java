/*
 * Holds one volume entry for the volume index, read from and written to JSON by Jackson. Id, mount
 * point, type, file system and system flag come through the constructor and are final. Sizes, the
 * boot flag and the selected and not-selected totals can be changed afterwards through setters.
 * JSON keys with no matching property go into the dynamic map and are written back as top-level
 * keys, such as the per-authority exclusion fields listed in DataStoreAgentMetaInfo's volume
 * index, which have no field here.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NON_NULL omits null Boolean, String and Long values, but the primitive long counters are always
 * written, as 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataStoreAgentVolumeIndexRecord {

    private final int volumeId;
    private final Boolean systemVolume;
    private final String fileSystem;
    @JsonProperty("volumeSize")
    private Long volumeSize;
    @JsonProperty("volumeUsed")
    private Long volumeUsed;
    @JsonProperty("volumeFree")
    private Long volumeFree;
    private final String mountPoint;
    private final VolumeType volumeType;

    @JsonProperty("bootVolume")
    private Boolean bootVolume;

    /**
     * Has no constructor parameter; Jackson fills it through the field annotation, and it stays 0
     * when the key is missing.
     */
    @JsonProperty("volumeDataSelected")
    private long volumeDataSelected;

    @JsonProperty("volumeDataNotSelected")
    private long volumeDataNotSelected;

    @JsonProperty("volumeFilesSelected")
    private long volumeFilesSelected;

    @JsonProperty("volumeFilesNotSelected")
    private long volumeFilesNotSelected;

    public enum VolumeType {
        LOCAL, NETWORK
    }


    /**
     * Keeps insertion order, so extra keys are written back in the order they were read or set.
     */
    private Map<String, Object> dynamic = new LinkedHashMap<>();

    /**
     * Jackson rejects input without "volumeId" because it is a required creator property; the
     * other parameters become null when their keys are absent.
     */
    @JsonCreator
    public DataStoreAgentVolumeIndexRecord(@JsonProperty(value = "volumeId", required = true) int volumeId,
                                           @JsonProperty("systemVolume") Boolean systemVolume,
                                           @JsonProperty("bootVolume") Boolean bootVolume,
                                           @JsonProperty("fileSystem") String fileSystem,
                                           @JsonProperty("volumeSize") Long volumeSize,
                                           @JsonProperty("volumeUsed") Long volumeUsed,
                                           @JsonProperty("volumeFree") Long volumeFree,
                                           @JsonProperty("mountPoint") String mountPoint,
                                           @JsonProperty("volumeType") VolumeType volumeType){
        this.volumeId = volumeId;
        this.systemVolume = systemVolume;
        this.bootVolume = bootVolume;
        this.fileSystem = fileSystem;
        this.volumeSize = volumeSize;
        this.volumeUsed = volumeUsed;
        this.volumeFree = volumeFree;
        this.mountPoint = mountPoint;
        this.volumeType = volumeType;
    }

    /**
     * Leaves the system flag, boot flag, file system and all three sizes null, so getVolumeSize,
     * getVolumeUsed and getVolumeFree throw NullPointerException until the matching setter
     * supplies a value.
     */
    public DataStoreAgentVolumeIndexRecord(int volumeId, String mountPoint, DataStoreAgentVolumeIndexRecord.VolumeType volumeType) {
        this(volumeId, null, null, null, null, null, null, mountPoint, volumeType);
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public int getVolumeId() {
        return volumeId;
    }

    public String getFileSystem() {
        return fileSystem;
    }

    public Boolean isSystemVolume() {
        return systemVolume;
    }

    public Boolean isBootVolume() {
        return bootVolume;
    }

    @JsonIgnore
    public long getVolumeSize() {
        return volumeSize;
    }

    @JsonIgnore
    public long getVolumeUsed() {
        return volumeUsed;
    }

    @JsonIgnore
    public long getVolumeFree() {
        return volumeFree;
    }

    public long getVolumeDataSelected() {
        return volumeDataSelected;
    }

    public long getVolumeDataNotSelected() {
        return volumeDataNotSelected;
    }

    public long getVolumeFilesSelected() {
        return volumeFilesSelected;
    }

    public long getVolumeFilesNotSelected() {
        return volumeFilesNotSelected;
    }


    /**
     * Returns null when volumeType is null, as happens when the JSON has no
     * volumeType key.
     */
    public String getVolumeType() {
        return volumeType == null ? null : volumeType.name();
    }

    public void setVolumeDataSelected(long volumeDataSelected) {
        this.volumeDataSelected = volumeDataSelected;
    }

    public void setVolumeDataNotSelected(long volumeDataNotSelected) {
        this.volumeDataNotSelected = volumeDataNotSelected;
    }

    public void setVolumeFilesSelected(long volumeFilesSelected) {
        this.volumeFilesSelected = volumeFilesSelected;
    }

    public void setVolumeFilesNotSelected(long volumeFilesNotSelected) {
        this.volumeFilesNotSelected = volumeFilesNotSelected;
    }

    /**
     * Takes a primitive, so this setter cannot put null back once a value is set.
     */
    public void setBootVolume(boolean bootVolume) {
        this.bootVolume = bootVolume;
    }

    public void setVolumeSize(Long volumeSize) {
        this.volumeSize = volumeSize;
    }

    public void setVolumeUsed(Long volumeUsed) {
        this.volumeUsed = volumeUsed;
    }

    public void setVolumeFree(Long volumeFree) {
        this.volumeFree = volumeFree;
    }

    /**
     * Jackson calls this for every JSON key not bound to a declared property; a repeated key
     * overwrites the earlier value.
     */
    @JsonAnySetter
    public void setDynamic(String key, Object value) {
        dynamic.put(key, value);
    }
    @JsonAnyGetter
    public Map<String, Object> getDynamic() {
        return dynamic;
    }
}
