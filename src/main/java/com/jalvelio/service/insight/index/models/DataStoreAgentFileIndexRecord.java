/*
 * Holds one file entry for the file index: path, extension, size, timestamps, flags, volume, file
 * id, creation time and component id. Jackson creates it through the annotated constructor, while
 * other code uses the nested Builder, which passes its current values to that same constructor.
 * The JSON keys match the field names listed by DataStoreAgentMetaInfo.getFileIndex. NON_EMPTY
 * drops nulls as well as empty strings and empty lists when writing, so a record with no flags has
 * no "flags" key.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DataStoreAgentFileIndexRecord {

    private final String path;
    private final String extension;
    /**
     * Primitive long, as are the two timestamps below, so a key missing from the JSON or a builder
     * value never set becomes 0 rather than null.
     */
    private final long size;
    private final long lastModified;
    private final long lastAccessed;
    private final List<String> flags;
    private final int volumeId;
    /**
     * fileId and creationTime are boxed, so unlike the primitive fields they stay null when not
     * supplied.
     */
    private final Long fileId;
    private final Long creationTime;
    private final String componentId;

    @JsonCreator
    public DataStoreAgentFileIndexRecord(@JsonProperty("path") String path,
                                         @JsonProperty("extension") String extension,
                                         @JsonProperty("size") long size,
                                         @JsonProperty("lastModified") long lastModified,
                                         @JsonProperty("lastAccessed") long lastAccessed,
                                         @JsonProperty("flags") List<String> flags,
                                         @JsonProperty("volumeId") int volumeId,
                                         @JsonProperty("fileId") Long fileId,
                                         @JsonProperty("creationTime") Long creationTime,
                                         @JsonProperty("componentId") String componentId) {
        this.path = path;
        this.extension = extension;
        this.size = size;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        // The list is stored as passed, not copied, so later changes to the caller's list show
        // through getFlags.
        this.flags = flags;
        this.volumeId = volumeId;
        this.fileId = fileId;
        this.creationTime = creationTime;
        this.componentId = componentId;
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        return extension;
    }

    public long getSize() {
        return size;
    }

    public List<String> getFlags() {
        return flags;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public int getVolumeId() {
        return volumeId;
    }

    public Long getFileId() {
        return fileId;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public String getComponentId() {
        return componentId;
    }

    /**
     * Collects values through chained setters that each return this. Fields never set stay null or
     * 0. build may be called more than once, and each call creates a new record from the values
     * held at that moment.
     */
    public static class Builder {
        private String path;
        private String extension;
        private long size;
        private long lastModified;
        private long lastAccessed;
        private List<String> flags;
        private int volumeId;
        private Long fileId;
        private Long creationTime;
        private String componentId;

        public Builder() {
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder extension(String extension) {
            this.extension = extension;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder lastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder lastAccessed(long lastAccessed) {
            this.lastAccessed = lastAccessed;
            return this;
        }

        public Builder flags(List<String> flags) {
            this.flags = flags;
            return this;
        }

        public Builder volumeId(int volumeId) {
            this.volumeId = volumeId;
            return this;
        }

        public Builder fileId(Long fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder creationTime(Long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        public Builder componentId(String componentId) {
            this.componentId = componentId;
            return this;
        }


        /**
         * Arguments follow the constructor's positional order; several are long or Long, so a
         * reordering here would still compile and swap values silently.
         */
        public DataStoreAgentFileIndexRecord build() {
            return new DataStoreAgentFileIndexRecord(path, extension, size, lastModified, lastAccessed, flags, volumeId, fileId, creationTime, componentId);
        }
    }

}
