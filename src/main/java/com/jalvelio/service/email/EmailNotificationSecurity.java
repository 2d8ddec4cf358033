/*
 * Connects the email model to the authentication service. Each operation hands the model's
 * authentication part, or new credentials together with the stored authentication data, to the
 * service. It then copies the credentials, encrypted credentials and decryption-error flag from
 * the result into a new model built from the original. Fields left empty by the service become
 * null on the copy, so the result replaces the old authentication data rather than merging with
 * it.
 */
package com.jalvelio.service.email;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.authentication.AuthenticationService;
import com.google.common.base.Preconditions;

import java.util.Optional;

class EmailNotificationSecurity {

    private final AuthenticationService authenticationService;

    EmailNotificationSecurity(final AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    private EmailNotificationModel applyAuthenticationImp(final EmailNotificationModel model, final AuthenticationModel authenticationModel) {
        // orElse(null) clears a field the service left empty instead of keeping the original
        // model's value.
        return new EmailNotificationModel.Builder(model)
                .credentials(authenticationModel.getCredentials().orElse(null))
                .credentialsEncrypted(authenticationModel.getCredentialsEncrypted().orElse(null))
                .decryptionError(authenticationModel.isDecryptionError())
                .build();
    }

    EmailNotificationModel decryptAuthenticationData(final EmailNotificationModel model) {
        // Decryption declares no checked exception, whereas encryption and injection declare
        // Exception.
        final AuthenticationModel authenticationModel = authenticationService.decryptCredentialsData(model.getAuthenticationModel());
        return applyAuthenticationImp(model, authenticationModel);
    }

    EmailNotificationModel encryptAuthenticationData(final EmailNotificationModel model) throws Exception {
        final AuthenticationModel authenticationModel = authenticationService.encryptAuthenticationData(model.getAuthenticationModel());
        return applyAuthenticationImp(model, authenticationModel);
    }

    EmailNotificationModel injectAuthenticationModel(final EmailNotificationModel modelNew, final EmailNotificationModel modelDisk) throws Exception {
        final Optional<CredentialsModel> credentials = modelNew.getAuthenticationModel().getCredentials();
        // A model without plain credentials throws IllegalStateException;
        // adjustAuthenticationModel checks for credentials before calling here.
        Preconditions.checkState(credentials.isPresent());
        // The new credentials and the authentication data from disk both go to the service, which
        // builds the resulting authentication model applied to the new model.
        final AuthenticationModel authenticationModel = authenticationService.injectCredentialPasswordInfo(credentials.get(), modelDisk.getAuthenticationModel());
        return applyAuthenticationImp(modelNew, authenticationModel);

    }
}
