/*
 * Immutable JSON value for one module: an optional tool path, a set of server entries and a map of
 * directory entries keyed by directory id. Jackson builds it through the annotated constructor,
 * which normalises the collections. The nested Builder is a second route that ends in the same
 * constructor, so both routes share its null handling. Equality and hashing cover all three
 * fields.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CapitaUserModuleModel {
    private final Optional<String> toolPath;

    private final Set<CapitaUserServerModel> servers;
    private final Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories;

    /**
     * Each collection is copied into a new hash set or map, so later changes to the caller's
     * collection do not reach this object. A null collection, such as one missing from the JSON,
     * becomes an empty unmodifiable one, so the collection getters never return null.
     */
    @JsonCreator
    public CapitaUserModuleModel(@JsonProperty("toolPath") Optional<String> toolPath,
                                 @JsonProperty("servers") Set<CapitaUserServerModel> servers,
                                 @JsonProperty("directories") Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories) {
        this.toolPath = toolPath;
        this.servers = servers != null ? Sets.newHashSet(servers) : Collections.emptySet();
        this.directories = directories != null ? Maps.newHashMap(directories) : Collections.emptyMap();
    }

    public Optional<String> getToolPath() {
        return toolPath;
    }

    public Set<CapitaUserServerModel> getServers() {
        return servers;
    }

    public Map<CapitaDirectoryId, CapitaUserDirectoryModel> getDirectories() {
        return directories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserModuleModel that = (CapitaUserModuleModel) o;
        return Objects.equals(toolPath, that.toolPath) &&
                Objects.equals(servers, that.servers) &&
                Objects.equals(directories, that.directories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toolPath, servers, directories);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaUserModuleModel model) {
        return new Builder(model);
    }

    /**
     * Collects values for a new model; collections left unset stay null and become empty ones when
     * build() passes them to the constructor.
     */
    public static class Builder {
        private String toolPath;
        private Set<CapitaUserServerModel> servers;
        private Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories;

        private Builder() {
        }

        /**
         * Starts from an existing model: an empty tool path becomes null, and the model's own
         * collections are held as they are, since build() copies them again.
         */
        private Builder(CapitaUserModuleModel model) {
            this.toolPath = model.getToolPath().orElse(null);
            this.servers = model.getServers();
            this.directories = model.getDirectories();
        }

        public Builder toolPath(String toolPath) {
            this.toolPath = toolPath;
            return this;
        }

        public Builder servers(Set<CapitaUserServerModel> servers) {
            // The set is copied at once; a null argument makes Guava throw NullPointerException
            // rather than clearing the field.
            this.servers = Sets.newHashSet(servers);
            return this;
        }

        public Builder directories(Map<CapitaDirectoryId, CapitaUserDirectoryModel> directories) {
            this.directories = Maps.newHashMap(directories);
            return this;
        }

        public CapitaUserModuleModel build() {
            return new CapitaUserModuleModel(
                    Optional.ofNullable(toolPath),
                    servers,
                    directories
            );
        }
    }
}
