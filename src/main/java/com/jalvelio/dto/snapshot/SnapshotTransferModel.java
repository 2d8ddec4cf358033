/*
 * Abstract shared base for the snapshot import and export location models. It adds nothing to
 * LocationTransferModel and only passes the five common location fields up to it.
 */
package com.jalvelio.dto.snapshot;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.location.LocationTransferModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class SnapshotTransferModel extends LocationTransferModel {

    /**
     * The constructor is package-private, so only classes in this package can extend it directly.
     */
    @JsonCreator
    SnapshotTransferModel(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("path") String path,
        @JsonProperty("networkPath") boolean networkPath,
        @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
        @JsonProperty("credentials") Optional<CredentialsModel> credentials) {
        super(enabled, path, networkPath, credentialsEnabled, credentials);
    }

}
