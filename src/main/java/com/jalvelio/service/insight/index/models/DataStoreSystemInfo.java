/*
 * Holds the system-information entry as five free-form strings, matching the five stored TEXT
 * fields of DataStoreAgentMetaInfo.getSystemIndex. Jackson creates it through the annotated
 * constructor, and other code can use the nested Builder instead. NON_NULL leaves out whichever
 * strings are null, while empty strings are still written.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataStoreSystemInfo {
    private final String installedApplications;
    private final String enabledFeatures;
    private final String hotFixes;
    private final String osInfo;
    private final String updates;

    /**
     * Every key is optional; a missing one leaves its field null.
     */
    @JsonCreator()
    public DataStoreSystemInfo(@JsonProperty("installedApplications") String installedApplications,
                               @JsonProperty("enabledFeatures") String enabledFeatures,
                               @JsonProperty("hotFixes") String hotFixes,
                               @JsonProperty("osInfo") String osInfo,
                               @JsonProperty("updates") String updates){

        this.installedApplications = installedApplications;
        this.enabledFeatures = enabledFeatures;
        this.hotFixes = hotFixes;
        this.osInfo = osInfo;
        this.updates = updates;
    }

    public String getInstalledApplications() {
        return installedApplications;
    }

    public String getEnabledFeatures() {
        return enabledFeatures;
    }

    public String getHotFixes() {
        return hotFixes;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public String getUpdates() {
        return updates;
    }


    /**
     * Chained setters each return this, and anything not set stays null and is then left out of
     * the JSON. build can be called repeatedly, each time making a new instance.
     */
    public static class Builder {
        private String installedApplications;
        private String enabledFeatures;
        private String hotFixes;
        private String osInfo;
        private String updates;

        public Builder() {
        }

        public Builder installedApplications(String installedApplications) {
            this.installedApplications = installedApplications;
            return this;
        }

        public Builder enabledFeatures(String enabledFeatures) {
            this.enabledFeatures = enabledFeatures;
            return this;
        }

        public Builder hotFixes(String hotFixes) {
            this.hotFixes = hotFixes;
            return this;
        }

        public Builder osInfo(String osInfo) {
            this.osInfo = osInfo;
            return this;
        }

        public Builder updates(String updates) {
            this.updates = updates;
            return this;
        }

        /**
         * Arguments are positional and all Strings, so their order must match the constructor or
         * values land in the wrong fields without a compile error.
         */
        public DataStoreSystemInfo build() {
            return new DataStoreSystemInfo(installedApplications, enabledFeatures, hotFixes, osInfo, updates);
        }
    }

}
