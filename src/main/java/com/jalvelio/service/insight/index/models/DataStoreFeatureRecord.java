/*
 * Holds one feature entry for the feature index. Records come either from Jackson through the
 * annotated creator or from the nested Builder. Field names match the keys listed by
 * DataStoreAgentMetaInfo.getFeatureIndex, and NON_EMPTY leaves out nulls, empty strings and empty
 * lists when writing.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Index record for a feature. It holds the feature name, an included flag, the size,
 * the file count and a component id, plus server, instance, database and table space
 * details where they apply.
 * <p>
 * File descriptors of the feature are held in the files list.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DataStoreFeatureRecord {

    private final String feature;
    /**
     * Primitive, so a missing "included" key or an unset builder value reads as false, while size
     * and fileCount are boxed and stay null instead.
     */
    private final boolean included;
    private final Long size;
    private final Integer fileCount;
    private final String componentId;
    private final String server;
    private final String instance;
    private final String database;
    private final String tableSpace;
    /**
     * Stored as passed, with no copy, so changes to the caller's list appear in getFiles.
     * fileCount is a separate value, and nothing here keeps it equal to the list size.
     */
    private final List<String> files;

    @JsonCreator
    private DataStoreFeatureRecord(@JsonProperty("feature") String feature,
                           @JsonProperty("included") boolean included,
                           @JsonProperty("size") Long size,
                           @JsonProperty("fileCount") Integer fileCount,
                           @JsonProperty("componentId") String componentId,
                           @JsonProperty("server") String server,
                           @JsonProperty("instance") String instance,
                           @JsonProperty("database") String database,
                           @JsonProperty("tableSpace") String tableSpace,
                           @JsonProperty("files") List<String> files) {
        this.feature = feature;
        this.included = included;
        this.size = size;
        this.fileCount = fileCount;
        this.componentId = componentId;
        this.server = server;
        this.instance = instance;
        this.database = database;
        this.tableSpace = tableSpace;
        this.files = files;
    }

    public String getFeature() {
        return feature;
    }

    public boolean isIncluded() {
        return included;
    }

    public Long getSize() {
        return size;
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getServer() {
        return server;
    }

    public String getInstance() {
        return instance;
    }

    public String getDatabase() {
        return database;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    /**
     * Returns the stored list itself; under NON_EMPTY an empty list is left out of the JSON just
     * like null.
     */
    public List<String> getFiles() {
        return files;
    }

    /**
     * Every setter returns this for chaining. Fields not set are null, or false for included. Each
     * build call makes a new record from the values held then, so one builder can produce several
     * records that share the same files list.
     */
    public static class Builder {
        private String feature;
        private boolean included;
        private Long size;
        private Integer fileCount;
        private String componentId;
        private String server;
        private String instance;
        private String database;
        private String tableSpace;
        private List<String> files;

        public Builder() {
        }

        public Builder feature(String feature) {
            this.feature = feature;
            return this;
        }

        public Builder included(boolean included) {
            this.included = included;
            return this;
        }

        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder fileCount(Integer fileCount) {
            this.fileCount = fileCount;
            return this;
        }

        public Builder componentId(String componentId) {
            this.componentId = componentId;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }

        public Builder instance(String instance) {
            this.instance = instance;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder tableSpace(String tableSpace) {
            this.tableSpace = tableSpace;
            return this;
        }

        public Builder files(List<String> files) {
            this.files = files;
            return this;
        }

        /**
         * Arguments follow the private constructor's order; server, instance, database and
         * tableSpace are all Strings, so swapping two would compile and mislabel values.
         */
        public DataStoreFeatureRecord build() {
            return new DataStoreFeatureRecord(feature, included, size, fileCount, componentId, server, instance, database, tableSpace, files);
        }

    }
}
