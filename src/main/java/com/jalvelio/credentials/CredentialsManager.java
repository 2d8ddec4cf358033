/*
 * Declares storage for credentials keyed by UUID: add or replace a model with its type, remove
 * one, and look up either the stored model or a transfer model, each lookup returning an Optional.
 */
package com.jalvelio.credentials;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public interface CredentialsManager {
    void addOrReplaceCredentials(UUID id, CredentialsType type, CredentialsModel credentialsModel) throws IOException;

    void removeCredentialModel(UUID id) throws IOException;

    Optional<CredentialsModel> getCredentialModel(UUID id);

    Optional<CredentialsModel> getCredentialTransferModel(UUID id);
}
