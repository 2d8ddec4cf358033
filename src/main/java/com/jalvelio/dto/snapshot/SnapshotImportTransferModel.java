/*
 * Import-side snapshot location settings that add no fields of their own to SnapshotTransferModel.
 * Jackson builds it through the annotated constructor, and the second constructor copies an
 * existing model with a substitute credentials Optional.
 */
package com.jalvelio.dto.snapshot;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SnapshotImportTransferModel extends SnapshotTransferModel {

    @JsonCreator
    public SnapshotImportTransferModel(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("path") String path,
        @JsonProperty("networkPath") boolean networkPath,
        @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
        @JsonProperty("credentials") Optional<CredentialsModel> credentials) {
        super(enabled, path, networkPath, credentialsEnabled, credentials);
    }

    /**
     * Copies every field of the given model except credentials, which become the Optional passed
     * in. All other values are read back through the inherited getters.
     */
    public SnapshotImportTransferModel(SnapshotImportTransferModel model, Optional<CredentialsModel> credentialsModel) {
        this(
            model.isEnabled(),
            model.getPath(),
            model.isNetworkPath(),
            model.isCredentialsEnabled(),
            credentialsModel
        );
    }
}
