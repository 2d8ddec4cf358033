/*
 * Routes each AuthenticationService call to a fresh service built by AuthenticationServiceFactory
 * around one of two keys held in SettingsKeyCache. Encryption uses the new settings key, while
 * decryption and password injection use the disk settings key. Data read from disk is therefore
 * opened with the disk key, and data written out is sealed with the new one. No service instance
 * is kept between calls, and the key is fetched from the cache on every call.
 */
package com.jalvelio.service.authentication;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.InvalidSettingKeyException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Delegates calls to authentication services created with the new or the disk settings key
 */
public class AuthenticationServiceDecorator implements AuthenticationService {

    private final AuthenticationServiceFactory authenticationServiceFactory;
    private final SettingsKeyCache settingsKeyCache;

    public AuthenticationServiceDecorator(AuthenticationServiceFactory authenticationServiceFactory,
                                          SettingsKeyCache settingsKeyCache) {
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.settingsKeyCache = settingsKeyCache;
    }

    @Override
    public AuthenticationModel encryptAuthenticationData(AuthenticationModel authenticationData)
            throws InvalidSettingKeyException, NoSuchAlgorithmException, CipherEncryptionException, JsonProcessingException {

        // A service for the new key is built on every call, so a key change in the cache applies
        // from the next call onward.
        AuthenticationService authenticationService = this.authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyNew());

        return authenticationService.encryptAuthenticationData(authenticationData);

    }

    @Override
    public AuthenticationModel decryptCredentialsData(AuthenticationModel authenticationData) {

        AuthenticationService authenticationService = this.authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyDisk());

        return authenticationService.decryptCredentialsData(authenticationData);

    }

    @Override
    public AuthenticationModel injectCredentialPasswordInfo(CredentialsModel credentialsNew,
                                                            AuthenticationModel authenticationModelDisk) throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {

        // The disk key is needed here because the disk model's encrypted credentials must be
        // decrypted to recover the stored password.
        AuthenticationService authenticationService = this.authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyDisk());

        return authenticationService.injectCredentialPasswordInfo(credentialsNew, authenticationModelDisk);

    }
}
