/*
 * Export-side snapshot location settings: it adds a force-full flag to the shared location fields
 * handled by SnapshotTransferModel and LocationTransferModel. Jackson builds it through the
 * annotated constructor. The second constructor copies an existing model with a substitute
 * credentials Optional, and equals and hashCode extend the parent's versions with the extra flag.
 */
package com.jalvelio.dto.snapshot;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SnapshotExportTransferModel extends SnapshotTransferModel {

    private final boolean forceFullEnabled;

    @SuppressWarnings("checkstyle:ParameterNumber")
    @JsonCreator
    public SnapshotExportTransferModel(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("path") String path,
        @JsonProperty("networkPath") boolean networkPath,
        @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
        @JsonProperty("credentials") Optional<CredentialsModel> credentials,
        @JsonProperty("forceFullEnabled") boolean forceFullEnabled) {
        super(enabled, path, networkPath, credentialsEnabled, credentials);

        this.forceFullEnabled = forceFullEnabled;
    }

    /**
     * Copy constructor that keeps every field of the given model except credentials, which are
     * replaced by the Optional passed in. This allows a copy that holds different credentials
     * while everything else matches.
     */
    public SnapshotExportTransferModel(SnapshotExportTransferModel model, Optional<CredentialsModel> credentialsModel) {
        this(
            model.isEnabled(),
            model.getPath(),
            model.isNetworkPath(),
            model.isCredentialsEnabled(),
            credentialsModel,
            model.isForceFullEnabled()
        );
    }

    public boolean isForceFullEnabled() {
        return forceFullEnabled;
    }

    /**
     * The exact-class check means an export model never equals an import model, even when every
     * shared field matches. The parent comparison runs before the extra flag is checked.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SnapshotExportTransferModel that = (SnapshotExportTransferModel) o;
        return forceFullEnabled == that.forceFullEnabled;
    }

    @Override
    public int hashCode() {
        // Extends the parent hash with the flag: for a parent hash of 7, the result is 31*7+1=218
        // when force-full is on and 217 when it is off.
        int result = super.hashCode();
        result = 31 * result + (forceFullEnabled ? 1 : 0);
        return result;
    }
}
