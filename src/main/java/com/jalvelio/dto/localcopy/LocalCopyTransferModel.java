package com.jalvelio.dto.localcopy;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.location.LocationTransferModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * DTO object for local copy info.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LocalCopyTransferModel extends LocationTransferModel {

    //--- fields

    private final int copiesToKeep;
    private final long globalThreshold;


    //--- constructors

    /**
     * Constructor.
     * @param enabled the local copy enabled flag
     * @param path the path name
     * @param networkPath whether the path is a network path
     * @param copiesToKeep the number of copies to keep
     * @param globalThreshold the global retention threshold
     * @param credentials the optional credentials
     */
    @JsonCreator
    public LocalCopyTransferModel(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("path") String path,
            @JsonProperty("networkPath") boolean networkPath,
            @JsonProperty("copiesToKeep") int copiesToKeep,
            @JsonProperty("globalThreshold") long globalThreshold,
            @JsonProperty("credentials") Optional<CredentialsModel> credentials
    ) {
        // credentials must not be null, or isPresent throws. Whether credentials are enabled
        // follows only from their presence.
        super(enabled, path, networkPath, credentials.isPresent(), credentials);
        // Zero or negative values are raised to 1, the same rule LocalCopyModel uses.
        this.copiesToKeep = (copiesToKeep <= 0) ? 1 : copiesToKeep;
        // Zero or negative values fall back to 1024 * 1024 = 1048576 (1 MiB if the unit is bytes).
        this.globalThreshold = (globalThreshold <= 0) ? 1024 * 1024 : globalThreshold;
    }

    //--- getters/setters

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

    //--- methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass compares its own fields; only the two fields added here are checked
        // below.
        if (!super.equals(o)) return false;
        LocalCopyTransferModel that = (LocalCopyTransferModel) o;
        return getCopiesToKeep() == that.getCopiesToKeep() &&
                getGlobalThreshold() == that.getGlobalThreshold();
    }

    @Override
    public int hashCode() {
        // Takes in the superclass hash, in keeping with equals.
        return Objects.hash(super.hashCode(), getCopiesToKeep(), getGlobalThreshold());
    }

    //--- inner classes

    /**
     * Builder for creating instances of the local copy transfer model
     */
    public static class Builder {

        /**
         * Defaults of false, null and 0 reach the constructor as is, where 0 copies becomes 1 and
         * a 0 threshold becomes 1048576.
         */
        private boolean enabled;
        private String path;
        private boolean networkPath;
        private int copiesToKeep;
        private long globalThreshold;
        private CredentialsModel credentialsModel;

        /**
         * Default constructor
         */
        public Builder() { }

        /**
         * Builder constructor that takes existing local copy model.
         * @param model the instance of the local copy model
         */
        public Builder(LocalCopyTransferModel model) {
            // Calls Object's constructor only; it adds nothing.
            super();
            enabled = model.isEnabled();
            path = model.getPath();
            networkPath = model.isNetworkPath();
            copiesToKeep = model.getCopiesToKeep();
            globalThreshold = model.getGlobalThreshold();
            // Unwrapped to null here and wrapped again in build(), so an absent value comes
            // through the round trip intact.
            credentialsModel = model.getCredentials().orElse(null);
        }

        /**
         * Set whether this local copy is enabled.
         * @param enabled the enabled flag
         * @return reference to builder's instance
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Set the local copy path.
         * @param path the local copy path
         * @return reference to builder's instance
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * Sets the network path flag.
         * @param networkPath the network path flag
         * @return reference to builder's instance
         */
        public Builder networkPath(boolean networkPath) {
            this.networkPath = networkPath;
            return this;
        }

        /**
         * Sets the number of copies to keep.
         * @param copiesToKeep the number of copies to keep
         * @return reference to builder's instance
         */
        public Builder copiesToKeep(int copiesToKeep) {
            this.copiesToKeep = copiesToKeep;
            return this;
        }

        /**
         * Sets the credentials model setting.
         * @param credentialsModel the credentials model
         * @return reference to builder's instance
         */
        public Builder credentials(CredentialsModel credentialsModel) {
            this.credentialsModel = credentialsModel;
            return this;
        }

        /**
         * Sets the global retention threshold for the local copy.
         * @param globalThreshold the global retention threshold
         * @return reference to builder's instance
         */
        public Builder globalThreshold(long globalThreshold) {
            this.globalThreshold = globalThreshold;
            return this;
        }

        /**
         * Builds an instance of the local copy model
         * @return instance of local copy model
         */
        public LocalCopyTransferModel build() {
            // Optional.ofNullable makes sure the constructor never gets a null Optional from the
            // builder.
            return new LocalCopyTransferModel(enabled, path, networkPath, copiesToKeep, globalThreshold,
                    Optional.ofNullable(credentialsModel));
        }
    }

}
