/*
 * Converts authentication data between its stored, encrypted form and the form the service layer
 * uses. An incoming model is decrypted if it is encrypted. If it is not, it is passed through,
 * with a missing password filled from the stored model read through the InputDevice. Outgoing
 * models are encrypted by the AuthenticationService, and the InputDevice is consulted only in that
 * missing-password case.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

public class ProxyConverterAuthenticationService {
    private final InputDevice inputDevice;
    private final AuthenticationService authService;

    public ProxyConverterAuthenticationService(InputDevice inputDevice, AuthenticationService authService) {
        this.inputDevice = inputDevice;
        this.authService = authService;
    }

    Optional<AuthenticationModel> normaliseAuthenticationDtoForService(
        @Nonnull final AuthenticationModel authModel
    ) {

        // A model counts as encrypted when its encrypted-credentials string is present and
        // non-empty; that case wins even if plain credentials are also set.
        boolean authIsEncrypted = isEncrypted(authModel);
        if (authIsEncrypted) {
            return Optional.of(authService.decryptCredentialsData(authModel));
        }

        // Unencrypted credentials: a missing password is taken from the stored model.
        Optional<CredentialsModel> optionalCredentials = authModel.getCredentials();
        if (optionalCredentials.isPresent()) {
            return Optional.of(new AuthenticationModel.Builder().credentials(normaliseCredentialsDtoForService(optionalCredentials.get())).build());
        }

        // With neither encrypted nor plain credentials, the result is empty, so the caller sees no
        // authentication.
        return Optional.empty();
    }

    AuthenticationModel normaliseAuthenticationModelForDtoUse(
        @Nonnull final AuthenticationModel authenticationModel
    ) {
        try {
            // Checked encryption and serialization errors become a RuntimeException whose message
            // is a resource key.
            return authService.encryptAuthenticationData(authenticationModel);
        } catch (InvalidSettingKeyException | NoSuchAlgorithmException | CipherEncryptionException | JsonProcessingException e) {
            throw new RuntimeException("proxy.service.model.to.dto.converter.encryption.error", e.getCause());
        }
    }

    private boolean isEncrypted(AuthenticationModel authModel) {
        return !Strings.isNullOrEmpty(authModel.getCredentialsEncrypted().orElse(null));
    }

    private CredentialsModel normaliseCredentialsDtoForService(
        @Nonnull final CredentialsModel credentials
    ) {
        final String userName = credentials.getUsername();

        boolean hasUsername = !Strings.isNullOrEmpty(userName);
        boolean hasNoPassword = Strings.isNullOrEmpty(credentials.getPassword());

        // Only a non-empty username with a null or empty password triggers the lookup. For
        // example, user "a" with password "" gets the stored password, while a null or empty
        // username is returned unchanged whatever its password.
        if (hasUsername && hasNoPassword) {
            try {
                return new CredentialsModel(userName, readOldPasswordFromInputDevice(inputDevice));
            } catch (IOException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        return credentials;
    }

    private String readOldPasswordFromInputDevice(InputDevice inputDevice) throws IOException {
        // The stored model is decrypted before its credentials are read. If nothing is stored, or
        // the stored model has no credentials, an IllegalArgumentException with a resource-key
        // message is thrown. Stored credentials with a null password yield null here.
        return inputDevice.readAuthentication()
            .flatMap(diskAuthModel -> authService.decryptCredentialsData(diskAuthModel).getCredentials())
            .orElseThrow(() -> new IllegalArgumentException("proxy.dto.to.service.model.converter.password.empty"))
            .getPassword();
    }

    interface InputDevice {
        Optional<AuthenticationModel> readAuthentication() throws IOException;
    }
}
