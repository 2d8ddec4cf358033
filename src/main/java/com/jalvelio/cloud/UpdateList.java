package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client updates the storage platform offers to an account, read from
 * {@code /client/account/updates}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateList {

    /**
     * Starts as an empty list. JSON with "Updates": null sets it to null, which the getter turns
     * into an empty list.
     */
    @JsonProperty("Updates")
    private List<Update> updates = new ArrayList<>();

    /**
     * @return the offered updates; never null.
     */
    public List<Update> getUpdates() {
        // The returned view is read-only but shares the backing list.
        return updates == null ? Collections.emptyList() : Collections.unmodifiableList(updates);
    }

    @Override
    public String toString() {
        // For example "UpdateList[a 1.0, b 2.0]".
        return "UpdateList" + getUpdates();
    }

    /**
     * One offered update.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Update {

        /**
         * The JSON names are capitalised. Missing properties stay null, so toString can show "null
         * null".
         */
        @JsonProperty("Name")
        private String name;

        @JsonProperty("Version")
        private String version;

        @JsonProperty("Url")
        private String url;

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return name + " " + version;
        }
    }
}
