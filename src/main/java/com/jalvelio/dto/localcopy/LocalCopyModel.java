package com.jalvelio.dto.localcopy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Optional;
import java.util.UUID;

/**
 * DTO object for local copy info.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LocalCopyModel {

    //--- fields

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final boolean enabled;
    private final String path;
    private final int copiesToKeep;
    private final long globalThreshold;
    private final Optional<UUID> credentialsId;

    //--- constructors

    /**
     * Constructor.
     * @param enabled the local copy enabled flag
     * @param path the path name
     * @param copiesToKeep the number of copies to keep
     * @param globalThreshold the global retention threshold
     * @param credentialsId the credentials id
     * @param credentialsEnabled whether credentials are enabled
     */
    @JsonCreator
    public LocalCopyModel(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("path") String path,
            @JsonProperty("copiesToKeep") int copiesToKeep,
            @JsonProperty("globalThreshold") long globalThreshold,
            @JsonProperty("credentialsEnabled") Boolean credentialsEnabled,
            @JsonProperty("credentialsId") Optional<UUID> credentialsId
    ) {
        this.enabled = enabled;
        this.path = path;
        // Zero or negative values are raised to 1, so at least one copy is always kept.
        this.copiesToKeep = (copiesToKeep <= 0) ? 1 : copiesToKeep;
        // Zero or negative values fall back to 1024 * 1024 = 1048576.
        this.globalThreshold = (globalThreshold <= 0) ? 1024 * 1024 : globalThreshold;
        // An explicit credentialsEnabled of false drops any given id. A null flag keeps
        // credentialsId as passed, and that may itself be null if the JSON lacks the field.
        this.credentialsId = (credentialsEnabled != null && !credentialsEnabled) ? Optional.empty() : credentialsId;
    }

    //--- getters/setters

    /**
     * Is the local copy enabled?
     * @return flag indicating whether local copy is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the path name
     * @return the path name
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the number of copies to keep.
     * The minimum value is 1.
     * @return the number of copies to keep
     */
    public int getCopiesToKeep() {
        return copiesToKeep;
    }

    /**
     * Returns the global retention threshold.
     * The default value is 1024 * 1024.
     * @return the global retention threshold.
     */
    public long getGlobalThreshold() {
        return globalThreshold;
    }

    /**
     * Returns the credentials id.
     * @return the optional credentials id.
     */
    public Optional<UUID> getCredentialsId() {
        return credentialsId;
    }

    //--- methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalCopyModel model = (LocalCopyModel) o;

        // Leaves out credentialsId, so models that differ only in credentials compare equal.
        return
                enabled == model.enabled &&
                copiesToKeep == model.copiesToKeep &&
                globalThreshold == model.globalThreshold &&
                (path != null ? path.equals(model.path) : model.path == null);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so credentialsId plays no part in the hash either.
        int result = (isEnabled() ? 1 : 0);
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        result = 31 * result + getCopiesToKeep();
        result = 31 * result + (int) (getGlobalThreshold() ^ (getGlobalThreshold() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Prints no credentials id.
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("path", path)
                .add("copiesToKeep", copiesToKeep)
                .add("globalThreshold", globalThreshold)
                .toString();
    }

    //--- inner classes

    /**
     * Builder pattern for the local copy model.
     */
    public static class Builder {
        private boolean enabled;
        private String path;
        private int copiesToKeep;
        private long globalThreshold;
        private UUID credentialsId;

        /**
         * Fields start at 0 and null. build() passes those to the constructor, which turns them
         * into 1 copy and a 1048576 threshold.
         */
        public Builder() { }

        public Builder(LocalCopyModel localCopyModel) {
            enabled = localCopyModel.isEnabled();
            path = localCopyModel.getPath();
            copiesToKeep = localCopyModel.getCopiesToKeep();
            globalThreshold = localCopyModel.getGlobalThreshold();
            // Stores the id unwrapped; build() wraps it again with Optional.ofNullable.
            credentialsId = localCopyModel.getCredentialsId().orElse(null);
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder copiesToKeep(int copiesToKeep) {
            this.copiesToKeep = copiesToKeep;
            return this;
        }

        public Builder globalThreshold(long globalThreshold) {
            this.globalThreshold = globalThreshold;
            return this;
        }

        public Builder credentialsId(UUID credentialsId) {
            this.credentialsId = credentialsId;
            return this;
        }

        public LocalCopyModel build() {
            // A null credentialsEnabled means the id is kept just as the builder holds it.
            return new LocalCopyModel(enabled, path, copiesToKeep, globalThreshold, null, Optional.ofNullable(credentialsId));
        }
    }
}
